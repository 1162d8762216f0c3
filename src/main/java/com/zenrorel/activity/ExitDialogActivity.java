package com.zenrorel.activity;

import android.content.Intent;

/**
 * Back leaves to the home screen, so a screen such as the question wall can't be backed out of
 * into a locked app.
 */
public class ExitDialogActivity extends BaseActivity {

	@Override
	public void onBackPressed() {
		onCustomBackPress();
	}

	protected void onCustomBackPress() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		finish();
	}
}
