/*
 * Lets a user edit one event's timeline of places and events, stored in a Firestore "timeline"
 * subcollection under events/event<number>; the number comes from the "profile" preferences. A
 * snapshot listener fills two parallel lists, items and itemIds, which a RecyclerView shows. The
 * add buttons append blank rows with empty ids, and long-press drags swap both lists together.
 * Saving walks the rows and writes each row's index as its "number", so the orderBy query later
 * returns the dragged order. Each row reports to timelineSaveDone, which counts down pendingSaves.
 * Setting listenVersion to 0 mutes the listener during a save, and a fully successful save
 * registers a new listener to reload.
 */
package com.mivedor.quinceanera.Timeline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineEdit extends AppCompatActivity {

    String logTag = "TimelineEdit";
    UiHelper helper = new UiHelper();
    TimelineEditAdapter adapter;
    SharedPreferences prefs;
    RecyclerView listView;
    /**
     * Built in the field initializer with this activity as its context, then attached to the list
     * in onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Runs parallel to itemIds. Index i of itemIds holds the Firestore document id of
     * items.get(i), or "" for a row that is not stored yet. Every add, swap and reload changes
     * both lists together.
     */
    List<Map<String, Object>> items;
    List<String> itemIds;
    String eventNumber;
    FirebaseFirestore firestore;
    ListenerRegistration timelineListener;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    Button addPlaceButton;
    Button addEventButton;
    Button saveButton;
    ProgressBar saveProgressBar;
    /**
     * Set to 1 after any drag, which makes the back button show the exit dialog instead of
     * finishing. Reset to 0 whenever a snapshot is applied.
     */
    int hasChanges = 0;
    /**
     * 1 lets snapshots rebuild the lists. 0 while a save runs, so the listener does not replace
     * items and itemIds partway through the save.
     */
    int listenVersion;
    /**
     * Counts rows whose write has not reported yet. Set to items.size() when a save starts.
     */
    int pendingSaves;
    /**
     * Stays true for the rest of the save once any row fails. The final countdown then skips the
     * reload and the success toast.
     */
    boolean saveFailed;

    /**
     * Wires up the header, buttons, styles and localized texts. onCreate calls this before
     * listView is assigned. That works because the click handlers only read listView when tapped.
     */
    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasChanges == 1) {
                    helper.showExitDialog(TimelineEdit.this);
                } else {
                    finish();
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        addEventButton = findViewById(R.id.addEventButton);
        addPlaceButton = findViewById(R.id.addPlaceButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgressBar = findViewById(R.id.savePB);

        helper.styleButtonWithColor(addEventButton, 0, 0, 0);
        helper.styleButtonWithColor(addPlaceButton, 0, 0, 0);
        // The same three values are passed to startLoading and finishLoading further down.
        helper.styleButtonWithColor(saveButton, 76, 218, 100);

        helper.applyFont(headerTitle, "regular", getBaseContext());
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(addEventButton, "bold", getBaseContext());
        helper.applyFont(addPlaceButton, "bold", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());

        headerTitle.setText(helper.localize(
                "Añade lugares y eventos de tu día. Para cada evento puedes indicar la hora y la descripción. En cuanto los lugares te recomendamos usar los mismos que en la sección Navegación (si está incluido en su perfil) para orientar bien a tus invitados. Los eventos se pueden cambiar de sitio deslizándolos.",
                "Add places and events of your day. You can specify time and description for each event. As for locations, we recommend using the same location names as in the Navigation section (if it is included in your profile) in order to make it easier for guests to navigate. Events can be rearranged by dragging and dropping.",
                "Adicione os locais e eventos ao seu dia. Para cada evento, você pode especificar a hora e a descrição. Quanto aos locais, recomendamos usar os mesmos nomes dos locais da seção Navegação (se ela estiver incluída no seu perfil) para facilitar a navegação para os convidados. Os eventos podem ser alterados ao arrastá-los.",
                getBaseContext()
        ));

        addEventButton.setText(helper.localize("+EVENTO", "+EVENT", "+EVENTO", getBaseContext()));
        addPlaceButton.setText(helper.localize("+LUGAR", "+PLACE", "+LOCAL", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new event row starts blank with an empty id, so saving it unchanged writes
                // nothing (see saveEvent).
                Map<String, Object> item = new HashMap<>();
                item.put("type", "event");
                item.put("time", "");
                item.put("description", "");
                items.add(item);
                itemIds.add("");
                // The adapter is created when first needed. Normally the snapshot listener has
                // already made it, but a tap before the first snapshot arrives lands here.
                if (adapter == null) {
                    adapter = new TimelineEditAdapter(TimelineEdit.this, items);
                    try {
                        listView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The whole list is handed over, not just the new row.
                    adapter.appendItems(items);
                }

            }
        });
        addPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the event button, but for a place row, which only has a title.
                Map<String, Object> item = new HashMap<>();
                item.put("type", "place");
                item.put("title", "");
                items.add(item);
                itemIds.add("");
                if (adapter == null) {
                    adapter = new TimelineEditAdapter(TimelineEdit.this, items);
                    try {
                        listView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adapter.appendItems(items);
                }

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first snapshot there is no row, so no write would end the save.
                if (items.size() == 0) {
                    return;
                }
                // Saving can only happen when at least one row exists, so the progress indicator
                // shown here is always ended by some row reporting back.
                helper.startLoading(saveButton, saveProgressBar, 76, 218, 100);
                listenVersion = 0;
                // Each place or event row decrements this once when its write reports, including
                // blank new rows that write nothing.
                pendingSaves = items.size();
                saveFailed = false;
                // The loop index becomes the stored "number". Example: rows [A, B, C] with C
                // dragged to the top become [C, A, B], so C is saved with 0, A with 1 and B with
                // 2.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).get("type").equals("place")) {
                        int last = 0;
                        // Once every row's write has succeeded, the progress is hidden, the list
                        // reloads and success shows. A failure on any row hides the progress and
                        // shows an error.
                        if (i == items.size() - 1) {
                            last = 1;
                        }
                        AppLog.debug(logTag, "uploadPlace text:" + items.get(i).get("title").toString() + " i " + i + " id " + itemIds.get(i) + " last " + last);
                        savePlace(items.get(i).get("title").toString(), i, itemIds.get(i), last);

                    } else if (items.get(i).get("type").equals("event")) {
                        int last = 0;
                        if (i == items.size() - 1) {
                            last = 1;
                        }
                        AppLog.debug(logTag, "uploadEvent text:" + items.get(i).get("description").toString() + " time: " + items.get(i).get("time").toString() + " i " + i + " id " + itemIds.get(i) + " last " + last);

                        saveEvent(items.get(i).get("description").toString(), items.get(i).get("time").toString(), i, itemIds.get(i), last);
                    }
                }
                // Adds one to the stored appAction integer on each save tap that has rows. This
                // happens right away, not after the writes finish.
                helper.saveInt("appAction", helper.getIntSetting("appAction", getBaseContext()) + 1, getBaseContext());
            }
        });

    }

    /**
     * Opens a live query on the timeline subcollection, sorted by "number". The callback runs once
     * with the current documents and again after every change. listenVersion is set to 1 first so
     * the first callback is applied. Any earlier registration is removed so only one listener
     * feeds the lists.
     */
    public void loadTimeline() {
        listenVersion = 1;
        if (timelineListener != null) {
            timelineListener.remove();
        }
        timelineListener = firestore.collection("events").document("event" + eventNumber).collection("timeline")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        // Snapshot updates are ignored while a save is in progress
                        if (listenVersion == 1) {
                            if (e != null) {
                                AppLog.error(logTag, "Listen failed.", e);
                                return;
                            }
                            // Fresh lists replace the old ones.
                            items = new ArrayList<>();
                            itemIds = new ArrayList<>();

                            for (QueryDocumentSnapshot doc : snapshots) {
                                // Each stored document's map becomes the row as-is, so a row's
                                // keys are whatever the savers wrote: "type", "title" or "time"
                                // and "description", and "number".
                                items.add(doc.getData());
                                itemIds.add(doc.getId());
                            }
                            // An empty timeline is shown as one blank place and one blank event,
                            // both unsaved, so the user has rows to fill in. If they stay blank,
                            // saving writes nothing for them.
                            if (items.size() == 0) {
                                Map<String, Object> placeItem = new HashMap<>();
                                placeItem.put("type", "place");
                                placeItem.put("title", "");
                                Map<String, Object> eventItem = new HashMap<>();
                                eventItem.put("type", "event");
                                eventItem.put("time", "");
                                eventItem.put("description", "");
                                items.add(placeItem);
                                items.add(eventItem);
                                itemIds.add("");
                                itemIds.add("");
                            }
                            if (adapter == null) {
                                adapter = new TimelineEditAdapter(TimelineEdit.this, items);
                                try {
                                    listView.setAdapter(adapter);
                                } catch (Exception listEx) {
                                    listEx.printStackTrace();
                                }
                            } else {
                                // The adapter gets the new list objects here, because items and
                                // itemIds were just replaced.
                                adapter.setItems(items);
                            }
                            hasChanges = 0;
                        }

                    }
                });
    }

    /**
     * Picks one of four outcomes for an event row. A stored id with text updates description, time
     * and number. A stored id with both fields empty deletes the document. No id with text adds a
     * new document of type "event". No id and no text writes nothing. Every outcome ends in one
     * timelineSaveDone call. The title parameter carries the row's description.
     */
    public void saveEvent(String title, String time, int number, String id, int last) {
        if (id.length() > 0) {
            // Text in either field keeps the row; for example, a time with an empty description is
            // still updated.
            if (title.length() > 0 || time.length() > 0) {

                firestore.collection("events").document("event" + eventNumber).collection("timeline").document(id)
                        .update("description", title, "time", time, "number", number)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                timelineSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // The failing row ends the progress at once, while the countdown
                                // still waits for the other rows.
                                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                timelineSaveDone(false);
                                helper.showErrorToast("Error al actualizar el horario", "Timeline updating error", "Erro ao atualizar a programação", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            } else {
                // Clearing both fields of a stored event deletes its document.
                firestore.collection("events").document("event" + eventNumber).collection("timeline").document(id).delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                timelineSaveDone(true);

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                timelineSaveDone(false);
                                helper.showErrorToast("Error al actualizar el horario", "Timeline updating error", "Erro ao atualizar a programação", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            }
        } else {
            if (title.length() > 0 || time.length() > 0) {

                Map<String, Object> data = new HashMap<>();
                data.put("description", title);
                data.put("time", time);
                data.put("number", number);
                data.put("type", "event");

                // add() lets Firestore create the document id. The new id is not kept here; the
                // reload after a fully successful save reads it back with the documents.
                firestore.collection("events").document("event" + eventNumber).collection("timeline").add(data)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                timelineSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                timelineSaveDone(false);
                                helper.showErrorToast("Error al actualizar el horario", "Timeline updating error", "Erro ao atualizar a programação", getBaseContext());
                                AppLog.error(logTag, "Error adding document", e);
                            }
                        });
            } else {
                // Nothing is written here, but the row still counts as done, so the save can
                // finish the progress and reload.
                timelineSaveDone(true);
            }
        }
    }

    /**
     * Same four cases as saveEvent, based only on the title. A stored id with a title updates
     * title and number. A stored id with a cleared title deletes the document. No id with a title
     * adds a document of type "place". No id and no title counts the row as done without writing.
     */
    public void savePlace(String title, int number, String id, int last) {
        if (id.length() > 0) {
            if (title.length() > 0) {
                AppLog.debug(logTag, "number: " + number);
                firestore.collection("events").document("event" + eventNumber).collection("timeline").document(id)
                        .update("title", title, "number", number)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                timelineSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                timelineSaveDone(false);
                                helper.showErrorToast("Error al actualizar el horario", "Timeline updating error", "Erro ao atualizar a programação", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            } else {
                firestore.collection("events").document("event" + eventNumber).collection("timeline").document(id).delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                timelineSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                timelineSaveDone(false);
                                helper.showErrorToast("Error al actualizar el horario", "Timeline updating error", "Erro ao atualizar a programação", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            }
        } else {
            if (title.length() > 0) {

                Map<String, Object> data = new HashMap<>();
                data.put("title", title);
                data.put("number", number);
                data.put("type", "place");

                // As with events, the generated id only reaches itemIds through the reload after a
                // successful save.
                firestore.collection("events").document("event" + eventNumber).collection("timeline").add(data)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                timelineSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                timelineSaveDone(false);
                                helper.showErrorToast("Error al actualizar el horario", "Timeline updating error", "Erro ao atualizar a programação", getBaseContext());
                                AppLog.error(logTag, "Error adding document", e);
                            }
                        });
            } else {
                timelineSaveDone(true);
            }
        }
    }

    // Counts one finished row write; success shows once every row's write has succeeded, and
    // after a failure the listener is let through again
    private void timelineSaveDone(boolean success) {
        if (!success) {
            saveFailed = true;
        }
        pendingSaves--;
        // Runs the final step once per save, for whichever row reports last. Writes complete in
        // any order, so that row is not necessarily the final index.
        if (pendingSaves == 0) {
            if (saveFailed) {
                // Only the listener is unmuted here; no reload starts. The failing row's handler
                // has already ended the progress.
                listenVersion = 1;
            } else {
                helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                // loadTimeline sets listenVersion back to 1 and registers a fresh listener. Its
                // first callback replaces the lists with the stored documents, which now carry
                // their real ids.
                loadTimeline();
                helper.showSuccessToast("Has actualizado el horario", "You have updated the timeline", "Você atualizou a programação", getBaseContext());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeline_edit);
        initViews();
        // eventNumber and firestore have to be set before loadTimeline, which builds the "event" +
        // eventNumber path from them.
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        AppLog.debug(logTag, "Timeline onCreate");
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);
        // Empty lists exist before the first snapshot, so the add buttons and the save guard can
        // use them straight away.
        items = new ArrayList<>();
        itemIds = new ArrayList<>();
        loadTimeline();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Rows can be dragged up and down. getMovementFlags passes 0 for swiping, so no swipe is
        // enabled and onSwiped is left empty.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.DOWN | ItemTouchHelper.UP) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Both lists are swapped at the same positions so each row keeps its document id.
                // For example, dragging from position 3 to 2 swaps items 3 and 2 and itemIds 3 and
                // 2. The adapter is then told about the same move.
                Collections.swap(items, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                Collections.swap(itemIds, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Only a reorder marks the screen as changed here.
                hasChanges = 1;
                AppLog.debug(logTag, " " + items);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press starts the drag without needing a handle view.
                return true;
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(listView);
        helper.hideSystemUi(getWindow());

    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from reaching this activity after it
        // is destroyed.
        if (timelineListener != null) {
            timelineListener.remove();
        }
        super.onDestroy();
    }
}
