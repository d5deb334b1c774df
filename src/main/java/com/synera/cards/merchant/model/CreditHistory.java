/*
 * Holds one credit transaction: time, amount, resulting balance and notes.
 */
package com.synera.cards.merchant.model;

public class CreditHistory {
    public long at;
    public double amount;
    public double balance;
    public String remark;
    public String transaction;
}
