/*
 * Keeps the padrinos screen in step with the event's Firestore collection through one snapshot
 * listener. Each snapshot is split into the kind-words text and the padrino rows. The rows go to
 * PadrinosAdapter, and the empty state shows only when both parts are empty. The event comes from
 * the eventNumber saved in the "profile" preferences. The listener is registered in onCreate and
 * removed in onDestroy, and both the edit button and the empty-state button open PadrinosEdit.
 */
package com.mivedor.quinceanera.Padrinos;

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

/**
 * Shows the event's padrinos and the kind words written to them. Both live in the event's
 * "padrinos" collection; the "kindWords" document holds the text, the others are the rows.
 */
public class Padrinos extends androidx.appcompat.app.AppCompatActivity {

    ImageView backgroundImage;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;
    TextView kindWordsText;

    ImageView emptyImage;
    TextView emptyText;
    Button emptyButton;

    RecyclerView recyclerView;
    String tag = "Padrinos";
    UiHelper helper = new UiHelper();
    PadrinosAdapter adapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    FirebaseFirestore firestore;
    ListenerRegistration padrinosRegistration;

    SharedPreferences preferences;
    String eventNumber;
    /**
     * Picasso holds its Target objects only weakly, so this list keeps the ones passed to
     * loadBackground reachable for as long as the screen lives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    /**
     * Rebuilt as a new list on every snapshot, then handed to the adapter.
     */
    List<Map<String, Object>> padrinos;

    /**
     * Must run after setContentView, since each lookup searches the inflated layout; onCreate uses
     * these fields right afterwards.
     */
    public void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);

        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Padrinos.this, PadrinosEdit.class));
            }
        });
        kindWordsText = findViewById(R.id.kindWordsTextView);
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(kindWordsText, "regular", getBaseContext());

        emptyImage = findViewById(R.id.emptyImageView);
        emptyText = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Padrinos.this, PadrinosEdit.class));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.padrinos);
        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", 0);
        // The number picks the Firestore document "event" + number; for example, "7" reads
        // events/event7.
        eventNumber = preferences.getString("eventNumber", "");

        helper.loadBackground(backgroundImage, picassoTargets, this);
        helper.applyHeaderStyle(navigationBar, navigationTitle, backButton, editButton, null, "Padrinos", getBaseContext());
        helper.setButtonEnabledForUser(editButton, this);
        helper.applyThemeTextColor(kindWordsText, getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // Rows are sorted by their number field. Firestore leaves documents that lack the ordered
        // field out of an orderBy query, so the kindWords document must also carry a number to be
        // read here.
        padrinosRegistration = firestore.collection("events").document("event" + eventNumber).collection("padrinos").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // Reset before the error check; on error the adapter is not given this list and
                // keeps showing the rows it already had.
                padrinos = new ArrayList<>();
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    // Passes 1 and no button label, unlike the empty-list case below, which passes
                    // 0 and the localized ADD label.
                    helper.loadEmptyState(emptyImage, emptyText, emptyButton, "Padrinos", 1, "", getBaseContext());
                    return;
                }
                String kindWords = "";
                for (QueryDocumentSnapshot doc : value) {
                    // The kind-words document shares the collection but is not a row
                    if (doc.getId().equals("kindWords")) {
                        // The kindWords document must hold a non-null text field, since toString
                        // is called on it.
                        kindWords = doc.getData().get("text").toString();
                    } else {
                        padrinos.add(doc.getData());
                    }
                }
                kindWordsText.setText(kindWords);
                // GONE rather than INVISIBLE, so an empty text takes no space above the list.
                kindWordsText.setVisibility(kindWords.length() > 0 ? View.VISIBLE : View.GONE);

                // The adapter is created on the first successful snapshot; later snapshots only
                // swap its list.
                if (adapter == null) {
                    adapter = new PadrinosAdapter(Padrinos.this, padrinos);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.updateItems(padrinos);
                }
                // The empty state stays hidden if either part has content; for example, a
                // collection holding only kindWords still hides it.
                if (padrinos.size() > 0 || kindWords.length() > 0) {
                    helper.hideEmptyState(emptyImage, emptyText, emptyButton);
                } else {
                    helper.loadEmptyState(emptyImage, emptyText, emptyButton, "Padrinos", 0,
                            helper.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                }
            }
        });

        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Stops snapshot callbacks that would otherwise touch views of a destroyed screen; the
        // null check and reset make a repeated call do nothing.
        if (padrinosRegistration != null) {
            padrinosRegistration.remove();
            padrinosRegistration = null;
        }
        super.onDestroy();
    }
}
