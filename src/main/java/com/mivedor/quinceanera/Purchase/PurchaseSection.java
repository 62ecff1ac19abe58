/*
 * Shows the profile sections that are still for sale, lets the user buy one with coins or through
 * Google Play billing, and records the purchase through Firebase callable functions. onCreate sets
 * up the views, the billing client and Firestore listeners for support settings, localized prices
 * and the section list. onResume calls loadPurchases, which refreshes the owned ids and the coin
 * balance and then restarts listenForSections. That listener rebuilds the list and runs the
 * discount logic. Both payment paths end in addSection, which calls loadPurchases again so the
 * bought section drops out of the list. The methods share the purchases list, purchasedIds,
 * prices, coins, priceLocale and the "profile" preferences, where discounted prices are stored
 * under "sectionDiscounts-" plus purchaseId plus eventNumber.
 */
package com.mivedor.quinceanera.Purchase;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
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
import com.google.android.gms.tasks.Task;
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
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * onPurchaseClicked, openSection and getPrice are public but are not called from inside this
 * class, so they are entry points for other code such as the adapter, which is handed this
 * activity.
 */
public class PurchaseSection extends AppCompatActivity {
    String TAG = "PurchaseSection";

    //layout
    RecyclerView recyclerView;
    PurchaseAdapter purchaseAdapter;
    LinearLayoutManager layoutManager;
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle,balanceTitle, balance, rateTitle, menuEditTitle;
    Button earnCoinsButton, menuEditButton;
    ImageView emptyImageView;
    TextView emptyTextView;
    RelativeLayout menuEditLayout;
    ProgressBar balanceProgress;

    FirebaseRemoteConfig remoteConfig;

    FirebaseFirestore firestore;
    ListenerRegistration settingsListener, pricesListener, sectionsListener;
    private FirebaseFunctions functions;
    SharedPreferences profilePrefs;

    UiHelper utils = new UiHelper();
    /**
     * eventNumber is the event the purchases are made for; openSection swaps it for a demo event
     * and onResume swaps it back. priceLocale is the store currency code, matched against each
     * price document's "iso" field. errorDetails is the text that showPurchaseError puts into the
     * support email.
     */
    String eventNumber, priceLocale, supportEmail, errorDetails;
    /**
     * Holds the data maps of the section documents still for sale, in listener order; getPrice,
     * applyDiscount and the purchase methods index into it by position.
     */
    List<Map<String, Object>> purchases;
    /**
     * purchasedIds are the owned purchaseIds from getPurchases. discountedIds are ids whose
     * discount has already been stored. scheduledDiscountIds are ids with a sale notification
     * scheduled, at most two. scheduledNotificationIds is read back from storage and holds entries
     * of the form "sale-" plus purchaseId.
     */
    List<String> purchasedIds, discountedIds, scheduledDiscountIds, scheduledNotificationIds;
    /**
     * prices is the data of the price document for the current currency: keys such as "0.99" map
     * to the local amount, and "currency" holds the symbol. selectedPurchase is the row last
     * clicked; the billing callback passes it to addSection once the payment is consumed.
     */
    Map<String, Object> prices, selectedPurchase = new HashMap<>();
    AppEventsLogger analytics;
    /**
     * coins is the balance, where 100 coins cover one unit of price. connectionRetries counts the
     * delayed retries purchaseWithMoney makes while billing is not ready, up to two.
     */
    int coins, connectionRetries = 0;
    BillingProcessor billingClient;

    /**
     * Must run after setContentView, because it looks up every view in the purchasesection layout.
     * The back button finishes the activity, "Earn coins" opens the Rewards screen and "Add" opens
     * MenuEdit. It then applies fonts and sets the texts, each given to utils.localize in Spanish,
     * English and Portuguese order.
     */
    public void initViews() {
        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        balanceTitle = (TextView) findViewById(R.id.balanceTitle);
        balance = (TextView) findViewById(R.id.balance);
        balanceProgress = (ProgressBar) findViewById(R.id.balancePB);
        rateTitle = (TextView) findViewById(R.id.rateTitle);
        earnCoinsButton = (Button) findViewById(R.id.earnCoinsButton);
        earnCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.openActivity("Rewards", "Rewards", PurchaseSection.this);
            }
        });
        menuEditLayout = (RelativeLayout) findViewById(R.id.menuEditLayout);
        menuEditTitle = (TextView) findViewById(R.id.menuEditTitle);
        menuEditButton = (Button) findViewById(R.id.menuEditButton);
        menuEditButton.setText(utils.localize("AÑADIR","ADD","ADICIONAR", getBaseContext()));
        menuEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.openActivity("Menu", "MenuEdit", PurchaseSection.this);
            }
        });
        emptyImageView = (ImageView) findViewById(R.id.emptyImageView);
        emptyTextView = (TextView) findViewById(R.id.emptyTextView);

        utils.styleButtonWithColor(menuEditButton, 76,218,100);

        utils.applyFont(headerTitle, "regular", getBaseContext());
        utils.applyFont(balanceTitle, "regular", getBaseContext());
        utils.applyFont(balance, "demi", getBaseContext());
        utils.applyFont(rateTitle, "regular", getBaseContext());
        utils.applyFont(earnCoinsButton, "bold", getBaseContext());
        utils.applyFont(menuEditTitle, "regular", getBaseContext());
        utils.applyFont(menuEditButton, "bold", getBaseContext());

        // Tints the balance spinner with the same green (76, 218, 100) that styles the Add button.
        balanceProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255,76,218,100), PorterDuff.Mode.MULTIPLY);
        headerTitle.setText(utils.localize("Aquí puedes comprar las secciones para tu perfil. Si tienes suficientes monedas, puedes pagar tu compra con ellas. Haz clic en Comprar y elige la opción de pago.","Here you can buy sections for your profile. If you have enough coins, you can pay your purchase using them. Just click Purchase and decide on one of the payment options.","Aqui você pode comprar seções para o seu perfil. Se você tiver moedas suficientes, poderá utilizá-las para pagar sua compra. Basta clicar em Comprar e escolher uma das opções de pagamento.", getBaseContext()));
        balanceTitle.setText(utils.localize("Tu saldo","Your balance","Seu saldo", getBaseContext()));
        earnCoinsButton.setText(utils.localize("Ganar monedas","Earn coins","Ganhar moedas", getBaseContext()));
        menuEditTitle.setText(utils.localize("Puedes añadir a tu perfil todas las secciones compradas en Administración - Configuración de menú pulsando el botón Añadir","You can add all purchased sections to your profile in the Administration - Menu settings by clicking on the Add button","Você pode adicionar todas as seções adquiridas ao seu perfil na seção Gerenciamento - Configuração do menu, clicando no botão Adicionar", getBaseContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews needs the layout set, and the Firebase instances must exist
        // before the listeners and callables below use them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchasesection);

        initViews();

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();

        profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);

        // The handler passed here receives the billing results. Its callbacks rely on
        // selectedPurchase, which is set in onPurchaseClicked before purchaseWithMoney starts a
        // payment.
        billingClient = new BillingProcessor(this, utils.getAppKey(), utils.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {
            }

            // Products are price tiers ("quinceanera." plus a price) shared by many sections. The
            // purchase is consumed so the same tier can be bought again, and only after the
            // consume succeeds is the clicked section added on the server.
            @Override
            public void onProductPurchased(String productID, TransactionDetails details) {
                billingClient.consumePurchaseAsync(productID, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        addSection(selectedPurchase);
                        analytics.logEvent("purchaseSectionCompleted");
                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
            }

            // Redraws the list and logs the failure; a toast is shown only when the library
            // supplies a Throwable.
            @Override
            public void onBillingError(int errorCode, Throwable error) {
                AppLog.debug(TAG, "onBillingError: " + errorCode);
                if (purchaseAdapter != null) {
                    purchaseAdapter.notifyDataSetChanged();
                }

                if (error != null) {
                    utils.showErrorToast("Error:" + error.getLocalizedMessage(),"Error:" + error.getLocalizedMessage(),"Erro:" + error.getLocalizedMessage(), getBaseContext());
                }
                analytics.logEvent("purchaseSectionFailed");
            }

            @Override
            public void onBillingInitialized() {
                AppLog.debug(TAG, "onBillingInitialized: " );

                // Stores the currency of the store listing
                billingClient.getPurchaseListingDetailsAsync("quinceanera.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {

                        // Takes the first returned listing; its currency stands for the whole
                        // store.
                        SkuDetails sku = products.get(0);

                        if (sku != null) {
                            AppLog.debug(TAG, "sku: " + sku.currency);
                            profilePrefs.edit().putString("priceLocale", sku.currency).apply();
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });

            }
        }
        );

        eventNumber = profilePrefs.getString("eventNumber", "");
        scheduledDiscountIds = utils.getStringList("scheduledDiscounts", getBaseContext());
        scheduledNotificationIds = utils.getStringList("scheduledNotifications", getBaseContext());
        discountedIds = utils.getStringList("sectionDiscounts", getBaseContext());
        utils.getStringList("subscribedForDiscounts", getBaseContext());
        // Cached balance shown until getPurchases returns a fresh one.
        coins = utils.getIntSetting("coins",getBaseContext());

        utils.applyHeaderStyle(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(utils.localize("COMPRAR","PURCHASE","COMPRAR", getBaseContext()));

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        // setHasFixedSize lets RecyclerView skip remeasuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        purchasedIds = utils.getStringList("purchasedIds", getBaseContext());

        supportEmail = utils.getStringSetting("supportEmail", getBaseContext());
        priceLocale = profilePrefs.getString("priceLocale", "");

        // Keeps supportEmail in step with the "address" field of the purchase settings document
        // and saves it, so the error dialog's email goes to the latest address. Failed or empty
        // events are only logged.
        settingsListener = firestore.collection("purchase").document("settings").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {

                if (e != null || snapshot == null) {
                    AppLog.error(TAG, "Listen failed.", e);
                    return;
                }

                if (snapshot.exists() && snapshot.get("address") != null) {
                    supportEmail = snapshot.get("address").toString();
                    utils.saveString("supportEmail", supportEmail, getBaseContext());
                }
            }
        });

        // Each event starts from an empty map and keeps the price document whose "iso" equals
        // priceLocale; if several match, the last one wins. On error the empty state is shown with
        // variant 1. The balance is redrawn either way because its "about" rate depends on prices.
        pricesListener = firestore.collection("purchase").document("settings").collection("prices").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                prices = new HashMap<>();
                if (e != null) {
                    AppLog.error(TAG, "Listen failed.", e);
                    utils.loadEmptyState(emptyImageView, emptyTextView, null, "Purchase",1, "", getBaseContext());
                } else {
                    for (QueryDocumentSnapshot doc : snapshots) {
                        if (doc.get("iso") != null && doc.get("iso").toString().equals(priceLocale)) {
                            prices = doc.getData();
                        }
                    }
                }
                updateBalanceDisplay();
            }
        });

        // Starts filtering the list with the cached purchasedIds; loadPurchases, called from
        // onResume, restarts it once the server's ids arrive.
        listenForSections();

        utils.hideSystemUi(getWindow());

        loadThemeColors();

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredPurchaseSection");
    }

    /**
     * Removes all three snapshot listeners and releases the billing client, so no callback reaches
     * views or fields after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (settingsListener != null)
            settingsListener.remove();
        if (pricesListener != null)
            pricesListener.remove();
        if (sectionsListener != null)
            sectionsListener.remove();
        if (billingClient != null)
            billingClient.release();
        super.onDestroy();
    }

    /**
     * Undoes the demo switch that openSection makes. If eventNumber is a demo event, the saved
     * main event is restored, userId is set back to 2 and both are saved before loadPurchases
     * queries that event. Notification ids are re-read because they may have changed while the
     * activity was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        scheduledNotificationIds = utils.getStringList("scheduledNotifications", getBaseContext());

        if (eventNumber.contains("Demo")) {
            eventNumber = profilePrefs.getString("eventNumberMain", "");
        }
        profilePrefs.edit().putInt("userId", 2).apply();
        profilePrefs.edit().putString("eventNumber", eventNumber).apply();

        loadPurchases();
    }

    /**
     * Copies the colour groups "menu", "navbar" and "general" of the localized demo event into
     * float preferences named group + key + demoEvent; for example, key k under "menu" with
     * demoEvent "DemoEn" becomes "menu" + k + "DemoEn". editor.apply runs only after all three
     * loops, so a cast or number-parse failure drops every colour, and the empty catch keeps it
     * silent.
     */
    public void loadThemeColors() {

        // Stores the colors of the demo event design

        final String demoEvent = utils.localize("DemoEs","DemoEn","DemoPt", getBaseContext());
        firestore.collection("events").document("event" + demoEvent).collection("design").document("colors").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            try {
                                Map<String, Object> colors = task.getResult().getData();
                                SharedPreferences.Editor editor = getSharedPreferences("profile", MODE_PRIVATE).edit();
                                if (colors != null) {
                                    if (colors.get("menu") != null) {
                                        Map<String, Object> menu = (Map<String, Object>) colors.get("menu");
                                        for (String key : menu.keySet()) {
                                            editor.putFloat("menu" + key + demoEvent, Float.parseFloat(menu.get(key).toString()));
                                        }
                                    }
                                    if (colors.get("navbar") != null) {
                                        Map<String, Object> navbar = (Map<String, Object>) colors.get("navbar");
                                        for (String key : navbar.keySet()) {
                                            editor.putFloat("navbar" + key + demoEvent, Float.parseFloat(navbar.get(key).toString()));
                                        }
                                    }
                                    if (colors.get("general") != null) {
                                        Map<String, Object> general = (Map<String, Object>) colors.get("general");
                                        for (String key : general.keySet()) {
                                            editor.putFloat("general" + key + demoEvent, Float.parseFloat(general.get(key).toString()));
                                        }
                                    }
                                    editor.apply();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Calls the getPurchases function with eventNumber. If the call fails, task.getResult() in the
     * continuation throws, so the listener sees an unsuccessful task. In that branch it only logs
     * and returns, leaving the section listener as it was.
     */
    public void loadPurchases() {

        // Load all purchases done by the user

        functions.getHttpsCallable("getPurchases")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(TAG, "getPurchases exc: " + details);
                            }
                            return;
                        } else if (!task.getResult().containsKey("error")) {
                            // "download" arrives as one string. Splitting on commas and stripping
                            // spaces, brackets and parentheses turns "[a, b]" into "a" and "b".
                            // Arrays.asList gives a fixed-size list, but set() is allowed on it.
                            purchasedIds = Arrays.asList(task.getResult().get("download").toString().split(","));
                            for (int i = 0; i < purchasedIds.size(); i++) {
                                String id = purchasedIds.get(i).replace(" ","").replace("[","").replace("]","").replace("(","").replace(")","");
                                purchasedIds.set(i, id);
                            }
                            utils.saveStringSet("purchasedIds", purchasedIds, getBaseContext());
                            // A "paid" value of "free" is saved as 0; any other value must parse
                            // as a float.
                            if (task.getResult().get("paid").toString().equals("free")) {
                                utils.saveFloat("paid", 0, getBaseContext());
                            } else {
                                utils.saveFloat("paid", Float.parseFloat(task.getResult().get("paid").toString()), getBaseContext());
                            }
                            // The balance falls back to 0 when the response has no "coins" entry,
                            // then it is saved and redrawn.
                            coins = 0;

                            if (task.getResult().get("coins") != null) {
                                coins = Integer.parseInt(task.getResult().get("coins").toString());
                            }
                            utils.saveInt("coins", coins, getBaseContext());
                            updateBalanceDisplay();
                        } else {
                            AppLog.debug(TAG, "error: " + task.getResult());
                        }
                        if (purchaseAdapter != null) {
                            purchaseAdapter.notifyDataSetChanged();
                        }
                        // Restarts the section listener so it filters against the new
                        // purchasedIds. This also happens when the result carries an "error" key.
                        listenForSections();
                    }
                });
    }

    /**
     * Removes the previous registration first so repeated calls never stack listeners. Each event
     * rebuilds purchases from the documents of the "list" collection that have isSection true.
     */
    public void listenForSections() {

        // Load section available for purchase

        if (sectionsListener != null)
            sectionsListener.remove();
        sectionsListener = firestore.collection("purchase").document("settings").collection("list").whereEqualTo("isSection", true).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                purchases = new ArrayList<>();

                if (e != null) {
                    AppLog.error(TAG, "Listen failed.", e);
                    utils.loadEmptyState(emptyImageView, emptyTextView, null, "Purchase",1, "", getBaseContext());
                } else {
                    for (QueryDocumentSnapshot doc : snapshots) {
                        // Skips documents without "number", the reserved number 9999 and any whose
                        // purchaseId is already in purchasedIds. A document with a number but no
                        // purchaseId would throw here.
                        if (doc.get("number") != null && Integer.parseInt(doc.get("number").toString()) != 9999 && !purchasedIds.contains(doc.get("purchaseId").toString())) {
                            purchases.add(doc.getData());
                        }
                    }
                    // The first event creates the adapter and attaches it; later events only hand
                    // the new list to setItems.
                    if (purchaseAdapter == null) {
                        purchaseAdapter = new PurchaseAdapter(PurchaseSection.this, purchases);
                        try {
                            recyclerView.setAdapter(purchaseAdapter);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        purchaseAdapter.setItems(purchases);
                    }
                    // Discounts are only evaluated when something is for sale. An empty result
                    // shows the empty state with variant 0, unlike variant 1 for listener errors.
                    if (purchases.size() > 0) {
                        utils.hideEmptyState(emptyImageView, emptyTextView, null);
                        applyDiscounts();
                    } else {
                        utils.loadEmptyState(emptyImageView, emptyTextView, null, "Purchase",0, "", getBaseContext());
                    }
                }
            }
        });
    }

    /**
     * Once any discount has been scheduled, each row is checked for one that is now due. Otherwise
     * notifications are scheduled for the first time. The items are pushed to the adapter again
     * because getPrice may now return a stored discount.
     */
    public void applyDiscounts() {
        if (scheduledDiscountIds.size() > 0) {
            for (int i = 0; i < purchases.size(); i++) {
                applyDiscount(i);
            }
        } else {
            scheduleDiscountNotifications();
        }
        if (purchaseAdapter != null) {
            purchaseAdapter.setItems(purchases);
        }
    }

    /**
     * The value stored as the "rate" is the new price itself, which getPrice then returns. A
     * current price in [1, 2) becomes 0.66 and any other becomes 1; for example, 1.99 becomes 0.66
     * and 2.99 becomes 1. It is stored only for a scheduled id that is not yet discounted and
     * whose "sale-" notification is no longer listed as scheduled.
     */
    public void applyDiscount(int position) {
        float discountRate = 1f;
        if (!(getPrice(position) >= 2f) && getPrice(position) >= 1f) {
            discountRate = 0.66f;
        }
        AppLog.debug(TAG, "id:" + purchases.get(position).get("purchaseId").toString());
        if (scheduledDiscountIds.contains(purchases.get(position).get("purchaseId").toString()) && !discountedIds.contains(purchases.get(position).get("purchaseId").toString())) {
            AppLog.debug(TAG, "2 id:" + purchases.get(position).get("purchaseId").toString());
            AppLog.debug(TAG, "scheduledNotifications:" + scheduledNotificationIds);
            if (!scheduledNotificationIds.contains("sale-" + purchases.get(position).get("purchaseId").toString())) {

                discountedIds.add(purchases.get(position).get("purchaseId").toString());
                profilePrefs.edit().putFloat("sectionDiscounts-" + purchases.get(position).get("purchaseId").toString() + eventNumber, discountRate).apply();
                utils.saveStringSet("sectionDiscounts", discountedIds, getBaseContext());
                analytics.logEvent("discountApplyPurchaseSection");
            }
        }
    }

    /**
     * Looks up the local amount by the float's string form: 0.99f becomes the key "0.99". The
     * input is returned unchanged when there is no currency, no price map or no such key.
     */
    public float localizePrice(float price) {
        if (priceLocale.length() > 0 && prices != null && prices.size() > 0 && prices.get(String.valueOf(price)) != null) {
            return Float.parseFloat(prices.get(String.valueOf(price)).toString());
        }
        return price;
    }

    /**
     * The price comes from the first source that has one. A stored discount wins, with 100 as the
     * "none stored" sentinel. Next comes a positive Remote Config value keyed by purchaseId, and
     * last the document's "price". For example, with no discount and no remote value, a document
     * price of "1.99" gives 1.99.
     */
    public float getPrice(int position) {
        if (discountedIds != null && profilePrefs.getFloat("sectionDiscounts-" + purchases.get(position).get("purchaseId").toString() + eventNumber, 100f) != 100f) {
            return profilePrefs.getFloat("sectionDiscounts-" + purchases.get(position).get("purchaseId").toString() + eventNumber, 100f);
        } else if (remoteConfig.getDouble(purchases.get(position).get("purchaseId").toString()) > 0) {
            return (float) remoteConfig.getDouble(purchases.get(position).get("purchaseId").toString());
        } else {
            return Float.parseFloat(purchases.get(position).get("price").toString());
        }
    }

    /**
     * Changes the caller's map before sending it: the title is blanked, number is set to 200 and
     * eventNumber is attached. On failure the error dialog is shown and the list redrawn. On
     * success loadPurchases runs, which refreshes ownership and drops the section from the list.
     */
    public void addSection(Map<String, Object> purchase) {

        purchase.put("title", "");
        purchase.put("number", 200);
        purchase.put("eventNumber",eventNumber);

        functions.getHttpsCallable("addSection")
                .call(purchase)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(TAG, "getPasswords exc: " + details);
                            }
                            showPurchaseError(e);
                            if (purchaseAdapter != null) {
                                purchaseAdapter.notifyDataSetChanged();
                            }
                        } else {
                            analytics.logEvent("purchaseSectionCompleted");
                            loadPurchases();
                        }
                    }
                });
    }

    /**
     * Builds the Play product id from the price with Locale.ENGLISH so the decimal separator is
     * always a dot: 1.99 gives "quinceanera.1.99". A remote price overrides the list price, and a
     * stored discount overrides both, for example "quinceanera.0.66". Each override also writes
     * the charged price back into the map that addSection later sends.
     */
    public void purchaseWithMoney(Map<String, Object> purchase) {

        if (utils.isEnabled(getBaseContext())) {
            if (billingClient.isInitialized()) {
                String productId = "quinceanera." + String.format(Locale.ENGLISH,"%.2f", Float.parseFloat(purchase.get("price").toString()));

                if (hasRemotePrice(purchase.get("purchaseId").toString())) {
                    productId = "quinceanera." + String.format(Locale.ENGLISH,"%.2f", getRemotePrice(purchase.get("purchaseId").toString()));
                    purchase.put("price", getRemotePrice(purchase.get("purchaseId").toString()));
                }
                if (discountedIds.size() > 0 && profilePrefs.getFloat("sectionDiscounts-" + purchase.get("purchaseId").toString() + eventNumber,100f) != 100f) {
                    productId = "quinceanera." + String.format(Locale.ENGLISH,"%.2f", profilePrefs.getFloat("sectionDiscounts-" + purchase.get("purchaseId").toString() + eventNumber,100f));
                    purchase.put("price", profilePrefs.getFloat("sectionDiscounts-" + purchase.get("purchaseId").toString() + eventNumber,100f));

                    analytics.logEvent("discountPurchaseStart");
                }
                billingClient.purchase(PurchaseSection.this, productId);
            } else if (connectionRetries < 2) {
                connectionRetries++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        purchaseWithMoney(purchase);
                    }
                }, 500);

            } else {
                if (purchaseAdapter != null) {
                    purchaseAdapter.notifyDataSetChanged();
                }
                utils.showErrorToast("No se puede conectar a Google Play","Can not connect to Google Play","Nenhuma conexão com o Google Play", getBaseContext());
            }
            analytics.logEvent("purchaseSectionStart");
        } else {
            analytics.logEvent("purchaseSectionCorruption");
            utils.showErrorToast("No se puede conectar a Google Play, código 400","Can not connect to Google Play, code 400","Erro: Google Play, código 400", getBaseContext());
            if (purchaseAdapter != null) {
                purchaseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Remote Config returns 0 for keys it does not know, so 0 means "no remote price";
     * hasRemotePrice relies on this.
     */
    public float getRemotePrice(String purchaseId) {
        return (float) remoteConfig.getDouble(purchaseId);
    }

    public boolean hasRemotePrice(String purchaseId) {
            return remoteConfig.getDouble(purchaseId) > 0;
    }

    /**
     * Replaces the spinner with the balance and an approximate money value. For coins 250, amount
     * is 2 and price is 1.99. The text defaults to "2$"; with a currency, the price map is tried
     * under "2" and then under "1.99", and the match is followed by the map's currency.
     */
    public void updateBalanceDisplay() {
        balanceProgress.setVisibility(View.INVISIBLE);
        balance.setVisibility(View.VISIBLE);
        rateTitle.setVisibility(View.VISIBLE);
        balance.setText(coins + " " + utils.localize("monedas", "coins","moedas", getBaseContext()));
        String rate = "";

        int amount = (int)(coins / 100f);
        float price = amount - 0.01f;
        rate = amount + "$";

        if (priceLocale != null && priceLocale.length() > 0) {
            if (prices != null && prices.size() > 0 && prices.get(String.valueOf(amount)) != null) {
                rate = prices.get(String.valueOf(amount)) + prices.get("currency").toString();
            } else if (prices != null && prices.size() > 0 && prices.get(String.format("%.2f",price)) != null) {
                rate = prices.get(String.format("%.2f",price)) + prices.get("currency").toString();
            }
        }

        rateTitle.setText(utils.localize("aproximadamente","about","aproximadamente", getBaseContext()) + " " + rate);
    }

    /**
     * Runs only for users who already own something and once the list is loaded. Rows are scanned
     * in order until two ids are scheduled. Each id is stored before its notification is scheduled
     * under "sale-" plus purchaseId, the tag applyDiscount later checks for.
     */
    public void scheduleDiscountNotifications()
    {
        // Schedules a discount notification for sections not purchased yet

        if (purchasedIds != null && purchasedIds.size() > 0 && purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                // Only two notifications allowed
                if (scheduledDiscountIds.size() < 2 && getPrice(i) > 0) {
                    // By default the sale is 50% with the message price localizePrice(0.99). Rows
                    // priced in [1, 2) get 30% at 0.66 instead, and with USD that case stops the
                    // whole method, leaving later rows unscheduled.
                    float localizedPrice = localizePrice(0.99f);
                    int discountRate = 50;
                    if (!(getPrice(i) >= 2f) && getPrice(i) >= 1f) {
                        localizedPrice = localizePrice(0.66f);
                        discountRate = 30;
                        if (priceLocale.equals("USD")) {
                            return;
                        }
                    }
                    // The first id is appended and a later one goes to the front, so the newest id
                    // is always at index 0.
                    if (scheduledDiscountIds.size() == 0) {
                        scheduledDiscountIds.add(purchases.get(i).get("purchaseId").toString());
                    } else {
                        scheduledDiscountIds.add(0, purchases.get(i).get("purchaseId").toString());
                    }

                    String title = utils.localize("¡Aprovecha el " + discountRate + "% de descuento!","Sale! " + discountRate + "% OFF!","Oferta especial! Desconto de " + discountRate + "%!", getBaseContext());
                    String message = "";

                    // Local prices of 10 or more are shown without decimals (for example 99.0 as
                    // "99"); smaller ones get two decimals. Both use Locale.ENGLISH.
                    if (localizedPrice >= 10f) {
                        message = utils.localize("¡Sección \"" + purchases.get(i).get("titleEs").toString() + "\" ahora solo por " + String.format(Locale.ENGLISH,"%.0f", localizedPrice) + getCurrencySymbol() + " !", "Section \"" + purchases.get(i).get("titleEn").toString() + "\" is " + String.format(Locale.ENGLISH, "%.0f", localizedPrice) + getCurrencySymbol() + " only now!", "A seção \"" + purchases.get(i).get("titlePt").toString() + "\" é agora por apenas " + String.format(Locale.ENGLISH, "%.0f", localizedPrice) + getCurrencySymbol() + " !", getBaseContext());
                    } else {
                        message = utils.localize("¡Sección \"" + purchases.get(i).get("titleEs").toString() + "\" ahora solo por " + String.format(Locale.ENGLISH,"%.2f", localizedPrice) + getCurrencySymbol() + " !", "Section \"" + purchases.get(i).get("titleEn").toString() + "\" is " + String.format(Locale.ENGLISH, "%.2f", localizedPrice) + getCurrencySymbol() + " only now!", "A seção \"" + purchases.get(i).get("titlePt").toString() + "\" é agora por apenas " + String.format(Locale.ENGLISH, "%.2f", localizedPrice) + getCurrencySymbol() + " !", getBaseContext());
                    }

                    int seconds = 60 * 60; // 1 hour
                    // The list is never empty here, because the id was added above. So the delay
                    // is its size times 87000 seconds: 87000 for the first notification and 174000
                    // for the second.
                    if (scheduledDiscountIds.size() > 0) {
                        seconds = scheduledDiscountIds.size() * 87000;
                    }

                    utils.saveStringSet("scheduledDiscounts", scheduledDiscountIds, getBaseContext());
                    utils.scheduleNotification(title, message, seconds, "sale-" + purchases.get(i).get("purchaseId").toString(), getBaseContext());
                    // Re-read so that applyDiscount sees the notification just scheduled.
                    scheduledNotificationIds = utils.getStringList("scheduledNotifications", getBaseContext());
                }
            }
        }
    }

    /**
     * Uses the matched price document's symbol only when a currency is known and prices were
     * loaded; otherwise it falls back to "$".
     */
    public String getCurrencySymbol() {
        if (priceLocale.length() > 0 && prices != null && prices.size() > 0) {
           return prices.get("currency").toString();
        }
        return "$";
    }

    /**
     * Finds the row with indexOf, which compares maps by content, then shows the spinner until the
     * reply. The server is asked to redeem the price times 100 coins, so 1.99 asks for 199. The
     * same map gets coinsPrice and the addSection fields before it is added.
     */
    public void purchaseWithCoins(Map<String, Object> purchase) {

        int position = purchases.indexOf(purchase);

        balance.setVisibility(View.INVISIBLE);
        rateTitle.setVisibility(View.INVISIBLE);
        balanceProgress.setVisibility(View.VISIBLE);

        purchase.put("title", "");
        purchase.put("number", 200);
        purchase.put("eventNumber",eventNumber);
        purchase.put("coinsPrice", getPrice(position));

        analytics.logEvent("purchaseSectionWithCoinsStart");

        HashMap<String, Object> data = new HashMap<>();
        data.put("eventNumber", eventNumber);
        data.put("coins", getPrice(position) * 100);

        functions.getHttpsCallable("redeemCoins")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {

                        if (!task.isSuccessful()) {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(TAG, "getPasswords exc: " + details);
                            }
                            utils.showErrorToast("Se ha producido un error, intenta otra vez","An error occured, try again","Ocorreu um erro, tente novamente", getBaseContext());
                            if (purchaseAdapter != null) {
                                purchaseAdapter.notifyDataSetChanged();
                            }
                        } else if (!task.getResult().containsKey("error")) {
                            AppLog.debug(TAG, "success: " + task.getResult());
                            if (task.getResult().get("coins") != null) {
                                coins = Integer.parseInt(task.getResult().get("coins").toString());
                            }
                            utils.saveInt("coins", coins, getBaseContext());
                            if (task.getResult().get("checkedIn") != null) {
                                utils.saveString("checkedIn", task.getResult().get("checkedIn").toString(), getBaseContext());
                            }
                            analytics.logEvent("purchaseSectionWithCoinsCompleted");
                            addSection(purchase);
                        } else {
                            // "not enough" also returns the server's real balance, which replaces
                            // the local one so the display corrects itself.
                            if (task.getResult().get("error") != null && task.getResult().get("error").toString().equals("not enough")) {
                                utils.showErrorToast("No hay suficientes monedas para pagar la compra", "Not enough coins to pay the purchase","Não há moedas suficientes para pagar a sua compra", getBaseContext());
                                if (task.getResult().get("coins") != null) {
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                    utils.saveInt("coins", coins, getBaseContext());
                                }
                            } else {
                                utils.showErrorToast("Se ha producido un error, intenta otra vez","An error occured, try again","Ocorreu um erro, tente novamente", getBaseContext());
                            }
                            if (purchaseAdapter != null) {
                                purchaseAdapter.notifyDataSetChanged();
                            }
                            AppLog.debug(TAG, "error: " + task.getResult());
                        }
                        // Runs on every branch so the spinner is always swapped back for the
                        // balance.
                        updateBalanceDisplay();
                    }
                });
    }

    /**
     * Stores the row for the billing callback before anything else. Coins are offered only when
     * they cover the price: 250 coins are 2.5, which covers 1.99. The dialog cannot be cancelled
     * and offers coins (neutral button) or Play billing (positive button). When the coins fall
     * short, billing starts directly.
     */
    public void onPurchaseClicked(final Map<String, Object> purchase) {
        int position = purchases.indexOf(purchase);
        selectedPurchase = purchase;

        if (coins / 100f >= getPrice(position)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PurchaseSection.this, R.style.AlertDialogCustom));
            builder.setTitle(utils.localize("Comprar", "Purchase", "Comprar", getBaseContext()));
            builder.setMessage(utils.localize("Tienes suficientes monedas para pagar esta compra. ¿Quieres usar las monedas o pagar con dinero real?", "You have enough coins to pay this purchase. Do you want to pay using coins or to purchase?", "Você tem moedas suficientes para pagar essa compra. Quer pagar com essas moedas ou comprar?", getBaseContext()));
            builder.setCancelable(false);
            builder.setNeutralButton(utils.localize("Pagar con monedas", "Pay using coins","Pague com moedas", getBaseContext()),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseWithCoins(purchase);
                }
            });
            builder.setPositiveButton(utils.localize("Comprar","Purchase","Comprar", getBaseContext()),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseWithMoney(purchase);
                }
            });
            builder.create().show();
        } else {
            purchaseWithMoney(purchase);
        }
    }

    /**
     * Shows the dialog only while the window is on screen. With a functions error the text is the
     * code followed by its details in parentheses; with another exception it is the message; with
     * null the previous text is kept. A footer from utils is always appended.
     */
    public void showPurchaseError(Exception e) {
        if (getWindow().getDecorView().isShown()) {
            if (e != null) {
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();

                    errorDetails = code + "(" + details + ")";
                } else {
                    errorDetails = String.valueOf(e.getMessage());
                }
            }
            errorDetails += utils.buildEventFooter(getBaseContext());

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PurchaseSection.this, R.style.AlertDialogCustom));
            builder.setTitle(utils.localize("Error", "Error","Erro", getBaseContext()));
            builder.setMessage(utils.localize("Lamentablemente se ha producido un error al realizar la compra. Por favor, mándanos un correo electrónico explicando el error producido.", "Unfortunately, there was an error with the purchase. Please send us an email with details of the error.","Infelizmente, houve um erro na compra. Por favor envie um email com detalhes do erro para nós", getBaseContext()));
            builder.setCancelable(false);
            builder.setPositiveButton(utils.localize("Enviar", "Send","Enviar", getBaseContext()),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sends a plain-text ACTION_SEND through a chooser to supportEmail. If no app
                    // can start, utils shows the email error instead.
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        i.putExtra(Intent.EXTRA_SUBJECT, utils.localize("Error al comprar la sección (Android)", "Error while purchasing a section (Android)", "Erro ao comprar seção (Android)", getBaseContext()));
                        i.putExtra(Intent.EXTRA_TEXT   , errorDetails);
                        i.setType("text/plain");
                        startActivity(Intent.createChooser(i, ""));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        utils.showEmailError(getBaseContext());
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Opens a preview of the section in the localized demo event. The real event is saved as
     * eventNumberMain unless the current one is already a demo. The activity class is
     * "com.mivedor.quinceanera." + storyboard + "." + storyboardId. When it exists, userId 0, the
     * demo event and the section's navigation title are saved before it starts; onResume reverses
     * this on return.
     */
    public void openSection(int position) {
        analytics.logEvent("viewDemo");
        if (!eventNumber.contains("Demo")) {
            profilePrefs.edit().putString("eventNumberMain", eventNumber).apply();
        }
        Class xclass = null;
        try {
            try {
                xclass = Class.forName("com.mivedor.quinceanera." + purchases.get(position).get("storyboard").toString() + "." + purchases.get(position).get("storyboardId").toString());

                profilePrefs.edit().putInt("userId", 0).apply();
                profilePrefs.edit().putString("eventNumber", utils.localize("DemoEs","DemoEn","DemoPt", getBaseContext())).apply();
                utils.saveString(purchases.get(position).get("storyboardId").toString() + "NavigationTitle", utils.localize(purchases.get(position).get("titleEs").toString(), purchases.get(position).get("titleEn").toString(), purchases.get(position).get("titlePt").toString(), getBaseContext()), getBaseContext());

            } catch (ClassNotFoundException e) {
                AppLog.debug("presentActivity", "class exc: " + e);
                if (eventNumber.contains("Demo")) {
                    eventNumber = profilePrefs.getString("eventNumberMain", "");
                }
                profilePrefs.edit().putInt("userId", 2).apply();
                profilePrefs.edit().putString("eventNumber", eventNumber).apply();
            }
            Intent intent = new Intent(this, xclass);
            startActivity(intent);
        } catch (Exception ex) {
            AppLog.debug("CV", "can not open activity: " + ex);
            if (eventNumber.contains("Demo")) {
                eventNumber = profilePrefs.getString("eventNumberMain", "");
            }
            profilePrefs.edit().putInt("userId", 2).apply();
            profilePrefs.edit().putString("eventNumber", eventNumber).apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PurchaseSection.this, R.style.AlertDialogCustom));
            builder.setTitle(utils.localize("Actualizar", "Update","Atualizar", getBaseContext()));
            builder.setMessage(utils.localize("Para abrir esta sección, es necesario actualizar la app", "To open this section please update the app","Para abrir esta seção, você precisa atualizar o aplicativo", getBaseContext()));
            builder.setCancelable(false);
            builder.setNegativeButton(utils.localize("Cancelar", "Cancel","Cancelar", getBaseContext()),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(utils.localize("Actualizar", "Update","Atualizar", getBaseContext()),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the Play Store page through the market scheme, and falls back to the
                    // web store page when nothing handles it. The flags open it as a separate
                    // document that is not kept in history.
                    Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName()))
                        );
                    }
                }
            });
            builder.create().show();
        }
    }
}
