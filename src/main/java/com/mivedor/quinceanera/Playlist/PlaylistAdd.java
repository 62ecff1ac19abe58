/*
 * Searches Spotify tracks from the search field and lists the results. Meanwhile, a Firestore
 * snapshot listener keeps the ids already in this playlist current, so the adapter can mark them.
 * The search runs on OkHttp's worker thread, and each view update is posted back through
 * runOnUiThread. The playlist number comes from the "playlistNumber" extra, defaulting to 1, and
 * the event comes from the saved eventNumber. The adapter is created before loadAddedTracks
 * starts, because both callbacks call into it, and the listener is removed in onDestroy.
 */
package com.mivedor.quinceanera.Playlist;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds tracks to the playlist numbered playlistNumber: the typed text is searched through
 * Spotify's Web API track search (its address is the spotify_api_url setting) and the found
 * tracks are listed with PlaylistAddAdapter, which writes a chosen one to the event's playlists.
 * Tracks already in the playlist show as added.
 */
public class PlaylistAdd extends AppCompatActivity {
    String TAG = "PlaylistAdd";
    UiHelper helper = new UiHelper();
    FirebaseFirestore firestore;
    String eventNumber;
    int playlistNumber;
    final ArrayList<Target> picassoTargets = new ArrayList<>();
    /**
     * One client serves every search from this screen, so calls share its connection pool and
     * threads.
     */
    final OkHttpClient client = new OkHttpClient();

    PlaylistAddAdapter adapter;
    /**
     * Replaced by a new list on each snapshot rather than changed in place, so each change is
     * handed to the adapter through setAddedIds.
     */
    List<String> addedIds = new ArrayList<>();
    ListenerRegistration addedTracksListener;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    EditText searchEditText;
    RecyclerView listView;

    /**
     * Asks the Web API for tracks matching text and shows the answer's tracks.items. An empty text
     * searches nothing.
     */
    public void searchTracks(String text) {
        // Whitespace-only text counts as empty: "  " trims to length 0 and no request is sent.
        if (text.trim().length() == 0) return;
        // addPathSegments appends v1/search to the base address, and addQueryParameter
        // percent-encodes the text, so "café tango" is sent as q=caf%C3%A9%20tango&type=track.
        HttpUrl url = HttpUrl.parse(getString(R.string.spotify_api_url)).newBuilder()
                .addPathSegments("v1/search")
                .addQueryParameter("q", text.trim())
                .addQueryParameter("type", "track")
                .build();
        // enqueue returns at once. Both callbacks arrive on an OkHttp worker thread, which is why
        // views are only touched inside runOnUiThread.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.error(TAG, "Search failed.", e);
                runOnUiThread(() -> helper.showConnectionError(getBaseContext()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because string() does I/O and can be
                // read only once; only the finished text moves to the UI thread.
                final String body = response.body().string();
                runOnUiThread(() -> {
                    try {
                        // A missing tracks or items key throws JSONException and is shown as a
                        // connection error. The current addedIds go along with the results, so
                        // found tracks already in the playlist are marked.
                        adapter.updateData(new JSONObject(body).getJSONObject("tracks").getJSONArray("items"), addedIds);
                    } catch (JSONException e) {
                        AppLog.error(TAG, "Search answer unreadable.", e);
                        helper.showConnectionError(getBaseContext());
                    }
                });
            }
        });
    }

    /** Keeps addedIds equal to the Spotify ids of the tracks the playlist holds. */
    public void loadAddedTracks() {
        // Only documents whose playlistNumber equals this screen's number count. The listener
        // fires once with the current data and again after each change.
        addedTracksListener = firestore.collection("events").document("event" + eventNumber).collection("playlists")
                .whereEqualTo("playlistNumber", playlistNumber)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                        // On error the earlier ids stay in place, so tracks marked before remain
                        // marked.
                        if (e != null || value == null) {
                            AppLog.error(TAG, "Listen failed.", e);
                            return;
                        }
                        addedIds = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : value) {
                            // Documents without an id field are skipped rather than failing on
                            // toString.
                            if (doc.get("id") != null) addedIds.add(doc.get("id").toString());
                        }
                        adapter.setAddedIds(addedIds);
                    }
                });
    }

    public void bindViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.setHint(helper.localize("Buscar tracks", "Search tracks", "Buscar faixas", getBaseContext()));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query; other actions return false, so
                // the field's default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    searchTracks(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        helper.applyFont(searchEditText, "regular", getBaseContext());
        listView = findViewById(R.id.listView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_add);
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        eventNumber = getSharedPreferences("profile", 0).getString("eventNumber", "");
        // Falls back to playlist 1 when the caller passes no number.
        playlistNumber = getIntent().getIntExtra("playlistNumber", 1);

        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Playlist", getBaseContext());
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty result array and the current addedIds object, which loadAddedTracks
        // later replaces.
        adapter = new PlaylistAddAdapter(this, new JSONArray(), addedIds);
        listView.setAdapter(adapter);

        loadAddedTracks();
        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Detaches the Firestore listener so later snapshots no longer call into this screen's
        // adapter.
        if (addedTracksListener != null) addedTracksListener.remove();
        super.onDestroy();
    }
}
