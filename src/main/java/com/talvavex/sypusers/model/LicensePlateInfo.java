/*
 * Holds a plate number, its status, two images and an int icon.
 */
package com.talvavex.sypusers.model;

public class LicensePlateInfo {
    public String license_plate_no;
    public String status;
    public String image_front;
    public String image_back;
    public int icon;

}
