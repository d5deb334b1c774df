/*
 * Holds the Permissions for each card in one process-wide instance keyed by the card id as a
 * string. Lookups for an id with nothing stored return a fresh all-false Permissions rather than
 * null.
 */
package com.synera.cards.merchant.helper;

import java.util.HashMap;

public class PermissionHelper {
    //singleton class
    private static PermissionHelper singleton;
    HashMap<String, Permissions> permissions = new HashMap<>();

    public static PermissionHelper getInstance() {
        if (singleton == null) {
            singleton = new PermissionHelper();
        }
        return singleton;
    }

    public void setPermission(String card_id, Permissions p) {
        // A later call for the same card id replaces the earlier entry.
        permissions.put(card_id, p);
    }

    public Permissions getPermission(String card_id) {
        if (permissions.containsKey(card_id)) {
            return permissions.get(card_id);
        }
        return new Permissions();
    }
}
