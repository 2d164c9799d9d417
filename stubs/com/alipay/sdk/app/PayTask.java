// Stand-in for Alipay's PayTask (not served), a billing service: every payment ends as the user cancelling it ("6001").
// Tests alone may switch it to paid: they set the private static field nextResultStatus (e.g. "9000") by reflection;
// it applies to the next payment only. There is deliberately no public setter.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** Answers as the Alipay app would: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextResultStatus != null ? nextResultStatus : "6001";
            nextResultStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "9000".equals(status) ? "" : "user cancelled");
        return result;
    }
}
