/*
 * A paywall offering three plans: a weekly subscription, a yearly subscription and a one-time
 * in-app product whose id depends on the "isDiscount" extra. The user picks a plan by tapping an
 * option row. Prices cached in the default shared preferences are shown first, then replaced by
 * prices fetched once billing setup succeeds. The continue button goes through connectBilling to
 * startSelectedPurchase, which queries the product for selectedPlan and launches the billing flow;
 * subscriptions also need an offer token found by base plan id. Purchase results reach
 * onPurchasesUpdated and handlePurchases, which set the shared "100" flag, acknowledge the
 * purchase and close. selectedPlan, connectionState and billingClient are the state shared between
 * the click listeners and the billing callbacks.
 */
package com.talvovex.notificationlightled;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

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

import java.util.Collections;
import java.util.List;

public class SettingsOptionsNew extends Activity implements PurchasesUpdatedListener {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Must be read before initViews, which uses it to choose the cached one-time price key.
     */
    Boolean isDiscount = false;
    int selectedPlan = 1; // 1 for Weekly, 2 for Yearly, 3 for One-Time
    TextView actionText;
    ImageView closeButton;
    // -123 until billing setup succeeds, then 0
    int connectionState = -123;
    /**
     * highlightOption uses all three rows, so initViews must assign them before its first
     * highlightOption call.
     */
    private LinearLayout weeklyOptionLayout, yearlyOptionLayout, oneTimeOptionLayout;
    private TextView weeklyPriceText, yearlyPriceText, oneTimePriceText, footerText;
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // requestWindowFeature has to come before setContentView; calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_options_new);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        isDiscount = getIntent().getBooleanExtra("isDiscount", false);

        // Set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Only on API 31 and above is the insets controller available; older devices keep the
        // default navigation bar look.
        if (Build.VERSION.SDK_INT >= 31) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        // Initialize views
        initViews();

        // enableOneTimeProducts lets pending one-time purchases be delivered to
        // onPurchasesUpdated.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build();

        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this)
            .build();

        // Fetch the plans' prices: each is stored under the key initViews reads and shown
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On failure the cached prices stay on screen and connectionState stays -123, so a
                // later continue tap reconnects through connectBilling.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectionState = 0;
                    queryPrice("sub_weekly", "subs", "prefProPriceWeekly", weeklyPriceText, " / " + getString(R.string.pro_week));
                    queryPrice("sub_yearly", "subs", "prefProPriceYearly", yearlyPriceText, " / " + getString(R.string.pro_year));
                    // For example, with isDiscount true the one-time price comes from "aod_coffee"
                    // and is cached under "prefProPrice"; otherwise it comes from "aod_onetime"
                    // under "prefProPriceOnetime". The one-time text gets no suffix.
                    queryPrice(isDiscount ? "aod_coffee" : "aod_onetime", "inapp",
                            isDiscount ? "prefProPrice" : "prefProPriceOnetime", oneTimePriceText, "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Queries one product and takes its price from the one-time offer when present, otherwise from
     * the first pricing phase of the first subscription offer. The price is cached under key and
     * shown as price plus suffix, for example the weekly price followed by " / " and the week
     * string. A failed or empty query leaves the cached text unchanged.
     */
    private void queryPrice(String productId, String productType, final String key, final TextView priceText, final String suffix) {
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()))
                .build();

        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List detailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null && detailsList.size() > 0) {
                    ProductDetails productDetails = (ProductDetails) detailsList.get(0);
                    String price = productDetails.getOneTimePurchaseOfferDetails() != null
                            ? productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()
                            : productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    // apply writes asynchronously; the next initViews call reads this value as its
                    // starting text.
                    prefsEditor.putString(key, price).apply();
                    priceText.setText(price + suffix);
                }
            }
        });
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

        // Cached by queryPrice in earlier runs, so the prices can show before billing setup
        // finishes.
        String weekly_price = prefs.getString("prefProPriceWeekly", "");
        String yearly_price = prefs.getString("prefProPriceYearly", "");
        String onetime_price = prefs.getString(isDiscount ? "prefProPrice" : "prefProPriceOnetime", "");


        // Set prices
        weeklyPriceText.setText(weekly_price + " / " + getString(R.string.pro_week));
        yearlyPriceText.setText(yearly_price + " / " + getString(R.string.pro_year));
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
        actionText.setText(getString(R.string.pro_action_subscription));
        selectedPlan = 1;
        weeklyOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightOption(weeklyOptionLayout);
                actionText.setText(getString(R.string.pro_action_subscription));
                selectedPlan = 1;
            }
        });
        yearlyOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightOption(yearlyOptionLayout);
                actionText.setText(getString(R.string.pro_action_subscription));
                selectedPlan = 2;
            }
        });
        // Only the one-time row switches the action text to the one-time label.
        oneTimeOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightOption(oneTimeOptionLayout);
                actionText.setText(getString(R.string.pro_action_onetime));
                selectedPlan = 3;
            }
        });

        // Set continue button click listener
        Button continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When billing is already ready this starts the purchase at once; otherwise it
                // connects first and starts the purchase only after an OK setup.
                connectBilling();
            }
        });
    }

    /**
     * Resets all three rows before marking one, so exactly one row looks selected.
     */
    private void highlightOption(LinearLayout selectedLayout) {
        // Reset all backgrounds
        weeklyOptionLayout.setBackgroundResource(R.drawable.pro_plan);
        yearlyOptionLayout.setBackgroundResource(R.drawable.pro_plan);
        oneTimeOptionLayout.setBackgroundResource(R.drawable.pro_plan);


        // Highlight the selected option
        selectedLayout.setBackgroundResource(R.drawable.pro_plan_selected);


    }

    public void connectBilling() {

        // Same readiness check as the setup callback sets: the client is ready and setup reported
        // OK.
        if (billingClient != null && billingClient.isReady() && connectionState == 0) {
            startSelectedPurchase();
        } else {
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();

            // Builds a new client with the same settings as onCreate and replaces the field; if
            // this setup fails, the tap does nothing.
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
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

        // This one-time product is the default and is replaced for plans 1 and 2; for example,
        // selectedPlan 2 queries "sub_yearly" as a "subs" product.
        String productId = isDiscount ? "aod_coffee" : "aod_onetime";


        List products = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build());


        if (selectedPlan == 1) {
            products = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("sub_weekly")
                    .setProductType("subs")
                    .build());

        } else if (selectedPlan == 2) {
            products = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("sub_yearly")
                    .setProductType("subs")
                    .build());
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List detailsList) {
                // A failed or empty query ends silently, with no flow and no message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null && detailsList.size() > 0) {
                    ProductDetails productDetails = (ProductDetails) detailsList.get(0);

                    List productDetailsParamsList;
                    // Subscription plans need an offer token: plan 1 looks up base plan "weekly"
                    // and plan 2 looks up "base".
                    if (selectedPlan == 1 || selectedPlan == 2) {
                        productDetailsParamsList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setOfferToken(getOfferToken(productDetails,
                                        selectedPlan == 1 ? "weekly" : "base"))
                                .setProductDetails(productDetails)
                                .build()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        billingClient.launchBillingFlow(SettingsOptionsNew.this, billingFlowParams);
                    } else {

                        // The one-time product is launched without an offer token.
                        productDetailsParamsList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        billingClient.launchBillingFlow(SettingsOptionsNew.this, billingFlowParams);
                    }

                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Only OK with a non-null list is acted on; already-owned, canceled and other codes do
        // nothing and leave the activity open.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            handlePurchases(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

        } else {

        }
    }

    /**
     * Returns the token of the first subscription offer whose base plan id equals tag, or an empty
     * string when there are no subscription offers or none match.
     */
    public String getOfferToken(ProductDetails productDetails, String tag) {

        List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
        if (list != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : list) {
                // The first match wins; when a base plan lists several offers, for example under
                // "weekly", only the first listed one is used.
                if (offer.getBasePlanId().equals(tag)) {
                    return offer.getOfferToken();
                }

            }
        }
        return "";
    }

    /**
     * Accepts six product ids. A PURCHASED match sets the "100" flag and then either acknowledges
     * and returns, or closes at once if already acknowledged. PENDING is ignored and other states
     * show a toast. Unlike the older activity, there is no finish() after the loop, so an empty
     * list or one with no purchased match leaves the activity open.
     */
    public void handlePurchases(List purchases) {
        if (purchases != null) {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;

                if (purchase.getProducts().contains("aod_coffee") || purchase.getProducts().contains("bxlauncher_coffee_big") || purchase.getProducts().contains("bxlauncher_coffee_small") || purchase.getProducts().contains("aod_onetime") || purchase.getProducts().contains("sub_yearly") || purchase.getProducts().contains("sub_weekly")) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Grant entitlement to the user.
                        prefsEditor.putBoolean("100", true);
                        // commit writes synchronously, so the flag is stored before the
                        // acknowledgement or finish() below.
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
                            // Purchases later in the list are not processed once an
                            // acknowledgement starts.
                            return;
                        } else {
                            // There is no return here, so the loop continues; a later
                            // unacknowledged match still starts its own acknowledgement.
                            finish();
                        }

                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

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
        // billingClient is assigned in onCreate, so it is set by the time onDestroy runs.
        billingClient.endConnection();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (billingClient != null) {
            billingClient.isReady();
        }
    }
}
