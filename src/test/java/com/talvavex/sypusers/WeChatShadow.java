/*
 * Robolectric shadow for WXAPIFactory whose static payAnswer returns 0 while paid is set, and
 * otherwise calls through to the class's own method.
 */
package com.talvavex.sypusers;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Test-only: lets a test make the WeChat stand-in answer paid; otherwise the stand-in answers. */
@Implements(WXAPIFactory.class)
public class WeChatShadow {
    /**
     * Read on each call to payAnswer. Nothing in this class clears it once a test sets it.
     */
    static boolean paid;

    @Implementation
    protected static int payAnswer() {
        return paid ? 0 : reflector(WXAPIFactoryReflector.class).payAnswer();
    }

    @ForType(WXAPIFactory.class)
    interface WXAPIFactoryReflector {
        @Static
        @Direct
        int payAnswer();
    }
}
