/*
 * Stand-in for the push plugin's PushHandlerActivity, which no registry here serves: a plain
 * Activity, so that the notification's content intent has its target.
 */
package com.plugin.gcm;

import android.app.Activity;

public class PushHandlerActivity extends Activity {
}
