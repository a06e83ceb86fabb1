/*
 * Shows a non-cancelable, untitled dialog with a title, a Picasso-loaded drawable resource image
 * and a text block, all set at construction. Unlike AlipayTxtDialog, its close icon only dismisses
 * the dialog and leaves the host activity running.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.squareup.picasso.Picasso;

public class ScheduleTextDialog extends Dialog
{
    private String content;
    private int imageRes;
    private Context context;
    private String title;

    public ScheduleTextDialog(final Context context, String content, int imageRes, String title)
    {
        super(context);
        this.context = context;
        this.content = content;
        this.imageRes = imageRes;
        this.title = title;
        // Back press and outside touches do not cancel it.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule_dlg_cat_txt);

        TextView txt_title = (TextView) findViewById(R.id.schedule_cat_txt_title);
        txt_title.setText(title);

        ImageView iv_image = (ImageView) findViewById(R.id.schedule_cat_txt_img);
        // imageRes is a resource id, so Picasso loads it from the app's own drawables.
        Picasso.with(context).load(imageRes).into(iv_image);

        TextView txt_content = (TextView) findViewById(R.id.schedule_cat_txt_contents);
        txt_content.setText(content);

        ImageView iv_close = (ImageView) findViewById(R.id.schedule_cat_txt_close);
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
