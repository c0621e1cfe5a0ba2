/*
 * Holds one donation record as string fields, with the amount, times and berth number.
 */
package com.talvavex.sypusers.model;

public class ContributionRecord {
    public String rec_pay_sn;
    public String pay_status;
    public String amount;//捐赠金额
    public String add_time;//添加时间
    public String berth_sn;//泊位号
    public String begined;//开始时间
    public String ended;//结束时间
}
