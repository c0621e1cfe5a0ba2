package com.talvavex.sypusers.model;

/**
 * status is the string "0" or "1", so compare it as a string, not a number.
 */
public class InvoiceApplication {
    public String serial_number;//流水号
    public String add_time;//申请时间
    public String exp_sn;// 快递单号
    public String exp_com;// 快递公司
    public String addressee;// 收件人
    public String mobile;// 手机号
    public String address;// 地址
    public String amount;// 金额
    public String status;// 发票状态(0:已申请，1：寄出)
}
