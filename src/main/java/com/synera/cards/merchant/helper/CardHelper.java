/*
 * Answers questions about the merchant's selected card from cached card detail. The selected id
 * lives in the file LM_DATA_CURRENT_CARD. Each check builds a GetCardDetailTask only to call
 * getCardDetailFromCache and reads flat "data.*" or "credit.*" keys from the returned Bundle.
 * Feature checks join a cached flag equal to 1 with the per-card Permissions from
 * PermissionHelper, which are all false for a card with nothing stored. isCorrectCardTotp builds a
 * key from the current card's id, seed and verify code and accepts a scanned code that matches any
 * value TotpUtils returns for it.
 */
package com.synera.cards.merchant.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.merchant.model.Credit;
import com.synera.cards.merchant.task.GetCardDetailTask;
import com.synera.cards.merchant.util.FileUtils;
import com.synera.cards.merchant.util.TotpUtils;

import java.util.ArrayList;

public class CardHelper {
    /**
     * set ID of the current card
     */
    public static void setCurrentCardId(int cardId, Context context) {
        // Stored as a decimal string that getCurrentCardId parses back, so writing a new id
        // changes what every current-card method below reads next.
        FileUtils.writeFile("LM_DATA_CURRENT_CARD", String.valueOf(cardId), context);
    }

    /**
     * get seed of the current card
     */
    public static String getCurrentCardSeed(Context context) {
        int cardId = getCurrentCardId(context);
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        return task.getCardDetailFromCache(cardId).getString("data.seed");
    }

    /**
     * get verify-code of the current card
     */
    public static String getCurrentCardVerifyCode(Context context) {
        int cardId = getCurrentCardId(context);
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        return task.getCardDetailFromCache(cardId).getString("data.verify_code");
    }

    public static boolean isCurrentCardEnablePlastic(Context context, boolean isPid) {
        // isPid true always gives false; otherwise the result is just the plastic flag, e.g.
        // has_app_plastic 1 with isPid false gives true.
        if (!isCardEnablePlastic(getCurrentCardId(context), context))
            return false;
        if (isPid)
            return false;

        return true;
    }

    public static boolean isCurrentCardEnablePMember(Context context) {
        // Needs plastic on and NFC plastic off: has_app_plastic 1 with has_app_nfcplastic 1 gives
        // false.
        int cardId = getCurrentCardId(context);
        if (!isCardEnablePlastic(cardId, context)) {
            return false;
        }
        if (isCardEnablePlasticNfc(cardId, context)) {
            return false;
        }
        return true;
    }

    public static boolean isCurrentCardEnablePointApp(Context context) {
        return isCardEnablePointApp(getCurrentCardId(context), context);
    }

    public static boolean isCurrentCardEnableCreditsApp(Context context) {
        return isCardEnableCreditsApp(getCurrentCardId(context), context);
    }

    public static boolean isCurrentCardEnableHelpdeskApp(Context context) {
        return isCardEnableHelpdeskApp(getCurrentCardId(context), context);
    }

    public static boolean isCardEnableCreditsApp(int cardId, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Bundle cardData = task.getCardDetailFromCache(cardId);
        Permissions permissions = PermissionHelper.getInstance().getPermission(String.valueOf(cardId));
        ArrayList<Credit> credits = getCreditList(cardId, context);
        // All four must hold: the cached flag is 1, the card has ucredit or mcredit, and at least
        // one credit is parsed from the cache. A card with no stored permissions gets the
        // all-false default and fails here.
        if (
                cardData.getInt("data.has_app_credits", 0) == 1 &&
                        (permissions.ucredit || permissions.mcredit) &&
                        credits != null &&
                        credits.size() > 0
                ) {
            return true;
        }
        return false;
    }

    public static boolean isCardEnablePlasticNfc(int current_card, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Bundle cardData = task.getCardDetailFromCache(current_card);
        // Bundle.getInt with default 0 makes an absent flag read as disabled; the other flag
        // checks in this class rely on the same default.
        return cardData.getInt("data.has_app_nfcplastic", 0) == 1;
    }

    public static boolean isCardEnablePlastic(int current_card, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Bundle cardData = task.getCardDetailFromCache(current_card);
        return cardData.getInt("data.has_app_plastic", 0) == 1;
    }

    public static boolean isCardEnablePointApp(int cardId, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Permissions permissions = PermissionHelper.getInstance().getPermission(String.valueOf(cardId));
        Bundle cardData = task.getCardDetailFromCache(cardId);
        return cardData.getInt("data.has_app_point", 0) == 1 &&
                permissions.point;
    }

    public static boolean isCardEnableHelpdeskApp(int cardId, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Permissions permissions = PermissionHelper.getInstance().getPermission(String.valueOf(cardId));
        Bundle cardData = task.getCardDetailFromCache(cardId);
        return cardData.getInt("data.has_app_helpdesk", 0) == 1 &&
                permissions.helpdesk;
    }

    /**
     * Builds one Credit per index of the parallel arrays credit.cdid, credit.name and credit.unit.
     * The cdid length drives the loop, so the name and unit arrays must be at least as long.
     * Without a credit.cdid key the result is an empty list, not null.
     */
    public static ArrayList<Credit> getCreditList(int cardId, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Bundle cardData = task.getCardDetailFromCache(cardId);
        ArrayList<Credit> credits = new ArrayList<>();
        if (cardData.containsKey("credit.cdid")) {
            String cdids[] = cardData.getStringArray("credit.cdid");
            String names[] = cardData.getStringArray("credit.name");
            String units[] = cardData.getStringArray("credit.unit");
            for (int i = 0; i < cdids.length; i++) {
                Credit credit = new Credit();
                credit.cdid = cdids[i];
                credit.credit_name = names[i];
                credit.credit_unit = units[i];

                credits.add(credit);
            }
        }
        return credits;
    }

    public static boolean isCardEnableOfflineSubscription(int cardId, Context context) {
        GetCardDetailTask task = new GetCardDetailTask(context, null);
        Bundle cardData = task.getCardDetailFromCache(cardId);
        return cardData.getInt("data.has_app_offline_subscription", 0) == 1;
    }

    public static int getCurrentCardId(Context context) {
        try {
            // The "-1" fallback and the NumberFormatException branch both give callers -1, so a
            // missing file and unparseable content look the same.
            return Integer.valueOf(FileUtils.readFileAsString("LM_DATA_CURRENT_CARD", "-1", context));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isCorrectCardTotp(Context context, String totpCode) {
        boolean result = false;
        String verifyCode = CardHelper.getCurrentCardVerifyCode(context);
        String seedCode = CardHelper.getCurrentCardSeed(context);
        int cardId = CardHelper.getCurrentCardId(context);
        // For card 12 with seed "s" and verify code "v", the key is "OL12:s:v".
        String key = String.format("OL%d:%s:%s",cardId ,seedCode, verifyCode);
        Log.d("mymy cardId:","cardId:"+cardId);
        String[] totp = TotpUtils.getTotps(key, 30, 6, 10, 10);
        // The scanned code passes if it equals any string in the returned array; the loop stops at
        // the first match.
        for (String t : totp) {
            if (totpCode.contentEquals(t)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
