/*
 * Shows the current event's court entries from Firestore in a list that follows live updates,
 * along with a background, a styled header and an empty state. onCreate reads the event number
 * from the "profile" preferences and registers a snapshot listener on that event's court
 * collection, ordered by number. Each snapshot rebuilds the entry list and either creates the
 * CourtAdapter or hands it the new list. The listener registration is kept so onDestroy can remove
 * it. Both the edit button and the empty-state button open CourtEdit.
 */
package com.mivedor.quinceanera.Court;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class Court extends androidx.appcompat.app.AppCompatActivity {

    ImageView backgroundImage;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;

    ImageView emptyImage;
    TextView emptyText;
    Button emptyButton;

    RecyclerView recyclerView;
    String tag = "Court";
    UiHelper helper = new UiHelper();
    CourtAdapter adapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    FirebaseFirestore firestore;
    ListenerRegistration courtListener;

    SharedPreferences preferences;
    String eventNumber;
    /**
     * Held in an activity field so the image targets handed to the background loader stay
     * referenced for as long as the activity lives.
     */
    final ArrayList<Target> imageTargets = new ArrayList<>();

    /**
     * Both lists are replaced by new ones on every snapshot and filled in the same order, so
     * eventIds.get(i) is the document id of events.get(i).
     */
    List<Map<String, Object>> events;
    List<String> eventIds;

    public void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editButton = (ImageButton) findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Court.this, CourtEdit.class);
                startActivity(intent);
            }
        });
        helper.applyFont(navigationTitle, "demi", getBaseContext());

        emptyImage = (ImageView) findViewById(R.id.emptyImageView);
        emptyText = (TextView) findViewById(R.id.emptyTextView);
        emptyButton = (Button) findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Court.this, CourtEdit.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.court);
        initViews();

        firestore = FirebaseFirestore.getInstance();

        // Get preferences
        preferences = getSharedPreferences("profile", 0);
        // The stored number is appended to "event" to form the event document id. For example, "7"
        // reads events/event7/court.
        eventNumber = preferences.getString("eventNumber", "");

        // Configure header and background
        helper.loadBackground(backgroundImage, imageTargets, this);
        helper.applyHeaderStyle(
                navigationBar,
                navigationTitle,
                backButton,
                editButton,
                null,
                "Court",
                getBaseContext());

        // Whether the edit button is usable is left to the helper's check of the current user.
        helper.setButtonEnabledForUser(editButton, this);

        // Configure list view
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // The registration is stored so onDestroy can detach it. Without that, Firestore would
        // keep delivering snapshots to a destroyed activity.
        courtListener = firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("court")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // Fresh lists are created before the error check, so a failed snapshot leaves both
                // fields empty instead of holding the previous results.
                events = new ArrayList<>();
                eventIds = new ArrayList<>();
                // On error the snapshot value is not read and the adapter is left untouched. The
                // empty state is shown with argument 1 and an empty button label, unlike the 0 and
                // the localized ADD label used for an empty result.
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    helper.loadEmptyState(emptyImage,
                            emptyText,
                            emptyButton,
                            "Court",
                            1,
                            "",
                            getBaseContext());
                } else {
                    for (QueryDocumentSnapshot doc : value) {
                        events.add(doc.getData());
                        eventIds.add(doc.getId());
                    }

                    // Populate the adapter
                    if (adapter == null) {
                        adapter = new CourtAdapter(Court.this, events);
                        try {
                            recyclerView.setAdapter(adapter);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        adapter.updateEntries(events);
                    }
                    // The empty state is re-evaluated on every successful snapshot, so deleting
                    // the last entry brings it back and adding one hides it.
                    if (events.size() > 0) {
                        helper.hideEmptyState(emptyImage, emptyText, emptyButton);
                    } else {
                        helper.loadEmptyState(emptyImage,
                                emptyText,
                                emptyButton,
                                "Court",
                                0,
                                helper.localize("SUBIR",
                                        "ADD",
                                        "CARREGAR",
                                        getBaseContext()),
                                getBaseContext());
                    }
                }
            }
        });

        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        if (courtListener != null) {
            // Removing the registration stops snapshot callbacks, so the listener can no longer
            // touch the views or adapter of the destroyed activity.
            courtListener.remove();
            courtListener = null;
        }
        super.onDestroy();
    }
}
