// Stand-in for Play Billing (com.android.billingclient:billing 7), which is not served here: the real
// names, only the members the app calls. It answers unpaid; only test code can make it pay.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {

    final String productId;
    final String productType;
    // The stand-in catalogue's own made-up price; the app reads none.
    final String formattedPrice;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, String formattedPrice,
            List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    /** Null for one-time ("inapp") products, as in Play Billing. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;

        SubscriptionOfferDetails(String basePlanId, String offerToken) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
