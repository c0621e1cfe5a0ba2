/*
 * Holds one recharge option: an amount and what it gives, both as strings.
 */
package com.talvavex.sypusers.model;

public class RechargeConfig {
    public String money;
    public String give;
}
