/*
 * Shows an event's playlists as tabs and the tracks of the selected playlist in a list, driven by
 * two Firestore snapshot listeners. onCreate binds the views, reads the event number from the
 * "profile" preferences and listens to the title documents under
 * events/event{n}/playlists/titles/playlists, ordered by number. Each titles snapshot rebuilds
 * playlists, playlistIds and the tabs, picks the current playlist and its vote and open flags,
 * then calls updateSuggestionNotice and loadTracks. loadTracks swaps its listener for one on the
 * event's playlists collection, filtered by playlistNumber, and pushes the index-aligned tracks
 * and trackIds into a single PlaylistAdapter. The header and empty-state buttons open PlaylistAdd
 * or PlaylistEdit with the current selection as extras, and onDestroy removes both listeners.
 */
package com.mivedor.quinceanera.Playlist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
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

/**
 * The fields are written by the two snapshot callbacks and the tab listener and read by the button
 * handlers. All of these run on the main thread, because Firestore delivers snapshot events there
 * by default.
 */
public class Playlist extends AppCompatActivity {
    String TAG = "Playlist";
    UiHelper helper = new UiHelper();
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    RecyclerView recyclerView;
    PlaylistAdapter adapter;
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    /**
     * Read once in onCreate and appended to "event" to form the event document id that every
     * Firestore path here uses.
     */
    String eventNumber;
    /**
     * playlists and playlistIds are filled in the same order from the non-deleted title documents.
     * playlistIds is later indexed by the selected tab position.
     */
    List<Map<String, Object>> playlists;
    List<String> playlistIds;
    /**
     * tracks and trackIds are parallel lists: trackIds.get(i) is the document id of tracks.get(i).
     * Both lists are replaced with new ones on each snapshot or tab change rather than edited in
     * place.
     */
    List<Map<String, Object>> tracks;
    ArrayList<String> trackIds;
    /**
     * Kept so loadTracks can drop the previous query before it starts a new one, and so onDestroy
     * can stop both listeners.
     */
    ListenerRegistration tracksRegistration;
    ListenerRegistration titlesRegistration;
    /**
     * Kept so each titles snapshot can remove the previous tab listener before adding a new one,
     * which leaves a single listener attached.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * 0 means no playlist has been picked yet. In that case the titles snapshot takes the number
     * of the first non-deleted playlist.
     */
    int playlistNumber;
    boolean votesEnabled;
    boolean suggestionsEnabled;
    /**
     * Number for a new playlist: one more than the highest number in the titles collection, or 1
     * until the first titles snapshot arrives.
     */
    int nextNumber = 1;

    //Layout
    final ArrayList<Target> images = new ArrayList<>();
    ImageView backgroundImage;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;
    ImageButton addButton;
    TabLayout tabs;
    TextView playlistTextView;
    Button addTrackButton;
    LinearLayout addTrackLayout;
    NestedScrollView scrollView;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    /**
     * Replaces any running track listener with one for the current playlistNumber. The query
     * captures the number when it is built, so this must be called again whenever playlistNumber
     * changes.
     */
    public void loadTracks(){
        if (tracksRegistration != null) {
            tracksRegistration.remove();
        }
        tracksRegistration = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("playlists").whereEqualTo("playlistNumber", playlistNumber)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value,
                                    @Nullable FirebaseFirestoreException e) {
                        // On a listener error or a missing snapshot, the error empty state is
                        // shown and the adapter keeps whatever it last had.
                        if (e != null || value == null) {
                            AppLog.error(TAG, "Listen failed.", e);
                            helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Tracks", 1,
                                    null,getBaseContext());
                            return;
                        }
                        //Si son iguales se actualiza la lista
                        if (value.getDocuments().size() > 0) {
                            helper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                            // The filter matched the number that was captured when the listener
                            // was registered. This check compares against the field's current
                            // value, so a snapshot for a playlist that is no longer selected is
                            // ignored.
                            if (playlistNumber == Integer.parseInt(value.getDocuments().get(0)
                                    .get("playlistNumber").toString())) {
                                // New lists are built so that the adapter receives fresh
                                // references on every snapshot.
                                tracks = new ArrayList<>();
                                trackIds = new ArrayList<>();
                                for (QueryDocumentSnapshot doc : value) {
                                    tracks.add(doc.getData());
                                    trackIds.add(doc.getId());

                                    // When votes are on, tracks is reordered by votes and trackIds
                                    // is rebuilt to match. The block runs after each document is
                                    // added, so the pass after the last document orders the
                                    // complete list.
                                    if (votesEnabled){
                                        //Creando una lista de mapas
                                        //Agregar aqui las llaves y guardar los mapas en una lista "ordena"
                                        List<Map<String, Object>> ordena= new ArrayList<>();
                                        // ordena pairs each id with its track map before the sort,
                                        // because sorting tracks alone would break the index link
                                        // to trackIds.
                                        for (int i=0; i<tracks.size();i++){
                                            //Utilizando HashMap
                                            Map<String, Object> hashMapColumn= new HashMap<>();
                                            hashMapColumn.put("id",trackIds.get(i));
                                            hashMapColumn.put("object",tracks.get(i));

                                            //Adding
                                            ordena.add(hashMapColumn);
                                        }

                                        //Ordena los tracks por votos, de mayor a menor
                                        Collections.sort(tracks, new Comparator<Map<String, Object>>() {
                                            @Override
                                            public int compare(Map<String, Object> t1, Map<String, Object> t2) {
                                                // The arguments are swapped so the sort runs from
                                                // most votes to fewest. votes is parsed from its
                                                // string form, so it must hold a whole number.
                                                // Example: votes 2, 5, 3 sort to 5, 3, 2.
                                                return Integer.compare(Integer.parseInt(t2.get("votes").toString()),
                                                        Integer.parseInt(t1.get("votes").toString()));
                                            }
                                        });

                                        //Debuelves en una tabla simple:
                                        ArrayList<String> valueArray= new ArrayList<String>();
                                        for (int i=0; i<tracks.size();i++){
                                            for (int j = 0; j < tracks.size(); j++) {
                                                // Matching uses reference identity. The sort moves
                                                // the same map objects, so each sorted map finds the
                                                // pair that holds its id. Example: ids a, b, c with
                                                // votes 2, 5, 3 give trackIds b, c, a.
                                                if (tracks.get(i)==ordena.get(j).get("object")){
                                                    valueArray.add(ordena.get(j).get("id").toString());
                                                }
                                            }
                                            trackIds=valueArray;
                                        }

                                    }

                                }

                                // The adapter is created once and afterwards receives new lists
                                // through updateData. A failure in setAdapter is only printed.
                                if (adapter == null) {
                                    adapter = new PlaylistAdapter(Playlist.this, tracks, trackIds);
                                    try {
                                        recyclerView.setAdapter(adapter);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    adapter.updateData(tracks, trackIds);
                                }
                            }
                        }
                        else{
                            // No track documents: the empty state is shown with an add label, and
                            // the adapter is cleared so the previous playlist's tracks disappear.
                            helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "Tracks", 0,
                                    helper.localize("A\u00d1ADIR","ADD","ADICIONAR",getBaseContext()),
                                    getBaseContext());
                            tracks = new ArrayList<>();
                            trackIds = new ArrayList<>();
                            if (adapter == null) {
                                adapter = new PlaylistAdapter(Playlist.this, tracks, trackIds);
                                try {
                                    recyclerView.setAdapter(adapter);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                adapter.updateData(tracks, trackIds);
                            }
                        }
                    }
                });
    }


    /**
     * Shows the open-playlist notice and the add-track row only when suggestionsEnabled is set.
     * Call it after that flag changes.
     */
    public void updateSuggestionNotice(){
        playlistTextView.setText("");
        if (suggestionsEnabled){
            playlistTextView.setText(helper.localize("Es una playlist p\u00fablica, puedes a\u00f1adir tus tracks",
                    "It's an open playlist, so you can add your favourite tracks to it",
                    "Esta \u00e9 a playlist p\u00fablica para que voc\u00ea possa adicionar suas faixas favoritas a ela",
                    getBaseContext()));
            addTrackLayout.setVisibility(View.VISIBLE);
            playlistTextView.setVisibility(View.VISIBLE);
        }
        else{
            playlistTextView.setVisibility(View.GONE);
            addTrackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, because every lookup goes through findViewById. It also wires
     * each button handler and applies fonts and styles.
     */
    public void bindViews(){
        //Views
        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback is stopped before finish so the adapter's playback does not continue
                // after the screen closes.
                if (adapter!=null){
                    adapter.stopPlayback();
                }
                finish();
                // This is only a request to the runtime; it does not guarantee a collection.
                System.gc();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter!=null){
                    adapter.stopPlayback();
                }

                // Opens the editor for the selected playlist, passing its flags, its tracks as
                // Gson JSON and its track ids. nextNumber 0 is sent on this existing-playlist
                // path, while the new-playlist paths send the real nextNumber along with an empty
                // idString.
                Intent intent = new Intent(Playlist.this, PlaylistEdit.class);
                intent.putExtra("playlistNumber", playlistNumber);
                intent.putExtra("playlistTitle", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
                intent.putExtra("votesEnabled", votesEnabled);
                intent.putExtra("suggestionsEnabled", suggestionsEnabled);
                intent.putExtra("nextNumber", 0);
                Gson gson = new Gson();
                String tracksList = gson.toJson(tracks);
                intent.putExtra("tracksList", tracksList);
                intent.putStringArrayListExtra("idsList", trackIds);
                // The document id is taken from playlistIds at the selected tab's position, so
                // tabs and playlistIds must stay in the same order.
                intent.putExtra("idString", playlistIds.get(tabs.getSelectedTabPosition()));
                startActivity(intent);
            }
        });
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter!=null){
                    adapter.stopPlayback();
                }

                // With at least one tab, the user picks from a two-item sheet: index 0 adds a
                // track to the current playlist and index 1 starts a new playlist. With no tabs,
                // the new-playlist editor opens directly.
                if (tabs.getTabCount()>0){
                    ArrayList<String> opciones = new ArrayList<>();
                    opciones.add(helper.localize("A\u00f1adir track","Add track","Adicionar faixa",getBaseContext()));
                    opciones.add(helper.localize("A\u00f1adir playlist","Add playlist","Adicionar playlist",getBaseContext()));

                    new AlertDialogBuilder(Playlist.this, opciones)
                            .setTitle(helper.localize("Opciones","Options","Op\u00e7\u00f5es",getBaseContext()))
                            .setCancelText(helper.localize("Cancelar","Cancel","Cancelar",getBaseContext()))
                            .setCancelColor(Color.argb(255, 170,170, 170))
                            .setTitleColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 21, 125, 249))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String text, int index) {
                                    switch (index){
                                        case 0:
                                            Intent intent = new Intent(Playlist.this, PlaylistAdd.class);
                                            intent.putExtra("playlistNumber", playlistNumber);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            Intent intent1 = new Intent(Playlist.this, PlaylistEdit.class);
                                            intent1.putExtra("playlistNumber", playlistNumber);
                                            intent1.putExtra("votesEnabled", false);
                                            intent1.putExtra("suggestionsEnabled", false);
                                            intent1.putExtra("nextNumber", nextNumber);
                                            intent1.putExtra("idString", "");
                                            startActivity(intent1);
                                            break;
                                    }
                                }
                            });
                }
                else{
                    Intent intent = new Intent(Playlist.this, PlaylistEdit.class);
                    intent.putExtra("playlistNumber", playlistNumber);
                    intent.putExtra("votesEnabled", false);
                    intent.putExtra("suggestionsEnabled", false);
                    intent.putExtra("nextNumber", nextNumber);
                    intent.putExtra("idString", "");
                    startActivity(intent);
                }
            }
        });
        addTrackLayout = findViewById(R.id.addTrackLayout);
        tabs = findViewById(R.id.tabs);
        playlistTextView = findViewById(R.id.playlistTextView);
        addTrackButton = findViewById(R.id.addTrackButton);
        addTrackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter!=null){
                    adapter.stopPlayback();
                }

                Intent intent = new Intent(Playlist.this, PlaylistAdd.class);
                intent.putExtra("playlistNumber", playlistNumber);
                startActivity(intent);
            }
        });
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(playlistTextView, "regular", getBaseContext());
        helper.applyFont(addTrackButton, "bold", getBaseContext());
        helper.applyThemeTextColor(playlistTextView,getBaseContext());
        helper.styleTabs(tabs, getBaseContext());
        helper.styleWhiteButton(addTrackButton);
        scrollView = findViewById(R.id.scrollView);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the add-track screen when any playlist is loaded; otherwise it opens the
                // editor to create the first playlist.
                if (playlists!=null&&playlists.size()>0){
                    Intent intent = new Intent(Playlist.this, PlaylistAdd.class);
                    intent.putExtra("playlistNumber", playlistNumber);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(Playlist.this, PlaylistEdit.class);
                    intent.putExtra("playlistNumber", playlistNumber);
                    intent.putExtra("votesEnabled", false);
                    intent.putExtra("suggestionsEnabled", false);
                    intent.putExtra("nextNumber", nextNumber);
                    intent.putExtra("idString", "");
                    startActivity(intent);
                }
            }
        });
        addTrackButton.setText(helper.localize("+TRACK","+TRACK","+FAIXA",getBaseContext()));
    }

    //Firestore
    public void updateVotes(int votes, String playlistId){
        // Adds votes to the votes field as an atomic increment on the server, so concurrent
        // updates are not lost; a negative value subtracts. The target is the document with the
        // given id in the same playlists collection that loadTracks queries.
        firestore.collection("events")
                .document("event" + eventNumber).collection("playlists")
                .document(playlistId)
                .update("votes", FieldValue.increment(votes))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // Nothing is done on success, because changes reach the screen through the
                    // snapshot listeners.
                    @Override
                    public void onSuccess(Void unused) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        AppLog.error(TAG, "Error updating document", e);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Layout
        setContentView(R.layout.playlist);
        // Called after setContentView so that the view lookups in bindViews succeed.
        bindViews();

        //Firestore
        firestore = FirebaseFirestore.getInstance();

        //Customizando
        preferences = getSharedPreferences("profile", 0);
        // Must be read before the listener below is built, since its path contains the event
        // number.
        eventNumber = preferences.getString("eventNumber","");

        //Layout
        helper.loadBackground(backgroundImage, images, Playlist.this);
        helper.applyHeaderStyle(navigation, navigationTitle, backButton, editButton, addButton,
                "Playlist", getBaseContext());
        helper.setButtonEnabledForUser(addButton, Playlist.this);
        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        //Firestore
        titlesRegistration = firestore.collection("events")
                .document("event" + eventNumber).collection("playlists")
                .document("titles").collection("playlists").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value,
                                  @Nullable FirebaseFirestoreException e) {
                        // Every snapshot rebuilds playlists, playlistIds and the tabs from
                        // scratch, so removed or deleted playlists drop out.
                        playlists = new ArrayList<>();
                        playlistIds = new ArrayList<>();
                        tabs.removeAllTabs();

                        // On error the lists stay empty and the tabs stay cleared. Editing is
                        // hidden and the error empty state is shown.
                        if (e != null || value == null) {
                            AppLog.error(TAG, "Listen failed.", e);
                            editButton.setVisibility(View.GONE);
                            helper.loadEmptyState(emptyImageView, emptyTextView,
                                    emptyButton, "Playlist", 1, "", getBaseContext());
                            return;
                        }

                        for (QueryDocumentSnapshot doc : value) {
                            // Documents flagged as deleted are skipped entirely. A tab is added
                            // only for a non-empty title.
                            if (!Boolean.parseBoolean(doc.get("deleted").toString())) {
                                playlists.add(doc.getData());
                                playlistIds.add(doc.getId());
                                if (doc.get("title")!=null
                                        &&doc.get("title").toString().length()>0){
                                    TabLayout.Tab tab = tabs.newTab();
                                    tab.setText(doc.get("title").toString());
                                    tabs.addTab(tab);
                                }
                                // With no selection yet, the first non-deleted document in number
                                // order sets playlistNumber, provided its number is nonzero; later
                                // documents then take the else branch. Otherwise, only the
                                // selected playlist refreshes the vote and open flags.
                                if (playlistNumber==0){
                                    votesEnabled = Boolean.parseBoolean(doc.get("votes").toString());
                                    suggestionsEnabled = Boolean.parseBoolean(doc.get("open").toString());
                                    playlistNumber = Integer.parseInt(doc.get("number").toString());
                                }
                                else if (Integer.parseInt(doc.get("number").toString())==playlistNumber){
                                    votesEnabled = Boolean.parseBoolean(doc.get("votes").toString());
                                    suggestionsEnabled = Boolean.parseBoolean(doc.get("open").toString());
                                }
                            }
                        }

                        // nextNumber comes from the last document of the unfiltered snapshot,
                        // deleted ones included, so numbers are not reused. Example: numbers 1, 2,
                        // 3 with 3 deleted give nextNumber 4.
                        if (value.getDocuments().size()>0) {
                            nextNumber = Integer.parseInt(value.getDocuments().get(
                                    value.getDocuments().size()-1).get("number").toString()) + 1;
                        }

                        // The tab strip is shown only with two or more playlists. With one
                        // playlist it stays hidden, and that tab is selected and its number taken
                        // directly.
                        if (tabs.getTabCount()>0){
                            scrollView.setVisibility(View.VISIBLE);
                            tabs.setVisibility(View.GONE);
                            if (tabs.getTabCount() > 1){
                                tabs.setVisibility(View.VISIBLE);
                            }
                            else {
                                tabs.getTabAt(0).select();
                                playlistNumber = Integer.parseInt(playlists.get(0)
                                        .get("number").toString());
                            }

                            // With playlists present, editing is enabled for the user, the notice
                            // is refreshed and the track listener is restarted for the current
                            // playlistNumber.
                            helper.setButtonEnabledForUser(editButton, getBaseContext());
                            helper.hideEmptyState(emptyImageView,
                                    emptyTextView, emptyButton);
                            updateSuggestionNotice();
                            loadTracks();
                        }
                        else {
                            // No playlists: tracks and playlistIds are emptied, the list and edit
                            // button are hidden, and the create-playlist empty state is shown.
                            tracks = new ArrayList<>();
                            playlistIds = new ArrayList<>();
                            scrollView.setVisibility(View.GONE);
                            editButton.setVisibility(View.GONE);
                            helper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                            helper.loadEmptyState(emptyImageView, emptyTextView, emptyButton,
                                    "Playlist", 0,
                                    helper.localize("A\u00d1ADIR","ADD","ADICIONAR",getBaseContext()),
                                    getBaseContext());
                        }

                        // The previous listener is removed before the new one is attached, so a
                        // tab change never triggers two reloads.
                        if (tabSelectedListener != null) {
                            tabs.removeOnTabSelectedListener(tabSelectedListener);
                        }
                        tabs.addOnTabSelectedListener(tabSelectedListener = new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                // Switching tabs clears the list and stops playback at once. It
                                // then finds the playlist whose title equals the tab text; with
                                // duplicate titles the first match wins.
                                tracks = new ArrayList<>();
                                trackIds = new ArrayList<>();
                                if (adapter!=null){
                                    adapter.stopPlayback();
                                    adapter.updateData(tracks, trackIds);
                                }
                                helper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                                for (int i=0; i < playlists.size(); i++){
                                    if (playlists.get(i).get("title").toString()
                                            .equals(tabs.getTabAt(
                                                    tabs.getSelectedTabPosition()).getText())){
                                        votesEnabled = Boolean.parseBoolean(playlists.get(
                                                i).get("votes").toString());
                                        suggestionsEnabled = Boolean.parseBoolean(playlists.get(
                                                i).get("open").toString());
                                        // playlistNumber must be set before loadTracks, which
                                        // builds its query from it.
                                        playlistNumber = Integer.parseInt(playlists.get(
                                                i).get("number").toString());
                                        updateSuggestionNotice();
                                        loadTracks();
                                        break;
                                    }
                                }
                            }
                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {

                            }
                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {

                            }
                        });

                        // Fonts are reapplied because the tabs were recreated above.
                        helper.applyTabFonts(tabs, getBaseContext());
                    }
                });

        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed so that no snapshot callback touches this activity's views
        // after it is destroyed.
        if (titlesRegistration != null) {
            titlesRegistration.remove();
        }
        if (tracksRegistration != null) {
            tracksRegistration.remove();
        }
        super.onDestroy();
    }

}
