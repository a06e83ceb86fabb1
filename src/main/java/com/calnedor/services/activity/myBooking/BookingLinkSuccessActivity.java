/*
 * A confirmation screen with a title bar and a single button. Pressing the button opens
 * MyBookingStatusActivity and finishes this screen, so the status screen replaces it rather than
 * sitting on top of it.
 */
package com.calnedor.services.activity.myBooking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

public class BookingLinkSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);

		// The no-title feature has to be requested before setContentView, or Android throws when
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.activity_booking_link_success);

		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.booking_link_success_title_layout);

		Applications.instance.setupTitleLayout(titleLayout);

		Button completeBtn = (Button) findViewById(R.id.booking_link_success_btn);

		completeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(BookingLinkSuccessActivity.this, MyBookingStatusActivity.class);

				BookingLinkSuccessActivity.this.startActivity(intent);
				BookingLinkSuccessActivity.this.finish();
				// The transition is overridden right after startActivity and finish(), so this
				// switch uses the right-slide animation pair.
				BookingLinkSuccessActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});
	}

}
