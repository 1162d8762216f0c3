package com.zenrorel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start, not part of the test run: launches the manifest's launcher activity against
 * the web-service stand-in, follows the screens that it opens and prints what the last one shows.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(nameOf(intent)).asSubclass(Activity.class), intent).setup().get();
			idle();
			intent = nextStartedActivity();
		}
		System.out.println("Web service stand-in: " + stub.url());
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null ? " (" + text.getHint() + ")" : "") + (view.isEnabled() ? "" : " [disabled]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
