/*
 * Blocks a requested app behind a quiz: the user must give a number of correct answers, read from
 * PersistentDataManager, before that app is temporarily unlocked and the screen closes.
 * setNewQuestion builds one answer view per option, shuffles and fills them, fades them in and
 * restarts a one-second timer. checkAnswer records each choice in the local DB, triggers a web
 * sync, and after a short delay either moves on or reshuffles the options. The isOnPause flag is
 * shared by the feedback delays, the lifecycle callbacks and QuestionTimerTask, so the timer
 * counts only while a question is open.
 */
package com.zenrorel.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.telrovo.zenrorel.R;
import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.StaticVariable;
import com.zenrorel.data.DB;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.data.model.QuestionData;
import com.zenrorel.data.model.QuestionOptionData;
import com.zenrorel.util.QuestionsManager;
import com.zenrorel.web.service.WebMethods;

import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionActivity extends ExitDialogActivity
{
	private TextView txt_question;
	private TextView txt_timer;
	private ViewGroup container_answers;
	private TextView txt_call_parent;
	private TextView txt_call_emergency;
	/**
	 * Counts seconds on the current question; it is replaced for each new question and cancelled
	 * in onDestroy.
	 */
	private Timer timer;
	private QuestionData question;
	/**
	 * Milliseconds spent on the current question; reset for each question, advanced only by
	 * QuestionTimerTask on the UI thread, and stored in seconds with each answer.
	 */
	private long questionTime = 0;
	/**
	 * Number of correct answers so far; wrong answers leave it unchanged.
	 */
	private int currentQuestionIndex = 0;
	private int questionsToAsk = 0;
	private WebMethods webMethods;
	private DB db;
	
	/**
	 * While true the timer does not advance; it is set during answer feedback and while the
	 * activity is paused.
	 */
	private boolean isOnPause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_question_new);
		isOnPause = false;
		
		txt_timer = (TextView) this.findViewById(R.id.txt_timer);

		txt_question = (TextView) this.findViewById(R.id.txt_question);
		container_answers = (ViewGroup)this.findViewById(R.id.container_answers);
		
		PersistentDataManager pdm = new PersistentDataManager(this);
		
		// Call buttons are set up only if the device reports the telephony feature; otherwise the
		// whole emergency area is disabled and hidden.
		final boolean hasTelephoneCallPermission = this.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if(hasTelephoneCallPermission)
		{
			String parentPhone = pdm.getEmergencyNumber();
			// With no stored emergency number the parent call row is removed, but the
			// emergency-services row still appears.
			if(parentPhone == null || parentPhone.equals(""))
			{
				this.findViewById(R.id.container_parent_phone).setVisibility(View.GONE);
			}
			else
			{
				txt_call_parent = (TextView) findViewById(R.id.txt_call_parent);
				txt_call_parent.setText(parentPhone);
				
				
				// The row and its button both dial the number shown in the text view.
				this.findViewById(R.id.container_parent_phone).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						makeCall(txt_call_parent.getText().toString());
					}
				});
				
				this.findViewById(R.id.btn_call_parent).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						makeCall(txt_call_parent.getText().toString());
					}
				});
			}
			
			txt_call_emergency = (TextView)this.findViewById(R.id.txt_emergency_call);
			
			this.findViewById(R.id.container_emergency_call).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					makeEmergencyCall();
				}
			});
			
			
			this.findViewById(R.id.btn_emergency_call).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						makeEmergencyCall();
					}
				});
			
			Typeface font = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
			((TextView)this.findViewById(R.id.txt_emergency_contact)).setTypeface(font);
		}
		else
		{
			// Cannot make calls.
			this.findViewById(R.id.layout_emergency_contact).setEnabled(false);
			this.findViewById(R.id.layout_emergency_contact).setVisibility(View.INVISIBLE);
		}

		// The number of correct answers required; with 0 or 1 the first correct answer already
		// unlocks, because the check runs after the increment.
		questionsToAsk = pdm.getCountQuestionsToAsk();
		currentQuestionIndex = 0;
		db = new DB(this);
		setNewQuestion();
	}

	/**
	 * Places a direct call with ACTION_CALL, which needs the CALL_PHONE permission at runtime;
	 * FLAG_ACTIVITY_NEW_TASK starts the call screen in its own task.
	 */
	private void makeCall(String phone)
	{
		Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivityForResult(intentCall, 0);
		LogMy.i("QUESTION ACTIVITY", "*  *  *  << EMERGENCY CALL STARTED (" + phone + ") >>  *  *  *");
		
	}

	/**
	 * Tries the system emergency dialer component first; if starting it throws, for example
	 * because that component is absent, it falls back to makeCall. The finally block logs in both
	 * cases.
	 */
	private void makeEmergencyCall()
	{
		Intent intentEmergencyContact = new Intent(Intent.ACTION_MAIN);
		intentEmergencyContact.setComponent(new ComponentName("com.android.phone",
				"com.android.phone.EmergencyDialer"));
		intentEmergencyContact.setData(Uri.parse("tel:911"));
		try
		{
			startActivity(intentEmergencyContact);
		}
		catch(Exception ex)
		{
			makeCall("911");
		}
		finally
		{
			LogMy.i("QUESTION ACTIVITY", "*  *  *  << EMERGENCY CALL STARTED (911) >>  *  *  *");
		}

	}

	@Override
	public void onDestroy()
	{
		// Stops the timer thread so it no longer posts updates to a destroyed activity.
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		super.onDestroy();
	}

	/**
	 * Order matters: setData must create the answer views before answersShuffleAndUpdate fills
	 * them by index, and the timer restarts before answering is unblocked.
	 */
	private void setNewQuestion()
	{
		question = QuestionsManager.getInstance().getQuestion(this);

		setData(question);
		answersShuffleAndUpdate();
		animateAnswersIn();
		resetQuestionTimer();
		blockAnswering(false);
	}

	private void setData(QuestionData question)
	{
		txt_question.setText(question.getText());
		// The correct option id is kept as the question view's tag, and checkAnswer compares it
		// with the tapped view's tag.
		txt_question.setTag(question.getCorrectId());
		
		// Views from the previous question are removed so that the child count equals this
		// question's option count.
		if(container_answers.getChildCount()>0)
			container_answers.removeAllViews();
		
		for (int i = 0; i < question.getOptions().size(); i++)
		{
			addAnswerView();
		}
	}

	private void addAnswerView()
	{
		QuestionAnswerTextView answerView = new QuestionAnswerTextView(this);
		answerView.setAnswerSelectEventListener(new QuestionAnswerTextView.IAnswerSelectEventListener()
		{
			@Override
			public void onAnswerSelect(QuestionAnswerTextView view)
			{
				checkAnswer(view);
			}
		});
		
		container_answers.addView(answerView);
	}
	
	private void blockAnswering(boolean block)
	{
		if(container_answers!=null)
		{
			int count = container_answers.getChildCount();
			for(int i=0;i<count;i++)
			{
				container_answers.getChildAt(i).setEnabled(!block);
			}
		}
	}
	
	private void answersShuffleAndUpdate()
	{
		QuestionOptionData beanAnswerOption;
		// Shuffles the option list in place with a time-seeded Random, so each call gives a new
		// order, including after a wrong answer; the views are then refilled by position.
		Collections.shuffle(question.getOptions(), new Random(System.nanoTime()));

		for (int i = 0; i < question.getOptions().size(); i++)
		{
			beanAnswerOption = question.getOptions().get(i);
			QuestionAnswerTextView answerView = ((QuestionAnswerTextView)container_answers.getChildAt(i));
			
			// Clears the right or wrong marking left by a previous answer.
			answerView.resetAnswerView();
			answerView.setText(beanAnswerOption.getText());
			answerView.setTag(beanAnswerOption.getId());
		}
	}

	private void animateAnswersIn()
	{
		Animation a;
		for (int i = 0; i < question.getOptions().size(); i++)
		{	
			a = new AlphaAnimation(0, 1);
			a.setInterpolator(new DecelerateInterpolator());
			a.setDuration(300);
			// Staggers the fades by 50 ms per position: with four options the last one starts at
			// 150 ms and is fully visible at 450 ms.
			a.setStartOffset(50 * i);
			a.start();
			
			container_answers.getChildAt(i).setAnimation(a);
		}
	}

	private void checkAnswer(final QuestionAnswerTextView answerView)
	{		
		
		// Further taps are blocked and the timer is paused until the feedback delay ends.
		blockAnswering(true);
		isOnPause = true;
		
		// The tags hold the ids as Long objects; equals compares their values, not their
		// references.
		Long selectedId = (Long)answerView.getTag();
		Long correctId = (Long)txt_question.getTag();
		
		final long timestamp = System.currentTimeMillis();
		
		// Every answer, right or wrong, is queued as unsynced, with the time spent and the
		// timestamp in whole seconds; for example, a questionTime of 12000 is stored as 12.
		db.addUnsyncedAnswer(question.getId(), selectedId, (int)(questionTime/1000), timestamp/1000);


		if (selectedId.equals(correctId))
		{
			// The count rises before the delay, so onFinish compares the updated value: with
			// questionsToAsk 3, the third correct answer makes it 3 and unlocks the app.
			currentQuestionIndex++;
			answerView.setAnswerResult(true);
			
			new CountDownTimer(1500, 500)
			{

				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				public void onFinish()
				{
					// Left before the delay ended: no new question or timer for a closed screen.
					if(isDestroyed())
						return;
					isOnPause = false;
					
					if(currentQuestionIndex < questionsToAsk)
					{
						setNewQuestion();
					}
					else
					{
						unlockAppAndContinue();
						LogMy.i("QuestionActivity", "--:>> ANSWERed ALL QUESTIONS");
					}
				}
			}.start();
		}
		else
		{
			answerView.setAnswerResult(false);
			// After a wrong answer the same question stays; the options are reshuffled after two
			// seconds, and the timer resumes from its current value rather than restarting.
			new CountDownTimer(2000, 500)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
				}
				
				public void onFinish()
				{
					answersShuffleAndUpdate();
					animateAnswersIn();
					
					isOnPause = false;
					blockAnswering(false);
				}
			}.start();
		}

		LogMy.i("QuestionActivity", "--:>> SYNC !!!");
		// A sync is requested after every answer with no responder, so its outcome is not handled
		// here.
		webMethods = new WebMethods(this);
		webMethods.justSync(DeviceInfo.getDeviceId(this), null);
	}

	private void unlockAppAndContinue()
	{
		blockAnswering(false);
		
		// Clears the shared flag, temporarily unlocks the app saved in
		// StaticVariable.requestUnlockedApp, then closes the quiz.
		StaticVariable.isWallAfterUnlockedActive = false;
		
		new PersistentDataManager(this).temporarilyUnlockApp(StaticVariable.requestUnlockedApp);
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LogMy.i("QuestionVactivity", "--:>> onPause");
		isOnPause = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		LogMy.i("QuestionVactivity", "--:>> onResume");
		isOnPause = false;
	}

	private void resetQuestionTimer()
	{
		// We'll set a timer that will fire
		// every second and update the time
		questionTime = 0;
		// Any previous timer is cancelled so that only one task increments questionTime.
		if(this.timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		txt_timer.setText("00:00");
		timer = new Timer();
		// The first second is counted once it has passed.
		timer.schedule(new QuestionTimerTask(), 1000, 1000);
	}

	class QuestionTimerTask extends TimerTask
	{
		public void run()
		{
			// TimerTask runs on a background thread, so the count and the text view are updated on
			// the UI thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(!isOnPause)
					{
						questionTime += 1000;
						// Converts to minutes and seconds: 75000 ms gives 75 s, shown as 01:15.
						int s = (int) (questionTime/1000);
						int m = s / 60;
						s = s % 60;

						txt_timer.setText(String.format("%02d:%02d", m, s));
					}
				}

			});
		}
	}

	
}
