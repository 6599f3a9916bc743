package com.dratevan.liximail.activity.setup;

import android.app.Activity;

/**
 * An Activity with no members beyond Activity's defaults.
 */
public class AccountSetupCheckSettings extends Activity {
}
