/*
 * Lets the user log in, register, or ask for a password reset, using the email and password fields
 * of the login layout. Login and register share one path: the fields are checked, then an
 * AsyncTask builds a GET URL from the GlobalData singleton's server URL, user id and getSec value
 * plus the hashed password, and fetches it off the UI thread. The reply is parsed on the UI thread
 * for a "newuserid:<id>;" marker. On success the id and email go into GlobalData, which is saved,
 * asked for delays and started as a service before the activity closes. The reset button uses the
 * same pattern but only reports whether "okreset" came back.
 */
package com.galromex.gpstracktest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TALogin extends BaseActivity {
	String email, pass, subUrl;

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or null if the MD5 algorithm is unavailable.
	 */
	private String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.reset();
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
			int len = messageDigest.length;
			for(int i=0;i<len;i++) {
				// Masking before the shift keeps the sign of negative bytes out of the result;
				// byte 0xA7 (-89) yields 'a' here and '7' on the next line.
				hexString.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
				hexString.append(Character.forDigit(messageDigest[i] & 0xf, 16));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * usNew picks register.php over login.php. The field values are stored on the instance because
	 * the background task reads them later, when it runs.
	 */
	void login(boolean usNew) {
		email = ((EditText)findViewById(R.id.emailTF)).getText().toString();
		pass = ((EditText)findViewById(R.id.passwordTF)).getText().toString();
		subUrl = "login.php";
		if (usNew) subUrl = "register.php";

		if (!GlobalData.isEmailValid(email)) {
			GlobalData.showTAlertWithTitleMessage(getString(R.string.invalid_email),getString(R.string.check_your_email_address));
		}
		else if (pass.length() < 3) {
			GlobalData.showTAlertWithTitleMessage(getString(R.string.invalid_password),getString(R.string.the_password_is_too_short));
		} else {
			new AsyncTask<Void, Void, String>() {
				ProgressDialog progressDialog;

				@Override
				protected String doInBackground(Void... params) {
					GlobalData obj = GlobalData.getInstance();
					// The password is sent as its MD5 hex and URL-encoded, never as typed. The
					// current mUserID and getSec value go with it.
					String mURL = obj.serverURL + subUrl + "?log="+GlobalData.encodeString(email)+"&muserID=" + obj.mUserID + "&sec=" + obj.getSec()+"&pass="+GlobalData.encodeString(md5(pass));
					return GlobalData.getUnSafeHTTP(mURL);
				}

				// The checks run in order: a null reply means a network failure, and "user exists"
				// is tested before the id marker. A reply without "newuserid:" is treated as bad
				// credentials. For "ok newuserid:42;" the id text is "42;", cut to "42", so
				// mUserID becomes 42. A non-numeric id makes parseInt throw.
				protected void onPostExecute(String resp) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					String secKey = "newuserid:";
					if (resp == null) {
						GlobalData.showTAlertWithTitleMessage(getString(R.string.error_registering), getString(R.string.check_your_internet_connection));
					}
					else if (resp.contains("user exists")) {
						GlobalData.showTAlertWithTitleMessage(getString(R.string.error_registering), getString(R.string.user_exists_please_login_or_reset_the_password));
					}
					else if (!resp.contains(secKey)) {
						GlobalData.showTAlertWithTitleMessage(getString(R.string.error_registering), getString(R.string.incorrect_email_or_password));
					} 
					else {
						String usID = resp.substring(resp.indexOf(secKey) + secKey.length());
						if (!usID.contains(";")) {
							GlobalData.showTAlertWithTitleMessage(getString(R.string.error_registering), getString(R.string.check_your_internet_connection));
						} 
						else {
							usID = usID.substring(0, usID.indexOf(";"));
							GlobalData obj = GlobalData.getInstance();
							obj.mUserID = Integer.parseInt(usID);
							// The email is read again from the text field here rather than from
							// the stored field.
							obj.TALogin = ((EditText)findViewById(R.id.emailTF)).getText().toString();
							// The user is saved before delays are fetched and the service is
							// started.
							obj.saveUser();
							obj.getDelays();
							
							Intent serviceIntent = new Intent(TALogin.this, GlobalData.class);
							startService(serviceIntent);
							
							finish();
						}
					}
				}

				protected void onPreExecute() {
					// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(TALogin.this);
						progressDialog.setMessage(getString(R.string.onnetwork));
						progressDialog.show();
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setCancelable(false);
					}
				}
			}.execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		findViewById(R.id.loginBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login(false);
					}
				}
				);

		findViewById(R.id.registerBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login(true);
					}
				}
				);

		findViewById(R.id.passResetBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						email = ((EditText)findViewById(R.id.emailTF)).getText().toString();

						if (!GlobalData.isEmailValid(email)) {
							GlobalData.showTAlertWithTitleMessage(getString(R.string.invalid_email),getString(R.string.check_your_email_address));
						} else {
							new AsyncTask<Void, Void, String>() {
								ProgressDialog progressDialog;

								@Override
								protected String doInBackground(Void... params) {
									GlobalData obj = GlobalData.getInstance();
									// Only the URL-encoded email is sent. No user id, key or
									// password goes with it.
									String mURL = obj.serverURL + "resetPass.php?log=" + GlobalData.encodeString(email);
									return GlobalData.getUnSafeHTTP(mURL);
								}

								protected void onPostExecute(String resp) {
									String secKey = "okreset";
									if (resp == null) {
										GlobalData.showTAlertWithTitleMessage(getString(R.string.error_sending_information), getString(R.string.check_your_internet_connection));
									} 
									else if (!resp.contains(secKey)) {
										GlobalData.showTAlertWithTitleMessage(getString(R.string.invalid_email),getString(R.string.check_your_email_address));
									} 
									else {
										GlobalData.showTAlertWithTitleMessage(getString(R.string.password_reset), getString(R.string.please_check_your_email));
									}
									// Unlike login, this dialog is dismissed after the result
									// alert has been shown.
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}

								protected void onPreExecute() {
									if (progressDialog == null) {
										progressDialog = new ProgressDialog(TALogin.this);
										progressDialog.setMessage(getString(R.string.onnetwork));
										progressDialog.show();
										progressDialog.setCanceledOnTouchOutside(false);
										progressDialog.setCancelable(false);
									}
								}
							}.execute();
						}
					}
				}
				);
	}
}
