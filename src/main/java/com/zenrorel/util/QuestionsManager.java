package com.zenrorel.util;

import android.content.Context;

import com.zenrorel.data.DB;
import com.zenrorel.data.model.QuestionData;

import java.util.ArrayList;
import java.util.Random;

/**
 * Picks the questions of the question wall from those stored in the DB.
 */
public class QuestionsManager {
	private static final QuestionsManager instance = new QuestionsManager();

	private final Random random = new Random();

	public static QuestionsManager getInstance() {
		return instance;
	}

	// A random stored question, or an empty one when none is stored.
	public QuestionData getQuestion(Context context) {
		DB db = new DB(context);
		QuestionData question = new QuestionData();
		ArrayList<Long> ids = db.getQuestionsIds();
		if (!ids.isEmpty()) {
			question.fromJSON(db.getQuestion(ids.get(random.nextInt(ids.size()))));
		}
		return question;
	}
}
