/*
 * Lists Snapchat filters in a two-column grid built from two live Firestore queries. One is the
 * event's own filters under events/event<eventNumber>/snapchat, split by their purchased flag; the
 * other is the template filters under purchase/settings/snapchat. Each listener stores its results
 * and calls rebuildItems, which waits until both have reported, then builds one flat list with
 * localized section headers and hands it to SnapchatGalleryAdapter through updateAdapter. items
 * and itemIds are parallel lists that must stay the same length. Both listeners are removed in
 * onDestroy, and the activity also answers permission results 101 and 102 with a dialog pointing
 * to the app's settings.
 */
package com.mivedor.quinceanera.Snapchat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapchatGallery extends AppCompatActivity {
    String TAG = "SnapchatGallery";

    UiHelper utils = new UiHelper();
    FirebaseFirestore db;
    /**
     * Kept so onDestroy can stop both snapshot listeners; without that, they would keep firing
     * into a finished activity.
     */
    ListenerRegistration eventListener, purchaseListener;
    SharedPreferences preferences;

    /**
     * Read from the "profile" preferences and used to name the event document the filters are
     * loaded from.
     */
    String eventNumber;

    NestedScrollView scrollView;
    RecyclerView recyclerView;
    /**
     * The rows the adapter shows, headers included; itemIds holds the document id at the same
     * index, or "" for a header.
     */
    List<Map<String, Object>> items;
    List<String> itemIds;
    SnapchatGalleryAdapter adapter;
    /**
     * Two columns; the span lookup set in onCreate decides which rows fill both.
     */
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

    /**
     * Per-source results, replaced wholesale by each snapshot and merged only in rebuildItems.
     */
    ArrayList<Map<String, Object>> templates;
    ArrayList<String> templateIds;
    ArrayList<Map<String, Object>> saved;
    ArrayList<String> savedIds;
    ArrayList<Map<String, Object>> purchased;
    ArrayList<String> purchasedIds;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerText;
    TextView footerText;
    Button footerButton;
    ImageView emptyImage;
    TextView emptyText;

    /**
     * Each is set once its query has reported, success or failure; rebuildItems does nothing until
     * both are true.
     */
    boolean eventLoaded;
    boolean purchaseLoaded;

    final ArrayList<Target> pendingTargets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapchat_gallery);

        initViews();
        db = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        preferences.getInt("userId", 1);

        utils.applyHeaderStyle(
                navigation,
                navigationTitle,
                backButton,
                null,
                null,
                "Edit",
                getBaseContext()
        );

        // setting navigation title
        navigationTitle.setText(utils.localize(
                "FILTROS DE SNAPCHAT",
                "SNAPCHAT FILTERS",
                "FILTROS SNAPCHAT",
                getBaseContext()
        ));

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);

        // items of view type 1 span both columns
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
            switch (adapter.getItemViewType(position)) {
                case 1: return 2;
                default: return 1;
            }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Starts both live queries; the list fills when their first snapshots arrive.
        loadEvents();

        // hiding system ui
        utils.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Registrations are null only if loadEvents never ran, hence the checks.
        if (eventListener != null) eventListener.remove();
        if (purchaseListener != null) purchaseListener.remove();
        super.onDestroy();
    }

    public void loadEvents()
    {
        // Both flags are cleared so the next rebuild waits for fresh results from both queries.
        eventLoaded = false;
        purchaseLoaded = false;
        // Event filters arrive newest date first, and that order is kept within the purchased and
        // saved groups.
        eventListener = db.collection("events")
                .document("event" + eventNumber)
                .collection("snapchat")
                .orderBy("date", Query.Direction.DESCENDING)
                .addSnapshotListener(new com.google.firebase.firestore.EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(
                            QuerySnapshot documentSnapshots,
                            FirebaseFirestoreException e
                    ) {
                        // The flag is set before the error check, so a failed query still counts
                        // as delivered. rebuildItems then uses this source's lists as they last
                        // stood, skipping them while still null.
                        eventLoaded = true;
                        if ( e != null ) {
                            AppLog.error(TAG, "event downloaded failed.", e);

                            // On failure the list is emptied and shown at once, without waiting
                            // for the other query.
                            utils.loadEmptyState(emptyImage, emptyText, null, "Snapchat", 1, null, getBaseContext());

                            items = new ArrayList<>();
                            itemIds = new ArrayList<>();

                            updateAdapter();

                        } else {

                            // New lists on every snapshot, because a snapshot listener delivers
                            // the full result set each time, not just the changes.
                            saved = new ArrayList<>();
                            savedIds = new ArrayList<>();
                            purchased = new ArrayList<>();
                            purchasedIds = new ArrayList<>();

                            for ( QueryDocumentSnapshot document : documentSnapshots ) {
                                // A filter counts as purchased only when its "purchased" value
                                // reads "true"; a missing flag or any other value puts it with the
                                // saved filters.
                                if ( document.get("purchased") == null || !Boolean.parseBoolean(document.get("purchased").toString()) ) {
                                    saved.add(document.getData());
                                    savedIds.add(document.getId());

                                } else {
                                    purchased.add(document.getData());
                                    purchasedIds.add(document.getId());
                                }
                            }

                            rebuildItems();
                        }
                    }
                });
        // Templates come back in ascending "number" order.
        purchaseListener = db.collection("purchase")
                .document("settings")
                .collection("snapchat")
                .orderBy("number")
                .addSnapshotListener(new com.google.firebase.firestore.EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(
                            QuerySnapshot documentSnapshots,
                            FirebaseFirestoreException e
                    ) {
                        // Same rule as the event listener: a failed query still marks itself as
                        // loaded.
                        purchaseLoaded = true;
                        if ( e != null ) {
                            AppLog.error(TAG, "event downloaded failed.", e);

                            utils.loadEmptyState(
                                    emptyImage,
                                    emptyText,
                                    null,
                                    "Snapchat",
                                    1,
                                    null,
                                    getBaseContext()
                            );

                            items = new ArrayList<>();
                            itemIds = new ArrayList<>();

                            updateAdapter();

                        } else {

                            templates = new ArrayList<>();
                            templateIds = new ArrayList<>();

                            for ( QueryDocumentSnapshot document : documentSnapshots ) {
                                templates.add(document.getData());
                                templateIds.add(document.getId());
                            }

                            rebuildItems();
                        }
                    }
                });
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls hand the new
     * lists to setData. rebuildItems always makes new lists, so the adapter never shares a list
     * that is still being filled.
     */
    public void updateAdapter() {
        if (adapter == null) {
            adapter = new SnapchatGalleryAdapter(
                    this,
                    items,
                    itemIds
            );

            // A failure to attach is only printed, and the adapter field stays set, so later calls
            // go to setData.
            try {
                recyclerView.setAdapter(adapter);

            } catch ( Exception e ) {
                e.printStackTrace();
            }

        } else {
            adapter.setData(
                    items,
                    itemIds
            );
        }
    }

    /**
     * Looks up the views and sets their text, fonts and listeners. It must run after
     * setContentView and before onCreate styles the header with these views.
     */
    public void initViews() {
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);

        // initializing back button
        backButton = (ImageButton) findViewById(R.id.backButton);
        // Finishes the activity, then asks the runtime to run finalizers and collect garbage.
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
            }
        });

        headerText = (TextView) findViewById(R.id.headerTextView);
        footerText = (TextView) findViewById(R.id.footerTextView);

        footerButton = (Button) findViewById(R.id.footerButton);
        // Opens WebController with a help-page address passed under the extra key "url".
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(SnapchatGallery.this, WebController.class);
                String url = utils.localize(
                        "https://businesshelp.snapchat.com/en-US/a/ad-products-filters",
                        "https://businesshelp.snapchat.com/en-US/a/ad-products-filters",
                        "https://businesshelp.snapchat.com/en-US/a/ad-products-filters",
                        getBaseContext()
                );

                i.putExtra("url", url);
                startActivity(i);
            }
        });

        utils.applyFont(navigationTitle, "demi", getBaseContext());
        utils.applyFont(headerText, "regular", getBaseContext());
        utils.applyFont(footerText, "regular", getBaseContext());
        utils.applyFont(footerButton, "bold", getBaseContext());

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        emptyImage = (ImageView) findViewById(R.id.emptyImageView);
        emptyText = (TextView) findViewById(R.id.emptyTextView);

        // Header and footer texts are picked by utils.localize from Spanish, English and
        // Portuguese versions.
        headerText.setText(utils.localize(
                "Elige un modelo de filtros y personalízalo, indicándo tu nombre, fecha del evento y cambiando el tipo de letra y el color. Puedes ver cualquier filtro previamente.",
                "Choose a filter template and customize it by specifying your name, event date and by changing fonts and colors. You can preview any filter.",
                "Escolha um modelo de filtro e personalize-o especificando seu nome, data do evento, alterando fontes e cores. Você pode visualizar qualquer filtro.",
                getBaseContext()
        ));

        footerText.setText(utils.localize(
                "Comprueba si está disponible la función de filtros de Snapchat en tu país y infórmate del proceso de su publicación",
                "Check whether the Snapchat filter function is available in your country and familiarize yourself with the filter submission process",
                "Verifique se a função de filtro Snapchat está disponível em seu país e conheça o processo de submissão dos filtros",
                getBaseContext()
        ));

        footerButton.setText(utils.localize(
                "Descripción general de los filtros",
                "Snapchat filter overview",
                "Descrição geral dos filtros",
                getBaseContext()
        ));
    }

    /**
     * Merges the three sources in a fixed order: purchased, saved, then templates. Each non-empty
     * group is preceded by a header map whose only key is "header" and whose id is "". For
     * example, 1 purchased and 2 saved filters with no templates give 5 rows: [Purchased, p1,
     * Saved, s1, s2], with ids ["", p1Id, "", s1Id, s2Id].
     */
    public void rebuildItems()
    {
        // wait until both queries have delivered their results
        if (!eventLoaded || !purchaseLoaded) return;

        items = new ArrayList<>();
        itemIds = new ArrayList<>();

        // A null list means that source has not yet delivered a successful snapshot, and it is
        // skipped like an empty one.
        if ( purchased != null && purchased.size() > 0 ) {
            HashMap<String, Object> section = new HashMap<>();
            section.put("header", utils.localize(
                    "Comprados",
                    "Purchased",
                    "Comprados",
                    getBaseContext()
            ));

            items.add(section);
            itemIds.add("");

            items.addAll(purchased);
            itemIds.addAll(purchasedIds);
        }

        if ( saved != null && saved.size() > 0 ) {
            HashMap<String, Object> section = new HashMap<>();
            section.put("header", utils.localize(
                    "Guardados",
                    "Saved",
                    "Salvos",
                    getBaseContext()
            ));

            items.add(section);
            itemIds.add("");

            items.addAll(saved);
            itemIds.addAll(savedIds);
        }

        if ( templates != null && templates.size() > 0 ) {
            HashMap<String, Object> section = new HashMap<>();
            section.put("header", utils.localize(
                    "Plantillas",
                    "Templates",
                    "Modelos",
                    getBaseContext()
            ));

            items.add(section);
            itemIds.add("");

            items.addAll(templates);
            itemIds.addAll(templateIds);
        }

        // The empty-state view shows only when all three groups were empty or never loaded.
        if (items.size() > 0) {
            utils.hideEmptyState(
                    emptyImage,
                    emptyText,
                    null
            );

        } else {
            utils.loadEmptyState(
                    emptyImage,
                    emptyText,
                    null,
                    "Snapchat",
                    0,
                    null,
                    getBaseContext()
            );
        }

        updateAdapter();
    }

    /**
     * Both codes follow the same path. An empty result, as when the request is interrupted, counts
     * as denied. A denial shows a dialog that cannot be dismissed by tapping outside it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                if ( grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    alertBuilder.setTitle(utils.localize(
                            "No hay acceso a Fotos",
                            "No access to Photos",
                            "Sem acesso a Fotos",
                            getBaseContext()
                    ));
                    alertBuilder.setMessage(utils.localize(
                            "Para permitir el acceso haz clic al botón Ajustes",
                            "To permit access press Settings button",
                            "Para permitir o acesso, clique no botão Ajustes",
                            getBaseContext()
                    ));
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(utils.localize(
                            "Ajustes",
                            "Settings",
                            "Ajustes",
                            getBaseContext()
                    ), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Opens the system details page for this app, addressed by a package:
                            // URI built from its package name.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    alertBuilder.setNegativeButton(utils.localize(
                            "Cancelar",
                            "Cancel",
                            "Cancelar",
                            getBaseContext()
                    ), new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }

                return;
            }

            // Same handling as 101, with camera wording.
            case 102: {
                if ( grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    alertBuilder.setTitle(utils.localize(
                            "No hay acceso a Cámara",
                            "No access to Camera",
                            "Sem acesso à Câmera",
                            getBaseContext()
                    ));
                    alertBuilder.setMessage(utils.localize(
                            "Para permitir el acceso haz clic al botón Ajustes",
                            "To permit access press Settings button",
                            "Para permitir o acesso, clique no botão Ajustes",
                            getBaseContext()
                    ));
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(utils.localize(
                            "Ajustes",
                            "Settings",
                            "Ajustes",
                            getBaseContext()
                    ), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    alertBuilder.setNegativeButton(utils.localize(
                            "Cancelar",
                            "Cancel",
                            "Cancelar",
                            getBaseContext()
                    ), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }

                return;
            }
        }
    }
}
