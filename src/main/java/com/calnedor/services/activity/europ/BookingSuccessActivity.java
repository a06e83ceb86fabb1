/*
 * Shows the booking-confirmed screen and closes it from any of three controls. onCreate registers
 * the activity with Applications.instance, drops the window title, inflates the layout and lets
 * Applications style the title bar. When Applications.bookingType is "museum", it swaps in the
 * museum text and sets the flag to "no". The success image, the back arrow and the confirm button
 * each finish the activity with the same slide-right animation.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

public class BookingSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);


		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException, so this call has to come before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.activity_booking_success);

		LinearLayout li = (LinearLayout) findViewById(R.id.booking_success_title_layout);

		Applications.instance.setupTitleLayout(li);
		TextView tv = (TextView) findViewById(R.id.booking_success_contents);
		// museum bookings get their own success text once, then the flag is reset
		if(Applications.bookingType!=null)
		{
			// Any other value, including the "no" written below, leaves the default text from the
			// layout in place.
			if(Applications.bookingType.equals("museum"))
			{
				tv.setText(getString(R.string.booking_success_txt1));
				Applications.bookingType="no";
			}
		}


		// confirm button
		Button book = (Button) findViewById(R.id.booking_success_confirm);

		// back button
		ImageView back = (ImageView) findViewById(R.id.booking_success_back);

		// success image
		ImageView successImage = (ImageView) findViewById(R.id.booking_success_img);

		// image event
		successImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// overridePendingTransition is called right after finish so that the slide-right
				// pair animates this screen closing; the back and confirm handlers repeat the same
				// two calls.
				BookingSuccessActivity.this.finish();
				BookingSuccessActivity.this.overridePendingTransition(
						R.anim.trans_right_in, R.anim.trans_right_out);

			}

		});

		// back event
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookingSuccessActivity.this.finish();
				BookingSuccessActivity.this.overridePendingTransition(
						R.anim.trans_right_in, R.anim.trans_right_out);
			}

		});

		// confirm event
		book.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				BookingSuccessActivity.this.finish();
				BookingSuccessActivity.this.overridePendingTransition(
						R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});

	}
}
