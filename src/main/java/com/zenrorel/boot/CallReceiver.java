package com.zenrorel.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zenrorel.LogMy;
import com.zenrorel.StaticVariable;

/**
 * Tracks the phone call state in StaticVariable.incomingCall.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook count as a call, so incomingCall is true from the first ring
        // until the line is idle again.
        switch (manager.getCallState()) {
            case (TelephonyManager.CALL_STATE_IDLE):
                LogMy.i("TelephonyManager.CALL_STATE_IDLE",
                        "TelephonyManager.CALL_STATE_IDLE");
                // Idle is the only state that clears the flag.
                StaticVariable.incomingCall = false;
                break;
            case (TelephonyManager.CALL_STATE_OFFHOOK):
                LogMy.i("TelephonyManager.CALL_STATE_OFFHOOK",
                        "TelephonyManager.CALL_STATE_OFFHOOK");
                StaticVariable.incomingCall = true;
                break;
            case (TelephonyManager.CALL_STATE_RINGING):
                LogMy.i("TelephonyManager.CALL_STATE_RINGING",
                        "TelephonyManager.CALL_STATE_RINGING");
                StaticVariable.incomingCall = true;
                break;

        }
    }
}
