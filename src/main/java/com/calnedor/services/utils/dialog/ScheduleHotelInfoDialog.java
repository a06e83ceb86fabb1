/*
 * Shows a non-cancelable, untitled dialog that displays room contents, a time, a phone number and
 * a fax number as plain text set once at construction. Its close icon only dismisses it.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;

public class ScheduleHotelInfoDialog extends Dialog
{
    private String roomContents;
    private Context context;
    private String time;
    private String phone;
    private String fax;

    public ScheduleHotelInfoDialog(final Context context, String roomContents, String time, String phone, String fax)
    {
        super(context);
        this.context = context;
        this.roomContents = roomContents;
        this.time = time;
        this.phone = phone;
        this.fax = fax;
        // Back press and outside touches do not cancel it.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule_dlg_hotel_info);

        // Each argument goes straight into its own TextView, with no formatting or checks.
        TextView txt_room_contents = (TextView) findViewById(R.id.schedule_info_room_contents);
        txt_room_contents.setText(roomContents);

        TextView txtTime = (TextView) findViewById(R.id.schedule_hotel_det_time);
        txtTime.setText(time);

        TextView txtPhone = (TextView) findViewById(R.id.schedule_hotel_det_phone);
        txtPhone.setText(phone);

        TextView txtFax = (TextView) findViewById(R.id.schedule_hotel_det_fax);
        txtFax.setText(fax);

        // This listener is the only path to dismissal, because the dialog is not cancelable.
        ImageView ivClose = (ImageView) findViewById(R.id.schedule_info_room_close);
        ivClose.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
