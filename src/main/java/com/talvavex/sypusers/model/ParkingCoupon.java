/*
 * Holds one coupon's number, user coupon id, value, type code, name and expiry.
 */
package com.talvavex.sypusers.model;

public class ParkingCoupon {
    public String coupon_sn;
    public String user_coupon_id;
    public String value;
    public String type;//优惠券类型(0:现金抵扣1:时长抵扣2:按比例抵扣)
    public String name;
    public String expired;
}
