package com.android;

import android.app.Activity;

/**
 * The activity that an alarm notification opens.
 */
public class AndroidNativeBridge extends Activity {
}
