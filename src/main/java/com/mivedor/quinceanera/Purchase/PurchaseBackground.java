/*
 * Lets the user buy profile backgrounds with Google Play billing or with in-app coins, listing
 * them in three tabs read from Firestore. onCreate binds the views and creates a BillingProcessor
 * and three snapshot listeners: support settings, local price tables and the background catalogue.
 * The catalogue listener sorts documents into monochrome, multicolor and purchased lists, and
 * refreshList hands the list for the selected tab to the adapter. A purchase starts in
 * showPurchaseOptions, which stores the chosen purchaseId and routes to purchaseWithMoney or
 * purchaseWithCoins; both set the price and coinsPrice fields that addPurchase later sends to the
 * addFeature cloud function. loadPurchases asks getPurchases for the owned ids, the paid amount
 * and the coin balance, and updateBalance renders that balance with an approximate local-currency
 * value.
 */
package com.mivedor.quinceanera.Purchase;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Firestore and cloud function callbacks run on the main thread, so they can touch views and the
 * shared fields below directly.
 */
public class PurchaseBackground extends AppCompatActivity {

    String tag = "PurchaseBackground";
    UiHelper utils = new UiHelper();
    FirebaseFirestore firestore;
    ListenerRegistration settingsListener, pricesListener, backgroundsListener;
    private FirebaseFunctions functions;
    FirebaseStorage storage;
    AppEventsLogger analytics;
    BackgroundAdapter adapter;
    LinearLayoutManager layoutManager;
    SharedPreferences preferences;
    BillingProcessor billing;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    TextView balanceTitle;
    TextView balance;
    ProgressBar balanceProgress;
    TextView rateTitle;
    Button earnCoinsButton;
    TabLayout tabs;
    ImageView emptyImageView;
    TextView emptyTextView;
    RecyclerView recyclerView;
    final ArrayList<Target> targets = new ArrayList<>();

    /**
     * Money amount of the pending purchase, rounded to a whole number by purchaseWithMoney and
     * zero for coin purchases; addPurchase sends it as price.
     */
    float price = 0;
    /**
     * Rounded price of a coin purchase, zero for money purchases; addPurchase sends it, and
     * whether it is above zero picks which completion event is logged.
     */
    float coinsPrice = 0;
    /**
     * Counts delayed billing retries in purchaseWithMoney; once it reaches 2 the user gets a
     * connection error instead of another retry.
     */
    int retries = 0;
    /**
     * Coin balance, treated as 100 coins per unit of price by showPurchaseOptions and
     * updateBalance, so 250 coins cover a price up to 2.50.
     */
    int coins;
    String supportEmail;
    float columnWidth = 400;
    String errorDetails;
    /**
     * Data of the price document whose iso matches priceLocale, keyed by amount strings plus a
     * currency entry; empty when no document matches.
     */
    Map<String, Object> prices;

    /**
     * Catalogue documents split by listenBackgrounds; each kept document lands in exactly one of
     * these three lists, and refreshList shows the one matching the selected tab.
     */
    List<Map<String, Object>> purchasedItems;
    List<Map<String, Object>> multicolorItems;
    List<Map<String, Object>> monochromeItems;

    String priceLocale;
    String eventNumber;
    /**
     * Id of the background being bought, set by showPurchaseOptions and read by the billing
     * callback, which only receives the price-tier product id.
     */
    String purchaseId = "";
    /**
     * Ids the user owns, loaded from preferences at start and replaced by loadPurchases;
     * listenBackgrounds checks it when sorting documents.
     */
    List<String> purchasedIds;
    StorageReference storageRef;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchasebackground);

        // Views must be bound before the header styling, listeners and updateBalance below touch
        // them.
        initViews();

        //Initialize firebase
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        preferences = this.getSharedPreferences("profile", MODE_PRIVATE);

        //Initialize billing object
        billing = new BillingProcessor(this, utils.getAppKey(), utils.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingInitialized() {
                AppLog.debug(tag, "onBillingInitialized: ");
            }

            @Override
            public void onBillingError(int i, Throwable error) {
                // Redraws the list after a billing error.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                if (error != null) {
                    utils.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), getBaseContext());
                }

                analytics.logEvent("purchaseBackgroundFailed");

            }

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Consuming the product lets the same price tier be bought again for another
                // background; the purchase is then recorded under the purchaseId field saved by
                // showPurchaseOptions rather than the product id.
                billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        addPurchase(purchaseId);
                        analytics.logEvent("purchaseBackgroundCompleted");
                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }
        });

        // eventNumber identifies the user's event in every cloud function call below; it defaults
        // to an empty string.
        eventNumber = preferences.getString("eventNumber", "");

        // Cached balance, shown until loadPurchases returns a fresh one.
        coins = utils.getIntSetting("coins", getBaseContext());

        //Apply header style
        utils.applyHeaderStyle(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(utils.localize("FONDO", "BACKGROUND", "FUNDO", getBaseContext()));

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Cached owned ids, used by the catalogue listener if it fires before loadPurchases
        // finishes.
        purchasedIds = utils.getStringList("purchasedIds", getBaseContext());

        supportEmail = utils.getStringSetting("supportEmail", getBaseContext());

        // An empty priceLocale makes updateBalance show only the plain N$ rate.
        priceLocale = preferences.getString("priceLocale", "");

        //Get support settings
        settingsListener = firestore.collection("purchase").document("settings").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                // Errors and null snapshots are only logged, leaving the cached support email in
                // place.
                if (e != null || snapshot == null) {
                    AppLog.error(tag, "Listen failed.", e);
                    return;
                }

                // Caching the address gives showPurchaseError a recipient on the next launch even
                // before this listener fires.
                if (snapshot.exists() && snapshot.get("address") != null) {
                    supportEmail = snapshot.get("address").toString();
                    utils.saveString("supportEmail", supportEmail, getBaseContext());
                }
            }
        });

        pricesListener = firestore.collection("purchase").document("settings").collection("prices")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                        // Reset on every snapshot, so a locale removed from the collection stops
                        // matching; if no document matches, prices stays empty and updateBalance
                        // falls back to the dollar rate.
                        prices = new HashMap<>();

                        if (e != null) {
                            AppLog.error(tag, "Listen failed.", e);
                            utils.loadEmptyState(emptyImageView, emptyTextView, null, "PurchaseBackground", 1, "", getBaseContext());
                            return;
                        }

                        // When several documents share the same iso, the last one iterated wins.
                        for (QueryDocumentSnapshot doc : snapshot) {
                            if (doc.get("iso") != null)
                                if (doc.get("iso").toString().equals(priceLocale)) {
                                    prices = doc.getData();
                                }
                        }
                        // Re-renders the rate line now that local prices may have changed.
                        updateBalance();
                    }
                });

        // The catalogue snapshot arrives asynchronously after onCreate returns, by which point the
        // tabs below exist for refreshList to read.
        listenBackgrounds();

        utils.hideSystemUi(getWindow());

        // Tab order matters: refreshList maps position 0 to monochrome, 1 to multicolor and
        // anything else to purchased.
        TabLayout.Tab monochromeTab = tabs.newTab();
        monochromeTab.setText(utils.localize("Monocromo", "Monochrome", "Monocromático", getBaseContext()));
        tabs.addTab(monochromeTab);
        TabLayout.Tab multicolorTab = tabs.newTab();
        multicolorTab.setText(utils.localize("Multicolor", "Multicolor", "Multicolorido", getBaseContext()));
        tabs.addTab(multicolorTab);
        TabLayout.Tab purchasedTab = tabs.newTab();
        purchasedTab.setText(utils.localize("Comprados", "Purchased", "Comprados", getBaseContext()));
        tabs.addTab(purchasedTab);

        // Only a new selection rebuilds the list; reselecting the current tab does nothing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        utils.applyTabFonts(tabs, getBaseContext());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the screen width to density-independent units and scales it by 1.45; for
        // example 1080 pixels at density 3 gives 360 and a column width of 522.
        columnWidth = (float) (displayMetrics.widthPixels / displayMetrics.density) * 1.45f;

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredPurchaseBackground");
    }

    @Override
    public void onDestroy() {
        // Detaches all three snapshot listeners and releases the billing connection so no callback
        // reaches the destroyed activity.
        if (settingsListener != null)
            settingsListener.remove();
        if (pricesListener != null)
            pricesListener.remove();
        if (backgroundsListener != null)
            backgroundsListener.remove();
        if (billing != null)
            billing.release();
        super.onDestroy();
    }


    @Override
    public void onResume() {

        super.onResume();
        // Refreshing on every resume picks up coins earned in the Rewards screen opened by
        // earnCoinsButton.
        loadPurchases();
    }


    /**
     * Records a completed purchase through the addFeature cloud function, sending whichever of
     * price and coinsPrice the calling path set. It is called from the billing consume callback
     * for money purchases and from purchaseWithCoins after coins are redeemed.
     */
    public void addPurchase(String purchaseId) {
        Map<String, Object> docData = new HashMap<>();
        docData.put("purchaseId", purchaseId);
        docData.put("price", price);
        docData.put("coinsPrice", coinsPrice);
        docData.put("download", "nothing");
        docData.put("eventNumber", eventNumber);

        functions
                .getHttpsCallable("addFeature")
                .call(docData)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // Runs even when the call failed; getResult then rethrows the call's
                        // exception, which reaches the listener below as an unsuccessful task.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(tag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(tag, "getPasswords exc: " + details);
                            }
                            // Only call failures open the error dialog; an error key in a
                            // successful response is just logged.
                            showPurchaseError(e);
                        } else if (task.getResult().containsKey("error")) {
                            AppLog.debug(tag, "error: " + task.getResult());
                        } else {

                            // Reloads owned ids and the balance so the new background counts as
                            // purchased.
                            loadPurchases();

                            if (coinsPrice > 0) {
                                analytics.logEvent("purchaseBackgroundWithCoinsCompleted");
                            } else {
                                analytics.logEvent("purchaseBackgroundCompleted");
                            }
                        }
                        // Redraws the list whatever the outcome.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    }
                });

    }


    /**
     * Fetches the user's purchases through getPurchases, keyed by eventNumber, and on success
     * updates purchasedIds, the stored paid amount and the coin balance, then the balance view. A
     * failed call returns early without touching cached values.
     */
    public void loadPurchases() {
        functions
                .getHttpsCallable("getPurchases")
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
                            AppLog.debug(tag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(tag, "getPurchases exc: " + details);
                            }
                            return;
                        } else if (task.getResult().containsKey("error")) {
                            AppLog.debug(tag, "error: " + task.getResult());
                        } else {
                            AppLog.debug(tag, "success: " + task.getResult());
                            // download holds a comma-separated text form of the id list; for
                            // example "[a, b]" splits into "[a" and " b]", which the loop below
                            // turns into a and b.
                            purchasedIds = Arrays.asList(task.getResult().get("download").toString().split(","));

                            // Strip spaces and brackets left over from the serialized list
                            for (int i = 0; i < purchasedIds.size(); i++) {
                                String service = purchasedIds.get(i).replace(" ", "").replace("[", "").replace("]", "").replace("(", "").replace(")", "");
                                purchasedIds.set(i, service);
                            }

                            utils.saveStringSet("purchasedIds", purchasedIds, getBaseContext());
                            // A paid value of "free" is stored as 0; any other value is parsed as
                            // a float.
                            if (task.getResult().get("paid").toString().equals("free")) {
                                utils.saveFloat("paid", 0f, getBaseContext());
                            } else {
                                utils.saveFloat("paid", Float.parseFloat(task.getResult().get("paid").toString()), getBaseContext());
                            }
                            // Without a coins entry the current balance is kept and stored again.
                            if (task.getResult().get("coins") != null) {
                                coins = Integer.parseInt(task.getResult().get("coins").toString());
                            }
                            utils.saveInt("coins", coins, getBaseContext());

                            updateBalance();

                        }
                        // The list is redrawn on success and on error replies, but not after a
                        // failed call, which returned above.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Listens to the background catalogue ordered by number and rebuilds the three tab lists on
     * each snapshot, then shows the list for the current tab.
     */
    public void listenBackgrounds() {
        backgroundsListener = firestore.collection("purchase").document("settings").collection("backgrounds")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                        // Lists are recreated before the error check, so a failed snapshot leaves
                        // them empty.
                        monochromeItems = new ArrayList<>();
                        multicolorItems = new ArrayList<>();
                        purchasedItems = new ArrayList<>();

                        if (e != null) {
                            AppLog.error(tag, "Listen failed.", e);
                            utils.loadEmptyState(emptyImageView, emptyTextView, null, "PurchaseBackground", 1, "", getBaseContext());
                            return;
                        }

                        for (QueryDocumentSnapshot doc : snapshot) {
                            // Documents without a number, or numbered 9999, are left out of every
                            // tab.
                            if (doc.get("number") != null && Integer.parseInt(doc.get("number").toString()) != 9999) {
                                // Ownership wins over type: an owned or idBackgroundFree document
                                // goes only to purchased; other documents go to monochrome when
                                // type is monochrome and to multicolor otherwise, including when
                                // type is missing.
                                if (doc.get("purchaseId") != null && (purchasedIds.contains(doc.get("purchaseId").toString()) || doc.get("purchaseId").toString().equals("idBackgroundFree")))
                                    purchasedItems.add(doc.getData());
                                else if (doc.get("type") != null && doc.get("type").toString().equals("monochrome")) {
                                    monochromeItems.add(doc.getData());
                                } else {
                                    multicolorItems.add(doc.getData());
                                }
                            }
                        }
                        refreshList();

                        // Uses all three lists rather than the visible one, so an empty visible
                        // tab still hides the empty state set by refreshList when another list has
                        // items.
                        if (monochromeItems.size() == 0 && multicolorItems.size() == 0 && purchasedItems.size() == 0)
                            utils.loadEmptyState(emptyImageView, emptyTextView, null, "PurchaseBackground", 0, "", getBaseContext());
                        else
                            utils.hideEmptyState(emptyImageView, emptyTextView, null);
                    }
                });
    }

    /**
     * Entry point for buying a background at a given price. With enough coins, meaning coins / 100
     * is at least price, it asks whether to pay with coins or money; otherwise it goes straight to
     * money. For example 300 coins against 2.99 gives 3.0 and shows the dialog, while 250 coins
     * goes straight to billing.
     */
    public void showPurchaseOptions(final String purchaseId, Float price) {
        // Stored before either path so addPurchase later records this background.
        this.purchaseId = purchaseId;
        if (coins / 100f >= price) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

            alertDialog.setTitle(utils.localize("Comprar", "Purchase", "Comprar", getBaseContext()));
            alertDialog.setMessage(utils.localize("Tienes suficientes monedas para pagar esta compra. ¿Quieres usar las monedas o pagar con dinero real?", "You have enough coins to pay this purchase. Do you want to pay using coins or to purchase?", "Você tem moedas suficientes para pagar essa compra. Quer pagar com essas moedas ou comprar?", getBaseContext()));
            // Not cancelable: the user must choose one of the two payment buttons.
            alertDialog.setCancelable(false);

            alertDialog.setNeutralButton(utils.localize("Pagar con monedas", "Pay using coins", "Pague com moedas", getBaseContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseWithCoins(purchaseId, price);
                }
            });

            alertDialog.setPositiveButton(utils.localize("Comprar", "Purchase", "Comprar", getBaseContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseWithMoney(purchaseId, price);
                }
            });

            final AlertDialog dialog = alertDialog.create();
            dialog.show();
        } else {
            purchaseWithMoney(purchaseId, price);
        }
    }


    /**
     * Launches the Play purchase for the price tier, or, while billing is still initializing,
     * retries after 500 ms up to twice. The purchase completes later in onProductPurchased.
     */
    public void purchaseWithMoney(final String purchaseId, Float price) {

        // Rounded to a whole amount for addPurchase; 2.99 is recorded as 3.
        this.price = Math.round(price);
        // Clearing coinsPrice makes addPurchase log the money completion event.
        this.coinsPrice = 0;

        // When utils.isEnabled fails, no purchase starts and a code 400 error is shown.
        if (utils.isEnabled(getBaseContext())) {

            if (billing.isInitialized()) {
                // Product ids are named by price with two decimals in English format, so 2.99 buys
                // quinceanera.2.99 whatever the device locale.
                billing.purchase(PurchaseBackground.this, "quinceanera." + String.format(Locale.ENGLISH, "%.2f", price));
            } else if (retries < 2) {
                // Billing not ready yet, try again shortly
                retries++;
                // Retries through showPurchaseOptions, so the coins-or-money dialog can appear
                // again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showPurchaseOptions(purchaseId, price);
                    }
                }, 500);
            } else {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                utils.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", getBaseContext());
            }

            // Logged on every attempt in this branch, including retries and the final connection
            // failure.
            analytics.logEvent("purchaseBackgroundStart");

        } else {
            analytics.logEvent("purchaseBackgroundCorruption");
            utils.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", getBaseContext());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pays with coins by calling redeemCoins for price times 100 coins, then records the
     * background through addPurchase on success. The balance view shows a spinner until
     * updateBalance restores it in every outcome.
     */
    public void purchaseWithCoins(final String purchaseId, Float price) {

        this.price = 0;
        // The rounded price is what addPurchase records; 2.99 gives 3 while about 299 coins are
        // redeemed.
        this.coinsPrice = Math.round(price);

        balance.setVisibility(View.INVISIBLE);
        rateTitle.setVisibility(View.INVISIBLE);
        balanceProgress.setVisibility(View.VISIBLE);

        analytics.logEvent("purchaseBackgroundWithCoinsStart");

        Map<String, Object> docData = new HashMap<>();
        docData.put("eventNumber", eventNumber);
        // Coins to redeem, sent as a float and not rounded: a price of 2.99 asks for about 299.
        docData.put("coins", price * 100);

        functions
                .getHttpsCallable("redeemCoins")
                .call(docData)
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
                            AppLog.debug(tag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(tag, "getPasswords exc: " + details);

                            }
                            utils.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", getBaseContext());

                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        } else if (task.getResult().containsKey("error")) {
                            // A not enough reply also carries the server's balance, which replaces
                            // the local one.
                            if (task.getResult().get("error") != null && task.getResult().get("error").toString().equals("not enough")) {
                                utils.showErrorToast("No hay suficientes monedas para pagar la compra", "Not enough coins to pay the purchase", "Não há moedas suficientes para pagar a sua compra", getBaseContext());
                                if (task.getResult().get("coins") != null) {
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                    utils.saveInt("coins", coins, getBaseContext());
                                }
                            } else {
                                utils.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", getBaseContext());
                            }
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                            AppLog.debug(tag, "error: " + task.getResult());

                        } else {
                            AppLog.debug(tag, "success: " + task.getResult());

                            if (task.getResult().get("coins") != null) {
                                coins = Integer.parseInt(task.getResult().get("coins").toString());
                            }

                            utils.saveInt("coins", coins, getBaseContext());

                            // checkedIn from the response is cached as a string when present.
                            if (task.getResult().get("checkedIn") != null) {
                                utils.saveString("checkedIn", task.getResult().get("checkedIn").toString(), getBaseContext());
                            }

                            analytics.logEvent("purchaseSectionWithCoinsCompleted");
                            // The background is recorded only after the coins were redeemed.
                            addPurchase(purchaseId);

                        }
                        // Restores the balance view hidden at the start, whatever the outcome.
                        updateBalance();

                    }
                });

    }

    /**
     * Points the adapter at the list for the selected tab, creating the adapter on first use, and
     * toggles the empty state.
     */
    public void refreshList() {
        List<Map<String, Object>> items;

        if (tabs.getSelectedTabPosition() == 0) {
            items = monochromeItems;
        } else if (tabs.getSelectedTabPosition() == 1) {
            items = multicolorItems;
        } else {
            items = purchasedItems;
        }

        // The adapter is created once and afterwards reused through setItems on each tab change or
        // snapshot.
        if (adapter == null) {
            AppLog.debug(tag, "null");
            adapter = new BackgroundAdapter(this, items);
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLog.debug(tag, "not null update");
            adapter.setItems(items);
        }

        // A null list, as before the first catalogue snapshot, is treated like an empty one.
        if (items == null || items.size() <= 0)
            utils.loadEmptyState(emptyImageView, emptyTextView, null, "PurchaseBackground", 0, "", getBaseContext());
        else
            utils.hideEmptyState(emptyImageView, emptyTextView, null);
    }

    /**
     * Shows the coin balance and an approximate money value. compareValue is the balance in whole
     * units, and the local rate is looked up first under that number, then under it minus one
     * cent. For example 350 coins gives 3, shown as 3$ unless prices has a key 3 or 2.99, in which
     * case that value plus the currency entry is shown.
     */
    public void updateBalance() {
        // Undoes the spinner state set by purchaseWithCoins.
        rateTitle.setVisibility(View.VISIBLE);
        balance.setVisibility(View.VISIBLE);
        balanceProgress.setVisibility(View.INVISIBLE);

        balance.setText(coins + " " + utils.localize("monedas", "coins", "moedas", getBaseContext()));

        int compareValue = (int) (coins / 100f);
        String rate = compareValue + "$";

        // Local prices are keyed either by the whole amount or by the amount minus one cent
        float price = compareValue - 0.01f;
        // Local prices are used only when a locale is set and a non-empty price document was
        // loaded.
        if (priceLocale != null && priceLocale.length() > 0) {
            if (prices != null && prices.size() > 0 && prices.get(String.valueOf(compareValue)) != null) {
                rate = prices.get(String.valueOf(compareValue)) + prices.get("currency").toString();
            } else if (prices != null && prices.size() > 0 && prices.get(String.format("%.2f", price)) != null) {
                rate = prices.get(String.format("%.2f", price)) + prices.get("currency").toString();
            }
        }
        rateTitle.setText(utils.localize("aproximadamente", "about", "aproximadamente", getBaseContext()) + " " + rate);
    }

    /**
     * Binds the header, balance area, tabs and empty-state views, wires the back and earn-coins
     * buttons, and applies fonts and localized texts. onCreate calls it before anything else
     * touches these views.
     */
    public void initViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        headerTitle = findViewById(R.id.headerTitle);
        balanceTitle = findViewById(R.id.balanceTitle);
        balance = findViewById(R.id.balance);
        balanceProgress = findViewById(R.id.balancePB);
        rateTitle = findViewById(R.id.rateTitle);
        earnCoinsButton = findViewById(R.id.earnCoinsButton);
        earnCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.openActivity("Rewards", "Rewards", PurchaseBackground.this);
            }
        });
        tabs = findViewById(R.id.tabs);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        utils.styleTabLayout(tabs);

        utils.applyFont(headerTitle, "regular", getBaseContext());
        utils.applyFont(balanceTitle, "regular", getBaseContext());
        utils.applyFont(balance, "demi", getBaseContext());
        utils.applyFont(rateTitle, "regular", getBaseContext());
        utils.applyFont(earnCoinsButton, "bold", getBaseContext());

        // Tints the loading spinner green.
        balanceProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 76, 218, 100), PorterDuff.Mode.MULTIPLY);
        headerTitle.setText(utils.localize("Aquí puedes comprar un fondo para tu perfil. Si tienes suficientes monedas, puedes pagar tu compra con ellas. Haz clic en \"Comprar\" y elige la opción de pago.", "Here you can purchase a background for your profile. If you have enough coins, you can pay your purchase using them. Just click Purchase and decide on one of the payment options.", "Aqui você pode comprar o fundo para seu perfil. Se você tiver moedas suficientes, poderá utilizá-las para pagar sua compra. Basta clicar em Comprar e escolher uma das opções de pagamento.", getBaseContext()));
        balanceTitle.setText(utils.localize("Tu saldo", "Your balance", "Seu saldo", getBaseContext()));
        earnCoinsButton.setText(utils.localize("Ganar monedas", "Earn coins", "Ganhar moedas", getBaseContext()));
    }

    /**
     * Shows an error dialog whose Send button opens an email to supportEmail with the error
     * details and an event footer.
     */
    public void showPurchaseError(Exception e) {
        // Skips the dialog when the window is not visible.
        if (!PurchaseBackground.this.getWindow().getDecorView().isShown()) {
            return;
        }

        // With a null exception the previous errorDetails value is reused.
        if (e != null) {
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();
                // Function errors report their code with the details in parentheses.
                errorDetails = code + "(" + details + ")";
            } else {
                errorDetails = String.valueOf(e.getMessage());
            }
        }

        errorDetails = errorDetails + utils.buildEventFooter(getBaseContext());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        alertDialog.setTitle(utils.localize("Error", "Error", "Erro", getBaseContext()));
        alertDialog.setMessage(utils.localize("Lamentablemente se ha producido un error al realizar la compra. Por favor, mándanos un correo electrónico explicando el error producido.", "Unfortunately, there was an error with the purchase. Please send us an email with details of the error.", "Infelizmente, houve um erro na compra. Por favor envie um email com detalhes do erro para nós", getBaseContext()));
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(utils.localize("Enviar", "Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                    i.putExtra(Intent.EXTRA_SUBJECT, utils.localize("Error al comprar fondo (Android)", "Error while purchasing a background (Android)", "Erro ao comprar fundo (Android)", getBaseContext()));
                    i.putExtra(Intent.EXTRA_TEXT, errorDetails);
                    i.setType("text/plain");
                    // A chooser lets the user pick any app that handles a plain-text send; if
                    // starting it throws, an email error is shown instead.
                    startActivity(Intent.createChooser(i, ""));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    utils.showEmailError(getBaseContext());
                }
            }
        });
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

}
