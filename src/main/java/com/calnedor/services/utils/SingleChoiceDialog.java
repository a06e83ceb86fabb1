package com.calnedor.services.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A list of choices with one checked; the ok button hands the checked index and the caller's
 * request code to the listener, the cancel button just closes.
 */
public class SingleChoiceDialog {
    private Context context;
    private ChoiceListener listener;
    private int checkedIndex;

    public SingleChoiceDialog(Context context, ChoiceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The list takes the place of a message in an AlertDialog, so message is shown only when
     * there are no items.
     */
    public void show(List<String> items, int checkedIndex, final int requestCode, String title, String message,
                     String okText, String cancelText, boolean cancelable) {
        this.checkedIndex = checkedIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelected(SingleChoiceDialog.this.checkedIndex, requestCode);
                    }
                })
                .setNegativeButton(cancelText, null);
        if (items.isEmpty()) {
            builder.setMessage(message);
        } else {
            builder.setSingleChoiceItems(items.toArray(new String[0]), checkedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SingleChoiceDialog.this.checkedIndex = which;
                }
            });
        }
        builder.show();
    }

    public interface ChoiceListener {
        void onSelected(int index, int requestCode);
    }
}
