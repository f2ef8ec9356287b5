/*
 * Sets the custom typefaces on the about screen's text views. It inflates activity_about, looks up
 * each view by id and gives it one of the five static Typeface fields that AirApplication loads
 * from assets, so those fonts must be loaded before this runs. Several ids share a face, such as
 * the four LP7Bld views.
 */
package com.braretix.miniblue.bluetoothpm25;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set first; before it, findViewById returns null and the setTypeface
		// calls below would throw.
		setContentView(R.layout.activity_about);
		
		TextView tx = (TextView)findViewById(R.id.txAir);
		// AirApplication.onCreate runs before any activity is created, so these static faces are
		// already set here.
		tx.setTypeface(AirApplication.TheSansLP8ExBld);
		
		TextView tx1 = (TextView)findViewById(R.id.txTracker);
		tx1.setTypeface(AirApplication.TheSansLP3Lig);
		
		TextView tx2 = (TextView)findViewById(R.id.txMini);
		tx2.setTypeface(AirApplication.TheSansLP6SeBldIT);
		
		TextView tx3 = (TextView)findViewById(R.id.LP7Bld1);
		tx3.setTypeface(AirApplication.TheSansLP7Bld);
		
		TextView tx4 = (TextView)findViewById(R.id.LP7Bld2);
		tx4.setTypeface(AirApplication.TheSansLP7Bld);
		
		TextView tx5 = (TextView)findViewById(R.id.LP7Bld3);
		tx5.setTypeface(AirApplication.TheSansLP7Bld);
		
		TextView tx6 = (TextView)findViewById(R.id.LP7Bld4);
		tx6.setTypeface(AirApplication.TheSansLP7Bld);
		
		TextView tx7 = (TextView)findViewById(R.id.LP8ExBld1);
		tx7.setTypeface(AirApplication.TheSansLP8ExBld);
		
		TextView tx8 = (TextView)findViewById(R.id.LP8ExBld2);
		tx8.setTypeface(AirApplication.TheSansLP8ExBld);
		
		TextView tx9 = (TextView)findViewById(R.id.LP3Lig1);
		tx9.setTypeface(AirApplication.TheSansLP3Lig);
		
		TextView tx10 = (TextView)findViewById(R.id.LP3Lig2);
		tx10.setTypeface(AirApplication.TheSansLP3Lig);
		
		TextView tx11 = (TextView)findViewById(R.id.LP6SBI1);
		tx11.setTypeface(AirApplication.TheSansLP6SeBldIT);
		
		TextView tx12 = (TextView)findViewById(R.id.LP6SBI2);
		tx12.setTypeface(AirApplication.TheSansLP6SeBldIT);
		
		// Five LP5Plain views take the plain face; each id must exist in activity_about, or the
		// lookup yields null.
		TextView tx13 = (TextView)findViewById(R.id.LP5Plain1);
		tx13.setTypeface(AirApplication.TheSansLP5Plain);
		
		TextView tx14 = (TextView)findViewById(R.id.LP5Plain2);
		tx14.setTypeface(AirApplication.TheSansLP5Plain);
		
		TextView tx15 = (TextView)findViewById(R.id.LP5Plain3);
		tx15.setTypeface(AirApplication.TheSansLP5Plain);
		
		TextView tx16 = (TextView)findViewById(R.id.LP5Plain4);
		tx16.setTypeface(AirApplication.TheSansLP5Plain);	
		

		
		TextView tx17 = (TextView)findViewById(R.id.LP5Plain5);
		tx17.setTypeface(AirApplication.TheSansLP5Plain);
	}
}
