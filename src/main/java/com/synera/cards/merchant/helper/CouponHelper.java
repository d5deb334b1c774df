/*
 * Fills the card id and then the coupon id into the Config.IMG_COUPON_URL format pattern to get a
 * coupon image URL.
 */
package com.synera.cards.merchant.helper;

import com.synera.cards.merchant.Config;

public class CouponHelper {
    public static String getCouponURL(int cardID, int couponID) {
        return String.format(Config.IMG_COUPON_URL, cardID, couponID);
    }
}
