/*
 * Shows an event's timeline entries in a list that stays in sync with Firestore. onCreate binds
 * the views and reads the event number saved in the "profile" preferences. It styles the header
 * and background through UiHelper, then registers a snapshot listener on that event's "timeline"
 * subcollection, ordered by "number". Each snapshot rebuilds the data lists and the adapter and
 * switches the empty state on or off. onDestroy detaches the listener, and both the edit button
 * and the empty-state button open TimelineEdit.
 */
package com.mivedor.quinceanera.Timeline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class Timeline extends AppCompatActivity {

    //region :: DECLARATIONS
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    /**
     * Read once in onCreate and appended to the Firestore document id, so "7" targets document
     * "event7".
     */
    String eventNumber;
    TimelineAdapter adapter;
    /**
     * Document ids, kept index-aligned with events because both lists are filled in the same loop.
     */
    List<String> titles;
    List<Map<String, Object>> events;
    ListView listView;
    ImageView backgroundImage;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;
    UiHelper uiHelper = new UiHelper();
    String logTag = "Timeline";
    /**
     * Kept so onDestroy can detach the snapshot listener; without it Firestore would keep
     * delivering updates to a destroyed activity.
     */
    ListenerRegistration timelineListener;
    //endregion

    //region :: GLOBALS
    final ArrayList<Target> targets = new ArrayList<Target>();
    //endregion

    public void initViews(){
        // Must run after setContentView, since findViewById searches the inflated layout; onCreate
        // calls it right after.
        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton); backButton.setOnClickListener(backClick);
        editButton = findViewById(R.id.editButton); editButton.setOnClickListener(editClick);
        uiHelper.applyFont(navigationTitle,"demi",getBaseContext());
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton); emptyButton.setOnClickListener(emptyClick);
    }

    //region -> * ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeline);
        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber","");

        //Load UI
        uiHelper.loadBackground(backgroundImage,targets,this);
        uiHelper.applyHeaderStyle(navigation,navigationTitle,backButton,editButton,null,"Timeline",getBaseContext());
        // Whether editing is allowed is decided inside UiHelper for the current user, and the
        // empty-state button is not covered by this call.
        uiHelper.setButtonEnabledForUser(editButton,this);
        listView = (ListView)findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);

        //Load list
        timelineListener = firestore.collection("events").document("event" + eventNumber).collection("timeline").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {

                // Fresh lists on every snapshot, because each event carries the full query result
                // rather than a diff.
                events = new ArrayList<>();
                titles = new ArrayList<>();
                // On failure the lists stay empty and the adapter is not replaced; the empty state
                // is shown with variant 1 and no button label.
                if (e != null) {
                    AppLog.error(logTag, "Listen failed.", e);
                    uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Timeline", 1, "",getBaseContext());
                }
                else {

                    // Iteration follows the query order, so list position matches ascending
                    // "number".
                    for (QueryDocumentSnapshot document : snapshots) {
                        events.add(document.getData());
                        titles.add(document.getId());
                    }

                    // A new adapter per snapshot; setAdapter then redraws the list from the top.
                    adapter = new TimelineAdapter(Timeline.this,events);
                    try{
                        listView.setAdapter(adapter);
                    } catch (Exception v){
                        v.printStackTrace();
                    }

                    //Check empty state
                    if(events.size() > 0){
                        // Any entry at all hides the placeholder views.
                        uiHelper.hideEmptyState(emptyImageView,emptyTextView,emptyButton);
                    } else {
                        // With zero documents, variant 0 is shown with a label picked from three
                        // languages by localize; tapping it runs emptyClick.
                        uiHelper.loadEmptyState(emptyImageView,emptyTextView,emptyButton,"Timeline",0,uiHelper.localize("AÑADIR","ADD","ADICIONAR",getBaseContext()),getBaseContext());
                    }
                }
            }
        });

        // Runs once, right after the listener is registered; the first snapshot arrives later,
        // asynchronously.
        uiHelper.hideSystemUi(getWindow());
    }
    //endregion

    @Override
    protected void onDestroy() {
        // The null check skips removal when there is no registration, and clearing the field drops
        // the reference after removal.
        if (timelineListener != null) {
            timelineListener.remove();
            timelineListener = null;
        }
        super.onDestroy();
    }

    //region -> * CLICK LISTENERS
    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes this screen and returns to the activity that started it.
            finish();
        }
    };

    View.OnClickListener editClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The snapshot listener stays attached while TimelineEdit is open, so saved changes
            // reach this list when the user returns.
            Intent timelineToEdit = new Intent(Timeline.this, TimelineEdit.class);
            startActivity(timelineToEdit);

        }
    };

    View.OnClickListener emptyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same destination as editClick, offered from the empty state so the first entry can
            // be added.
            Intent timelineToEdit = new Intent(Timeline.this, TimelineEdit.class);
            startActivity(timelineToEdit);

        }
    };
    //endregion

}
