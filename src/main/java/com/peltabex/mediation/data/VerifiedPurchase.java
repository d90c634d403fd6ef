package com.peltabex.mediation.data;

/**
 * A purchase verified by the server; this build verifies none.
 */
public class VerifiedPurchase {
    public static class VerificationResponse {
    }
}
