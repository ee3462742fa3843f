/*
 * Base for the app's screens that ties each activity's lifecycle to Mint and YandexMetrica
 * sessions. It starts a Mint session on create, restarts it on resume and closes it on stop, and
 * it notifies YandexMetrica on pause.
 */
package com.galromex.gpstracktest;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.splunk.mint.Mint;
import com.yandex.metrica.YandexMetrica;

public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
    }

    @Override
    public void onPause() {
        super.onPause();
        YandexMetrica.onPauseActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the resumed screen as GlobalData's current activity before the session restarts.
        GlobalData.getInstance().setActivity(this);
        Mint.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Mint.closeSession(this);
    }
}
