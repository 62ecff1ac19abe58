/*
 * Creates or edits one wishlist gift of an event stored in Firestore, and attaches a cropped photo
 * to it through Firebase Storage. onCreate picks the mode from the "nextNumber" extra: zero edits
 * an existing gift whose fields arrive as extras, any other value starts a new gift. The save
 * button checks the title and description, then calls updateGift when giftId is set or saveNewGift
 * when it is empty; saveNewGift stores the generated id back into giftId, so later saves update
 * and photo uploads become possible. The fields giftId, reservation, photoChanged and hasChanges
 * are shared between the click handlers, the Firestore callbacks and onActivityResult, and
 * together they decide which branch each button takes.
 */
package com.mivedor.quinceanera.Wishlist;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.BitmapUtils;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.lyft.android.scissors.CropView;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WishlistEdit extends AppCompatActivity {

    /**
     * Log tag passed to every AppLog call in this activity.
     */
    String tag = "WishlistEdit";
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    EditText titleInput;
    TextView titleLabel;
    EditText descriptionInput;
    TextView descriptionLabel;
    EditText linkInput;
    TextView linkLabel;
    Button reservationButton;
    TextView reservationLabel;
    Button saveButton;
    ProgressBar saveProgress;
    RelativeLayout deleteLayout;
    Button deleteButton;
    ProgressBar deleteProgress;
    TextView addPhotoLabel;
    CropView cropView;
    NestedScrollView scrollView;
    Button galleryButton;
    Button uploadButton;
    ProgressBar uploadProgress;
    /**
     * Shared helper for styling, localization, toasts, loading indicators and integer settings,
     * used by every part of the screen.
     */
    UiHelper helper = new UiHelper();
    /**
     * Empty string means the gift has no Firestore document yet. The save handler uses it to
     * choose between update and add, and the upload handler refuses to run while it is empty.
     */
    String giftId = "";
    /**
     * Photo reference handed to loadImageWithFallback; it stays "" for a new gift so that the
     * fallback image is shown.
     */
    String photo = "";
    /**
     * Zero means edit mode. Any other value is written as the "number" field of a new gift and is
     * incremented each time the form is reset for another gift.
     */
    int nextNumber = 0;
    /**
     * Starts at 0 for new gifts and comes from the intent in edit mode. The reservation button
     * only switches it between 0 and 2.
     */
    int reservation = 0;
    /**
     * Set to 1 once a gallery image has been placed in the crop view; an upload needs it to be 1.
     */
    int photoChanged = 0;
    /**
     * Becomes 1 after any user edit and returns to 0 after a successful save. While it is 1, the
     * back button shows the exit dialog instead of closing.
     */
    int hasChanges = 0;
    SharedPreferences prefs;
    /**
     * Read from the "profile" preferences with a default of "". It forms the event document id, so
     * "7" gives "event7", and the same id is used in every Firestore path and the Storage path.
     */
    String eventNumber;

    FirebaseFirestore database;
    FirebaseStorage storage;
    StorageReference storageReference;


    /**
     * initViews must run before anything else touches the views. The listeners it registers read
     * database and eventNumber only when they fire, which happens after both are assigned below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishlist_edit);
        initViews();

        // The preferences are private to the app; eventNumber is read once here and not refreshed
        // while the screen is open.
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        database = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null,
                "Edit", getBaseContext());

        // A missing extra falls back to 0, which means edit mode.
        nextNumber = getIntent().getIntExtra("nextNumber", 0);

        // In edit mode every field is filled from the intent extras, including the document id and
        // the photo reference.
        if (nextNumber == 0) {

            titleInput.setText(getIntent().getStringExtra("title"));
            descriptionInput.setText(getIntent().getStringExtra("description"));
            linkInput.setText(getIntent().getStringExtra("link"));
            // A reservation of 1 can only arrive here from the caller; updateReservationButton
            // then disables the toggle.
            reservation = getIntent().getIntExtra("reservation", 0);
            giftId = getIntent().getStringExtra("idString");
            photo = getIntent().getStringExtra("photo");

            // In edit mode the bottom button deletes, so it gets the red style and a localized
            // "delete" label.
            deleteButton.setText(helper.localize("ELIMINAR","DELETE", "EXCLUIR", getBaseContext()));
            helper.styleButtonWithColor(deleteButton, 251, 0, 73);

        } else {

            // In create mode the same bottom button becomes a green "new" button that resets the
            // form. Its layout stays hidden until the first successful save reveals it.
            navigationTitle.setText(helper.localize("NUEVO REGALO","NEW GIFT", "NOVO PRESENTE",
                    getBaseContext()));
            deleteButton.setText(helper.localize("NUEVO","NEW", "NOVO", getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            helper.styleButtonWithColor(deleteButton, 76, 218, 100);
            deleteLayout.setVisibility(View.GONE);
        }

        // For a new gift, photo is "", so the fallback resource name decides what the crop view
        // shows. In edit mode the photo passed by the caller is loaded.
        helper.loadImageWithFallback(photo, "emptygiftphoto", cropView, null,
                true, this);

        // The initial reservation value must be rendered after the extras are read, otherwise the
        // button would keep its layout text.
        updateReservationButton();

        helper.hideSystemUi(getWindow());
    }


    /**
     * Overwrites title, description, normalized link and reservation on the existing document and
     * leaves number and photo untouched. Firestore update fails when the document does not exist.
     * Both outcomes end the loading state that the save click started.
     */
    public void updateGift() {

        database.collection("events").document("event" + eventNumber)
                .collection("wishlist").document(giftId)
                .update(
                        "title", titleInput.getText().toString(),
                        "description", descriptionInput.getText().toString(),
                        "link", helper.normalizeUrl(linkInput.getText().toString()),
                        "reservation", reservation
                )
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);

                        helper.showSuccessToast("Has actualizado el regalo",
                                "You have updated the gift", "Você atualizou o presente",
                                getBaseContext());

                        // Only a successful write clears the unsaved flag. After a failure, the
                        // back button still warns.
                        hasChanges = 0;

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        helper.showErrorToast("Error al actualizar el regalo",
                                "Gift updating error", "Erro ao atualizar o presente",
                                getBaseContext());
                        AppLog.error(tag, "Error updating document", e);

                    }
                });

    }

    /**
     * Builds a complete gift map and lets Firestore add generate the document id. The photo is
     * stored as an empty string because the upload path needs this id first.
     */
    public void saveNewGift() {

        Map<String, Object> gift = new HashMap<>();
        gift.put("title", titleInput.getText().toString());
        gift.put("description", descriptionInput.getText().toString());
        gift.put("link", helper.normalizeUrl(linkInput.getText().toString()));
        // nextNumber is nonzero here, because this method is only reached while giftId is empty,
        // and in edit mode giftId comes from the intent.
        gift.put("number", nextNumber);
        gift.put("reservation", reservation);
        gift.put("photo", "");

        database.collection("events").document("event" + eventNumber)
                .collection("wishlist").add(gift)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference id) {

                        // Keeping the generated id changes the next save into updateGift and
                        // unlocks the upload button for this gift.
                        giftId = id.getId();

                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);

                        helper.showSuccessToast("Has guardado el regalo",
                                "You have saved the gift", "Você salvou o presente",
                                getBaseContext());

                        // Showing the layout exposes the green "new" button, so another gift can
                        // be started only after this one has been saved.
                        deleteLayout.setVisibility(View.VISIBLE);

                        hasChanges = 0;


                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // On failure giftId stays empty, so pressing save again retries the add
                        // rather than an update.
                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        helper.showErrorToast("Error al guardar el regalo",
                                "Gift saving error", "Erro ao salvar o presente", getBaseContext());
                        AppLog.error(tag, "Error adding document", e);

                    }
                });

    }

    /**
     * Binds every view, applies colors and fonts, registers all listeners and sets the localized
     * texts. The listeners capture the activity's fields and read them when they fire, not when
     * they are registered.
     */
    public void initViews() {

        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Unsaved edits trigger the helper's exit dialog; otherwise the activity closes at
               // once.
               if (hasChanges == 1) {

                   helper.showExitDialog(WishlistEdit.this);

               } else {

                   finish();

               }

            }
        });
        titleInput = findViewById(R.id.title);
        titleLabel = findViewById(R.id.titleTextView);
        descriptionInput = findViewById(R.id.description);
        descriptionLabel = findViewById(R.id.descriptionTitle);
        linkInput = findViewById(R.id.link);
        linkLabel = findViewById(R.id.linkTitle);
        reservationButton = findViewById(R.id.reservationButton);
        reservationLabel = findViewById(R.id.reservationTitle);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        deleteLayout = findViewById(R.id.deleteLayout);
        deleteButton = findViewById(R.id.deleteButton);
        deleteProgress = findViewById(R.id.deletePB);
        addPhotoLabel = findViewById(R.id.addPhotoTitle);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgress = findViewById(R.id.uploadPB);
        scrollView = findViewById(R.id.scrollView);


        // Each color is given as red, green and blue components; the same triples are passed later
        // to startLoading and finishLoading for the matching button.
        helper.styleButtonWithColor(saveButton, 76, 218, 100);
        helper.styleButtonWithColor(deleteButton, 251, 0, 73);
        helper.styleButtonWithColor(galleryButton, 0, 0, 0);
        helper.styleButtonWithColor(uploadButton, 76, 218, 100);


        helper.applyFont(titleInput,"demi", getBaseContext());
        helper.applyFont(titleLabel,"regular", getBaseContext());
        helper.applyFont(descriptionInput,"regular", getBaseContext());
        helper.applyFont(descriptionLabel, "regular", getBaseContext());
        helper.applyFont(linkInput, "bold", getBaseContext());
        helper.applyFont(linkLabel, "regular", getBaseContext());
        helper.applyFont(reservationButton, "bold", getBaseContext());
        helper.applyFont(reservationLabel, "regular", getBaseContext());
        helper.applyFont(addPhotoLabel, "regular", getBaseContext());
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        helper.applyFont(deleteButton, "bold", getBaseContext());
        helper.applyFont(galleryButton, "bold", getBaseContext());
        helper.applyFont(uploadButton, "bold", getBaseContext());


        // Keep the scroll view from stealing gestures while the image is being cropped
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves the event unconsumed, so the crop view still receives it
                // and can pan and zoom.
                scrollView.requestDisallowInterceptTouchEvent(true);

                return false;

            }
        });


        // onTextChanged turns the label back to gray, which clears the error color that save
        // validation may have set. afterTextChanged marks changes only while the field has focus,
        // so text set in code while the field is unfocused does not count as an edit.
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                helper.setGrayTextColor(titleLabel);

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (titleInput.hasFocus()) {

                    hasChanges = 1;

                }

            }
        });

        // Same pattern as the title watcher: the label is reset to gray and the change flag is set
        // only for focused edits.
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                helper.setGrayTextColor(descriptionLabel);

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (descriptionInput.hasFocus()) {

                    hasChanges = 1;

                }


            }
        });

        // The link field has no label color reset because save validation never marks it in the
        // error color; only the change flag is tracked.
        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (linkInput.hasFocus()) {

                    hasChanges = 1;

                }


            }
        });

        // Any value other than 2 becomes 2, and 2 becomes 0. The value 1 is never produced here,
        // and while it holds, updateReservationButton keeps the button disabled.
        reservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (reservation == 2) {

                    reservation = 0;
                    hasChanges = 1;

                } else {

                    reservation = 2;
                    hasChanges = 1;
                }

                updateReservationButton();

            }
        });

        // Title and description are both required, and the link is optional. When both are empty,
        // the description is focused first and the title second, so the title ends up focused and
        // both labels show the error color.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (titleInput.getText().length() > 0) {

                    if (descriptionInput.getText().length() > 0) {

                        // The loading state starts only after validation passes. Each Firestore
                        // callback in updateGift and saveNewGift ends it.
                        helper.startLoading(saveButton, saveProgress, 76, 218, 100);

                        // A set giftId means the document exists, either from the intent in edit
                        // mode or from an earlier successful add.
                        if (giftId.length() > 0) {

                            updateGift();

                        } else {

                            saveNewGift();

                        }

                    } else {

                        descriptionInput.requestFocus();
                        helper.setErrorTextColor(descriptionLabel);

                    }

                } else {

                    if (descriptionInput.getText().length() == 0) {

                        descriptionInput.requestFocus();
                        helper.setErrorTextColor(descriptionLabel);

                    }

                    titleInput.requestFocus();
                    helper.setErrorTextColor(titleLabel);

                }

                // The appAction counter is incremented on every tap, whether validation passes or
                // not. For example, a stored value of 3 becomes 4.
                helper.saveInt("appAction", helper.getIntSetting("appAction",
                        getBaseContext()) + 1, getBaseContext());

            }
        });

        // The branch depends on nextNumber, not on giftId. In create mode this button resets the
        // form even after the gift has been saved, while in edit mode it asks before deleting the
        // document.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nextNumber == 0) {

                    // The dialog has one action button, and the cancel text is supplied
                    // separately, so index 0 is the only choice that deletes.
                    ArrayList<String> buttons = new ArrayList<>();
                    buttons.add(helper.localize("Eliminar","Delete", "Excluir", getBaseContext()));
                    new AlertDialogBuilder(WishlistEdit.this, buttons)
                            .setTitle(helper.localize("Eliminar regalo\n\n¿Estás segura de que quieres eliminar este regalo?",
                                    "Delete gift\n\nAre you sure you want to delete this gift?",
                                    "Excluir o presente\n\nTem certeza de que deseja excluir este presente?",
                                    getBaseContext()))
                            .setCancelText(helper.localize("Cancelar","Cancel", "Cancelar", getBaseContext()))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String buttonText, int buttonIndex) {

                                    if (buttonIndex == 0) {

                                        // The delete uses the current giftId. In edit mode this is
                                        // the id from the intent.
                                        helper.startLoading(deleteButton, deleteProgress, 251, 0, 73);

                                        database.collection("events").
                                                document("event" + eventNumber)
                                                .collection("wishlist")
                                                .document(giftId).delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {

                                                        helper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);

                                                        helper.showSuccessToast("Has eliminado el regalo",
                                                                "You have deleted the gift", "Você excluiu o presente",
                                                                getBaseContext());

                                                        // The integer setting giftDeleted is set to 1 before
                                                        // the activity closes, so it is stored before the
                                                        // activity finishes.
                                                        helper.saveInt("giftDeleted", 1, getBaseContext());

                                                        finish();

                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {

                                                        // On failure the screen stays open with the gift
                                                        // still loaded, so the user can try again.
                                                        helper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                        helper.showErrorToast("Error al eliminar el regalo",
                                                                "Gift deleting error",
                                                                "Erro ao excluir o presente",
                                                                getBaseContext());
                                                        AppLog.error(tag, "Error updating document", e);

                                                    }
                                                });

                                    }

                                }
                            });

                } else {


                    // Each reset moves to the next position. For example, after saving gift number
                    // 5, the next new gift is stored with number 6.
                    nextNumber = nextNumber + 1;
                    titleInput.setText("");
                    descriptionInput.setText("");
                    linkInput.setText("");
                    reservation = 0;
                    updateReservationButton();
                    // Clearing giftId makes the next save add a new document, and it blocks
                    // uploads until that save succeeds.
                    giftId = "";
                    photo = "";
                    // Clearing the flag makes upload ask for a new image instead of reusing the
                    // one left in the crop view.
                    photoChanged = 0;
                    helper.loadImageWithFallback(photo, "emptygiftphoto", cropView, null,
                            true, WishlistEdit.this);
                    // The "new" button hides again until the fresh gift has been saved.
                    deleteLayout.setVisibility(View.GONE);

                }


            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker result comes back to onActivityResult under request code 1, which
                // that method does not check.
                final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 1);

            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uploading needs an existing document, because the storage path and the Firestore
                // write both use its id.
                if (giftId.length() > 0) {

                    // crop() is called here as a check and again when compressing. Both calls read
                    // the crop view's current state, and the upload uses the second result.
                    if (cropView.crop() != null && photoChanged == 1) {

                        helper.startLoading(uploadButton, uploadProgress, 76, 218, 100);

                        // The id is copied into a final local, so the callbacks write the URL to
                        // the gift the upload began with, even if giftId changes (for example
                        // through the "new" button) before they run.
                        final String uploadGiftId = giftId;
                        // With eventNumber "7" and id "abc" the path is
                        // "/events/event7/gifts/abc". A second upload for the same gift overwrites
                        // the same storage object.
                        String pathString = "/events/event" + eventNumber + "/gifts/" + uploadGiftId;
                        final StorageReference ref = storageReference.child(pathString);

                        // Write the cropped image to a local file before uploading it
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // The file lives in the app's private "imageDir" directory under a fixed
                        // name, so each upload overwrites the previous temporary image.
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File profile = new File(directory, "profile.jpg");

                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(profile);
                            // JPEG at quality 50. saved is true only when compress reports success
                            // and the stream then closes without error.
                            saved = cropView.crop().compress(Bitmap.CompressFormat.JPEG, 50, fos);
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
                        // If the file could not be written, the loading state is ended here,
                        // because no upload callback will run to end it.
                        if (!saved) {
                            helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                            helper.showImageUploadError(getBaseContext());
                            return;
                        }

                        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                        // Explicit metadata sets the stored object's content type instead of
                        // leaving it to inference.
                        metadataBuilder.setContentType("image/jpg");
                        StorageMetadata metadata = metadataBuilder.build();

                        Uri file = Uri.fromFile(new File(profile.getAbsolutePath()));
                        UploadTask uploadTask = ref.putFile(file, metadata);

                        // The continuation turns a finished upload into a request for its download
                        // URL. Rethrowing the upload's exception makes a failed upload reach the
                        // else branch of the completion listener below.
                        Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (task.isSuccessful()) {

                                    return ref.getDownloadUrl();

                                } else {

                                    throw task.getException();

                                }
                            }
                        });

                        urlTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {

                                // A successful result holds the public download URL, which is then
                                // stored on the gift.
                                if (task.isSuccessful()) {

                                    AppLog.debug(tag, "metadata: " + String.valueOf(task.getResult()));

                                    Map<String, Object> data = new HashMap<>();
                                    // A merge writes only the photo field and keeps title,
                                    // description, link, number and reservation as they are.
                                    data.put("photo", task.getResult().toString() );

                                    database.collection("events")
                                            .document("event" + eventNumber)
                                            .collection("wishlist")
                                            .document(uploadGiftId).set(data, SetOptions.merge())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {

                                                    // The loading state ends only after the Firestore
                                                    // write finishes, so the spinner covers upload, URL
                                                    // lookup and document update.
                                                    helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                                    helper.showImageUploaded(getBaseContext());

                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {

                                                    helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                                    helper.showErrorToast("Error al actualizar el regalo",
                                                            "Gift updating error",
                                                            "Erro ao atualizar o presente",
                                                            getBaseContext());
                                                    AppLog.error(tag, "Error updating document", e);

                                                }
                                            });

                                } else {

                                    // This branch covers a failure in either the upload itself or
                                    // the download URL lookup.
                                    helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                    helper.showImageUploadError(getBaseContext());
                                    AppLog.error(tag, "Error updating document", task.getException());

                                }

                            }
                        });

                    } else {

                        // Reached when no image was picked since the last reset, or when crop()
                        // returns null.
                        helper.showSelectImageHint(getBaseContext());

                    }

                } else {

                    // Shown while giftId is empty, which means the gift must be saved successfully
                    // before its image can be uploaded.
                    helper.showWarningToast("Guarda el regalo antes de subir la imagen",
                            "Save the gift before uploading the image",
                            "Salve o presente antes de carregar a imagem",
                            getBaseContext());

                }

            }
        });


        // localize takes the Spanish, English and Portuguese texts in that order, plus a context,
        // as every call in this activity does.
        titleInput.setHint(helper.localize("Nombre de regalo",
                "Gift title", "Nome do presente", getBaseContext()));
        titleLabel.setText(helper.localize("Indica el nombre corto del regalo (campo obligatorio)",
                "Specify the short title of the gift (required field)",
                "Especifique o nome curto do presente (campo obrigatório)",
                getBaseContext()));
        descriptionInput.setHint(helper.localize("Descripción","Description", "Descrição", getBaseContext()));
        descriptionLabel.setText(helper.localize("Describe el regalo y explica por qué te gustaría recibirlo (campo obligatorio)",
                "Describe the gift and tell why you would like to receive it (required field)",
                "Descreva o presente e diga por que você gostaria de recebê-lo (campo obrigatório)",
                getBaseContext()));
        linkInput.setHint(helper.localize("Link de compra","Buy link", "Link para compra", getBaseContext()));
        linkLabel.setText(helper.localize("Añade el enlace de la tienda online donde se puede comprar este regalo",
                "Add a link to the store, where this gift can be bought",
                "Adicione um link da loja onde será possível comprar este presente",
                getBaseContext()));
        reservationLabel.setText(helper.localize("Puedes activar la Reserva para este regalo, para que solo un " +
                        "invitado pueda reservarlo. De otra manera más de un invitado podrá decidir regalártelo. " +
                        "Te recomendamos apagar la Reserva para los regalos que deseas recibir en mucha cantidad.",
                "You can enable Reserve for this gift so that only one guest can reserve it. " +
                        "Otherwise, several guests may decide to buy it. We advise you to disable Reserve," +
                        " if you would like to get many identical gifts.",
                "Você pode ativar a Reserva para esse presente, para que apenas um convidado " +
                        "possa reservá-lo. Senão vários convidados podem decidir comprá-lo. Aconselhamos " +
                        "a desabilitar a Reserva para aqueles presentes que você gostaria de receber repetido.",
                getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR","SAVE", "SALVAR", getBaseContext()));
        addPhotoLabel.setText(helper.localize("Añade la imagen del regalo para que los invitados puedan encontrarlo " +
                        "fácilmente y comprar lo correcto",
                "Add a gift image to make it easier for guests to find and buy the right one",
                "Adicione a imagem de presente para os convidados possam encontrar e comprar " +
                        "com mais facilidade o presente certo",
                getBaseContext()));
        galleryButton.setText(helper.localize("GALERÍA","GALLERY", "GALERIA", getBaseContext()));
        uploadButton.setText(helper.localize("SUBIR","UPLOAD", "UPLOAD", getBaseContext()));

    }

    // reservation: 0 = enabled, 1 = already reserved by a guest, 2 = disabled
    public void updateReservationButton() {

        // Only 0, 1 and 2 change the button; any other value leaves it as it was. State 1 disables
        // the button, which is why the click handler never sees it.
        if (reservation == 2) {

            reservationButton.setText(helper.localize("Reserva desactivada",
                    "Reservation disabled", "Reserva desativada", getBaseContext()));
            reservationButton.setTextColor(Color.argb(255, 170, 170, 170));
            reservationButton.setEnabled(true);

        } else if (reservation == 0) {

            reservationButton.setText(helper.localize("Reserva activada",
                    "Reservation enabled", "Reserva ativada", getBaseContext()));
            reservationButton.setTextColor(Color.argb(255, 76, 218, 100));
            reservationButton.setEnabled(true);

        } else if (reservation == 1) {

            reservationButton.setText(helper.localize("Ya está reservado",
                    "Already reserved", "Já está reservado", getBaseContext()));
            reservationButton.setTextColor(Color.argb(255, 251, 0, 73));
            reservationButton.setEnabled(false);

        }

    }


    /**
     * Any result with RESULT_OK is taken as a picked image, whatever the request code. Setting
     * photoChanged before the bitmap is shown enables the next upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {

        if (resultCode != RESULT_OK) {
            return;
        }
        // The bitmap is decoded by BitmapUtils from the returned intent and replaces whatever the
        // crop view showed, including the fallback image.
        Bitmap bitmap = BitmapUtils.getBitmapFromResult(this, resultCode, results);
        photoChanged = 1;
        cropView.setImageBitmap(bitmap);

    }

}
