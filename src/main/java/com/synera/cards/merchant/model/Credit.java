/*
 * Holds one credit balance: id, name, unit and current float amount.
 */
package com.synera.cards.merchant.model;

public class Credit {
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public float current_amount;
}
