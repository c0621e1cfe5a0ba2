/*
 * Holds one charging station as strings: id, name, coordinates, address parts, distance, image,
 * remark and the status code listed below.
 */
package com.talvavex.sypusers.model;

public class ChargingPile {
    public String chargingstation_id;
    public String chargingstation_name;
    public String lat;
    public String lng;
    public String province;
    public String city;
    public String district;
    public String street;
    public String distance;
    public String img_url;
    public String remark;
    public String address;
    public String status;// 0:已下线 1：空闲 2：占用 3：停用
}
