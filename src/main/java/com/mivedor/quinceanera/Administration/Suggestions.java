/*
 * Shows a live list of voting entries read from Firestore, ordered by vote count, and lets the
 * user add or withdraw a vote, turn notifications on or off for each entry, and send a free-text
 * suggestion. onCreate inflates and styles the views, reads the event number, language and the
 * saved voted and subscribed id sets from preferences, then starts the snapshot listener. Each
 * snapshot rebuilds two parallel lists that toggleVote and toggleNotify use by position. Both
 * toggles write the counter they compute back to the matching voting document and save their id
 * set to the "profile" preferences. onDestroy detaches the listener.
 */
package com.mivedor.quinceanera.Administration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Suggestions extends AppCompatActivity {
    /**
     * Tag passed to every AppLog call in this activity.
     */
    String logTag = "Suggestions";

    FirebaseFirestore firestore;
    ListenerRegistration suggestionsListener;
    private FirebaseAuth auth;
    SharedPreferences preferences;

    /**
     * suggestionDocs and purchaseIds are rebuilt together on each snapshot, so position i in both
     * lists always refers to the same voting document.
     */
    List<Map<String, Object>> suggestionDocs;
    List<String> purchaseIds;
    /**
     * votedIds holds "votesId" values and subscribedIds holds "purchaseId" values, loaded from and
     * saved to the "profile" preferences under "voted" and "subscribed".
     */
    List<String> votedIds;
    List<String> subscribedIds;
    /**
     * Read from the "common" preferences with "en" as the default, and used as the suffix of the
     * "notify-" field and of the topic names.
     */
    String language;
    String eventNumber;

    UiHelper uiHelper = new UiHelper();
    LinearLayout navigationLayout;
    TextView navigationTitleView;
    ImageButton backButton;
    TextView headerTitleView;
    EditText suggestionInput;
    TextView suggestionTitleView;
    RelativeLayout sendSuggestionLayout;
    Button sendButton;
    ProgressBar progressBar;
    ImageView emptyImageView;
    TextView emptyTextView;

    RecyclerView recyclerView;
    SuggestionAdapter suggestionsAdapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    AppEventsLogger analytics;

    /**
     * Registers a listener that fires once with the current results and again on every change, so
     * the list follows other users' votes as they happen. The descending "votes" order means a
     * vote can move an entry to a new position, and the toggle methods always use positions from
     * the latest snapshot.
     */
    public void loadSuggestions(){
        suggestionsListener = firestore.collection("purchase").document("settings").collection("voting")
                .orderBy("votes", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                        // Both lists are replaced on every event, including a failed one, instead
                        // of being cleared in place.
                        suggestionDocs = new ArrayList<>();
                        purchaseIds = new ArrayList<>();

                        if (e != null) {
                            AppLog.error(logTag, "Listen failed.", e);
                            // The error branch passes 1 to loadEmptyState, while the empty-result
                            // branch below passes 0, so the helper can tell the two cases apart.
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, null, "Voting",
                                    1, "",  getBaseContext());
                        } else {
                            for (QueryDocumentSnapshot doc : snapshot) {
                                suggestionDocs.add(doc.getData());
                                purchaseIds.add(doc.getId());

                            }

                            // The adapter is created only on the first successful snapshot; later
                            // snapshots pass the new list to updateItems, so the RecyclerView
                            // keeps the same adapter.
                            if (suggestionsAdapter== null){
                                suggestionsAdapter = new SuggestionAdapter(Suggestions.this, suggestionDocs);

                                // If setAdapter throws, the stack trace is printed and the
                                // listener still goes on to update the empty state below.
                                try {
                                    recyclerView.setAdapter(suggestionsAdapter);
                                } catch (Exception d){
                                    d.printStackTrace();
                                }
                            } else {
                                suggestionsAdapter.updateItems(suggestionDocs);
                            }

                            // The empty-state view is hidden as soon as at least one document
                            // arrives, and shown again if a later snapshot returns none.
                            if (suggestionDocs.size() > 0){
                                uiHelper.hideEmptyState(emptyImageView, emptyTextView, null);
                            } else {
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, null, "Voting",
                                        0, "",  getBaseContext());
                            }
                        }
                    }
                });
    }

    /**
     * Copies the stored set into a new ArrayList, so callers can add to it and remove from it
     * without changing the set SharedPreferences returned. A missing key gives an empty list, and
     * the order follows HashSet iteration, not the order of insertion.
     */
    public List<String> readStringSet (String variable){
        Set<String> stringSet = preferences.getStringSet(variable, new HashSet<>());
        List<String> newList = new ArrayList<>();
        newList.addAll(stringSet);
        return newList;
    }

    /**
     * Hides the soft keyboard attached to the field's window and clears the focus, so the field
     * stops showing a cursor.
     */
    public void hideKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        editText.clearFocus();
    }


    // Switches the topic subscription for the suggestion at index and updates its notify counter
    public void toggleNotify(int index){
        // The counter is the "notify-<language>" field of the cached document, 0 if absent, parsed
        // through toString so that both numeric and string values are read.
        int notified = 0;
        if (suggestionDocs.get(index).get("notify-" + language) != null){
            notified = Integer.parseInt(suggestionDocs.get(index).get("notify-" + language).toString());
        }

        // The choice between subscribing and unsubscribing depends only on the locally saved
        // subscribedIds, not on the messaging server. The topic is the "purchaseId" field plus
        // "Notify" plus the language, for example "abc" and "es" give "abcNotifyes".
        if (subscribedIds.contains(suggestionDocs.get(index).get("purchaseId").toString())){
            FirebaseMessaging.getInstance().unsubscribeFromTopic(suggestionDocs.get(index).get("purchaseId").toString() + "Notify" + language).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Topic changes finish asynchronously; a failure is only logged, and the local
                    // list and counter have already been changed by then.
                    if (!task.isSuccessful()) {
                        AppLog.debug(logTag, "not unsubscribed");
                    }
                }
            });

            // The counter never goes below 0 when the user unsubscribes.
            if (notified > 0) notified--;
            subscribedIds.remove(suggestionDocs.get(index).get("purchaseId").toString());
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(suggestionDocs.get(index).get("purchaseId").toString() + "Notify" + language).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        AppLog.debug(logTag, "not subscribed");
                    }
                }
            });

            // Example: with "notify-es" at 3 and the id not yet in subscribedIds, the user is
            // subscribed, 4 is written and the id is added.
            notified++;
            subscribedIds.add(suggestionDocs.get(index).get("purchaseId").toString());
        }

        // Writes the absolute value computed here, not an increment, to the document whose id
        // comes from purchaseIds at the same index. That id can differ from the "purchaseId" field
        // used for the topic.
        firestore.collection("purchase").document("settings").collection("voting").document(purchaseIds.get(index))
                .update("notify-" + language, notified)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });

        // The subscribed set is saved right away, without waiting for the topic call or the
        // Firestore write to finish.
        saveStringSet("subscribed", subscribedIds);
    }

    /**
     * Converts the list to a HashSet, so duplicates collapse. apply() updates the in-memory
     * preferences at once and writes them to disk in the background.
     */
    public void saveStringSet (String variable, List list){
        Set<String> set = new HashSet<>();
        set.addAll(list);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(variable, set);
        editor.apply();
    }

    /**
     * Must run after setContentView, since every view is looked up in that layout. Fonts, colors
     * and localized texts are applied here once.
     */
    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitleView = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerTitleView = findViewById(R.id.headerTitle);
        final RelativeLayout footerLayout = findViewById(R.id.footerLayout);
        suggestionInput = findViewById(R.id.suggestionEditText);

        uiHelper.styleEditTextColor(suggestionInput, 15, 239, 239, 244);

        suggestionTitleView = findViewById(R.id.suggestionTitle);
        sendButton = findViewById(R.id.suggestionButton);
        sendSuggestionLayout = findViewById(R.id.sendSuggestionLayout);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-empty text is sent. An empty field gets the focus and the keyboard
                // instead, prompting the user to type.
                if (suggestionInput != null && suggestionInput.getText().toString().length() > 0){
                    uiHelper.startLoading(sendButton, progressBar, 76, 218, 100);
                    hideKeyboard(suggestionInput);
                    FirebaseUser firebaseUser = Suggestions.this.auth.getCurrentUser();
                    // uid stays an empty string when no user is signed in, and the suggestion is
                    // still sent.
                    String uid = "";
                    if (firebaseUser != null){
                        uid = firebaseUser.getUid();
                    }

                    // Formats the current date as year-month-day, using the device's default time
                    // zone and locale.
                    String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

                    Map<String, Object> data = new HashMap<>();
                    data.put("text", suggestionInput.getText().toString());
                    data.put("language", language);
                    data.put("user", uid);
                    data.put("eventNumber", eventNumber);
                    data.put("date", formattedDate);

                    // add() stores the data as a new document with a generated id in the
                    // "suggestions" subcollection. Both callbacks end the loading state, but only
                    // success clears the field, so a failed text stays there to be sent again.
                    firestore.collection("purchase").document("settings").collection("suggestions")
                            .add(data)
                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {
                                    uiHelper.finishLoading(sendButton, progressBar, 76, 218, 100);
                                    uiHelper.showSuccessToast("¡Gracias por tus sugerencias!","Thank you for your suggestions!", "Obrigado por suas sugestões!", getBaseContext());
                                    suggestionInput.setText("");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    uiHelper.finishLoading(sendButton, progressBar, 76, 218, 100);
                                    AppLog.error(logTag, "Error adding document", e);
                                }
                            });
                } else {
                    showKeyboard(suggestionInput);
                }
            }
        });

        progressBar = findViewById(R.id.suggestionPB);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        // Keep the last list items visible above the footer
        footerLayout.post(new Runnable() {
            @Override
            public void run() {
                // The bottom padding is the footer height plus 10 pixels, so the last items can
                // scroll clear of the footer.
                recyclerView.setPadding(0, 0, 0, footerLayout.getHeight() + 10);
            }
        });

        uiHelper.styleButtonWithColor(sendButton, 76, 218, 100);

        uiHelper.applyFont(headerTitleView, "regular", getBaseContext());
        uiHelper.applyFont(suggestionInput, "regular", getBaseContext());
        uiHelper.applyFont(suggestionTitleView, "regular", getBaseContext());
        uiHelper.applyFont(sendButton, "bold", getBaseContext());

        headerTitleView.setText(uiHelper.localize("Apreciamos la opinión de nuestros usuarios, por eso te invitamos a votar por las secciones que te gustaría que hagamos",
                "We appreciate opinions of our users, so we suggest you to vote for sections you want us to create",
                "Agradecemos a opinião de nossos usuários, por isso sugerimos que você vote nas seções que deseja que façamos", getBaseContext()));

        suggestionInput.setHint(uiHelper.localize("Sugerencias", "Suggestions","Sugestões", getBaseContext()));

        suggestionTitleView.setText(uiHelper.localize("Puedes ofrecer tus propias variantes para las futuras secciones o indicar qué te gustaría cambiar en las secciones existentes",
                "You can suggest your own options for future sections or indicate what you would like to change in existing sections",
                "Você pode oferecer suas próprias opções para futuras seções ou indicar o que gostaria de corrigir nas seções existentes", getBaseContext()));

        sendButton.setText(uiHelper.localize("ENVIAR", "SEND","ENVIAR", getBaseContext()));
    }

    /**
     * Shows the keyboard for the given field and then gives that field the focus.
     */
    public void showKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        editText.requestFocus();
    }

    // Adds or withdraws the user's vote for the suggestion at index
    public void toggleVote(int index){
        // The current count comes from the cached snapshot data, not from a fresh read of the
        // document.
        int votes = Integer.parseInt(suggestionDocs.get(index).get("votes").toString());

        // Membership is checked by the document's "votesId" field. When the count is already 0,
        // neither the count nor the saved id changes.
        if (votedIds != null && votedIds.contains(suggestionDocs.get(index).get("votesId").toString())){
            if (votes > 0) {
                votes--;
                votedIds.remove(suggestionDocs.get(index).get("votesId").toString());
            }
        } else {
            // Example: "votes" at 5 and the id not in votedIds, so 6 is written and the id is
            // saved as voted.
            votes++;
            votedIds.add(suggestionDocs.get(index).get("votesId").toString());
        }

        // The voted set is saved before the write is sent, so it reflects the local toggle whether
        // or not Firestore accepts the update.
        saveStringSet("voted", votedIds);

        // Like toggleNotify, this writes the absolute count computed from the cached value to the
        // document at purchaseIds[index]. The listener then delivers the new value and may reorder
        // the list.
        firestore.collection("purchase").document("settings").collection("voting").document(purchaseIds.get(index))
                .update("votes", votes)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views exist before styling, preferences are read before the toggles
        // can run, and recyclerView gets its layout manager before loadSuggestions can set the
        // adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggestions);
        initViews();
        this.firestore = FirebaseFirestore.getInstance();
        FirebaseFunctions.getInstance();
        auth = com.google.firebase.auth.FirebaseAuth.getInstance();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");

        votedIds = readStringSet("voted");
        subscribedIds = readStringSet("subscribed");

        SharedPreferences commonPreferences = getSharedPreferences("common", MODE_PRIVATE);
        language = commonPreferences.getString("language", "en");

        uiHelper.applyHeaderStyle(navigationLayout, navigationTitleView, backButton, null, null, "Edit",  getBaseContext());
        navigationTitleView.setText(uiHelper.localize("NUEVAS SECCIONES","NEW SECTIONS", "NOVAS SEÇÕES", getBaseContext()));

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps the soft keyboard hidden when the screen opens, even though the layout contains an
        // input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        loadSuggestions();

        uiHelper.hideSystemUi(getWindow());

        // Logs an "enteredSuggestions" app event each time the activity is created.
        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredSuggestions");
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        // Detaching the listener stops snapshot callbacks from updating views after the activity
        // is destroyed. The null check covers the case where onCreate never reached
        // loadSuggestions.
        if (suggestionsListener != null){
            suggestionsListener.remove();
        }
        super.onDestroy();
    }
}
