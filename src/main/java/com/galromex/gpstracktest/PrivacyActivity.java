/*
 * Shows the privacy policy text, fetched from the server, in a transparent WebView and asks the
 * user to agree or quit. The text is fetched in an AsyncTask and handed to the WebView on the main
 * thread in onPostExecute. Agreeing stores "approvedPrivacy" as true in the default shared
 * preferences and closes only this screen, while Quit or Back finishes the whole task.
 */
package com.galromex.gpstracktest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.util.Locale;

public class PrivacyActivity extends Activity {

	@Override
	public void onBackPressed() {
		// finishAffinity closes this activity and the ones below it in the task, so Back cannot
		// return to the screen that launched it without agreement.
		finishAffinity();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		
		((WebView)findViewById(R.id.wv)).setBackgroundColor(Color.TRANSPARENT);
		
	    new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				GlobalData obj = GlobalData.getInstance();
                // The URL ends with a two-letter language code; only "fr" and "nl" are passed
                // through, and any other language, for example "de", falls back to "en".
                String mURL = obj.serverURL + "getprivacy.php?lang=";
                String lc = Locale.getDefault().getLanguage();

                if(lc.equals("fr")) {
                    mURL += "fr";
                } else if(lc.equals("nl")) {
                    mURL += "nl";
                } else {
                    mURL += "en";
                }
                return GlobalData.getSafeSavedHTTP(mURL, "__MSGSTART__","OKCOMPLETE");
			}
			@Override
			protected void onPostExecute(String resp) {
                final WebView webView = (WebView)findViewById(R.id.wv);
                GlobalData obj = GlobalData.getInstance();
                // Using serverURL as the base makes relative links in the returned HTML resolve
                // against the server; null MIME type and encoding leave the WebView defaults.
                webView.loadDataWithBaseURL(obj.serverURL, resp, null, null,null);
			}
	    }.execute();

		findViewById(R.id.quitBtn).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			finishAffinity();
		}});
		findViewById(R.id.agreeBtn).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PrivacyActivity.this);
			SharedPreferences.Editor _ed = settings.edit();
            _ed.putBoolean("approvedPrivacy", true);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            _ed.apply();
			finish();
		}});
	}
}
