// Stand-in for Play Billing (com.android.billingclient:billing 7), which is not served here: the real
// names, only the members the app calls. It answers unpaid: the connection succeeds, the products of its
// own catalogue are found, every billing flow ends as the user cancelling and queryPurchasesAsync finds
// none. Only test code (src/test/java/com/android/billingclient/api/) can make the next flow pay, through
// the package-private payNextFlow. Callbacks come on the main thread, as in Play Billing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    // The stand-in's catalogue: every product the app asks for, with made-up prices.
    private static final List<ProductDetails> CATALOGUE = Arrays.asList(
            subscription("sub_weekly", "$1.99", "weekly"),
            subscription("sub_yearly", "$19.99", "base"),
            new ProductDetails("aod_onetime", "inapp", "$9.99", null),
            new ProductDetails("aod_coffee", "inapp", "$4.99", null),
            new ProductDetails("bxlauncher_coffee_small", "inapp", "$1.99", null));

    // Test seam, set by test code only: the next billing flow pays instead of being cancelled.
    static boolean payNextFlow;
    // What the last billing flow was for ("productId offerToken"), the token of the last purchase the seam
    // made and the last token acknowledged.
    static String lastFlow;
    static String paidToken;
    static String lastAcknowledged;
    private static int tokens;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static ProductDetails subscription(String productId, String price, String basePlanId) {
        return new ProductDetails(productId, "subs", price, Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails(basePlanId, productId + ":" + basePlanId,
                        new ProductDetails.PricingPhases(Collections.singletonList(
                                new ProductDetails.PricingPhase(price))))));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener detailsListener) {
        if (!ready) {
            handler.post(() -> detailsListener.onProductDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : CATALOGUE) {
                if (details.productId.equals(product.productId) && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            final BillingResult notConnected = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            handler.post(() -> listener.onPurchasesUpdated(notConnected, null));
            return notConnected;
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        lastFlow = item.productDetails.productId + " " + item.offerToken;
        if (payNextFlow) {
            payNextFlow = false;
            paidToken = "stand-in-token-" + (++tokens);
            final Purchase purchase = new Purchase(Collections.singletonList(item.productDetails.productId),
                    Purchase.PurchaseState.PURCHASED, paidToken, false);
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener ackListener) {
        lastAcknowledged = params.purchaseToken;
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                new ArrayList<>()));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        @Deprecated
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
