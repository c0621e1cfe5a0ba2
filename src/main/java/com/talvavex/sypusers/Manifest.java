/*
 * Exposes the app's custom permission name as a single string constant.
 */
package com.talvavex.sypusers;

public final class Manifest {

    public static final class permission {
        public static final String sypusers = "getui.permission.GetuiService.com.talvavex.sypusers";
    }
}
