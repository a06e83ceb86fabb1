/*
 * Shows a non-cancelable, untitled dialog with a title, a Picasso-loaded room image and two
 * parallel columns of personal fields. Every value is written once in the constructor straight
 * from its parameters, and nothing is kept in fields. The close icon only dismisses the dialog.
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

public class ScheduleRoomInfoDialog extends Dialog
{
    /**
     * After the title come sixteen strings in pairs covering name, gender, rp, first name, last
     * name, birth, pass and phone. Each unsuffixed parameter fills the view whose id has no 1, and
     * its partner ending in 1 fills the matching id ending in 1. The arguments are positional, so
     * a swapped pair shows each value in the other column.
     */
    public ScheduleRoomInfoDialog(final Context context, int imageRes, String title, String name, String name1, String gender,
                                  String gender1, String rp, String rp1, String firstName, String firstName1, String lastName, String lastName1,
                                  String birth, String birth1, String pass, String pass1, String phone, String phone1)
    {
        super(context);
        // Back press and outside touches do not cancel it; only the close icon does.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule_dlg_room_info);
        TextView txtTitle = (TextView) findViewById(R.id.schedule_cat_txt_title);
        txtTitle.setText(title);
        ImageView ivRoomImg = (ImageView) findViewById(R.id.schedule_cat_room_img);
        // imageRes is a drawable resource id that Picasso loads into the image view.
        Picasso.with(context).load(imageRes).into(ivRoomImg);
        TextView txtName = (TextView) findViewById(R.id.room_info_name);
        txtName.setText(name);
        TextView txtName1 = (TextView) findViewById(R.id.room_info_name1);
        txtName1.setText(name1);
        TextView txtGender = (TextView) findViewById(R.id.room_info_gender);
        txtGender.setText(gender);
        TextView txtGender1 = (TextView) findViewById(R.id.room_info_gender1);
        txtGender1.setText(gender1);
        // The rp pair fills the views room_info_rp and room_info_rp1, held here in variables named
        // for room position.
        TextView txtRoomPosition = (TextView) findViewById(R.id.room_info_rp);
        txtRoomPosition.setText(rp);
        TextView txtRoomPosition1 = (TextView) findViewById(R.id.room_info_rp1);
        txtRoomPosition1.setText(rp1);
        TextView txtFname = (TextView) findViewById(R.id.room_info_first_name);
        txtFname.setText(firstName);
        TextView txtFname1 = (TextView) findViewById(R.id.room_info_first_name1);
        txtFname1.setText(firstName1);
        TextView txtSname = (TextView) findViewById(R.id.room_info_last_name);
        txtSname.setText(lastName);
        TextView txtSname1 = (TextView) findViewById(R.id.room_info_last_name1);
        txtSname1.setText(lastName1);
        TextView txtBdate = (TextView) findViewById(R.id.room_info_birth);
        txtBdate.setText(birth);
        TextView txtBdate1 = (TextView) findViewById(R.id.room_info_birth1);
        txtBdate1.setText(birth1);
        TextView txtPass = (TextView) findViewById(R.id.room_info_pass);
        txtPass.setText(pass);
        TextView txtPass1 = (TextView) findViewById(R.id.room_info_pass1);
        txtPass1.setText(pass1);
        TextView txtPhone = (TextView) findViewById(R.id.room_info_phone);
        txtPhone.setText(phone);
        TextView txtPhone1 = (TextView) findViewById(R.id.room_info_phone1);
        txtPhone1.setText(phone1);
        // The close icon only dismisses the dialog and leaves the host activity as it is.
        ImageView ivclose = (ImageView) findViewById(R.id.schedule_cat_txt_close);
        ivclose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
