/*
 * Shows the login state, with one button that logs out or opens the login screen and another that
 * opens the privacy page. onResume sets the button label and status text from GlobalData.TALogin
 * every time the screen appears, so they reflect a login completed in TALogin.
 */
package com.galromex.gpstracktest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class Settings extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        Button btn = (Button)findViewById(R.id.logButton);
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            GlobalData obj = GlobalData.getInstance();
            // A user counts as logged in only when TALogin is non-null and non-empty.
            if(obj.TALogin != null && obj.TALogin.length() > 0) {
                obj.mUserID = 0;
                obj.TALogin = null;
                // Logging out clears the user id, login, delays and both counters in memory before
                // saveUser persists them.
                obj.delays = new ArrayList<LTDelay>();
                obj.longDelaysNum = 0;
                obj.shortDelaysNum = 0;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Settings.this);
                SharedPreferences.Editor _ed = settings.edit();
                _ed.putBoolean("gotInitialDelays", false);
                // commit writes synchronously, so the flag is on disk before the user is saved and
                // Dashboard starts.
                _ed.commit();
                GlobalData.getInstance().saveUser();
                // GlobalData itself is the registered listener, so removing it stops updates from
                // both the regular and the passive location manager.
                if(obj.locationManager != null) obj.locationManager.removeUpdates(obj);
                if(obj.locationManagerPassive != null) obj.locationManagerPassive.removeUpdates(obj);
                Intent intent = new Intent(Settings.this, Dashboard.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Settings.this, TALogin.class);
                // The labels are refreshed in onResume when this screen comes back.
                startActivityForResult(intent, 1);
            }
        }});
        btn = (Button)findViewById(R.id.privacyButton);
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        	// The page to show is handed over through GlobalData.toShowURL, not through the
        	// intent.
        	GlobalData.getInstance().toShowURL = "getprivacy.php";
            Intent intent = new Intent(Settings.this, WebViewActivity.class);
            startActivity(intent);
        }});
    }

    @Override
    public void onResume()
    {
        super.onResume();

        GlobalData obj = GlobalData.getInstance();
        if (obj.TALogin != null && obj.TALogin.length() > 0) {
            Button btn = (Button) findViewById(R.id.logButton);
            btn.setText(getString(R.string.logout));
            TextView tv = (TextView)findViewById(R.id.loginTV);
            tv.setText(getString(R.string.current_login) + ": " + obj.TALogin);
        } else {
            Button btn = (Button) findViewById(R.id.logButton);
            btn.setText(getString(R.string.login));
            TextView tv = (TextView)findViewById(R.id.loginTV);
            tv.setText(getString(R.string.not_logged_in_yet));
        }
    }
}
