/*
 * Shows the note text passed in the "txt" extra and closes again with a right-slide animation when
 * back is pressed. Offline, only a network toast appears in place of the text.
 */
package com.calnedor.services.activity.europ;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

/**
 * 司机预约
 */
public class Yuyue_DaiNoteActivity extends Activity implements View.OnClickListener {

	private String noteText;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			// Back button pressed
			case R.id.yuyue_dai_note_back:
				// The back button is the only handled view.
				this.finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;
		}
 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Applications.instance.addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_yuyue_dai_note);

		// Apply title again for language switch
		LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.yuyue_dai_note_title_layout);
		Applications.instance.setupTitleLayout(titleLayout);

		// receive the note text from previous step
		this.noteText = this.getIntent().getStringExtra("txt");

		// Check net connection
		boolean isNetAvailable  = Applications.isNetworkAvailable(this);
		if (!isNetAvailable) {
			Toast.makeText(this, getString(R.string.confirm_network), Toast.LENGTH_LONG).show();
		} else {

			// Show the booking drive note text
			((TextView) this.findViewById(R.id.yuyue_dai_note_txt)).setText(this.noteText);
		}

		// Setup back button
		((ImageView) this.findViewById(R.id.yuyue_dai_note_back)).setOnClickListener(this);
	}
}
