/*
 * Runs the purchase screen, where a user picks invitation sections, sees a localized total with a
 * per-guest savings estimate, and then pays through Google Play Billing or creates a free profile.
 * Three Firestore snapshot listeners fill shared fields: the settings document, the price table
 * for the current market and the section list. The pricing helpers read those fields, and
 * refreshDiscounts acts only after the price listener has set discountStage to 1. A paid purchase
 * is consumed and then goes through createProfile, which calls the "purchaseProfile" function.
 * handleProfileResult stores the returned credentials, and checkAdminAccess opens the next screen
 * once its Firestore read succeeds. Counters such as profileRetries and claimRetries decide
 * between retrying a step and ending in showErrorDialog.
 */
package com.mivedor.quinceanera.Purchase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.StyledTypefaceSpan;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity owns every listener, counter and price field below. Firestore, Billing and Handler
 * callbacks all mutate these fields, so the order in which snapshots arrive changes which branch
 * later code takes.
 */
public class Purchase extends AppCompatActivity {
    FirebaseFirestore firestore;
    /**
     * All three registrations are removed in onDestroy. The administration listener created in
     * checkAdminAccess is not kept in any of them.
     */
    ListenerRegistration settingsListener, pricesListener, listListener;
    FirebaseRemoteConfig remoteConfig;
    private FirebaseFunctions functions;
    private FirebaseAuth auth;
    SharedPreferences prefs;

    String logTag = "Purchase";

    UiHelper uiHelper = new UiHelper();
    BillingProcessor billing;
    String skuId = "";
    AppEventsLogger analytics;
    LinearLayoutManager layoutManager;
    RecyclerView sectionList;

    PurchaseListAdapter adapter;
    Dialog progressDialog;
    /**
     * The market currency code that onCreate reads from preferences. It is matched against each
     * price document's "iso" field, and while it is empty, getLocalPrice, getAdjustedPrice and
     * getCurrencySymbol skip the price table.
     */
    String priceLocale;
    String supportEmail;
    /**
     * The items sent by createProfile when no bundle purchase is pending. loadPurchaseList only
     * ever adds items marked as included, and hasSelectedSection needs at least one of them with
     * isSection true before the purchase button proceeds.
     */
    List<Map<String, Object>> selectedItems = new ArrayList<>();
    /**
     * The rows shown by the adapter, rebuilt on every list snapshot. The list mixes header-only
     * maps (a single "header" key) with full item documents, so code that indexes it has to allow
     * for entries without purchaseId or price.
     */
    List<Map<String, Object>> purchaseItems;
    /**
     * The bundle payload that buildPurchaseList prepares and createProfile sends when paidAmount
     * is positive. The purchase button replaces it with an empty list so that a single-profile
     * purchase does not send a stale bundle.
     */
    List<Map<String, Object>> allPurchaseItems = new ArrayList<>();
    /**
     * The fields of the one price document whose "iso" equals priceLocale. Its keys are base
     * prices written as String.valueOf(float), such as "0.99", plus a "currency" entry, and the
     * map is empty when no document matches.
     */
    Map<String, Object> priceTable;
    /**
     * The purchase ids whose section discount has already been applied. A matching id makes
     * getSectionPrice use the stored "sectionDiscounts-<id>" value instead of the list price.
     */
    List<String> sectionDiscountIds;
    /**
     * The purchase ids that already have a discount notification scheduled. Its size caps new
     * offers and sets each offer's delay in scheduleSectionDiscounts.
     */
    List<String> scheduledDiscountIds;
    /**
     * Notification ids read back from storage. An id still present here means its offer has not
     * yet been applied, so the discount branches wait until the id no longer appears. onResume
     * reloads the list.
     */
    List<String> scheduledNotificationIds;
    /**
     * Copied from the settings document's "available" flag. When false, the purchase paths send a
     * support email request instead of starting billing, and updatePriceDisplay does nothing.
     */
    boolean isAvailable;

    //Views
    LinearLayout navigationBar, header;
    ImageButton backButton, minusButton, plusButton, minusEconomyButton, plusEconomyButton;
    TextView navigationTitle, headerTitle, totalTitle, total, perGuestTitle, guestsNumberTitle, guestsNumber, economyTitle, economy, emptyTextView;
    Button purchaseButton, faqButton, setGuestsButton;
    ProgressBar progressBar;
    RelativeLayout footer, footerShadow, guestsNumberLayout;
    ImageView emptyImageView;

    /**
     * The last total shown, after getAdjustedPrice has applied rounding and the market price. It
     * is divided by guestCount for the per-guest figure.
     */
    float displayedTotal = 0;
    /**
     * The base price before the market lookup. getAdjustedPrice rewrites it to a round number
     * minus 0.01, and refreshDiscounts can replace it with a stored tier price. A value of 0 or
     * less switches the screen to the free-profile flow.
     */
    float totalPrice = 0;
    /**
     * Set equal to the settings price on each settings snapshot. updatePriceDisplay raises
     * totalPrice back to this floor before drawing.
     */
    float minimumPrice = 0;
    /**
     * Set by buildPurchaseList to the chosen section price minus 0.01, and cleared by the purchase
     * button. When positive, it selects the bundle SKU, the bundle payload and the "paid" value
     * stored after the profile is created.
     */
    float paidAmount = 0;
    /**
     * The assumed price of one paper invitation and the range and step its plus and minus buttons
     * move through. updateEconomySteps rescales all four to the magnitude of the local price.
     */
    float economyAmount = 2, economyMin = 1, economyMax = 10, economyStep = 1;
    String errorDetails = "";
    /**
     * Starts at 50 and moves in steps of 10. The button guards keep it between 10 and 990, so the
     * per-guest division never sees zero.
     */
    float guestCount = 50;
    /**
     * profileAttempts limits the admin-listener retries, profileRetries the function-call retries,
     * and claimRetries the waits for a signed-in user. listenRetries and billingRetries are reset
     * before each purchase attempt and checked in checkBillingAndPurchase.
     */
    int profileAttempts = 0, profileRetries = 0, listenRetries = 0, billingRetries = 0, claimRetries = 0;
    int createAttempts = 0;
    /**
     * Stays 0 until the first price snapshot arrives, so refreshDiscounts does nothing while the
     * price table and currency are still unknown.
     */
    int discountStage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views before anything else, because the billing handler and the snapshot
        // listeners registered below write to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        auth = FirebaseAuth.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        prefs = getSharedPreferences("profile", MODE_PRIVATE);

        // The handler reacts to billing events. A successful purchase is consumed before
        // createProfile runs, so the same product can be bought again for another profile.
        billing = new BillingProcessor(Purchase.this, uiHelper.getAppKey(), uiHelper.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // createProfile runs only after the consume call reports success. If the consume
                // fails, no profile is requested.
                billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                            @Override
                            public void onPurchasesSuccess() {
                                createProfile();
                            }

                            @Override
                            public void onPurchasesError() {
                            }
                        }
                );
            }

            @Override
            public void onBillingError(int errorCode, final Throwable error) {
                // An error with a null Throwable is logged as a cancellation. Either way, the
                // purchase button leaves its loading state.
                uiHelper.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                if (error != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            uiHelper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), getBaseContext());
                        }
                    });
                    analytics.logEvent("purchaseError");
                } else {
                    analytics.logEvent("purchaseCanceled");
                }
            }

            @Override
            public void onBillingInitialized() {
                AppLog.debug(logTag, "onBillingInitialized: ");
                // Queries one fixed product only to learn the store currency for this account.
                billing.getPurchaseListingDetailsAsync("quinceanera.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                        // Reads index 0 without a size check, so an empty list would throw here
                        // rather than reach the null test.
                        SkuDetails sku = skuDetails.get(0);
                        if (sku != null) {
                            AppLog.debug(logTag, "sku: " + sku.currency);
                            // Only the preference changes here. onCreate reads it into
                            // priceLocale, so a newly learned currency affects pricing on the next
                            // launch of the screen.
                            prefs.edit().putString("priceLocale", sku.currency).apply();
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
            }
        });

        prefs.getString("eventNumber", "");
        scheduledDiscountIds = uiHelper.getStringList("scheduledDiscounts", getBaseContext());
        sectionDiscountIds = uiHelper.getStringList("sectionDiscounts", getBaseContext());
        scheduledNotificationIds = uiHelper.getStringList("scheduledNotifications", getBaseContext());

        uiHelper.applyHeaderStyle(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(uiHelper.localize("CREAR EVENTO", "CREATE EVENT", "CRIAR EVENTO", getBaseContext()));

        sectionList = findViewById(R.id.listView);
        sectionList.setHasFixedSize(false);
        sectionList.setVerticalScrollBarEnabled(false);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        sectionList.setLayoutManager(layoutManager);

        getWindow().setSoftInputMode(2);
        // Cached values let the support address and the market work before the first settings and
        // billing callbacks arrive.
        supportEmail = prefs.getString("supportEmail", "");
        priceLocale = prefs.getString("priceLocale", "");

        //Purchase settings document
        settingsListener = firestore.collection("purchase")
                .document("settings")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot value, FirebaseFirestoreException e) {
                        // Runs on every change to the settings document. Pricing state is reset
                        // here, so a later settings update can undo a tier discount that was
                        // applied earlier.
                        if (e == null && value != null) {
                            if (value.exists()) {
                                header.setVisibility(View.VISIBLE);
                                // The stored welcome text holds a literal backslash followed by n;
                                // replacing it turns each occurrence into a real line break.
                                headerTitle.setText(uiHelper.localize(value.get("welcomeEs").toString(), value.get("welcomeEn").toString(), value.get("welcomePt").toString(), getBaseContext()).replace(("\\n"), "\n"));
                                faqButton.setText(uiHelper.localize("Respuestas a las preguntas sobre la app", "Answers to questions about the app", "Dúvidas sobre o aplicativo", getBaseContext()));
                                faqButton.setVisibility(View.VISIBLE);

                                // "price" must hold a value that parses as a float; otherwise
                                // parseFloat throws inside the callback.
                                totalPrice = Float.parseFloat(value.get("price").toString());
                                // A positive remote-config "initialPrice" replaces the document
                                // price. A value of 0 or less keeps the document price.
                                if (remoteConfig.getDouble("initialPrice") > 0) {
                                    totalPrice = (float) remoteConfig.getDouble("initialPrice");
                                }
                                // The floor is taken before refreshDiscounts runs, so a lower tier
                                // price set there is raised back to this floor by the next
                                // updatePriceDisplay.
                                minimumPrice = totalPrice;

                                // Has no effect until the price listener has set discountStage to
                                // 1.
                                refreshDiscounts();

                                supportEmail = value.get("address").toString();
                                prefs.edit().putString("supportEmail", supportEmail).apply();

                                // The flag is read as text. Only the string "true", in any letter
                                // case, counts as available.
                                if (Boolean.parseBoolean(value.get("available").toString())) {
                                    isAvailable = true;

                                    footerShadow.setVisibility(View.VISIBLE);
                                    totalTitle.setVisibility(View.VISIBLE);
                                    total.setVisibility(View.VISIBLE);

                                    setGuestsButton.setVisibility(View.VISIBLE);
                                    updateActionButton();
                                    updatePriceDisplay();
                                } else {
                                    // The screen then works as a request form: the totals are
                                    // hidden, the caption shows the localized "not available"
                                    // text, and the button label says request.
                                    isAvailable = false;

                                    footerShadow.setVisibility(View.GONE);
                                    totalTitle.setVisibility(View.GONE);
                                    total.setVisibility(View.GONE);
                                    setGuestsButton.setVisibility(View.GONE);
                                    perGuestTitle.setText(uiHelper.localize(value.get("notAvailableEs").toString(), value.get("notAvailableEn").toString(), value.get("notAvailablePt").toString(), getBaseContext()));
                                    purchaseButton.setText(uiHelper.localize("SOLICITUD", "REQUEST", "SOLICITAÇÃO", getBaseContext()));
                                }
                            }
                        } else {
                            // A failed read hides the header and the footer shadow and shows the
                            // empty state, so no stale price stays on screen.
                            AppLog.error(logTag, "Listen failed.", e);
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, null, logTag, 1, "", getBaseContext());

                            header.setVisibility(View.GONE);
                            footerShadow.setVisibility(View.GONE);
                        }
                    }
                });

        // Prices are per market: each document in "prices" carries an "iso" code and a mapping
        // from base prices to local prices.
        pricesListener = firestore.collection("purchase").document("settings").collection("prices")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot products, FirebaseFirestoreException error) {
                        // The table is cleared before the error test, so after a failed read every
                        // lookup falls back to the base amount and to the "$" symbol.
                        priceTable = new HashMap<>();
                        if (error != null) {
                            AppLog.error(logTag, "Listen failed.", error);
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, null, logTag, 1, "", getBaseContext());
                        } else {
                            // When several documents share the same iso code, the one iterated
                            // last wins.
                            for (QueryDocumentSnapshot price : products) {
                                if (price.get("iso") != null && price.get("iso").toString().equals(priceLocale)) {
                                    priceTable = price.getData();
                                }
                            }
                            // From now on refreshDiscounts may schedule or apply discounts. The
                            // economy steps and the display are recomputed with the new table.
                            discountStage = 1;
                            refreshDiscounts();
                            updateEconomySteps();
                            updatePriceDisplay();
                        }
                    }
                });

        // The remaining steps start the list listener and a one-time colors read. Analytics is
        // created last, after the listeners are registered.
        loadPurchaseList();
        uiHelper.hideSystemUi(getWindow());
        // Caches the demo event's colors for the locale-chosen demo name.
        loadDesignColors();
        // Runs before any price snapshot, so the initial steps use the values available at that
        // point.
        updateEconomySteps();

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredPurchase");
    }

    @Override
    public void onDestroy() {
        // Each registration is removed only if it was made, and billing is released before the
        // activity's own teardown.
        if (settingsListener != null) {
            settingsListener.remove();
        }
        if (pricesListener != null) {
            pricesListener.remove();
        }
        if (listListener != null) {
            listListener.remove();
        }
        if (billing != null) {
            billing.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the scheduled notifications. An offer whose notification has left the list
        // while the screen was in the background can then be applied by the next refreshDiscounts.
        scheduledNotificationIds = uiHelper.getStringList("scheduledNotifications", getBaseContext());
    }

    /**
     * Applies or schedules discounts. A paid profile first gets a whole-price tier offer; free
     * flows, and paid flows whose tier price has been applied, go on to per-section offers.
     */
    public void refreshDiscounts() {
        // Only the price listener sets the stage, so a call made before prices arrive returns
        // without changes.
        if (discountStage == 1) {
            if (totalPrice > 0) {
                // A stored tier price of 0 means no tier offer exists yet. In that case one is
                // scheduled instead of applied.
                if (prefs.getFloat("discount-priceTier", 0) > 0) {
                    // The tier price is applied only after the "discount-priceTier" notification
                    // has left the stored list; before that, nothing changes.
                    if (!scheduledNotificationIds.contains("discount-priceTier")) {
                        totalPrice = prefs.getFloat("discount-priceTier", 0);
                        analytics.logEvent("discountApplyTotalPurchase");
                        scheduleSectionDiscounts();
                    }
                } else {
                    // Stores the tier price and schedules its notification. That method then
                    // continues with the section offers.
                    schedulePriceTierDiscount();
                }
            } else {
                // A free profile has no total to discount, so only the section offers are
                // considered.
                scheduleSectionDiscounts();
            }
        }
    }

    /**
     * Picks a discounted tier from the current total, stores it under "discount-priceTier", and
     * schedules a notification whose title shows a percentage and whose body shows the local
     * price. Example: a total of 4.99 stores 1.99 with 50% in the title, and 9.99 stores 1.99 with
     * 75%.
     */
    public void schedulePriceTierDiscount() {
        int discountPercentage = 75;
        float discountPrice = getLocalPrice(0.99f);
        // At 3.99 or more the tier is 1.99. The title shows 75% only when the total is above 7,
        // and 50% otherwise.
        if (totalPrice >= 3.99f) {
            prefs.edit().putFloat("discount-priceTier", 1.99f).apply();
            discountPrice = getLocalPrice(1.99f);

            if (!(totalPrice > 7)) {
                discountPercentage = 50;
            }
        } else if (totalPrice >= 1.99f) {
            prefs.edit().putFloat("discount-priceTier", 0.99f).apply();
            if (!(totalPrice >= 2.99f)) {
                discountPercentage = 50;
            }
        } else {
            discountPercentage = 50;
        }

        String title = uiHelper.localize("Rebajas", "Sale", "Saldos", getBaseContext()) + " " + discountPercentage + "%";
        String body;
        // Local prices of 10 or more are written without decimals, for example 45 rather than
        // 45.00. Smaller prices keep two decimals.
        if (discountPrice >= 10) {
            body = uiHelper.localize("Crea tu invitación por solo", "Create your invitation for just", "Crie seu convite por apenas", getBaseContext()) + " " + String.format(Locale.ENGLISH, "%.0f", discountPrice) + getCurrencySymbol();
        } else {
            body = uiHelper.localize("Crea tu invitación por solo", "Create your invitation for just", "Crie seu convite por apenas", getBaseContext()) + " " + String.format(Locale.ENGLISH, "%.2f", discountPrice) + getCurrencySymbol();
        }
        // The id "discount-priceTier" ties this notification to the check in refreshDiscounts.
        uiHelper.scheduleNotification(title, body, 3600, "discount-priceTier", getBaseContext());
        // Re-read so the check in refreshDiscounts sees the notification that was just scheduled.
        scheduledNotificationIds = uiHelper.getStringList("scheduledNotifications", getBaseContext());
        scheduleSectionDiscounts();
    }

    /**
     * Walks the list and, for each priced section, either applies an offer whose notification has
     * already left the list or schedules a new offer while capacity remains. Header rows have no
     * purchaseId, so getSectionPrice returns 0 for them and they are skipped.
     */
    public void scheduleSectionDiscounts() {
        if (purchaseItems != null) {
            for (int i = 0; i < purchaseItems.size(); i++) {
                // getSectionPrice already includes any applied discount, so the price of a section
                // that became free is 0 and that section is not processed again.
                if (getSectionPrice(i) > 0) {
                    float discountPercentage = 0;
                    float discountPrice = getLocalPrice(0.99f);
                    // The value stored as the discount becomes the section's new price. 0 makes a
                    // section under 2 free, and 1 is the new price of a section at 2 or more.
                    if (getSectionPrice(i) >= 2) {
                        discountPercentage = 1;
                    }

                    // Apply case: the offer was scheduled, it has not been applied yet, and the
                    // stored value is still the default of 100.
                    if (scheduledDiscountIds != null && scheduledDiscountIds.contains(purchaseItems.get(i).get("purchaseId").toString()) && !sectionDiscountIds.contains(purchaseItems.get(i).get("purchaseId").toString()) && prefs.getFloat("sectionDiscounts-" + purchaseItems.get(i).get("purchaseId").toString(), 100) == 100) {
                        // Waits until the notification has left the stored list before the
                        // discount takes effect.
                        if (!scheduledNotificationIds.contains("discount-" + purchaseItems.get(i).get("purchaseId").toString())) {
                            sectionDiscountIds.add(purchaseItems.get(i).get("purchaseId").toString());
                            prefs.edit().putFloat("sectionDiscounts-" + purchaseItems.get(i).get("purchaseId").toString(), discountPercentage).apply();
                            uiHelper.saveStringSet("sectionDiscounts", sectionDiscountIds, getBaseContext());
                            analytics.logEvent("discountApplyPurchase");
                        }
                    } else {
                        // Capacity rule: a free offer is scheduled only while no offer is
                        // scheduled yet, and a paid offer only while fewer than two are. At most
                        // two section offers can therefore be pending.
                        if ((discountPercentage == 0 && scheduledDiscountIds.size() < 1) || (discountPercentage > 0 && scheduledDiscountIds.size() < 2)) {
                            scheduledDiscountIds.add(purchaseItems.get(i).get("purchaseId").toString());
                            String title = uiHelper.localize("Descuentos y ofertas especiales", "Sales and special offers", "Descontos e ofertas especiais", getBaseContext());
                            String body;
                            if (discountPercentage == 0) {
                                body = uiHelper.localize("¡Sección \"" + purchaseItems.get(i).get("titleEs").toString() + "\" ahora gratis!", "Section \"" + purchaseItems.get(i).get("titleEn").toString() + "\" is for free now!", "Seção \"" + purchaseItems.get(i).get("titlePt").toString() + "\" agora grátis!", getBaseContext());
                            } else {
                                title = uiHelper.localize("¡Aprovecha el 50% de descuento!", "Sale! 50% off!", "Oferta especial! Desconto de 50%!", getBaseContext());
                                if (discountPrice >= 10) {
                                    body = uiHelper.localize("¡Sección \"" + purchaseItems.get(i).get("titleEs").toString() + "\" ahora solo por " + String.format(Locale.ENGLISH, "%.0f", discountPrice) + getCurrencySymbol() + " !", "Section \"" + purchaseItems.get(i).get("titleEn").toString() + "\" is " + String.format(Locale.ENGLISH, "%.0f", discountPrice) + getCurrencySymbol() + " only now!", "A seção \"" + purchaseItems.get(i).get("titlePt").toString() + "\" é agora por apenas " + String.format(Locale.ENGLISH, "%.0f", discountPrice) + getCurrencySymbol() + " !", getBaseContext());
                                } else {
                                    body = uiHelper.localize("¡Sección \"" + purchaseItems.get(i).get("titleEs").toString() + "\" ahora solo por " + String.format(Locale.ENGLISH, "%.2f", discountPrice) + getCurrencySymbol() + " !", "Section \"" + purchaseItems.get(i).get("titleEn").toString() + "\" is " + String.format(Locale.ENGLISH, "%.2f", discountPrice) + getCurrencySymbol() + " only now!", "A seção \"" + purchaseItems.get(i).get("titlePt").toString() + "\" é agora por apenas " + String.format(Locale.ENGLISH, "%.2f", discountPrice) + getCurrencySymbol() + " !", getBaseContext());
                                }
                            }

                            // The delay grows with the number of scheduled offers, counted after
                            // this id was added: the first gets 87000 and the second 174000.
                            int dueTime = 3600;
                            if (scheduledDiscountIds.size() > 0) {
                                dueTime = scheduledDiscountIds.size() * 87000;
                            }

                            // The id list is saved before the notification is scheduled, so a
                            // relaunch sees the offer even if scheduling is interrupted.
                            uiHelper.saveStringSet("scheduledDiscounts", scheduledDiscountIds, getBaseContext());
                            uiHelper.scheduleNotification(title, body, dueTime, "discount-" + purchaseItems.get(i).get("purchaseId").toString(), getBaseContext());
                            scheduledNotificationIds = uiHelper.getStringList("scheduledNotifications", getBaseContext());
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the function result once a user exists. It retries up to two times at 1000 ms
     * intervals while no user is signed in, and then ends in the error dialog.
     */
    public void handleProfileResult(final Task<HashMap<String, Object>> task) {
        // claimRetries is reset to 0 by createProfile before the first call, so each profile
        // request gets its own two waits.
        if (claimRetries < 2) {
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                // Forcing a token refresh means the ID token carries the current custom claims
                // before the next Firestore read.
                user.getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult tokenResult) {
                        // A result containing "error" is treated as a refused free profile. The
                        // loading state is cleared and no credentials are stored.
                        if (((HashMap) task.getResult()).containsKey("error")) {
                            uiHelper.clearFullscreen(getWindow());
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            uiHelper.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                            uiHelper.showErrorToast("No puedes crear más perfiles gratuitos", "You can't create free profiles anymore", "Você não pode mais criar perfis gratuitos", getBaseContext());
                            analytics.logEvent("purchaseFreeCorruption2");
                        } else {
                            AppLog.debug(logTag, "claims: " + tokenResult.getClaims());

                            // Stores the event number and both passwords from the result, so these
                            // keys must be present in any result without "error".
                            prefs.edit().putInt("userId", 2).apply();
                            prefs.edit().putString("eventNumber", ((HashMap) task.getResult()).get("eventNumber").toString()).apply();
                            uiHelper.saveString("adminPassword", ((HashMap) task.getResult()).get("adminPassword").toString(), getBaseContext());
                            uiHelper.saveString("guestPassword", ((HashMap) task.getResult()).get("guestPassword").toString(), getBaseContext());

                            // A bundle purchase stores its paid amount and marks "idPurchaseAll"
                            // as purchased. Otherwise the current totalPrice is stored, which is 0
                            // for a free profile.
                            if (paidAmount > 0) {
                                uiHelper.saveFloat("paid", paidAmount, getBaseContext());
                                List<String> purchasedIdList = new ArrayList<>();
                                purchasedIdList.add("idPurchaseAll");
                                uiHelper.saveStringSet("purchasedIds", purchasedIdList, getBaseContext());
                            } else {
                                uiHelper.saveFloat("paid", totalPrice, getBaseContext());
                            }
                            checkAdminAccess();
                            analytics.logEvent("purchaseCompleted");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        showErrorDialog(e);
                    }
                });
            } else {
                // No user yet, for example while an anonymous sign-in is still pending, so the
                // same task is retried after 1000 ms.
                claimRetries++;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        handleProfileResult(task);
                    }
                }, 1000);
            }
        } else {
            // Reached after two waits without a user; the error dialog shows "Exception - 0" as
            // its details.
            showErrorDialog(null);
        }
    }

    /**
     * Builds the payload, calls the "purchaseProfile" function and passes a successful result to
     * handleProfileResult. A failed call resets the account and calls this method again, at most
     * twice per purchase attempt, before the error dialog is shown.
     */
    public void createProfile() {
        // profileAttempts is reset so the admin-listener retries start over for this profile.
        createAttempts++;
        profileAttempts = 0;
        // A new dialog is created on each call. Only the latest one is kept in progressDialog to
        // be dismissed.
        progressDialog = new Dialog(this);
        uiHelper.setFullscreen(getWindow());
        uiHelper.showLoadingDialog("Creando tu perfil", "Creating your profile", "Criando seu perfil", progressDialog, getBaseContext());
        SharedPreferences storage = getSharedPreferences("common", 0);
        String language = storage.getString("language", "");

        Map<String, Object> details = new HashMap<>();
        // Math.round turns the float into a whole number for the function. For example, 2.99
        // becomes 3 and a free profile sends 0.
        if (paidAmount > 0) {
            details.put("paid", Math.round(paidAmount));
        } else {
            details.put("paid", Math.round(totalPrice));
        }
        // Missing market or language values are sent as "unknown" rather than omitted.
        if (priceLocale != null && priceLocale.length() > 0) {
            details.put("market", priceLocale);
        } else {
            details.put("market", "unknown");
        }
        if (language != null && language.length() > 0) {
            details.put("language", language);
        } else {
            details.put("language", "unknown");
        }

        Map<String, Object> data = new HashMap<>();
        data.put("details", details);
        if (paidAmount > 0 && (allPurchaseItems != null || allPurchaseItems.size() > 0)) {
            data.put("purchase", allPurchaseItems);
        } else {
            List<Map<String, Object>> groupedSections = new ArrayList<>();
            List<Map<String, Object>> otherSections = new ArrayList<>();
            AppLog.debug(logTag, "selectedList: " + selectedItems);
            // Copies only the listed fields of each selected item, so any other fields on the list
            // documents are not sent.
            for (int i = 0; i < selectedItems.size(); i++) {
                Map<String, Object> section = new HashMap<>();
                section.put("titleEs", selectedItems.get(i).get("titleEs"));
                section.put("titleEn", selectedItems.get(i).get("titleEn"));
                section.put("titlePt", selectedItems.get(i).get("titlePt"));
                section.put("storyboard", selectedItems.get(i).get("storyboard"));
                section.put("storyboardId", selectedItems.get(i).get("storyboardId"));
                section.put("download", selectedItems.get(i).get("download"));
                section.put("isSection", selectedItems.get(i).get("isSection"));
                section.put("icon", selectedItems.get(i).get("icon"));
                section.put("purchaseId", selectedItems.get(i).get("purchaseId"));

                section.put("title", "");
                // Sections are numbered in pairs: an even position gets size + 1 and an odd one
                // size + 100. The first four sections become 1, 101, 3 and 103. Items that are not
                // sections carry no number.
                if (selectedItems.get(i).get("isSection") != null && Boolean.parseBoolean(selectedItems.get(i).get("isSection").toString())) {
                    if ((groupedSections.size() % 2) == 0) {
                        section.put("number", (groupedSections.size() + 1));
                    } else {
                        section.put("number", (groupedSections.size() + 100));
                    }
                    groupedSections.add(section);
                } else {
                    otherSections.add(section);
                }
            }
            // Items that are not sections are placed after all sections, in their original order.
            if (otherSections.size() > 0) {
                groupedSections.addAll(otherSections);
            }
            data.put("purchase", groupedSections);
        }

        functions
                .getHttpsCallable("purchaseProfile")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // getResult throws when the call failed, which makes the continued task
                        // fail, so the failure reaches the complete listener below as an
                        // unsuccessful task.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(logTag, "!task: " + task.getException());
                            // resetAccountAndSignIn deletes the current user, signs in again and
                            // calls createProfile itself, so this retry repeats the whole call
                            // with a new anonymous account.
                            if (profileRetries < 2) {
                                profileRetries++;
                                resetAccountAndSignIn();
                            } else {
                                showErrorDialog(task.getException());
                            }
                        } else {
                            // Each successful call gives handleProfileResult a fresh budget of two
                            // waits for a user.
                            claimRetries = 0;
                            handleProfileResult(task);
                        }
                    }
                });
    }

    /**
     * Listens to the administration collection as a readiness test for the new profile. The first
     * successful snapshot closes the loading state, opens the next screen and finishes this
     * activity.
     */
    public void checkAdminAccess() {
        firestore.collection("administration")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        // Up to two errors are retried. Only PERMISSION_DENIED starts a retry,
                        // after a token refresh; other error codes are only logged until the limit
                        // is reached.
                        if (e != null) {
                            if (profileAttempts < 2) {
                                profileAttempts++;
                                AppLog.error(logTag, "Listen failed.", e);
                                if (e.getCode() != null) {
                                    // The refreshed token may carry the claims the read needs. The
                                    // listener is registered again whether or not the refresh
                                    // succeeds.
                                    if (e.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                        AppLog.debug(logTag, "permission denied");
                                        // auth.getCurrentUser() is not null-checked here, because
                                        // handleProfileResult only reaches this method with a
                                        // signed-in user.
                                        auth.getCurrentUser().getIdToken(true)
                                                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                                    @Override
                                                    public void onSuccess(GetTokenResult tokenResult) {
                                                        AppLog.debug(logTag, "claims: " + tokenResult.getClaims());
                                                        checkAdminAccess();
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                checkAdminAccess();
                                            }
                                        });
                                    }
                                }
                            } else {
                                showErrorDialog(e);
                            }
                        } else {
                            // Any successful snapshot counts, including an empty one.
                            uiHelper.clearFullscreen(getWindow());
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            uiHelper.openActivity("Menu", "Onboarding", Purchase.this);
                            finish();
                        }
                    }
                });
    }

    /**
     * Copies the demo event's menu, navbar and general colors into the "profile" preferences. Each
     * value is keyed as group + key + demo name, for example "menu" + key + "DemoEn".
     */
    public void loadDesignColors() {
        final String demoName = uiHelper.localize("DemoEs", "DemoEn", "DemoPt", getBaseContext());
        // The demo document is chosen by locale through localize, so each language caches its own
        // color set.
        firestore.collection("events").document("event" + demoName).collection("design").document("colors").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            try {
                                Map<String, Object> design = task.getResult().getData();
                                // All writes go through one editor, and apply runs only after
                                // every value has parsed. A single malformed value therefore
                                // discards the whole batch.
                                SharedPreferences.Editor editor = getSharedPreferences("profile", 0).edit();
                                if (design != null) {
                                    if (design.get("menu") != null) {
                                        Map<String, Object> colors = (Map<String, Object>) design.get("menu");
                                        for (String key : colors.keySet()) {
                                            // Each color entry must be numeric text, because
                                            // parseFloat throws on anything else.
                                            editor.putFloat("menu" + key + demoName, Float.parseFloat(colors.get(key).toString()));
                                        }
                                    }
                                    if (design.get("navbar") != null) {
                                        Map<String, Object> colors = (Map<String, Object>) design.get("navbar");
                                        for (String key : colors.keySet()) {
                                            editor.putFloat("navbar" + key + demoName, Float.parseFloat(colors.get(key).toString()));
                                        }
                                    }
                                    if (design.get("general") != null) {
                                        Map<String, Object> colors = (Map<String, Object>) design.get("general");
                                        for (String key : colors.keySet()) {
                                            editor.putFloat("general" + key + demoName, Float.parseFloat(colors.get(key).toString()));
                                        }
                                    }
                                    editor.apply();
                                }
                            } catch (Exception e) {
                                // Malformed color values are ignored
                            }
                        }
                    }
                });
    }

    /**
     * Shows a blocking dialog that offers to email support with the error details. It also clears
     * the fullscreen, progress and loading states left by the purchase chain.
     */
    public void showErrorDialog(Exception error) {
        // Does nothing while the window is not shown, so callbacks that arrive after the screen
        // has gone do not build a dialog.
        if (getWindow().getDecorView().isShown()) {
            uiHelper.clearFullscreen(getWindow());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            uiHelper.finishLoading(purchaseButton, progressBar, 76, 218, 100);
            // Functions errors are reported as code(details), other exceptions by their message,
            // and a null error as "Exception - 0". The result stays in errorDetails for the email.
            if (error != null) {
                if (error instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) error;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();
                    errorDetails = code + "(" + details + ")";
                } else {
                    errorDetails = String.valueOf(error.getMessage());
                }
            } else {
                errorDetails = "Exception - 0";
            }

            // setCancelable(false) leaves the user only the send button or the system back action
            // to close the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            alertDialogBuilder.setTitle(uiHelper.localize("Error", "Error", "Erro", getBaseContext()));
            alertDialogBuilder.setMessage(uiHelper.localize("Lamentablemente, se cometió un error al crear tu perfil. Por favor, envíanos un correo electrónico con los detalles.", "Unfortunately, there was an error while creating your profile. Please send us an email with details.", "Infelizmente ocorreu um erro ao criar seu perfil. Por favor, envie um email com os detalhes do erro.", getBaseContext()));
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton(uiHelper.localize("Enviar", "Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, uiHelper.localize("Error al crear el perfil (Android)", "Error while creating a profile (Android)", "Erro, criando perfil (Android)", getBaseContext()));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, uiHelper.localize("Por favor contáctame para resolver el error de la compra", "Please contact me to fix the purchasing error", "Entre em contato comigo para resolver um erro de compra", getBaseContext()) + "\n\n" + errorDetails);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, ""));
                    } catch (Exception error) {
                        error.printStackTrace();
                        uiHelper.showEmailError(getBaseContext());
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    //region ACTIONS
    public void updateEconomySteps() {
        // Resets to the smallest scale and then moves up by factors of ten. getAdjustedPrice
        // returns the local price of the rounded total, or of 0.99 when the total is 0 or less. A
        // local price of 45 gives a starting amount of 20 with step 10 in the range 10 to 100.
        economyAmount = 2;
        economyStep = 1;
        economyMax = 10;
        economyMin = 1;
        if (getAdjustedPrice(0.99f) >= 10) {
            economyAmount = 20;
            economyStep = 10;
            economyMax = 100;
            economyMin = 10;
            if (getAdjustedPrice(0.99f) >= 100) {
                economyAmount = 200;
                economyStep = 100;
                economyMax = 1000;
                economyMin = 100;
                if (getAdjustedPrice(0.99f) >= 1000) {
                    economyAmount = 2000;
                    economyStep = 1000;
                    economyMax = 10000;
                    economyMin = 1000;
                }
            }
        }
    }

    /**
     * Redraws the total, the per-guest caption and the economy amount, and ends by updating the
     * button label. Unavailable states are left untouched.
     */
    public void updatePriceDisplay() {
        if (isAvailable) {
            // Keeps a discounted total from falling below the settings price.
            if (totalPrice < minimumPrice) {
                totalPrice = minimumPrice;
            }
            // getAdjustedPrice also rewrites totalPrice. For example, 4.2 becomes 3.99 before the
            // market lookup.
            displayedTotal = getAdjustedPrice(totalPrice);
            // Example: a displayed total of 3.99 for 50 guests gives 0.0798, shown as "0.08".
            float perGuest = displayedTotal / guestCount;
            if (displayedTotal == 0) {
                total.setText(uiHelper.localize("GRATIS", "FREE", "GRÁTIS", getBaseContext()));
                perGuestTitle.setText(uiHelper.localize("Perfil gratuito", "Free profile", "Perfil gratuito", getBaseContext()));
            } else {
                if (displayedTotal >= 100) {
                    total.setText(String.format(Locale.ENGLISH, "%.0f", displayedTotal) + getCurrencySymbol());
                } else {
                    total.setText(String.format(Locale.ENGLISH, "%.2f", displayedTotal) + getCurrencySymbol());
                }
                // Below 10, the per-guest price keeps two decimals; from 10 upward it has none.
                String pricePin = String.format(Locale.ENGLISH, "%.2f", perGuest);
                // startingOption is the length of the price plus a one-character symbol: "0.08$"
                // gives 5, "25$" 3, "250$" 4, and "2500$" 5.
                int startingOption = 5;
                if (perGuest >= 10) {
                    pricePin = String.format(Locale.ENGLISH, "%.0f", perGuest);
                    startingOption = 3;
                    if (perGuest >= 100) {
                        startingOption = 4;

                        if (perGuest >= 1000) {
                            startingOption = 5;
                        }
                    }
                }

                String mainText;
                String savingText = "";
                int decimalCount = 0;
                // getSavings is recomputed for each use. A savings of 0 or less falls back to the
                // shorter caption without a savings figure.
                if (getSavings() > 0) {
                    mainText = uiHelper.localize("sólo " + pricePin + getCurrencySymbol() + " por invitado y ahorras hasta " + String.format(Locale.ENGLISH, "%.0f", getSavings()) + getCurrencySymbol() + "*", "only " + pricePin + getCurrencySymbol() + " per guest and save up to " + String.format(Locale.ENGLISH, "%.0f", getSavings()) + getCurrencySymbol() + "*", "apenas " + pricePin + getCurrencySymbol() + " por convidado e economize até " + String.format(Locale.ENGLISH, "%.0f", getSavings()) + getCurrencySymbol() + "*", getBaseContext());
                    // String.valueOf of the float adds ".0", for example "96.0$" with 5
                    // characters. That length later locates the savings amount at the end of the
                    // caption.
                    savingText = String.valueOf(getSavings()) + getCurrencySymbol();
                    decimalCount = savingText.length();
                } else {
                    mainText = uiHelper.localize("sólo " + pricePin + getCurrencySymbol() + " por invitado*", "only " + pricePin + getCurrencySymbol() + " per guest*", "apenas " + pricePin + getCurrencySymbol() + " por convidado*", getBaseContext());
                }

                String language = getSharedPreferences("common", 0).getString("language", "");
                Typeface regularFont = Typeface.createFromAsset(getAssets(), "regular.ttf");
                Typeface boldFont = Typeface.createFromAsset(getAssets(), "bold.ttf");
                SpannableStringBuilder caption = new SpannableStringBuilder(mainText);

                // Length of the leading word ("sólo"/"only" or "apenas") plus the following space
                int whiteSpace = 5;
                // The offset is 7 only for "pt", matching "apenas " plus its space. Every other
                // language uses 5.
                if (!language.equals("es") && language.equals("pt")) {
                    whiteSpace = 7;
                }

                // A multi-character symbol lengthens the bold range. With "R$" and a per-guest
                // price of "0.08", 5 becomes 6.
                if (getCurrencySymbol().length() > 1) {
                    startingOption = startingOption - 1 + getCurrencySymbol().length();
                }

                // Bold the per-guest price and, if shown, the savings amount at the end
                int endPins = startingOption + whiteSpace;
                // The spans split the caption into a regular lead word, the bold per-guest price
                // and a regular remainder.
                caption.setSpan(new StyledTypefaceSpan("", regularFont), 0, whiteSpace, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                caption.setSpan(new StyledTypefaceSpan("", boldFont), whiteSpace, endPins, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                caption.setSpan(new StyledTypefaceSpan("", regularFont), endPins, caption.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // With "...up to 96$*" and decimalCount 5, the span runs from length - 4 to length
                // - 1, which bolds "96$" and leaves the asterisk regular.
                if (decimalCount > 0) {
                    caption.setSpan(new StyledTypefaceSpan("", boldFont), caption.length() - decimalCount + 1, caption.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                perGuestTitle.setText(caption);
                // The economy amount is written without decimals.
                economy.setText(String.format(Locale.ENGLISH, "%.0f", economyAmount) + getCurrencySymbol());
            }
            // Also called when the total is 0, so the button switches between the purchase and
            // create labels.
            updateActionButton();
        }
    }
    //endregion

    public float getLocalPrice(float amount) {
        // Returns the market price for a base amount, looked up by its String.valueOf text, so
        // 0.99f uses key "0.99". The base amount comes back unchanged when there is no locale, the
        // table is empty or the key is missing.
        if (priceLocale.length() > 0) {
            if (priceTable != null && priceTable.size() > 0) {
                if (priceTable.get(String.valueOf(amount)) != null) {
                    amount = Float.parseFloat(priceTable.get(String.valueOf(amount)).toString());
                }
            }
        }
        return amount;
    }

    /**
     * Unlike getLocalPrice, this ignores the argument whenever totalPrice is positive. It rounds
     * totalPrice to the nearest whole number, subtracts 0.01 and stores the result back into
     * totalPrice: 3.99 stays 3.99 and 4.6 becomes 4.99.
     */
    public float getAdjustedPrice(float amount) {
        if (totalPrice > 0) {
            amount = (Math.round(totalPrice)) - 0.01f;
            totalPrice = amount;
        }

        // The market lookup then uses the rounded amount as its key, so the table needs entries
        // such as "3.99".
        if (priceLocale.length() > 0) {
            if (priceTable != null && priceTable.size() > 0) {
                if (priceTable.get(String.valueOf(amount)) != null) {
                    amount = Float.parseFloat(priceTable.get(String.valueOf(amount)).toString());
                }
            }
        }
        return amount;
    }

    /**
     * Resolves a row's price in this order: an applied section discount, then a positive
     * remote-config value under the purchase id, then the document's "price". Rows without a
     * purchaseId return 0.
     */
    public float getSectionPrice(int index) {
        float discountedPrice = 0;
        if (purchaseItems.get(index).get("purchaseId") != null) {
            // The stored discount is used only while its value differs from the default of 100. A
            // stored 0 therefore makes the section free.
            if (sectionDiscountIds.contains(purchaseItems.get(index).get("purchaseId").toString()) && prefs.getFloat("sectionDiscounts-" + purchaseItems.get(index).get("purchaseId").toString(), 100) != 100) {
                discountedPrice = prefs.getFloat("sectionDiscounts-" + purchaseItems.get(index).get("purchaseId").toString(), 100);
            } else if (remoteConfig.getDouble(purchaseItems.get(index).get("purchaseId").toString()) > 0) {
                discountedPrice = (float) remoteConfig.getDouble(purchaseItems.get(index).get("purchaseId").toString());
            } else {
                // Only the document's "price" is read here; its text must parse as a float.
                discountedPrice = Float.parseFloat(purchaseItems.get(index).get("price").toString());
            }
        }
        return discountedPrice;
    }

    /**
     * Remote config key "<id>Included"; true pre-selects the item in loadPurchaseList even if the
     * document is not marked as included.
     */
    public boolean isIncluded(String id) {
        return remoteConfig.getBoolean(id + "Included");
    }

    /**
     * Example: 2 per invitation for 50 guests is 100, minus the rounded adjusted total of 3.99,
     * which is 4, gives 96. getAdjustedPrice also rewrites totalPrice when called here.
     */
    public float getSavings() {
        return Math.round(economyAmount * guestCount - Math.round(getAdjustedPrice(totalPrice)));
    }

    /**
     * The guest calculator button is hidden for free profiles, since there is no price to compare
     * against.
     */
    public void updateActionButton() {
        if (totalPrice > 0) {
            purchaseButton.setText(uiHelper.localize("COMPRAR", "PURCHASE", "COMPRAR", getBaseContext()));
            setGuestsButton.setVisibility(View.VISIBLE);
        } else {
            purchaseButton.setText(uiHelper.localize("CREAR", "CREATE", "CRIAR", getBaseContext()));
            setGuestsButton.setVisibility(View.GONE);
        }
    }

    // Named apart from the framework's hidden Context.getUserId(), which returns an int.
    public String getSignedInUserId() {
        // Returns an empty string when nobody is signed in; callers treat a length above 10 as a
        // signed-in user.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        String userId = "";
        if (currentUser != null) {
            userId = currentUser.getUid();
        }
        return userId;
    }

    /**
     * Prepares a bundle purchase priced from one list row. Every purchasable item plus an
     * "idPurchaseAll" marker goes into allPurchaseItems, and then billing starts. When purchases
     * are unavailable, a support email request is sent instead.
     */
    public void buildPurchaseList(int index) {
        profileRetries = 0;
        if (isAvailable) {
            listenRetries = 0;
            billingRetries = 0;
            // Example: a row priced 3 gives 2.99, which checkBillingAndPurchase turns into SKU
            // "quinceanera.2.99".
            paidAmount = getSectionPrice(index) - 0.01f;

            List<Map<String, Object>> groupedSections = new ArrayList<>();
            List<Map<String, Object>> otherSections = new ArrayList<>();
            allPurchaseItems = new ArrayList<>();
            for (int i = 0; i < purchaseItems.size(); i++) {
                // Skips discount rows and group headers, so only real items go into the bundle.
                if ((purchaseItems.get(i).get("isDiscount") == null || !Boolean.parseBoolean(purchaseItems.get(i).get("isDiscount").toString())) && purchaseItems.get(i).get("header") == null) {
                    Map<String, Object> section = new HashMap<>();
                    section.put("titleEs", purchaseItems.get(i).get("titleEs"));
                    section.put("titleEn", purchaseItems.get(i).get("titleEn"));
                    section.put("titlePt", purchaseItems.get(i).get("titlePt"));
                    section.put("storyboard", purchaseItems.get(i).get("storyboard"));
                    section.put("storyboardId", purchaseItems.get(i).get("storyboardId"));
                    section.put("download", purchaseItems.get(i).get("download"));
                    section.put("isSection", purchaseItems.get(i).get("isSection"));
                    section.put("icon", purchaseItems.get(i).get("icon"));
                    section.put("purchaseId", purchaseItems.get(i).get("purchaseId"));

                    section.put("title", "");
                    if (purchaseItems.get(i).get("isSection") != null && Boolean.parseBoolean(purchaseItems.get(i).get("isSection").toString())) {
                        if ((groupedSections.size() % 2) == 0) {
                            section.put("number", (groupedSections.size() + 1));
                        } else {
                            section.put("number", (groupedSections.size() + 100));
                        }
                        groupedSections.add(section);
                    } else {
                        otherSections.add(section);
                    }
                }
            }
            if (otherSections.size() > 0) {
                groupedSections.addAll(otherSections);
            }

            // The final marker entry carries only an id and a "download" value and is placed after
            // all numbered sections.
            Map<String, Object> section = new HashMap<>();
            section.put("purchaseId", "idPurchaseAll");
            section.put("download", "nothing");
            groupedSections.add(section);

            allPurchaseItems.addAll(groupedSections);
            // paidAmount and allPurchaseItems are set above before billing starts, so the bundle
            // SKU is chosen.
            checkBillingAndPurchase();
        } else {
            // The same request email as the purchase button, sent when purchases are marked
            // unavailable.
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, uiHelper.localize("Solicitud", "Request", "Solicitação", getBaseContext()));
                sendIntent.putExtra(Intent.EXTRA_TEXT, uiHelper.localize("Por favor infórmame cuando esté disponible la compra de la app", "Please let me know when the in-app purchase becomes available", "Por favor avisem quando uma compra in-app ficará disponível", getBaseContext()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, ""));
            } catch (Exception error) {
                error.printStackTrace();
                uiHelper.showEmailError(getBaseContext());
            }
        }
    }

    /**
     * Starts the Play purchase once billing is ready and a user with an id longer than 10
     * characters exists. Otherwise it polls itself through delayed Handler calls, first waiting
     * and then forcing a sign-in or a billing re-initialisation.
     */
    public void checkBillingAndPurchase() {
        AppLog.debug(logTag, "checkApp: " + uiHelper.isEnabled(getBaseContext()));
        // If isEnabled fails, the purchase stops with a code 400 message and the loading state is
        // never started.
        if (uiHelper.isEnabled(getBaseContext())) {
            uiHelper.startLoading(purchaseButton, progressBar, 76, 218, 100);
            // A purchase needs an initialised billing client. The branches below only schedule
            // retries.
            if (billing.isInitialized()) {
                // The SKU is formed from the price with two decimals, so every price needs a
                // matching store product.
                if (getSignedInUserId().length() > 10) {
                    if (paidAmount > 0 && allPurchaseItems != null) {
                        // A bundle uses paidAmount, and a single profile uses totalPrice. For
                        // example, 3.99 becomes "quinceanera.3.99".
                        skuId = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", paidAmount);
                        analytics.logEvent("purchaseAllStart");
                    } else {
                        skuId = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", totalPrice);
                        analytics.logEvent("purchaseStart");
                    }
                    billing.purchase(this, skuId);
                } else {
                    // The first tier signs in anonymously and checks again after 500 ms. The
                    // second tier deletes and recreates the account and checks again after 1000
                    // ms. That reset also calls createProfile.
                    if (billingRetries < 2) {
                        signInAnonymously();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                checkBillingAndPurchase();
                            }
                        }, 500);
                    } else if (billingRetries < 4) {
                        resetAccountAndSignIn();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                checkBillingAndPurchase();
                            }
                        }, 1000);
                    } else {
                        uiHelper.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                        uiHelper.showErrorToast("No hay conexión a Internet, o está actualizada la versión no oficial de la app", "Bad network connection or you have an unofficial application version", "Conexão ruim ou foi instalada uma versão não oficial do aplicativo", getBaseContext());
                    }
                }
            } else {
                // The first tier waits 500 ms for initialisation. The second tier calls initialize
                // again and checks after 1000 ms, and beyond that the user is told Play is
                // unreachable.
                if (listenRetries < 2) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            checkBillingAndPurchase();
                        }
                    }, 500);
                } else if (listenRetries < 4) {
                    billing.initialize();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            checkBillingAndPurchase();
                        }
                    }, 1000);
                } else {
                    uiHelper.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                    uiHelper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Erro: Google Play", getBaseContext());
                }
            }
        } else {
            // Reached when isEnabled fails; the loading state was never started, so nothing needs
            // clearing.
            analytics.logEvent("purchaseCorruption");
            uiHelper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", getBaseContext());
        }
    }

    /**
     * Starts an anonymous sign-in without waiting for it. Callers re-check the user after a fixed
     * delay.
     */
    public void signInAnonymously() {
        auth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = auth.getCurrentUser();
                            AppLog.info(logTag, "userid: " + user.getUid());
                        } else {
                            Exception details = task.getException();
                            AppLog.error(logTag, "signInAnonymously:failure", details);
                        }
                    }
                });
    }

    /**
     * Signs out, deletes the previous user when there was one, signs in anonymously and always
     * calls createProfile afterwards, even if the delete or the sign-in failed.
     */
    public void resetAccountAndSignIn() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // The user is captured before signOut because getCurrentUser returns null afterwards.
        auth.signOut();
        if (currentUser != null) {
            currentUser.delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                AppLog.info(logTag, "User account deleted.");
                            }
                            auth.signInAnonymously()
                                    .addOnCompleteListener(Purchase.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                FirebaseUser user = auth.getCurrentUser();
                                                AppLog.info(logTag, "userid: " + user.getUid());
                                            } else {
                                                Exception details = task.getException();
                                                AppLog.error(logTag, "signInAnonymously:failure", details);
                                            }
                                            createProfile();
                                        }
                                    });
                        }
                    });
        } else {
            auth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseUser user = auth.getCurrentUser();
                                AppLog.info(logTag, "userid: " + user.getUid());
                            } else {
                                Exception details = task.getException();
                                AppLog.error(logTag, "signInAnonymously:failure", details);
                            }
                            createProfile();
                        }
                    });
        }
    }

    /**
     * True as soon as one selected item has isSection set to true; items that are not sections
     * alone do not count.
     */
    public boolean hasSelectedSection() {
        if (selectedItems != null && selectedItems.size() > 0) {
            for (int j = 0; j < selectedItems.size(); j++) {
                if (selectedItems.get(j).get("isSection") != null && Boolean.parseBoolean(selectedItems.get(j).get("isSection").toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "$" is the fallback whenever there is no locale or no matching price table. A matched table
     * must contain "currency", or toString throws.
     */
    public String getCurrencySymbol() {
        String currencySymbol = "$";
        if (priceLocale.length() > 0) {
            if (priceTable != null && priceTable.size() > 0) {
                currencySymbol = priceTable.get("currency").toString();
            }
        }
        return currencySymbol;
    }

    /**
     * Rebuilds the displayed list on every snapshot of the ordered "list" collection. Items must
     * be available and not switched off by remote config, group headers are inserted, included
     * items are pre-selected, discounts are refreshed, and the adapter is created or updated.
     */
    public void loadPurchaseList() {
        listListener = firestore.collection("purchase")
                .document("settings").collection("list")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        // A new list object is assigned before any check, so on an error the rows
                        // drawn next are empty.
                        purchaseItems = new ArrayList<>();
                        if (error != null || value == null) {
                            AppLog.error(logTag, "Listen failed.", error);
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, null, logTag, 1, "", getBaseContext());
                        } else {
                            for (int i = 0; i < value.size(); i++) {
                                DocumentSnapshot document = (DocumentSnapshot) value.getDocuments().get(i);
                                // Both gates apply: the document flag must parse as true, and the
                                // remote-config value "<purchaseId>Available" must not equal
                                // "notAvailable".
                                if (document.get("available") != null && Boolean.parseBoolean(document.get("available").toString())) {
                                    // Each available document must have a purchaseId, since its
                                    // toString is used to build the key.
                                    if (!remoteConfig.getString(document.get("purchaseId").toString() + "Available").equals("notAvailable")) {
                                        // Insert a group header before the first item and whenever the group changes
                                        if (i == 0 || (purchaseItems != null && purchaseItems.size() > 1 && (document.get("group") != null && !document.get("group").toString().equals(((DocumentSnapshot) value.getDocuments().get(i - 1)).get("group")
                                                .toString())))) {
                                            Map<String, Object> items = new HashMap();
                                            if (i == 0) {
                                                if (document.get("group") != null) {
                                                    items.put("header", document.get("group").toString());
                                                    purchaseItems.add(items);
                                                }
                                            } else {
                                                items.put("header", document.get("group").toString());
                                                purchaseItems.add(items);
                                            }
                                        }

                                        // The document's data map is added after its header, so a
                                        // header row always comes before the first item of its
                                        // group.
                                        purchaseItems.add(document.getData());

                                        // An item counts as included when its document says so or
                                        // when remote config "<id>Included" is true.
                                        if ((document.get("included") != null && Boolean.parseBoolean(document.get("included").toString())) || isIncluded(document.get("purchaseId").toString())) {
                                            // Map equality compares entries, so a fresh getData
                                            // copy with the same content is not added a second
                                            // time when the next snapshot arrives.
                                            if (!selectedItems.contains(document.getData())) {
                                                selectedItems.add(document.getData());
                                            }
                                        }
                                    }
                                }
                            }

                            refreshDiscounts();

                            // The adapter is created once and then refreshed with each new list,
                            // so the RecyclerView keeps the same adapter instance.
                            if (adapter == null) {
                                adapter = new PurchaseListAdapter(Purchase.this, purchaseItems);
                                try {
                                    sectionList.setAdapter(adapter);
                                } catch (Exception e) {
                                    AppLog.debug(logTag, "exception");
                                    e.printStackTrace();
                                }
                            } else {
                                adapter.updateItems(purchaseItems);
                            }

                            // An empty list after filtering shows the empty state with type 0,
                            // which differs from the type 1 used for read errors.
                            if (purchaseItems != null && purchaseItems.size() > 0) {
                                uiHelper.hideEmptyState(emptyImageView, emptyTextView, null);
                            } else {
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, null, logTag, 0, "", getBaseContext());
                            }
                        }
                    }
                });
    }

    /**
     * Finds the views, attaches every click handler, applies fonts and sets the initial texts.
     * onCreate calls it before any listener can touch these views.
     */
    public void bindViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaving clears the stored event number and sets userId to 0 before closing.
                prefs.edit().putString("eventNumber", "").apply();
                prefs.edit().putInt("userId", 0).apply();
                finish();
            }
        });

        header = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);

        faqButton = findViewById(R.id.faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stores "q&a" under "faq" before the FAQ screen opens.
                prefs.edit().putString("faq", "q&a").apply();
                analytics.logEvent("readFAQ");
                uiHelper.openActivity("Other", "Faq", Purchase.this);
            }
        });

        footerShadow = findViewById(R.id.footerShadow);
        footer = findViewById(R.id.footer);
        totalTitle = findViewById(R.id.totalTitle);
        total = findViewById(R.id.total);
        perGuestTitle = findViewById(R.id.perGuestTitle);

        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clears bundle state from any earlier bundle attempt, so this button always buys
                // or creates a single profile.
                profileRetries = 0;
                paidAmount = 0;
                allPurchaseItems = new ArrayList<>();
                // At least one selected section is needed before anything is bought or created.
                if (hasSelectedSection()) {
                    if (isAvailable) {
                        listenRetries = 0;
                        billingRetries = 0;
                        // A positive total goes through Play billing; 0 or less takes the
                        // free-profile path.
                        if (totalPrice > 0) {
                            checkBillingAndPurchase();
                        } else {
                            AppLog.debug(logTag, "Free purchase");
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            SharedPreferences sharedPreferences = getSharedPreferences("common", 0);
                            String createdUserId = sharedPreferences.getString("freeProfileCreated", "");
                            // Blocked whenever "freeProfileCreated" holds any non-empty value, so
                            // one free profile is allowed per app install.
                            if ((user != null && createdUserId.equals(user.getUid())) || (createdUserId.length() > 0)) {
                                uiHelper.showErrorToast("No puedes crear más perfiles gratuitos", "You can't create free profiles anymore", "Você não pode mais criar perfis gratuitos", getBaseContext());
                                analytics.logEvent("purchaseFreeCorruption");
                                AppLog.debug(logTag, "Free purchase corruption");
                            } else {
                                // Without a signed-in user, an anonymous sign-in starts and
                                // createProfile runs after a fixed 1000 ms. handleProfileResult
                                // then waits again if the user is still missing.
                                if (getSignedInUserId().length() > 10) {
                                    createProfile();
                                } else {
                                    signInAnonymously();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            createProfile();
                                        }
                                    }, 1000);
                                }
                                // The marker is written right away, before the profile call
                                // completes. A failed creation still blocks later free attempts.
                                if (user != null) {
                                    sharedPreferences.edit().putString("freeProfileCreated", user.getUid()).apply();
                                } else {
                                    sharedPreferences.edit().putString("freeProfileCreated", "created").apply();
                                }
                                analytics.logEvent("purchaseFree");
                                AppLog.debug(logTag, "Free purchase create");
                            }
                        }
                    } else {
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, uiHelper.localize("Solicitud", "Request", "Solicitação", getBaseContext()));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, uiHelper.localize("Por favor infórmame cuando esté disponible la compra de la app", "Please let me know when the in-app purchase becomes available", "Por favor avisem quando uma compra in-app ficará disponível", getBaseContext()));
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, ""));
                        } catch (Exception error) {
                            error.printStackTrace();
                            uiHelper.showEmailError(getBaseContext());
                        }
                    }
                } else {
                    uiHelper.showWarningToast("No has seleccionado ninguna sección para incluir en tu perfil", "You have not selected any sections to include in your profile", "Você não selecionou nenhuma seção para ser incluída em seu perfil", getBaseContext());
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.purchasePB);

        setGuestsButton = findViewById(R.id.setGuestsButton);
        setGuestsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Toggles the guest calculator and switches the button text between calculate and
                // save.
                if (guestsNumberLayout.getVisibility() == View.VISIBLE) {
                    guestsNumberLayout.setVisibility(View.GONE);
                    setGuestsButton.setText(uiHelper.localize("*Calcula cuánto ahorras", "*Calculate savings", "*Calcular o quanto você economizará", getBaseContext()));
                } else {
                    guestsNumberLayout.setVisibility(View.VISIBLE);
                    setGuestsButton.setText(uiHelper.localize("Guardar el número de invitados y el precio", "Save the number of guests and price", "Salvar o número de convidados e preço", getBaseContext()));
                    analytics.logEvent("calculateSavings");
                }
            }
        });

        guestsNumberLayout = findViewById(R.id.guestsNumberLayout);
        guestsNumberTitle = findViewById(R.id.guestsNumberTitle);

        minusButton = findViewById(R.id.minusButton);
        guestsNumber = findViewById(R.id.guestsNumber);
        plusButton = findViewById(R.id.plusButton);
        minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Steps down by 10 only from 20 upward, so the count never drops below 10.
                if (guestCount >= 20) {
                    guestCount = guestCount - 10;
                    guestsNumber.setText(String.valueOf((int) guestCount));
                    updatePriceDisplay();
                }
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Steps up by 10 only up to 980, so the count tops out at 990.
                if (guestCount <= 980) {
                    guestCount = guestCount + 10;
                    guestsNumber.setText(String.valueOf((int) guestCount));
                    updatePriceDisplay();
                }
            }
        });

        economyTitle = findViewById(R.id.economyTitle);

        minusEconomyButton = findViewById(R.id.minusEconomyButton);
        economy = findViewById(R.id.economy);
        plusEconomyButton = findViewById(R.id.plusEconomyButton);
        minusEconomyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moves within the range set by updateEconomySteps. A value outside the range
                // after rescaling can only move back toward it.
                if (economyAmount > economyMin) {
                    economyAmount = economyAmount - economyStep;
                    updatePriceDisplay();
                }
            }
        });
        plusEconomyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Upper bound of the economy amount.
                if (economyAmount < economyMax) {
                    economyAmount = economyAmount + economyStep;
                    updatePriceDisplay();
                }
            }
        });

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        uiHelper.applyFont(headerTitle, "regular", getBaseContext());
        uiHelper.applyFont(faqButton, "demi", getBaseContext());
        uiHelper.applyFont(totalTitle, "regular", getBaseContext());
        uiHelper.applyFont(total, "demi", getBaseContext());
        uiHelper.applyFont(perGuestTitle, "regular", getBaseContext());

        uiHelper.applyFont(purchaseButton, "bold", getBaseContext());
        uiHelper.applyFont(setGuestsButton, "demi", getBaseContext());

        uiHelper.applyFont(guestsNumberTitle, "regular", getBaseContext());
        uiHelper.applyFont(guestsNumber, "demi", getBaseContext());

        uiHelper.applyFont(economyTitle, "regular", getBaseContext());
        uiHelper.applyFont(economy, "demi", getBaseContext());

        uiHelper.styleButtonWithColor(purchaseButton, 76, 218, 100);

        navigationTitle.setText(uiHelper.localize("COMPRAR", "PURCHASE", "COMPRAR", getBaseContext()));
        totalTitle.setText(uiHelper.localize("Total", "Total", "Total", getBaseContext()));
        setGuestsButton.setText(uiHelper.localize("*Calcula cuánto ahorras", "*Calculate savings", "*Calcular o quanto você economizará", getBaseContext()));
        guestsNumberTitle.setText(uiHelper.localize("Número de invitados", "Number of guests", "Número de convidados", getBaseContext()));
        economyTitle.setText(uiHelper.localize("Precio por invitación impresa", "Paper invitation price", "Preço do convite de papel", getBaseContext()));
    }
}
