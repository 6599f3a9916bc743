package com.dratevan.liximail.activity.setup;

import android.app.Activity;

/**
 * An Activity left with only its inherited behaviour.
 */
public class AccountSetupOutgoing extends Activity {
}
