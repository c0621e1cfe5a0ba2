package com.talvavex.sypusers.model;

/**
 * Every field is a string, amounts included. type holds "0" or "1" per its note.
 */
public class ArrearsRecord {
    public String serial_number;// 序列号
    public String berth_number;// 泊位号
    public String license_plate_number;// 车牌号
    public String location;// 地点
    public String address;// 地址
    public String type;// 普通停车0;限时停车1
    public String begined;// 开始停车时间
    public String ended;// 结束停车时间
    public String payable_amount;// 应付金额
    public String paid_amount;// 已付金额
    public String coupon_amount;
}
