/*
 * Builds a non-cancelable, untitled dialog that shows a title, a drawable resource image loaded
 * through Picasso and a block of text, all set once at construction. Its close icon dismisses the
 * dialog and also finishes the hosting Activity with a right-slide transition. For that reason it
 * must be constructed with an Activity as its context.
 */
package com.calnedor.services.utils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.squareup.picasso.Picasso;

public class AlipayTxtDialog extends Dialog
{
    private String content;
    private int imageRes;
    private Context context;
    private String title;

    public AlipayTxtDialog(final Context context, String content, int imageRes, String title)
    {
        super(context);
        this.context = context;
        this.content = content;
        this.imageRes = imageRes;
        this.title = title;
        // Back press and outside touches do not cancel it, so the close icon is the only way out.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alipay_txt_dlg);

        TextView txt_title = (TextView) findViewById(R.id.alipay_dlg_txt_title);
        txt_title.setText(title);

        ImageView iv_image = (ImageView) findViewById(R.id.alipay_dlg_txt_img);
        Picasso.with(context).load(imageRes).into(iv_image);

        TextView txt_content = (TextView) findViewById(R.id.alipay_dlg_txt_contents);
        txt_content.setText(content);

        ImageView iv_close = (ImageView) findViewById(R.id.alipay_dlg_txt_close);
        iv_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before the Activity is finished. The casts throw
                // ClassCastException if the context is not an Activity.
                dismiss();
                ((Activity) context).finish();
                ((Activity) context).overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
    }
}
