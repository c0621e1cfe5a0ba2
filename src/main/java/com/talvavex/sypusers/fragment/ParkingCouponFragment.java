package com.talvavex.sypusers.fragment;

/**
 * The valid coupons; the list and paging are InvalidFragment's, for coupon type 1.
 */
public class ParkingCouponFragment extends InvalidFragment {

    public ParkingCouponFragment() {
        type = "1";
    }
}
