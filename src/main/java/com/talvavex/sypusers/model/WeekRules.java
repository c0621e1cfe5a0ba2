/*
 * Holds one weekday's toll rule: charge hours, unit, price, cap price and free time.
 */
package com.talvavex.sypusers.model;

public class WeekRules {
    public String start_toll_time;
    public String end_toll_time;
    public String unit;
    public String price;
    public String cap_price;
    public String free_time;
    public String weekday;
}
