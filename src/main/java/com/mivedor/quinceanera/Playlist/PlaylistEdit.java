/*
 * Lets the user create or edit one playlist of the current event: its title, whether guests may
 * vote and whether it is public, stored as a document under
 * events/event<eventNumber>/playlists/titles/playlists. The launching Intent decides the mode
 * through nextNumber, where 0 means editing an existing document and any other value means
 * creating one with that number. bindViews wires every button to the shared fields votesEnabled,
 * suggestionsEnabled, playlistId, nextNumber and hasChanges, and onCreate must call it before
 * updateMode, which styles views that bindViews looks up. Saving, soft deletion and opening
 * PlaylistAdd all read those fields at click time.
 */
package com.mivedor.quinceanera.Playlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistEdit extends AppCompatActivity {

    String TAG = "PlaylistEdit";

    //VIEWS
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    EditText titleEditText;
    TextView titleTextView;
    Button votesButton;
    TextView votesTitle;
    Button suggestionsButton;
    TextView suggestionsTitle;
    Button saveButton;
    Button deleteButton;
    Button addTrackButton;
    ProgressBar saveProgressBar;
    ProgressBar deleteProgressBar;

    //VALUES
    int playlistNumber;
    String playlistTitle;
    boolean votesEnabled;
    boolean suggestionsEnabled;
    String playlistId;
    /**
     * Document ids handed to the track adapter together with tracks; filled from the "idsList"
     * extra and may be null if the caller did not send it.
     */
    List<String> playlistIds = new ArrayList<>();
    /**
     * Track rows decoded from the JSON in the "tracksList" extra; each map is one track passed
     * unchanged to PlaylistEditAdapter.
     */
    List<Map<String, Object>> tracks = new ArrayList<>();
    final ArrayList<Target> picassoItems = new ArrayList<>();

    //UTILS
    UiHelper helper = new UiHelper();
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    String eventNumber;
    /**
     * Unsaved-changes flag: 1 after any edit to title, votes or visibility, back to 0 after a
     * successful save; the back button reads it to decide between the exit dialog and a plain
     * finish.
     */
    int hasChanges = 0;
    RelativeLayout deleteLayout;

    /**
     * Looks up every view, applies fonts, colours and localized texts, and installs all listeners;
     * it only reads fields at click time, so it can run before onCreate reads the Intent extras.
     */
    public void bindViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved edits the helper's exit dialog is shown instead of closing straight
                // away.
                if(hasChanges == 1){
                    helper.showExitDialog(PlaylistEdit.this);
                }else{
                    finish();
                }
            }
        });
        titleEditText = findViewById(R.id.titleEditText);
        titleTextView = findViewById(R.id.titleTextView);
        votesButton = findViewById(R.id.votesButton);
        votesTitle = findViewById(R.id.votesTitle);
        suggestionsButton = findViewById(R.id.suggestionsButton);
        suggestionsTitle = findViewById(R.id.suggestionsTitle);
        saveButton = findViewById(R.id.saveButton);
        saveProgressBar = findViewById(R.id.savePB);
        deleteButton = findViewById(R.id.deleteButton);
        deleteProgressBar = findViewById(R.id.deletePB);
        deleteLayout = findViewById(R.id.deleteLayout);
        addTrackButton = findViewById(R.id.addTrackButton);

        helper.applyFont(navigationTitle, "demi",getBaseContext());
        helper.applyFont(titleEditText, "demi",getBaseContext());
        helper.applyFont(titleTextView, "regular",getBaseContext());
        helper.applyFont(votesButton, "bold",getBaseContext());
        helper.applyFont(votesTitle, "regular",getBaseContext());
        helper.applyFont(suggestionsButton, "bold",getBaseContext());
        helper.applyFont(suggestionsTitle, "regular",getBaseContext());
        helper.applyFont(saveButton, "bold",getBaseContext());
        helper.applyFont(deleteButton, "bold",getBaseContext());
        helper.applyFont(addTrackButton, "bold",getBaseContext());

        // The save button and the new-mode delete button share one RGB triple, which startLoading
        // and finishLoading receive again so the button keeps that colour around the spinner.
        helper.styleButtonWithColor(saveButton, 76, 218, 100);
        helper.styleButtonWithColor(addTrackButton, 0, 0, 0);

        titleEditText.setHint(helper.localize("Título","Title","Título",getBaseContext()));
        titleTextView.setText(helper.localize("Indica el título de la playlist. Este título aparecerá si añades más de una playlist. (campo obligatorio)",
                "Specify the playlist title. This title will appear only if you add more than 1 playlist. (required field)",
                "Especifique o título da playlist. Este título só será exibido se você adicionar mais de uma playlist. (campo obrigatório)",
                getBaseContext()));
        votesTitle.setText(helper.localize("Puedes permitir a tus invitados votar por los tracks que les gustan. Así podrás tener en cuenta sus gustos.",
                "You can allow guests to vote for their favorite tracks. Then you will know their preferences.",
                "Você pode permitir que os convidados votem em suas faixas favoritas. Assim você saberá suas preferências.",
                getBaseContext()));
        suggestionsTitle.setText(helper.localize("Si la playlist es privada, solo tú puedes añadir los tracks. Si es pública, tus invitados podrán añadir sus tracks favoritos. En ambos casos solo tú puedes eliminarlos de la playlist.",
                "If the playlist is private, only you can add tracks to it. If it is public, your guests will also be able to add their favorite tracks. In both cases, only you can delete tracks from the playlist.",
                "Se a playlist for privada, somente você poderá adicionar faixas a ela. Se for pública, seus convidados também poderão adicionar suas faixas favoritas. Em ambos os casos, somente você pode excluir faixas da playlist.",
                getBaseContext()));

        saveButton.setText(helper.localize("GUARDAR","SAVE","SALVAR",getBaseContext()));
        addTrackButton.setText(helper.localize("+TRACK","+TRACK","+FAIXA",getBaseContext()));

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {helper.setGrayTextColor(titleTextView);}
            @Override
            public void afterTextChanged(Editable editable) {
                // Only edits made while the field has focus count as changes, so a setText while
                // it lacks focus, as in updateMode or the NEW reset, leaves hasChanges unchanged.
                if(titleEditText.hasFocus()){
                    hasChanges = 1;
                }
            }
        });

        votesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag, then redraws the button so its text and colour match the new
                // value.
                if(!votesEnabled){
                    votesEnabled = true;
                }else{
                    votesEnabled = false;
                }
                updateVotesLabel();
                hasChanges = 1;
            }
        });

        suggestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!suggestionsEnabled){
                    suggestionsEnabled = true;
                }else{
                    suggestionsEnabled = false;
                }
                updateSuggestionsLabel();
                hasChanges = 1;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The title is the one required field; an empty one only turns the hint red and
                // sends no request.
                if(titleEditText.getText().toString().length() > 0){
                    helper.startLoading(saveButton, saveProgressBar, 76, 218, 100);
                    // A non-empty playlistId means the document already exists, so only its three
                    // editable fields are updated; an empty id means a new document is added.
                    if(playlistId.length() > 0){
                        firestore
                                .collection("events")
                                .document("event"+eventNumber)
                                .collection("playlists")
                                .document("titles")
                                .collection("playlists")
                                .document(playlistId)
                                .update(
                                        "title", titleEditText.getText().toString(),
                                        "votes", votesEnabled,
                                        "open", suggestionsEnabled)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showSuccessToast("Has actualizado la playlist", "You have updated the playlist", "Você atualizou a playlist", getBaseContext());
                                        // Clearing the flag only after the server confirms keeps
                                        // the exit dialog active if the write fails.
                                        hasChanges = 0;
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showErrorToast("Error al actualizar la playlist", "Playlist updating error", "Erro ao atualizar a playlist", getBaseContext());
                                        AppLog.error(TAG, "Error updating document", e);
                                    }
                                });
                    }else{
                        // A new document also gets its ordinal "number" and "deleted" set to
                        // false, since deletion in this screen is only a flag update.
                        Map<String,Object> values = new HashMap<String,Object>();
                        values.put("title",titleEditText.getText().toString());
                        values.put("votes",votesEnabled);
                        values.put("open",suggestionsEnabled);
                        // nextNumber is the number the caller assigned to the new playlist; for
                        // example an Intent with nextNumber 3 stores number 3 here.
                        values.put("number",nextNumber);
                        values.put("deleted", false);

                        firestore
                                .collection("events")
                                .document("event"+eventNumber)
                                .collection("playlists")
                                .document("titles")
                                .collection("playlists")
                                .add(values)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        deleteLayout.setVisibility(View.VISIBLE);
                                        // Storing the generated id switches later saves to the
                                        // update branch and lets the add-track button proceed; the
                                        // delete area becomes visible only now.
                                        playlistId = documentReference.getId();
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showSuccessToast("Has guardado la playlist", "You have saved the playlist", "Você salvou a playlist", getBaseContext());
                                        hasChanges = 0;
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showErrorToast("Error al guardar la playlist", "Playlist saving error", "Erro ao salvar a playlist", getBaseContext());
                                        AppLog.error(TAG, "Error updating document", e);
                                    }
                                });
                    }
                    // The appAction counter is raised once per save attempt with a non-empty
                    // title, right after the request is sent and before its result is known.
                    helper.saveInt("appAction", helper.getIntSetting("appAction", getBaseContext()) + 1, getBaseContext());
                } else {
                    // Marks the required field as missing; the onTextChanged handler resets this
                    // colour on the next keystroke.
                    helper.setErrorTextColor(titleTextView);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In new mode this button reads NEW: it clears the form and prepares the next
                // playlist instead of deleting anything.
                if(nextNumber != 0){
                    // Advancing the counter gives the next saved document a fresh number; for
                    // example after saving number 3, tapping NEW makes the next save store number
                    // 4.
                    nextNumber = nextNumber + 1;
                    titleEditText.setText("");
                    votesEnabled = false;
                    suggestionsEnabled = false;
                    updateVotesLabel();
                    updateSuggestionsLabel();
                    // An empty id sends the next save down the add branch and makes the add-track
                    // button show its warning until then.
                    playlistId = "";
                    deleteLayout.setVisibility(View.GONE);
                }else{
                    // In editing mode the delete is confirmed through an action sheet whose single
                    // option has index 0.
                    ArrayList<String> options = new ArrayList<String>();
                    options.add(helper.localize("Eliminar","Delete","Excluir",getBaseContext()));
                    new AlertDialogBuilder(PlaylistEdit.this, options)
                            .setTitle(helper.localize("Eliminar playlist\n\n¿Estás segura de que quieres eliminar esta playlist?",
                                    "Delete playlist\n\nAre you sure you want to delete this playlist?",
                                    "Excluir a playlist\n\nTem certeza de que deseja excluir esta playlist?",
                                    getBaseContext()))
                            .setCancelText(helper.localize("Cancelar","Cancel","Cancelar",getBaseContext()))
                            .setTitleColor(Color.argb(255,170,170,170))
                            .setCancelColor(Color.argb(255,21,125,249))
                            .setItemColor(Color.argb(255,251,0,73))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String s, int i) {
                                    // Index 0 is the only option in the list, so any other value,
                                    // such as a cancel, does nothing.
                                    if(i == 0){
                                        helper.startLoading(deleteButton, deleteProgressBar, 251, 0, 73);
                                        // Deletion is soft: the document stays and only its
                                        // "deleted" field is set to true.
                                        firestore
                                                .collection("events")
                                                .document("event"+eventNumber)
                                                .collection("playlists")
                                                .document("titles")
                                                .collection("playlists")
                                                .document(playlistId)
                                                .update("deleted",true)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        helper.finishLoading(deleteButton, deleteProgressBar, 251, 0, 73);
                                                        helper.showSuccessToast("Has eliminado la playlist", "You have deleted the playlist", "Você excluiu a playlist", getBaseContext());
                                                        // After a confirmed deletion the screen closes; on
                                                        // failure it stays open so the user can retry.
                                                        finish();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        helper.finishLoading(deleteButton, deleteProgressBar, 251, 0, 73);
                                                        helper.showErrorToast("Error al eliminar la playlist", "Playlist deleting error", "Erro ao excluir a playlist", getBaseContext());
                                                        AppLog.error(TAG, "Error updating document", e);
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }
        });

        addTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracks can only be added to a playlist whose document id is known, that is one
                // loaded for editing or saved in this screen.
                if(playlistId.length() > 0){
                    Intent intent = new Intent(PlaylistEdit.this, PlaylistAdd.class);
                    // PlaylistAdd receives the number of this playlist: the one from the Intent
                    // when editing, or nextNumber, the number just written to the new document.
                    if(nextNumber == 0){
                        intent.putExtra("playlistNumber", playlistNumber);
                    }else{
                        intent.putExtra("playlistNumber", nextNumber);
                    }
                    startActivity(intent);
                    // This screen closes so that PlaylistAdd replaces it rather than sitting above
                    // it.
                    finish();
                }else{
                    helper.showWarningToast("Guarda la playlist antes de añadir tracks", "Save the playlist before adding tracks", "Salve a playlist antes de adicionar faixas", getBaseContext());
                }
            }
        });
    }

    /**
     * Uses the title field's window token because that field is the only text input that opens the
     * keyboard here.
     */
    public void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
    }

    /**
     * Redraws the votes button from votesEnabled, using the delete red when on and gray when off;
     * it hides the keyboard first because it runs after a tap on that button.
     */
    public void updateVotesLabel(){
        hideKeyboard();
        if(votesEnabled){
            votesButton.setText(helper.localize("Votación activada", "Votes enabled", "Votação ativada",getBaseContext()));
            votesButton.setTextColor(Color.argb(255,251,0,73));
        }else{
            votesButton.setText(helper.localize("Votación desactivada", "Votes disabled", "Votação desativada",getBaseContext()));
            votesButton.setTextColor(Color.argb(255,170,170,170));
        }
    }

    /**
     * Redraws the visibility button from suggestionsEnabled, green for a public playlist (the
     * "open" field) and gray for a private one.
     */
    public void updateSuggestionsLabel(){
        hideKeyboard();
        if(suggestionsEnabled){
            suggestionsButton.setText(helper.localize("Playlist pública", "Public playlist", "Playlist pública",getBaseContext()));
            suggestionsButton.setTextColor(Color.argb(255,76,218,100));
        }else{
            suggestionsButton.setText(helper.localize("Playlist privada", "Private playlist", "Playlist privada",getBaseContext()));
            suggestionsButton.setTextColor(Color.argb(255,170,170,170));
        }
    }

    RecyclerView listView;
    PlaylistEditAdapter listAdapter;
    /**
     * Created at field initialisation and attached to the RecyclerView in onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Mode switch read from the Intent: 0 selects editing, any other value is the number the next
     * new playlist will get; NEW raises it by one.
     */
    int nextNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_edit);
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // eventNumber comes from the "profile" preferences and is appended to "event" to form the
        // event document id; it is empty if never stored.
        eventNumber = preferences.getString("eventNumber", "");

        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Without extras the screen defaults to new mode with nextNumber 1, playlistNumber 1 and
        // both options off.
        playlistNumber = getIntent().getIntExtra("playlistNumber",1);
        playlistTitle = getIntent().getStringExtra("playlistTitle");
        votesEnabled = getIntent().getBooleanExtra("votesEnabled",false);
        suggestionsEnabled = getIntent().getBooleanExtra("suggestionsEnabled",false);
        nextNumber = getIntent().getIntExtra("nextNumber",1);
        // The id of the existing document in editing mode; every Firestore and add-track call
        // reads its length, so callers must pass this extra.
        playlistId = getIntent().getStringExtra("idString");
        playlistIds = getIntent().getStringArrayListExtra("idsList");

        // The tracks come as a JSON string, and the TypeToken keeps the generic List of Map type
        // that Gson needs to rebuild the rows.
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map<String, Object>>>()
        {}.getType();
        tracks = gson.fromJson(getIntent().getStringExtra("tracksList"), type);

        // With no tracks the list keeps no adapter and stays empty; otherwise the adapter is built
        // once and later calls only hand it new data.
        if (tracks != null && tracks.size() > 0) {
            if(listAdapter == null){
                listAdapter = new PlaylistEditAdapter(PlaylistEdit.this, tracks, playlistIds);
                try {
                    listView.setAdapter(listAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                listAdapter.updateData(tracks, playlistIds);
            }
        }

        // Must run after the extras are read, because it picks the mode from nextNumber and fills
        // the title and option labels from them.
        updateMode();

        // Hiding the system bars comes last, once the layout and window input mode are in place.
        helper.hideSystemUi(getWindow());
    }

    /**
     * Applies the mode chosen by nextNumber to the title, header and delete button, then refreshes
     * both option buttons from the loaded flags.
     */
    public void updateMode(){
        if(nextNumber == 0){//EDITING MODE
            // Only editing mode fills in the existing title; new mode leaves the field blank with
            // its hint.
            titleEditText.setText(playlistTitle);
            helper.styleButtonWithColor(deleteButton, 251, 0, 73);
            deleteButton.setText(helper.localize("ELIMINAR","DELETE","EXCLUIR",getBaseContext()));
        }else{//NEW PLAYLIST MODE
            // In new mode the second button reads NEW in green, and its layout stays hidden until
            // the first save returns a document id.
            navigationTitle.setText(helper.localize("NUEVA PLAYLIST","NEW PLAYLIST","NOVA PLAYLIST",getBaseContext()));
            deleteButton.setText(helper.localize("NUEVA","NEW","NOVA",getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            helper.styleButtonWithColor(deleteButton, 76, 218, 100);
            deleteLayout.setVisibility(View.GONE);
        }
        // Both labels are refreshed in either mode so the buttons reflect the flags taken from the
        // Intent.
        updateVotesLabel();
        updateSuggestionsLabel();
    }
}
