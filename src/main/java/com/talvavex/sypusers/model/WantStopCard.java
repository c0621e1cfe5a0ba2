/*
 * Holds a card's lot name, number, expiry and id, as strings.
 */
package com.talvavex.sypusers.model;

public class WantStopCard {
    public String parking_lot_name;
    public String card_sn;
    public String expiry;
    public String card_id;
}
