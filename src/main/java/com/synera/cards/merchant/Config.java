package com.synera.cards.merchant;

import com.synera.cards.merchant.util.FileUtils;

/**
 * Request URLs, built from Host when this class is first loaded, which is after
 * AnalyticsApplication has applied the debug screen's URLs.
 */
public class Config {
    public static final String API_URL = Host.SERVER_SYNERA_URL + "merchant/";
    public static final String SERVER_URL = Host.SERVER_URL;
    public static final String API_HELPDESK_URL = Host.SERVER_URL + "helpdesk/";
    public static final String API_GET_COUPONS_V3 = Host.SERVER_URL + "customer/";
    public static final String REGISTER_URL = API_URL + "add_member";
    // card id
    public static final String IMG_CARD_URL = Host.SERVER_URL + "images/card/%d.png";
    // card id, level id
    public static final String IMG_CARD_LEVEL_URL = Host.SERVER_URL + "images/card/%d/level/%s.png";
    // card id, coupon id
    public static final String IMG_COUPON_URL = Host.SERVER_URL + "images/coupon/%d/%d.png";
    // post id
    public static final String IMG_FEED_URL = Host.SERVER_URL + "images/feed/%s.png";
    public static final String APK_FILE = FileUtils.getExternalPath() + "/cards_merchant_update.apk";
}
