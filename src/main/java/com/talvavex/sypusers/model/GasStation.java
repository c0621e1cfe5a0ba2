/*
 * Holds one gas station as strings: id, name, coordinates, address parts, distance, image, remark
 * and the status code below.
 */
package com.talvavex.sypusers.model;

public class GasStation {
    public String gasstation_id;
    public String gasstation_name;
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
    public String status;// 1.可用,3.任意,4.无法使用
}
