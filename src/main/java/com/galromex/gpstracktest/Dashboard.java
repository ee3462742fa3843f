/*
 * Main screen: before the layout is built it launches a privacy screen when the approvedPrivacy
 * preference is unset, then wires buttons to the reports and late-entry screens. Each resume
 * starts background uploads of waiting records and pending delays. For a positive user ID it also
 * loads delays and starts the GlobalData service. It then either jumps once to a screen requested
 * through GlobalData.goToOtherScreen, or asks for a missing e-mail and offers to send the delays
 * form. The two popups reach the server through AsyncTasks that build URLs from the GlobalData
 * singleton and judge success by a marker string in the reply.
 */
package com.galromex.gpstracktest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

public class Dashboard  extends BaseActivity {
	/**
	 * Time of the last form reminder, in seconds since the epoch; 0 means none has been shown, so
	 * the ten-minute gate in onResume does not apply yet.
	 */
	long lastAlert = 0;
	/**
	 * Written by the popup's Update button and read later by the AsyncTask on both its background
	 * and UI threads.
	 */
	String enteredEMail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the privacy screen is started with request code 9999
		// ahead of this activity's own layout.
		boolean approvedPrivacy = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("approvedPrivacy", false);
		if (!approvedPrivacy)
			startActivityForResult(new Intent(this,PrivacyActivity.class), 9999);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		Button myReportsBtn = (Button) findViewById(R.id.myReportsBtn);
		myReportsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(Dashboard.this, Reports.class);
				startActivity(intent);
			}
		});
		
		Button addLateBtn = (Button) findViewById(R.id.addLateBtn);
		addLateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(Dashboard.this, AddLate.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dashboard, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for the two items handled here; any other item is passed to the superclass, and its
		// answer is returned.
		boolean bRet = true;
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		}
		
		else if (id == R.id.action_about) {
			// The page path goes through the GlobalData singleton rather than the intent, so it is
			// set before the activity is started.
			GlobalData.getInstance().toShowURL = "getabout.php";
			Intent intent = new Intent(this, WebViewActivity.class);
			startActivity(intent);
		}
		
		else bRet = super.onOptionsItemSelected(item);
		
		return bRet;
	}

    /**
     * With secondAttempt false the popup uses the "e-mail needed" message, and with true it asks
     * the user to check the address. Invalid input reopens the popup with true, so it repeats
     * until a valid address is entered or the user cancels.
     */
    void showEMailPopup( boolean secondAttempt) 
    {
    	String msg = getResources().getString(R.string.your_email_is_needed);
    	if( secondAttempt) msg = getResources().getString(R.string.check_your_email_address);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.email_is_missing);
    	builder.setMessage( msg);
    	builder.setCancelable(true);
    	
    	final EditText emailET = new EditText(this);
    	emailET.setHint("E-mail");
    	builder.setView(emailET);
    	
    	builder.setPositiveButton(R.string.update, 
    			new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) {
            	enteredEMail = emailET.getText().toString();
                if( !GlobalData.isEmailValid(enteredEMail)) { 
    				dialog.dismiss();
    				showEMailPopup( true);
                }
                else new AsyncTask<Void, Void, String>() 
    		    {
    				ProgressDialog progressDialog;
    				
    				@Override
    		        protected String doInBackground(Void... params) {
    					GlobalData obj = GlobalData.getInstance();

    			    	// The e-mail is passed through GlobalData.encodeString before it goes into
    			    	// the query, followed by the user ID and the getSec() value.
    			    	String mURL = obj.serverURL+"setEmail.php?log="+GlobalData.encodeString(enteredEMail)+"&userid="+obj.mUserID
    			    			+"&sec="+obj.getSec();

    	        		return GlobalData.getUnSafeHTTP( mURL);
    		        }
    		        
    		        protected void onPostExecute(String succ) {
    		        	String secKey = "okset";
    		        	
    		        	// A reply only counts as success if it contains "okset". Only then is the
    		        	// login stored and saved, and a null reply takes the error branch.
    		        	if (succ!=null && succ.contains(secKey))
    		        	{
    		        		GlobalData obj = GlobalData.getInstance();
    		        		obj.TALogin = enteredEMail;
    		        		obj.saveUser();
    		        	}
    		        	else {
        			    	GlobalData.showTAlertWithTitleMessage(
        			    			getResources().getString(R.string.error_registering),
        							getResources().getString(R.string.check_your_internet_connection));    		        	}
    		            if(progressDialog.isShowing()) progressDialog.dismiss();
    		        }

    				@Override
    		        protected void onPreExecute() {
    		            // Runs on the UI thread before doInBackground. The dialog cannot be
    		            // cancelled, so the user waits until onPostExecute dismisses it.
    		            if (progressDialog == null) {
    		            	progressDialog = new ProgressDialog(Dashboard.this);
    		            	progressDialog.setMessage(getString(R.string.onnetwork));
    		            	progressDialog.show();
    		            	progressDialog.setCanceledOnTouchOutside(false);
    		            	progressDialog.setCancelable(false);
    		            }
    		        } 		        
    		    }.execute();
                
                // The popup closes at once, while the started task keeps running and reports
                // through its own dialogs.
                dialog.dismiss();
            }
        }
        );

        builder.setNegativeButton(R.string.cancel, 
        		new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.dismiss();
        	}
        }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }
 		
	@Override
	public void onResume() {
		super.onResume();
		final GlobalData obj = GlobalData.getInstance();
		
		// A stored count above zero triggers an upload on a new thread on every resume. Nothing
		// here waits for it.
		boolean hasWaitingReports = PreferenceManager.getDefaultSharedPreferences(this).
				getInt("waiting_records_number", 0) > 0;
		if (hasWaitingReports) {
			// we've got to update
			new Thread(new Runnable() {
				@Override
				public void run() {
					GlobalData.getInstance().uploadWaitingRecords();
				}
			}).start();
		}
		
		// Only for a positive user ID: getDelays runs on the UI thread, the pending upload runs on
		// its own thread, and the service is started after both have been launched.
		if( obj.mUserID > 0) {
			obj.getDelays();
			// upload pending delays to the server in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					final GlobalData obj = GlobalData.getInstance();
					obj.uploadPendingDelaysInBG();
				}
			}).start();
			
			Intent intent = new Intent(this, GlobalData.class);
	        startService(intent);
		}
			
		// 1 opens AddLate and 2 opens Reports. The flag is cleared first, so returning to this
		// screen does not open it again.
		switch( obj.goToOtherScreen) {
			case 1:
				obj.goToOtherScreen = 0;//Start next screen only once
				Intent intent2 = new Intent(this, AddLate.class);
				startActivity(intent2);
				break;  
			case 2:
				obj.goToOtherScreen = 0;//Start next screen only once
				Intent intent = new Intent(this, Reports.class);
				startActivity(intent);
				break;  
			default:	
				// The e-mail popup is shown before the reminder check, so it can appear even when
				// the method returns early below.
				if (obj.mUserID > 0 && GlobalData.isEmailValid(obj.TALogin) == false) {
			    	showEMailPopup(false);			
				}
	
				// Returns when there are fewer than 10 long and fewer than 20 short delays, or
				// when a reminder was shown within the last 600 seconds. For example, with
				// lastAlert 1000 and now 1500, the gap of 500 returns; at 1700 the gap of 700
				// shows the dialog.
				if( (obj.longDelaysNum<10 && obj.shortDelaysNum<20) 
						|| ( lastAlert!=0  && System.currentTimeMillis()/1000-lastAlert<=60*10))
					return;
				
				lastAlert = System.currentTimeMillis()/1000;//Time in seconds
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.you_can_already_submit_your_delays_form);
				builder.setMessage(R.string.do_you_want_us_to_send_it_to_your_e_mail);
				builder.setCancelable(true);
		    	builder.setPositiveButton(R.string.yes, 
		    			new DialogInterface.OnClickListener() 
	            {
		            public void onClick(DialogInterface dialog, int id) { 
		            	//Send report to server and notify user about it
		        	    new AsyncTask<Void, Void, String>() 
		        	    {
		        			ProgressDialog progressDialog;
		        			
		        			@Override
		    		        protected String doInBackground(Void... params) {
		    					GlobalData obj = GlobalData.getInstance();
		    			    	
		    			    	// Only "fr" and "nl" are passed through; any other language, such
		    			    	// as "de", is sent as "en".
		    			    	String lang = Locale.getDefault().getLanguage();
		    			    	if(lang.equals("fr")) lang = "fr";
		    			    	else if(lang.equals("nl")) lang = "nl";
		    			    	else lang = "en";
		    			    	
		    			    	String mURL = obj.serverURL+"sendform.php?lang="+lang
		    			    				+"&userid="+obj.mUserID+"&sec="+obj.getSec();

		    	        		return GlobalData.getUnSafeHTTP( mURL);
		    		        }
		    		        
		    		        protected void onPostExecute(String succ) {
		    		        	String secKey = "formsent";
		    		        	
		    		        	// Success is judged by the reply containing "formsent"; a null or
		    		        	// any other reply shows the retry message.
		    		        	if (succ!=null && succ.contains(secKey))
		        			    	GlobalData.showTAlertWithTitleMessage(
		        			    			getResources().getString(R.string.the_form_has_been_sent),
		        							getResources().getString(R.string.thanks_for_using_our_service));
		        			    else
		        			    	GlobalData.showTAlertWithTitleMessage(
		        			    			getResources().getString(R.string.error_sending_the_form),
		        			    				getResources().getString(R.string.please_try_again_later));
		    		        	
		    		            if(progressDialog.isShowing()) progressDialog.dismiss();
		    		        }

		    				@Override
		    		        protected void onPreExecute() {
		    		            if (progressDialog == null) {
		    		            	progressDialog = new ProgressDialog(Dashboard.this);
		    		            	progressDialog.setMessage(getString(R.string.onnetwork));
		    		            	progressDialog.show();
		    		            	progressDialog.setCanceledOnTouchOutside(false);
		    		            	progressDialog.setCancelable(false);
		    		            }
		    		        } 		        
		        	    }.execute();
		                
		    			dialog.dismiss();	 
		            }
				}
			    );
			  
		        builder.setNegativeButton(R.string.no, 
			        new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			            }
			        }
		        );
				
		        AlertDialog dialog = builder.create();
		        dialog.show();
		}
	}
}
