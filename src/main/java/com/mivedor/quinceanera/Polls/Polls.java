/*
 * Shows the list of polls for the event number stored in the "profile" preferences, using two
 * Firestore snapshot listeners that rebuild shared lists and rebind the RecyclerView on every
 * change. loadPolls collects the polls ordered by "number" and hides polls in the "confirmed"
 * group unless the selected guest has confirm equal to 1. loadGuests collects the guests whose
 * "agent" is the stored guestId and picks a selected guest. Because the two listeners answer in
 * any order, the guests callback filters the already loaded polls again once a guest is known.
 * Picking another guest in the footer dialog restarts the polls listener so the filter follows
 * that guest.
 */
package com.mivedor.quinceanera.Polls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;
import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Polls extends AppCompatActivity {
    String tag = "Polls";
    UiHelper uiHelper = new UiHelper();

    FirebaseFirestore firestore;
    SharedPreferences profilePreferences;
    String eventNumber;
    /**
     * Selection state shared by both listeners: ownGuest is the guest whose id equals its own
     * "agent" field, and selectedGuest is the one the polls filter and the footer name use; it
     * stays null until a guests snapshot or the dialog sets it.
     */
    Map<String, Object> ownGuest = null;
    String ownGuestId = "";
    String guestId = "";
    Map<String, Object> selectedGuest = null;
    String selectedGuestId = "";
    /**
     * Read from preferences with 0 as the default; the value 2 skips the "confirmed" filter in
     * both listeners and subscribes to the messaging topic.
     */
    int userId;

    /**
     * Set to 1 by loadGuests, so onResume attaches the guests listener at most once per activity
     * instance.
     */
    int guestsLoaded = 0;
    ListenerRegistration guestsListener;
    ListenerRegistration pollsListener;
    /**
     * Number offered to PollEdit for a new poll; stays 1 while no poll has been loaded.
     */
    int nextNumber = 1;

    ImageView backgroundImage;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton addButton;
    ImageButton statisticsButton;

    LinearLayout footer;
    TextView footerTitle;
    CardView userButton;
    ImageView userIcon;
    TextView userName;
    LinearLayout header;
    TextView headerTitle;
    RecyclerView listView;
    PollListAdapter adapter;

    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    List<Map<String, Object>> polls;
    List<String> pollIds;
    List<Map<String, Object>> guests;
    List<String> guestIds;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Handed to loadBackground and held in a field, so the list lives as long as the activity.
     */
    final ArrayList<Target> imageTargets = new ArrayList<Target>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.polls);

        initViews();

        firestore = FirebaseFirestore.getInstance();

        // The event number becomes part of the Firestore path "events/event<number>", so an empty
        // value still runs the queries against the document "event".
        profilePreferences = getSharedPreferences("profile", 0);
        eventNumber = profilePreferences.getString("eventNumber", "");
        userId = profilePreferences.getInt("userId", 0);

        uiHelper.loadBackground(backgroundImage, imageTargets, this);
        uiHelper.applyHeaderStyle(navigation, navigationTitle, backButton, addButton, statisticsButton, "Polls", getBaseContext());
        uiHelper.setButtonEnabledForUser(addButton, this);

        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        guests = new ArrayList<>();
        guestIds = new ArrayList<>();
        polls = new ArrayList<>();
        pollIds = new ArrayList<>();

        headerTitle.setVisibility(View.GONE);
        statisticsButton.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);

        // Guests are only listened to when a guestId setting exists; without one, selectedGuest
        // stays null and every poll, "confirmed" ones included, is listed.
        guestId = uiHelper.getStringSetting("guestId", getBaseContext());
        uiHelper.getStringSetting("guestName", getBaseContext());

        if (guestId.length() > 0) {
            loadGuests();
        }
        // Runs right after loadGuests with no waiting, so the first polls snapshot may arrive
        // while selectedGuest is still null.
        loadPolls();

        if (userId == 2) {
            // Topic name is "polls" plus the event number, e.g. "polls7" for event 7; a failed
            // subscription is only logged.
            FirebaseMessaging.getInstance().subscribeToTopic("polls" + eventNumber).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        AppLog.info(tag, "not subscribed for polls topic");
                    }
                }
            });
        }

        uiHelper.hideSystemUi(this.getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The setting is read again on each resume, so a guestId saved while this screen was in
        // the background starts the guests listener here.
        guestId = uiHelper.getStringSetting("guestId", getBaseContext());

        if (guestsLoaded == 0 && guestId.length() > 0) {
            loadGuests();
        }
    }

    @Override
    protected void onDestroy() {
        // Both registrations are removed so Firestore stops calling back into a destroyed
        // activity; either may be null when its load method never ran.
        if (guestsListener != null) {
            guestsListener.remove();
        }
        if (pollsListener != null) {
            pollsListener.remove();
        }
        super.onDestroy();
    }

    public void loadGuests() {

        // Set before the listener is added, so a resume that happens before the first snapshot
        // does not add a second listener.
        guestsLoaded = 1;

        // Returns every guest managed by the current guestId, including the guest whose own id is
        // that agent.
        guestsListener = firestore.collection("events").document("event" + eventNumber).collection("guests")
                .whereEqualTo("agent", guestId)
                .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                        // The lists are rebuilt from scratch on every snapshot, and ownGuest
                        // becomes an empty map rather than null; on an error they stay empty.
                        guests = new ArrayList<Map<String, Object>>();
                        guestIds = new ArrayList<String>();
                        ownGuest = new HashMap<>();
                        ownGuestId = "";

                        if (e != null) {
                            AppLog.error(tag, "Listen failed.", e);
                            return;
                        }

                        if (snapshot != null) {
                            for (QueryDocumentSnapshot document : snapshot) {
                                // the guest that is its own agent is the current user's entry
                                if (document.getId().equals(document.get("agent"))) {
                                    ownGuest = document.getData();
                                    ownGuestId = document.getId();
                                    // Only the first time, or while nothing is selected, does the
                                    // own guest become the selection; afterwards a choice from the
                                    // dialog is kept, and only its data is refreshed.
                                    if (selectedGuestId.length() == 0) {
                                        selectedGuest = (HashMap) ownGuest;
                                        selectedGuestId = ownGuestId;
                                    }
                                    else {
                                        if (selectedGuestId.equals(document.getId())) {
                                            selectedGuest = document.getData();
                                        }
                                    }
                                }
                                else {
                                    guests.add(document.getData());
                                    guestIds.add(document.getId());
                                    if (selectedGuestId.equals(document.getId())) {
                                        selectedGuest = document.getData();
                                    }
                                }
                            }
                            // The own guest goes to index 0 so it heads the dialog list. For
                            // example, documents A (agent A) and B (agent A) give guests [A, B]
                            // with A selected.
                            if (ownGuestId.length() > 0) {
                                guests.add(0, ownGuest);
                                guestIds.add(0, ownGuestId);
                            }
                            // The footer and the adapter are updated before the filter pass below,
                            // which then removes the polls the selected guest may not see.
                            refreshView();
                            // Filters the polls loaded while selectedGuest was null: a "confirmed"
                            // poll is dropped when the guest has a "confirm" value other than 1;
                            // with no "confirm" value it is kept.
                            if (polls != null && polls.size() > 0) {
                                for (int i=0; i < polls.size(); i++) {
                                    if (polls.get(i).get("group").toString().equals("confirmed")) {
                                        if (selectedGuest != null && userId != 2) {
                                            if (selectedGuest.get("confirm") != null) {
                                                if (Integer.parseInt(selectedGuest.get("confirm").toString()) != 1) {
                                                    polls.remove(i);
                                                    pollIds.remove(i);
                                                    // Steps back after a removal so the element that
                                                    // moved into index i is checked too.
                                                    i--;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (polls.size() > 0) {
                                    uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                                    // Polls come ordered by "number", so the last kept one has the
                                    // highest number; numbers 1, 2, 5 give nextNumber 6.
                                    nextNumber = Integer.parseInt(polls.get(polls.size() - 1).get("number").toString()) + 1;
                                    headerTitle.setVisibility(View.VISIBLE);
                                }
                                else {
                                    uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls", 0, uiHelper.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                                    headerTitle.setVisibility(View.GONE);
                                }
                            }
                            // A fresh adapter replaces the one refreshView updated, so the list
                            // shows the filtered polls.
                            adapter = new PollListAdapter(Polls.this, polls, pollIds);
                            try {
                                listView.setAdapter(adapter);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            AppLog.error(tag, "Listen failed.", e);

                        }
                    }
                });
    }

    public void loadPolls() {

        // MetadataChanges.INCLUDE also delivers metadata-only snapshots, so this rebuild can run
        // more than once for one data change.
        pollsListener = firestore.collection("events").document("event" + eventNumber).collection("polls")
                .orderBy("number")
                .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                        // Both lists are replaced, not cleared, so an adapter built on the old
                        // lists keeps them until it is replaced or updated.
                        polls = new ArrayList<Map<String,Object>>();
                        pollIds = new ArrayList<String>();

                        if (e != null) {
                            AppLog.error(tag, "Listen failed.", e);
                            // An error shows empty-state variant 1 with no button text, while an
                            // empty collection below shows variant 0 with the localized ADD label.
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls", 1, "", getBaseContext());
                            refreshView();
                            headerTitle.setVisibility(View.GONE);

                            return;
                        }

                        if (snapshot != null) {
                            if (snapshot.size() == 0) {
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls", 0, uiHelper.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                                headerTitle.setVisibility(View.GONE);
                                statisticsButton.setVisibility(View.GONE);
                                footer.setVisibility(View.GONE);
                            }
                            else {
                                for (QueryDocumentSnapshot document : snapshot) {
                                    // A "confirmed" poll is kept when selectedGuest is null or
                                    // userId is 2; otherwise only when the guest's "confirm"
                                    // parses to 1, so a guest without "confirm" does not see it.
                                    // Other groups are always kept.
                                    if (document.get("group").toString().equals("confirmed")) {
                                        if (selectedGuest != null && userId != 2) {
                                            if (selectedGuest.get("confirm") != null) {
                                                if (Integer.parseInt(selectedGuest.get("confirm").toString()) == 1) {
                                                    polls.add(document.getData());
                                                    pollIds.add(document.getId());
                                                }
                                            }
                                        }
                                        else {
                                            polls.add(document.getData());
                                            pollIds.add(document.getId());
                                        }
                                    }
                                    else {
                                        polls.add(document.getData());
                                        pollIds.add(document.getId());
                                    }
                                }
                                if (polls.size() > 0) {
                                    uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                                    nextNumber = Integer.parseInt(polls.get(polls.size() - 1).get("number").toString()) + 1;
                                    // Shown only when at least one poll passed the filter;
                                    // setButtonEnabledForUser then decides its state for this
                                    // user.
                                    uiHelper.setButtonEnabledForUser(statisticsButton, getBaseContext());
                                    headerTitle.setVisibility(View.VISIBLE);
                                    // refreshView below hides the footer again unless a named
                                    // guest is selected and more than one guest exists.
                                    footer.setVisibility(View.VISIBLE);
                                }
                                else {
                                    uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls", 0, uiHelper.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                                    statisticsButton.setVisibility(View.GONE);
                                    headerTitle.setVisibility(View.GONE);
                                    footer.setVisibility(View.GONE);
                                }
                            }
                            // Runs after the lists are rebuilt, so the footer check and
                            // adapter.updateData see the new polls.
                            refreshView();
                            adapter = new PollListAdapter(Polls.this, polls, pollIds);
                            try {
                                listView.setAdapter(adapter);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            AppLog.error(tag, "Listen failed.", e);
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls", 1, "", getBaseContext());
                            refreshView();
                            headerTitle.setVisibility(View.GONE);
                        }
                    }
                });
    }

    public void refreshView() {
        // Hidden first, so the footer only shows when a named guest is selected, there is more
        // than one guest to choose from, and there is at least one poll.
        footer.setVisibility(View.GONE);
        if (selectedGuest != null && selectedGuest.get("name") != null) {
            if (guests != null && guests.size() > 1) {
                // The placeholder names "[admin]" and "[demo]" are shown as the localized word for
                // "you" instead of the raw name.
                if (selectedGuest.get("name").toString().equals("[admin]") || selectedGuest.get("name").toString().equals("[demo]")) {
                    userName.setText(uiHelper.localize("Tu", "You", "Você", getBaseContext()));
                } else {
                    userName.setText(selectedGuest.get("name").toString());
                }
                if (polls != null && polls.size() > 0) {
                    footer.setVisibility(View.VISIBLE);
                }
            }
        }

        // The first call creates and attaches the adapter; later calls only pass it the current
        // lists.
        if (adapter == null) {
            adapter = new PollListAdapter(Polls.this, polls, pollIds);
            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            adapter.updateData(polls, pollIds);
        }
    }

    public void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton = (ImageButton) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty pollId together with nextNumber starts PollEdit on a new poll that
                // follows the highest listed number.
                Intent i = new Intent(Polls.this, PollEdit.class);
                i.putExtra("pollId", "");
                i.putExtra("nextNumber", nextNumber);
                startActivity(i);
            }
        });
        statisticsButton = (ImageButton) findViewById(R.id.statisticsButton);
        statisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Polls.this, PollAnswers.class);
                startActivity(i);
            }
        });
        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());
        header = (LinearLayout) findViewById(R.id.header);
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        footer = (LinearLayout) findViewById(R.id.footer);
        footerTitle = (TextView) findViewById(R.id.footerTitle);
        userButton = (CardView) findViewById(R.id.userButton);
        userIcon = (ImageView) findViewById(R.id.userIcon);
        userName = (TextView) findViewById(R.id.userName);

        emptyImageView = (ImageView) findViewById(R.id.emptyImageView);
        emptyTextView = (TextView) findViewById(R.id.emptyTextView);
        emptyButton = (Button) findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same intent as the add button, offered from the empty state.
                Intent i = new Intent(Polls.this, PollEdit.class);
                i.putExtra("pollId", "");
                i.putExtra("nextNumber", nextNumber);
                startActivity(i);
            }
        });

        uiHelper.applyFont(headerTitle, "regular", getBaseContext());
        uiHelper.applyFont(footerTitle, "regular", getBaseContext());
        uiHelper.applyFont(userName, "demi", getBaseContext());
        uiHelper.applyThemeTextColor(headerTitle, getBaseContext());
        uiHelper.applyThemeTextColor(footerTitle, getBaseContext());

        footer.setVisibility(View.GONE);

        headerTitle.setText(uiHelper.localize("Por favor, completa todas las encuestas", "Please, complete all the polls", "Por favor, responda à todas as enquetes", getBaseContext()));
        footerTitle.setText(uiHelper.localize("Puedes elegir el nombre del invitado para completar las encuestas:", "You can choose on behalf of which guest you want to complete the polls:", "Você pode escolher em nome de qual convidado deseja responder às enquetes:", getBaseContext()));
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is offered only when there is more than one guest, matching when
                // refreshView shows the footer.
                if (guests != null && guests.size() > 1) {
                    ArrayList<String> lsItems = new ArrayList<>();
                    List<Map<String, Object>> guestObjects = new ArrayList<>();
                    ArrayList<String> guestIdList = new ArrayList<>();
                    for (int i=0; i < guests.size(); i++) {
                        if (guests.get(i).get("confirm") != null) {
                            // Guests with no "confirm" value or with confirm equal to -1 are left
                            // out of the dialog.
                            if (Integer.parseInt(guests.get(i).get("confirm").toString()) != -1) {
                                lsItems.add(guests.get(i).get("name").toString());
                                guestObjects.add(guests.get(i));
                                // Parallel lists are built so the dialog position maps to the
                                // filtered guests, not to indexes in guests; with guests [A, B, C]
                                // and B at -1, position 1 picks C.
                                guestIdList.add(guestIds.get(i));
                            }
                        }
                    }
                    new AlertDialogBuilder(Polls.this, lsItems)
                            .setTitle(uiHelper.localize("Elegir invitado", "Choose a guest", "Escolha um convidado", Polls.this))
                            .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", Polls.this))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setItemColor(Color.argb(255,21,125,249))
                            .setCancelColor(Color.argb(255,21,125,249))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String itemText, int position) {
                                    selectedGuest = guestObjects.get(position);
                                    selectedGuestId = guestIdList.get(position);
                                    // The polls are listened to again, so the "confirmed" filter
                                    // is applied for the picked guest.
                                    refreshView();
                                    // The old listener is removed before a new one is added, so
                                    // two listeners never write into the same polls and pollIds
                                    // lists.
                                    pollsListener.remove();
                                    loadPolls();
                                }
                            });
                }
            }
        });
    }
}
