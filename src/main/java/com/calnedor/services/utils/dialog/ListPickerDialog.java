/*
 * Shows a wheel of strings in a full-width dialog and reports the choice through
 * ListPickerListener: the confirm button passes the text under the wheel and its index, the cancel
 * button passes only the dialog. Neither button closes the dialog; each hands the dialog to the
 * listener.
 */
package com.calnedor.services.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.utils.wheel.ArrayWheelAdapter;
import com.calnedor.services.utils.wheel.WheelView;

import java.util.Arrays;

/**
 * Bottom-anchored picker of one of the given texts. It is not cancelable. The wheel starts on
 * the current text, or on the first entry when the current text is not among them.
 */
public class ListPickerDialog extends Dialog {

    public ListPickerDialog(Context context, final String[] items, String current, final ListPickerListener listener, String title) {
        super(context, android.R.style.Theme_NoTitleBar);
        // The back key does not close the dialog, so the cancel button is the only path to
        // onCancel.
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        setContentView(R.layout.list_picker_dlg);
        TextView dlgTitle = (TextView) findViewById(R.id.list_picker_dlg_title);
        dlgTitle.setText(title);
        final WheelView wheel = (WheelView) findViewById(R.id.list_picker_dlg_wheel);
        // Called after setContentView: the dialog spans the screen width, and its height fits the
        // layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
        wheel.setCurrentItem(Math.max(0, Arrays.asList(items).indexOf(current)));

        findViewById(R.id.list_picker_dlg_determine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list has nothing to pick.
                if (items.length > 0) {
                    // The wheel index comes from the same array the adapter was built from, so
                    // value is always items[index].
                    listener.onItemSelected(ListPickerDialog.this, items[wheel.getCurrentItem()], wheel.getCurrentItem());
                }
            }
        });
        findViewById(R.id.list_picker_dlg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(ListPickerDialog.this);
            }
        });
    }

    public interface ListPickerListener {
        void onCancel(Dialog dialog);

        /**
         * value is the picked text, and index is its position in the items array.
         */
        void onItemSelected(Dialog dialog, String value, int index);
    }
}
