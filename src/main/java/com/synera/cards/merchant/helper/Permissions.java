/*
 * Per-card feature flags that all start false, so any feature check reading them stays off until
 * set.
 */
package com.synera.cards.merchant.helper;

public class Permissions {
    public boolean post = false;
    public boolean coupon = false;
    public boolean point = false;
    public boolean ucredit = false;
    public boolean mcredit = false;
    public boolean member = false;
    public boolean helpdesk = false;
}
