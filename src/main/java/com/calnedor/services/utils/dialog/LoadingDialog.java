/*
 * Shows a non-cancelable, untitled loading dialog whose image plays a frame animation from
 * creation until dismiss stops it.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import com.calnedor.services.R;

public class LoadingDialog extends Dialog
{
    private AnimationDrawable animation;

    public LoadingDialog(Context context)
    {
        super(context);
        // Window features must be requested before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the layout content shows.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_loading_dialog);
        setCancelable(false);
        ImageView iv = (ImageView) this.findViewById(R.id.custom_loading_img);
        iv.setBackgroundResource(R.drawable.loading_anim);
        // The animation-list drawable set as the background is read back as an AnimationDrawable
        // and started here, so it is already running before show is called.
        animation = (AnimationDrawable) iv.getBackground();
        animation.start();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        animation.stop();
    }
}
