/*
 * Lets the user edit an event's seating plan. A Firestore snapshot listener on the event's
 * "seatings" collection, ordered by "number", fills two parallel lists: table maps and their
 * document ids. These lists back a RecyclerView adapter whose rows can be reordered by dragging.
 * On save, each row is updated, deleted, added or skipped, depending on whether it has an id and
 * any text, and its list index is written as "number". A counter of outstanding writes decides
 * when the save has finished and the listener is attached again. A separate flow picks a gallery
 * image, stages it as a JPEG in app-private storage, uploads it to Cloud Storage under the event's
 * path, and can delete it again.
 */
package com.mivedor.quinceanera.Seatings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.mivedor.quinceanera.Other.BitmapUtils;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all editing state in plain fields. These fields are shared by the click handlers, the
 * snapshot listener and the Firestore and Storage callbacks, which are all registered without an
 * executor.
 */
public class SeatingsEdit extends AppCompatActivity {

    String logTag = "SeatingsEdit";
    UiHelper util = new UiHelper();
    SeatingsEditAdapter seatingAdapter;
    /**
     * Starts at 0 and becomes 1 only when an image is picked in onActivityResult. The upload
     * proceeds only when it is 1, so an image shown from the saved URL in onCreate is never sent
     * again unless the user picks a new one.
     */
    int imageChanged = 0;
    /**
     * Set to 1 by a drag in onMove and reset to 0 by every snapshot. While it is 1, the back
     * button asks through showExitDialog instead of closing straight away.
     */
    int orderChanged = 0;
    /**
     * Number of table writes still outstanding in the current save. SAVE sets it to the row count,
     * and seatingSaveDone counts it down once per row.
     */
    int pendingUpdates;
    /**
     * Set by any failed write in the current save, so that the counter reaching zero then neither
     * reloads nor reports success.
     */
    boolean saveFailed;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageRef;
    SharedPreferences preferences;
    String eventNumber;
    /**
     * One map per table, holding at least "title" and "guests". Entry i pairs with entry i of
     * documentIds, where an empty id marks a row that is not stored yet.
     */
    List<Map<String, Object>> tableMaps;
    /**
     * Always the same length as tableMaps. Every add, swap and rebuild in this class touches both
     * lists together, so that row indexes stay aligned.
     */
    List<String> documentIds;
    /**
     * The active snapshot registration. It is replaced in loadSeatings and removed in onDestroy,
     * so that one listener at a time feeds the lists.
     */
    ListenerRegistration seatingsListener;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle, footerTitle;
    Button addTableButton, saveButton, galleryButton, uploadButton, deleteButton;
    ImageView seatingImage;
    ProgressBar saveProgress, uploadProgress, deleteProgress;
    RelativeLayout deleteLayout;

    /**
     * Finds the views, applies fonts, colors and texts, and attaches every click handler. It must
     * run after setContentView. Its handlers read firestore, storageRef, eventNumber, recyclerView
     * and the lists, which onCreate assigns only after this call returns.
     */
    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a drag reorder counts as an unsaved change here; edited text does not set
                // the flag, so in that case the screen closes at once.
                if (orderChanged == 1) {
                    util.showExitDialog(SeatingsEdit.this);
                } else {
                    finish();
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        addTableButton = findViewById(R.id.addTableButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        footerTitle = findViewById(R.id.footerTitle);
        seatingImage = findViewById(R.id.seatingImageView);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgress = findViewById(R.id.uploadPB);
        deleteLayout = findViewById(R.id.deleteLayout);
        deleteButton = findViewById(R.id.deleteButton);
        deleteProgress = findViewById(R.id.deletePB);

        util.applyFont(navigationTitle, "demi", getBaseContext());
        util.applyFont(headerTitle, "regular", getBaseContext());
        util.applyFont(footerTitle, "regular", getBaseContext());
        util.applyFont(addTableButton, "bold", getBaseContext());
        util.applyFont(saveButton, "bold", getBaseContext());
        util.applyFont(galleryButton, "bold", getBaseContext());
        util.applyFont(uploadButton, "bold", getBaseContext());
        util.applyFont(deleteButton, "bold", getBaseContext());

        util.styleButtonWithColor(addTableButton, 0, 0, 0);
        util.styleButtonWithColor(saveButton, 76, 218, 100);
        util.styleButtonWithColor(galleryButton, 0, 0, 0);
        util.styleButtonWithColor(uploadButton, 76, 218, 100);
        util.styleButtonWithColor(deleteButton, 251, 0, 73);

        // Each localize call takes the Spanish, English and Portuguese wording of the same text,
        // in that order, plus a context.
        headerTitle.setText(util.localize("Añade las mesas en su esquema de asientos. Luego indica los invitados separándolos con una coma. Se puede cambiar el lugar de las mesas deslizándolas.", "Add tables to your seating plan. Then specify guests separated by commas. Tables can be rearranged by dragging and dropping.", "Adicione as mesas ao seu plano de assentos. Depois digite os convidados separados por vírgulas. Mesas podem ser trocadas ao arrastá-las.", getBaseContext()));
        addTableButton.setText(util.localize("+MESA", "+TABLE", "+MESA", getBaseContext()));
        saveButton.setText(util.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        footerTitle.setText(util.localize("Sube la imagen del esquema de asientos", "Upload an image of your seating chart", "Carregue a imagem do plano de assentos", getBaseContext()));
        galleryButton.setText(util.localize("GALERÍA", "GALLERY", "GALERIA", getBaseContext()));
        uploadButton.setText(util.localize("SUBIR", "UPLOAD", "UPLOAD", getBaseContext()));
        deleteButton.setText(util.localize("ELIMINAR", "DELETE", "EXCLUIR", getBaseContext()));

        addTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new table starts with an empty title, empty guests and an empty document id.
                // saveSeating therefore adds it only if some text is typed into it, and otherwise
                // treats it as done without writing.
                Map<String, Object> seatingMap = new HashMap<>();
                seatingMap.put("title", "");
                seatingMap.put("guests", "");
                tableMaps.add(seatingMap);

                documentIds.add("");

                // No adapter exists yet if no snapshot has arrived, so one is created over the
                // current lists. Otherwise appendItems hands the same grown lists to the existing
                // adapter.
                if (seatingAdapter == null) {
                    seatingAdapter = new SeatingsEditAdapter(SeatingsEdit.this, tableMaps, documentIds);

                    try {
                        recyclerView.setAdapter(seatingAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    seatingAdapter.appendItems(tableMaps, documentIds);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first snapshot there is no row, so no write would end the save.
                if (tableMaps.size() == 0) {
                    return;
                }
                // The loading state starts only after the empty check, so the early return can
                // never leave the progress showing.
                util.startLoading(saveButton, saveProgress, 76, 218, 100);
                // The counter must be set before any write starts, because a blank new row calls
                // seatingSaveDone synchronously inside this loop. Each row reaches seatingSaveDone
                // exactly once. For example, with three rows, one of them blank and new, the
                // counter drops to 2 during the loop and to 0 after the two remaining writes
                // complete.
                pendingUpdates = tableMaps.size();
                saveFailed = false;
                for (int i = 0; i < tableMaps.size(); i++) {
                    boolean lastTable;
                    // Once every table's write has succeeded, the progress is hidden, the list
                    // reloads and the success message shows. Each failure reports itself.
                    if (i == (tableMaps.size() - 1)) {
                        lastTable = true;
                    } else {
                        lastTable = false;
                    }

                    // The row index i becomes the stored "number", so after a drag, the order on
                    // screen is the order that orderBy("number") returns next time. Because
                    // toString is called on both values, every row map must hold non-null "title"
                    // and "guests" entries.
                    saveSeating(tableMaps.get(i).get("title").toString(), tableMaps.get(i).get("guests").toString(), i, documentIds.get(i), lastTable ? 1 : 0);
                }

                // Each SAVE press raises the stored "appAction" count by one, whether or not the
                // writes later succeed.
                util.saveInt("appAction", util.getIntSetting("appAction", getBaseContext()) + 1, getBaseContext());
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system picker over images in shared external media; the chosen item
                // comes back through onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires at least one row in documentIds. Rows appear there from the first
                // snapshot, which always yields at least a placeholder, or from +TABLE.
                if (documentIds.size() > 0) {
                    // Needs an image on screen that was picked during this session; in every other
                    // case only the hint is shown.
                    if (seatingImage.getDrawable() != null && imageChanged == 1) {
                        util.startLoading(uploadButton, uploadProgress, 76, 218, 100);

                        // Every upload for the event targets this one object path, so a new upload
                        // takes the place of the previous image stored there.
                        String pathString = "/events/event" + eventNumber + "/seatings";
                        // path to what you are uploading
                        StorageReference mountainImagesRef = storageRef.child(pathString);

                        // The cast holds for a picked image, because onActivityResult shows it
                        // through setImageBitmap, which wraps the bitmap in a BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable) seatingImage.getDrawable()).getBitmap();
                        Bitmap resized = util.fitBitmap(bitmap, 1080, 1080);

                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // The JPEG is staged in one fixed file inside the app's private "imageDir"
                        // directory, overwritten on each upload, since putFile reads from a file
                        // URI.
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File path = new File(directory, "profile.jpg");

                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(path);
                            // compress returns false when encoding fails. That result, or any
                            // exception while opening, writing or closing the stream, leaves saved
                            // false, so the upload is abandoned with an error message before
                            // anything is sent.
                            saved = resized.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                saved = false;
                            }
                        }
                        if (!saved) {
                            util.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                            util.showImageUploadError(getBaseContext());
                            return;
                        }

                        StorageMetadata.Builder builder = new StorageMetadata.Builder();
                        builder.setContentType("image/jpg");
                        final StorageMetadata metadata = builder.build();

                        Uri file = Uri.fromFile(new File(path.getAbsolutePath()));
                        mountainImagesRef.putFile(file, metadata)
                                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                    @Override
                                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                        if (!task.isSuccessful()) {
                                            throw task.getException();
                                        }

                                        return mountainImagesRef.getDownloadUrl();
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    AppLog.debug(logTag, "metadata: " + task.getResult());

                                    util.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                    util.showImageUploaded(getBaseContext());

                                    // After a successful upload there is an image on the server,
                                    // so the delete controls are shown.
                                    deleteLayout.setVisibility(View.VISIBLE);
                                } else {
                                    util.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                    util.showImageUploadError(getBaseContext());
                                    AppLog.error(logTag, "Error updating document", task.getException());
                                }
                            }
                        });
                    } else {
                        util.showSelectImageHint(getBaseContext());
                    }
                } else {
                    util.showWarningToast("Guarda el esquema de asientos antes de subir la imagen.", "Save the seating plan before uploading the image", "Salve os assentos antes de carregar a imagem", getBaseContext());
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action sheet receives a single positive entry, so index 0 in the click
                // listener below is the delete choice.
                ArrayList<String> positiveButtonTexts = new ArrayList<String>();
                positiveButtonTexts.add(util.localize("Eliminar", "Delete", "Excluir", SeatingsEdit.this));

                new AlertDialogBuilder(SeatingsEdit.this, positiveButtonTexts)
                        .setTitle(util.localize("Eliminar imagen\n\n¿Estás segura de que deseas eliminar la imagen del esquema de asientos?", "Delete image\n\nAre you sure you want to delete this image?", "Excluir a imagem\n\nTem certeza de que deseja excluir a imagem dos assentos?", SeatingsEdit.this))
                        .setCancelText(util.localize("Cancelar", "Cancel", "Cancelar", SeatingsEdit.this))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 251, 0, 73))
                        .show(new OnDialogClickListener() {
                            @Override
                            public void onClick(final String text, final int which) {
                                // Only index 0, the single Delete entry, starts the removal.
                                if (which == 0) {
                                    util.startLoading(deleteButton, deleteProgress, 251, 0, 73);

                                    storageRef.child("events/event" + eventNumber + "/seatings").delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    util.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                    util.showSuccessToast("Has eliminado la imagen", "You have deleted the image", "Você excluiu a imagem", getBaseContext());

                                                    deleteLayout.setVisibility(View.GONE);
                                                    // Clearing the saved URL and the ImageView keeps the
                                                    // next onCreate from showing the image that was just
                                                    // deleted.
                                                    util.saveString("seatingsURL", "", SeatingsEdit.this);
                                                    seatingImage.setImageDrawable(null);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    util.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                    util.showErrorToast("Error al eliminar la imagen", "Image deleting error", "Erro ao excluir a imagem", getBaseContext());
                                                    AppLog.error(logTag, "Error deleting image", e);
                                                }
                                            });
                                }
                            }
                        });
            }
        });
    }

    /**
     * Attaches a real-time listener to the event's seatings, ordered by "number". Firestore calls
     * it once with the current data and again after each change. Each call rebuilds both lists and
     * passes them to the adapter.
     */
    public void loadSeatings() {
        // Any previous registration is removed first, so that repeated calls, such as the one
        // after every successful save, do not stack listeners that each rebuild the lists.
        if (seatingsListener != null) {
            seatingsListener.remove();
        }
        seatingsListener = firestore.collection("events").document("event" + eventNumber).collection("seatings").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        // After a listen error, the lists and the screen keep whatever they showed
                        // before.
                        if (e != null) {
                            AppLog.error(logTag, "Listen failed.", e);
                            return;
                        }

                        // Fresh lists on every snapshot, so rows removed on the server disappear from
                        // the screen.
                        tableMaps = new ArrayList<>();
                        documentIds = new ArrayList<>();

                        for (QueryDocumentSnapshot doc : snapshots) {
                            // getData is stored as it comes, so each row map carries every field
                            // of its document, including "number", alongside "title" and "guests".
                            tableMaps.add(doc.getData());
                            documentIds.add(doc.getId());
                        }

                        //make sure that if there are no saved seatings, still initialize tableMaps
                        if (tableMaps.size() == 0) {
                            // The placeholder has an empty id and empty text, so it behaves
                            // exactly like a row added with +TABLE and is skipped on save while it
                            // stays blank.
                            Map<String, Object> seatingMap = new HashMap<>();
                            seatingMap.put("title", "");
                            seatingMap.put("guests", "");
                            tableMaps.add(seatingMap);

                            documentIds.add("");
                        }

                        // The adapter is created here on the first snapshot, unless +TABLE created
                        // it already. After that, each rebuilt pair of lists is passed in through
                        // replaceItems.
                        if (seatingAdapter == null) {
                            seatingAdapter = new SeatingsEditAdapter(SeatingsEdit.this, tableMaps, documentIds);

                            try {
                                recyclerView.setAdapter(seatingAdapter);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            seatingAdapter.replaceItems(tableMaps, documentIds);
                        }

                        // A drag made before this snapshot no longer counts as pending, since the
                        // lists now hold the server order.
                        orderChanged = 0;
                    }
                });
    }

    /**
     * Picks one Firestore operation per row from its id and text. An existing id with text updates
     * title, guests and number, and an existing id with both fields empty deletes the document.
     * With no id, text adds a new document; a blank row writes nothing. Each branch ends in
     * exactly one seatingSaveDone call. For example, index 2 with id "" and title "Mesa 3" adds
     * {title "Mesa 3", guests "", number 2}. The isLast argument is not read.
     */
    public void saveSeating(final String title,
                            final String guests,
                            final int number,
                            final String documentId,
                            final int isLast) {
        if (documentId.length() > 0) {
            // Text in either field keeps the stored table; clearing both fields removes it.
            if (title.length() > 0 || guests.length() > 0) {
                firestore.collection("events").document("event" + eventNumber).collection("seatings").document(documentId)
                        .update(
                                "title", title,
                                "guests", guests,
                                "number", number
                        )
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                seatingSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure the progress is stopped here, because seatingSaveDone
                                // stops it only when every write has succeeded.
                                util.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                seatingSaveDone(false);
                                util.showErrorToast("Error al actualizar el esquema de asientos", "Seating plan updating error", "Erro ao atualizar os assentos", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            } else {
                firestore.collection("events").document("event" + eventNumber).collection("seatings").document(documentId)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                seatingSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                util.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                seatingSaveDone(false);
                                util.showErrorToast("Error al actualizar el esquema de asientos", "Seating plan updating error", "Erro ao atualizar os assentos", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            }
        } else {
            if (title.length() > 0 || guests.length() > 0) {
                Map<String, Object> seatingMap = new HashMap<>();
                seatingMap.put("title", title);
                seatingMap.put("guests", guests);
                seatingMap.put("number", number);

                // add lets Firestore generate the document id. That id reaches documentIds only
                // through a later snapshot, never from this callback.
                firestore.collection("events").document("event" + eventNumber).collection("seatings").add(seatingMap)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                seatingSaveDone(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                util.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                seatingSaveDone(false);
                                util.showErrorToast("Error al actualizar el esquema de asientos", "Seating plan updating error", "Erro ao atualizar os assentos", getBaseContext());
                                AppLog.error(logTag, "Error adding document", e);
                            }
                        });
            } else {
                // A blank new row writes nothing, but it still counts as done, or the progress
                // would stay visible.
                seatingSaveDone(true);
            }
        }
    }

    // Counts one finished table write; the save succeeds once every table's write has succeeded
    private void seatingSaveDone(boolean success) {
        // Once set, saveFailed stays true until the next SAVE press resets it, so later successes
        // in the same save cannot report success.
        if (!success) {
            saveFailed = true;
        }
        pendingUpdates--;
        // With three rows and one failed write, the counter goes 3, 2, 1, 0, but saveFailed blocks
        // the reload and the toast; the failure callback has already stopped the progress. If all
        // three succeed, the third call reaches 0 and finishes the save.
        if (pendingUpdates == 0 && !saveFailed) {
            util.finishLoading(saveButton, saveProgress, 76, 218, 100);
            // Attaching the listener again rebuilds both lists from the server. This brings in the
            // ids of newly added tables and drops the rows of deleted ones, so the next save
            // updates them instead of adding them again.
            loadSeatings();
            util.showSuccessToast("Has actualizado el esquema de asientos", "You have updated the seating plan", "Você atualizou os assentos", getBaseContext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is used whatever the requestCode, and a picked image is marked as
        // changed.
        if (resultCode != RESULT_OK) {
            return;
        }
        // BitmapUtils turns the returned intent data into a Bitmap. The flag set next is what lets
        // the upload button send it.
        Bitmap b = BitmapUtils.getBitmapFromResult(this, resultCode, data);

        imageChanged = 1;
        seatingImage.setImageBitmap(b);
    }

    /**
     * Builds the screen in a fixed order: layout, then views and handlers, then the Firebase
     * handles and event number, then list setup and the snapshot listener, then the saved image,
     * and finally drag support.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seatings_edit);

        initViews();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        preferences = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The event number defaults to an empty string when none is stored. It forms both the
        // "event" + number document name and the storage path.
        eventNumber = preferences.getString("eventNumber","");

        util.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Both lists exist before loadSeatings runs, so a +TABLE press before the first snapshot
        // has lists to add to.
        tableMaps = new ArrayList<>();
        documentIds = new ArrayList<>();

        loadSeatings();

        String seatingsURL = util.getStringSetting("seatingsURL", SeatingsEdit.this);

        // Shows the image from the saved URL, if any. imageChanged stays 0, so this image is not
        // uploaded again.
        util.loadImageWithFallback(seatingsURL, "null", seatingImage, null, false, SeatingsEdit.this);

        // Hides the delete controls when the ImageView has no drawable at this point.
        if (seatingImage.getDrawable() == null) {
            deleteLayout.setVisibility(View.GONE);
        }

        // tables are reordered by dragging them up and down
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, 3) {

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press on a row starts the drag.
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(3, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Both lists are swapped at the same positions, so each table stays paired with
                // its document id. For example, dragging row 0 onto row 1 swaps entries 0 and 1 in
                // both lists. Stored numbers change only on the next SAVE, which writes each row's
                // new index.
                Collections.swap(tableMaps, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                Collections.swap(documentIds, viewHolder.getAdapterPosition(), target.getAdapterPosition());

                seatingAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                orderChanged = 1;

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);

        itemTouchHelper.attachToRecyclerView(recyclerView);

        //do not display keyboard when the screen is opened
        util.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks that would otherwise keep rebuilding
        // the lists and adapter of a destroyed activity.
        super.onDestroy();
        if (seatingsListener != null) {
            seatingsListener.remove();
        }
    }
}
