// Stand-in for the Splunk MINT crash-reporting SDK, which no registry serves: a plain stand-in with
// the three calls BaseActivity makes, so that the app's code runs. It reports nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {}

    public static void startSession(Context context) {}

    public static void closeSession(Context context) {}
}
