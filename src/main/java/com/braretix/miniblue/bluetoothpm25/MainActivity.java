/*
 * Shows the start screen with the title fonts and opens ShowInfoActivity when the enter button is
 * tapped.
 */
package com.braretix.miniblue.bluetoothpm25;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		TextView tx = (TextView)findViewById(R.id.txAir);
		tx.setTypeface(AirApplication.TheSansLP8ExBld);
		
		TextView tx1 = (TextView)findViewById(R.id.txTracker);
		tx1.setTypeface(AirApplication.TheSansLP3Lig);
		
		TextView tx2 = (TextView)findViewById(R.id.txMini);
		tx2.setTypeface(AirApplication.TheSansLP6SeBldIT);
		
		TextView tx3 = (TextView)findViewById(R.id.txCorporation);
		tx3.setTypeface(AirApplication.TheSansLP7Bld);
		

		
	}


	/**
	 * Public with one View parameter, the form Android needs for a handler named in a layout's
	 * onClick attribute; no extras are passed, so ShowInfoActivity gets no device address from
	 * here.
	 */
	public void enterbutton_click(View view){
		
		    Intent intent = new Intent(this, ShowInfoActivity.class);
		    startActivity(intent);

	}

}
