/*
 * Lets the user edit the court rows of one event stored in Firestore under
 * events/event<eventNumber>/court, and shows them through CourtEditAdapter. loadCourt listens to
 * that collection ordered by number and rebuilds two parallel lists: entries holds each row's
 * fields and entryIds holds its document id, where an empty id marks a row not yet stored. The add
 * buttons append blank rows, dragging reorders both lists together, and saving writes every row
 * with its list index as its number. loadToken keeps snapshots from rebuilding the lists while a
 * save runs, and the last row's write reloads the collection.
 */
package com.mivedor.quinceanera.Court;

import android.content.Context;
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
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourtEdit extends AppCompatActivity {
    UiHelper ui = new UiHelper();
    String logTag = "CourtEdit";
    SharedPreferences prefs;
    /**
     * Read from the "profile" preferences in onCreate and appended to "event" to name the event
     * document.
     */
    String eventNumber;

    LinearLayout navigationLayout;
    ImageButton backButton;
    TextView navigationTitle;
    TextView headerTitle;
    Button addLargeButton, addSmallButton, saveButton;
    ProgressBar saveProgress;
    RecyclerView recyclerView;
    /**
     * Built at field initialization with the activity as its context, and attached to the list in
     * onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    FirebaseFirestore firestore;
    /**
     * entries and entryIds must stay in step, with index i of one belonging to index i of the
     * other, so every add, swap and rebuild in this class changes both lists.
     */
    List<Map<String, Object>> entries;
    List<String> entryIds;
    CourtEditAdapter adapter;
    // 1 while snapshot updates may rebuild the list; 0 while a save is running
    int loadToken;
    /**
     * The single active snapshot listener; loadCourt removes the previous one before registering a
     * new one, and onDestroy removes it.
     */
    ListenerRegistration courtListener;
    final ArrayList<Target> photoTargets = new ArrayList<>();
    /**
     * Set to 1 when a row is dragged and reset to 0 whenever a snapshot rebuilds the list; the
     * back button asks for confirmation while it is 1.
     */
    int dirty = 0;

    public void setupViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved reordering goes through the exit dialog instead of closing the screen
                // directly.
                if (dirty==1) {
                    ui.showExitDialog(CourtEdit.this);
                } else {
                    finish();
                }
            }
        });

        headerTitle = findViewById(R.id.headerTitle);
        addLargeButton = findViewById(R.id.addLargeButton);
        addSmallButton = findViewById(R.id.addSmallButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);

        // The save button's three values match the ones later passed with the same button to
        // startLoading and finishLoading.
        ui.styleButtonWithColor(addLargeButton, 0, 0, 0);
        ui.styleButtonWithColor(addSmallButton, 0, 0, 0);
        ui.styleButtonWithColor(saveButton, 76, 218, 100);

        ui.applyFont(headerTitle, "regular", getBaseContext());
        ui.applyFont(navigationTitle, "demi", getBaseContext());

        ui.applyFont(addLargeButton, "bold", getBaseContext());
        ui.applyFont(addSmallButton, "bold", getBaseContext());
        ui.applyFont(saveButton, "bold", getBaseContext());

        // localize receives the same text in Spanish, English and Portuguese, in that order, for
        // every label here.
        headerTitle.setText(ui.localize(
                "Puedes añadir nombres, roles y fotos de los participantes de tu Corte de Honor. " +
                        "Si añades la información solo de un invitado en una de las celdas, " +
                        "la segunda celda desaparecerá y los datos quedarán centrados en la página de Corte de Honor. " +
                        "Puedes cambiar la posición de las celdas deslizándolas.",
                "You can add names, roles, and photos of members of your Court of Honor. " +
                        "If you add information for 1 guest out of 2 in the line, it will be aligned and displayed in the center. " +
                        "You can rearrange lines by dragging and dropping them.",
                "Você pode adicionar nomes, papéis e fotos de seus Convidados de Honra. " +
                        "Se adicionar os dados de apenas um convidado dos dois em uma linha, " +
                        "eles seão alinhados e serão exibidos no centro. Você pode mudar as linhas ao arrastá-las.",
                getBaseContext()));

        addLargeButton.setText(ui.localize("+MAYOR", "+MAIN", "+MAIOR", getBaseContext()));
        addSmallButton.setText(ui.localize("+MENOR", "+MINOR", "+PEQUENO", getBaseContext()));
        saveButton.setText(ui.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));

        addLargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new main row starts with all six slot fields empty and an empty id, so saving
                // adds it as a new document only if text is typed into it.
                Map<String, Object> entry = new HashMap<>();
                entry.put("name1", "");
                entry.put("title1", "");
                entry.put("photo1", "");
                entry.put("name2", "");
                entry.put("title2", "");
                entry.put("photo2", "");
                entry.put("type", "main");
                entries.add(entry);
                entryIds.add("");

                // No adapter exists before the first snapshot, so the first added row creates the
                // adapter with the current lists.
                if (adapter == null) {
                    adapter = new CourtEditAdapter(CourtEdit.this, entries, entryIds);
                    try {
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adapter.appendItems(entries, entryIds);
                }
            }
        });

        addSmallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("name1", "");
                entry.put("title1", "");
                entry.put("photo1", "");
                entry.put("name2", "");
                entry.put("title2", "");
                entry.put("photo2", "");
                // Differs from the main button only in the type value stored with the row.
                entry.put("type", "regular");
                entries.add(entry);
                entryIds.add("");

                if (adapter == null) {
                    adapter = new CourtEditAdapter(CourtEdit.this, entries, entryIds);
                    try {
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adapter.appendItems(entries, entryIds);
                }

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first snapshot there is no row, so no write would end the save.
                if (entries.size() == 0) {
                    return;
                }
                ui.startLoading(saveButton, saveProgress, 76, 218, 100);
                // Setting loadToken to 0 stops the listener from rebuilding entries and entryIds
                // while writes are in flight. Firestore reports local writes to listeners at once,
                // and a rebuild would make the indices used by saveEntry point at different rows.
                loadToken = 0;
                int i;
                // Each row is saved with its current index as number, so the on-screen order
                // becomes the stored order, and only the final index gets isLast 1. For three rows
                // the calls carry numbers 0, 1 and 2 and isLast 0, 0 and 1.
                for (i = 0; i < entries.size(); i++) {
                    int isLast = 0;
                    if (i == entries.size()-1) {
                        isLast = 1;
                    }
                    saveEntry(entries.get(i).get("title1").toString(), entries.get(i).get("name1").toString(), entries.get(i).get("photo1").toString(),
                            entries.get(i).get("title2").toString(), entries.get(i).get("name2").toString(),  entries.get(i).get("photo2").toString(), entries.get(i).get("type").toString(), i, entryIds.get(i) ,isLast);
                }
                // The appAction setting is raised by one for each save tap that has rows.
                ui.saveInt("appAction", ui.getIntSetting("appAction", getBaseContext()) + 1, getBaseContext());
            }
        });
    }

    public void loadCourt() {
        // Turns snapshot handling back on after a save has turned it off, before the new listener
        // delivers its first snapshot.
        loadToken = 1;
        // Only one listener stays registered, so repeated calls after saves do not stack
        // callbacks.
        if (courtListener != null) {
            courtListener.remove();
        }
        courtListener = firestore.collection("events").document("event"+eventNumber)
                .collection("court").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots,
                                FirebaseFirestoreException e) {
                if (loadToken == 1) {
                    // On a listen error the current lists and adapter stay as they are.
                    if (e != null) {
                        AppLog.error(logTag, "Listen failed.", e);
                        return;
                    }
                    // Fresh lists are built rather than cleared, and the order of the rows follows
                    // the number field from the query.
                    entries = new ArrayList<>();
                    entryIds = new ArrayList<>();

                    for (QueryDocumentSnapshot doc : snapshots) {
                        entries.add(doc.getData());
                        entryIds.add(doc.getId());
                    }

                    // An event with no stored rows still opens with one blank main row and one
                    // blank regular row, both unstored; saving them while blank writes nothing.
                    if (entries.size() == 0) {
                        Map<String, Object> m_entry = new HashMap<>();
                        m_entry.put("name1", "");
                        m_entry.put("title1", "");
                        m_entry.put("photo1", "");
                        m_entry.put("name2", "");
                        m_entry.put("title2", "");
                        m_entry.put("photo2", "");
                        m_entry.put("type", "main");

                        Map<String, Object> r_entry = new HashMap<>();
                        r_entry.put("name1", "");
                        r_entry.put("title1", "");
                        r_entry.put("photo1", "");
                        r_entry.put("name2", "");
                        r_entry.put("title2", "");
                        r_entry.put("photo2", "");
                        r_entry.put("type", "regular");

                        entries.add(m_entry);
                        entries.add(r_entry);

                        entryIds.add("");
                        entryIds.add("");
                    }

                    // The adapter is created on the first snapshot and given the new lists on
                    // later ones.
                    if (adapter == null) {
                        adapter = new CourtEditAdapter(CourtEdit.this, entries, entryIds);
                        try {
                            recyclerView.setAdapter(adapter);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        adapter.replaceItems(entries, entryIds);
                    }
                    AppLog.debug(logTag, "update changes 0");
                    // The screen now matches the store, so leaving no longer asks for
                    // confirmation.
                    dirty = 0;
                }
            }
        });
    }

    // Rows with an id are updated, or deleted when emptied; new rows are added unless empty.
    // The last row finishes the save and reloads the list.
    public void saveEntry(String title1, String name1, String photo1, String title2, String name2, String photo2, String type, int number, String id, int isLast) {
        if (id.length() > 0) {
            // Only the four text fields decide whether a row has content. Photos alone do not
            // count, so a stored row whose titles and names were all cleared is deleted even if it
            // still has photos.
            if (title1.length() > 0 || name1.length() > 0 || title2.length() > 0 || name2.length() > 0) {
                // The update sets the slot fields and number but not type, so a stored row keeps
                // the type it was created with.
                firestore.collection("events").document("event"+eventNumber)
                        .collection("court").document(id).update(
                        "title1", title1,
                        "name1", name1,
                        "photo1", photo1,
                        "title2", title2,
                        "name2", name2,
                        "photo2", photo2,
                        "number",number
                        )
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void avoid) {
                                // isLast is captured by the callback, and only that row's success
                                // stops the spinner and turns snapshot handling back on through
                                // loadCourt.
                                if (isLast == 1) {
                                    ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                    loadCourt();
                                    ui.showSuccessToast("Has actualizado la Corte de Honor", "You have updated the Court of Honor", "Você atualizou os Convidados de Honra", getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failing row stops the spinner and shows the error toast
                                // without calling loadCourt, so loadToken stays 0 and the list is
                                // not rebuilt from the store.
                                ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                ui.showErrorToast("Error al actualizar la Corte de Honor", "Court of Honor updating error", "Erro ao atualizar os Convidados de Honra", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            } else {
                // Example: a row with a stored id whose title1, name1, title2 and name2 are all
                // empty takes this branch, and its document is removed.
                firestore.collection("events").document("event"+eventNumber)
                        .collection("court").document(id).delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void avoid) {
                                if (isLast == 1) {
                                    ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                    loadCourt();
                                    ui.showSuccessToast("Has actualizado la Corte de Honor", "You have updated the Court of Honor", "Você atualizou os Convidados de Honra", getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                ui.showErrorToast("Error al actualizar la Corte de Honor", "Court of Honor updating error", "Erro ao atualizar os Convidados de Honra", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            }

        } else {
            // An unstored row is added only when it has text; an all-blank new row is dropped
            // without any write.
            if (title1.length() > 0 || name1.length() > 0 || title2.length() > 0 || name2.length() > 0) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("name1", name1);
                entry.put("title1", title1);
                entry.put("photo1", photo1);
                entry.put("name2", name2);
                entry.put("title2", title2);
                entry.put("photo2", photo2);
                entry.put("type", type);
                // Only new documents are given a type here, along with a number equal to the row's
                // index at save time.
                entry.put("number", number);

                firestore.collection("events").document("event" + eventNumber)
                        .collection("court").add(entry)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                // The generated id is stored at the row's index, so the row counts
                                // as stored from then on. This relies on loadToken being 0, so
                                // that the lists were not rebuilt in the meantime.
                                entryIds.set(number, documentReference.getId());
                                if (isLast == 1) {
                                    ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                    loadCourt();
                                    ui.showSuccessToast("Has actualizado la Corte de Honor", "You have updated the Court of Honor", "Você atualizou os Convidados de Honra", getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                ui.showErrorToast("Error al actualizar la Corte de Honor", "Court of Honor updating error", "Erro ao atualizar os Convidados de Honra", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            } else {
                // With nothing to write, a blank last row finishes the save at once.
                if (isLast == 1) {
                    ui.finishLoading(saveButton, saveProgress, 76, 218, 100);
                    loadCourt();
                    ui.showSuccessToast("Has actualizado la Corte de Honor", "You have updated the Court of Honor", "Você atualizou os Convidados de Honra", getBaseContext());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.court_edit);
        setupViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // eventNumber must be set before any Firestore path is built, and loadCourt below is the
        // first place that builds one.
        eventNumber = prefs.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        ui.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Empty lists exist before loading, so the add and save buttons work even if tapped before
        // the first snapshot arrives.
        entries = new ArrayList<>();
        entryIds = new ArrayList<>();
        loadCourt();

        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The constructor arguments set swipe directions, but getMovementFlags below overrides
        // them with drag up and down and no swipe, so only dragging is active.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN) {

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // ItemTouchHelper calls onMove each time the dragged row passes a
                        // neighbour, so swapping the two positions in both lists moves the row one
                        // step and keeps entries and entryIds in step. Example: dragging row 0 to
                        // row 2 swaps 0 and 1, then 1 and 2.
                        int fromPosition = viewHolder.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();
                        Collections.swap(entries, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        Collections.swap(entryIds, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        adapter.notifyItemMoved(fromPosition, toPosition);
                        // A reordering is kept only after a save, which writes the new indices as
                        // numbers.
                        dirty = 1;
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        // A long press on a row starts the drag.
                        return true;
                    }
                };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);


        ui.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Stops Firestore callbacks from reaching this activity once it is destroyed.
        if (courtListener != null) {
            courtListener.remove();
        }
        super.onDestroy();
    }
}
