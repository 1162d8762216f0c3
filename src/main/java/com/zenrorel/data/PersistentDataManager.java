package com.zenrorel.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.telrovo.zenrorel.R;
import com.zenrorel.ConfigConsts;
import com.zenrorel.LogMy;
import com.zenrorel.Sha1Generator;
import com.zenrorel.StaticVariable;

/**
 * As the name says, it manages the persistent data.
 */
public class PersistentDataManager extends ContextWrapper {

    /**
     * Every key below lives in this one private preferences file. Renaming the file or any key
     * strands the values already stored on devices, and they then read back as defaults.
     */
    private final static String PREFS_FILENAME = "slp";

    private final static String OPTION_PREVENT_UNINSTALLATION = "option_preventUninstallation";
    private final static String OPTION_ACTIVATE_ON_SCREEN_UNLOCK = "option_activateOnScreenUnlocked";


    private final static String FIRST_STARTUP_PROGRESS = "firstStartupProgress";
    private final static String EMERGENCY_NUMBER = "emergencyNumber";
    private final static String COUNT_QUESTIONS_TO_ASK = "countQuestionsToAsk";
    private final static String GRADE_ID = "gradeId";

    private final static String APP_LOCK_TIME = "appLockTime";
    private final static String SYNC_INTERVAL = "syncInterval";
    private final static String SYNC_TIMESTAMP = "syncTimestamp";
    private final static String UNSYNCHED_APP_STATUS = "unsynchedAppStatus";

    private final static String PACKAGE_EXPIRATION_TIME = "packageExpirationTime";
    private final static String MUST_PURGE_QUESTIONS = "mustPurgeQuestions";
    private final static String IS_PASSWORD_CLEARED = "isPassCleared";

    private SharedPreferences sharedPreferences;

    /**
     * This key holds the hash from encrypt(), never the plain password. setPassword,
     * clearPassword, checkPassword and noPassword all depend on it.
     */
    private final static String ENCRYPTED_PASSWORD = "password";

    public PersistentDataManager(Context base) {
        super(base);
        // Opened once per instance in private mode; every getter and setter below goes through
        // this handle.
        sharedPreferences = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }


    // Whether or not uninstallation should be prevented.
    public void setOptionPreventUninstallation(boolean allow) {
        // apply() updates the in-memory values at once but writes to disk asynchronously, so later
        // reads through this file see the new value right away.
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(OPTION_PREVENT_UNINSTALLATION, allow);
        edit.apply();
    }

    public boolean getOptionPreventUninstallation() {
        return this.sharedPreferences.getBoolean(OPTION_PREVENT_UNINSTALLATION, false);
    }




    // Whether or not the wall should be activated on screen unlock.
    // Clearing this option also clears isWallAfterUnlockedActive in StaticVariable.
    public void setOptionActivateOnScreenUnlock(boolean allow) {
        // Turning the option on never sets the static flag, while turning it off forces it false:
        // x & true stays x, and x & false is false.
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(OPTION_ACTIVATE_ON_SCREEN_UNLOCK, allow);
        edit.apply();

        // BinaryAND the OPTION_ACTIVATE_ON_SCREEN_UNLOCK flag
        // to the isWallAfterUnlockedActive flag
        StaticVariable.isWallAfterUnlockedActive &= allow;
    }

    public boolean getOptionActivateOnScreenUnlock() {
        return this.sharedPreferences.getBoolean(OPTION_ACTIVATE_ON_SCREEN_UNLOCK, false);
    }

    // **********************************************************************************

    private final static String OS_PERMISSION_AUTOSTART = "osPermissionAutostart";
    /**
     * The stored key string differs from the constant name. Keep it as it is so values saved
     * earlier still load.
     */
    private final static String OS_PERMISSION_AUTOSTART_MESSAGE_STING = "osPermissionAutostartMessageToString";

    // Does device need autostart permission
    public void setDidDeviceNeedOSPermissionAutostart(boolean value) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(OS_PERMISSION_AUTOSTART, value);
        edit.apply();
    }

    public boolean didDeviceNeedOSPermissionAutostart() {
        return this.sharedPreferences.getBoolean(OS_PERMISSION_AUTOSTART, false);
    }

    // Device specific message regarding opening autostart permission
    public void setDidDeviceOSPermissionAutostartMessageToString(String value) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putString(OS_PERMISSION_AUTOSTART_MESSAGE_STING, value);
        edit.apply();
    }

    public String getDeviceOSPermissionAutostartMessageToString() {
        // Until a device-specific message is stored, this returns the enable_autostart_options
        // resource, resolved anew on each call.
        return this.sharedPreferences.getString(OS_PERMISSION_AUTOSTART_MESSAGE_STING, getResources().getString(R.string.enable_autostart_options));
    }

    /**
     * Tells us to what stage the first startup has progressed.
     * @param position integer defining the current stage
     */
    public void setFirstStartupProgress(int position) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putInt(FIRST_STARTUP_PROGRESS, position);
        edit.apply();
    }

    /**
     * Tells us whether first startup stage is as expected.
     * @param expected integer representing expected state.
     * @return true if actual state is equals expected state
     */
    public boolean isFirstStartupProgress(int expected) {
        // With nothing stored this reads as FIRST_LOGIN, so a fresh install matches
        // isFirstStartupProgress(FirstStartupProgress.FIRST_LOGIN).
        int actual = this.sharedPreferences.getInt(FIRST_STARTUP_PROGRESS, FirstStartupProgress.FIRST_LOGIN);
        return actual == expected;
    }

    /**
     * Sets the emergency phone number.
     * @param number string containing the correct phone number (human readable).
     */
    public void setEmergencyNumber(String number) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putString(EMERGENCY_NUMBER, number);
        edit.apply();
    }

    /**
     * Gets the emergency phone number.
     * @return the emergency phone number, or null if none has been set.
     */
    public String getEmergencyNumber() {
        return this.sharedPreferences.getString(EMERGENCY_NUMBER, null);
    }

    /**
     * Sets the number of questions to be asked.
     * @param countQuestions the number of questions to ask
     */
    public void setCountQuestionsToAsk(int countQuestions) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putInt(COUNT_QUESTIONS_TO_ASK, countQuestions);
        edit.apply();
    }

    /**
     * Gets the number of questions to be asked.
     * @return the number of questions to be asked.
     */
    public int getCountQuestionsToAsk() {
        // The stored count is not range-checked here; the ConfigConsts default applies only while
        // nothing is stored.
        return this.sharedPreferences.getInt(COUNT_QUESTIONS_TO_ASK, ConfigConsts.DEFAULT_COUNT_QUESTIONS_TO_ASK);
    }

    /**
     * Sets the grade of the child
     * @param gradeId new grade id. This should be a valid id
     */
    public void setGradeId(int gradeId) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putInt(GRADE_ID, gradeId);
        edit.apply();
    }

    /**
     * Gets the id of the active grade.
     * @return the active grade id.
     */
    public int getGradeId() {
        // Returns 0 while no grade has been stored.
        return this.sharedPreferences.getInt(GRADE_ID, 0);
    }

    /**
     * Sets the password of ZenroRel.
     * @param password the new password, unencrypted.
     */
    public void setPassword(String password) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        // The hash and the cleared flag go through one editor and one apply(), so they are written
        // together.
        edit.putString(ENCRYPTED_PASSWORD, encrypt(password));
        edit.putBoolean(IS_PASSWORD_CLEARED, false);  // password no longer cleared
        edit.apply();
    }

    /**
     * Clear the password.
     */
    public void clearPassword() {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        // Once the key is removed, noPassword() reports true. The cleared flag is what tells a
        // cleared password apart from one never set, since both read as null.
        edit.remove(ENCRYPTED_PASSWORD);
        edit.putBoolean(IS_PASSWORD_CLEARED, true);  // password cleared
        edit.apply();
    }

    /**
     * Check whether a given password is correct.
     * @param password the password to check, unencrypted
     * @return true, if the given password is equals to the last one set, otherwise false
     */
    public boolean checkPassword(String password) {
        String encryptedPassword = this.sharedPreferences.getString(ENCRYPTED_PASSWORD, null);
        // While no password is stored, encryptedPassword is null and equals(null) is false, so
        // every input is rejected.
        return encrypt(password).equals(encryptedPassword);
    }

    /**
     * Checks whether a password exists at all.
     * @return true, if no password has been set, yet.
     */
    public boolean noPassword() {
        return (this.sharedPreferences.getString(ENCRYPTED_PASSWORD, null) == null);
    }

    /**
     * Is password cleared
     * @return <b>true</b> if password is delete
     */
    public boolean isPasswordCleared() {
        // True only between clearPassword() and the next setPassword().
        return this.sharedPreferences.getBoolean(IS_PASSWORD_CLEARED, false);
    }

    /**
     * Sets a flag if in the last app synchronization, the app status could not be
     * synchronized with the server.
     *
     * @param state whether you want to set the flag to true or false
     */
    public void setUnsyncedAppStatus(boolean state) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(UNSYNCHED_APP_STATUS, state);
        edit.apply();
    }

    /**
     * Gets the flag specifying that the last app synchronization failed.
     * @return the state of the flag specifying that the last app synchronization failed
     */
    public boolean getUnsyncedAppStatus() {
        return this.sharedPreferences.getBoolean(UNSYNCHED_APP_STATUS, false);
    }

    /**
     * Stores the (Unix-)Timestamp of the device synchronization with the server.
     * @param timestamps logged sync time in unix timestamps
     */
    public void setSyncTimestamp(int timestamps) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putInt(SYNC_TIMESTAMP, timestamps);
        edit.apply();
    }

    /**
     * Get the previously stored timestamp from the last syncronization with the backend.
     * @return the (Unix-)Timestamp of the last synchronization.
     */
    public int getSyncTimestamp() {
        // 0 means no sync has been recorded.
        return this.sharedPreferences.getInt(SYNC_TIMESTAMP, 0);
    }

    /**
     * Sets expiration time of required package
     * @param exp_time package expiration time in unix timestamp
     */
    public void setPackageExpirationTime(int exp_time) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putInt(PACKAGE_EXPIRATION_TIME, exp_time);
        edit.apply();
    }

    /**
     * Gets the (Unix-)Timestamp at which the users package expires.
     *
     * @return the (Unix-)Timestamp at which the users package expires.
     */
    public int getPackageExpirationTime() {
        // 0 means no expiration time has been stored.
        return this.sharedPreferences.getInt(PACKAGE_EXPIRATION_TIME, 0);
    }

    /**
     * Temporarily unlocks the app for the duration given by getAppLockTime().
     * @param app the package name of the app
     */
    public void temporarilyUnlockApp(String app) {
        // app must not be null. An empty name is ignored, so no bare "u_" key is ever written.
        if(app.length() < 1) { return; }
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        // The per-app key "u_" + package holds the unlock moment in ms since epoch. No duration is
        // stored, so a later setAppLockTime also shortens or lengthens unlocks already granted.
        edit.putLong("u_" + app, System.currentTimeMillis());
        edit.apply();
        LogMy.i("UNLOCKING APPS", "App " + app + " unlocked for 1 hour!!!");
    }

    /**
     * Checks if the app was unlocked within the app lock time.
     * @param app the package name of the app
     * @return true, if the app is still unlocked.
     */
    public boolean isAppTemporarilyUnlocked(String app) {
        // An absent key means the app was never unlocked or its expired entry was already removed.
        if(!this.sharedPreferences.contains("u_" + app)) {
            LogMy.i("UNLOCKING APPS", "App " + app + " is NOT unlocked...");
            return false;
        }
        long now = System.currentTimeMillis();
        long unlockedAt = this.sharedPreferences.getLong("u_" + app, 0);

        // An unlock time in the future is treated as a possible cheat
        // and the app's unlocked status is dropped.
        long unlockedSince = now - unlockedAt;
        // Negative when the stored moment is later than now, for example after the clock was set
        // back.
        if(unlockedSince < 0) {
            LogMy.e("UNLOCKING APPS", "App " + app + " was unlocked in the future?!");
            LogMy.exc(new Exception("Possible cheat - app was unlocked in the future?"), new DB(this.getBaseContext()), this);
            SharedPreferences.Editor edit = this.sharedPreferences.edit();
            edit.remove("u_" + app);
            edit.apply();
            return false;
        }

        // Check if the unlock time is over:
        long unlockTime = getAppLockTime();
        // Equality still counts as unlocked. With a lock time of 3,600,000 ms, an app unlocked
        // exactly 3,600,000 ms ago is unlocked; 1 ms later its key is removed and false is
        // returned.
        if(unlockedSince > unlockTime) {
            // 0.001 turns the millisecond difference into seconds for the log.
            LogMy.i("UNLOCKING APPS", "App " + app + "'s unlock status expired " + (0.001 * (unlockedSince - unlockTime)) + " seconds ago...");
            // The unlock time is over -> delete the app's unlocked status
            SharedPreferences.Editor edit = this.sharedPreferences.edit();
            edit.remove("u_" + app);
            edit.apply();
            return false;
        } else {
            LogMy.i("UNLOCKING APPS", "App " + app + " is unlocked for " + (0.001 * (unlockTime - unlockedSince)) + " more seconds.");
            // The unlock time is not yet over -> return true
            return true;
        }

    }

    /**
     * Set a new synchronization interval
     */
    public void setSyncInterval(long millis) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putLong(SYNC_INTERVAL, millis);
        edit.apply();
        // The static dirty flag tells other code the interval changed. It is only set here, never
        // cleared in this class.
        StaticVariable.dirtyFlag_Settings_syncInterval = true;
    }

    /**
     * Request the last set synchronization interval with the backend
     *
     * @return the synchronization interval in milliseconds
     */
    public long getSyncInterval() {
        return this.sharedPreferences.getLong(SYNC_INTERVAL, ConfigConsts.DEFAULT_AUTOMATIC_SYNC_INTERVAL);
    }

    /**
     * Set a new application lock time
     */
    public void setAppLockTime(long millis) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putLong(APP_LOCK_TIME, millis);
        edit.apply();
    }

    /**
     * Request the last set available app lock time
     *
     * @return the available app lock time
     */
    public long getAppLockTime() {
        // Milliseconds, compared directly with differences of System.currentTimeMillis() in
        // isAppTemporarilyUnlocked.
        return this.sharedPreferences.getLong(APP_LOCK_TIME, ConfigConsts.DEFAULT_APP_UNLOCK_DURATION);
    }

    /**
     * Marks the stored questions for purging; the next sync then asks for all questions again.
     */
    public void setMustPurgeQuestions(boolean value) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(MUST_PURGE_QUESTIONS, value);
        edit.apply();
    }

    public boolean mustPurgeQuestions() {
        return this.sharedPreferences.getBoolean(MUST_PURGE_QUESTIONS, false);
    }

    // Set device info
    private final static String DEVICE_INFO = "deviceInfo";

    /**
     * Save device information as string
     *
     * @param value device information
     */
    public void setDeviceInfo(String value) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putString(DEVICE_INFO, value);
        edit.apply();
    }

    /**
     * Get device information
     *
     * @return the device information
     */
    public String getDeviceInfo() {
        // Returns an empty string, not null, while nothing is stored.
        return this.sharedPreferences.getString(DEVICE_INFO, "");
    }

    private final static String DEVICE_EXCEPTIONS = "deviceExceptions";

    /**
     * putBoolean takes a primitive, so passing null throws NullPointerException on unboxing.
     */
    public void setHasDeviceExceptions(Boolean value) {
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(DEVICE_EXCEPTIONS, value);
        edit.apply();
    }

    public Boolean getHasDeviceExceptions() {
        return this.sharedPreferences.getBoolean(DEVICE_EXCEPTIONS, false);
    }

    /**
     * Encrypts a given password.
     * @param in the unencrypted password
     * @return the password encrypted by sha1
     */
    private static String encrypt(String in) {
        // The stored value and every check go through this one function. Changing its output makes
        // every existing password fail checkPassword.
        return Sha1Generator.encryptPassword(in);
    }

}
