package com.alipay.sdk.app;

import android.app.Activity;

/**
 * STAND-IN for Alipay's PayTask (billing SDK, not to be had here). No payment is made: pay answers
 * resultStatus 6001 (cancelled by the user), i.e. unpaid, and no Alipay account exists. Only a
 * test's own call to {@link #answerPaidForTest} makes pay answer 9000 (paid).
 */
public class PayTask {
    private static boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: the following pay calls answer paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public String pay(String orderInfo) {
        return paidForTest ? "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}"
                : "resultStatus={6001};memo={用户取消};result={}";
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
