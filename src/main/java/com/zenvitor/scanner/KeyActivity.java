/*
 * Lets the user type a VIN by hand and returns it to the screen that started this one for a
 * result. A VIN that passes VINLookup.checkVIN comes back as Intent.EXTRA_TEXT with RESULT_OK, and
 * cancel returns RESULT_CANCELED with no data.
 */
package com.zenvitor.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvitor.scanner.vin.VINLookup;

public class KeyActivity extends Activity {

	/**
	 * The scanner passes this request code to startActivityForResult and checks it again in
	 * onActivityResult.
	 */
	public static final int REQUEST_SHOW_KEYBOARD = 3;
	private EditText vin;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.key_vin);
	
		vin = (EditText)findViewById(R.id.key_vin);

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void okClick(View v) {
		String vinString = this.vin.getText().toString();
		if(VINLookup.checkVIN(vinString) == true) {
			Intent i = new Intent();
			i.putExtra(Intent.EXTRA_TEXT, vinString);
			setResult(RESULT_OK, i);
			finish();
		} else {
			// The screen stays open so the user can correct the text.
			invalidVIN();
		}
	}
	
	public void cancelClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	protected void invalidVIN() {
		Toast.makeText(this, R.string.invalid_vin_message, Toast.LENGTH_SHORT).show();
	}
}
