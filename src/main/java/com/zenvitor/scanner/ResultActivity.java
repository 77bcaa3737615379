/*
 * Shows one VIN passed in EXTRA_VIN with the year and make that VINLookup finds for it, and adds
 * that detail to the shared VINList when the screen resumes. Save closes with RESULT_OK and keeps
 * the entry. Discard removes the same detail object and closes with RESULT_CANCELED.
 */
package com.zenvitor.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitor.scanner.vin.VINList;
import com.zenvitor.scanner.vin.VINLookup;

public class ResultActivity extends Activity {

	public static final String EXTRA_VIN = "com.zenvitor.scanner.EXTRA_VIN";
	public static final int REQUEST_SHOW_RESULT = 2;
	
	protected TextView mResultText;
	protected TextView mResultDescription;
	protected String mVin;
	protected VINLookup.VINDetail mVinDetail;
	protected VINList mVinList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.result);
		
		mResultText = (TextView)findViewById(R.id.result_text);
		mResultDescription = (TextView)findViewById(R.id.result_description);
		
		mVinList = VINList.instance(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume, not only once after onCreate, so the lookup and the add below
		// repeat each time the screen comes back to the front.
		Intent i = this.getIntent();
		if(i != null){
			mVin = i.getStringExtra(EXTRA_VIN);
			mVinDetail = VINLookup.instance().lookup(mVin);
			mResultText.setText(mVin);
			mResultDescription.setText(this.mVinDetail.year + " " + this.mVinDetail.make);
			
			mVinList.addVIN(mVinDetail);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void saveClick(View view) {
		setResult(RESULT_OK);
		finish();
	}
	
	public void discardClick(View view) {
		// Removes the detail object stored by the last onResume, which is the one that was added
		// to the list.
		mVinList.removeVIN(mVinDetail);
		setResult(RESULT_CANCELED);
		finish();
	}
}
