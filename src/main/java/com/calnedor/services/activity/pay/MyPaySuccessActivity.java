/*
 * Success screen that MyPayActivity opens after an Alipay 9000 status, showing the paid amount
 * from the "pay" extra. Its back button finishes the activity held in
 * MyPayActivity.currentActivity and then this screen.
 */
package com.calnedor.services.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

public class MyPaySuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_pay_success);
		LinearLayout layout = (LinearLayout) findViewById(R.id.my_pay_success_title_layout);
		Applications.instance.setupTitleLayout(layout);
		Intent intent = getIntent();
		// This is the price that MyPayActivity's last AliPayInfoTask reply stored, formatted into
		// my_booking_pay_success.
		String price = intent.getStringExtra("pay");
		TextView contents = (TextView) findViewById(R.id.my_pay_success_contents);
		contents.setText(getString(R.string.my_booking_pay_success, price));
		ImageView backBtn = (ImageView) findViewById(R.id.my_pay_success_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MyPayActivity) MyPayActivity.currentActivity).finish();
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
			
		});
	}

}
