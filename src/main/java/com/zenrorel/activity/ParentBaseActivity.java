/*
 * Guards parent screens on resume: if the parent flag is false, it either closes every activity in
 * the task affinity (once, when finishAnyParentActivity is set, then clears it) or finishes and
 * reopens LoginActivity.
 */
package com.zenrorel.activity;

import android.content.Intent;

import com.zenrorel.StaticVariable;

public class ParentBaseActivity extends  BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if(!StaticVariable.isParentLoggingOrLoggedIn){
            if(StaticVariable.finishAnyParentActivity){
                finishAffinity();
                StaticVariable.finishAnyParentActivity = false;
            }else{
                finish();
                startActivity(new Intent(this,LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            }
        }
    }
}
