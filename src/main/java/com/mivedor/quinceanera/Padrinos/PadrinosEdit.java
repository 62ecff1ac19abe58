/*
 * Edits an event's padrinos, each with a name, title and photo, plus a kind-words text, all stored
 * in Firestore under events/event<eventNumber>/padrinos. A snapshot listener ordered by number
 * rebuilds two parallel lists, the entry maps and their document ids, and hands them to
 * PadrinosEditAdapter, which writes typed text back into the same maps. Saving turns the listener
 * off through listenerActive and writes each row with savePadrino. padrinoSaveDone counts the
 * completed writes, and only after every row succeeds is the kind-words document written; that
 * write's success registers the listener again. hasChanges tracks unsaved edits so the back button
 * can ask before leaving.
 */
package com.mivedor.quinceanera.Padrinos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.google.firebase.firestore.SetOptions;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PadrinosEdit extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * eventNumber comes from the "profile" preferences; if it is absent it is "", and every path
     * then uses the document "event".
     */
    String eventNumber, logTag = "PadrinosEdit";
    FirebaseFirestore firestore;
    UiHelper helper = new UiHelper();
    EditText kindWordsEditText;
    TextView headerTitle, navigationTitle, padrinosTitle;
    Button addPadrinoButton, saveButton;
    ImageButton backButton;
    LinearLayout navigation;
    /**
     * padrinos and documentIds must stay the same length with matching indexes, so every add, swap
     * and rebuild changes both. The edit adapter holds these same list objects.
     */
    List<Map<String, Object>> padrinos;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(PadrinosEdit.this);
    PadrinosEditAdapter editAdapter;
    // 1 while snapshot updates may rebuild the list; set to 0 while saving
    int listenerActive;
    ProgressBar progressBar;
    List<String> documentIds;
    /**
     * The edit adapter passes this list to helper.loadImageWithFallback when it binds each row's
     * photo.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();
    // 1 when there are unsaved edits
    int hasChanges = 0;
    ListenerRegistration padrinosRegistration;
    /**
     * Number of row writes still outstanding in the current save; it is set to the row count
     * before any write starts.
     */
    int pendingSaves;
    /**
     * Set when any row write in the current save fails, which stops the kind-words write.
     */
    boolean saveFailed;

    /**
     * Any change to the kind-words field marks the screen as changed, including setText from the
     * listener; the listener then sets hasChanges back to 0 after it rebuilds.
     */
    private TextWatcher kindWordsWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            hasChanges = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Last step of a save. Number 9999 sorts this document after every row index below 9999 under
     * orderBy("number"), and merge keeps its other fields.
     */
    public void saveKindWords() {
        Map<String, Object> padrino = new HashMap<>();
        padrino.put("text", kindWordsEditText.getText().toString());
        padrino.put("number", 9999);

        firestore.collection("events").document("event" + eventNumber).collection("padrinos").document("kindWords").set(padrino, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // listenPadrinos registers the listener again and sets listenerActive to
                        // 1, so the next snapshot reloads the saved rows with their real ids.
                        helper.finishLoading(saveButton, progressBar, 76, 218, 100);
                        listenPadrinos();
                        helper.showSuccessToast("Has actualizado la lista de Padrinos.", "You have updated the Padrinos list", "Você atualizou a lista de Padrinhos", getBaseContext());
                        hasChanges = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        helper.finishLoading(saveButton, progressBar, 76, 218, 100);
                        // Turns the existing listener back on without registering it again, so
                        // later snapshots refresh the list.
                        listenerActive = 1;
                        helper.showErrorToast("Error al actualizar la lista de Padrinos.", "Padrinos list updating error", "Erro ao atualizar a lista de Padrinhos", getBaseContext());
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }

    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With unsaved edits the exit dialog is shown instead of closing at once.
                if (hasChanges == 1) {
                    helper.showExitDialog(PadrinosEdit.this);
                } else {
                    finish();
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        kindWordsEditText = findViewById(R.id.kindWordsEditText);
        padrinosTitle = findViewById(R.id.padrinosTitle);
        addPadrinoButton = findViewById(R.id.addPadrinoButton);
        saveButton = findViewById(R.id.saveButton);
        progressBar = findViewById(R.id.savePB);

        helper.styleButtonWithColor(addPadrinoButton, 0, 0, 0);
        helper.styleButtonWithColor(saveButton, 76, 218, 100);

        helper.applyFont(kindWordsEditText, "regular", getBaseContext());
        helper.applyFont(headerTitle, "regular", getBaseContext());
        helper.applyFont(padrinosTitle, "regular", getBaseContext());
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(addPadrinoButton, "bold", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());

        kindWordsEditText.setHint(helper.localize("Texto", "Text", "Texto", getBaseContext()));
        kindWordsEditText.addTextChangedListener(kindWordsWatcher);
        headerTitle.setText(helper.localize("Escribe un par de frases sobre la gente que te está ayudando en la organización del evento",
                "Write some kind words to all the people who help you organize the event",
                "Escreva algumas palavras agradáveis para seus entes queridos que lhe ajudam a organizar o seu evento",
                getBaseContext()));
        padrinosTitle.setText(helper.localize("Añade los nombres, responsabilidades y fotos de tus Padrinos",
                "Add names, responsibilities and photos of your Padrinos",
                "Adicione os nomes, responsabilidades e fotos de seus Padrinhos.",
                getBaseContext()));
        addPadrinoButton.setText(helper.localize("+PADRINO", "+PADRINO", "+PADRINHO", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));

        addPadrinoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new row starts blank with an empty id. savePadrino treats the empty id as new
                // and adds a document only if a title or name has been typed.
                Map<String, Object> data = new HashMap<>();
                data.put("name", "");
                data.put("title", "");
                data.put("photo", "");

                padrinos.add(data);
                documentIds.add("");

                // The adapter is created here if no snapshot has arrived yet; otherwise it is only
                // told about an insert at the last index.
                if (editAdapter == null) {
                    editAdapter = new PadrinosEditAdapter(PadrinosEdit.this, padrinos, documentIds);
                    try {
                        recyclerView.setAdapter(editAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    editAdapter.appendItem(padrinos, documentIds);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listenerActive 0 stops snapshots caused by these writes from replacing the lists
                // while rows are still being saved by index.
                helper.startLoading(saveButton, progressBar, 76, 218, 100);
                listenerActive = 0;

                // Each row is saved with its index as orderNumber, so the current order, including
                // drags, becomes the stored number. Example: three rows give pendingSaves 3 and
                // numbers 0, 1, 2. With no rows only the kind words are written.
                if (padrinos.size() > 0) {
                    pendingSaves = padrinos.size();
                    saveFailed = false;
                    for (int i = 0; i < padrinos.size(); i++) {
                        boolean isLastPadrino = i == padrinos.size() - 1;
                        // The edit adapter stores Editable objects in these maps, so toString()
                        // turns them back into plain text. saveKindWords runs once every
                        // entry's write has succeeded.
                        savePadrino(padrinos.get(i).get("title").toString(), padrinos.get(i).get("name").toString().toString(), padrinos.get(i).get("photo").toString(), i, documentIds.get(i), isLastPadrino ? 1 : 0);
                    }
                } else {
                    saveKindWords();
                }

                // Counts save presses in the appAction setting, whatever the writes' outcome.
                int appAction = helper.getIntSetting("appAction", getBaseContext());
                appAction += 1;
                helper.saveInt("appAction", appAction, getBaseContext());
            }
        });
    }

    public void listenPadrinos() {
        // Set before registering, so the first snapshot of the new listener is applied.
        listenerActive = 1;

        // Removes any earlier registration so only one listener is live; this matters because each
        // save registers again.
        if (padrinosRegistration != null) {
            padrinosRegistration.remove();
        }
        padrinosRegistration = firestore.collection("events").document("event" + eventNumber).collection("padrinos").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@androidx.annotation.Nullable QuerySnapshot value, @androidx.annotation.Nullable FirebaseFirestoreException e) {
                if (listenerActive ==1) {
                    // Errors are only logged, and the current lists stay as they are.
                    if (e != null) {
                        AppLog.error(logTag, "Listen failed.", e);
                        return;
                    }

                    // New list objects are built rather than the old ones cleared, and the adapter
                    // switches to them through refreshItems or its constructor.
                    padrinos = new ArrayList<>();
                    documentIds = new ArrayList<>();

                    for (QueryDocumentSnapshot doc : value) {
                        // The kindWords document fills the text field and is kept out of the rows,
                        // while every other document's data map becomes a row. The stored
                        // kind-words document needs a text field, since toString is called on it.
                        if (doc.getId().toString().equals("kindWords")) {
                            kindWordsEditText.setText(doc.getData().get("text").toString());
                        } else {
                            padrinos.add((doc.getData()));
                            documentIds.add(doc.getId());
                        }
                    }
                    // With no stored rows one blank row is shown, so there is always a row to type
                    // into.
                    if (padrinos.size() == 0) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("name", "");
                        data.put("title", "");
                        data.put("photo", "");

                        padrinos.add(data);
                        documentIds.add("");


                    }

                    if (editAdapter == null) {
                        editAdapter = new PadrinosEditAdapter(PadrinosEdit.this, padrinos, documentIds);
                        try {
                            recyclerView.setAdapter(editAdapter);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        editAdapter.refreshItems(padrinos, documentIds);
                    }

                    // Reset last, after setText on the kind-words field has fired its watcher.
                    hasChanges = 0;
                }
            }
        });
    }

    // Updates, deletes or adds one entry; once every entry succeeds the kind words are saved
    public void savePadrino(String title, String name, String photo, int orderNumber, String documentID, int isLast) {
        // An existing id with a title or name updates that document, including its new number. An
        // existing id with both blank deletes the document. An empty id with a title or name adds
        // a new document.
        if (documentID.length() > 0) {
            if (title.length() > 0 || name.length() > 0) {
                firestore.collection("events").document("event" + eventNumber).collection("padrinos").document(documentID).update("title", title, "name", name, "photo", photo, "number", orderNumber)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                padrinoSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Each failure path stops the loading state and still reports to
                                // padrinoSaveDone, so the count reaches zero and the sequence
                                // ends.
                                helper.finishLoading(saveButton, progressBar, 76, 218, 100);
                                padrinoSaveDone(false);
                                helper.showErrorToast("Error al actualizar la lista de Padrinos.", "Padrinos list updating error", "Erro ao atualizar a lista de Padrinhos", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            
            } else {
                firestore.collection("events").document("event" + eventNumber).collection("padrinos").document(documentID).delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            padrinoSaveDone(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            helper.finishLoading(saveButton, progressBar, 76, 218, 100);
                            padrinoSaveDone(false);
                            helper.showErrorToast("Error al actualizar la lista de Padrinos.", "Padrinos list updating error", "Erro ao atualizar a lista de Padrinhos", getBaseContext());
                            AppLog.error(logTag, "Error updating document", e);
                        }
                    });
            }
        } else {
            if (title.length() > 0 || name.length() > 0) {
                Map<String, Object> padrino = new HashMap<>();
                padrino.put("name", name);
                padrino.put("title", title);
                padrino.put("number", orderNumber);
                padrino.put("photo", photo);

                // add creates the id. orderNumber is also the row's index in documentIds, so the
                // new id is stored there, which lets that row's upload button work.
                firestore.collection("events").document("event" + eventNumber).collection("padrinos").add(padrino)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                documentIds.set(orderNumber, documentReference.getId());
                                padrinoSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                helper.finishLoading(saveButton, progressBar, 76, 218, 100);
                                padrinoSaveDone(false);
                                helper.showErrorToast("Error al actualizar la lista de Padrinos.", "Padrinos list updating error", "Erro ao atualizar a lista de Padrinhos", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            } else {
                // Nothing is written for an empty new row, but it must still count as done to
                // finish the sequence.
                padrinoSaveDone(true);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.padrinos_edit);

        // initViews runs before prefs and Firestore are read; its click handlers only use
        // eventNumber and firestore when pressed, by which time both are set.
        initViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");

        firestore = FirebaseFirestore.getInstance();

        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Start with empty lists so the add button works before the first snapshot arrives.
        padrinos = new ArrayList<>();
        documentIds = new ArrayList<>();

        listenPadrinos();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // getMovementFlags below takes the place of these constructor values. It returns UP|DOWN
        // as drag flags and no swipe flags, so rows are reordered by a long-press drag and cannot
        // be swiped away.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.DOWN|ItemTouchHelper.UP) {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return ItemTouchHelper.Callback.makeMovementFlags(swipeFlags, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            // Reorders both lists when an item is dragged
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Each onMove call swaps the two positions in both lists and only then notifies,
                // because the holders' adapter positions still give the old indexes until
                // notifyItemMoved runs.
                Collections.swap(padrinos, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                Collections.swap(documentIds, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                editAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Marks the new order as unsaved; it is only stored when a save assigns numbers by
                // index.
                hasChanges = 1;
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        helper.hideSystemUi(getWindow());
    }

    // Counts one finished entry write; the kind words are saved once every entry has succeeded
    private void padrinoSaveDone(boolean success) {
        // Example: with three rows and the second failing, saveFailed is still true when the count
        // reaches 0, so the kind words are skipped and the listener is turned back on. If all
        // three succeed, saveKindWords runs after the third.
        if (!success) {
            saveFailed = true;
        }
        pendingSaves--;
        if (pendingSaves == 0) {
            if (saveFailed) {
                listenerActive = 1;
            } else {
                saveKindWords();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the snapshot listener so it stops calling into this activity once it is
        // destroyed.
        if (padrinosRegistration != null) {
            padrinosRegistration.remove();
        }
        super.onDestroy();
    }
}
