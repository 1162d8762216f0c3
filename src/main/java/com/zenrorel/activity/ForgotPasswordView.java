/*
 * Provides a tappable forgot-password text that, after a yes/no confirmation, asks the web service
 * to reset the password for this device. Callbacks let a host learn that a reset was requested
 * and, on decline, cancel or request error, that the flow ended. On success the callbacks are not
 * told; the stored password is cleared and, once the user taps OK, FirstLoginActivity restarts in
 * a fresh task. callbacks may be unset, so each use checks for null.
 */
package com.zenrorel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovo.zenrorel.R;
import com.zenrorel.DeviceInfo;
import com.zenrorel.LogMy;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.web.responder.WebserviceResponder;
import com.zenrorel.web.service.WebMethods;
import com.zenrorel.web.service.WebserviceError;

import java.util.List;

public class ForgotPasswordView extends FrameLayout {

	TextView txt_Forgot_Password;
	/**
	 * Optional listener set through setCallbacks, possibly after construction, so it may be null
	 * when a tap arrives.
	 */
	Callbacks callbacks;

	public ForgotPasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ForgotPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ForgotPasswordView(Context context) {
		super(context);
		init();
	}

	/**
	 * Shared by all three constructors, so the view is wired the same whether built in code or
	 * inflated from XML.
	 */
	private void init() {
		inflate(getContext(), R.layout.forgot_password_text_view, this);

		txt_Forgot_Password = (TextView) findViewById(R.id.txt_forgot_password);

		txt_Forgot_Password.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The host hears of the request before the confirmation appears, so it is told
				// even if the user then declines.
				if (callbacks != null)
					callbacks.onRequestForgotPassword();
				// The dialog's message view exists only after show(), so it is looked up on the
				// shown dialog and then centred.
				TextView messageText = (TextView) new AlertDialog.Builder(
						getContext()).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.reset_password_title)
						.setMessage(R.string.reset_password_msg)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										WebMethods webMethods = new WebMethods(
												getContext());
										String deviceId = DeviceInfo
												.getDeviceId(getContext());
										webMethods
												.forgotPasswordRequest(
														deviceId,
														new WebserviceResponder<String>() {
															@Override
															public void onSuccess(
																	String response) {
																final PersistentDataManager pm = new PersistentDataManager(
																		getContext());
																// Drops the locally saved password so the next login
																// has to enter one.
																pm.clearPassword();
																TextView messageText = (TextView) new AlertDialog.Builder(
																		getContext())
																		.setIcon(
																				android.R.drawable.ic_dialog_info)
																		.setTitle(
																				R.string.reset_password_success_title)
																		.setMessage(
																				R.string.reset_password_success_msg)
																		.setPositiveButton(
																				R.string.ok,
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int which) {
																						Intent intent = new Intent(
																								getContext(),
																								FirstLoginActivity.class);
																						// NEW_TASK lets a non-activity Context start the
																						// screen, and CLEAR_TASK removes the existing task's
																						// activities, so the login screen starts alone.
																						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																						getContext()
																								.startActivity(
																										intent);
																					}
																				})
																		.setCancelable(
																				false)
																		.show()
																		.findViewById(
																				android.R.id.message);
																messageText
																		.setGravity(Gravity.CENTER);
															}

															@Override
															public void onErrors(
																	List<WebserviceError> errors) {
																LogMy.i("* * * * * * * RegisterResponder",
																		"onErrors()");
																// Any failure, whatever its code, ends the flow for
																// the host and is shown as a connection problem.
																if (callbacks != null)
																	callbacks.onResultForgotPassword();
																Toast.makeText(
																		getContext(),
																		R.string.check_internet_connection,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														});
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Declining ends the flow without sending a request.
										if (callbacks != null)
											callbacks.onResultForgotPassword();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								// Back or a touch outside declines the reset too.
								if (callbacks != null)
									callbacks.onResultForgotPassword();
							}
						}).show().findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);

			}
		});

	}

	/**
	 * Replaces any earlier listener; passing null stops the notifications.
	 */
	public void setCallbacks(Callbacks c) {
		callbacks = c;
	}

	/**
	 * onRequestForgotPassword fires on each tap of the text; onResultForgotPassword fires on No,
	 * on cancel and on a request error, but not after a successful reset.
	 */
	public static interface Callbacks {
		public void onRequestForgotPassword();

		public void onResultForgotPassword();
	}
}
