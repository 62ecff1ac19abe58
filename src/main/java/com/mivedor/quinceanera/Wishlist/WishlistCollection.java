/*
 * Lists an event's wishlist gifts in a centered, horizontally scrolling RecyclerView. Tabs show
 * all gifts, unreserved gifts and, when there are any, the gifts reserved from this device. A
 * Firestore snapshot listener refills gifts and giftIds on every change and calls splitGifts.
 * splitGifts rebuilds the filtered lists from those and the locally saved reservation ids, adds or
 * removes the third tab, and calls updateList, which feeds the selected tab's list into one reused
 * WishlistAdapter. onResume reruns splitGifts when another screen has flagged that reservations
 * changed.
 */
package com.mivedor.quinceanera.Wishlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WishlistCollection extends AppCompatActivity {

    String TAG = "WishlistCollection";
    UiHelper helper = new UiHelper();
    SharedPreferences preferences;
    String eventNumber;
    FirebaseFirestore firestore;
    /**
     * Horizontal and not reversed, so gifts scroll sideways in the order the query returns them.
     */
    LinearLayoutManager layoutManager  = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    List<String> reservedIds;
    ListenerRegistration wishlistListener;

    // Views
    ImageView backgroundImage;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton addButton;
    TabLayout tabLayout;
    TextView numberTitle;
    RecyclerView recyclerView;
    WishlistAdapter adapter;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;
    final ArrayList<Target> targets = new ArrayList<>();

    // Numbers and collections
    int nextNumber = 1;
    /**
     * gifts and giftIds are parallel lists in which index i of one matches index i of the other,
     * and the same holds for each filtered pair below.
     */
    List<Map<String, Object>> gifts;
    List<String> giftIds;
    List<Map<String, Object>> unreservedGifts;
    List<String> unreservedGiftIds;
    List<Map<String, Object>> reservedGifts;
    List<String> reservedGiftIds;

    /**
     * Picks the list pair for the selected tab: 0 is all gifts, 1 is unreserved gifts, and 2 is
     * this device's reservations, which shows no count. Any other position, such as -1 when no tab
     * is selected, keeps the empty lists created above.
     */
    public void updateList() {

        List<Map<String, Object>> currentSet = new ArrayList<>();
        List<String> currentIds = new ArrayList<>();

        if (tabLayout.getSelectedTabPosition() == 0) {
            currentSet = gifts;
            currentIds = giftIds;
            numberTitle.setText(helper.localize("REGALOS: ", "GIFTS: ", "PRESENTES: ", getBaseContext()) + String.valueOf(currentSet.size()));
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            currentSet = unreservedGifts;
            currentIds = unreservedGiftIds;
            numberTitle.setText(helper.localize("REGALOS: ", "GIFTS: ", "PRESENTES: ", getBaseContext()) + String.valueOf(currentSet.size()));
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            currentSet = reservedGifts;
            currentIds = reservedGiftIds;
            numberTitle.setText("");
        }

        // The adapter is created only on the first call; later calls pass the new lists to
        // updateItems instead of replacing it.
        if (adapter == null) {
            adapter = new WishlistAdapter(this, currentSet, currentIds);

            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateItems(currentSet, currentIds);
        }
        // An empty shown list hides the count label entirely.
        if (currentSet.size() == 0) {
            numberTitle.setVisibility(View.GONE);
        } else {
            numberTitle.setVisibility(View.VISIBLE);
        }
    }

    public void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        addButton = findViewById(R.id.addButton);

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WishlistCollection.this, WishlistEdit.class);
                intent.putExtra("nextNumber", nextNumber);
                startActivity(intent);
            }
        });

        tabLayout = findViewById(R.id.tabs);
        // Only the first two tabs are built here; splitGifts inserts the reservations tab at index
        // 2 once a reserved gift belongs to this device.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(helper.localize("TODOS", "ALL", "TODOS", getBaseContext()));
        tabLayout.addTab(tab);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(helper.localize("Sin reserva", "Not reserved", "Não reservados", getBaseContext()).toUpperCase());
        tabLayout.addTab(tab2);

        numberTitle = findViewById(R.id.numberTitle);
        // Hidden until splitGifts finds at least one gift.
        tabLayout.setVisibility(View.GONE);
        helper.applyFont(navigationTitle,"demi", getBaseContext());
        helper.applyFont(numberTitle,"demi", getBaseContext());
        helper.styleTabs(tabLayout, getBaseContext());
        helper.applyThemeTextColor(numberTitle, getBaseContext());

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);

        emptyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WishlistCollection.this, WishlistEdit.class);
                intent.putExtra("nextNumber", nextNumber);
                startActivity(intent);
            }
        });
    }

    /**
     * Expects gifts and giftIds to have been filled by the snapshot listener. Before the first
     * snapshot gifts is null, so a call only resets the filtered lists and skips updateList.
     */
    public void splitGifts() {
        // Split gifts
        unreservedGifts = new ArrayList<>();
        unreservedGiftIds = new ArrayList<>();
        reservedGifts = new ArrayList<>();
        reservedGiftIds = new ArrayList<>();

        // Re-read on every call so that reservations saved by the Wishlist screen are picked up.
        reservedIds = helper.getStringList("reservations", getBaseContext());

        if (gifts != null && gifts.size() > 0) {
            for (int i = 0; i < gifts.size(); i++) {
                // The query orders by number ascending, so the last pass of the loop sets the
                // final value: numbers 1, 2 and 5 leave nextNumber at 6. Each gift's number and
                // reservation must parse as integers.
                nextNumber = Integer.parseInt(gifts.get(i).get("number").toString()) + 1;

                // Any reservation value other than 1 counts as unreserved. Gifts reserved by other
                // guests go into neither filtered list and appear only under the all tab.
                if (Integer.parseInt(gifts.get(i).get("reservation").toString()) != 1) {
                    unreservedGifts.add(gifts.get(i));
                    unreservedGiftIds.add(giftIds.get(i));
                } else {

                    if (reservedIds.contains(giftIds.get(i))) {
                        reservedGifts.add(gifts.get(i));
                        reservedGiftIds.add(giftIds.get(i));

                        // The tab is added once, at index 2, and selected. Selecting it runs
                        // updateList through the tab listener while the lists are still being
                        // built, and the updateList call at the end redraws with the finished
                        // lists.
                        if (tabLayout.getTabCount() == 2) {
                            TabLayout.Tab tab3 = tabLayout.newTab();
                            tab3.setText(helper.localize("Mis reservas", "My reservations", "Minhas reservas", getBaseContext()).toUpperCase());
                            tabLayout.addTab(tab3, 2);
                            tabLayout.getTabAt(2).select();
                        }
                    }
                }
            }

            tabLayout.setVisibility(View.VISIBLE);
        }

        helper.applyTabFonts(tabLayout, getBaseContext());

        // Drops the reservations tab once none of this device's reservations remain, for example
        // after the last one is cancelled.
        if (reservedGifts.size() == 0 && tabLayout.getTabCount() == 3) {
            tabLayout.removeTabAt(2);
        }

        if (gifts != null && gifts.size() > 0) {
            helper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
        }

        if (gifts != null) {
            updateList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wishlist_collection);
        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        reservedIds = helper.getStringList("reservations", getBaseContext());

        helper.loadBackground(backgroundImage, targets, this);
        helper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, addButton, "WishlistCollection", getBaseContext());
        helper.setButtonEnabledForUser(addButton, getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Side padding that centers a 230dp-wide span. A screen 1080px wide at density 3 is 360dp
        // wide, (360 - 230) / 2 = 65dp, and 65dp becomes 195px on each side.
        double screenSide = (dpWidth - 230.0) / 2.0;
        int padding = (int) Math.round(screenSide * density);
        recyclerView.setPadding(padding, 0, padding, 0);

        // Reads at most 101 of this event's gifts, ordered by number ascending.
        wishlistListener = firestore.collection("events").document("event" + eventNumber)
                .collection("wishlist")
                .orderBy("number")
                .limit(101L)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {

                        // Fresh lists on every event, so an error or an empty result leaves gifts
                        // empty instead of keeping earlier data.
                        gifts = new ArrayList<>();
                        giftIds = new ArrayList<>();

                        // On failure value can be null; the error state is shown and the tab bar
                        // is hidden.
                        if (e != null || value == null) {
                            AppLog.error(TAG, "Listen failed.", e);
                            tabLayout.setVisibility(View.GONE);
                            numberTitle.setText("");
                            // Show error state
                            helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Wishlist", 1, "", getBaseContext());
                        } else {
                            if (value.getDocuments().size() == 0) {
                                // Show empty state
                                helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Wishlist", 0, helper.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                                tabLayout.setVisibility(View.GONE);
                                numberTitle.setText("");
                            } else {
                                // Documents are added in query order, which splitGifts relies on
                                // to compute nextNumber.
                                for (QueryDocumentSnapshot doc : value) {
                                    gifts.add(doc.getData());
                                    giftIds.add(doc.getId());
                                }
                            }
                        }

                        // Runs for all three outcomes. With empty gifts it clears the filtered
                        // lists, removes the reservations tab if present, and hides the count
                        // label through updateList.
                        splitGifts();
                    }
                });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Every tab change redraws from the lists already split, without a new query.
                updateList();
            }
        });
        helper.hideSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuild the lists when reservations changed elsewhere, then clear the flag
        if (helper.getIntSetting("reservationsUpdated", getBaseContext()) == 1) {
            splitGifts();
        }

        helper.saveInt("reservationsUpdated", 0, getBaseContext());
    }

    @Override
    protected void onDestroy() {
        // Set to null after removal so that a repeated call does nothing.
        if (wishlistListener != null) {
            wishlistListener.remove();
            wishlistListener = null;
        }
        super.onDestroy();
    }
}
