/*
 * Robolectric shadow of PayTask.payV2 with one static switch. While paid is false the call goes to
 * the real method; while it is true the call returns a map whose only entry is resultStatus 9000.
 */
package com.talvavex.sypusers;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test-only: lets a test make the Alipay stand-in answer paid; otherwise the stand-in answers. */
@Implements(PayTask.class)
public class AlipayShadow {
    static boolean paid;

    @RealObject
    private PayTask real;

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (!paid) {
            // The @Direct reflector calls the unshadowed payV2, so this does not loop back into
            // the shadow.
            return reflector(PayTaskReflector.class, real).payV2(orderInfo, showLoading);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "9000");
        return result;
    }

    @ForType(PayTask.class)
    interface PayTaskReflector {
        @Direct
        Map<String, String> payV2(String orderInfo, boolean showLoading);
    }
}
