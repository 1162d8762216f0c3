/*
 * Shows the parent options screen, with two options that both depend on the app being a device
 * admin: prevent uninstallation and activate on screen unlock. Changing a toggle records the
 * choice and calls updateAppDeviceAdminStatus. If an admin activation was requested, the screen
 * waits until onActivityResult or onResume runs updateInfo. Otherwise updateInfo runs at once.
 * updateInfo keeps each option true only while both the choice and admin status hold, then saves
 * it and sets its toggle. The screen also finds a vendor autostart-permission screen and opens it
 * through a dialog or a button. During the OPTIONS setup step, finish() advances setup to HINT and
 * opens HomeActivity.
 */
package com.zenrorel.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telrovo.zenrorel.R;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.util.DeviceAdminUtil;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivity extends ParentBaseActivity{
    private PersistentDataManager persistentDataManager;
    private DeviceAdminUtil deviceAdminUtil;

    private boolean option_PreventUninstall;
    private boolean option_ActivateOnUnlock;

    private ToggleButton toggle_PreventUninstallation;
    private ToggleButton toggle_ActivateOnUnlock;
    private TextView autostartOptionTw;

    /**
     * Holds one vendor screen: its package and activity class, plus the dialog title and message
     * format to show before opening it.
     */
    public static final class OSPermissionActivitiesData{
        public String activityClassName;
        public String packageName;
        public String dialogMessage;
        public String dialogTitle;

        public OSPermissionActivitiesData(String packageName,String activityClassName, String dialogTitle, String dialogMessage){
            this.activityClassName = activityClassName;
            this.packageName = packageName;
            this.dialogMessage = dialogMessage;
            this.dialogTitle = dialogTitle;
        }
    }

    /**
     * Static, so the list outlives the activity; onCreate appends its entries on every creation,
     * and the scan in osPermissionAutoStartAlert stops at the first entry that resolves.
     */
    private static List<OSPermissionActivitiesData> osPermissionActivities = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_options);

        /**
         * Vendor activities for granting the autostart permission, with their dialog strings.
         */
        osPermissionActivities.add(new OSPermissionActivitiesData("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity",
                getResources().getString(R.string.huaweiTitle),getResources().getString(R.string.huaweiMesseges)));
        // Entries are tried in the order they are added, so this one is used only if the entry
        // before it does not resolve.
        osPermissionActivities.add(new OSPermissionActivitiesData("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity",
                getResources().getString(R.string.miuiTitle),getResources().getString(R.string.miuiMesseges)));

        toggle_PreventUninstallation = (ToggleButton) findViewById(R.id.toggle_Prevent_Uninstall);
        toggle_ActivateOnUnlock = (ToggleButton) findViewById(R.id.toggle_Lock_Activate);
        autostartOptionTw  = (TextView) findViewById(R.id.autoStartTextview);

        persistentDataManager = new PersistentDataManager(this);
        deviceAdminUtil = new DeviceAdminUtil(this);
        // Saved choices are loaded before updateInfo reconciles them against the current admin
        // status.
        option_PreventUninstall = persistentDataManager.getOptionPreventUninstallation();
        option_ActivateOnUnlock = persistentDataManager.getOptionActivateOnScreenUnlock();

        // During the OPTIONS setup step, the autostart prompt is shown as a dialog (true) rather
        // than opening the vendor screen directly.
        if (persistentDataManager.isFirstStartupProgress(FirstStartupProgress.OPTIONS)) {
            osPermissionAutoStartAlert(true);
        }
        // Runs before the toggle listeners are attached, so setting the toggles here does not
        // trigger them. Example: if prevent-uninstall was saved as true but the app is no longer
        // admin, it is saved as false and its toggle is unchecked.
        updateInfo();

        Typeface font = Typeface.createFromAsset(this.getAssets(), "BradBunR.ttf");
        TextView txt_title = (TextView) findViewById(R.id.txt_title);

        txt_title.setTypeface(font);

        /*** SET ON CLICK LISTENERS ***/
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        toggle_PreventUninstallation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When admin activation was requested, the toggle is left as the user set it until
                // the result comes back; otherwise updateInfo corrects it at once.
                option_PreventUninstall = isChecked;
                if(!updateAppDeviceAdminStatus()){
                    updateInfo();
                }
            }
        });
        toggle_ActivateOnUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                option_ActivateOnUnlock = isChecked;
                if(!updateAppDeviceAdminStatus()){
                    updateInfo();
                }
            }
        });
        // This flag is set by osPermissionAutoStartAlert when a vendor screen resolved, so the row
        // appears only on such devices. The saved message is a format string filled with the app
        // name.
        if(persistentDataManager.didDeviceNeedOSPermissionAutostart()) {
            RelativeLayout osAutostartPermissionLayout = (RelativeLayout) findViewById(R.id.row_AutoStart_Apps_Activate);
            Button autostartOptionsBtn = (Button) findViewById(R.id.autoStartBtn);
            osAutostartPermissionLayout.setVisibility(View.VISIBLE);
            autostartOptionTw.setText(String.format(persistentDataManager.getDeviceOSPermissionAutostartMessageToString(), getString(R.string.app_name)));

            autostartOptionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the vendor screen directly, without the dialog.
                    osPermissionAutoStartAlert(false);
                }
            });
        }
    }

    /**
     * ADDS OR REMOVES DEVICE ADMIN STATUS TO MATCH THE SELECTED OPTIONS
     * @return TRUE IF DEVICE ADMIN ACTIVATION WAS REQUESTED
     */
    private boolean updateAppDeviceAdminStatus(){
        // Neither option on and the app is admin: admin is removed, and the method returns false.
        // Any option on and the app is not admin: activation is requested, and it returns true.
        // Example: prevent on, unlock off, not admin gives true. All other cases change nothing
        // and return false.
        if( !option_PreventUninstall && !option_ActivateOnUnlock && deviceAdminUtil.isAppAdmin()){
            deviceAdminUtil.setAppAsAdmin(false);
        }else if ( (option_PreventUninstall || option_ActivateOnUnlock ) && !deviceAdminUtil.isAppAdmin()){
            deviceAdminUtil.setAppAsAdmin(true);
            return true;
        }
        return false;
    }

    private void updateInfo(){
        // Each option counts only while the app is admin. Once the listeners are attached,
        // setChecked can fire them, but with the values already matching, that pass changes
        // nothing further.
        setOptionPreventUninstallation(option_PreventUninstall && deviceAdminUtil.isAppAdmin() );
        setOptionActivateOnScreenUnlock(option_ActivateOnUnlock && deviceAdminUtil.isAppAdmin() );
    }

    /**
     * Keeps the field, the stored value and the toggle in step.
     */
    public void setOptionPreventUninstallation(boolean value) {
        option_PreventUninstall = value;
        persistentDataManager.setOptionPreventUninstallation(value);
        toggle_PreventUninstallation.setChecked(value);
    }
    public void setOptionActivateOnScreenUnlock(boolean value) {
        option_ActivateOnUnlock = value;
        persistentDataManager.setOptionActivateOnScreenUnlock(value);
        toggle_ActivateOnUnlock.setChecked(value);
    }

    private void osPermissionAutoStartAlert(boolean askForDialog){
        // Only the first vendor screen that resolves is used, because of the break below; if none
        // resolves, nothing is saved or shown.
        for(final OSPermissionActivitiesData osPermissionActivity : osPermissionActivities) {
            final Intent intent = new Intent();
            intent.setClassName(osPermissionActivity.packageName, osPermissionActivity.activityClassName);
            if (isCallable(intent)) {
                // Marks the device so later visits show the autostart row.
                persistentDataManager.setDidDeviceNeedOSPermissionAutostart(true);
                if(!askForDialog){
                    openAutostartActivity(intent,osPermissionActivity.packageName,osPermissionActivity.activityClassName);
                }else{
                    // Saved so the autostart row can show the same message later.
                    persistentDataManager.setDidDeviceOSPermissionAutostartMessageToString(osPermissionActivity.dialogMessage);
                    new AlertDialog.Builder(OptionsActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(osPermissionActivity.dialogTitle)
                            .setMessage(String.format(osPermissionActivity.dialogMessage, getString(R.string.app_name)))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAutostartActivity(intent,osPermissionActivity.packageName,osPermissionActivity.activityClassName);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept default-category intents; an
     * empty result means the vendor screen cannot be opened here.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void openAutostartActivity(Intent intent, String packageName, String activityClassName){
        intent.setComponent(new ComponentName(packageName, activityClassName));
        startActivity(intent);
    }

    @Override
    public void finish() {
        // During the OPTIONS setup step, leaving this screen moves setup on to HINT and opens
        // HomeActivity; both back paths call finish and end up here.
        if (persistentDataManager.isFirstStartupProgress(FirstStartupProgress.OPTIONS)) {
            persistentDataManager.setFirstStartupProgress(FirstStartupProgress.HINT);
            startActivity(new Intent(this, HomeActivity.class));
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from another activity, such as the device-admin prompt, reconciles the options
        // with the new admin status.
        updateInfo();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Sends a back press through the overridden finish, so the setup step advances.
        finish();
    }

    @Override
    protected void onResume() {
        // Reconciles on every resume, covering an admin status changed outside this screen.
        updateInfo();
        super.onResume();
    }
}
