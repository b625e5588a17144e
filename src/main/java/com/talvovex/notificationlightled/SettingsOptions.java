package com.talvovex.notificationlightled;

import billing.AcknowledgeParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.ProductDetailsResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.QueryPurchasesParams;

import styles.ProductDetailsList;
import styles.ProductList;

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

import java.util.List;

public class SettingsOptions extends Activity implements PurchasesUpdatedListener {

    private static final int SDK_VERSION = Build.VERSION.SDK_INT;

    public static final String PACKAGE_NAME = SettingsOptions.class.getPackage().getName();
    public static final String PRO_KEY = PACKAGE_NAME + ".pro";
    Handler handler = new Handler();
    String packageName = SettingsOptions.class.getPackage().getName();
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    boolean isDiscount = false;
    // -123 until billing setup succeeds, then 0
    int connectionState = -123;
    private Context context;
    private BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(2131492937);

        overridePendingTransition(0, 0);
        isDiscount = getIntent().getBooleanExtra("isDiscount", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(16777215);
        getWindow().setNavigationBarColor(16777215);

        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        LinearLayout cts = findViewById(R.id.cutsetting_layout);
        cts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        if (isPurchased()) finish();

        billingClient = BillingClient.e(this)
                .b()
                .d(this)
                .a();
        connectBilling();
    }

    private void startPurchase() {

       String productId = isDiscount?"bxlauncher_coffee_small":"aod_coffee";
        List products = ProductList.a(QueryProductDetailsParams.Product.a()
                .b(productId)
                .c("inapp")
                .a());

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.a()
                .b(products)
                .a();

        billingClient.f(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List detailsList) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK && detailsList != null && detailsList.size() > 0) {
                    ProductDetails productDetails = (ProductDetails) detailsList.get(0);

                    List productDetailsParamsList = ProductDetailsList.a(
                            BillingFlowParams.ProductDetailsParams.a()
                                    .c(productDetails)
                                    .a()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.a()
                            .b(productDetailsParamsList)
                            .a();

                    billingClient.d(SettingsOptions.this, billingFlowParams);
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
        if (billingClient != null && billingClient.c() && connectionState == 0) {
            queryPurchases();
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            handlePurchases(purchases);

        } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            queryPurchases();

        } else if (billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED) {

            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {

            Toast.makeText(getApplicationContext(), "Error " + billingResult.a(), Toast.LENGTH_SHORT).show();
        }
    }

    public void handlePurchases(List purchases) {
        if (purchases != null) {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;

                if (purchase.b().contains("aod_coffee") || purchase.b().contains("bxlauncher_coffee_big") || purchase.b().contains("bxlauncher_coffee_small")) {
                    if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                        // Grant entitlement to the user.
                        prefsEditor.putBoolean("100", true);
                        prefsEditor.commit();
                        // Acknowledge the purchase if it hasn't already been acknowledged.
                        if (!purchase.f()) {
                            AcknowledgeParams acknowledgePurchaseParams =
                                    AcknowledgeParams.b()
                                            .b(purchase.d())
                                            .a();

                            billingClient.a(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    finish();
                                }
                            });
                            return;
                        }

                    } else if (purchase.c() == Purchase.PurchaseState.PENDING) {
                        Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Could not verify Purchase Status", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }
        finish();
    }

    public Boolean isPurchased() {
        return prefs.getBoolean("100", false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    // Queries owned in-app purchases and hands them to handlePurchases.
    public void queryPurchases() {
        billingClient.g(QueryPurchasesParams.a()
                        .b("inapp")
                        .a(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                        handlePurchases(purchases);
                    }
                });
    }

    public void connectBilling() {
        if (billingClient != null && billingClient.c() && connectionState == 0) {
            startPurchase();
        } else {

            billingClient = BillingClient.e(this)
                    .b()
                    .d(this)
                    .a();

            billingClient.h(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                        connectionState = 0;
                        startPurchase();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.a(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }
}
