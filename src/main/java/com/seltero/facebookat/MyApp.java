package com.seltero.facebookat;

import android.app.Application;

/**
 * Application subclass that only carries the shared log tag.
 */
public class MyApp extends Application {

    public static String TAG = "AppLog";  // app tag to filter app logs in Logcat window
}
