/*
 * Sells a single in-app product and records ownership in the default shared preferences. Which
 * product is sold depends on the "isDiscount" intent extra. Setup connects to the billing service,
 * and only an OK setup result leads to startPurchase. Purchase results come back through
 * onPurchasesUpdated, either directly or through a re-query of owned purchases. handlePurchases
 * sets the boolean "100" flag for a matching purchased product, acknowledges it if needed and
 * closes the activity. connectionState and billingClient are shared between the connection
 * callback, onResume and connectBilling.
 */
package com.talvovex.notificationlightled;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

public class SettingsOptions extends Activity implements PurchasesUpdatedListener {

    private static final int SDK_VERSION = Build.VERSION.SDK_INT;

    public static final String PACKAGE_NAME = SettingsOptions.class.getPackage().getName();
    public static final String PRO_KEY = PACKAGE_NAME + ".pro";
    Handler handler = new Handler();
    String packageName = SettingsOptions.class.getPackage().getName();
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set from the intent extra in onCreate and read by startPurchase to choose the product id.
     */
    boolean isDiscount = false;
    // -123 until billing setup succeeds, then 0
    int connectionState = -123;
    private Context context;
    private BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.settings_options);

        // Suppresses the opening animation; the finish override does the same for closing.
        overridePendingTransition(0, 0);
        isDiscount = getIntent().getBooleanExtra("isDiscount", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(16777215);
        getWindow().setNavigationBarColor(16777215);

        context = this;
        // prefs and prefsEditor must be assigned before isPurchased runs, because it reads prefs
        // directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        LinearLayout closeArea = findViewById(R.id.cutsetting_layout);
        closeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // finish() does not return from onCreate, so the billing client below is still built and
        // connected.
        if (isPurchased()) finish();

        // setListener(this) routes every purchase result to onPurchasesUpdated, and
        // enablePendingPurchases lets PENDING purchases reach handlePurchases.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // At this point the new client is not ready and connectionState is still -123, so
        // connectBilling takes its else branch, builds another client and starts the connection.
        connectBilling();
    }

    private void startPurchase() {

       // For example, with isDiscount true the id is "bxlauncher_coffee_small", otherwise
       // "aod_coffee"; both are queried as "inapp" products.
       String productId = isDiscount?"bxlauncher_coffee_small":"aod_coffee";
        List products = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build());

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List detailsList) {
                // Only the first product detail is used; a failed or empty query ends silently
                // with no flow and no message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null && detailsList.size() > 0) {
                    ProductDetails productDetails = (ProductDetails) detailsList.get(0);

                    List productDetailsParamsList = Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // The outcome of the flow arrives later in onPurchasesUpdated, not here.
                    billingClient.launchBillingFlow(SettingsOptions.this, billingFlowParams);
                }
            }
        });


    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }


    @Override
    public void onPause() {

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Both readiness and connectionState are checked, so queryPurchases only runs on a client
        // whose setup reported OK.
        if (billingClient != null && billingClient.isReady() && connectionState == 0) {
            queryPurchases();
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // ITEM_ALREADY_OWNED goes through queryPurchases, which ends in handlePurchases with the
        // owned list; cancel and other errors only show a toast and leave the activity open.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            handlePurchases(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            queryPurchases();

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {

            Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks the list and grants the "100" flag for a PURCHASED purchase of any of the three listed
     * ids. The first unacknowledged one is acknowledged and the method returns at once. A null or
     * empty list, or one with no unacknowledged match, reaches the finish() at the end, so a list
     * holding only a pending purchase shows a toast and then closes.
     */
    public void handlePurchases(List purchases) {
        if (purchases != null) {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;

                if (purchase.getProducts().contains("aod_coffee") || purchase.getProducts().contains("bxlauncher_coffee_big") || purchase.getProducts().contains("bxlauncher_coffee_small")) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Grant entitlement to the user.
                        prefsEditor.putBoolean("100", true);
                        // commit writes synchronously, so isPurchased sees the flag at once.
                        prefsEditor.commit();
                        // Acknowledge the purchase if it hasn't already been acknowledged.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    // Closes whatever response code the acknowledgement returns.
                                    finish();
                                }
                            });
                            // Skips the remaining purchases and the finish() below; closing then
                            // waits for the acknowledgement callback.
                            return;
                        }

                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Could not verify Purchase Status", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }
        // Also reached when queryPurchases delivers an empty or null list, so the activity closes
        // in that case too.
        finish();
    }

    public Boolean isPurchased() {
        // Reads the same "100" key that handlePurchases writes in both activities, since both use
        // the default shared preferences.
        return prefs.getBoolean("100", false);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies to every close, including those triggered from billing callbacks.
        overridePendingTransition(0, 0);
    }

    // Queries owned in-app purchases and hands them to handlePurchases.
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                        // The list is passed on whatever the response code is; handlePurchases
                        // itself copes with a null list.
                        handlePurchases(purchases);
                    }
                });
    }

    public void connectBilling() {
        // When this guard fails, a new client replaces the current reference and a purchase starts
        // only once setup reports OK.
        if (billingClient != null && billingClient.isReady() && connectionState == 0) {
            startPurchase();
        } else {

            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Set before startPurchase, so later connectBilling and onResume calls
                        // take the ready path.
                        connectionState = 0;
                        startPurchase();
                    } else {
                        // On failure connectionState stays -123, so onResume never queries
                        // purchases.
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }
}
