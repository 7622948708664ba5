package com.raltalor.purple.android.kiosk.purple.model.network;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription server's answer to a check (JSON): the ids the receipt, codes or entitlement
 * make active, those that expired, the codes it knows (comma-separated) and whether earlier
 * answers for the same source no longer count.
 */
public class SubscriptionResponse {

    /**
     * Gson skips static fields, so toJson writes only the four instance fields.
     */
    private static final Gson GSON = new Gson();

    private boolean reset;
    private List<String> activeIds = new ArrayList<>();
    private List<String> inactiveIds = new ArrayList<>();
    private String codes;

    public boolean shouldReset() {
        return reset;
    }

    public List<String> getActiveIds() {
        // Gson sets the field to null when the JSON holds an explicit null. A fresh empty list is
        // returned then, so anything added to it is not kept.
        return activeIds != null ? activeIds : new ArrayList<>();
    }

    public List<String> getInactiveIds() {
        return inactiveIds != null ? inactiveIds : new ArrayList<>();
    }

    /**
     * Null when the answer carries no codes.
     */
    public String getCodes() {
        return codes;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static SubscriptionResponse fromJson(String json) {
        return GSON.fromJson(json, SubscriptionResponse.class);
    }
}
