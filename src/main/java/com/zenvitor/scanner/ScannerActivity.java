/*
 * Extends the library scanner screen for VINs. Each decoded or typed VIN opens in ResultActivity,
 * which adds it to the shared VINList, and the transmit button posts that list as JSON to a web
 * service using HTTP Basic authentication. On resume the saved customer ID and password are read
 * from SharedPreferences; if either is missing, a dialog asks for them, and CheckCredentialsTask
 * tests them against the service before they are saved. Both network tasks run off the UI thread
 * and report through the shared mTxResult field, which the follow-up methods and the dialogs read
 * to choose what happens next and which message to show.
 */
package com.zenvitor.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitor.scanner.vin.VINList;
import com.zenvitor.scanner.vin.VINLookup;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ScannerActivity extends com.talnovia.android.scanner.library.ScannerActivity implements View.OnClickListener {

	protected VINList mVinList;
	protected TextView mCustomerLabel;
	protected ImageView mHelpText;
	protected Button mFlashButton;
	protected Button mTransmitButton;
	
	protected SharedPreferences mPreferences;
	/**
	 * Default for both saved strings. onResume and the cancel handler treat it as nothing saved,
	 * and onPrepareDialog shows an empty field in its place.
	 */
	private static final String NO_CUSTOMER_ID = "NO_CUSTOMER_ID";
	/**
	 * The help image shows while fewer scans than this have been counted. For example, mScans 2
	 * shows it and 3 hides it.
	 */
	private static final int MAX_HELP_DISPLAYS = 3;
	/**
	 * Count of decoded scans, read from and written back to preferences under the "scans" key.
	 */
	protected int mScans;
	protected String mCustomerId;
	protected String mPassword;
	public static final String PREFERENCES_NAME = "com.zenvitor.scanner.SharedPreferences";
	private static final int DIALOG_CUSTOMER_ID = 1;
	private static final int DIALOG_INVALID_ID = 2;
	private static final int DIALOG_TX_FAILED = 3;
	private static final int DIALOG_BAD_CREDENTIALS = 4;
	private static final String WEBLINK_VINS_URL = "https://rs.vinservice.example/Weblink2RS/vinservice/vins";
	private static final String WEBLINK_AUTH_URL = "https://rs.vinservice.example/Weblink2RS/vinservice/auth";
	protected EditText mCustomerIdField;
	protected EditText mPasswordField;
	protected LinearLayout mUserDialogLayout;
	/**
	 * Each network task is replaced with a new instance before every run, so these fields only
	 * hold the most recent task.
	 */
	protected TransmitVINsTask mTransmitVINsTask;
	protected CheckCredentialsTask mCheckCredentialsTask;
	/**
	 * Outcome codes shared by both tasks. A non-2xx reply maps to FAIL_SERVER, a peer verification
	 * failure to FAIL_TLS, and any other exception to FAIL_CONNECT.
	 */
	private static final int TX_RESULT_OK = 1;
	private static final int TX_RESULT_FAIL_CONNECT = 2;
	private static final int TX_RESULT_FAIL_SERVER = 3;
	private static final int TX_RESULT_FAIL_TLS = 4;
	protected ProgressDialog mTxProgress;
	protected ProgressDialog mCrProgress;
	/**
	 * Holds the outcome of whichever task finished last, because both tasks write it. It is
	 * compared by value with the int codes, since comparing with an int constant unboxes it.
	 */
	protected Integer mTxResult;
	/**
	 * Bundle keys used only to hand the typed credentials to CheckCredentialsTask.
	 */
	private static final String EXTRA_CUSTOMER_ID = "com.zenvitor.scanner.CUSTOMER_ID";
	private static final String EXTRA_PASSWORD = "com.zenvitor.scanner.PASSWORD";
	

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        this.addLayout(R.layout.scanner);
        
        mFlashButton = (Button)findViewById(R.id.flash_button);
        mTransmitButton = (Button)findViewById(R.id.transmit_button);
        mHelpText = (ImageView)findViewById(R.id.help_text);
        
        mCustomerLabel = (TextView)findViewById(R.id.customer_label);
        mCustomerLabel.setOnClickListener(this);
        
        // The credentials view is built once and reused every time the dialog is shown, so
        // onPrepareDialog refills its fields instead of recreating them.
        mUserDialogLayout = new LinearLayout(this);
        mUserDialogLayout.setOrientation(LinearLayout.VERTICAL);
        mCustomerIdField = new EditText(this);
        mCustomerIdField.setInputType(InputType.TYPE_CLASS_TEXT);
        mCustomerIdField.setHint(R.string.customer_id_hint);
        mPasswordField = new EditText(this);
        mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordField.setHint(R.string.password_hint);
        mUserDialogLayout.addView(mCustomerIdField);
        mUserDialogLayout.addView(mPasswordField);
        
        // Neither progress dialog can be cancelled by the user. Only onPostTransmit and
        // onPostCredentials dismiss them.
        mTxProgress = new ProgressDialog(this, R.style.ProgressDialog);
        mTxProgress.setCancelable(false);
        mTxProgress.setIndeterminate(true);
        mTxProgress.setMessage("Transmitting VINs...");
        
        mCrProgress = new ProgressDialog(this, R.style.ProgressDialog);
        mCrProgress.setCancelable(false);
        mCrProgress.setIndeterminate(true);
        mCrProgress.setMessage("Verifying your account...");
        
        mCheckCredentialsTask = new CheckCredentialsTask();
        mTransmitVINsTask = new TransmitVINsTask();
        
        // This runs before any VIN can be scanned or typed and passed to ResultActivity, which
        // calls VINLookup.instance().
        VINLookup.init(this);
        
        mVinList = VINList.instance(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Preferences are read again on every resume, so this picks up credentials saved by
    	// onPostCredentials and the count raised by handleDecode.
    	mPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        mScans = mPreferences.getInt("scans", 0);
        mCustomerId = mPreferences.getString("customerId", NO_CUSTOMER_ID);
        mPassword = mPreferences.getString("password", NO_CUSTOMER_ID);
        
        // If either value is missing, the credentials dialog opens. Otherwise the saved ID is
        // shown underlined in the label, which can be tapped to change it.
        if(NO_CUSTOMER_ID.equals(mCustomerId) || NO_CUSTOMER_ID.equals(mPassword)) {
        	getCustomerId();
        } else {
        	setCustomerId();
        }
        
        if(mScans >= MAX_HELP_DISPLAYS) {
        	mHelpText.setVisibility(View.GONE);
        } else {
        	mHelpText.setVisibility(View.VISIBLE);
        }
        
        // This code only ever makes the button visible; its starting visibility comes from the
        // layout.
        if(hasTorch()) {
        	mFlashButton.setVisibility(View.VISIBLE);
        }
        
        // Refreshing here picks up VINs that ResultActivity added or removed while it was in
        // front.
        setupTxButton();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the keyboard screen's result needs handling here. ResultActivity has already
    	// changed the list itself, and onResume refreshes the button.
    	if(requestCode == KeyActivity.REQUEST_SHOW_KEYBOARD) {
			if (resultCode == RESULT_OK) {
				// KeyActivity always sends data along with RESULT_OK, so data is read without a
				// null check.
				String vin = data.getStringExtra(Intent.EXTRA_TEXT);
				showResult(vin);
			}
		}
    }
    
    /**
     * Builds the four dialogs by id. Each branch calls builder.show(), so the dialog appears as
     * soon as it is created, and the activity keeps the returned dialog and refreshes it later
     * through onPrepareDialog.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (id == DIALOG_CUSTOMER_ID) {
			builder.setMessage(R.string.user_id_message)
				.setView(mUserDialogLayout)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						String customerId = mCustomerIdField.getText().toString();
						String password = mPasswordField.getText().toString();
						
						// An empty ID or password, such as a blank password field, leads to the
						// invalid dialog, whose Ok button reopens this one.
						if(customerId.length() < 1 || password.length() < 1) {
							showDialog(DIALOG_INVALID_ID);

						} else {
							// The fields take the new values before the check, so
							// onPostCredentials and later transmits use them. They are written to
							// preferences only after the service accepts them.
							mCustomerId = customerId;
							mPassword = password;
							
							Bundle credentials = new Bundle();
							credentials.putString(EXTRA_CUSTOMER_ID, mCustomerId);
							credentials.putString(EXTRA_PASSWORD, mPassword);
							
							mCrProgress.show();
							// An AsyncTask can only be executed once
							mCheckCredentialsTask = new CheckCredentialsTask();
							mCheckCredentialsTask.execute(credentials);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Go back to the saved account; an ID and password the service refused are dropped
						mCustomerId = mPreferences.getString("customerId", NO_CUSTOMER_ID);
						mPassword = mPreferences.getString("password", NO_CUSTOMER_ID);
						// Without a complete saved account the activity closes. With one, only the
						// dialog closes.
						if(NO_CUSTOMER_ID.equals(mCustomerId) || mCustomerId.length() < 1 ||
								NO_CUSTOMER_ID.equals(mPassword) || mPassword.length() < 1) {
							finish();
						}
					}
				})
				.setCancelable(false);
			dialog = builder.show();

		} else if (id == DIALOG_INVALID_ID) {
			builder.setMessage("Your customer ID or password is invalid.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showDialog(DIALOG_CUSTOMER_ID);
					}
				})
				.setCancelable(false);
			dialog = builder.show();

		} else if (id == DIALOG_TX_FAILED) {
			// This text is a placeholder; onPrepareDialog replaces it with the message for the
			// actual failure.
			builder.setMessage(getResources().getString(R.string.tx_fail_unknown))
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			dialog = builder.show();

		} else if (id == DIALOG_BAD_CREDENTIALS) {
			builder.setMessage(getResources().getString(R.string.cr_fail_unknown))
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// This dialog follows a credential check, so mTxResult holds that check's
						// outcome. Only a server rejection reopens the form for another try;
						// connection, TLS and unknown failures close the activity.
						if(mTxResult == TX_RESULT_FAIL_SERVER) {
							showDialog(DIALOG_CUSTOMER_ID);
						} else {
							finish();
						}
					}
				});
			dialog = builder.show();

		}
		

		return dialog;
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Populate the ID and password fields with any previous values
    	if (id == DIALOG_CUSTOMER_ID) {
    		mCustomerIdField.setText((NO_CUSTOMER_ID.equals(mCustomerId) ? "" : mCustomerId));
    		mPasswordField.setText((NO_CUSTOMER_ID.equals(mPassword) ? "" : mPassword));
    	
    	} else if (id == DIALOG_TX_FAILED) {
    		AlertDialog alert = (AlertDialog)dialog;
    		// Maps the last outcome to a message. For example, TX_RESULT_FAIL_TLS (4) picks
    		// tx_fail_tls, and any unmatched value, including OK, falls through to the unknown
    		// text.
    		alert.setMessage(mTxResult == TX_RESULT_FAIL_CONNECT ? getResources().getString(R.string.tx_fail_connect) :
    							(mTxResult == TX_RESULT_FAIL_TLS ? getResources().getString(R.string.tx_fail_tls) :
    							 (mTxResult == TX_RESULT_FAIL_SERVER ? getResources().getString(R.string.tx_fail_server) :
    							  getResources().getString(R.string.tx_fail_unknown))));
    	
    	} else if (id == DIALOG_BAD_CREDENTIALS) {
    		AlertDialog alert = (AlertDialog)dialog;
    		// The same mapping for the credential check, except that a TLS failure reuses the
    		// transmit TLS string.
    		alert.setMessage(mTxResult == TX_RESULT_FAIL_CONNECT ? getResources().getString(R.string.cr_fail_connect) :
    							(mTxResult == TX_RESULT_FAIL_TLS ? getResources().getString(R.string.tx_fail_tls) :
    							(mTxResult == TX_RESULT_FAIL_SERVER ? getResources().getString(R.string.cr_fail_server) :
    							getResources().getString(R.string.cr_fail_unknown))));
    	}
    }
    
    @Override
    public void onClick(View view) {
    	if(view == mCustomerLabel) {
    		getCustomerId();
    	}
    }
    
    @Override
    public void handleDecode(String result) {
    	vibrate();

		// The count is raised and saved before the result screen opens. The pre-increment keeps
		// the field and the stored value equal, and commit writes synchronously.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("scans", ++mScans);
		editor.commit();
    	
    	showResult(result);
    }
    
    public void clickHint(View view) {
    	mHelpText.setVisibility(View.GONE);
    }
    
    public void clickHistory(View view) {
    	Intent i = new Intent(this, VINListActivity.class);
    	startActivity(i);
    }
    
    /**
     * Passes the shared VINList itself to the task, which reads it on a background thread while
     * the progress dialog covers the screen.
     */
    public void clickTransmit(View view) {
    	mTxProgress.show();
    	// An AsyncTask can only be executed once
    	mTransmitVINsTask = new TransmitVINsTask();
    	mTransmitVINsTask.execute(mVinList);
    }
    
    public void clickKeyboard(View view) {
    	Intent i = new Intent(getApplicationContext(), KeyActivity.class);
    	startActivityForResult(i, KeyActivity.REQUEST_SHOW_KEYBOARD);    	
    }
    
    protected void setupTxButton() {
    	if(mVinList.count() > 0) {
    		// Builds the label from the count, so 1 gives "Send 1 VIN" and 3 gives "Send 3 VINs".
    		// INVISIBLE rather than GONE keeps the button's space in the layout.
    		mTransmitButton.setText("Send " + mVinList.count() + " VIN" + (mVinList.count() > 1 ? "s" : ""));
    		mTransmitButton.setVisibility(View.VISIBLE);
    	} else {
    		mTransmitButton.setVisibility(View.INVISIBLE);
    	}
    }
    
    protected void showResult(String result) {
    	Intent i = new Intent(getApplicationContext(), ResultActivity.class);
		i.putExtra(ResultActivity.EXTRA_VIN, result);
		startActivityForResult(i, ResultActivity.REQUEST_SHOW_RESULT);
    }
    
    protected void getCustomerId() {
    	showDialog(DIALOG_CUSTOMER_ID);
    }
    
    protected void setCustomerId() {
    	// Underlines the whole ID so the label reads as tappable; onClick reopens the credentials
    	// dialog from it.
    	SpannableString content = new SpannableString(mCustomerId);
    	content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    	mCustomerLabel.setText(content);
    }
    
    /**
     * The list is cleared only after a 2xx reply. On any failure the VINs stay, so they can be
     * sent again.
     */
    protected void onPostTransmit() {
    	mTxProgress.dismiss();
    	if(mTxResult == TX_RESULT_OK) {
    		mVinList.clear();
			setupTxButton();
    	} else {
    		showDialog(DIALOG_TX_FAILED);
    	}
    }
    
    /**
     * Only accepted credentials are saved and shown. A failure opens the bad-credentials dialog,
     * whose Ok button either reopens the form or closes the activity.
     */
    protected void onPostCredentials() {
    	mCrProgress.dismiss();
    	if(mTxResult == TX_RESULT_OK) {
    		SharedPreferences.Editor prefsEditor = getSharedPreferences(PREFERENCES_NAME, 0).edit();
    		prefsEditor.putString("customerId", mCustomerId);
    		prefsEditor.putString("password", mPassword);
    		prefsEditor.commit();
    		setCustomerId();
    	} else {
    		showDialog(DIALOG_BAD_CREDENTIALS);
    	}
    }
    
    /**
     * Returns a client whose https socket factory checks hostnames with CQVerifier wrapped around
     * the factory's existing verifier. The instanceof check stops a verifier that is already a
     * CQVerifier from being wrapped again.
     */
    protected DefaultHttpClient getCQClient(HttpParams httpParameters) {
    	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
    	SSLSocketFactory sslFactory = (SSLSocketFactory)httpclient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
		X509HostnameVerifier verifier = sslFactory.getHostnameVerifier();
		if(!(verifier instanceof CQVerifier)) {
			sslFactory.setHostnameVerifier(new CQVerifier(verifier));
		}
		
		return httpclient;
    }
	
    /**
     * Sends one authenticated GET to the auth endpoint using the credentials from the bundle and
     * returns an outcome code. onPostExecute then runs on the UI thread, stores the code and calls
     * onPostCredentials.
     */
    private class CheckCredentialsTask extends AsyncTask <Bundle, Integer, Integer> {
		@Override
		protected Integer doInBackground(Bundle... bundle) {
			Integer result = 0;
			
			String customerId = bundle[0].getString(EXTRA_CUSTOMER_ID);
			String password = bundle[0].getString(EXTRA_PASSWORD);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read limits are 30 seconds each here, compared with 12 seconds for
			// sending VINs.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient client = getCQClient(httpParameters);

			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(customerId, password);

			HttpGet get = new HttpGet(WEBLINK_AUTH_URL);
			BasicScheme authScheme = new BasicScheme();
			try {
				// BasicScheme builds the Authorization header from the ID and password. Adding it
				// directly sends it with the first request instead of waiting for a challenge.
				Header authHeader = authScheme.authenticate(credentials, get);
				get.addHeader(authHeader);
				HttpResponse response = client.execute(get);

				// Any 2xx status, such as 200 or 204, counts as accepted. Statuses such as 401 or
				// 500 become FAIL_SERVER.
				if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
					result = TX_RESULT_OK;
				} else {
					result = TX_RESULT_FAIL_SERVER;
				}

			} catch(SSLPeerUnverifiedException e) {
				result = TX_RESULT_FAIL_TLS;
			} catch (Exception e) {
				result = TX_RESULT_FAIL_CONNECT;
			}
		
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mTxResult = result;
			onPostCredentials();
		}
    }
    
    /**
     * Builds JSON from the list on the background thread and POSTs it with the credentials held in
     * mCustomerId and mPassword when the task runs. onPostExecute passes the outcome to
     * onPostTransmit.
     */
    private class TransmitVINsTask extends AsyncTask <VINList, Integer, Integer> {
		@Override
		protected Integer doInBackground(VINList... list) {
			Integer result = 0;
			
			String json = VINList.getJSONForVINs(list[0].getList());
			
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 12000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 12000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient client = getCQClient(httpParameters);

			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(mCustomerId, mPassword);

			HttpPost post = new HttpPost(WEBLINK_VINS_URL);
			BasicScheme authScheme = new BasicScheme();
			try {
				Header authHeader = authScheme.authenticate(credentials, post);
				// The body is encoded as UTF-8 and labelled as JSON by the header below.
				post.setEntity(new StringEntity(json, "utf-8"));
				post.addHeader(authHeader);
				post.addHeader("Content-Type", "application/json");
				post.addHeader("Accept", "*/*");
				HttpResponse response = client.execute(post);

				if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
					result = TX_RESULT_OK;
				} else {
					result = TX_RESULT_FAIL_SERVER;
				}

			} catch(SSLPeerUnverifiedException e) {
				result = TX_RESULT_FAIL_TLS;
			} catch (Exception e) {
				result = TX_RESULT_FAIL_CONNECT;
			}
		
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mTxResult = result;
			onPostTransmit();
		}
    }
    
    // Verify against the regular Java verifier, but don't reject out the gate if it doesn't match. 
	// Instead, if the original verifier fails, compare against a list of implicitly trusted addresses.
	private class CQVerifier extends AbstractVerifier {
		
		/**
		 * The verifier that was on the socket factory before wrapping; it always decides first.
		 */
		private final X509HostnameVerifier delegate;

		public CQVerifier(X509HostnameVerifier delegate) {
	        this.delegate = delegate;
	    }
		
		@Override
		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			try {
				delegate.verify(host, cns, subjectAlts);
				
			} catch (SSLException e) {
				// The fallback applies only to that one host, and only when one of the
				// certificate's common names equals the one other name. Subject alternative names
				// are not checked here.
				boolean allow = false;
				
				if(host.equals("rs.vinservice.example")) {
					// Accept a certificate issued for ws.vinservice.example when connecting to rs.vinservice.example.
					for(String cn : cns) {
						if(cn.equals("ws.vinservice.example")) {
							allow = true;
						}
					}
				}
				
				if(!allow) {
					// Rethrow the exception from the delegate verifier.
					throw e;
				}
			}
		}
	}
}
