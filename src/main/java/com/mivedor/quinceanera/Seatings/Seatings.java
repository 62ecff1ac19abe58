/*
 * Shows one event's seating chart image from Firebase Storage and a live list of seating records
 * from Firestore, with a search box over the list. onCreate binds the views and reads the event
 * number from the "profile" preferences. It then attaches a snapshot listener ordered by "number"
 * that rebuilds seatingList and feeds the adapter, and displays the last cached image URL.
 * onResume asks Storage for a fresh download URL and caches it, and onDestroy detaches the
 * listener. The empty-state views appear when there are no seating records and no image, and are
 * hidden once records or an image arrive.
 */
package com.mivedor.quinceanera.Seatings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Seatings extends AppCompatActivity {

    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageRef;
    SharedPreferences preferences;
    /**
     * Read once in onCreate; it builds both the Firestore document id "event" + eventNumber and
     * the Storage path "events/event" + eventNumber + "/seatings".
     */
    String eventNumber;
    UiHelper uiHelper = new UiHelper();

    ImageView backgroundImage;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton, editButton;
    EditText searchEditText;
    ImageView searchIcon;
    ImageView seatingImageView;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    String logTag = "Seatings";
    /**
     * Null until the first snapshot arrives, then replaced with a new list on every snapshot
     * rather than edited in place.
     */
    List<Map<String, Object>> seatingList;
    List<Map<String, Object>> filteredList;
    /**
     * Filled in step with seatingList, so index i in both lists refers to the same Firestore
     * document.
     */
    List<String> documentIds;
    SeatingsAdapter adapter;
    /**
     * Kept so onDestroy can detach the snapshot listener.
     */
    ListenerRegistration seatingsRegistration;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Shared list passed to uiHelper for both the background load and the downloaded seating image
     * load.
     */
    final ArrayList<Target> transformations = new ArrayList<>();

    /**
     * Resolves the download URL of the fixed seating image path. On success it loads the image,
     * caches the URL under "seatingsURL" for showSavedSeatingImage to use on the next create, and
     * hides the empty state.
     */
    public void downloadSeatingImage() {
        storageRef.child("events/event" + eventNumber + "/seatings").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUrl) {
                AppLog.debug(logTag, "downloadseating image:" + downloadUrl.toString());
                uiHelper.loadImageWithFallback(downloadUrl.toString(), "null-notfit", seatingImageView, transformations,
                        false, Seatings.this);
                uiHelper.saveString("seatingsURL", downloadUrl.toString(), Seatings.this);
                uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int errorCode = ((StorageException) e).getErrorCode();
                // The image no longer exists in storage: forget the cached URL and clear the view
                if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                    uiHelper.saveString("seatingsURL", "", Seatings.this);
                    seatingImageView.setImageDrawable(null);
                    // The null check covers a failure that arrives before the first snapshot; in
                    // that case the listener makes the empty-state decision later, because the
                    // drawable has just been cleared.
                    if (seatingList != null && seatingList.isEmpty()) {
                        uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Seatings",
                                0,
                                uiHelper.localize("AÑADIR", "ADD", "ADICIONAR",
                                        getBaseContext()), getBaseContext());
                    }
                }
                // Logged for every failure, not only for a missing object.
                AppLog.debug(logTag, "cannot download seatings image " + e);
            }
        });
    }

    /**
     * Shows the cached URL right away, so a previously seen chart appears before the network
     * answers in onResume.
     */
    public void showSavedSeatingImage() {
        String seatingsURL = uiHelper.getStringSetting("seatingsURL", Seatings.this);
        uiHelper.loadImageWithFallback(seatingsURL, "null", seatingImageView, null, false,
                Seatings.this);
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout.
     */
    public void bindViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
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
                Intent intent = new Intent(Seatings.this, SeatingsEdit.class);
                startActivity(intent);
            }
        });
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.setHint(uiHelper.localize("Búsqueda", "Search", "Pesquisar",
                getBaseContext()));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action is handled; any other action falls through to return false
                // so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A non-empty query hides the keyboard and keeps records whose "guests" value,
                    // as text, contains the query. The match is case-sensitive, so guests "Ana,
                    // Luis" match "Luis" but not "luis".
                    if (searchEditText.getText().toString().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        filteredList = new ArrayList<>();
                        for (int i = 0; i < seatingList.size(); i++) {
                            if (seatingList.get(i).get("guests").toString().contains(searchEditText.getText().toString())) {
                                filteredList.add(seatingList.get(i));
                            }
                        }
                        // The adapter field now points at the filtered adapter, so later snapshot
                        // updates reach the screen through updateItems on this same adapter.
                        if (filteredList.size() > 0) {
                            adapter = new SeatingsAdapter(Seatings.this, filteredList);
                            try {
                                recyclerView.setAdapter(adapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no matches the list on screen is left unchanged and only the
                            // toast is shown.
                            uiHelper.showWarningToast("No hay resultados para esta búsqueda",
                                    "No results for this search",
                                    "Nenhum resultado para esta solicitação",
                                    Seatings.this.getBaseContext());
                        }

                        // Consumes the Done action for a non-empty query; the empty-query branch
                        // below ends in return false.
                        return true;
                    } else {
                        // Empty search: show the full list again
                        if (adapter == null) {
                            adapter = new SeatingsAdapter(Seatings.this, seatingList);
                            try {
                                recyclerView.setAdapter(adapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Puts the full list back into the existing adapter, undoing an
                            // earlier filter.
                            adapter.updateItems(seatingList);
                        }
                    }

                }
                return false;
            }
        });
        searchIcon = findViewById(R.id.searchIcon);
        seatingImageView = findViewById(R.id.seatingImageView);
        // The search controls start hidden and become visible only after a snapshot that contains
        // at least one record.
        searchEditText.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.INVISIBLE);
        uiHelper.styleEditText(searchEditText, 25);
        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());
        uiHelper.applyFont(searchEditText, "demi",
                getBaseContext());

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        // Opens the same editor as the edit button, so the empty state offers a direct way to add
        // the first seating.
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Seatings.this, SeatingsEdit.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seatings);

        // Runs before Firebase is set up; that is fine because the view listeners only fire on
        // later user input.
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        uiHelper.loadBackground(backgroundImage, transformations, this);
        uiHelper.applyHeaderStyle(navigation, navigationTitle, backButton, editButton, null, "Seatings", getBaseContext());

        // Whether editing is allowed is decided per user by uiHelper.
        uiHelper.setButtonEnabledForUser(editButton, Seatings.this);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps the keyboard closed on open even though the layout contains a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The listener fires once with the current results and then again on each change, always
        // sorted by the "number" field.
        seatingsRegistration = firestore.collection("events")
                .document("event" + eventNumber).collection("seatings")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        // On a listen error the lists are reset to empty and search is hidden. The
                        // error variant of the empty state (argument 1) is shown only if no
                        // seating image is on screen.
                        if (e != null) {
                            seatingList = new ArrayList<>();
                            documentIds = new ArrayList<>();
                            AppLog.error(logTag, "Listen failed.", e);
                            searchEditText.setVisibility(View.INVISIBLE);
                            searchIcon.setVisibility(View.INVISIBLE);
                            if (seatingImageView.getDrawable() == null) {
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Seatings",
                                        1, "",
                                        getBaseContext());
                            }
                            return;
                        }
                        seatingList = new ArrayList<>();
                        documentIds = new ArrayList<>();
                        // doc.getData() puts each document's fields into a map; the document id is
                        // kept separately in documentIds.
                        for (QueryDocumentSnapshot doc : snapshots) {
                            seatingList.add(doc.getData());
                            documentIds.add(doc.getId());
                        }
                        // The first snapshot creates and attaches the adapter, and later snapshots
                        // reuse it through updateItems instead of replacing it.
                        if (adapter == null) {
                            adapter = new SeatingsAdapter(Seatings.this, seatingList);
                            try {
                                recyclerView.setAdapter(adapter);
                            } catch (Exception exeption) {
                                exeption.printStackTrace();
                            }
                        } else {
                            adapter.updateItems(seatingList);
                        }
                        // Search is only useful when there are records, so its visibility follows
                        // whether the latest snapshot is empty.
                        if (seatingList.size() > 0) {
                            searchEditText.setVisibility(View.VISIBLE);
                            searchIcon.setVisibility(View.VISIBLE);
                            uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                        } else {
                            searchEditText.setVisibility(View.INVISIBLE);
                            searchIcon.setVisibility(View.INVISIBLE);
                            // A displayed seating image counts as content, so the "add" empty
                            // state is shown only when there are no records and no image.
                            if (seatingImageView.getDrawable() == null) {
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Seatings",
                                        0,
                                        uiHelper.localize("AÑADIR", "ADD", "ADICIONAR",
                                                getBaseContext()), getBaseContext());
                            }
                        }

                    }
                });

        // Shows the cached image immediately; onResume, which runs after onCreate, then replaces
        // it with a freshly resolved URL.
        showSavedSeatingImage();

        uiHelper.hideSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after SeatingsEdit closes, so a newly
        // uploaded or deleted image is picked up.
        downloadSeatingImage();
    }

    @Override
    protected void onDestroy() {
        // The null check guards against onCreate ending before the registration was assigned;
        // removing it stops snapshot callbacks from touching views after the activity is
        // destroyed.
        if (seatingsRegistration != null) {
            seatingsRegistration.remove();
        }
        super.onDestroy();
    }
}
