/*
 * Shows the parent's main menu and closes out first-run setup. On creation it reads the stored
 * startup stage: HINT shows a one-time success dialog, and any stage that is not FINISHED is then
 * saved as FINISHED. Four menu buttons each open a separate screen through one shared listener
 * class, and the website hint opens a browser page and closes the menu.
 */
package com.zenrorel.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrovo.zenrorel.R;
import com.zenrorel.StaticVariable;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.PersistentDataManager;

public class HomeActivity extends ParentBaseActivity {

	PersistentDataManager persistentDataManager;
	TextView txt_title;
	Button btn_parentProfile, btn_childProfile, btn_lockApps, btn_Options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_home);

		persistentDataManager = new PersistentDataManager(this);

		// HINT means first-run setup just finished; the success dialog shows once, then FINISHED
		// is stored so it will not show again.
		if (persistentDataManager.isFirstStartupProgress(FirstStartupProgress.HINT)) {
			TextView messageText = (TextView) new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.register_sccss_title)
					.setMessage(R.string.register_sccss_text)
					.setPositiveButton(R.string.ok, null).show()
					.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			persistentDataManager
					.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		}
		// Any other stored progress is forced to FINISHED, so opening this screen always marks the
		// first-run flow complete.
		if (!persistentDataManager
				.isFirstStartupProgress(FirstStartupProgress.FINISHED)) {
			persistentDataManager
					.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		}
		// Reset to false each time the menu is created.
		StaticVariable.isWallAfterUnlockedActive = false;

		txt_title = (TextView) findViewById(R.id.txt_title);
		btn_parentProfile = (Button) findViewById(R.id.btn_parentProfile);
		btn_childProfile = (Button) findViewById(R.id.btn_childProfile);
		btn_lockApps = (Button) findViewById(R.id.btn_lockApps);
		btn_Options = (Button) findViewById(R.id.btn_Options);

		Typeface font = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
		txt_title.setTypeface(font);
		btn_parentProfile.setTypeface(font);
		btn_childProfile.setTypeface(font);
		btn_Options.setTypeface(font);
		btn_lockApps.setTypeface(font);

		// Each button gets its own listener bound to the screen it opens.
		btn_parentProfile
				.setOnClickListener(new HomeButtonOnClickListener(
						ParentProfileSettingActivity.class));

		btn_childProfile.setOnClickListener(new HomeButtonOnClickListener(
				ChildProfileActivity.class));

		btn_Options.setOnClickListener(new HomeButtonOnClickListener(
				OptionsActivity.class));

		btn_lockApps.setOnClickListener(new HomeButtonOnClickListener(
				ApplicationListActivity.class));

		findViewById(R.id.txt_websiteHint).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// Opens the web login page in a browser and finishes the menu, so it is
						// not left on the back stack.
						Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/user/login"));
						startActivity(browse);
						finish();
					}
				});
	}

	/**
	 * Starts whichever activity class it was built with, so the four buttons share one handler
	 * type.
	 */
	private class HomeButtonOnClickListener implements View.OnClickListener {

		private final Class activityClass;

		HomeButtonOnClickListener(Class activityClass) {
			this.activityClass = activityClass;
		}

		public void onClick(View v) {
			startActivity(new Intent(HomeActivity.this, activityClass));
		}
	}
}
