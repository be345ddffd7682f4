package com.draravio.musicvu.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON the billing service returns.
 */
public class Purchase {

    private final String sku;
    private final String orderId;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String signature;

    public Purchase(String purchaseJson, String signature) throws JSONException {
        // Malformed JSON throws JSONException here, but a missing field does not throw: it reads
        // as "" or 0.
        JSONObject json = new JSONObject(purchaseJson);
        this.sku = json.optString("productId");
        this.orderId = json.optString("orderId");
        // This is 0 when purchaseState is absent or not a number.
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        // "token" is preferred and "purchaseToken" is the fallback. When both are absent the token
        // is the empty string.
        this.token = json.optString("token", json.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Never null; empty when the purchase carries no payload.
     */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * The purchase token that consuming the item needs; empty when missing.
     */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // the token and the signature are left out of the log
        return "Purchase(sku: " + sku + ", orderId: " + orderId + ", state: " + purchaseState
                + ", payload: " + developerPayload + ", signed: " + (signature != null && !signature.isEmpty()) + ")";
    }
}
