/*
 * Turns scanned QR payloads into a Bundle and builds outgoing QR strings. Both readers start with
 * type TYPE_ERROR and raise it only once the payload has the expected shape, so callers should
 * check "type" before trusting other keys. The colon reader picks a layout by the first field and
 * the exact field count. The JSON reader switches to coupon use when coupon_id is present. The
 * generators write card and coupon ids as zero-padded fixed-width numbers into colon-separated
 * strings.
 */
package com.synera.cards.merchant.helper;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeHelper {
    public static final int TYPE_ERROR = 0;
    public static final int TYPE_USER_INFO = 1;
    public static final int TYPE_USE_COUPON = 2;

    public static Bundle readQrCodeColonFormat(String code) {
        // Limit -1 keeps trailing empty fields, so "c0:u:d:5:" gives five fields with an empty
        // code instead of four.
        String[] code_array = code.split(":", -1);
        Bundle code_object = new Bundle();
        code_object.putInt("type", CodeHelper.TYPE_ERROR); //0 = error, 1 = userinfo, 2 = usecoupon

        // split returns at least one element, so an empty input yields one empty prefix that
        // matches no case and stays TYPE_ERROR.
        if (code_array.length > 0) {
            String prefix = code_array[0];
            switch (prefix) {
                case "c0":
                    // c0 carries uid, uuid and card_id plus an optional code, and it never sets
                    // totp.
                    if (code_array.length == 4 || code_array.length == 5) {
                        code_object.putString("uid", code_array[1]);
                        code_object.putString("uuid", code_array[2]);
                        code_object.putString("card_id", code_array[3]);
                        if (code_array.length == 5) {
                            code_object.putString("code", code_array[4]);
                        }
                        code_object.putInt("type", CodeHelper.TYPE_USER_INFO); //0 = error, 1 = userinfo, 2 = usecoupon
                    }
                    break;
                case "c1":
                    // c1 needs exactly six fields, e.g. "c1:u:d:5:k:123456" stores totp "123456".
                    if (code_array.length == 6) {
                        code_object.putString("uid", code_array[1]);
                        code_object.putString("uuid", code_array[2]);
                        code_object.putString("card_id", code_array[3]);
                        code_object.putString("code", code_array[4]);
                        code_object.putString("totp", code_array[5]);
                        code_object.putInt("type", CodeHelper.TYPE_USER_INFO); //0 = error, 1 = userinfo, 2 = usecoupon
                    }
                    break;
                case "cp":
                    // Six or seven fields are accepted, but only fields up to index 5 are read, so
                    // a seventh is ignored; totp is set to "".
                    if (code_array.length == 7 || code_array.length == 6) {
                        code_object.putString("uid", code_array[1]);
                        code_object.putString("uuid", code_array[2]);
                        code_object.putString("card_id", code_array[3]);
                        code_object.putString("coupon_id", code_array[4]);
                        code_object.putString("feed_id", code_array[5]);
                        code_object.putString("totp", "");
                        code_object.putInt("type", CodeHelper.TYPE_USE_COUPON); //0 = error, 1 = userinfo, 2 = usecoupon
                    }
                    break;
                case "un":
                    // "un:42:abc" gives uid "42", uuid "abc" and an empty card_id.
                    if (code_array.length == 3) {
                        code_object.putString("uid", code_array[1]);
                        code_object.putString("uuid", code_array[2]);
                        code_object.putString("card_id", "");

                        code_object.putInt("type", CodeHelper.TYPE_USER_INFO); //0 = error, 1 = userinfo, 2 = usecoupon
                    }
                    break;
            }
        }
        return code_object;
    }

    /**
     * The JSON form gives the same keys as the colon form, card_id "" when it names no card. Bad
     * JSON or a missing uid or uuid leaves type at TYPE_ERROR.
     */
    public static Bundle readQrCodeJsonFormat(String code) {
        Bundle code_object = new Bundle();
        code_object.putInt("type", CodeHelper.TYPE_ERROR); //0 = error, 1 = userinfo, 2 = usecoupon

        try {
            JSONObject result = new JSONObject(code);

            // getString throws when uid or uuid is missing, so type stays TYPE_ERROR, though any
            // key already put before the throw remains in the Bundle.
            code_object.putString("uid", result.getString("uid"));
            code_object.putString("uuid", result.getString("uuid"));
            code_object.putString("card_id", result.optString("card_id", ""));
            // Absent code or totp is stored as null, unlike the colon form, which leaves the key
            // out.
            code_object.putString("code", result.has("code") ? result.getString("code") : null);
            code_object.putString("totp", result.has("totp") ? result.getString("totp") : null);
            code_object.putInt("type", CodeHelper.TYPE_USER_INFO); //0 = error, 1 = userinfo, 2 = usecoupon

            if (result.has("coupon_id")) {
                code_object.putString("coupon_id", result.getString("coupon_id"));
                // A coupon_id without feed_id throws here after type was already set, so the
                // Bundle keeps TYPE_USER_INFO along with coupon_id.
                code_object.putString("feed_id", result.getString("feed_id"));

                code_object.putInt("type", CodeHelper.TYPE_USE_COUPON); //0 = error, 1 = userinfo, 2 = usecoupon
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return code_object;
    }

    /**
     * After the fixed prefix and a literal 9, the card id is padded to 6 digits, the coupon id to
     * 10, and the last field is eight zeros. Card 42 with coupon 7 and code "v" gives
     * "...:UC:9000042:0000000007:v:00000000".
     */
    public static String generateCouponQrCode(int cardId, int couponId, String verifyCode) {
        return String.format("ldcd://ybatqbpneq:UC:9%s:%s:%s:%s",
                String.format("%06d", cardId),
                String.format("%010d", couponId),
                verifyCode,
                String.format("%08d", 0)
        );
    }

    public static String generateCardQrCode(int cardId, String totp, String uuid, String level) {
        // With no level, two fields are 0 and the totp is used as is. With a level, the level
        // fills the first of those fields and is appended to the totp: card 5, totp "123456",
        // level "2" gives "...:PC:9000005:2:0:1234562:<uuid>".
        if (level == null || level.isEmpty()) {
            return String.format("ldcd://ybatqbpneq:PC:9%06d:0:0:%s:%s", cardId, totp, uuid);
        } else {
            return String.format("ldcd://ybatqbpneq:PC:9%06d:%s:0:%s:%s", cardId, level, totp + level, uuid);
        }
    }
}
