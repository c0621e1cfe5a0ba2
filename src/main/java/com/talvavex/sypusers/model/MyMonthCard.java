/*
 * Holds one monthly card: its number, amount, expiry, parking lot and id.
 */
package com.talvavex.sypusers.model;

public class MyMonthCard {
    public String card_sn;
    public String card_month_amount;
    public String expiry;
    public String parking_lot_id;
    public String parking_lot_name;
    public String card_id;
}
