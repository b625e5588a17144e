package com.android.billingclient.api;

/** Test code only: the seam of the Play Billing stand-in in stubs/, which main code cannot reach. */
public final class BillingTestSeam {

    private BillingTestSeam() {
    }

    /** The next billing flow pays: the app's purchase listener gets one PURCHASED, unacknowledged purchase. */
    public static void payNextFlow(boolean pay) {
        BillingClient.payNextFlow = pay;
    }

    /** "productId offerToken" of the last billing flow, or null. */
    public static String lastFlow() {
        return BillingClient.lastFlow;
    }

    public static String paidToken() {
        return BillingClient.paidToken;
    }

    public static String lastAcknowledged() {
        return BillingClient.lastAcknowledged;
    }

    public static void reset() {
        BillingClient.payNextFlow = false;
        BillingClient.lastFlow = null;
        BillingClient.paidToken = null;
        BillingClient.lastAcknowledged = null;
    }
}
