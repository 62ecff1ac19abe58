/*
 * Shows a Firestore-driven list of administration features, grouped under header rows, and sells
 * them through Google Play billing backed by Firebase callable functions. onCreate binds the views
 * and sets up billing, a live listener on the "administration" collection and an initial purchases
 * fetch; the listener rebuilds items on each snapshot and feeds the shared adapter. A purchase
 * goes startPurchase → Play billing → consume → purchaseFeature ("addFeature") → loadPurchases
 * ("getPurchases"), which caches owned ids, paid amount and coins and refreshes the adapter.
 * items, purchasedIds and adapter are shared by the listener, the function callbacks and
 * setLanguage, and whichever runs first creates the adapter.
 */
package com.mivedor.quinceanera.Administration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Administration extends AppCompatActivity {

    String TAG = "Administration";
    FirebaseFirestore firestore;
    /**
     * Kept so onDestroy can stop snapshot callbacks once the activity is gone.
     */
    ListenerRegistration administrationListener;
    SharedPreferences prefs;
    BillingProcessor billing;
    RecyclerView listView;
    AdministrationAdapter adapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Rebuilt from scratch on every snapshot; it mixes header rows (maps holding only a "header"
     * key) with the raw data maps of feature documents, in snapshot order.
     */
    List<Map<String, Object>> items;
    /**
     * Starts empty, is replaced from the cached list in onCreate and again by each successful
     * getPurchases call; that replacement is a fixed-size Arrays.asList list, so set works but add
     * or remove would throw.
     */
    List<String> purchasedIds = new ArrayList<>();
    /**
     * Filled only from the document numbered 999, so setLanguage can re-localize the header
     * without a new snapshot.
     */
    HashMap<String, String> titles = new HashMap<>();
    LinearLayout navigation, header;
    TextView navigationTitle, headerTitle, emptyText;
    ImageButton backButton;
    ImageView emptyImage;
    /**
     * Keeps its value between errors: when showPurchaseError gets a null exception the previous
     * text is reused and another footer is appended.
     */
    String errorDetails;
    String supportEmail;
    String eventNumber;
    UiHelper uiHelper = new UiHelper();
    int appRated = 0;
    /**
     * The billing callback only receives the price-based SKU, so the feature id and price are
     * parked here by startPurchase and read back after consumption.
     */
    String pendingPurchaseId = "";
    float pendingPrice = 0f;
    /**
     * Counts delayed retries while billing is not initialized; once it reaches 2, calls skip
     * straight to the error toast unless billing is ready.
     */
    int billingRetries = 0;
    private FirebaseFunctions functions;

    @Override
    public void onDestroy() {
        // Removing the registration stops Firestore from calling back into a destroyed activity
        // and its views.
        if (administrationListener != null)
            administrationListener.remove();
        if (billing != null)
            billing.release();
        super.onDestroy();

    }

    /**
     * Records a completed Play purchase with the "addFeature" function, sending the feature id,
     * price, eventNumber and a fixed "download" value; success re-reads purchases, failure shows
     * the error dialog.
     */
    public void purchaseFeature(String name, Float price) {
        Map<String, Object> data = new HashMap<>();
        data.put("purchaseId", name);
        data.put("price", price);
        data.put("download", "nothing");
        data.put("eventNumber", eventNumber);
        functions
                .getHttpsCallable("addFeature")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // If the call failed, getResult throws here, so the continuation task
                        // fails and onComplete takes the !isSuccessful branch.
                        return (HashMap<String, Object>) task.getResult().getData();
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
                            // The exception may be null, in which case the dialog falls back to
                            // the last stored errorDetails.
                            showPurchaseError(e);
                            // Redraws rows so any in-progress state on the tapped row is reset
                            // after the failure.
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            AppLog.debug(TAG, "response: " + (task.getResult()));
                            loadPurchases();
                        }
                    }
                });
    }

    /**
     * Asks "getPurchases" for this event's purchases using eventNumber alone as the payload; on
     * success it caches owned ids, paid amount and coins through UiHelper, then pushes items and
     * ids to the adapter.
     */
    public void loadPurchases() {
        functions
                .getHttpsCallable("getPurchases")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        return (HashMap<String, Object>) task.getResult().getData();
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
                            // A transport or function failure returns early, leaving the cache and
                            // the adapter unchanged.
                            return;
                        } else {
                            // A result carrying an "error" key is a handled server answer: it is
                            // only logged, the old ids stay, and the adapter is still refreshed
                            // below.
                            if (!task.getResult().containsKey("error")) {
                                AppLog.debug(TAG, "success: " + (task.getResult()));
                                // "download" arrives as one string; e.g. "[a, b]" splits on commas
                                // into "[a" and " b]", and the loop strips spaces, brackets and
                                // parentheses to give "a" and "b".
                                purchasedIds = Arrays.asList(task.getResult().get("download").toString().split(","));
                                for (int i = 0; i < purchasedIds.size(); i++) {
                                    String cleaned = purchasedIds.get(i).replace(" ", "").replace("[", "").replace("]", "").replace("(", "").replace(")", "");
                                    purchasedIds.set(i, cleaned);
                                }
                                AppLog.debug(TAG, "functions list: " + purchasedIds);
                                // Cached so the next onCreate can show owned features before this
                                // call returns.
                                uiHelper.saveStringSet("purchasedIds", purchasedIds, getBaseContext());
                                // "free" maps to 0; any other value must parse as a float, or
                                // parseFloat throws inside the callback.
                                if (task.getResult().get("paid").toString().equals("free")) {
                                    uiHelper.saveFloat("paid", 0f, getBaseContext());
                                } else {
                                    uiHelper.saveFloat("paid", Float.parseFloat(task.getResult().get("paid").toString()), getBaseContext());
                                }
                                int coins = 0;
                                // A missing "coins" value saves 0; a present one must be an
                                // integer string.
                                if (task.getResult().get("coins") != null)
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                uiHelper.saveInt("coins", coins, getBaseContext());
                            } else {
                                AppLog.debug(TAG, "error: " + task.getResult());
                            }
                        }
                        // Runs for both the success and the "error"-key result, passing the
                        // current items, which may still be null if no snapshot has arrived.
                        if (adapter != null) {
                            AppLog.debug(TAG, "adapter update functions");
                            ((AdministrationAdapter) adapter).updateData(items, purchasedIds);
                        }
                    }
                });
    }


    /**
     * Starts a Play purchase whose SKU comes from the price, e.g. 4.5 gives "quinceanera.4.50";
     * Locale.ENGLISH keeps the decimal point from becoming a comma. price must be non-null because
     * it is unboxed into pendingPrice.
     */
    public void startPurchase(String productId, Float price) {
        pendingPurchaseId = productId;
        pendingPrice = price;
        if (billing.isInitialized()) {
            billing.purchase(this, "quinceanera." + String.format(Locale.ENGLISH, "%.2f", price));
        } else if (billingRetries < 2) {
            billingRetries++;
            // The no-arg Handler binds to the calling thread's looper, so this must be called from
            // the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPurchase(productId, price);
                }
            }, 500);
        } else {
            // Redraws rows to clear purchase-in-progress state before the toast.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            uiHelper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", getBaseContext());

        }
    }

    /**
     * Saves the chosen language under both "selectedLanguage" and "language" in the "common"
     * preferences, then rebuilds the navigation title, header title and list text.
     */
    public void setLanguage(final String filter) {
        SharedPreferences sharedPreferences = getSharedPreferences("common", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("selectedLanguage", filter);
        editor.putString("language", filter);
        editor.apply();

        navigationTitle.setText(uiHelper.localize("Administración", "Administration", "Gerenciamento", getBaseContext()).toUpperCase());
        // The header is only re-localized once the 999 document has filled titles; the stored
        // "\\n" sequences become real line breaks.
        if (titles != null && titles.get("titleEs") != null)
            headerTitle.setText(uiHelper.localize(titles.get("titleEs"), titles.get("titleEn"), titles.get("titlePt"), getBaseContext()).replace("\\n", "\n"));
        // If no snapshot has created the adapter yet, it is created here with whatever items
        // currently holds.
        if (adapter == null) {
            adapter = new AdministrationAdapter(this, items, purchasedIds);
            try {
                listView.setAdapter(adapter);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            ((AdministrationAdapter) adapter).updateData(items, purchasedIds);
        }
    }

    /**
     * Must run after setContentView and before any code that touches the view fields; it also
     * applies fonts to both titles.
     */
    public void bindViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);
        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());
        uiHelper.applyFont(headerTitle, "regular", getBaseContext());
        emptyImage = findViewById(R.id.emptyImageView);
        emptyText = findViewById(R.id.emptyTextView);

    }

    /**
     * Builds a support report from the exception, e.g. a function error becomes "CODE(details)",
     * appends the event footer, and shows a non-cancelable dialog whose button opens an email
     * chooser addressed to supportEmail.
     */
    public void showPurchaseError(Exception e) {
        // Skips the dialog entirely when the window is not on screen, such as after the activity
        // has gone to the background.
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
            errorDetails = errorDetails + uiHelper.buildEventFooter(getBaseContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(uiHelper.localize("Error", "Error", "Erro", getBaseContext()));
            builder.setMessage(uiHelper.localize("Lamentablemente se ha producido un error al realizar la compra. Por favor, mándanos un correo electrónico explicando el error producido.", "Unfortunately, there was an error with the purchase. Please send us an email with details of the error.", "Infelizmente, houve um erro na compra. Por favor envie um email com detalhes do erro para nós", getBaseContext()));
            builder.setCancelable(false);
            builder.setPositiveButton(uiHelper.localize("Enviar", "Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        intent.putExtra(Intent.EXTRA_SUBJECT, uiHelper.localize("Error al comprar la función (Android)", "Error while purchasing a feature (Android)", "Erro ao comprar função (Android)", getBaseContext()));
                        intent.putExtra(Intent.EXTRA_TEXT, errorDetails);
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showEmailError(getBaseContext());
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * An empty localized title hides the whole header block; any text shows it.
     */
    public void updateHeaderVisibility(String localized) {
        if (localized.length() == 0) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: the layout is set and views bound first, then Firebase and billing are
     * created, then settings, list setup, the snapshot listener and the purchases fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.administration);
        bindViews();
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        billing = new BillingProcessor(this, uiHelper.getAppKey(), uiHelper.getStaticId(), new BillingProcessor.IBillingHandler() {
            public void onPurchaseHistoryRestored() {
            }

            // The SKU is consumed first so the same price SKU can be bought again for other
            // features; only after consumption is the feature registered with pendingPurchaseId
            // and pendingPrice.
            public void onProductPurchased(String productId, TransactionDetails details) {
                billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    public void onPurchasesSuccess() {
                        purchaseFeature(pendingPurchaseId, pendingPrice);
                    }
                    public void onPurchasesError() {
                    }
                });
            }
            // Resets row state on any billing error and shows a toast only when a Throwable is
            // supplied.
            public void onBillingError(int errorCode, Throwable error) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (error != null) {
                    uiHelper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), getBaseContext());
                }
            }
            public void onBillingInitialized() {
                AppLog.debug(TAG, "onBillingInitialized: ");
            }
        });
        // With no stored event the empty string is sent to getPurchases and addFeature.
        eventNumber = prefs.getString("eventNumber", "");
        supportEmail = uiHelper.getStringSetting("supportEmail", getBaseContext());
        uiHelper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(uiHelper.localize("Administración", "Administration", "Gerenciamento", getBaseContext()).toUpperCase());
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);
        listView.setFocusable(false);
        appRated = uiHelper.getIntSetting("appRated", getBaseContext());
        // Seeds owned ids from the cache so the first adapter shows purchase state before the
        // network answer.
        purchasedIds = uiHelper.getStringList("purchasedIds", getBaseContext());
        // Listens live to the collection ordered by "number"; every snapshot rebuilds items and
        // updates or creates the adapter, and each document must have a numeric "number".
        administrationListener = firestore.collection("administration").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                items = new ArrayList<>();
                if (e == null && value != null) {
                    for (int j = 0; j < value.size(); j++) {
                        DocumentSnapshot doc = (DocumentSnapshot) value.getDocuments().get(j);
                        // The document numbered 999 is not listed: it supplies header titles and
                        // the support address, which is cached for later use.
                        if (Integer.parseInt(doc.get("number").toString()) == 999) {
                            headerTitle.setText(uiHelper.localize(doc.get("titleEs").toString(), doc.get("titleEn").toString(), doc.get("titlePt").toString(), getBaseContext()).replace("\\n", "\n"));
                            titles = new HashMap<>();
                            titles.put("titleEs", doc.get("titleEs").toString());
                            titles.put("titleEn", doc.get("titleEn").toString());
                            titles.put("titlePt", doc.get("titlePt").toString());
                            uiHelper.saveString("supportEmail", doc.get("address").toString(), getBaseContext());
                            updateHeaderVisibility(uiHelper.localize(doc.get("titleEs").toString(), doc.get("titleEn").toString(), doc.get("titlePt").toString(), getBaseContext()));
                        } else if (doc.get("onlyIos") == null || (doc.get("onlyIos") != null && !Boolean.parseBoolean(doc.get("onlyIos").toString()))) {
                            // A header row is added for the first document's group, and later
                            // whenever the group differs from the previous snapshot document,
                            // compared by snapshot index, so a skipped document still counts as
                            // the previous one. Example: A(g1), B(g1), C(g2) gives header g1, A,
                            // B, header g2, C. Later headers also need items to already hold more
                            // than one entry.
                            if (j == 0 || (items != null && items.size() > 1 && doc.get("group") != null && !doc.get("group").toString().equals(((DocumentSnapshot) value.getDocuments().get(j - 1)).get("group").toString()))) {
                                HashMap<String, Object> header = new HashMap<>();
                                if (j == 0) {
                                    if (doc.get("group") != null) {
                                        header.put("header", doc.get("group").toString());
                                        items.add(header);
                                    }
                                } else {
                                    header.put("header", doc.get("group").toString());
                                    items.add(header);
                                }
                            }
                            items.add(doc.getData());
                            // The "Rewards" document also carries reward settings, which are
                            // cached as integers for use elsewhere.
                            if (doc.getData().get("storyboard") != null && doc.getData().get("storyboard").toString().equals("Rewards")) {
                                uiHelper.saveInt("checkInPrice", Integer.parseInt(doc.getData().get("checkInPrice").toString()), getBaseContext());
                                uiHelper.saveInt("adPrice", Integer.parseInt(doc.getData().get("adPrice").toString()), getBaseContext());
                                uiHelper.saveInt("dailyLimit", Integer.parseInt(doc.getData().get("dailyLimit").toString()), getBaseContext());
                            }
                        }
                    }
                    // Whichever of this listener or the other callbacks runs first creates the
                    // adapter; later ones only update it.
                    if (adapter == null) {
                        adapter = new AdministrationAdapter(Administration.this, items, purchasedIds);
                        try {
                            listView.setAdapter(adapter);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        ((AdministrationAdapter) adapter).updateData(items, purchasedIds);
                    }
                    // Empty state variant 0 means no rows; variant 1 below is used when the listen
                    // fails.
                    if (items != null && items.size() > 0) {
                        uiHelper.hideEmptyState(emptyImage, emptyText, null);
                    } else {
                        uiHelper.loadEmptyState(emptyImage, emptyText, null, "Administration", 0, "", getBaseContext());
                    }
                } else {
                    AppLog.error(TAG, "Listen failed.", e);
                    uiHelper.loadEmptyState(emptyImage, emptyText, null, "Administration", 1, "", getBaseContext());
                }
            }
        });
        // Runs in parallel with the listener; either may finish first, which is why both check
        // adapter for null.
        loadPurchases();
        uiHelper.hideSystemUi(getWindow());
    }

}
