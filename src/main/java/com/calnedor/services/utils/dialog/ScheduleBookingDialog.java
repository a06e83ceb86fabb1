/*
 * Shows a non-cancelable message dialog with a close icon and a booking button, and the dialog
 * itself is the click listener for both. The booking button opens one of two schedule list
 * activities, chosen by type. It passes the stored journey id and date, plus either the member id
 * or the city id, as Intent extras and then dismisses the dialog.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.mySchedule.MyScheduleBookingListActivity;
import com.calnedor.services.activity.mySchedule.MyScheduleCitiesListActivity;

public class ScheduleBookingDialog extends Dialog implements View.OnClickListener
{
    private Context context;
    private String content;
    private String memberId;
    /**
     * Chooses which activity the booking button opens.
     */
    private int type;
    private String cityId;
    private String journeyId;
    private String journeyDate;

    public ScheduleBookingDialog(Context context, String memberId, int type, String cityId, String content, String journeyId, String journeyDate)
    {
        super(context);
        this.context = context;
        this.memberId = memberId;
        this.type = type;
        this.cityId = cityId;
        this.content = content;
        this.journeyId = journeyId;
        this.journeyDate = journeyDate;
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule_dlg_cat_booking);
        TextView txt_content = (TextView) findViewById(R.id.schedule_cat_booking_content);
        txt_content.setText(content);
        ImageView iv_close = (ImageView) findViewById(R.id.schedule_edit_category_close);
        iv_close.setOnClickListener(this);
        Button btn_booking = (Button) findViewById(R.id.schedule_cat_booking_btn);
        btn_booking.setOnClickListener(this);
    }

    /**
     * Dispatches on the clicked view's id, so both listeners registered in the constructor share
     * this method.
     */
    @Override
    public void onClick(View v)
    {
        // Set only by the branches for type 1 and above.
        Intent intent = null;
        switch (v.getId())
        {
            case R.id.schedule_edit_category_close:
                dismiss();
                break;
            case R.id.schedule_cat_booking_btn:
                // Type above 1 opens the cities list keyed by member. Type 1 opens the booking
                // list keyed by city.
                if (type > 1)
                {
                    intent = new Intent(context, MyScheduleCitiesListActivity.class);
                    // The member id goes only to the cities list and the city id only to the
                    // booking list, while journey id and date go to both.
                    intent.putExtra("mid", memberId);
                    intent.putExtra("jid", journeyId);
                    intent.putExtra("jdate", journeyDate);
                } else if (type == 1)
                {
                    intent = new Intent(context, MyScheduleBookingListActivity.class);
                    intent.putExtra("jid", journeyId);
                    intent.putExtra("cid", cityId);
                    intent.putExtra("jdate", journeyDate);
                }
                // The activity is started from the dialog's context before the dialog is
                // dismissed.
                context.startActivity(intent);
                dismiss();
                break;
        }
    }
}
