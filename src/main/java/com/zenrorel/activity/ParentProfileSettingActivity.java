/*
 * Lets a parent view and change the account email and password through the web service. onCreate
 * builds the form in a waiting state and calls loadData; LoadDataResponder then calls setUI, which
 * unlocks the fields and wires the save button, and fills in the stored email. Saving runs
 * checkValidation, locks the form again and sends parentUpdateData, whose reply goes to
 * UpdateDataResponder. The isDestroyed flag is shared by both responders, so replies that arrive
 * after the screen has closed change nothing.
 */
package com.zenrorel.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovo.zenrorel.R;
import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.Validation;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.web.datamodel.ParentProfileData;
import com.zenrorel.web.responder.WebserviceResponder;
import com.zenrorel.web.service.WebMethods;
import com.zenrorel.web.service.WebserviceError;

import java.util.List;

public class ParentProfileSettingActivity extends ParentBaseActivity
{
	private EditText edit_email;
	private EditText edit_old_password;
	private EditText edit_password;
	private EditText edit_confirm_password;
	private Button btn_Save;
	/**
	 * Set in onDestroy and checked first in each responder callback, because web replies can
	 * arrive after the activity is gone.
	 */
	private boolean isDestroyed;
	/**
	 * True when the loaded profile had an email longer than three characters; it is written only
	 * in LoadDataResponder.onSuccess.
	 */
	private boolean hadEmail;
	/**
	 * Indicator shown beside an unverified email; it stays hidden from creation until the profile
	 * has loaded.
	 */
	private View email_verification_State;

	protected void onCreate(Bundle savedInstanceState)
	{
		// Cleared before super.onCreate so the flag is false for this instance before any web call
		// is made.
		isDestroyed = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_parent_profile);

		email_verification_State = this.findViewById(R.id.email_verification_State);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_old_password = (EditText) findViewById(R.id.edit_old_password);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_confirm_password = (EditText) findViewById(R.id.edit_confirm_password);
		btn_Save = (Button) findViewById(R.id.btn_save);

		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		// The title and the save button share one font loaded from the app's assets.
		Typeface font = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
		txt_title.setTypeface(font);
		btn_Save.setTypeface(font);

		txt_title.setText(getResources().getText(R.string.parent_profile));

		((TextView) findViewById(R.id.label_password)).setText(getResources()
				.getText(R.string.new_password));
		((TextView) findViewById(R.id.label_confirm_password)).setText(getResources()
				.getText(R.string.confirm_new_password));
		
		
		// The shared profile layout is switched to change-password mode: back button shown,
		// old-password row shown, forgot-password link removed.
		this.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		// When we are changing the password i should request for old password.
		this.findViewById(R.id.old_password).setVisibility(View.VISIBLE);
		this.findViewById(R.id.forgot_password).setVisibility(View.GONE);
		
		this.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The indicator stays hidden and the form stays locked until LoadDataResponder decides
		// what to show; setUI is what unlocks the form.
		this.email_verification_State.setVisibility(View.INVISIBLE);
		setWaitingState(true);
		loadData();
	}

	/**
	 * Asks the web service for this device's parent profile; LoadDataResponder handles the reply
	 * asynchronously, and the save button has no listener until it does.
	 */
	private void loadData()
	{
		WebMethods webMethods = new WebMethods(this);
		String deviceId = DeviceInfo.getDeviceId(this);

		webMethods.parentLoadData(deviceId, new LoadDataResponder());
	}

	/**
	 * Runs once the profile load ends, on success or on a handled error; it unlocks the form,
	 * relabels the save button and installs the listeners, so saving cannot start before this.
	 */
	private void setUI()
	{
		setWaitingState(false);
		btn_Save.setText(getResources().getText(R.string.update_account));

		edit_email.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Losing focus on the email marks errors on every field, not just the email,
				// because checkValidation checks the whole form.
				if(!hasFocus)
					checkValidation();
			}
		});

		btn_Save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing is sent while any rule fails; the error marks set by checkValidation
				// stay on screen.
				if(!checkValidation())
				{
					LogMy.i("VALIDATION ERROR", "Validation failed.");
					return;
				}

				// The form stays locked until UpdateDataResponder answers, which blocks a second
				// submit.
				setWaitingState(true);

				String email = edit_email.getText().toString();
				String passOld = edit_old_password.getText().toString();
				String pass = edit_password.getText().toString();

				WebMethods webMethods = new WebMethods(ParentProfileSettingActivity.this);
				String deviceId = DeviceInfo.getDeviceId(ParentProfileSettingActivity.this);

				// The confirmation field is not sent; checkValidation has already required it to
				// equal the new password whenever a change is attempted.
				webMethods.parentUpdateData(deviceId, email, passOld, pass, new UpdateDataResponder());
			}
		});
	}

	/**
	 * Checks the email and, only when a password change is attempted, five password rules. Each
	 * failing rule sets its own field error, and the method returns false if any rule failed, so
	 * all problems show at once. When several rules hit the same field, the last setError wins: a
	 * new password "" with old "abcd" first gets too-short, and that message is then replaced by
	 * new-empty.
	 */
	private boolean checkValidation()
	{
		boolean isValid = true;

		// EMAIL
		boolean emailIsNeaded = true;

		boolean emailValid = Validation.isEmailAddress(edit_email, emailIsNeaded);
		if(!emailValid)
		{
			edit_email.setError(getResources().getText(R.string.error_email_invalid));
			isValid = false;
		}

		// PASSWORD
		String pass_old = edit_old_password.getText().toString();
		String pass = edit_password.getText().toString();
		String pass_confirm = edit_confirm_password.getText().toString();

		// A change counts as attempted unless both the new and old fields are empty; text only in
		// the confirm field does not trigger the password checks.
		boolean isNewPassword = !((edit_password.getText().toString().equals("")) && (edit_old_password
				.getText().toString().equals("")));

		if(isNewPassword)
		{
			// Minimum length is four: "abc" fails and "abcd" passes. An empty value also fails
			// here, before the empty check below replaces the message.
			if(pass.length() < 4)
			{
				edit_password.setError(getResources()
						.getText(R.string.error_password_too_short));
				
				isValid = false;
			}

			if(pass_old.equals(""))
			{
				edit_old_password.setError(getResources()
						.getText(R.string.error_password_old_empty));
				isValid = false;
			}

			if(pass.equals(""))
			{
				edit_password.setError(getResources()
						.getText(R.string.error_password_new_empty));
				isValid = false;
			}

			if(pass_confirm.equals(""))
			{
				edit_confirm_password.setError(getResources().getText(
						R.string.error_password_confirm_empty));
				isValid = false;
			}

			// The strings are compared with equals, so case and spaces count.
			if(!pass.equals(pass_confirm))
			{
				edit_confirm_password.setError(getResources().getText(
						R.string.error_password_mismatch));
				isValid = false;
			}

			// Blocks reusing the old password; both fields being empty never reaches this, because
			// isNewPassword would then be false.
			if(pass_old.equals(pass))
			{
				edit_password.setError(getResources().getText(
						R.string.error_password_old_same));
				isValid = false;
			}
		}

		return isValid;
	}

	
	/**
	 * Passing true shows the progress bar and disables every input and the save button, dimming
	 * them to 0.8 alpha; false restores them at full opacity. It is called with true on creation
	 * and on save, and with false by setUI and by the update responder.
	 */
	protected void setWaitingState(boolean value)
	{
		this.findViewById(R.id.progress_bar).setVisibility(value ? View.VISIBLE : View.GONE);

		
		edit_email.setEnabled(!value);
		edit_email.setAlpha(value ? 0.8f : 1f);
		
		edit_old_password.setEnabled(!value);
		edit_old_password.setAlpha(value ? 0.8f : 1f);
		
		edit_password.setEnabled(!value);
		edit_password.setAlpha(value ? 0.8f : 1f);
		
		edit_confirm_password.setEnabled(!value);
		edit_confirm_password.setAlpha(value ? 0.8f : 1f);
		
		
		btn_Save.setEnabled(!value);
		btn_Save.setAlpha(value ? 0.8f : 1f);
	}

	@Override
	protected void onDestroy()
	{
		LogMy.i("ACTIVITY DESTROYED", "ParentProfileSettingActivity");
		isDestroyed = true;
		super.onDestroy();
	}

	// ------------------------------------------------------------------------
	// RESPONDERS
	// ------------------------------------------------------------------------
	private class LoadDataResponder extends WebserviceResponder<ParentProfileData>
	{
		@Override
		public void onSuccess(ParentProfileData responseData)
		{
			LogMy.i("* * * * * * * LoadDataResponder", "onSuccess()");
			if(isDestroyed)
				return;
			
			// Set data model data into UI.
			ParentProfileSettingActivity.this.setUI();
			
			// A null email, or one of three characters or fewer, counts as none: "a@b" gives false
			// and leaves the field empty.
			hadEmail = (responseData.getEmail() != null) && (responseData.getEmail().length()>3);
			
			if(hadEmail)
			{
				edit_email.setText(responseData.getEmail());
				
				// The verification indicator appears only for an unverified email; tapping it
				// shows a long toast with the tip text.
				if(responseData.isEmailVerified())
				{
					email_verification_State.setVisibility(View.INVISIBLE);
				}
				else
				{
					email_verification_State.setVisibility(View.VISIBLE);
					email_verification_State.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Toast.makeText(ParentProfileSettingActivity.this,getResources().getText(R.string.email_verification_tip), Toast.LENGTH_LONG).show();
							
						}
					});
					
				}
			}
		}

		@Override
		public void onErrors(List<WebserviceError> errors)
		{
			LogMy.i("* * * * * * * LoadDataResponder", "onErrors()");
			if(isDestroyed)
				return;

			// Errors are handled in list order; the first -1 or IO_EXCEPTION ends the method, so
			// any other errors before it have already shown their toasts.
			for(WebserviceError error : errors)
			{
				// Code -1 is treated as a profile with no data: onSuccess runs with a new empty
				// ParentProfileData, so the form opens through the normal success path.
				if(error.getCode() == -1)
				{
					onSuccess(new ParentProfileData());
					return;
				}
				else if(error == WebserviceError.IO_EXCEPTION)
				{
					// Without a connection the screen closes after the toast, so setUI never runs.
					Toast.makeText(ParentProfileSettingActivity.this,R.string.check_internet_connection,Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				else
				{
					// Other errors show a generic message rather than their own description, and
					// the loop goes on.
					Toast.makeText(ParentProfileSettingActivity.this, WebserviceError.UKNOWN_EXCEPTION.getDescription(), Toast.LENGTH_SHORT).show();
				}
			}
			
			// Reached only when no error was -1 or IO_EXCEPTION; setUI re-enables the form and
			// sets up the save button.
			setUI();
		}
	}

	private class UpdateDataResponder extends WebserviceResponder<ParentProfileData>
	{
		/**
		 * Server codes that map to messages on a specific field; any other code falls back to a
		 * toast with its own description.
		 */
		private static final int ERROR_EMAIL_UNAVAILABLE = 9;
		private static final int ERROR_OLD_PASSWORD_INCORRECT = 11;

		@Override
		public void onSuccess(ParentProfileData responseData)
		{
			LogMy.i("* * * * * * * UpdateDataResponder", "onSuccess()");
			if(isDestroyed)
				return;

			// After a successful save the form is unlocked and keeps the entered values.
			setWaitingState(false);

			Toast.makeText(
					ParentProfileSettingActivity.this,
					getResources().getText(R.string.success_save_profile),
					Toast.LENGTH_SHORT).show();

			// The new password is stored locally only when both the new and old fields are
			// non-empty.
			final boolean isNewPassword = !(edit_password.getText().toString().equals("")) && !(edit_old_password
					.getText().toString().equals(""));
			if(isNewPassword)
			{
				// Saves the new password through PersistentDataManager once the server has
				// accepted it.
				PersistentDataManager pdm = new PersistentDataManager(ParentProfileSettingActivity.this);
				pdm.setPassword(edit_password.getText().toString());
			}
		}

		@Override
		public void onErrors(List<WebserviceError> errors)
		{
			LogMy.i("* * * * * * * UpdateDataResponder", "onErrors()");
			if(isDestroyed)
				return;

			setWaitingState(false);
			for(WebserviceError error : errors)
			{
				// setSelected is paired with setError to highlight the rejected field; one reply
				// can mark both fields.
				if(error.getCode() == ERROR_EMAIL_UNAVAILABLE)
				{
					edit_email.setError(getResources().getText(R.string.error_email_taken));
					edit_email.setSelected(true);
				}
				else if(error.getCode() == ERROR_OLD_PASSWORD_INCORRECT)
				{
					edit_old_password.setError(getResources().getText(R.string.error_password_incorrect));
					edit_old_password.setSelected(true);
				}
				else
					Toast.makeText(ParentProfileSettingActivity.this, error.getDescription(), Toast.LENGTH_SHORT).show();
			}

		}
	}

}
