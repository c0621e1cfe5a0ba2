/*
 * A Serializable holder for one address search hit: its display text, detail address, province,
 * city, district and coordinates.
 */
package com.talvavex.sypusers.model;

import java.io.Serializable;

public class SearchResult implements Serializable{
    public String text; // 显示文字
    public String detailAddress; // 详细地址
    public String province;
    public String city;
    public String district;
    public String longitude;
    public String latitude;
}
