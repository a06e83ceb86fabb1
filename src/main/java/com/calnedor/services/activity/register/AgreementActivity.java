/*
 * Shows the registration agreement screen. It sets up the title bar, then loads a license page
 * bundled in the app's assets into a WebView with JavaScript enabled. When no network is available
 * it shows a toast instead of loading the page. The back image closes the screen with a
 * slide-right animation.
 */
package com.calnedor.services.activity.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnedor.services.R;
import com.calnedor.services.apps.Applications;

public class AgreementActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applications.instance.addActivity(this);

		// Android requires window features to be requested before setContentView adds content, so
		// this order must stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);

		// 设置界面的尺寸和布局
		LinearLayout layout = (LinearLayout) findViewById(R.id.reg_agreement_title_layout);
		Applications.instance.setupTitleLayout(layout);
		// The page is a local asset, but it is still loaded only when
		// Applications.isNetworkAvailable reports a connection.
		if (!Applications.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.confirm_network),
					Toast.LENGTH_LONG).show();
		} else {
			WebView webView = (WebView) this.findViewById(R.id.reg_agree_web);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			webView.setVerticalScrollBarEnabled(false);

			String url = "file:///android_asset/ddlx_license.htm";
			webView.loadUrl(url);
		}

		ImageView backImg = (ImageView) findViewById(R.id.reg_agreement_back);
		backImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The back image is the only view registered here, so every other id falls through to the
		// empty default.
		case R.id.reg_agreement_back:
			this.finish();
			this.overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
			break;

		default:
			break;
		}
	}
}
