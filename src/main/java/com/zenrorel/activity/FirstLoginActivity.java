/*
 * Drives the parent login screen: on creation it fetches the parent profile for this device and
 * uses the returned email to decide whether an account already exists. It then shapes the form and
 * submits a login. LoadDataResponder sets isUserRegistered, which setUI and setWaitingState both
 * read, so the email field is locked for a known account and the register link shows only for an
 * unknown one. A successful login stores the typed password, records CHILD_PROFILE as the startup
 * stage and hands over to ChildProfileActivity. Every responder checks isDestroyed first, so a
 * reply that comes after onDestroy leaves the views alone.
 */
package com.zenrorel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovo.zenrorel.R;
import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.Validation;
import com.zenrorel.boot.ServiceHelper;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.web.datamodel.ParentProfileData;
import com.zenrorel.web.responder.WebserviceResponder;
import com.zenrorel.web.service.WebMethods;
import com.zenrorel.web.service.WebserviceError;

import java.util.List;

public class FirstLoginActivity extends ExitDialogActivity {
	private View email_verification_State;
	private EditText edit_email, edit_password, edit_confirm_password;
	private Button btn_Save;
	private TextView tw_first_register;
	private PersistentDataManager persistentDataManager;

	/**
	 * Set only from the loaded profile. setUI and setWaitingState both read it, so it must be set
	 * before setUI runs; until the load answers it stays false.
	 */
	private boolean isUserRegistered;
	/**
	 * Set in onDestroy and checked at the top of every responder callback, so late web replies do
	 * nothing to this screen.
	 */
	private boolean isDestroyed;

	/**
	 * Non-null only after this screen bound the start service in LoadDataResponder; onDestroy
	 * unbinds it only in that case.
	 */
	ServiceConnection serviceConn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isDestroyed = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_parent_profile);

		persistentDataManager = new PersistentDataManager(this);

		email_verification_State = findViewById(R.id.email_verification_State);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_confirm_password = (EditText) findViewById(R.id.edit_confirm_password);
		btn_Save = (Button) findViewById(R.id.btn_save);
		tw_first_register = (TextView) findViewById(R.id.txt_first_login);

		Typeface font = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
		TextView txt_Title = (TextView) findViewById(R.id.txt_title);
		txt_Title.setTypeface(font);
		btn_Save.setTypeface(font);
		btn_Save.setText(getResources().getText(R.string.login_account));
		tw_first_register.setPaintFlags(tw_first_register.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		((TextView) findViewById(R.id.label_email)).setText(getResources()
				.getText(R.string.device_email));
		((TextView) findViewById(R.id.label_password)).setText(getResources()
				.getText(R.string.password));
		((TextView) findViewById(R.id.label_confirm_password))
				.setText(getResources().getText(R.string.confirm_password));
		((TextView) findViewById(R.id.txt_title)).setText(getResources()
				.getText(R.string.login));

		// Login needs only email and password, so the confirm row, the back button and the
		// old-password row are hidden.
		findViewById(R.id.confirm_password).setVisibility(View.GONE);

		findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
		findViewById(R.id.old_password).setVisibility(View.GONE);
		email_verification_State.setVisibility(View.INVISIBLE);
		// Inputs stay disabled until the profile load answers; isUserRegistered is still false
		// here, so only the waiting flag decides their state.
		setWaitingState(true);

		loadData();
	}

	/**
	 * Also the Retry action of the load-error dialog, so it re-enters the waiting state itself
	 * before sending the device id to the profile lookup.
	 */
	private void loadData() {
		setWaitingState(true);
		WebMethods webMethods = new WebMethods(this);
		String deviceId = DeviceInfo.getDeviceId(this);
		webMethods.parentLoadData(deviceId, new LoadDataResponder());
	}

	private class LoadDataResponder extends
			WebserviceResponder<ParentProfileData> {
		@Override
		public void onSuccess(ParentProfileData responseData) {
			LogMy.i("* * * * * * * LoadDataResponder", "onSuccess()");
			if (isDestroyed) {
				return;
			}
			setWaitingState(false);
			// An email longer than three characters counts as an existing account: "a@b" (length
			// 3) does not, "a@bc" (length 4) does, and a null email never does.
			isUserRegistered = !((responseData.getEmail() == null) || (responseData
					.getEmail().length() <= 3));
			// Must come after the assignment above, because setUI reads isUserRegistered to choose
			// which controls show.
			setUI();
			if (isUserRegistered) {
				edit_email.setText(responseData.getEmail());
				setEmailVerifiedState(responseData.isEmailVerified());

				ServiceHelper serviceHelper = new ServiceHelper(getApplicationContext());
				// The start service is started and bound only when it is not already running.
				// Keeping the connection lets onDestroy unbind it, and BIND_ABOVE_CLIENT ranks the
				// service above this activity in importance.
				if (!serviceHelper.isMyServiceRunning(ServiceHelper.getStartService())) {
					serviceConn = serviceHelper.lockingServiceConn;
					Intent reviveServiceIntent = new Intent(FirstLoginActivity.this, ServiceHelper.getStartService());
					bindService(reviveServiceIntent, serviceConn,Context.BIND_ABOVE_CLIENT);
					startService(reviveServiceIntent);
				}
			}
		}

		@Override
		public void onErrors(List<WebserviceError> errors) {
			LogMy.i("* * * * * * * LoadDataResponder", "onErrors()");
			if (isDestroyed) {
				return;
			}
			// Each error opens its own non-cancelable dialog, so two errors stack two dialogs.
			for (WebserviceError error : errors) {
				// Code -1 is handed to onSuccess with a freshly constructed profile. It returns
				// before any dialog or later error is handled, and onSuccess clears the waiting
				// state in its place.
				if (error.getCode() == -1) {
					this.onSuccess(new ParentProfileData());
					return;
				}
				String alertText = error.getDescription();
				// Compared by reference with the shared IO_EXCEPTION constant; for it the server
				// text is swapped for the connection hint.
				if (error == WebserviceError.IO_EXCEPTION) {
					alertText = getResources()
							.getText(R.string.check_internet_connection)
							.toString();
				}
				// The dialog cannot be dismissed by Back or an outside touch, so the user must
				// pick Retry, which reloads, or Cancel, which closes the screen.
				new AlertDialog.Builder(FirstLoginActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(alertText)
						.setPositiveButton("Retry",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										loadData();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).setCancelable(false).show();
			}
			// Runs after the dialogs are shown, so the form behind them is re-enabled for when
			// they close.
			setWaitingState(false);
		}
	}

	/**
	 * Handles a registration reply much like LoginResponder, adding a success toast; error code 9
	 * marks the email field as taken.
	 */
	private class RegisterResponder extends
			WebserviceResponder<ParentProfileData> {
		private static final int WEB_ERROR_EMAIL_TAKEN = 9;

		@Override
		public void onSuccess(ParentProfileData responseData) {
			LogMy.i("* * * * * * * RegisterResponder", "onSuccess()");
			if (isDestroyed) {
				return;
			}
			setWaitingState(false);
			persistentDataManager.setPassword(edit_password.getText()
					.toString());
			Toast.makeText(
					FirstLoginActivity.this,
					getResources().getText(R.string.success_register_profile),
					Toast.LENGTH_SHORT).show();
			// CHILD_PROFILE marks the parent account stage done before moving on to the child
			// profile.
			persistentDataManager
					.setFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE);
			Intent intent = new Intent(FirstLoginActivity.this,
					ChildProfileActivity.class);
			startActivity(intent);
			finish();
		}

		@Override
		public void onErrors(List<WebserviceError> errors) {
			LogMy.i("* * * * * * * RegisterResponder", "onErrors()");
			if (isDestroyed) {
				return;
			}
			setWaitingState(false);
			for (WebserviceError error : errors) {
				Toast.makeText(FirstLoginActivity.this,
						error.getDescription(), Toast.LENGTH_SHORT).show();
				if (error.getCode() == WEB_ERROR_EMAIL_TAKEN) {
					edit_email.setError(getResources().getText(
							R.string.error_email_taken));
					edit_email.setSelected(true);
				}
			}
		}
	}

	/**
	 * Handles the reply to the Save login request: success moves on to the child profile stage,
	 * errors are toasted and mapped onto the matching field.
	 */
	private class LoginResponder extends WebserviceResponder<ParentProfileData> {
		private static final int WEB_ERROR_INVALID_EMAIL = 3;
		private static final int WEB_ERROR_WRONG_PASSWORD = 4;

		@Override
		public void onSuccess(ParentProfileData responseData) {
			LogMy.i("* * * * * * * LoginResponder", "onSuccess()");
			if (isDestroyed) {
				return;
			}
			setWaitingState(false);
			// The field was disabled while the request ran, so it still holds the password that
			// was sent.
			persistentDataManager.setPassword(edit_password.getText()
					.toString());
			persistentDataManager
					.setFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE);
			Intent intent = new Intent(FirstLoginActivity.this,
					ChildProfileActivity.class);
			startActivity(intent);
			finish();
		}

		@Override
		public void onErrors(List<WebserviceError> errors) {
			LogMy.i("* * * * * * * LoginResponder", "onErrors()");
			if (isDestroyed) {
				return;
			}
			setWaitingState(false);
			// Every error is toasted. Codes 4 and 3 also put a localized error on the password or
			// the email field, and any other code is shown only as the toast.
			for (WebserviceError error : errors) {
				Toast.makeText(FirstLoginActivity.this,
						error.getDescription(), Toast.LENGTH_SHORT).show();
				if (error.getCode() == WEB_ERROR_WRONG_PASSWORD) {
					edit_password.setError(getResources().getText(
							R.string.error_password_incorrect));
					edit_password.setSelected(true);
				} else if (error.getCode() == WEB_ERROR_INVALID_EMAIL) {
					edit_email.setError(getResources().getText(
							R.string.error_email_incorrect));
					edit_email.setSelected(true);
				}
			}
		}
	}

	/**
	 * Shapes the form for the case decided by isUserRegistered and attaches the listeners. It runs
	 * after each successful profile load, and each run replaces the previous listeners.
	 */
	private void setUI() {
		setWaitingState(false);
		findViewById(R.id.confirm_password).setVisibility(View.GONE);

		(findViewById(R.id.forgot_password))
				.setVisibility(isUserRegistered ? View.VISIBLE : View.GONE);

		tw_first_register
				.setVisibility(!isUserRegistered ? View.VISIBLE : View.GONE);
		edit_email.setEnabled(!isUserRegistered);
		// Set after the setWaitingState(false) call above, so this 0.7 takes effect; any later
		// setWaitingState call replaces it with 0.8.
		edit_email.setAlpha(isUserRegistered ? 0.7f : 1.0f);
		((TextView) findViewById(R.id.txt_title)).setText(getResources()
				.getText(R.string.login));

		tw_first_register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the account registration page in a browser; the link is only visible when
				// no account was found.
				Intent registrationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/user/register"));
				startActivity(registrationIntent);
			}
		});

		edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action on the password field submits as if Save were tapped; a
				// hardware Enter, which comes here on key down and again on key up, submits once.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					btn_Save.callOnClick();
				// Returning true consumes every action, so the keyboard's own handling does not
				// run after the submit.
				return true;
			}
		});

		btn_Save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An invalid form sends nothing; checkValidation has already set the field errors.
				if (!checkValidation()) {
					LogMy.i("VALIDATION ERROR", "Validation failed.");
				} else {
					// Locks the form before the request so a second tap cannot send a second login
					// while one is pending.
					setWaitingState(true);
					String email = edit_email.getText().toString();
					String pass = edit_password.getText().toString();

					WebMethods webMethods = new WebMethods(
							FirstLoginActivity.this);
					String deviceId = DeviceInfo
							.getDeviceId(FirstLoginActivity.this);
					webMethods.parentLogin(deviceId, email, pass,
							new LoginResponder());
				}
			}
		});
	}

	/**
	 * Both checks run even when the first fails, so both fields can show their errors at once.
	 * Only an empty password is rejected; one made of spaces passes.
	 */
	private boolean checkValidation() {
		boolean result = true;
		if (!Validation.isEmailAddress(edit_email, true)) {
			result = false;
			edit_email.setError(getResources().getText(
					R.string.error_email_invalid));
		}
		if (edit_password.getText().toString().equals("")) {
			result = false;
			edit_password.setError(getResources().getText(
					R.string.error_password_empty));
		}
		return result;
	}

	/**
	 * For an unverified email the indicator shows and a tap on it shows a tip. A verified one only
	 * hides the indicator and leaves any listener set earlier in place.
	 */
	protected void setEmailVerifiedState(boolean isVerified) {
		if (isVerified) {
			email_verification_State.setVisibility(View.INVISIBLE);
		} else {
			email_verification_State.setVisibility(View.VISIBLE);
			email_verification_State
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Toast.makeText(
									FirstLoginActivity.this,
									getResources().getText(
											R.string.email_verification_tip),
									Toast.LENGTH_LONG).show();
						}
					});
		}
	}

	/**
	 * Central enable and dim switch for the form. The email field is editable only when idle and
	 * no account exists, so waiting=false with isUserRegistered=true still leaves it disabled at
	 * 0.8 alpha.
	 */
	protected void setWaitingState(boolean waiting) {
		findViewById(R.id.progress_bar).setVisibility(
				waiting ? View.VISIBLE : View.GONE);
		edit_email.setEnabled(!waiting && !isUserRegistered);
		edit_email.setAlpha(waiting || isUserRegistered ? 0.8f : 1.0f);
		edit_password.setEnabled(!waiting);
		edit_password.setAlpha(waiting ? 0.8f : 1.0f);
		edit_confirm_password.setEnabled(!waiting);
		edit_confirm_password.setAlpha(waiting ? 0.8f : 1.0f);
		btn_Save.setEnabled(!waiting);
		btn_Save.setAlpha(waiting ? 0.8f : 1.0f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DeviceInfo.finish_ParentPanel(this);
	}

	
	@Override
	protected void onDestroy() {
		LogMy.i("ACTIVITY DESTROYED", "FirstLoginActivity");
		// Set first so any reply that arrives afterward returns at its isDestroyed check.
		isDestroyed = true;
		if(serviceConn != null){
			unbindService(serviceConn);
		}
		super.onDestroy();
	}
}
