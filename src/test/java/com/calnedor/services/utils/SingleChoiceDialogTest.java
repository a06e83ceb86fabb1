package com.calnedor.services.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SingleChoiceDialogTest {

    @Test
    public void okReportsTheCheckedChoiceWithTheRequestCodeAndCancelReportsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        SingleChoiceDialog.ChoiceListener listener = new SingleChoiceDialog.ChoiceListener() {
            public void onSelected(int index, int requestCode) {
                calls.add(index + "/" + requestCode);
            }
        };
        List<String> ways = Arrays.asList("拍照", "相册");

        new SingleChoiceDialog(activity, listener).show(ways, 0, 10, "t", "", "确定", "取消", false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(false, shadowOf(dialog).isCancelable());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        new SingleChoiceDialog(activity, listener).show(ways, 0, 300, "t", "", "确定", "取消", false);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        new SingleChoiceDialog(activity, listener).show(ways, 0, 300, "t", "", "确定", "取消", false);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1/10, 0/300]", calls.toString());
    }
}
