/* Stand-in for Alipay's old SDK class AliPay (not served by any registry): a billing stand-in. No
 * payment service can be reached from here, so pay() never charges anything and always answers
 * "not paid" (resultStatus 6001, the payer backed out) in the SDK's raw result format. */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
    public AliPay(Activity activity, Handler handler) {
    }

    /** Answers at once, always unpaid; the order is not sent anywhere. */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={payment not made: no payment service is available};result={}";
    }
}
