/*
 * Failure screen that MyPayActivity opens when the Alipay status is neither success nor pending.
 * It shows a message with the stored pdate value in both placeholders, and its back button
 * finishes only this screen, with the slide-right animation.
 */
package com.calnedor.services.activity.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

public class MyPayFailuerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_pay_failuer);
		LinearLayout layout = (LinearLayout) findViewById(R.id.my_pay_failuer_title_layout);
		Applications.instance.setupTitleLayout(layout);
		TextView contents = (TextView) findViewById(R.id.my_pay_failuer_contents);
		String payDate = (String) Applications.preferenceStore.get("pdate");
		// The my_booking_pay_fail2 string takes two format arguments, and both receive the same
		// date.
		contents.setText(getString(R.string.my_booking_pay_fail2, payDate, payDate));
		ImageView backBtn = (ImageView) findViewById(R.id.my_pay_failuer_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
			
		});
	}

}
