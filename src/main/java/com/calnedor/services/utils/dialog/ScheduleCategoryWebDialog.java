/*
 * Shows a non-cancelable, untitled dialog with a title, a Picasso-loaded drawable resource image
 * and a WebView that loads the given URL with JavaScript enabled. The close icon only dismisses
 * it.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.squareup.picasso.Picasso;

public class ScheduleCategoryWebDialog extends Dialog
{
    /**
     * These fields keep the constructor arguments, but the views are filled directly from the
     * parameters.
     */
    private int imageRes;
    private String title;
    private String url;

    public ScheduleCategoryWebDialog(final Context context, int imageRes, String title, String url)
    {
        super(context);
        this.imageRes = imageRes;
        this.title = title;
        this.url = url;
        // Only the close icon can dismiss it, since back press and outside touches do not.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule_dlg_category);

        TextView txt_title = (TextView) findViewById(R.id.schedule_edit_category_title);
        txt_title.setText(title);

        ImageView image = (ImageView) findViewById(R.id.schedule_edit_category_img);
        Picasso.with(context).load(imageRes).into(image);

        WebView webView = (WebView) findViewById(R.id.schedule_edit_category_web);
        // JavaScript is turned on before loadUrl so that scripts run from the first page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        ImageView iv_close = (ImageView) findViewById(R.id.schedule_edit_category_close);
        iv_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

    }
}
