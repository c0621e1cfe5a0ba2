package com.talvavex.sypusers.support;

/**
 * Input checks.
 */
public class CheckInfoUtill {

    /** A mainland mobile number: 11 digits, starting 13 to 19. */
    public static boolean isMobileNO(String mobile) {
        return mobile.matches("1[3-9]\\d{9}");
    }
}
