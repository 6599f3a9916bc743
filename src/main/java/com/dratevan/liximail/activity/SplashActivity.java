package com.dratevan.liximail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import drabevio.activity.ActivityLoginScreen;

import com.dratevan.liximail.Preferences;

/**
 * The launcher: opens the login screen while no account is saved, else the main screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Preferences.getPreferences(this).getAccounts().isEmpty()) {
            startActivity(new Intent(this, ActivityLoginScreen.class));
        } else {
            startActivity(new Intent(this, MessageList.class));
        }
        finish();
    }
}
