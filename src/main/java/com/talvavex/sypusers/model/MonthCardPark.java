/*
 * Holds one parking lot's id, name, monthly card amount, coordinates and image.
 */
package com.talvavex.sypusers.model;

public class MonthCardPark {
    public String parking_lot_id;
    public String parking_name;
    public String card_month_amount;
    public String lat;
    public String lng;
    public String img_url;
}
