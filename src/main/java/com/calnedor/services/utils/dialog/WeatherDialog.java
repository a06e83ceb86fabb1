/*
 * Fills a title-less dialog with the given weather texts and an icon that loads in the background.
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

/**
 * Card with the weather of a day: date, icon (loaded from its URL), temperature, description and
 * details. The close image dismisses it.
 */
public class WeatherDialog extends Dialog {

    public WeatherDialog(Context context, String date, String iconUrl, String temperature, String description, String detail) {
        super(context);
        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.weather_dlg);
        ((TextView) findViewById(R.id.weather_dlg_date)).setText(date);
        // Picasso fetches the image asynchronously, so the icon can appear after the dialog shows.
        Picasso.with(context).load(iconUrl).into((ImageView) findViewById(R.id.weather_dlg_icon));
        ((TextView) findViewById(R.id.weather_dlg_temp)).setText(temperature);
        ((TextView) findViewById(R.id.weather_dlg_desc)).setText(description);
        ((TextView) findViewById(R.id.weather_dlg_detail)).setText(detail);
        findViewById(R.id.weather_dlg_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes only through this button or the dialog's default cancel handling.
                dismiss();
            }
        });
    }
}
