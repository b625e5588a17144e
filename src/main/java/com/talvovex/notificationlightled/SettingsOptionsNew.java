package com.talvovex.notificationlightled;

import billing.AcknowledgeParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.ProductDetailsResponseListener;
import billing.PurchasesUpdatedListener;

import styles.BaseProductList;
import styles.InAppProductList;
import styles.OfferProductList;
import styles.SystemBarsHelper;
import styles.WeeklySubList;
import styles.WindowInsetsHelper;
import styles.YearlySubList;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

public class SettingsOptionsNew extends Activity implements PurchasesUpdatedListener {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Boolean isDiscount = false;
    int selectedPlan = 1; // 1 for Weekly, 2 for Yearly, 3 for One-Time
    TextView actionText;
    ImageView closeButton;
    // -123 until billing setup succeeds, then 0
    int connectionState = -123;
    private LinearLayout weeklyOptionLayout, yearlyOptionLayout, oneTimeOptionLayout;
    private TextView weeklyPriceText, yearlyPriceText, oneTimePriceText, footerText;
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131493013);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        isDiscount = getIntent().getBooleanExtra("isDiscount", false);

        // Set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (Build.VERSION.SDK_INT >= 31) {
            WindowInsetsController controller = WindowInsetsHelper.a(getWindow());
            if (controller != null) {
                SystemBarsHelper.a(controller, 16, 16);
            }
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        // Initialize views
        initViews();

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.c()
            .b()
            .a();

        billingClient = BillingClient.e(this)
            .c(pendingPurchasesParams)
            .d(this)
            .a();
    }

    private void initViews() {
        weeklyOptionLayout = findViewById(R.id.weekly_option_layout);
        yearlyOptionLayout = findViewById(R.id.yearly_option_layout);
        oneTimeOptionLayout = findViewById(R.id.one_time_option_layout);

        closeButton = findViewById(R.id.close_icon);
        actionText = findViewById(R.id.action_text);
        weeklyPriceText = findViewById(R.id.weekly_price_text);
        yearlyPriceText = findViewById(R.id.yearly_price_text);
        oneTimePriceText = findViewById(R.id.one_time_price_text);
        footerText = findViewById(R.id.footer_text);

        String weekly_price = prefs.getString("prefProPriceWeekly", "");
        String yearly_price = prefs.getString("prefProPriceYearly", "");
        String onetime_price = prefs.getString(isDiscount ? "prefProPrice" : "prefProPriceOnetime", "");


        // Set prices
        weeklyPriceText.setText(weekly_price + " / " + getString(2131755444));
        yearlyPriceText.setText(yearly_price + " / " + getString(2131755446));
        oneTimePriceText.setText(onetime_price);

        // Set close button click listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set option selection listeners
        highlightOption(weeklyOptionLayout);
        actionText.setText(getString(2131755179));
        selectedPlan = 1;
        weeklyOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightOption(weeklyOptionLayout);
                actionText.setText(getString(2131755179));
                selectedPlan = 1;
            }
        });
        yearlyOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightOption(yearlyOptionLayout);
                actionText.setText(getString(2131755179));
                selectedPlan = 2;
            }
        });
        oneTimeOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightOption(oneTimeOptionLayout);
                actionText.setText(getString(2131755178));
                selectedPlan = 3;
            }
        });

        // Set continue button click listener
        Button continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectBilling();
            }
        });
    }

    private void highlightOption(LinearLayout selectedLayout) {
        // Reset all backgrounds
        weeklyOptionLayout.setBackgroundResource(2131230959);
        yearlyOptionLayout.setBackgroundResource(2131230959);
        oneTimeOptionLayout.setBackgroundResource(2131230959);


        // Highlight the selected option
        selectedLayout.setBackgroundResource(2131230958);


    }

    public void connectBilling() {

        if (billingClient != null && billingClient.c() && connectionState == 0) {
            startSelectedPurchase();
        } else {
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.c()
                    .b()
                    .a();

            billingClient = BillingClient.e(this)
                    .c(pendingPurchasesParams)
                    .d(this)
                    .a();

            billingClient.h(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                        connectionState = 0;
                        startSelectedPurchase();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    private void startSelectedPurchase() {

        String productId = isDiscount ? "aod_coffee" : "aod_onetime";


        List products = InAppProductList.a(QueryProductDetailsParams.Product.a()
                .b(productId)
                .c("inapp")
                .a());


        if (selectedPlan == 1) {
            products = WeeklySubList.a(QueryProductDetailsParams.Product.a()
                    .b("sub_weekly")
                    .c("subs")
                    .a());

        } else if (selectedPlan == 2) {
            products = YearlySubList.a(QueryProductDetailsParams.Product.a()
                    .b("sub_yearly")
                    .c("subs")
                    .a());
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.a()
                .b(products)
                .a();

        billingClient.f(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List detailsList) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK && detailsList != null && detailsList.size() > 0) {
                    ProductDetails productDetails = (ProductDetails) detailsList.get(0);

                    List productDetailsParamsList;
                    if (selectedPlan == 1 || selectedPlan == 2) {
                        productDetailsParamsList = OfferProductList.a(BillingFlowParams.ProductDetailsParams.a()
                                .b(getOfferToken(productDetails,
                                        selectedPlan == 1 ? "weekly" : "base"))
                                .c(productDetails)
                                .a()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                                .b(productDetailsParamsList)
                                .a();

                        billingClient.d(SettingsOptionsNew.this, billingFlowParams);
                    } else {

                        productDetailsParamsList = BaseProductList.a(BillingFlowParams.ProductDetailsParams.a()
                                .c(productDetails)
                                .a()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                                .b(productDetailsParamsList)
                                .a();

                        billingClient.d(SettingsOptionsNew.this, billingFlowParams);
                    }

                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            handlePurchases(purchases);

        } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

        } else if (billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED) {

        } else {

        }
    }

    public String getOfferToken(ProductDetails productDetails, String tag) {

        List<ProductDetails.SubscriptionOfferDetails> list = productDetails.d();
        if (list != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : list) {
                if (offer.a().equals(tag)) {
                    return offer.b();
                }

            }
        }
        return "";
    }

    public void handlePurchases(List purchases) {
        if (purchases != null) {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;

                if (purchase.b().contains("aod_coffee") || purchase.b().contains("bxlauncher_coffee_big") || purchase.b().contains("bxlauncher_coffee_small") || purchase.b().contains("aod_onetime") || purchase.b().contains("sub_yearly") || purchase.b().contains("sub_weekly")) {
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
                        } else {
                            finish();
                        }

                    } else if (purchase.c() == Purchase.PurchaseState.PENDING) {

                    } else {
                        Toast.makeText(getApplicationContext(), "Could not verify Purchase Status", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        billingClient.b();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (billingClient != null) {
            billingClient.c();
        }
    }
}
