/*
 * Turns one question JSON string into an id, the question text, the id of the correct answer and a
 * list of QuestionOptionData answers. fromJSON fills these fields in place and hands each answer
 * object to QuestionOptionData.fromJson. The getters return the stored values, including the
 * options list itself.
 */
package com.zenrorel.data.model;

import com.zenrorel.LogMy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionData {
    private long id;
    private String text;
    private  long correctId;
    /**
     * Parsed answers are appended and the list is never cleared, so calling fromJSON twice on one
     * instance holds answers from both strings.
     */
    private ArrayList<QuestionOptionData> options = new ArrayList<>(4);

    // getters
    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getCorrectId() {
        return correctId;
    }

    public ArrayList<QuestionOptionData> getOptions() {
        return options;
    }

    public void fromJSON(String jsonString) {
        JSONObject json  = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            LogMy.e("QuestionData", e.toString());
            e.printStackTrace();
            // Unparseable input leaves every field as it was, which on a new instance means id 0,
            // null text and no options.
            return;  // no point going on if object data is invalid
        }

        // Missing keys give -1 for both ids and an empty string for the text.
        this.id = json.optLong("id", -1);
        this.text = json.optString("question", "");
        this.correctId = json.optLong("correctId", -1);

        JSONArray jsonOptions = json.optJSONArray("answers");
        // Without an answers array no options are added.
        if(jsonOptions != null) {
            JSONObject jsonOption = null;

            for (int i = 0; i < jsonOptions.length(); i++) {
                try {
                    jsonOption = jsonOptions.getJSONObject(i);
                } catch (JSONException e) {
                    LogMy.e("QuestionData", e.toString());
                    e.printStackTrace();
                    // An element that is not an object is logged and skipped so later answers
                    // still load; for example [object, 5, object] yields two options.
                    continue;
                }

                if (jsonOption != null) {
                    QuestionOptionData option = new QuestionOptionData();
                    option.fromJson(jsonOption);
                    options.add(option);
                }

            }
        }
    }
}
