/*
 * Holds one parking stay as strings: the lot, plate, berth, start and end times, day and night
 * amounts, and the original, discount, coupon, payable and paid amounts.
 */
package com.talvavex.sypusers.model;

public class ParkingRecord {
    public String parking_lot_name;
    public String parking_lot_address;
    public String parking_img_url;
    public String day_amount;
    public String night_amount;
    public String licence_plate;
    public String begined;
    public String ended;
    public String discount;
    public String coupon_amount;
    public String payable_amount;
    public String paid_amount;
    public String type;
    public String card_id;
    public String berth_sn;
    public String orig_amount;
}
