/*
 * Runs the parent password screen and routes the parent to the right next screen. onCreate first
 * sends the parent to first-login or child-profile setup if startup progress is still at one of
 * those steps, and finishes itself. Otherwise it binds and starts the service if that service is
 * not running. If no password is stored, it returns to first login. If one is stored, it wires the
 * login controls. login() checks the typed password and opens OptionsActivity or HomeActivity,
 * depending on the uninstall extra. Throughout, StaticVariable.isParentLoggingOrLoggedIn is held
 * true, which ParentBaseActivity reads when parent screens resume.
 */
package com.zenrorel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovo.zenrorel.R;
import com.zenrorel.LogMy;
import com.zenrorel.StaticVariable;
import com.zenrorel.Validation;
import com.zenrorel.boot.ServiceHelper;
import com.zenrorel.data.DB;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.PersistentDataManager;

public class LoginActivity extends ExitDialogActivity {
    /**
     * Intent extra key; when a caller passes true, a successful login opens OptionsActivity
     * instead of HomeActivity.
     */
    public static final String FLAG_USER_WILL_UNINSTALL = "userWillUninstallTheApp";

    /**
     * Stays false when the extra is absent.
     */
    boolean userWillUninstallTheApp = false;
    EditText edit_Login_Password;
    ForgotPasswordView forgot_Password;
    Button btn_Login;
    DB db;
    PersistentDataManager persistentDataManager;
    /**
     * Assigned only when onCreate had to bind the service, so onDestroy unbinds only what this
     * screen bound.
     */
    ServiceConnection reviveServiceConn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_admin_login);

        userWillUninstallTheApp = getIntent().getBooleanExtra(FLAG_USER_WILL_UNINSTALL, false);

        /*** INITIALIZATIONS ***/
        persistentDataManager = new PersistentDataManager(this);
        edit_Login_Password = (EditText) findViewById(R.id.edit_password);
        //show login action button and logins if clicked
        edit_Login_Password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action logs in; other actions return false and keep their default
                // handling. On the normal login path this listener is replaced further down, so it
                // stays in effect only on the branches that redirect and finish.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    login();
                    handled = true;
                }
                return handled;
            }
        });
        forgot_Password = (ForgotPasswordView) findViewById(R.id.forgot_password);
        btn_Login = (Button) findViewById(R.id.btn_login);
        // Set before any branch, so even the redirect paths mark the parent as logging in when
        // parent screens next resume.
        StaticVariable.isParentLoggingOrLoggedIn = true;
        db = new DB(this);

        /*** INITIAL SETUP ***/
        if (persistentDataManager.isFirstStartupProgress(FirstStartupProgress.FIRST_LOGIN)) {
            // finish() keeps the login screen out of the back stack while setup runs.
            startActivity(new Intent(this, FirstLoginActivity.class));
            finish();
        } else if (persistentDataManager.isFirstStartupProgress(FirstStartupProgress.CHILD_PROFILE)) {
            startActivity(new Intent(this, ChildProfileActivity.class));
            finish();
        } else {
            ServiceHelper serviceHelper = new ServiceHelper(getApplicationContext());
            // The service is both bound and started, so it keeps running after onDestroy unbinds
            // it.
            if(!serviceHelper.isMyServiceRunning(serviceHelper.getStartService())){
                reviveServiceConn = serviceHelper.lockingServiceConn;
                Intent reviveServiceIntent = new Intent(this,serviceHelper.getStartService());
                bindService(reviveServiceIntent,reviveServiceConn,Context.BIND_ABOVE_CLIENT);
                startService(reviveServiceIntent);
            }
            // A missing password after setup is inconsistent, so progress is reset to FIRST_LOGIN
            // and later launches also take the first-login path.
            if (persistentDataManager.noPassword()) {
                LogMy.e("UNEXPECTED ERROR", "Password was null");
                persistentDataManager.setFirstStartupProgress(FirstStartupProgress.FIRST_LOGIN);
                startActivity(new Intent(this, FirstLoginActivity.class));
                finish();
            }
            else {
                /*** INITIALIZE TITLE STUFF ***/
                TextView txt_title = (TextView) findViewById(R.id.txt_title);
                Typeface font = Typeface.createFromAsset(this.getAssets(), "BradBunR.ttf");
                txt_title.setTypeface(font);
                btn_Login.setTypeface(font);

                /*** SET ON CLICK LISTENERS ***/
                findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Controls are disabled first, so a second tap cannot also start a login
                        // while the back handling runs.
                        setClickable(false);
                        onCustomBackPress();
                    }
                });
                // The forgot-password view locks the form while its request is pending and unlocks
                // it when the result arrives.
                forgot_Password.setCallbacks(new ForgotPasswordView.Callbacks() {
                    @Override
                    public void onRequestForgotPassword() {
                        setClickable(false);
                    }

                    @Override
                    public void onResultForgotPassword() {
                        setClickable(true);
                    }
                });
                btn_Login.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // login() re-enables the controls on every failure; on success the
                        // activity finishes, so they stay disabled.
                        setClickable(false);
                        login();
                    }
                });
                // Replaces the Go-only listener, so any editor action now logs in through the same
                // button path. A null event is a soft-keyboard action. Returning true also
                // consumes the key-up, which is ignored here.
                edit_Login_Password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // A hardware Enter comes here on key down and again on key up.
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                            btn_Login.callOnClick();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Locks or unlocks all four interactive controls together.
     */
    private void setClickable(boolean value) {
        findViewById(R.id.btn_back).setEnabled(value);
        edit_Login_Password.setEnabled(value);
        forgot_Password.setEnabled(value);
        btn_Login.setEnabled(value);
    }

    private void login() {
        // The empty check runs before the password check, so an empty field shows its own error.
        if (!Validation.hasText(edit_Login_Password)) {
            edit_Login_Password.setError(getResources().getText(R.string.error_password_empty));
            setClickable(true);
        } else {
            String password = edit_Login_Password.getText().toString();
            // On a wrong password the error is shown on the field and the form is unlocked for
            // another try.
            if (!persistentDataManager.checkPassword(password)) {
                LogMy.i("PASSWORD VALIDATION FAILURE", "Wrong password");
                edit_Login_Password.setError(getResources().getText(R.string.error_password_incorrect));
                setClickable(true);
            } else {
                Toast.makeText(this, getResources().getText(R.string.success_login), Toast.LENGTH_SHORT).show();
                // Chooses the next screen from the extra read in onCreate.
                if (userWillUninstallTheApp) {
                    startActivity(new Intent(this, OptionsActivity.class));
                } else {
                    startActivity(new Intent(this, HomeActivity.class));
                }
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, so the flag is true whenever this screen is showing, even if
        // it was reset while the screen was away.
        StaticVariable.isParentLoggingOrLoggedIn = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the service was already running or when onCreate redirected, so unbinding is
        // skipped in those cases.
        if(reviveServiceConn != null)
            unbindService(reviveServiceConn);
    }
}
