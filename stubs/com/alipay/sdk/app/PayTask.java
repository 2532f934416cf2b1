// Stand-in for the payment SDK (Alipay's PayTask): no payment service is reached. Every payment
// answers "not paid"; only a test's own call to setPaid(true) makes it answer paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean paid = false;

    /** For tests only: whether the next payments are answered as paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public PayTask(Activity activity) {
    }

    /** Returns true when the payment described by orderInfo went through. */
    public boolean pay(String orderInfo) {
        return paid;
    }
}
