/*
 * Lets a user edit the "about" section of an event stored in Firestore under
 * events/event<id>/about: two titles, a required main text, a likes toggle and a cropped photo.
 * onCreate binds the views, reads the event number from the "profile" preferences and starts a
 * snapshot listener. That listener fills the form and records documentId, the single piece of
 * state that decides whether saving creates or updates a document and whether a photo upload is
 * allowed. Saving writes the text fields. Uploading compresses the crop to a local JPEG, puts it
 * in Firebase Storage, then merges its download URL into the same document. The hasUnsavedChanges
 * flag, set by edits and cleared by loads and saves, decides whether the back button asks before
 * leaving.
 */
package com.mivedor.quinceanera.About;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.mivedor.quinceanera.Other.BitmapUtils;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Single screen that holds all form state in plain int flags and strings; the Firestore and
 * Storage handles are assigned in onCreate after bindViews, which works because the click handlers
 * that use them only run once onCreate has returned.
 */
public class AboutEdit extends AppCompatActivity {

    String logTag = "AboutEdit";

    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    EditText firstTitleInput;
    TextView firstTitleLabel, secondTitleLabel;
    EditText secondTitleInput;

    EditText aboutTextInput;
    TextView aboutTextLabel;

    Button likesButton;
    TextView likesTitle;

    Button saveButton;
    ProgressBar saveProgress;

    TextView addPhotoTitle;
    CropView cropView;
    Button galleryButton;
    Button uploadButton;
    ProgressBar uploadProgress;

    NestedScrollView scrollView;

    FirebaseFirestore firestore;
    FirebaseStorage firebaseStorage;
    StorageReference storageReference;
    SharedPreferences prefs;
    String eventId;

    /**
     * Shared helper used for styling, localization, loading spinners, toasts and stored settings;
     * every call below goes through this one instance.
     */
    UiHelper h = new UiHelper();

    /**
     * All three are 0/1 flags. likeState is 1 when likes are disabled and 0 when enabled, matching
     * updateLikeButton. photoChanged becomes 1 once a gallery image reaches the crop view and is
     * never reset here. hasUnsavedChanges gates the exit dialog.
     */
    int likeState = 0, photoChanged = 0, hasUnsavedChanges = 0;
    /**
     * Shared by both title inputs; it marks the form dirty on every change, including text set by
     * the snapshot listener, which is why the listener clears the flag afterwards.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            hasUnsavedChanges = 1;
        }
    };

    /**
     * An empty documentId means no about document has been seen yet: saving then creates one, and
     * photo upload is refused. photoUrl holds the launching intent's "photo" extra.
     */
    String documentId = "", photoUrl;

    /**
     * Kept so onDestroy can detach the Firestore listener.
     */
    private ListenerRegistration aboutListener;

    /**
     * Adds a new about document with a Firestore-generated ID, starting with an empty photo and
     * zero likes. It does not set documentId itself; the new document has type "she", so the
     * snapshot listener from onCreate receives it and records its ID, and later saves then go
     * through updateAbout.
     */
    public void createAbout() {
        Map<String, Object> about = new HashMap<>();
        about.put("firstTitle", firstTitleInput.getText().toString());
        about.put("secondTitle", secondTitleInput.getText().toString());
        about.put("text", aboutTextInput.getText().toString());
        about.put("likeState", likeState);
        about.put("type", "she");
        about.put("photo", "");
        about.put("likes", 0);

        // Add a new document with a generated ID
        firestore.collection("events").document("event" + eventId).collection("about").add(about)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // The spinner is stopped on both success and failure so the save button
                        // becomes usable again either way.
                        h.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        h.showSaved(getBaseContext());
                        // Cleared only on success, so a failed write still triggers the exit
                        // dialog.
                        hasUnsavedChanges = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        h.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        h.showSaveError(getBaseContext());
                        AppLog.error(logTag, "Error adding document", e);
                    }
                });
    }

    /**
     * Maps likeState to the button label and color: 1 shows the disabled text in gray, 0 shows the
     * enabled text in red. Any other value leaves the button as it is.
     */
    public void updateLikeButton(int state) {
        if (state == 1) {
            likesButton.setText(h.localize("\"Me gusta\" desactivado", "Likes disabled",
                    "Curtidas desativadas", getBaseContext()));
            likesButton.setTextColor(Color.argb(255, 170, 170, 170));
        } else if (state == 0) {
            likesButton.setText(h.localize("\"Me gusta\" activado", "Likes enabled",
                    "Curtidas ativadas", getBaseContext()));
            likesButton.setTextColor(Color.argb(255, 251, 0, 73));
        }
    }

    /**
     * Finds every view, styles and localizes it, and wires all click and text listeners. It must
     * run after setContentView and before anything in onCreate touches these fields.
     */
    public void bindViews() {
        // Loading views
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With pending edits the helper's exit dialog is shown instead of closing
                // directly; a clean form finishes right away.
                if (hasUnsavedChanges == 1) {
                    h.showExitDialog(AboutEdit.this);
                } else {
                    AboutEdit.this.finish();
                }
            }
        });

        firstTitleInput = findViewById(R.id.firstTitle);
        firstTitleLabel = findViewById(R.id.firstTitleLabel);
        secondTitleInput = findViewById(R.id.secondTitle);
        secondTitleLabel = findViewById(R.id.secondTitleLabel);

        aboutTextInput = findViewById(R.id.aboutText);
        aboutTextLabel = findViewById(R.id.aboutTextLabel);

        likesButton = findViewById(R.id.likesButton);
        likesTitle = findViewById(R.id.likesTitle);

        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);

        addPhotoTitle = findViewById(R.id.addPhotoTitle);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgress = findViewById(R.id.uploadPB);

        scrollView = findViewById(R.id.scrollView);

        // UI styling
        h.styleButtonWithColor(saveButton, 76, 218, 100);
        h.styleButtonWithColor(galleryButton, 0, 0, 0);
        h.styleButtonWithColor(uploadButton, 76, 218, 100);

        // The font name strings are handed to UiHelper unchanged; "demi" is used for the title
        // inputs and header, "bold" for buttons, "regular" for labels.
        h.applyFont(firstTitleInput, "demi", getBaseContext());
        h.applyFont(firstTitleLabel, "regular", getBaseContext());
        h.applyFont(secondTitleInput, "demi", getBaseContext());
        h.applyFont(secondTitleLabel, "regular", getBaseContext());
        h.applyFont(aboutTextInput, "regular", getBaseContext());
        h.applyFont(aboutTextLabel, "regular", getBaseContext());
        h.applyFont(likesButton, "bold", getBaseContext());
        h.applyFont(likesTitle, "regular", getBaseContext());
        h.applyFont(addPhotoTitle, "regular", getBaseContext());

        h.applyFont(navigationTitle, "demi", getBaseContext());
        h.applyFont(saveButton, "bold", getBaseContext());
        h.applyFont(galleryButton, "bold", getBaseContext());
        h.applyFont(uploadButton, "bold", getBaseContext());

        // Keep the scroll view from taking over gestures on the crop view
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                //false because we did not handle this touch event and we expect others to process it
                return false;
            }
        });

        // Internalizing hints
        firstTitleInput.setHint(h.localize("Título","First title",
                "Título", getBaseContext()));
        firstTitleLabel.setText(h.localize("Indica el título principal en la foto",
                "Specify the first title on the photo", "Especifique o título principal na foto",
                getBaseContext()));

        secondTitleInput.setHint(h.localize("Segundo título","Second title",
                "Segundo título", getBaseContext()));
        secondTitleLabel.setText(h.localize("Indica el segundo título",
                "Specify the second title", "Especifique o segundo título",
                getBaseContext()));

        aboutTextInput.setHint(h.localize("Texto","Text",
                "Texto", getBaseContext()));
        aboutTextLabel.setText(h.localize("Indica el texto principal. Puedes saludar a tus " +
                        "invitados, contar algo sobre ti y sobre qué significa este evento para ti." +
                        " (campo obligatorio)",
                "Specify the main text. You can tell about yourself and what this event " +
                        "means to you, as well as welcome guests. (required field)",
                "Especifique o texto principal. Você pode falar sobre si mesma e o que esse " +
                        "evento significa para você, e também saudar os convidados. (campo obrigatório)",
                getBaseContext()));

        likesTitle.setText(h.localize("Puedes mostrar u ocultar el botón \"Me gusta\" " +
                        "para tus invitados",
                "You can show or hide the Like button for guests",
                "Você pode mostrar ou ocultar o botão Curtir aos convidados", getBaseContext()));

        saveButton.setText(h.localize("GUARDAR", "SAVE", "SALVAR",
                getBaseContext()));

        addPhotoTitle.setText(h.localize("Sube la foto de esta sección",
                "Upload a photo for this section", "Carregue foto para esta seção", getBaseContext()));

        galleryButton.setText(h.localize("GALERÍA", "GALLERY", "GALERIA", getBaseContext()));

        uploadButton.setText(h.localize("SUBIR", "UPLOAD", "UPLOAD", getBaseContext()));

        // Functionality
        aboutTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only user typing counts, since the field has focus then. When the listener fills
                // the text programmatically, focus is usually elsewhere, so the form is not marked
                // dirty and the label is left alone.
                if (aboutTextInput.hasFocus()) {
                    // Resets the label from the error color set by a rejected save once the user
                    // starts typing again.
                    h.setGrayTextColor(aboutTextLabel);
                    hasUnsavedChanges = 1;
                }
            }
        });

        firstTitleInput.addTextChangedListener(textWatcher);
        secondTitleInput.addTextChangedListener(textWatcher);

        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 1 and 0 on each tap; the choice is only stored when the form is
                // saved.
                if (likeState == 1) { likeState = 0; } else { likeState = 1; }
                updateLikeButton(likeState);
                hasUnsavedChanges = 1;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main text is the only required field. An empty value cancels the save, moves
                // focus to the field and shows its label in the error color.
                if (aboutTextInput.length() > 0) {
                    h.startLoading(saveButton, saveProgress, 76, 218, 100);

                    // Chooses update or create by documentId, which only the snapshot listener
                    // fills in.
                    if (documentId.length() > 0) {
                        updateAbout();
                    } else {
                        createAbout();
                    }

                    // Increments the stored "appAction" counter by one for every accepted save
                    // click, before the asynchronous write has finished and whether or not it
                    // later succeeds.
                    h.saveInt("appAction", (h.getIntSetting("appAction",
                            getBaseContext()) + 1), getBaseContext());
                } else {
                    aboutTextInput.requestFocus();
                    h.setErrorTextColor(aboutTextLabel);
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent picImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.
                        EXTERNAL_CONTENT_URI);
                // Request code 1 is the only one used; onActivityResult does not check it.
                startActivityForResult(picImageIntent, 1);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A photo can only be attached to an existing document, because the URL is merged
                // into documentId, so the text must be saved first; otherwise the helper shows an
                // upload hint.
                if (documentId.length() > 0) {
                    // Needs both a crop result and an image picked from the gallery in this
                    // session. An image loaded from photoUrl alone leaves photoChanged at 0, so it
                    // is never re-uploaded.
                    if (cropView.crop() != null && photoChanged == 1) {
                        h.startLoading(uploadButton, uploadProgress,
                                76, 218, 100);

                        // One fixed storage object per event, so each upload replaces the previous
                        // about photo at the same path.
                        String imageDirectory = "/events/event" + eventId + "/" + "about";
                        final StorageReference picReference = storageReference.child(imageDirectory);

                        // Save photo as a file locally to get a file online
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        // The same private file is overwritten on every upload; it only exists to
                        // give putFile a file URI.
                        File file = new File(directory, "profile" + ".jpg");
                        FileOutputStream out = null;
                        boolean saved = false;

                        try {
                            out = new FileOutputStream(file);
                            // Crops again and compresses the result at JPEG quality 70; compress
                            // reports false if encoding fails.
                            saved = cropView.crop().compress(Bitmap.CompressFormat.JPEG, 70, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed close may leave a partial file, so it counts as a
                                // failed save as well.
                                saved = false;
                            }
                        }
                        // On any local write failure the spinner is stopped and an error is shown
                        // before anything is sent to Storage.
                        if (!saved) {
                            h.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                            h.showPhotoUploadError(getBaseContext());
                            return;
                        }

                        // Upload the image
                        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                        metadataBuilder.setContentType("image/jpg");
                        StorageMetadata metadata = metadataBuilder.build();

                        picReference.putFile(Uri.fromFile(new File(file.getAbsolutePath())),
                                metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot,
                                Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task)
                                    throws Exception {
                                // Chains the download URL request onto a finished upload;
                                // rethrowing the upload's exception makes the combined task fail,
                                // so onComplete sees one success-or-failure result for both steps.
                                if (task.isSuccessful())
                                    return picReference.getDownloadUrl();
                                throw task.getException();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> task) {
                                // Success here means both the upload and the URL lookup succeeded.
                                if (task.isSuccessful()) {
                                    Map<String, Object> invite = new HashMap<>();
                                    // Only the photo field is written, and merge keeps the
                                    // document's titles, text, likeState and likes as they are.
                                    invite.put("photo", task.getResult().toString());

                                    firestore.collection("events").document("event" + eventId).collection("about").
                                            document(documentId).set(invite, SetOptions.merge())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            h.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                            h.showPhotoUploaded(getBaseContext());
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            h.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                            h.showSaveError(getBaseContext());
                                            AppLog.error(logTag, "Error updating document", e);
                                        }
                                    });
                                } else {
                                    // Covers a failed upload and a failed URL lookup alike, since
                                    // both arrive as a failed task.
                                    h.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                    h.showPhotoUploadError(getBaseContext());
                                    AppLog.error(logTag, "Error updating document", task.getException());
                                }
                            }
                        });
                    } else {
                        h.showSelectPhotoHint(getBaseContext());
                    }
                } else {
                    h.showPhotoUploadHint(getBaseContext());
                }
            }
        });
    }

    /**
     * Writes the four editable fields into the known document. update fails rather than creating
     * anything if the document no longer exists, and photo, likes and type are never touched here.
     */
    public void updateAbout() {
        firestore.collection("events").document("event" + eventId).collection("about").document(documentId)
                .update("firstTitle", firstTitleInput.getText().toString(),
                        "secondTitle", secondTitleInput.getText().toString(),
                        "text", aboutTextInput.getText().toString(),
                        "likeState", likeState)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(@NonNull Void avoid) {
                        h.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        h.showUpdated(getBaseContext());
                        // Only a confirmed write clears the dirty flag; on failure the exit dialog
                        // still protects the edits.
                        hasUnsavedChanges = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        h.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        h.showUpdateError(getBaseContext());
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }

    /**
     * The gallery pick with request code 1 is the only activity started for a result here. A
     * picked image is passed to the crop view, and photoChanged is set so the upload button accepts
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Transfer photo to crop view
        Bitmap bitmap = BitmapUtils.getBitmapFromResult(this, resultCode, data);
        // A cancelled pick (no bitmap) keeps the screen as it was.
        if (bitmap == null) return;
        photoChanged = 1;
        cropView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before bindViews so findViewById returns the views.
        setContentView(R.layout.about_edit);

        bindViews();

        // Connect to Firestore and get document(s)
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        // Defaults to an empty string when no event number is stored, giving the document path
        // "event" with no suffix.
        eventId = prefs.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();

        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();

        // Setup UI
        h.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        photoUrl = getIntent().getStringExtra("photo");
        // Passes the intent's photo URL to the helper with a named fallback, so the crop view
        // shows the current photo before any gallery pick.
        h.loadImageWithFallback(photoUrl, "emptyshephoto", cropView, null, true, this);

        // Start listening for data
        aboutListener = firestore.collection("events").document("event" + eventId).collection("about")
                .whereEqualTo("type", "she")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value,
                                        @Nullable FirebaseFirestoreException e) {
                        // On a listener error nothing in the form is changed; the error is only
                        // logged.
                        if (e != null) {
                            AppLog.error(logTag, "Listen failed.", e);
                            return;
                        }

                        // Each matching document overwrites the form, so with several matches the
                        // fields and documentId come from the last one iterated. An empty result
                        // leaves documentId empty, so the next save creates a document.
                        for (QueryDocumentSnapshot doc : value) {
                            DocumentSnapshot document = doc;
                            documentId = doc.getId();
                            firstTitleInput.setText(document.get("firstTitle").toString());
                            secondTitleInput.setText(document.get("secondTitle").toString());
                            likeState = document.getLong("likeState").intValue();
                            updateLikeButton(likeState);
                            aboutTextInput.setText(document.get("text").toString());

                            // Runs after the setText calls because the title watcher has just set
                            // the flag while the fields were filled; loaded data counts as saved.
                            hasUnsavedChanges = 0;
                        }
                    }
                });

        // Shows the default state (0, likes enabled) until the first snapshot arrives and calls
        // updateLikeButton again.
        updateLikeButton(likeState);

        h.hideSystemUi(getWindow());
        // Keeps the soft keyboard hidden on entry even though editable fields are on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops snapshot callbacks from writing into the views of a
        // destroyed activity; the null check and reset keep a second call harmless.
        if (aboutListener != null) {
            aboutListener.remove();
            aboutListener = null;
        }
        super.onDestroy();
    }
}
