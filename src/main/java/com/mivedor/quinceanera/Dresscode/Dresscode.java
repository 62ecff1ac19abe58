/*
 * Shows an event's dress codes, read live from the Firestore collection
 * events/event<eventNumber>/dresscode ordered by number. Each snapshot rebuilds the dresses and
 * dressIds lists and the tab bar. Selecting a tab runs showSelectedTab, which fills in the photo,
 * clothing, theme, up to five color swatches and the description for the matching dress. The edit
 * button opens DresscodeEdit with the selected dress id, and the add and empty-state buttons open
 * it with a number for a new dress. The snapshot listener is removed in onDestroy.
 */
package com.mivedor.quinceanera.Dresscode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Target;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Dresscode extends AppCompatActivity {

    /**
     * eventNumber comes from the "profile" preferences and names the event document as "event" +
     * eventNumber.
     */
    String eventNumber, tag = "Dresscode";
    FirebaseFirestore db;
    SharedPreferences preferences;
    /**
     * dressIds and dresses are parallel lists with the same index for each Firestore document.
     * Both are replaced on every snapshot.
     */
    List<String> dressIds;
    /**
     * This is set only when showSelectedTab finds a dress whose title matches the selected tab,
     * and the edit button sends it as idString.
     */
    String selectedDressId;
    List<Map<String, Object>> dresses;
    ListenerRegistration dresscodeListener;
    /**
     * onEvent runs for every snapshot, and this flag keeps the tab-selection listener from being
     * attached more than once.
     */
    boolean tabListenerAdded = false;
    UiHelper helper = new UiHelper();
    /**
     * After a non-empty snapshot, this holds the highest "number" plus one.
     */
    int nextNumber = 1;

    ImageView backgroundImage;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton, editButton, addButton;
    TabLayout tabs;
    CardView cardView;
    ImageView dresscodeImageView;
    LinearLayout dressesView;
    TextView dressesTitle, dressesTextView;
    LinearLayout themeView;
    TextView themeTitle, themeTextView;
    LinearLayout colorsView;
    LinearLayout color1View;
    ImageButton color1;
    LinearLayout color2View;
    ImageButton color2;
    LinearLayout color3View;
    ImageButton color3;
    LinearLayout color4View;
    ImageButton color4;
    LinearLayout color5View;
    ImageButton color5;
    TextView descriptionTextView;

    ScrollView scrollView;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    /**
     * Every UiHelper image loader here receives this list. Picasso holds Targets only weakly, so a
     * field-held list keeps them reachable while images load.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    /**
     * bindViews must run after setContentView and before the Firestore listener is attached,
     * because onEvent uses these views.
     */
    public void bindViews() {

        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dresscode.this, DresscodeEdit.class);
                intent.putExtra("idString", selectedDressId);
                startActivity(intent);
            }
        });
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dresscode.this, DresscodeEdit.class);
                // This sends nextNumber + 1. For example, if the last dress is numbered 3,
                // nextNumber is 4 and the extra is 5. If the snapshot is empty, nextNumber is not
                // recomputed and keeps its earlier value, 1 at first, which gives 2.
                intent.putExtra("nextNumber", nextNumber+1);
                startActivity(intent);
            }
        });

        tabs = findViewById(R.id.tabs);
        cardView = findViewById(R.id.cardView);
        dresscodeImageView = findViewById(R.id.dresscodeImageView);
        dressesView = findViewById(R.id.dressesView);
        dressesTitle = findViewById(R.id.dressesTitle);
        dressesTextView = findViewById(R.id.dressesTextView);
        themeView = findViewById(R.id.themeView);
        themeTitle = findViewById(R.id.themeTitle);
        themeTextView = findViewById(R.id.themeTextView);
        colorsView = findViewById(R.id.colorsView);
        color1View = findViewById(R.id.color1View);
        color1 = findViewById(R.id.color1);
        color2View = findViewById(R.id.color2View);
        color2 = findViewById(R.id.color2);
        color3View = findViewById(R.id.color3View);
        color3 = findViewById(R.id.color3);
        color4View = findViewById(R.id.color4View);
        color4 = findViewById(R.id.color4);
        color5View = findViewById(R.id.color5View);
        color5 = findViewById(R.id.color5);
        descriptionTextView = findViewById(R.id.descriptionTextView);

        // Fonts and theme colors are applied once here. The text is filled in later by
        // showSelectedTab.
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(dressesTitle, "demi", getBaseContext());
        helper.applyFont(dressesTextView, "regular", getBaseContext());
        helper.applyFont(themeTitle, "demi", getBaseContext());
        helper.applyFont(themeTextView, "regular", getBaseContext());
        helper.applyFont(descriptionTextView, "regular", getBaseContext());

        helper.styleTabs(tabs, getBaseContext());

        helper.applyThemeTextColor(dressesTitle, getBaseContext());
        helper.applyThemeTextColor(dressesTextView, getBaseContext());
        helper.applyThemeTextColor(themeTitle, getBaseContext());
        helper.applyThemeTextColor(themeTextView, getBaseContext());
        helper.applyThemeTextColor(descriptionTextView, getBaseContext());

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Dresscode.this, DresscodeEdit.class);
                intent.putExtra("nextNumber", nextNumber+1);
                startActivity(intent);
            }
        });

        scrollView = findViewById(R.id.scrollView);
    }

    /**
     * Tabs carry no index, and dresses without a title get no tab, so tab positions can differ
     * from list indexes. The dress is therefore found by comparing its title with the selected
     * tab's text. With duplicate titles, the first dress in number order wins.
     */
    public void showSelectedTab() {

        for (int i = 0; i < dresses.size(); i++) {
            if (dresses.get(i).get("title").toString().equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText())) {

                selectedDressId = dressIds.get(i);

                // Every section needs its field present. An empty string hides the section instead
                // of showing a blank one.
                if (dresses.get(i).get("photo").toString().length() > 0) {
                    helper.loadImageWithFallback(dresses.get(i).get("photo").toString(), "emptyphoto", dresscodeImageView, picassoTargets, true, this);
                    cardView.setVisibility(View.VISIBLE);
                } else {
                    cardView.setVisibility(View.GONE);
                }

                if (dresses.get(i).get("dresses").toString().length() > 0) {
                    dressesTitle.setText(helper.localize("Vestimenta", "Clothing", "Roupas", getBaseContext()));
                    dressesTextView.setText(dresses.get(i).get("dresses").toString());
                    dressesView.setVisibility(View.VISIBLE);
                } else {
                    dressesView.setVisibility(View.GONE);
                }

                if (dresses.get(i).get("theme").toString().length() > 0) {
                    themeTitle.setText(helper.localize("Tema", "Theme", "Tema", getBaseContext()));
                    themeTextView.setText(dresses.get(i).get("theme").toString());
                    themeView.setVisibility(View.VISIBLE);
                } else {
                    themeView.setVisibility(View.GONE);
                }

                // colors counts the visible swatches, which decides below whether the colors
                // container is shown.
                int colors = 0;
                for (int col = 1; col <= 5; col++) {
                    JSONObject obj;
                    try {
                        // The "colors" field is a JSON string with keys red1 to red5, green1 to
                        // green5 and blue1 to blue5. Components are fractions that are scaled to 0
                        // to 255, for example 0.5 * 255 = 127.5, which rounds to 128.
                        obj = new JSONObject(dresses.get(i).get("colors").toString());

                        // a red value of 2 marks an unused color slot
                        if (Float.parseFloat(obj.get("red" + col).toString()) != 2) {

                            colors = colors + 1;

                            int red = Math.round(Float.parseFloat(obj.get("red" + col).toString()) * 255);
                            int green = Math.round(Float.parseFloat(obj.get("green" + col).toString()) * 255);
                            int blue = Math.round(Float.parseFloat(obj.get("blue" + col).toString()) * 255);
                            GradientDrawable btn = new GradientDrawable();
                            btn.setColor(Color.argb(255, red, green, blue));
                            // The 20 dp radius is converted to pixels with the system density. At
                            // density 3 that is 60 px.
                            btn.setCornerRadius(20 * Resources.getSystem().getDisplayMetrics().density);
                            if (col == 1) {
                                color1.setBackgroundDrawable(btn);
                                color1.setVisibility(View.VISIBLE);
                            } else if (col == 2) {
                                color2.setBackgroundDrawable(btn);
                                color2.setVisibility(View.VISIBLE);
                            } else if (col == 3) {
                                color3.setBackgroundDrawable(btn);
                                color3.setVisibility(View.VISIBLE);
                            } else if (col == 4) {
                                color4.setBackgroundDrawable(btn);
                                color4.setVisibility(View.VISIBLE);
                            } else if (col == 5) {
                                color5.setBackgroundDrawable(btn);
                                color5.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (col == 1) {
                                color1.setVisibility(View.GONE);
                            } else if (col == 2) {
                                color2.setVisibility(View.GONE);
                            } else if (col == 3) {
                                color3.setVisibility(View.GONE);
                            } else if (col == 4) {
                                color4.setVisibility(View.GONE);
                            } else if (col == 5) {
                                color5.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.debug(tag, "json exc:" + e);
                        if (col == 1) {
                            color1.setVisibility(View.GONE);
                        } else if (col == 2) {
                            color2.setVisibility(View.GONE);
                        } else if (col == 3) {
                            color3.setVisibility(View.GONE);
                        } else if (col == 4) {
                            color4.setVisibility(View.GONE);
                        } else if (col == 5) {
                            color5.setVisibility(View.GONE);
                        }
                    }
                }

                // The container only appears when at least one swatch is visible. Its white
                // background has alpha 205 of 255 and a 25 dp corner radius.
                if (colors > 0) {
                    colorsView.setVisibility(View.VISIBLE);
                    GradientDrawable btn = new GradientDrawable();
                    btn.setColor(Color.argb(205, 255, 255, 255));
                    btn.setCornerRadius(25 * Resources.getSystem().getDisplayMetrics().density);
                    colorsView.setBackgroundDrawable(btn);
                } else {
                    colorsView.setVisibility(View.GONE);
                }

                descriptionTextView.setText(dresses.get(i).get("description").toString());
                // Only the first matching dress is shown, so the method stops here.
                return;
            }
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dresscode);
        bindViews();

        db = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The preferences must be read before the listener is built, since eventNumber selects the
        // event document.
        eventNumber = preferences.getString("eventNumber", "");

        helper.loadBackground(backgroundImage, picassoTargets, this);
        helper.applyHeaderStyle(navigation, navigationTitle, backButton, editButton, addButton, "Dresscode", getBaseContext());
        helper.setButtonEnabledForUser(addButton, getBaseContext());

        // The registration is kept so onDestroy can stop updates.
        dresscodeListener = db.collection("events")
                .document("event" + eventNumber)
                .collection("dresscode")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        // The lists and tabs are reset before the error check, so a failed listen
                        // also leaves them empty.
                        dresses = new ArrayList<>();
                        dressIds = new ArrayList<>();
                        tabs.removeAllTabs();
                        if (e != null) {
                            AppLog.error(tag, "Listen failed.", e);
                            scrollView.setVisibility(View.GONE);
                            editButton.setVisibility(View.GONE);
                            // On error, the empty state uses variant 1 with no button text. The
                            // normal empty case below uses variant 0 with a localized button
                            // label.
                            helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Dresscode", 1, "", getBaseContext());
                            return;
                        }
                        for (QueryDocumentSnapshot doc : snapshots) {
                            dresses.add(doc.getData());
                            dressIds.add(doc.getId());

                            // Documents arrive in ascending number order, so after the loop this
                            // holds the last document's number. "number" must parse as an integer.
                            nextNumber = Integer.parseInt(doc.get("number").toString());
                            AppLog.debug(tag, "nextNumber: " + (nextNumber + 1));

                            // Untitled documents stay in dresses and dressIds but get no tab.
                            if (doc.get("title") != null && doc.get("title").toString().length() > 0) {
                                // Once the tab listener is attached, adding the first tab to the
                                // emptied TabLayout selects it. That may trigger showSelectedTab
                                // while the lists are still being filled.
                                TabLayout.Tab tab = tabs.newTab();
                                tab.setText(doc.get("title").toString());
                                tabs.addTab(tab);
                            }
                        }
                        // The check counts tabs, not dresses, so a snapshot in which every dress
                        // lacks a title shows the empty state.
                        if (tabs.getTabCount() > 0) {

                            scrollView.setVisibility(View.VISIBLE);
                            // The last dress has the highest number because of the orderBy. For
                            // example, 3 gives nextNumber 4.
                            nextNumber = Integer.parseInt(dresses.get(dresses.size() - 1).get("number").toString());
                            nextNumber = nextNumber + 1;

                            // tabs are only shown when there is more than one dress code
                            tabs.setVisibility(View.GONE);
                            if (tabs.getTabCount() > 1) {
                                tabs.setVisibility(View.VISIBLE);
                            }

                            helper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                            // The edit button is only offered when there is a dress to edit. Both
                            // empty branches hide it.
                            helper.setButtonEnabledForUser(editButton, getBaseContext());
                            // TabLayout selects the first tab added to an empty layout, so a tab
                            // is selected when this runs.
                            showSelectedTab();
                        } else {
                            scrollView.setVisibility(View.GONE);
                            editButton.setVisibility(View.GONE);
                            helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Dresscode", 0, helper.localize("INDICAR", "SPECIFY", "ESPECIFICAR", getBaseContext()), getBaseContext());
                        }

                        if (!tabListenerAdded) {
                            tabListenerAdded = true;
                            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                @Override
                                public void onTabReselected(TabLayout.Tab tab) {
                                }

                                @Override
                                public void onTabUnselected(TabLayout.Tab tab) {
                                }

                                @Override
                                public void onTabSelected(TabLayout.Tab tab) {
                                    showSelectedTab();
                                }
                            });
                        }

                        // Tabs are recreated on each snapshot, so their fonts must be applied
                        // again after they are rebuilt.
                        helper.applyTabFonts(tabs, getBaseContext());
                    }
                });

        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from touching this activity's views
        // after it is destroyed.
        if (dresscodeListener != null) {
            dresscodeListener.remove();
        }
        super.onDestroy();
    }
}
