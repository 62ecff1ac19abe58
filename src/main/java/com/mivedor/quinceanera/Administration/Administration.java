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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.a.a.a.a.i;
import c.a.a.a.a.k;

import com.google.android.gms.tasks.e_2;
import com.google.android.gms.tasks.j;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.m;
import com.google.firebase.functions.r;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Administration extends androidx.appcompat.app.c_2 {

    String TAG = "Administration";
    FirebaseFirestore firestore;
    SharedPreferences prefs;
    i billing;
    RecyclerView listView;
    AdministrationAdapter adapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    List<Map<String, Object>> items;
    List<String> purchasedIds = new ArrayList<>();
    HashMap<String, String> titles = new HashMap<>();
    LinearLayout navigation, header;
    TextView navigationTitle, headerTitle, emptyText;
    ImageButton backButton;
    ImageView emptyImage;
    String errorDetails;
    String supportEmail;
    String eventNumber;
    UiHelper uiHelper = new UiHelper();
    int appRated = 0;
    String pendingPurchaseId = "";
    float pendingPrice = 0f;
    int billingRetries = 0;
    private m functions;

    @Override
    public void onDestroy() {
        if (billing != null)
            billing.i0();
        super.onDestroy();

    }

    public void purchaseFeature(String name, Float price) {
        Map<String, Object> data = new HashMap<>();
        data.put("purchaseId", name);
        data.put("price", price);
        data.put("download", "nothing");
        data.put("eventNumber", eventNumber);
        functions
                .e("addFeature")
                .a(data)
                .j(new com.google.android.gms.tasks.c_2<r, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> a(j<r> task) {
                        return (HashMap<String, Object>) task.o().a();
                    }
                })
                .d(new e_2<HashMap<String, Object>>() {
                    @Override
                    public void a(j<HashMap<String, Object>> task) {
                        if (!task.s()) {
                            AppLog.log(TAG, "!task: " + task.n());
                            Exception e = task.n();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.a_2 code = ffe.b();
                                Object details = ffe.c();
                                AppLog.log(TAG, "getPasswords exc: " + details);
                            }
                            showPurchaseError(e);
                            if (adapter != null)
                                adapter.j();
                        } else {
                            AppLog.log(TAG, "response: " + (task.o()));
                            loadPurchases();
                        }
                    }
                });
    }

    public void loadPurchases() {
        functions
                .e("getPurchases")
                .a(eventNumber)
                .j(new com.google.android.gms.tasks.c_2<r, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> a(j<r> task) {
                        return (HashMap<String, Object>) task.o().a();
                    }
                })
                .d(new e_2<HashMap<String, Object>>() {
                    @Override
                    public void a(j<HashMap<String, Object>> task) {
                        if (!task.s()) {
                            AppLog.log(TAG, "!task: " + task.n());
                            Exception e = task.n();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.a_2 code = ffe.b();
                                Object details = ffe.c();
                                AppLog.log(TAG, "getPurchases exc: " + details);
                            }
                            return;
                        } else {
                            if (!task.o().containsKey("error")) {
                                AppLog.log(TAG, "success: " + (task.o()));
                                purchasedIds = Arrays.asList(task.o().get("download").toString().split(","));
                                for (int i = 0; i < purchasedIds.size(); i++) {
                                    String cleaned = purchasedIds.get(i).replace(" ", "").replace("[", "").replace("]", "").replace("(", "").replace(")", "");
                                    purchasedIds.set(i, cleaned);
                                }
                                AppLog.log(TAG, "functions list: " + purchasedIds);
                                uiHelper.saveStringSet("purchasedIds", purchasedIds, getBaseContext());
                                if (task.o().get("paid").toString().equals("free")) {
                                    uiHelper.saveFloat("paid", 0f, getBaseContext());
                                } else {
                                    uiHelper.saveFloat("paid", Float.parseFloat(task.o().get("paid").toString()), getBaseContext());
                                }
                                int coins = 0;
                                if (task.o().get("coins") != null)
                                    coins = Integer.parseInt(task.o().get("coins").toString());
                                uiHelper.saveInt("coins", coins, getBaseContext());
                            } else {
                                AppLog.log(TAG, "error: " + task.o());
                            }
                        }
                        if (adapter != null) {
                            AppLog.log(TAG, "adapter update functions");
                            ((AdministrationAdapter) adapter).updateData(items, purchasedIds);
                        }
                    }
                });
    }


    public void startPurchase(String productId, Float price) {
        pendingPurchaseId = productId;
        pendingPrice = price;
        if (billing.U()) {
            billing.g0(this, "quinceanera." + String.format(Locale.ENGLISH, "%.2f", price));
        } else if (billingRetries < 2) {
            billingRetries++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPurchase(productId, price);
                }
            }, 500);
        } else {
            if (adapter != null)
                adapter.j();
            uiHelper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", getBaseContext());

        }
    }

    public void setLanguage(final String filter) {
        SharedPreferences sharedPreferences = getSharedPreferences("common", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("selectedLanguage", filter);
        editor.putString("language", filter);
        editor.apply();

        navigationTitle.setText(uiHelper.localize("Administración", "Administration", "Gerenciamento", getBaseContext()).toUpperCase());
        if (titles != null && titles.get("titleEs") != null)
            headerTitle.setText(uiHelper.localize(titles.get("titleEs"), titles.get("titleEn"), titles.get("titlePt"), getBaseContext()).replace("\\n", "\n"));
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

    public void showPurchaseError(Exception e) {
        if (getWindow().getDecorView().isShown()) {
            if (e != null) {
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                    FirebaseFunctionsException.a_2 code = ffe.b();
                    Object details = ffe.c();
                    errorDetails = code + "(" + details + ")";
                } else {
                    errorDetails = String.valueOf(e.getMessage());
                }
            }
            errorDetails = errorDetails + uiHelper.buildEventFooter(getBaseContext());
            androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(new b.a.n.d_2(this, R.style.AlertDialogCustom));
            builder.m(uiHelper.localize("Error", "Error", "Erro", getBaseContext()));
            builder.g(uiHelper.localize("Lamentablemente se ha producido un error al realizar la compra. Por favor, mándanos un correo electrónico explicando el error producido.", "Unfortunately, there was an error with the purchase. Please send us an email with details of the error.", "Infelizmente, houve um erro na compra. Por favor envie um email com detalhes do erro para nós", getBaseContext()));
            builder.d(false);
            builder.k(uiHelper.localize("Enviar", "Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        intent.putExtra(Intent.EXTRA_TITLE, uiHelper.localize("Error al comprar la función (Android)", "Error while purchasing a feature (Android)", "Erro ao comprar função (Android)", getBaseContext()));
                        intent.putExtra(Intent.EXTRA_TEXT, errorDetails);
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHelper.showEmailError(getBaseContext());
                    }
                }
            });
            androidx.appcompat.app.b_2 dialog = builder.a();
            dialog.show();
        }
    }

    public void updateHeaderVisibility(String localized) {
        if (localized.length() == 0) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.administration);
        bindViews();
        firestore = FirebaseFirestore.e();
        functions = m.f();
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        billing = new i(this, uiHelper.getAppKey(), uiHelper.getStaticId(), new i.p() {
            public void a() {
            }

            public void b(String productId, k details) {
                billing.F(productId, new i.q() {
                    public void a() {
                        purchaseFeature(pendingPurchaseId, pendingPrice);
                    }
                    public void b() {
                    }
                });
            }
            public void c(int errorCode, Throwable error) {
                if (adapter != null) {
                    adapter.j();
                }
                if (error != null) {
                    uiHelper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), getBaseContext());
                }
            }
            public void d() {
                AppLog.log(TAG, "onBillingInitialized: ");
            }
        });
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
        purchasedIds = uiHelper.getStringList("purchasedIds", getBaseContext());
        firestore.a("administration").r("number").a(new EventListener<QuerySnapshot>() {
            @Override
            public void a(QuerySnapshot value, FirebaseFirestoreException e) {
                items = new ArrayList<>();
                if (e == null && value != null) {
                    for (int j = 0; j < value.size(); j++) {
                        com.google.firebase.firestore.m doc = (com.google.firebase.firestore.m) value.g().get(j);
                        if (Integer.parseInt(doc.f("number").toString()) == 999) {
                            headerTitle.setText(uiHelper.localize(doc.f("titleEs").toString(), doc.f("titleEn").toString(), doc.f("titlePt").toString(), getBaseContext()).replace("\\n", "\n"));
                            titles = new HashMap<>();
                            titles.put("titleEs", doc.f("titleEs").toString());
                            titles.put("titleEn", doc.f("titleEn").toString());
                            titles.put("titlePt", doc.f("titlePt").toString());
                            uiHelper.saveString("supportEmail", doc.f("address").toString(), getBaseContext());
                            updateHeaderVisibility(uiHelper.localize(doc.f("titleEs").toString(), doc.f("titleEn").toString(), doc.f("titlePt").toString(), getBaseContext()));
                        } else if (doc.f("onlyIos") == null || (doc.f("onlyIos") != null && !Boolean.parseBoolean(doc.f("onlyIos").toString()))) {
                            if (j == 0 || (items != null && items.size() > 1 && doc.f("group") != null && !doc.f("group").toString().equals(((com.google.firebase.firestore.m) value.g().get(j - 1)).f("group").toString()))) {
                                HashMap<String, Object> header = new HashMap<>();
                                if (j == 0) {
                                    if (doc.f("group") != null) {
                                        header.put("header", doc.f("group").toString());
                                        items.add(header);
                                    }
                                } else {
                                    header.put("header", doc.f("group").toString());
                                    items.add(header);
                                }
                            }
                            items.add(doc.i());
                            if (doc.i().get("storyboard") != null && doc.i().get("storyboard").toString().equals("Rewards")) {
                                uiHelper.saveInt("checkInPrice", Integer.parseInt(doc.i().get("checkInPrice").toString()), getBaseContext());
                                uiHelper.saveInt("adPrice", Integer.parseInt(doc.i().get("adPrice").toString()), getBaseContext());
                                uiHelper.saveInt("dailyLimit", Integer.parseInt(doc.i().get("dailyLimit").toString()), getBaseContext());
                            }
                        }
                    }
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
        loadPurchases();
        uiHelper.hideSystemUi(getWindow());
    }

}
