/*
 * Shows purchasable packages loaded from Firestore and turns the user's choice into a profile
 * created on the server. onCreate starts Firestore snapshot listeners for the purchase settings,
 * prices, list items and packages. Their results go into shared fields (available, supportEmail,
 * prices, listItems, packages), and the adapter is built once both packages and listItems are
 * non-empty. A paid choice runs startPurchase, then launchBillingPurchase, the Play billing
 * callback and createProfile; a free choice calls createProfile directly, and the header buttons
 * call submitCreateRequest. Both creation paths call the "purchaseProfile" callable function and
 * pass its result to handleProfileResponse, which stores the returned credentials and then opens a
 * gallery or goes through checkAdministration to the menu.
 */
package com.mivedor.quinceanera.Purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PurchasePackages extends AppCompatActivity {

    /**
     * Tag passed to every AppLog call in this activity.
     */
    String logTag = "PurchasePackages";
    UiHelper utils = new UiHelper();
    SharedPreferences profilePrefs;
    /**
     * Package whose "sections" list of purchase ids becomes the request payload; startPurchase
     * sets it to the chosen item, and submitCreateRequest overwrites it with the first package.
     */
    HashMap<String, Object> selectedPackage;
    /**
     * Parsed from the selected package's "price". A value above zero sends the user to billing and
     * builds the product id; zero takes the free path. It is sent rounded as "paid" and saved
     * after success.
     */
    float price = 0f;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    LinearLayout header;
    TextView invitationTitle;
    Button invitationButton;
    TextView filterTitle;
    Button filterButton;
    TextView headerTitle;
    Button faqButton;

    ImageView emptyImage;
    TextView emptyText;
    FirebaseFirestore firestore;
    /**
     * The four registrations held here are removed in onDestroy so the snapshot callbacks stop
     * touching views after the activity is gone.
     */
    ListenerRegistration settingsListener, pricesListener, listListener, packagesListener;
    private FirebaseFunctions functions;
    private FirebaseAuth auth;
    FirebaseRemoteConfig remoteConfig;
    RecyclerView recyclerView;
    List<Map<String, Object>> packages;
    List<Map<String, Object>> listItems;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    PackageAdapter purchaseAdapter;
    BillingProcessor billingClient;
    /**
     * Built in launchBillingPurchase from the price, for example price 2.5 gives
     * "quinceanera.2.50".
     */
    String productId = "";
    /**
     * Bounds how many times checkAdministration re-listens after a listener error; each creation
     * attempt resets it to zero.
     */
    int listenRetries = 0;
    /**
     * Counts failed "purchaseProfile" calls; the first two trigger resetUserAndSignIn and the
     * third shows the error dialog. startPurchase resets it.
     */
    int retries = 0;
    /**
     * Compared in launchBillingPurchase to choose between waiting, re-initializing billing and
     * giving up; startPurchase resets it.
     */
    int billingRetries = 0;
    /**
     * Compared in launchBillingPurchase to choose between a plain anonymous sign-in, a full user
     * reset and giving up; startPurchase resets it.
     */
    int networkRetries = 0;
    /**
     * Counts the one-second waits handleProfileResponse makes for a signed-in user; after two it
     * shows the error dialog. A successful function call resets it.
     */
    int authRetries = 0;
    int attempts = 0;
    /**
     * Kept as a field because the error dialog's Send button reads it later, when it builds the
     * support email body.
     */
    String errorMessage = "";
    /**
     * Replaced with a new Dialog each time loading starts; dismissed on success, on redirect and
     * in showError.
     */
    Dialog loadingDialog;
    /**
     * The button and spinner of the row that started a purchase; they stay null until
     * startPurchase runs, which is the case on the header-button path.
     */
    Button purchaseButton;
    ProgressBar progressBar;
    /**
     * Starts from the value cached in prefs and is refreshed from the settings document's
     * "address" field.
     */
    String supportEmail;
    /**
     * Replaced on every prices snapshot by the document whose "iso" equals market, or by an empty
     * map when none matches.
     */
    Map<String, Object> prices;
    /**
     * Currency code that onBillingInitialized stores as "priceLocale". It is read only in
     * onCreate, so a code saved during this session is used the next time the activity is created.
     */
    String market;
    /**
     * Set to 1 after the first prices snapshot that arrives without an error.
     */
    int pricesLoaded;
    /**
     * Mirrors the settings document's "available" flag; when false, or before settings load,
     * startPurchase opens an email request instead of a purchase.
     */
    boolean available;
    AppEventsLogger analytics;

    /**
     * Creates a free invitation or filter profile from the first package. The payload matches
     * createProfile but has paid 0 and a "create" field. When packages has not loaded or is empty,
     * nothing is sent.
     */
    public void submitCreateRequest(Boolean invitation){
        if(packages != null && packages.size() != 0){
            // Packages are queried ordered by "number", so index 0 is the package with the lowest
            // number.
            selectedPackage = (HashMap<String, Object>) packages.get(0);
            attempts += 1;
            listenRetries = 0;
            loadingDialog = new Dialog(this);
            utils.setFullscreen(getWindow());
            utils.showLoadingDialog("Cargando", "Loading", "Carregando", loadingDialog, getBaseContext());
            // The "common" prefs hold the language choice; an empty value is reported to the
            // function as "unknown".
            SharedPreferences commonPrefs = getSharedPreferences("common", Context.MODE_PRIVATE);
            String language = commonPrefs.getString("language", "");
            Map<String, Object> details = new HashMap<>();
            details.put("paid", 0);
            // The boolean picks the "create" value the server receives and, later, which gallery
            // handleProfileResponse opens.
            if(invitation){
                details.put("create", "invitation");
            } else {
                details.put("create", "filter");
            }
            if(market != null && market.length() > 0){
                details.put("market", market);
            } else {
                details.put("market", "unknown");
            }
            if(language != null && language.length() > 0){
                details.put("language", language);
            } else {
                details.put("language", "unknown");
            }
            Map<String, Object> data = new HashMap<>();
            data.put("details", details);
            List<Map<String, Object>> selectedList = new ArrayList<>();
            List<Map<String, Object>> nonSectionList = new ArrayList<>();
            // "sections" holds purchase ids. Each id is resolved against listItems through
            // findPurchaseById, and only the listed fields are copied, with an empty "title".
            List<String> spuMap = (List<String>) selectedPackage.get("sections");
            AppLog.debug(logTag, "selectedList: " + spuMap);
            for (int i = 0; i < spuMap.size(); i++) {
                HashMap <String, Object> storyboard =  findPurchaseById(spuMap.get(i));
                Map<String, Object> item = new HashMap<>();
                item.put("titleEs", storyboard.get("titleEs"));
                item.put("titleEn", storyboard.get("titleEn"));
                item.put("titlePt", storyboard.get("titlePt"));
                item.put("storyboard", storyboard.get("storyboard"));
                item.put("storyboardId", storyboard.get("storyboardId"));
                item.put("download", storyboard.get("download"));
                item.put("isSection", storyboard.get("isSection"));
                item.put("icon", storyboard.get("icon"));
                item.put("purchaseId", storyboard.get("purchaseId"));
                item.put("title", "");
                // Section items are numbered by the list size when they are added: even sizes get
                // size + 1 and odd sizes get size + 100. Four sections are numbered 1, 101, 3,
                // 103. Non-section items get no number.
                if(storyboard.get("isSection") != null && Boolean.parseBoolean(storyboard.get("isSection").toString())){
                    if(selectedList.size()%2 == 0){
                        item.put("number", (selectedList.size() + 1));
                    } else {
                        item.put("number", selectedList.size() + 100);
                    }
                    selectedList.add(item);
                } else {
                    nonSectionList.add(item);
                }
            }
            // Non-section items are appended after every section, so the server always receives
            // sections first.
            if(nonSectionList.size() > 0){
                selectedList.addAll(nonSectionList);
            }
            data.put("purchase", selectedList);
            // The callable receives a map with "details" and "purchase"; the continuation below
            // unwraps the returned data as a map.
            functions.getHttpsCallable("purchaseProfile")
                    .call(data)
                    .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                        @Override
                        public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                            // If the call failed, getResult throws here, so the continuation task
                            // fails with that exception and onComplete sees it as unsuccessful.
                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            return result;
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                        @Override
                        public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                            if (!task.isSuccessful()) {
                                AppLog.debug(logTag, "!task: " + task.getException());
                                // With retries at 0 or 1 the user is reset and signed in again;
                                // the callback of resetUserAndSignIn then calls createProfile. The
                                // third failure shows the error dialog.
                                if (retries < 2) {
                                    retries += 1;
                                    resetUserAndSignIn();
                                } else {
                                    showError(task.getException());
                                }
                            } else {
                                // Resets the wait counter so handleProfileResponse gets its full
                                // two waits for a signed-in user.
                                authRetries = 0;
                                // redirect is true here, so on success the user goes straight to
                                // the invitation or filter gallery.
                                handleProfileResponse(task, true, invitation);
                            }
                        }
                    });
        }

    }

    /**
     * Sends the selected package to "purchaseProfile" with the rounded price as "paid". Called
     * after a consumed purchase, for a free package and by resetUserAndSignIn. It requires
     * selectedPackage and listItems to be set.
     */
    public void createProfile() {
        attempts += 1;
        listenRetries = 0;
        loadingDialog = new Dialog(this);
        utils.setFullscreen(getWindow());
        utils.showLoadingDialog("Creando tu perfil", "Creating your profile", "Criando seu perfil", loadingDialog, this);
        String eventNumber = profilePrefs.getString("eventNumber", "");
        // When a profile already exists (non-zero userId plus an eventNumber) and the package is
        // free, no new profile is requested; the flow jumps to checkAdministration. Paid purchases
        // always create a new profile.
        if(profilePrefs.getInt("userId", 0) != 0 && eventNumber.length() > 0 && price == 0){
            checkAdministration();
            return;
        }
        SharedPreferences commonPrefs = getSharedPreferences("common", Context.MODE_PRIVATE);
        String language = commonPrefs.getString("language", "");
        Map<String, Object> details = new HashMap<>();
        // Math.round on a float returns an int, so 2.5 becomes 3 and 1.49 becomes 1.
        details.put("paid", Math.round(price));
        if(market != null && market.length() > 0){
            details.put("market", market);
        } else {
            details.put("market", "unknown");
        }
        if(language != null && language.length() > 0){
            details.put("language", language);
        } else {
            details.put("language", "unknown");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("details", details);
        List<Map<String, Object>> selectedList = new ArrayList<>();
        List<Map<String, Object>> nonSectionList = new ArrayList<>();
        List<String> spuMap = (List<String>) selectedPackage.get("sections");
        AppLog.debug(logTag, "selectedList: " + spuMap);
        for (int i = 0; i < spuMap.size(); i++) {
            HashMap <String, Object> storyboard =  findPurchaseById(spuMap.get(i));
            Map<String, Object> item = new HashMap<>();
            item.put("titleEs", storyboard.get("titleEs"));
            item.put("titleEn", storyboard.get("titleEn"));
            item.put("titlePt", storyboard.get("titlePt"));
            item.put("storyboard", storyboard.get("storyboard"));
            item.put("storyboardId", storyboard.get("storyboardId"));
            item.put("download", storyboard.get("download"));
            item.put("isSection", storyboard.get("isSection"));
            item.put("icon", storyboard.get("icon"));
            item.put("purchaseId", storyboard.get("purchaseId"));
            item.put("title", "");
            // Same ordering rule as submitCreateRequest: with sections A, B and C the numbers are
            // 1, 101 and 3, and non-section items follow with no number.
            if(storyboard.get("isSection") != null && Boolean.parseBoolean(storyboard.get("isSection").toString())){
                if(selectedList.size()%2 == 0){
                    item.put("number", (selectedList.size() + 1));
                } else {
                    item.put("number", selectedList.size() + 100);
                }
                selectedList.add(item);
            } else {
                nonSectionList.add(item);
            }
        }
        if(nonSectionList.size() > 0){
            selectedList.addAll(nonSectionList);
        }
        data.put("purchase", selectedList);
        functions.getHttpsCallable("purchaseProfile")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(logTag, "!task: " + task.getException());
                            // Failures 1 and 2 reset the Firebase user and retry through
                            // resetUserAndSignIn; the third shows the dialog with the exception's
                            // details.
                            if (retries < 2) {
                                retries += 1;
                                resetUserAndSignIn();
                            } else {
                                showError(task.getException());
                            }
                        } else {
                            authRetries = 0;
                            // redirect false makes handleProfileResponse finish through
                            // checkAdministration instead of opening a gallery.
                            handleProfileResponse(task, false, false);
                        }
                    }
                });
    }


    /**
     * Listens to the "administration" collection and ignores the documents. The first snapshot
     * without an error counts as proof that the refreshed account can read it; loading then closes
     * and the menu opens.
     */
    public void checkAdministration() {
        final Query docRef = firestore.collection("administration")
                .orderBy("number");
        docRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                if (error != null) {
                    // Only the first two errors are retried, and only a permission-denied error
                    // re-listens. Other errors within that limit are logged and nothing else
                    // happens.
                    if (listenRetries < 2) {
                        listenRetries += 1;
                        AppLog.error(logTag, "Listen failed.", error);
                        if (error.getCode() != null && error.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            AppLog.debug(logTag, "permission denied");
                            FirebaseUser user = auth.getCurrentUser();
                            // Forcing a token refresh picks up claims the server may have just set
                            // on the account. The listen is retried whether or not the refresh
                            // succeeds.
                            user.getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                        public void onSuccess(GetTokenResult result) {
                                            AppLog.debug(logTag, "claims: " + result.getClaims());
                                            checkAdministration();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            checkAdministration();
                                        }
                                    });
                        }
                    } else {
                        showError(error);
                    }
                } else {
                    utils.clearFullscreen(getWindow());
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                    // Marks the profile as an event profile; the back button therefore clears
                    // eventNumber and userId only for profiles not marked invitation or filter.
                    profilePrefs.edit().putString("eventOrInvitation", "event").apply();
                    utils.openActivity("Menu","Onboarding", PurchasePackages.this);
                    // Finishing removes this screen from the back stack, so back from the menu
                    // does not return to the purchase list.
                    finish();
                }
            }
        });
    }

    /**
     * Copies the demo event's design colors into the "profile" prefs. For example, key "red" under
     * "menu" is stored as "menured" followed by the localized demo string, and its value is parsed
     * as a float.
     */
    public void loadThemeColors(){
        String demo = utils.localize("DemoEs", "DemoEn", "DemoPt", getBaseContext());
        // The document path depends on the localized demo string, so each language reads its own
        // demo event's colors.
        DocumentReference colorsRef = firestore.collection("events").document("event" + demo)
                .collection("design")
                .document("colors");
        colorsRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    try {
                        Map<String, Object> data = task.getResult().getData();
                        SharedPreferences sharedPref = getSharedPreferences("profile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPref.edit();
                        // Each of the three groups is optional; a missing group writes nothing,
                        // and other groups in the document are ignored.
                        if(data != null){
                            Map<String, Object> map = null;
                            if(data.get("menu") != null){
                                map = (Map<String, Object>) data.get("menu");
                                Set<String> keys = map.keySet();
                                for (String key: keys) {
                                    edit.putFloat("menu" + key + demo, Float.parseFloat(map.get(key).toString()));
                                }
                            }
                            if(data.get("navbar") != null){
                                map = (Map<String, Object>) data.get("navbar");
                                Set<String> keys = map.keySet();
                                for (String key: keys) {
                                    edit.putFloat("navbar" + key + demo, Float.parseFloat(map.get(key).toString()));
                                }
                            }
                            if(data.get("general") != null){
                                map = (Map<String, Object>) data.get("general");
                                Set<String> keys = map.keySet();
                                for (String key: keys) {
                                    edit.putFloat("general" + key + demo, Float.parseFloat(map.get(key).toString()));
                                }
                            }
                            // Reached only when every value parsed. Any cast or parse exception
                            // jumps to the catch, and none of the staged values is written.
                            edit.apply();
                        }
                    } catch (Exception ignored) { }
                }
            }
        });
    }

    /**
     * Keeps listItems in sync with purchase/settings/list. Both this listener and the packages
     * listener may build the adapter, so it is created by whichever snapshot arrives when both
     * lists are filled.
     */
    public void listenForPurchaseList(){
        final CollectionReference docRef = firestore.collection("purchase")
                .document("settings")
                .collection("list");
        listListener = docRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                // Replaced before the error check, so after a failed snapshot listItems is empty
                // rather than stale.
                listItems = new ArrayList<>();
                if (error == null && snapshot != null) {
                    for (int i = 0; i < snapshot.size(); i++){
                        DocumentSnapshot ds = (DocumentSnapshot) snapshot.getDocuments().get(i);
                        listItems.add(ds.getData());
                    }
                    if(packages != null && packages.size() > 0){
                        // The adapter is created once; later snapshots only push new data into it
                        // through setData.
                        if(purchaseAdapter == null){
                            purchaseAdapter = new PackageAdapter(PurchasePackages.this, packages, listItems);
                            try {
                                recyclerView.setAdapter(purchaseAdapter);
                            } catch (Exception ex){
                                AppLog.debug(logTag, "exception");
                                ex.printStackTrace();
                            }
                        } else {
                            purchaseAdapter.setData(packages, listItems);
                        }
                    }
                    // The empty state is hidden only when list items exist; an empty list leaves
                    // it as it is.
                    if(listItems != null && listItems.size() > 0){
                        utils.hideEmptyState(emptyImage, emptyText, null);
                    }
                } else {
                    AppLog.error(logTag, "Listen failed.", error);
                }
            }
        });
    }

    /**
     * Returns the price for the package at index. A Remote Config value keyed by its purchaseId
     * wins when it is above zero. A missing key reads as 0, which falls back to the package's
     * "price" field. No purchaseId gives 0.
     */
    public float getPackagePrice(int index){
        if(packages.get(index).get("purchaseId") != null){
            if(remoteConfig.getDouble(packages.get(index).get("purchaseId").toString()) > 0){
                return (float) remoteConfig.getDouble(packages.get(index).get("purchaseId").toString());
            } else {
                return Float.parseFloat(packages.get(index).get("price").toString());
            }
        } else {
            return 0;
        }
    }

    /**
     * Linear search comparing each item's purchaseId as a string. The first match wins, and null
     * is returned when no item matches.
     */
    public HashMap<String, Object> findPurchaseById(String id) {
        HashMap<String, Object> result = null;
        for (int i = 0; i < listItems.size(); i++) {
            if(listItems.get(i).get("purchaseId").toString().equals(id)){
                result = (HashMap<String, Object>)listItems.get(i);
                break;
            }
        }
        return result;
    }

    /**
     * Returns the current user's uid, or an empty string when nobody is signed in; callers treat a
     * length above 10 as signed in.
     */
    public String getFirebaseUserId(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if(user != null) return user.getUid();
        else return "";
    }

    /**
     * Entry point when a package is chosen; resets the retry counters and records the row's button
     * and spinner for the loading state.
     */
    public void startPurchase(HashMap<String, Object> item, Button button, ProgressBar progressBar){
        retries = 0;
        selectedPackage = item;
        // The package must carry a parseable "price"; this value picks the billing path or the
        // free path.
        this.price = Float.parseFloat(item.get("price").toString());
        this.purchaseButton = button;
        this.progressBar = progressBar;
        if(available){
            billingRetries = 0;
            networkRetries = 0;
            if(price > 0){
                launchBillingPurchase();
            } else {
                AppLog.debug(logTag, "Free purchase");
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                SharedPreferences commonPrefs = getSharedPreferences("common", Context.MODE_PRIVATE);
                String userId = commonPrefs.getString("freeProfileCreated", "");
                // Any non-empty "freeProfileCreated" value blocks a second free profile on this
                // install, whichever user is signed in.
                if((user != null && userId.equals(user.getUid())) || userId.length() > 0){
                    utils.showErrorToast(  "No puedes crear más perfiles gratuitos",
                            "You can't create free profiles anymore",
                            "Você não pode mais criar perfis gratuitos", getBaseContext());
                    analytics.logEvent("purchaseFreeCorruption");
                    AppLog.debug(logTag, "Free purchase corruption");
                    return;
                }
                // Without a signed-in user, an anonymous sign-in is started and createProfile runs
                // after a fixed one-second delay, without waiting for the sign-in result.
                if(getFirebaseUserId().length() > 10){
                    createProfile();
                } else {
                    signInAnonymously();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            createProfile();
                        }
                    }, 1000);
                }
                // The marker is written as soon as creation starts, not when it succeeds, so even
                // a failed free attempt blocks later free attempts.
                if(user != null){
                    commonPrefs.edit().putString("freeProfileCreated", user.getUid()).apply();
                } else {
                    commonPrefs.edit().putString("freeProfileCreated", "created").apply();
                }
                analytics.logEvent("purchasePackageFree");
                AppLog.debug(logTag, "Free purchase create");
            }
        } else {
            // While purchases are unavailable, the chooser opens a prefilled email to the support
            // address; if no chooser can start, an email error is shown.
            try {
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, utils.localize("Solicitud", "Request", "Solicitação", getBaseContext()));
                sendMail.putExtra(Intent.EXTRA_TEXT, utils.localize("Por favor infórmame cuando esté disponible la compra de la app", "Please let me know when the in-app purchase becomes available", "Por favor avisem quando uma compra in-app ficará disponível", getBaseContext()));
                sendMail.setType("text/plain");
                startActivity(Intent.createChooser(sendMail, ""));
            } catch (Exception ex){
                ex.printStackTrace();
                utils.showEmailError(getBaseContext());
            }
        }

    }

    /**
     * Looks up the views and attaches click handlers. The handlers read profilePrefs, which
     * onCreate assigns right after this method, so they rely on no click arriving before onCreate
     * finishes.
     */
    public void bindViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going back discards the stored eventNumber and userId unless the profile was
                // marked invitation or filter, so createProfile's shortcut does not apply on the
                // next visit.
                if(!profilePrefs.getString("eventOrInvitation", "").equals("invitation") && !profilePrefs.getString("eventOrInvitation", "").equals("filter")){
                    profilePrefs.edit().putString("eventNumber", "").apply();
                    profilePrefs.edit().putInt("userId", 0).apply();
                }
                finish();
            }
        });
        header = findViewById(R.id.header);
        invitationTitle = findViewById(R.id.invitationTitle);
        invitationButton = findViewById(R.id.invitationButton);
        invitationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String eventNumber = profilePrefs.getString("eventNumber", "");
                // An existing profile (non-zero userId plus eventNumber) goes straight to the
                // invitation gallery; otherwise a free invitation profile is requested first.
                if(profilePrefs.getInt("userId", 0) != 0 && eventNumber.length() > 0){
                    profilePrefs.edit().putString("eventOrInvitation", "invitation").apply();
                    utils.openActivity("Invitations", "InvitationsGallery", PurchasePackages.this);
                } else {
                    listenRetries = 0;
                    loadingDialog = new Dialog(PurchasePackages.this);
                    utils.setFullscreen(getWindow());
                    utils.showLoadingDialog("Cargando", "Loading", "Carregando", loadingDialog, getBaseContext());
                    submitCreateRequest(true);
                }
            }
        });
        filterTitle = findViewById(R.id.filterTitle);
        filterButton = findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String eventNumber = profilePrefs.getString("eventNumber", "");
                // Same rule as the invitation button, but it marks the profile as a filter and
                // opens the Snapchat gallery.
                if(profilePrefs.getInt("userId", 0) != 0 && eventNumber.length() > 0){
                    profilePrefs.edit().putString("eventOrInvitation", "filter").apply();
                    utils.openActivity("Snapchat", "SnapchatGallery", PurchasePackages.this);
                } else {
                    listenRetries = 0;
                    loadingDialog = new Dialog(PurchasePackages.this);
                    utils.setFullscreen(getWindow());
                    utils.showLoadingDialog("Cargando", "Loading", "Carregando", loadingDialog, getBaseContext());
                    submitCreateRequest(false);
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        faqButton = findViewById(R.id.faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The "faq" pref value is set before opening the FAQ activity.
                profilePrefs.edit().putString("faq", "q&a").apply();
                analytics.logEvent("readFAQ");
                utils.openActivity("Other","Faq", PurchasePackages.this);
            }
        });
        emptyImage = findViewById(R.id.emptyImageView);
        emptyText = findViewById(R.id.emptyTextView);
        utils.applyFont(invitationTitle, "demi", getBaseContext());
        utils.applyFont(invitationButton, "bold", getBaseContext());
        utils.applyFont(filterTitle, "demi", getBaseContext());
        utils.applyFont(filterButton, "bold", getBaseContext());
        utils.applyFont(headerTitle, "demi", getBaseContext());
        utils.applyFont(faqButton, "demi", getBaseContext());
        utils.styleButtonWithColor(invitationButton, 239, 138, 186);
        utils.styleButtonWithColor(filterButton, 239, 138, 186);
    }

    /**
     * Shows a non-cancelable error dialog whose Send button emails the error details to support.
     * Nothing happens while the activity's window is not shown.
     */
    public void showError(@Nullable Exception task) {
        if(getWindow().getDecorView().isShown()) {
            utils.clearFullscreen(getWindow());
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            utils.finishLoading(purchaseButton, progressBar, 76, 218, 100);
            if (task != null) {
                // Functions errors are formatted as code(details), for example "INTERNAL(null)";
                // other exceptions use their message, and a null exception gives "Exception - 0".
                if (task instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException.Code code = ((FirebaseFunctionsException) task).getCode();
                    Object details = ((FirebaseFunctionsException) task).getDetails();
                    errorMessage = code + "(" + details + ")";

                } else {
                    errorMessage = String.valueOf(task.getMessage());
                }
            } else {
                errorMessage = "Exception - 0";
            }
            Context context = new ContextThemeWrapper(PurchasePackages.this, R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(utils.localize("Error","Error", "Erro", getBaseContext()));
            builder.setMessage(utils.localize("Lamentablemente, se cometió un error al crear tu perfil. Por favor, envíanos un correo electrónico con los detalles.",
                    "Unfortunately, there was an error while creating your profile. Please send us an email with details.",
                    "Infelizmente ocorreu um erro ao criar seu perfil. Por favor, envie um email com os detalhes do erro.", getBaseContext()));
            builder.setCancelable(false);
            // The dialog's only button builds the email when it is tapped, so it includes the
            // errorMessage set just above.
            builder.setPositiveButton(utils.localize("Enviar","Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent sendMail = new Intent(Intent.ACTION_SEND);
                        sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        sendMail.putExtra(Intent.EXTRA_SUBJECT, utils.localize("Error al crear el perfil (Android)", "Error while creating a profile (Android)", "Erro, criando perfil (Android)", getBaseContext()));
                        sendMail.putExtra(Intent.EXTRA_TEXT, utils.localize("Por favor contáctame para resolver el error de la compra", "Please contact me to fix the purchasing error", "Entre em contato comigo para resolver um erro de compra", getBaseContext()) + "\n\n" + errorMessage);
                        sendMail.setType("text/plain");
                        startActivity(Intent.createChooser(sendMail, ""));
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
     * Starts the Play purchase once the app check passes, billing is initialized and a user is
     * signed in. Each step that is not ready reschedules this method on a delay.
     */
    public void launchBillingPurchase(){
        AppLog.debug(logTag, "checkApp: " + utils.isEnabled(getBaseContext()));
        if(utils.isEnabled(getBaseContext())){
            utils.startLoading(purchaseButton, progressBar, 76, 218, 100);
            if(billingClient.isInitialized()){
                if (getFirebaseUserId().length() > 10) {
                    // Locale.ENGLISH keeps the decimal point in the product id, so price 2.5
                    // always gives "quinceanera.2.50", even where the default locale would write a
                    // comma.
                    productId = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", price);
                    analytics.logEvent("purchasePackageStart");
                    billingClient.purchase(PurchasePackages.this, productId);
                } else {
                    // When no user is signed in, the first tier signs in anonymously and retries
                    // after 500 ms, the second resets the user and retries after one second, and
                    // the last stops loading and shows a network toast.
                    if(networkRetries < 2){
                        signInAnonymously();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                launchBillingPurchase();
                            }
                        }, 500);
                    } else if(networkRetries < 4){
                        resetUserAndSignIn();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                launchBillingPurchase();
                            }
                        }, 1000);
                    } else {
                        utils.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                        utils.showErrorToast(    "No hay conexión a Internet, o está actualizada la versión no oficial de la app",
                                "Bad network connection or you have an unofficial application version",
                                "Conexão ruim ou foi instalada uma versão não oficial do aplicativo", getBaseContext());
                    }
                }
            } else {
                // While billing is not initialized, the first tier retries after 500 ms, the
                // second calls initialize and retries after one second, and the last stops loading
                // and shows a Google Play toast.
                if(billingRetries < 2) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            launchBillingPurchase();
                        }
                    }, 500);
                } else if(billingRetries < 4){
                    billingClient.initialize();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            launchBillingPurchase();
                        }
                    }, 1000);
                } else {
                    utils.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                    utils.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Erro: Google Play", getBaseContext());
                }
            }
        } else {
            // When the app check fails, the event is logged and a toast shown; no loading state
            // was started, so none is cleared.
            analytics.logEvent("purchaseCorruption");
            utils.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", getBaseContext());
        }
    }

    /**
     * Finishes profile creation. It waits for a signed-in user and force-refreshes the token, then
     * stores the returned eventNumber and passwords and moves on. If the result holds an "error"
     * key, it shows the free-limit toast instead.
     */
    public void handleProfileResponse(Task<HashMap<String, Object>> task, final Boolean redirect, final Boolean invitation){
        if(authRetries < 2){
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                user.getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    public void onSuccess(GetTokenResult result) {
                        // The server reports the free-profile limit through an "error" key in the
                        // result, not through a failed call. This toast path stops loading and
                        // returns without storing anything.
                        if(task.getResult().containsKey("error")){
                            utils.clearFullscreen(getWindow());
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            AppLog.debug(logTag, "Free profile");
                            utils.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                            utils.showErrorToast("No puedes crear más perfiles gratuitos",
                                    "You can't create free profiles anymore",
                                    "Você não pode mais criar perfis gratuitos", getBaseContext());
                            analytics.logEvent("purchaseFreeCorruption2");
                            return;
                        }
                        AppLog.debug(logTag, "claims: " + result.getClaims());
                        // A non-zero userId together with a stored eventNumber is what the header
                        // buttons, createProfile and the back button test to treat a profile as
                        // existing.
                        profilePrefs.edit().putInt("userId", 2).apply();
                        // The result must contain eventNumber, adminPassword and guestPassword;
                        // each is stored as a string.
                        profilePrefs.edit().putString("eventNumber", task.getResult().get("eventNumber").toString()).apply();
                        utils.saveString("adminPassword", task.getResult().get("adminPassword").toString(), getBaseContext());
                        utils.saveString("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                        utils.saveFloat("paid", (float) price, getBaseContext());
                        // redirect is true only on the submitCreateRequest path, which opens the
                        // chosen gallery; the purchase path finishes through checkAdministration.
                        if(redirect){
                            utils.clearFullscreen(getWindow());
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if(invitation){
                                profilePrefs.edit().putString("eventOrInvitation", "invitation").apply();
                                utils.openActivity("Invitations", "InvitationsGallery", PurchasePackages.this);
                                analytics.logEvent("createInvitationCompleted");
                            } else {
                                profilePrefs.edit().putString("eventOrInvitation", "filter").apply();
                                utils.openActivity("Snapchat", "SnapchatGallery", PurchasePackages.this);
                                analytics.logEvent("createFilterCompleted");
                            }
                        } else {
                            checkAdministration();
                            analytics.logEvent("purchasePackageCompleted");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failed token refresh goes straight to the error dialog with that
                        // exception.
                        showError(exception);
                    }
                });
            } else {
                // With no signed-in user yet, the method reruns after one second; after two waits
                // it shows the dialog, which reads "Exception - 0".
                authRetries += 1;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        handleProfileResponse(task, redirect, invitation);
                    }
                }, 1000);
            }
        } else {
            showError(null);
        }
    }

    /**
     * Starts an anonymous sign-in and only logs the outcome; callers wait on fixed delays instead
     * of this callback.
     */
    public void signInAnonymously(){
        auth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser newUser = auth.getCurrentUser();
                    AppLog.info(logTag, "userid: " + newUser.getUid());
                } else {
                    AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                }
            }
        });
    }

    /**
     * Signs out and deletes the current anonymous user, then signs in again anonymously and always
     * calls createProfile once that sign-in completes. The new sign-in starts whether or not the
     * delete succeeded.
     */
    public void resetUserAndSignIn(){
        // The user is captured before signOut, because getCurrentUser returns null afterwards and
        // the old account could no longer be deleted.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        auth.signOut();
        if (user != null) {
            user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        AppLog.info(logTag, "User account deleted.");
                    }
                    auth.signInAnonymously().addOnCompleteListener(PurchasePackages.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseUser newUser = auth.getCurrentUser();
                                AppLog.info(logTag, "userid: " + newUser.getUid());
                            } else {
                                AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                            }
                            createProfile();
                        }
                    });
                }
            });
        } else {
            auth.signInAnonymously().addOnCompleteListener(PurchasePackages.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        FirebaseUser newUser = auth.getCurrentUser();
                        AppLog.info(logTag, "userid: " + newUser.getUid());
                    } else {
                        AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                    }
                    createProfile();
                }
            });
        }
    }

    /**
     * Wires the screen. The views are bound first, then the Firebase and prefs handles, then the
     * billing client, and after that the layout setup and the Firestore listeners that fill the
     * list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchasepackages);
        bindViews();
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        auth = FirebaseAuth.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The billing handler drives the paid path: a completed purchase is consumed and then
        // creates the profile, and billing errors stop the loading state.
        billingClient = new BillingProcessor(this, utils.getAppKey(), utils.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Consuming the purchase lets the same price-based product id be bought again for
                // another profile; createProfile runs only after the consume succeeds.
                billingClient.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        createProfile();
                        analytics.logEvent("purchaseProfileCompleted");
                    }
                    @Override
                    public void onPurchasesError() {}
                });
            }
            @Override
            public void onBillingError(int errorCode, Throwable error) {
                AppLog.debug(logTag, "onBillingError: " + errorCode);
                utils.finishLoading(purchaseButton, progressBar, 76, 218, 100);
                // A null error is logged as a cancellation; a real error is shown on the UI thread
                // with its localized message.
                if(error != null){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            utils.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), getBaseContext());
                        }
                    });
                    analytics.logEvent("purchasePackageError");
                } else {
                    analytics.logEvent("purchasePackageCanceled");
                }
            }
            @Override
            public void onBillingInitialized() {
                AppLog.debug(logTag, "onBillingInitialized: ");
                // The details of the 1.00 product are fetched only for their currency code, which
                // is saved as "priceLocale" and read as market the next time the activity is
                // created.
                billingClient.getPurchaseListingDetailsAsync("quinceanera.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                        SkuDetails details = skuDetails.get(0);
                        if(details != null) {
                            AppLog.debug(logTag, "sku: " + details.currency);
                            profilePrefs.edit().putString("priceLocale", details.currency).apply();
                        }
                    }
                    @Override
                    public void onSkuDetailsError(String error) {}
                });
            }
            @Override
            public void onPurchaseHistoryRestored() {}
        });
        String eventNumber = profilePrefs.getString("eventNumber", "");
        utils.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(utils.localize("CREAR", "CREATE", "CRIAR", getBaseContext()));
        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        supportEmail = profilePrefs.getString("supportEmail", "");
        // Used by the prices listener below to pick the matching price document, and sent to the
        // server as "market".
        market = profilePrefs.getString("priceLocale", "");
        // Keeps the header text, the support address and the available flag in sync with
        // purchase/settings. A missing document leaves them unchanged; an error shows the empty
        // state and hides the header.
        settingsListener = firestore.collection("purchase")
                .document("settings")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot result, @Nullable FirebaseFirestoreException error) {
                        if(error == null && result != null){
                            if (result.exists()) {
                                header.setVisibility(View.VISIBLE);
                                invitationTitle.setText(utils.localize("Invitación digital", "Digital invitation", "Convite digital", getBaseContext()));
                                invitationButton.setText(utils.localize("Crear", "Create", "Criar", getBaseContext()));
                                filterTitle.setText(utils.localize("Filtro de Snapchat", "Snapchat filter", "Filtro Snapchat", getBaseContext()));
                                filterButton.setText(utils.localize("Crear", "Create", "Criar", getBaseContext()));
                                headerTitle.setText(utils.localize("Perfil de invitación", "Invitation profile", "Perfil de convite", getBaseContext()));
                                faqButton.setText(utils.localize("Respuestas a las preguntas sobre la app", "Answers to questions about the app", "Dúvidas sobre o aplicativo", getBaseContext()));
                                faqButton.setVisibility(View.VISIBLE);
                                supportEmail = result.get("address").toString();
                                profilePrefs.edit().putString("supportEmail", supportEmail).apply();
                                // Parses the field's string form, so only a value that reads as
                                // "true" (ignoring case) enables purchases.
                                if(Boolean.parseBoolean(result.get("available").toString())){
                                    available = true;
                                } else {
                                    available = false;
                                }
                            }
                        } else {
                            AppLog.error(logTag, "Listen failed.", error);
                            utils.loadEmptyState(emptyImage, emptyText, null, "Purchase", 1, "", getBaseContext());
                            header.setVisibility(View.GONE);
                        }
                    }
                });
        // Rebuilds prices on every snapshot; with several documents for the same iso, the last one
        // in the snapshot wins.
        pricesListener = firestore.collection("purchase")
                .document("settings")
                .collection("prices")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                        prices = new HashMap<>();
                        if (error != null) {
                            AppLog.error(logTag, "Listen failed.", error);
                        } else {
                            for (QueryDocumentSnapshot doc : snapshot) {
                                if(doc.get("iso") != null && doc.get("iso").toString().equals(market)){
                                    prices = doc.getData();
                                }
                            }
                            pricesLoaded = 1;
                        }
                    }
                });
        // Started before the packages listener, but either snapshot may arrive first; both
        // callbacks check that both lists are filled before they build the adapter.
        listenForPurchaseList();
        // Packages are ordered by their "number" field, which fixes the order shown and makes
        // index 0 the package submitCreateRequest uses.
        packagesListener = firestore.collection("purchase")
                .document("settings")
                .collection("packages")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                        packages = new ArrayList<>();
                        if (error == null && snapshot != null) {
                            for (int i = 0; i < snapshot.size(); i++){
                                DocumentSnapshot ds = (DocumentSnapshot) snapshot.getDocuments().get(i);
                                packages.add(ds.getData());
                            }
                            // The adapter needs both lists, because package sections are resolved
                            // against list items; until both are non-empty nothing is set on the
                            // RecyclerView.
                            if(packages != null && packages.size() > 0 && listItems != null && listItems.size() > 0){
                                if(purchaseAdapter == null){
                                    purchaseAdapter = new PackageAdapter(PurchasePackages.this, packages, listItems);
                                    try {
                                        recyclerView.setAdapter(purchaseAdapter);
                                    } catch (Exception ex){
                                        AppLog.debug(logTag, "exception");
                                        ex.printStackTrace();
                                    }
                                } else {
                                    purchaseAdapter.setData(packages, listItems);
                                }

                            }
                            if(packages != null && packages.size() > 0){
                                utils.hideEmptyState(emptyImage, emptyText, null);
                            }
                        } else {
                            AppLog.error(logTag, "Listen failed.", error);
                            utils.loadEmptyState(emptyImage, emptyText, null, "Purchase", 1, "", getBaseContext());
                        }
                    }
                });
        utils.hideSystemUi(getWindow());
        loadThemeColors();
        // The logger is created at the end of onCreate; click handlers and listener callbacks that
        // call logEvent run only after this point.
        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredPurchasePackages");
    }

    @Override
    public void onDestroy() {
        // All four stored listeners are removed and the billing client is released before the
        // superclass teardown.
        if (settingsListener != null) {
            settingsListener.remove();
        }
        if (pricesListener != null) {
            pricesListener.remove();
        }
        if (listListener != null) {
            listListener.remove();
        }
        if (packagesListener != null) {
            packagesListener.remove();
        }
        if (billingClient != null) {
            billingClient.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
