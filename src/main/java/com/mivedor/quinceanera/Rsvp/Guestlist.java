/*
 * Shows the current event's guests in three tabs, fed live from the Firestore collection
 * events/event<eventNumber>/guests. onCreate binds the views, registers a snapshot listener and
 * then adds the tabs. Every snapshot rebuilds all guest lists from scratch, sorts the guests into
 * installed, confirmed and declined groups, and calls refreshGuestList. refreshGuestList also runs
 * on every tab change and hands the group for the selected tab to a single shared
 * GuestlistAdapter. The group lists are fields written by the listener, purchasedIds is reloaded
 * on each resume to control the purchase prompt, and onDestroy detaches the listener.
 */
package com.mivedor.quinceanera.Rsvp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class Guestlist extends AppCompatActivity {

    String tag = "Guestlist";

    SharedPreferences prefs;
    String eventNumber;
    FirebaseFirestore firestore;
    ListenerRegistration guestsRegistration;

    /**
     * Identifiers of purchased features, reloaded from UiHelper in onCreate and onResume; whether
     * "idRsvp" is in it decides if empty tabs offer a purchase button.
     */
    List<String> purchasedIds = new ArrayList<>();

    /**
     * Guest documents as maps, rebuilt on every snapshot and null until the first one arrives;
     * each list is index-aligned with its names list, so entry i of confirmedGuests belongs to
     * entry i of confirmedGuestNames.
     */
    List<Map<String, Object>> allGuests, loginGuests, confirmedGuests, declinedGuests, pendingGuests;

    /**
     * Document ids for the guests above; a guest grouped under its agent gets an empty string here
     * instead of its id.
     */
    List<String> allGuestNames, loginGuestNames, confirmedGuestNames, declinedGuestNames, pendingGuestNames;

    ImageView backgroundImage, emptyImageView;

    LinearLayout navigationLayout, header;

    TextView navigationTitle, totalTitle, emptyTextView;
    ImageButton backButton;
    Button emptyButton;

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    RecyclerView listView;
    /**
     * Created on the first refresh and afterwards only given new lists, so the RecyclerView keeps
     * one adapter across tab changes and snapshots.
     */
    GuestlistAdapter guestAdapter;

    TabLayout tabs;

    /**
     * Handed to loadBackground; as a field it stays referenced for as long as the activity lives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    UiHelper ui = new UiHelper();

    /**
     * Only hides the empty state and never shows it. It runs from onResume, so after "idRsvp" is
     * bought the purchase prompt left by showAddButton disappears, provided the event has at least
     * one guest. Any null or missing value leaves the screen unchanged.
     */
    public void refreshEmptyState() {
        if (purchasedIds != null) {
            if (purchasedIds.contains("idRsvp")) {
                if (allGuests != null) {
                    if (allGuests.size() > 0) {
                        ui.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                    }
                }
            }
        }
    }

    /**
     * Turns the empty state into a purchase prompt only while "idRsvp" is not bought. The
     * localized ADD label set here is what the empty button's click handler compares against to
     * route to the purchase screen.
     */
    public void showAddButton() {
        if (purchasedIds != null) {
            if (!purchasedIds.contains("idRsvp")) {
                ui.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "RsvpPurchase", 0, ui.localize("AÑADIR", "ADD", "ADICIONAR", Guestlist.this), getBaseContext());
            }
        }
    }

    /**
     * Maps the selected tab position to a guest group: 0 is installs (login), 1 is confirmed and 2
     * is declined; any other position yields empty lists and an empty type. Before the first
     * snapshot the group fields are null, so guests can be null here, which the check below
     * tolerates.
     */
    public void refreshGuestList() {
        List<Map<String, Object>> guests = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String type = "";
        if (tabs.getSelectedTabPosition() == 0) {
            guests = loginGuests;
            names = loginGuestNames;
            type = "login";
        } else if (tabs.getSelectedTabPosition() == 1) {
            guests = confirmedGuests;
            names = confirmedGuestNames;
            type = "confirmed";
        } else if (tabs.getSelectedTabPosition() == 2) {
            guests = declinedGuests;
            names = declinedGuestNames;
            type = "declined";
        }
        if (guestAdapter == null) {
            guestAdapter = new GuestlistAdapter(Guestlist.this, guests, names, type);
            try {
                listView.setAdapter(guestAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            guestAdapter.updateGuests(guests, names, type);
        }
        // The total counts every entry, including guests grouped under an agent; for example, an
        // agent with two linked guests gives TOTAL: 3. An empty installs tab only clears the
        // total, while an empty confirmed or declined tab may show the purchase prompt.
        if (guests != null && guests.size() > 0) {
            totalTitle.setText(ui.localize("Total: ", "Total: ", "Total: ", getBaseContext()).toUpperCase() + String.valueOf(guests.size()));
            ui.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
        } else {
            totalTitle.setText("");
            if (tabs.getSelectedTabPosition() == 1 || tabs.getSelectedTabPosition() == 2)  {
                showAddButton();
            }
        }
    }

    public void bindViews() {
        // Initialize background
        backgroundImage = findViewById(R.id.backgroundImage);

        // Initialize navigation elements
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Initialize total
        totalTitle = findViewById(R.id.totalTitle);

        // Initialize tabs
        tabs = findViewById(R.id.tabs);

        // Stylize
        ui.applyFont(navigationTitle,"demi", getBaseContext());
        ui.applyFont(totalTitle, "demi", getBaseContext());
        ui.styleTabs(tabs, getBaseContext());
        ui.applyThemeTextColor(totalTitle, getBaseContext());

        // Initialize empty state
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing depends on the button's current label. The localized ADD text from
                // showAddButton leads to the purchase section, while any other label, such as
                // INVITE from the snapshot listener, or no text leads to the invite screen.
                if (emptyButton.getText() != null) {
                    if (emptyButton.getText().toString().equals(ui.localize("AÑADIR", "ADD", "ADICIONAR", Guestlist.this))) {
                        ui.openActivity("Purchase", "PurchaseSection", Guestlist.this);
                    } else {
                        ui.openActivity("Administration", "Invite", Guestlist.this);
                    }
                } else {
                    ui.openActivity("Administration", "Invite", Guestlist.this);
                }
            }
        });


        // Apply header style
        header = findViewById(R.id.header);
        ui.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Guestlist", getBaseContext());

        navigationTitle.setText(ui.localize("Lista de invitados", "GUEST LIST", "Lista de convidados", getBaseContext()).toUpperCase());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guestlist);

        bindViews();

        // Initialize Firebase
        firestore = FirebaseFirestore.getInstance();

        // Load event shared
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");

        purchasedIds = ui.getStringList("purchasedIds", getBaseContext());

        ui.loadBackground(backgroundImage, picassoTargets, Guestlist.this);

        // Initialize list view
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        // Each snapshot, and each listener error, starts from fresh empty lists, so no guest from
        // an earlier snapshot lingers. If no eventNumber was saved, the path uses the bare
        // document id "event".
        guestsRegistration = firestore.collection("events").document("event" + eventNumber).collection("guests").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                allGuests = new ArrayList<>();
                allGuestNames = new ArrayList<>();
                confirmedGuests = new ArrayList<>();
                confirmedGuestNames = new ArrayList<>();
                declinedGuests = new ArrayList<>();
                declinedGuestNames = new ArrayList<>();
                loginGuests = new ArrayList<>();
                loginGuestNames = new ArrayList<>();
                pendingGuests = new ArrayList<>();
                pendingGuestNames = new ArrayList<>();
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    header.setVisibility(View.GONE);
                    ui.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Statistics", 1, ui.localize("INVITAR", "INVITE", "CONVIDAR", Guestlist.this), Guestlist.this.getBaseContext());
                } else {
                    for (QueryDocumentSnapshot document : snapshots) {
                        allGuests.add(document.getData());
                        allGuestNames.add(document.getId());
                        // A guest with confirm 1 or -1 goes straight into the confirmed or
                        // declined list only when its agent field equals its own document id.
                        // Otherwise it waits in pendingGuests and is placed after the loop, once
                        // every agent's own entry is known. A missing confirm or any other value
                        // keeps the guest off both tabs.
                        if (document.getLong("confirm") != null) {
                            if (document.getLong("confirm").intValue() == 1) {
                                if (document.get("agent").equals(document.getId())) {
                                    confirmedGuests.add(document.getData());
                                    confirmedGuestNames.add(document.getId());
                                } else {
                                    pendingGuests.add(document.getData());
                                    pendingGuestNames.add(document.getId());
                                }
                            } else if (document.getLong("confirm").intValue() == -1) {
                                if (document.get("agent").equals(document.getId())) {
                                    declinedGuests.add(document.getData());
                                    declinedGuestNames.add(document.getId());
                                } else {
                                    pendingGuests.add(document.getData());
                                    pendingGuestNames.add(document.getId());
                                }
                            }
                        }
                        // The installs tab is independent of confirm, so any guest with login 1
                        // appears there whatever its confirm state.
                        if (document.getLong("login") != null) {
                            if (document.getLong("login").intValue() == 1) {
                                loginGuests.add(document.getData());
                                loginGuestNames.add(document.getId());
                            }
                        }

                    }

                    // A pending guest whose agent is already in the matching list is inserted
                    // right after that agent with an empty name, so later guests of the same agent
                    // land ahead of earlier ones. For example, confirmed names [A, B] with pending
                    // X and then Y for agent A become [A, "", B] and then [A, "", "", B], with Y
                    // before X. A guest whose agent is absent is rewritten as its own agent and
                    // appended under its own id.
                    if (pendingGuests.size() > 0) {
                        for (int i = 0; i < pendingGuests.size(); i++) {
                            if (Integer.parseInt(pendingGuests.get(i).get("confirm").toString()) == 1) {
                                if (confirmedGuestNames.contains(pendingGuests.get(i).get("agent"))) {
                                    confirmedGuests.add(confirmedGuestNames.indexOf(pendingGuests.get(i).get("agent")) + 1, pendingGuests.get(i));
                                    confirmedGuestNames.add(confirmedGuestNames.indexOf(pendingGuests.get(i).get("agent")) + 1, "");
                                } else {
                                    pendingGuests.get(i).put("agent", pendingGuestNames.get(i));
                                    confirmedGuests.add(pendingGuests.get(i));
                                    confirmedGuestNames.add(pendingGuestNames.get(i));
                                }

                            } else if (Integer.parseInt(pendingGuests.get(i).get("confirm").toString()) == -1) {
                                if (declinedGuestNames.contains(pendingGuests.get(i).get("agent"))) {
                                    declinedGuests.add(declinedGuestNames.indexOf(pendingGuests.get(i).get("agent")) + 1, pendingGuests.get(i));
                                    declinedGuestNames.add(declinedGuestNames.indexOf(pendingGuests.get(i).get("agent")) + 1, "");
                                } else {
                                    pendingGuests.get(i).put("agent", pendingGuestNames.get(i));
                                    declinedGuests.add(pendingGuests.get(i));
                                    declinedGuestNames.add(pendingGuestNames.get(i));
                                }

                            }
                        }
                        // With more than ten guests linked to an agent, the invite-guests
                        // notification is recorded as sent and cancelled.
                        if (pendingGuests.size() > 10) {
                            ui.saveInt("inviteGuestsNotificationSent", 1, Guestlist.this.getBaseContext());
                            ui.cancelNotification("inviteGuestsNotification", Guestlist.this.getBaseContext());
                        }
                    }


                    // With no guest documents at all, the header is hidden and the invite empty
                    // state is shown, so no total or list appears.
                    if (allGuests.size() == 0) {
                        header.setVisibility(View.GONE);
                        ui.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Statistics", 0, ui.localize("INVITAR", "INVITE", "CONVIDAR", Guestlist.this.getBaseContext()), Guestlist.this.getBaseContext());
                    } else {
                        ui.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                        header.setVisibility(View.VISIBLE);
                        refreshGuestList();
                    }
                }
            }
        });

        // Initialize tabs
        TabLayout.Tab confirmedTab = tabs.newTab();
        confirmedTab.setText(ui.localize("Usuarios", "Installs", "Instalações", Guestlist.this.getBaseContext()));
        tabs.addTab(confirmedTab);

        TabLayout.Tab pendingTab = tabs.newTab();
        pendingTab.setText(ui.localize("Confirmados", "Confirmed", "Confirmados", Guestlist.this.getBaseContext()));
        tabs.addTab(pendingTab);

        TabLayout.Tab declinedTab = tabs.newTab();
        declinedTab.setText(ui.localize("Rechazados", "Declined", "Recusados", Guestlist.this.getBaseContext()));
        tabs.addTab(declinedTab);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Show RSVPs of the selected tab
                refreshGuestList();
            }
        });

        ui.applyTabFonts(tabs, Guestlist.this.getBaseContext());

        ui.hideSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume because a purchase made on another screen changes the stored
        // list.
        purchasedIds = ui.getStringList("purchasedIds", getBaseContext());

        refreshEmptyState();
    }

    @Override
    protected void onDestroy() {
        // Detaching the Firestore listener stops snapshots from touching the views of a destroyed
        // activity; the null check and reset make a repeated call harmless.
        if (guestsRegistration != null) {
            guestsRegistration.remove();
            guestsRegistration = null;
        }
        super.onDestroy();
    }
}
