package com.talvavex.sypusers.model;

/**
 * type is a string code from 0 to 2. parkingtime is the only int field.
 */
public class CurrentParking {
    public String parking_lot_name;//停车场名称
    public String parking_lot_address;//停车场地址
    public String parking_img_url;//停车场图片
    public String day_price;//白天价格
    public String night_price;//夜晚价格
    public String licence_plate;//车牌号
    public String type;//停车状态（0：停车中，1：停车1小时以内，2：停车1小时以上）
    public String begined;//开始停车时间
    public String berth_sn;//泊位号
    public String price;//停车价格
    public int parkingtime;//停车时长
    public String card_id;
}
