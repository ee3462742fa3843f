/*
 * Shows the server page named by GlobalData.toShowURL in a transparent WebView. The title is the
 * privacy policy when the path contains "privacy" and "about" otherwise. The page is fetched again
 * on every resume.
 */
package com.galromex.gpstracktest;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class WebViewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_wv);

		WebView webView = (WebView)findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onResume() {
		super.onResume();

		GlobalData obj = GlobalData.getInstance();
		if (obj.toShowURL.contains("privacy"))
			getSupportActionBar().setTitle(getString(R.string.privacy_policy));
		else
			getSupportActionBar().setTitle(getString(R.string.about));

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				GlobalData obj = GlobalData.getInstance();
				// The lang parameter is fr or nl when the device locale uses that language, and en
				// for any other.
				String mURL = obj.serverURL + obj.toShowURL+"?lang=";
				String lang = Locale.getDefault().getLanguage();

				if (lang.equals("fr")) mURL += "fr";
				else if (lang.equals("nl")) mURL += "nl";
				else mURL += "en";
				return GlobalData.getSafeSavedHTTP(mURL,"__MSGSTART__","OKCOMPLETE");
			}

			protected void onPostExecute(String resp) {
				WebView webView = (WebView)findViewById(R.id.webView);
				// Using serverURL as the base URL makes relative links and resources in the HTML
				// resolve against the server. A null MIME type makes the WebView treat the data as
				// text/html.
				webView.loadDataWithBaseURL(GlobalData.getInstance().serverURL, resp, null, null, null);
			}
		}.execute();
	}
}
