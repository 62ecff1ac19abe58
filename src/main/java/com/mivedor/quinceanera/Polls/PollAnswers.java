/*
 * Shows, for each poll of the current event, how the guests answered every question, with the most
 * common answers first. Two Firestore snapshot listeners are started in onCreate and removed in
 * onDestroy. They fill the shared polls, pollIds and guests lists. Each guest refresh and each tab
 * selection calls updateAnswers, which reads the poll at the selected tab position and collects
 * each guest's stored answers for that poll's document id. It then flattens them into one row list
 * of question headers and answer summaries for the RecyclerView adapter. Empty states cover failed
 * listens, events with no guests and polls nobody has answered.
 */
package com.mivedor.quinceanera.Polls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollAnswers extends AppCompatActivity {

    String logTag = "PollAnswers", eventNumber; LinearLayout navigation, header; ImageButton backButton;
    TextView navigationTitle, groupTitle; ImageView backgroundImage, emptyImageView;
    UiHelper utils = new UiHelper(); LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    FirebaseFirestore firestore; SharedPreferences preferences; RecyclerView answerList;
    final ArrayList<Target> transformations = new ArrayList<>(); PollResultsAdapter answerAdapter;
    /**
     * polls and pollIds are filled in the same loop, so the same index refers to the same poll
     * document in both, and updateAnswers indexes both with the selected tab position.
     */
    List<Map<String, Object>> polls, guests, questionSummaries, answerRows; List<String> pollIds; TextView emptyTextView; Button emptyButton;
    TabLayout tabs;
    TabLayout.OnTabSelectedListener tabListener; ListenerRegistration pollsRegistration, guestsRegistration;

    /**
     * Rebuilds answerRows from scratch on every call and hands it to the adapter. When polls or
     * guests is null or empty, an empty list is passed and the empty state is shown instead.
     */
    public void updateAnswers(){
        answerRows = new ArrayList<>();
        if (polls != null && polls.size() >0 && guests != null && guests.size() > 0) {
            int tab = tabs.getSelectedTabPosition();
            utils.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
            questionSummaries = new ArrayList<>();
            // Each question is a map that has at least "questionNumber" and "question". The casts
            // assume the poll document stores "questions" as an array of maps.
            List<HashMap<String, Object>> questions = (List<HashMap<String, Object>>) polls.get(tab).get("questions");
            for (int i = 0; i < questions.size(); i++) {
                List<String> answers = new ArrayList<>();
                for (int a = 0; a < guests.size(); a++) {
                    // A guest document stores its responses under a key equal to the poll's
                    // document id. Guests without that key have not answered this poll and are
                    // skipped.
                    if (guests.get(a).get(pollIds.get(tab)) != null) {
                        HashMap<String, Object> responses = (HashMap<String, Object>) guests.get(a).get(pollIds.get(tab));
                        // Inside the responses, "answers" is a map keyed by the question number as
                        // a string. Null answers are skipped and every other value is kept through
                        // toString, so numbers and text compare as strings.
                        if (((Map<String, Object>)responses.get("answers")).get(((HashMap<String, Object>) questions.get(i)).get("questionNumber").toString()) != null) {
                            answers.add(((Map<String, Object>)responses.get("answers")).get(((HashMap<String, Object>) questions.get(i)).get("questionNumber").toString()).toString());
                        }
                    }
                }
                // A question that no guest answered gets no header row and no summaries.
                if (answers.size() > 0) {
                    // One entry per distinct answer, rated by how often it was given
                    List<Map<String, Object>> summaries = new ArrayList<>();
                    for (String a : answers) {
                        Map<String, Object> summary = new HashMap<>();
                        summary.put("answer", a);
                        summary.put("rating", Collections.frequency(answers, a));
                        // Summary maps are compared by equals, and equal answers always carry the
                        // same count, so a repeated answer builds an equal map and is dropped. For
                        // example, answers Sí, No, Sí give {Sí,2} and {No,1}, and the second Sí is
                        // not added.
                        if (!summaries.contains(summary)) {
                            summaries.add(summary);
                        }
                    }
                    AppLog.debug(logTag, "answers:" + summaries);
                    // Most frequent answers first
                    Collections.sort(summaries, new Comparator<Map<String, Object>>() {
                        // Sorts in descending order of count. Collections.sort is stable, so
                        // answers with equal counts keep the order in which they first appeared.
                        // For example, {No,1},{Sí,2} becomes {Sí,2},{No,1}.
                        public int compare(Map<String, Object> e1, Map<String, Object> e2) {
                            int p1 = Integer.parseInt(e1.get("rating").toString());
                            int p2 = Integer.parseInt(e2.get("rating").toString());
                            if (p1 > p2) return -1;
                            if (p1 < p2) return 1;
                            return 0;
                        }
                    });
                    // answerRows alternates a header map holding only "question" with that
                    // question's summary maps holding "answer" and "rating".
                    HashMap<String, Object> question = new HashMap<String, Object>();
                    question.put("question", ((HashMap<String, Object>) questions.get(i)).get("question").toString());
                    questionSummaries.add(question);
                    answerRows.add(question); answerRows.addAll(summaries);
                }
            }
            if (questionSummaries.size() > 0) {
                    // Only the group values "all" and "confirmed" set a text. Any other value
                    // leaves whatever text groupTitle already had, but it is still made visible.
                    if (polls.get(tab).get("group").toString().equals("all")) {
                        groupTitle.setText(utils.localize("Encuesta para todos los invitados", "Poll for all guests", "Enquete para todos os convidados", this));
                    } else if (polls.get(tab).get("group").toString().equals("confirmed")) {
                        groupTitle.setText(utils.localize("Encuesta solo para los invitados confirmados", "Poll for the confirmed guests only", "Enquete somente para os confirmados", this));
                    }
                groupTitle.setVisibility(View.VISIBLE);
            } else {
                utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls_Statistics", 0, utils.localize("INVITAR", "INVITE", "CONVIDAR", this), getBaseContext());
                groupTitle.setVisibility(View.GONE);
            }
        } else {
            utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls_Statistics", 0, utils.localize("INVITAR", "INVITE", "CONVIDAR", this), getBaseContext());
            groupTitle.setVisibility(View.GONE);
        }
        // The adapter is created once, on the first call. Later calls pass the new list through
        // setItems. An exception from setAdapter is printed and then ignored.
        if (answerAdapter == null) {
            answerAdapter = new PollResultsAdapter(this, answerRows);
            try {
                answerList.setAdapter(answerAdapter);
            } catch (Exception e) { e.printStackTrace(); }
        } else {
            answerAdapter.setItems(answerRows);
        }
    }

    public void listenGuests() {
        // With MetadataChanges.INCLUDE, the callback also runs for metadata-only changes, and each
        // run rebuilds guests and the answer rows.
        guestsRegistration = firestore.collection("events").document("event" + eventNumber).collection("guests").addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // guests is replaced on every event, so after an error or an empty snapshot it
                // stays an empty list until the next event.
                guests = new ArrayList<Map<String, Object>>();
                if (e != null || value == null) {
                    AppLog.error(logTag, "Listen failed.", e);
                    tabs.setVisibility(View.GONE); groupTitle.setVisibility(View.GONE);
                    utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls_Statistics", 1, null, getBaseContext());
                } else if (value.size() == 0) {
                    tabs.setVisibility(View.GONE); groupTitle.setVisibility(View.GONE);
                    utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls_Statistics", 0, utils.localize("INVITAR", "INVITE", "CONVIDAR", PollAnswers.this), getBaseContext());
                    AppLog.debug(logTag, "value.size=0");
                } else {
                    // The tab bar is shown only when there are at least two tabs. With a single
                    // poll there is nothing to switch between.
                    if(tabs.getTabCount() > 1) { tabs.setVisibility(View.VISIBLE); } else { tabs.setVisibility(View.GONE); }
                    groupTitle.setVisibility(View.VISIBLE);
                    utils.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                    for (QueryDocumentSnapshot guest : value) { guests.add(guest.getData()); }
                    // The two listeners fire independently. Answers are recomputed here only once
                    // polls has arrived, and the tab listener covers later changes of poll.
                    if (polls != null && polls.size() > 0) { updateAnswers(); }
                    // Once the event has more than 10 guests, a saved flag is set and the
                    // invite-guests notification is cancelled.
                    if (guests.size() > 10) { utils.saveInt("inviteGuestsNotificationSent", 1, getBaseContext()); utils.cancelNotification("inviteGuestsNotification", getBaseContext()); }
                    // Guest snapshots arrive again and again, so the tab listener is registered
                    // only on the first one. Without the null check, every event would add another
                    // listener and one tab change would recompute the answers several times.
                    if (tabListener == null) tabs.addOnTabSelectedListener(tabListener = new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) { updateAnswers(); }
                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {}
                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {}
                    });
                    utils.applyTabFonts(tabs, getBaseContext());
                }
            }
        });
    }

    public void listenPolls() {
        // Polls are ordered by their "number" field, which sets the order of the tabs and of the
        // parallel polls and pollIds lists.
        pollsRegistration = firestore.collection("events").document("event" + eventNumber).collection("polls").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                polls = new ArrayList<Map<String, Object>>(); pollIds = new ArrayList<String>();
                if (e != null || value == null) {
                    utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls_Statistics", 1, null, getBaseContext());
                    AppLog.error(logTag, "Listen failed.", e);
                } else if (value.size() == 0) {
                    AppLog.debug(logTag, "value.size=0");
                    // With no polls, the tabs are cleared and updateAnswers runs so the list
                    // empties and the empty state appears.
                    tabs.removeAllTabs(); tabs.setVisibility(View.GONE); updateAnswers();
                } else {
                    tabs.removeAllTabs();
                    for (QueryDocumentSnapshot poll : value) {
                        polls.add(poll.getData()); pollIds.add(poll.getId());
                        // A tab is added only for a poll whose title is present and not empty,
                        // while every poll still goes into polls and pollIds.
                        if (poll.get("title") != null && poll.get("title").toString().length() > 0) {
                            TabLayout.Tab tab = tabs.newTab(); tab.setText(poll.get("title").toString()); tabs.addTab(tab);
                        }
                    }
                    if (polls.size() > 0) { utils.hideEmptyState(emptyImageView, emptyTextView, emptyButton); } else { utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Polls_Statistics", 1, null, getBaseContext()); groupTitle.setVisibility(View.GONE); }
                    if(tabs.getTabCount() > 1) { tabs.setVisibility(View.VISIBLE); } else { tabs.setVisibility(View.GONE); }
                    utils.applyTabFonts(tabs, getBaseContext());
                }
            }
        });
    }

    /**
     * Looks up every view and wires the back and invite buttons, so it must run after
     * setContentView and before any listener callback touches these views.
     */
    public void bindViews() {
        backgroundImage = findViewById(R.id.backgroundImage); navigation = findViewById(R.id.navigation); navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton); backButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { finish(); } });
        utils.applyFont(navigationTitle, "demi", getBaseContext());
        header = findViewById(R.id.header); groupTitle = findViewById(R.id.groupTitle);
        tabs = findViewById(R.id.tabs); emptyImageView = findViewById(R.id.emptyImageView); emptyTextView = findViewById(R.id.emptyTextView);
        // The empty-state button opens the invite screen of the administration section.
        emptyButton = findViewById(R.id.emptyButton); emptyButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { utils.openActivity("Administration", "Invite", PollAnswers.this); } });
        utils.applyFont(groupTitle, "demi", getBaseContext()); utils.applyTabFonts(tabs, this); utils.applyThemeTextColor(groupTitle, this);
        utils.styleTabs(tabs, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews runs before listenPolls and listenGuests because their callbacks use tabs,
        // groupTitle and the empty-state views.
        super.onCreate(savedInstanceState); setContentView(R.layout.poll_answers); bindViews();
        // The event number comes from the "profile" preferences and picks the Firestore document
        // "event" plus that number, whose polls and guests subcollections are watched.
        firestore = FirebaseFirestore.getInstance(); preferences = getSharedPreferences("profile", MODE_PRIVATE); eventNumber = preferences.getString("eventNumber", "");
        utils.loadBackground(backgroundImage, transformations, this); utils.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Polls", getBaseContext());
        navigationTitle.setText(utils.localize("RESPUESTAS", "ANSWERS", "RESPOSTAS", this));
        // answerList must have its layout manager before updateAnswers first calls setAdapter from
        // a listener callback.
        answerList = findViewById(R.id.listView); answerList.setHasFixedSize(false); answerList.setVerticalScrollBarEnabled(false); answerList.setLayoutManager(layoutManager); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        listenPolls(); listenGuests();
        utils.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing both registrations stops the callbacks from updating views after the activity
        // is destroyed. The null checks cover a destroy that happens before a listener was
        // registered.
        if (pollsRegistration != null) pollsRegistration.remove();
        if (guestsRegistration != null) guestsRegistration.remove();
        super.onDestroy();
    }
}
