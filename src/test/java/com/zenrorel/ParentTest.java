package com.zenrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.telrovo.zenrorel.R;
import com.zenrorel.activity.ChildProfileActivity;
import com.zenrorel.activity.FirstLoginActivity;
import com.zenrorel.activity.HomeActivity;
import com.zenrorel.activity.LoginActivity;
import com.zenrorel.activity.ParentProfileSettingActivity;
import com.zenrorel.boot.LockingService;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.web.datamodel.ParentProfileData;
import com.zenrorel.web.responder.WebserviceResponder;
import com.zenrorel.web.service.WebMethods;
import com.zenrorel.web.service.WebserviceError;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ParentTest extends AppTest {

	private String text(int id) {
		return app.getString(id);
	}

	private static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void loginRoutesByProgressAndChecksThePassword() {
		pdm.setFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE);
		launch(LoginActivity.class);
		assertEquals(ChildProfileActivity.class.getName(), nameOf(nextStartedActivity()));

		pdm.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		pdm.setPassword("secret");
		LoginActivity login = launch(LoginActivity.class);
		assertEquals(LockingService.class.getName(), nameOf(shadowOf(app).getNextStartedService()));
		click(login, R.id.btn_login);
		assertEquals(text(R.string.error_password_empty), errorOf(login, R.id.edit_password).toString());
		type(login, R.id.edit_password, "wrong");
		click(login, R.id.btn_login);
		assertEquals(text(R.string.error_password_incorrect), errorOf(login, R.id.edit_password).toString());
		type(login, R.id.edit_password, "secret");
		click(login, R.id.btn_login);
		assertEquals(HomeActivity.class.getName(), nameOf(nextStartedActivity()));

		LoginActivity again = launch(LoginActivity.class);
		click(again, R.id.btn_back);
		assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(again.isFinishing());

		// A lost password sends the parent back through the first login.
		pdm.clearPassword();
		launch(LoginActivity.class);
		assertEquals(FirstLoginActivity.class.getName(), nameOf(nextStartedActivity()));
		assertTrue(pdm.isFirstStartupProgress(FirstStartupProgress.FIRST_LOGIN));
	}

	@Test
	public void forgotPasswordClearsItAndOpensFirstLogin() {
		stub.addAccount(DEVICE, "parent@example.com", "secret");
		pdm.setFirstStartupProgress(FirstStartupProgress.FINISHED);
		pdm.setPassword("secret");
		LoginActivity login = launch(LoginActivity.class);
		nextStartedActivity();

		// Backing out of the question gives the screen back.
		click(login, R.id.txt_forgot_password);
		ShadowAlertDialog.getLatestDialog().cancel();
		idle();
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());

		click(login, R.id.txt_forgot_password);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(pdm.noPassword());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent next = nextStartedActivity();
		assertEquals(FirstLoginActivity.class.getName(), nameOf(next));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		// With no connection the password stays and the app says so.
		pdm.setPassword("secret");
		stub.stop();
		click(login, R.id.txt_forgot_password);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(pdm.noPassword());
		assertEquals(text(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstLoginOfAnUnregisteredDevice() {
		stub.addAccount("other-device", "parent@example.com", "secret");
		FirstLoginActivity first = launch(FirstLoginActivity.class);
		assertEquals(View.VISIBLE, first.findViewById(R.id.txt_first_login).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.forgot_password).getVisibility());
		assertTrue(first.findViewById(R.id.edit_email).isEnabled());

		type(first, R.id.edit_email, "no-email");
		click(first, R.id.btn_save);
		assertEquals(text(R.string.error_email_invalid), errorOf(first, R.id.edit_email).toString());
		type(first, R.id.edit_email, "nobody@example.com");
		type(first, R.id.edit_password, "secret");
		click(first, R.id.btn_save);
		assertEquals(text(R.string.error_email_incorrect), errorOf(first, R.id.edit_email).toString());
		type(first, R.id.edit_email, "parent@example.com");
		type(first, R.id.edit_password, "wrong");
		click(first, R.id.btn_save);
		assertEquals(text(R.string.error_password_incorrect), errorOf(first, R.id.edit_password).toString());
		assertNull(nextStartedActivity());

		type(first, R.id.edit_password, "secret");
		click(first, R.id.btn_save);
		assertEquals(ChildProfileActivity.class.getName(), nameOf(nextStartedActivity()));
		assertTrue(pdm.checkPassword("secret"));
		assertTrue(pdm.isFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE));
	}

	@Test
	public void firstLoginShowsARegisteredDevicesEmail() {
		stub.addAccount(DEVICE, "parent@example.com", "secret");
		FirstLoginActivity first = launch(FirstLoginActivity.class);
		assertEquals("parent@example.com", textOf(first, R.id.edit_email));
		assertFalse(first.findViewById(R.id.edit_email).isEnabled());
		assertEquals(View.VISIBLE, first.findViewById(R.id.email_verification_State).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.txt_first_login).getVisibility());
	}

	@Test
	public void parentProfileUpdatesEmailAndPassword() {
		stub.addAccount(DEVICE, "parent@example.com", "old1");
		stub.addAccount("other-device", "taken@example.com", "pass");
		pdm.setPassword("old1");
		StaticVariable.isParentLoggingOrLoggedIn = true;
		ParentProfileSettingActivity profile = launch(ParentProfileSettingActivity.class);
		assertEquals("parent@example.com", textOf(profile, R.id.edit_email));

		type(profile, R.id.edit_old_password, "old1");
		type(profile, R.id.edit_password, "new2");
		type(profile, R.id.edit_confirm_password, "new3");
		click(profile, R.id.btn_save);
		assertEquals(text(R.string.error_password_mismatch), errorOf(profile, R.id.edit_confirm_password).toString());

		type(profile, R.id.edit_confirm_password, "new2");
		type(profile, R.id.edit_old_password, "bad");
		click(profile, R.id.btn_save);
		assertEquals(text(R.string.error_password_incorrect), errorOf(profile, R.id.edit_old_password).toString());

		type(profile, R.id.edit_old_password, "old1");
		type(profile, R.id.edit_email, "taken@example.com");
		click(profile, R.id.btn_save);
		assertEquals(text(R.string.error_email_taken), errorOf(profile, R.id.edit_email).toString());
		assertTrue(pdm.checkPassword("old1"));

		type(profile, R.id.edit_email, "new@example.com");
		click(profile, R.id.btn_save);
		assertEquals(text(R.string.success_save_profile), ShadowToast.getTextOfLatestToast());
		assertTrue(pdm.checkPassword("new2"));
		ParentProfileSettingActivity reopened = launch(ParentProfileSettingActivity.class);
		assertEquals("new@example.com", textOf(reopened, R.id.edit_email));

		// A load that fails with an unknown error still leaves a form that saves.
		System.setProperty("zenrorel.service.url", "file:///");
		ParentProfileSettingActivity failed = launch(ParentProfileSettingActivity.class);
		assertEquals(WebserviceError.UKNOWN_EXCEPTION.getDescription(), ShadowToast.getTextOfLatestToast());
		System.setProperty("zenrorel.service.url", stub.url());
		type(failed, R.id.edit_email, "parent@example.com");
		click(failed, R.id.btn_save);
		assertEquals(text(R.string.success_save_profile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeShowsTheSuccessDialogOnceAndOpensEachScreen() {
		pdm.setFirstStartupProgress(FirstStartupProgress.HINT);
		StaticVariable.isParentLoggingOrLoggedIn = true;
		HomeActivity home = launch(HomeActivity.class);
		assertEquals(text(R.string.register_sccss_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(pdm.isFirstStartupProgress(FirstStartupProgress.FINISHED));
		ShadowAlertDialog.reset();
		home = launch(HomeActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		int[] buttons = {R.id.btn_parentProfile, R.id.btn_childProfile, R.id.btn_lockApps, R.id.btn_Options};
		String[] screens = {"ParentProfileSettingActivity", "ChildProfileActivity", "ApplicationListActivity", "OptionsActivity"};
		for (int i = 0; i < buttons.length; i++) {
			click(home, buttons[i]);
			assertEquals("com.zenrorel.activity." + screens[i], nameOf(nextStartedActivity()));
		}
		click(home, R.id.txt_websiteHint);
		assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
		assertTrue(home.isFinishing());
	}

	@Test
	public void parentRegisterCreatesAnAccountOnce() {
		final List<Object> results = new ArrayList<Object>();
		WebserviceResponder<ParentProfileData> responder = new WebserviceResponder<ParentProfileData>() {
			@Override
			protected void onSuccess(ParentProfileData responseData) {
				results.add("ok");
			}

			@Override
			protected void onErrors(List<WebserviceError> errors) {
				results.add(errors.get(0).getCode());
			}
		};
		WebMethods webMethods = new WebMethods(app);
		webMethods.parentRegister(DEVICE, "parent@example.com", "secret", responder);
		webMethods.parentRegister("other-device", "parent@example.com", "secret", responder);
		idle();
		assertEquals("ok", results.get(0));
		assertEquals(9, results.get(1));

		FirstLoginActivity first = launch(FirstLoginActivity.class);
		assertEquals("parent@example.com", textOf(first, R.id.edit_email));
	}

	@Test
	public void imageDrawableScalesAFetchedImageAndFailsToNull() throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		try {
			String base = "http://127.0.0.1:" + images.getAddress().getPort();
			Drawable logo = new ImageDrawable(app, base + "/logo.png").doInBackground();
			assertEquals(80, logo.getIntrinsicWidth());
			assertEquals(80, logo.getIntrinsicHeight());
			assertNull(new ImageDrawable(app, base + "/missing.png").doInBackground());
		} finally {
			images.stop(0);
		}
	}
}
