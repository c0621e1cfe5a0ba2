/*
 * Holds one recharge row as strings; RechargeRecordFragment fills each field from a JSON reply.
 */
package com.talvavex.sypusers.model;

public class RechargeRecord {
    public String pay_no;
    public String pay_status;
    public String pay_name;
    public String amount;
    public String add_time;
}
