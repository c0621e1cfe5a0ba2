/*
 * Holds one parking place as strings: its name, the type and charging-mode codes listed below,
 * free and total spaces, coordinates, address and a collection flag, plus an int icon.
 */
package com.talvavex.sypusers.model;

public class ParkingAddress {
    public String parking_name;
    public String collector_id;
    public String parking_type;// 属性（0：路内，1：路外）
    public String distance;
    public String free_parking_space;// 空余停车位
    public String total_parking_space;// 总停车位
    public String parking_form;// 收费方式（1：小时计价，2:车位包月）
    public String img_url;
    public String is_collection;
    public String lat;
    public String lng;
    public String address; // 停车场地址
    public int icon;
    public String self_support;//是否自营

}
