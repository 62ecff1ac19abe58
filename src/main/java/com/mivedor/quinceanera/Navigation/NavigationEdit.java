/*
 * Runs the screen that creates or edits one navigation place of an event, stored in Firestore
 * under events/event<eventNumber>/navigation. onCreate binds the views, reads the event number
 * from the "profile" preferences and picks a mode from the "nextNumber" extra: a non-zero value
 * starts a blank new place, and zero fills the form from intent extras. The save button checks the
 * form, then adds a document or updates the one named by placeId. The map and gallery buttons
 * start activities whose results onActivityResult turns into coordinates or a crop image. The
 * upload button compresses the cropped bitmap to a private file, sends it to Firebase Storage and
 * merges the download URL into the place document.
 */
package com.mivedor.quinceanera.Navigation;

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

/**
* Class for navigation edit window management
*/
public class NavigationEdit extends AppCompatActivity {

    /**
     * Tag passed to every AppLog call in this activity.
     */
    String logTag = "NavigationEdit";

    // external resourses
    UiHelper helper = new UiHelper();

    // UI views
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    EditText titleInput;
    TextView titleLabel;
    EditText addressInput;
    TextView addressLabel;
    EditText timeInput;
    TextView timeLabel;
    Button mapButton;
    TextView mapLabel;
    Button uberButton;
    TextView uberLabel;
    Button saveButton;
    ProgressBar saveProgress;
    RelativeLayout deleteLayout;
    Button deleteButton;
    ProgressBar deleteProgress;
    TextView uploadPhotoLabel;
    CropView cropView;
    Button galleryButton;
    Button uploadButton;
    ProgressBar uploadProgress;
    NestedScrollView scrollView;

    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageRef;

    SharedPreferences prefs;
    String eventNumber;

    /**
     * An empty string means the place is not stored yet. It is filled by the success callback of
     * saveNewPlace or by the "idString" extra, and both the save and upload buttons branch on its
     * length.
     */
    String placeId = "";
    /**
     * Set only in edit mode from the "photo" extra. onCreate passes it to loadImageWithFallback
     * together with the "emptynavigationphoto" fallback name.
     */
    String photoUrl = "";
    /**
     * Zero doubles as "no location chosen": the save check rejects latitude == 0, and the map
     * result and intent extras both default to 0.
     */
    float latitude = 0;
    float longitude = 0;
    /**
     * 0/1 flag toggled by uberButton and written as the "uber" field; updateUberButton shows it.
     */
    int uberEnabled = 0;
    /**
     * Comes from the "nextNumber" extra. A non-zero value puts the screen in new-place mode, is
     * stored as "number" in each added document, and goes up by one each time the NEW button
     * clears the form.
     */
    int placeNumber = 0;
    /**
     * Set to 1 by onActivityResult once an image is put into cropView. The upload button requires
     * it to be 1.
     */
    int photoSelected = 0;

    /**
     * 1 after any user edit, so the back button shows the exit dialog instead of closing. It is
     * reset to 0 only after a successful add or update.
     */
    int unsavedChanges = 0;

    /**
     * Method for adding new place to the database
     */
    public void saveNewPlace() {

        // preparing data to save
        Map<String, Object> data = new HashMap<>();
        // Builds the full document from the current form. "photo" starts empty and is filled later
        // by the upload button's merge write.
        data.put("title", titleInput.getText().toString());
        data.put("address", addressInput.getText().toString());
        data.put("time", timeInput.getText().toString());
        data.put("uber", uberEnabled);
        data.put("latitude", latitude);
        data.put("longitude", longitude);
        data.put("photo", "");
        data.put("number", placeNumber);

        // adding new place to database
        firestore.collection("events")
                .document("event"+eventNumber)
                .collection("navigation")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Keeping the generated id makes the next save go to updatePlace instead
                        // of adding a duplicate, and it unlocks photo upload.
                        placeId = documentReference.getId();
                        // Stops the spinner started by the save click, using the same green as
                        // startLoading.
                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        helper.showSuccessToast("Has guardado el lugar", "You have saved the place", "Você salvou o local", getBaseContext());
                        // The delete row appears only once the place exists in the database.
                        deleteLayout.setVisibility(View.VISIBLE);
                        unsavedChanges = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        helper.showErrorToast("Error al guardar el lugar", "Place saving error", "Erro ao salvar o local", getBaseContext());
                        AppLog.error(logTag, "Error adding document", e);
                    }
                });

    } // saveNewPlace

    /**
     * Method for updating Uber button text and color
     */
    public void updateUberButton () {

        // Black text shows the enabled state and gray (170) the disabled one. onCreate, the Uber
        // toggle and the NEW-button reset all call this so the label matches uberEnabled.
        if (uberEnabled == 1) {
            uberButton.setText(helper.localize("Uber activado", "Uber enabled", "Uber ativado", getBaseContext()));
            uberButton.setTextColor(Color.argb(255, 0, 0, 0));
        } else {
            uberButton.setText(helper.localize("Uber desactivado", "Uber disabled", "Uber desativado", getBaseContext()));
            uberButton.setTextColor(Color.argb(255, 170, 170, 170));
        }

    } // updateUberButton

    /**
     * Method to bind ui views
     */
    public void bindViews() {

        // binding ui views
        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        // Back asks for confirmation only while unsavedChanges is 1; otherwise the activity simply
        // finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(unsavedChanges == 1) {
                    helper.showExitDialog(NavigationEdit.this);
                } else {
                    finish();
                }
            }
        });
        titleInput = (EditText) findViewById(R.id.firstTitle);
        titleLabel = (TextView) findViewById(R.id.firstTitleLabel);
        addressInput = (EditText) findViewById(R.id.address);
        addressLabel = (TextView) findViewById(R.id.addressTitle);
        mapButton = (Button) findViewById(R.id.mapButton);
        mapLabel = (TextView) findViewById(R.id.mapTitle);
        timeInput = (EditText) findViewById(R.id.time);
        timeLabel = (TextView) findViewById(R.id.timeTitle);
        uberButton = (Button) findViewById(R.id.uberButton);
        uberLabel = (TextView) findViewById(R.id.uberTitle);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveProgress = (ProgressBar) findViewById(R.id.savePB);
        deleteLayout = (RelativeLayout) findViewById(R.id.deleteLayout);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteProgress = (ProgressBar) findViewById(R.id.deletePB);
        uploadPhotoLabel = (TextView) findViewById(R.id.uploadPhotoTitle);
        cropView = (CropView) findViewById(R.id.crop_view);
        galleryButton = (Button) findViewById(R.id.galleryButton);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadProgress = (ProgressBar) findViewById(R.id.uploadPB);

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        // setting button colors and fonts
        helper.styleButtonWithColor(saveButton, 76, 218, 100);
        // The save and upload buttons share the green (76, 218, 100) that startLoading and
        // finishLoading later reuse for them.
        helper.styleButtonWithColor(galleryButton, 0, 0, 0);
        helper.styleButtonWithColor(uploadButton, 76, 218, 100);
        helper.applyFont(titleInput, "demi", getBaseContext());
        helper.applyFont( titleLabel, "regular", getBaseContext());
        helper.applyFont( addressInput, "regular", getBaseContext());
        helper.applyFont( addressLabel, "regular", getBaseContext());
        helper.applyFont( mapButton, "bold", getBaseContext());
        helper.applyFont( mapLabel, "regular", getBaseContext());
        helper.applyFont( timeInput, "bold", getBaseContext());
        helper.applyFont( timeLabel, "regular", getBaseContext());
        helper.applyFont( uberButton, "bold", getBaseContext());
        helper.applyFont( uberLabel, "regular", getBaseContext());
        helper.applyFont( uploadPhotoLabel, "regular", getBaseContext());
        helper.applyFont( navigationTitle, "demi", getBaseContext());
        helper.applyFont( saveButton, "bold", getBaseContext());
        helper.applyFont( deleteButton, "bold", getBaseContext());
        helper.applyFont( galleryButton, "bold", getBaseContext());
        helper.applyFont( uploadButton, "bold", getBaseContext());

        // Stops the NestedScrollView from taking drags that start on the crop view, so the image
        // can be panned. Returning false leaves the event for CropView to handle.
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // setting language  specific settings
        titleInput.setHint(helper.localize("Nombre de lugar", "Place title", "Nome do local", getBaseContext()));
        titleLabel.setText(helper.localize("Indica el nombre del lugar (campo obligatorio)", "Specify the place title (required field)", "Especifique o nome do local (campo obrigatório)", getBaseContext()));
        addressInput.setHint(helper.localize("Dirección", "Address", "Endereço", getBaseContext()));
        addressLabel.setText(helper.localize("Indica la dirección del lugar (campo obligatorio)", "Specify the address of the place (required field)", "Especifique o endereço do local (campo obrigatório)", getBaseContext()));
        mapButton.setText(helper.localize("Indicar en el mapa", "Set on the map", "Marcar no mapa", getBaseContext()));
        mapLabel.setText(helper.localize("Indica la ubicación en el mapa (campo obligatorio)", "Set the location on the map (required field)", "Especifique o local no mapa (campo obrigatório)", getBaseContext()));
        timeLabel.setText(helper.localize("Indica la hora de llegada de los invitados (campo obligatorio)", "Specify the meeting time (required field)", "Especifique a hora da chegada dos convidados (campo obrigatório)", getBaseContext()));
        uberLabel.setText(helper.localize("Si en tu región no hay o no se utiliza el Uber puedes desactivar esta opción", "If Uber is not present or popular in your area, you can disable it", "Se o Uber não estiver representado ou não for popular em sua região, você poderá desativá-lo", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        uploadPhotoLabel.setText(helper.localize("Sube la foto del lugar para que los invitados puedan encontrarlo fácilmente", "Upload a photo of the location to make it easier for guests to find it", "Faça o upload da foto do local para facilitar a localização para os convidados", getBaseContext()));
        galleryButton.setText(helper.localize("GALERÍA", "GALLERY", "GALERIA", getBaseContext()));
        uploadButton.setText(helper.localize("SUBIR", "UPLOAD", "UPLOAD", getBaseContext()));

        // Typing resets the label from the error color set by save validation back to gray. The
        // focus check in afterTextChanged keeps programmatic setText on an unfocused field, such
        // as the prefill in onCreate, from marking the form dirty.
        titleInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                helper.setGrayTextColor(titleLabel);

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(titleInput.hasFocus()) {
                    unsavedChanges = 1;
                }
            }
        });

        // Same pattern as the title field: gray label on change, dirty flag only while the field
        // has focus.
        addressInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                helper.setGrayTextColor(addressLabel);

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(addressInput.hasFocus()) {
                    unsavedChanges = 1;
                }
            }
        });

        timeInput.addTextChangedListener(new TextWatcher() {

            // Holds the beforeTextChanged "after" value, the count of characters replacing the
            // changed range, for the check in afterTextChanged.
            private int previousLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                helper.setGrayTextColor(timeLabel);

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After a single typed character the colon is added at length 2. Example: typing
                // "1" then "4" gives after = 1 and length 2, so 1 < 1 is false and ":" is appended
                // to make "14:". The append fires the watcher again at length 3, which adds
                // nothing. A paste of "1430" gives after 4 and length 4, so no colon is added.
                if (previousLength < editable.length() - 1) ;
                else {
                    if (editable.length() == 2) {
                        editable.append(':');
                    }
                }
                // The dirty flag is set here only when the field has focus, as in the other
                // watchers.
                if(timeInput.hasFocus()) {
                    unsavedChanges = 1;
                }
            }
        });


        // handle mapButton
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears any error color on the map label before leaving the screen.
                helper.setGrayTextColor(mapLabel);

                // redirecting to map window
                Intent mapIntent = new Intent(NavigationEdit.this, mapController.class);
                // Sends the current coordinates and address to mapController. Request code 10 is
                // routed in onActivityResult to store the returned coordinates.
                mapIntent.putExtra("latitude", latitude);
                mapIntent.putExtra("longitude", longitude);
                mapIntent.putExtra("address", addressInput.getText().toString());
                startActivityForResult(mapIntent, 10);
            }
        });

        // handle uberButton
        uberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggles between 0 and 1, refreshes the label and marks the form dirty; nothing
                // is saved until the save button is pressed.
                if(uberEnabled == 1) {
                    uberEnabled = 0;
                } else {
                    uberEnabled = 1;
                }

                updateUberButton();

                unsavedChanges = 1;

            }
        });

        // handle saveButton
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving needs a non-empty title and address, a time of exactly five characters
                // such as "14:30", and a chosen location (latitude not 0).
                if (
                    (titleInput.getText().length() <= 0) || (addressInput.getText().length() <= 0) || (timeInput.getText().length() != 5) || (latitude == 0)
                ) {

                    // Checks run from time up to title, so the last requestFocus wins. Example:
                    // with title and time both empty, both labels turn red and focus ends on the
                    // title.
                    if (timeInput.getText().length() != 5) {
                        timeInput.requestFocus();
                        helper.setErrorTextColor(timeLabel);
                    }
                    if(latitude == 0) {
                        helper.setErrorTextColor(mapLabel);
                    }
                    if (addressInput.getText().length() == 0) {
                        addressInput.requestFocus();
                        helper.setErrorTextColor(addressLabel);
                    }
                    if (titleInput.getText().length() == 0) {
                        titleInput.requestFocus();
                        helper.setErrorTextColor(titleLabel);
                    }

                } else  {

                    // The spinner is stopped in the success or failure callback of whichever write
                    // runs next.
                    helper.startLoading(saveButton, saveProgress, 76, 218, 100);

                    // A non-empty placeId means the document already exists, so only its fields
                    // are updated.
                    if(placeId.length() > 0) {
                        updatePlace();
                    } else {
                        saveNewPlace();
                    }

                    // Increments the "appAction" counter on every validated save attempt, before
                    // the Firestore result arrives.
                    helper.saveInt("appAction",helper.getIntSetting("appAction", getBaseContext()) + 1, getBaseContext());

                }

            }
        });

        // handle deleteButton
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In new-place mode this button is labeled NEW. It clears the form to start
                // another place, and clearing placeId makes the next save add a new document.
                if(placeNumber != 0) {

                    // Gives the next added place the following number.
                    placeNumber = placeNumber + 1;

                    // clearing current form
                    titleInput.setText("");
                    addressInput.setText("");
                    timeInput.setText("");
                    uberEnabled = 0;
                    latitude = 0;
                    longitude = 0;

                    updateUberButton();

                    placeId = "";

                    // A fresh form needs a new gallery pick before uploading. The image still
                    // shown in cropView is not cleared here.
                    photoSelected = 0;

                    // Hidden again until the next successful add shows it.
                    deleteLayout.setVisibility(View.GONE);

                } else {

                    // In edit mode the button asks for confirmation. The dialog has one item, so
                    // itemPos 0 means Delete was chosen.
                    ArrayList<String> buttons = new ArrayList<String>();
                    buttons.add(helper.localize("Eliminar", "Delete", "Excluir", getBaseContext()));

                    AlertDialogBuilder builder = new AlertDialogBuilder(NavigationEdit.this, buttons);
                    builder.setTitle(helper.localize("Eliminar lugar\n\n¿Estás segura de que quieres eliminar el lugar?", "Delete place\n\nAre you sure you want to delete this place?", "Excluir o local\n\nTem certeza de que deseja excluir o local?", getBaseContext()))
                            .setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String result, int itemPos) {

                                    // on deleteButton
                                    if (itemPos == 0) {

                                        helper.startLoading(deleteButton, deleteProgress, 251, 0, 73);

                                        // Deletes the document named by placeId. Only the
                                        // Firestore document is targeted here, not any uploaded
                                        // photo in Storage.
                                        firestore.collection("events").document("event"+eventNumber).collection("navigation").document(placeId)
                                                .delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        helper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                        helper.showSuccessToast("Has eliminado el lugar", "You have deleted the place", "Você excluiu o local", getBaseContext());
                                                        // A deleted place cannot be edited further, so the
                                                        // screen closes.
                                                        finish();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        helper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                        helper.showErrorToast("Error al eliminar el lugar", "Place deleting error", "Erro ao excluir o local", getBaseContext());
                                                        AppLog.error(logTag, "Error updating document", e);
                                                    }
                                                });

                                    }

                                }
                            });
                }

            }
        });

        // handle galleryButton
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system image picker. Request code 1 is handled in onActivityResult,
                // which loads the picked bitmap into cropView.
                Intent galIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galIntent, 1);
            }
        });

        // handle uploadButton
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* checking if place is created
                   then checking if photo is selected
                   and then starting upload operation */
                if (placeId.length() > 0) {

                    // Anonymous listener classes can only use effectively final locals. The copy
                    // also pins this upload to the id at click time, even if the NEW button later
                    // clears placeId.
                    String placeIdCopy = placeId;

                    // crop() returns null when the view has nothing to crop. It is called again
                    // below to get the bitmap that is compressed.
                    if ((cropView.crop() != null) && (photoSelected == 1)) {

                        helper.startLoading(uploadButton, uploadProgress, 76, 218, 100);

                        // The Storage object name is built from the event number and place id, so
                        // uploading again for the same place replaces the earlier photo.
                        String pathString = "/events/event"+eventNumber+"/places/"+placeIdCopy;
                        final StorageReference photoRef = storageRef.child(pathString);

                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // App-private directory; the same "profile.jpg" file is overwritten on
                        // every upload.
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File mypath = new File(directory, "profile.jpg");

                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(mypath);
                            // JPEG at quality 65. compress returns false if encoding fails, and an
                            // exception leaves saved false as well.
                            saved = cropView.crop().compress(Bitmap.CompressFormat.JPEG, 65, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failure to close the stream also counts as not saved, since
                                // the file may be incomplete.
                                saved = false;
                            }
                        }
                        // Stops before any network call when the local file could not be written,
                        // and resets the button state.
                        if (!saved) {
                            helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                            helper.showErrorToast("Error al subir la foto", "Photo uploading error", "Erro ao carregar a foto", getBaseContext());
                            return;
                        }

                        StorageMetadata.Builder metadata_t = new StorageMetadata.Builder();
                        // Sets the content type stored with the uploaded object.
                        metadata_t.setContentType("image/jpg");
                        StorageMetadata metadata = metadata_t.build();

                        // Chains the upload into a download-URL request. Rethrowing the upload's
                        // exception in then() fails the chained task, so the else branch of
                        // onComplete handles both upload and URL errors.
                        photoRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata)
                                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                    @Override
                                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {

                                        // getting photo url
                                        if(task.isSuccessful()) {
                                            return photoRef.getDownloadUrl();
                                        }

                                        throw task.getException();

                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(Task<Uri> task) {

                                        if(task.isSuccessful()) {

                                            AppLog.debug(logTag, "metadata: "+task.getResult());

                                            // saving photo url to the place
                                            Map<String, Object> data = new HashMap<>();

                                            // A merge write sets only "photo", keeping the title,
                                            // address and other fields already stored.
                                            data.put("photo", task.getResult().toString());

                                            firestore.collection("events")
                                                    .document("event"+eventNumber)
                                                    .collection("navigation")
                                                    .document(placeIdCopy)
                                                    .set(data, SetOptions.merge())
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {

                                                            helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                                            // The spinner is stopped only after both the Storage
                                                            // upload and the Firestore write succeed.
                                                            helper.showPhotoUploaded(getBaseContext());

                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                                            helper.showErrorToast("Error al guardar el lugar", "Place saving error", "Erro ao salvar o local", getBaseContext());
                                                            AppLog.error(logTag, "Error updating document", e);
                                                        }
                                                    });

                                        } else {

                                            // Reached when either the upload or the download-URL
                                            // step failed.
                                            helper.finishLoading(uploadButton, uploadProgress, 76, 218, 100);
                                            helper.showErrorToast("Error al subir la foto", "Photo uploading error", "Erro ao carregar a foto", getBaseContext());

                                            AppLog.error(logTag, "Error updating document", task.getException());

                                        }

                                    }
                                });

                    } else {
                        // Shown when cropView has no image or no gallery pick was made since the
                        // last reset.
                        helper.showSelectPhotoHint(getBaseContext());
                    }

                } else {
                    // Upload needs a document id for both the Storage path and the Firestore
                    // write, so the place must be saved first.
                    helper.showWarningToast("Guarda el lugar antes de subir la foto", "Save the place before uploading the photo", "Salve o local antes de fazer o upload da foto", getBaseContext());
                }

            }
        });

    } // bindViews

    /**
     * method to update place details
     */
    public void updatePlace() {

        // update changes only these six fields, leaving "photo" and "number" as stored. Under
        // Firestore's update rules it fails if no document with placeId exists, which leads to the
        // failure toast.
        firestore.collection("events")
                .document("event"+eventNumber)
                .collection("navigation")
                .document(placeId)
                .update(
                        "title", titleInput.getText().toString(),
                        "address", addressInput.getText().toString(),
                        "time", timeInput.getText().toString(),
                        "uber", uberEnabled,
                        "latitude", latitude,
                        "longitude", longitude
                )
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        helper.showSuccessToast("Has actualizado el lugar ", "You have updated the place", "Você atualizou o local", getBaseContext());

                        // Clearing the flag lets back close the screen without the exit dialog.
                        unsavedChanges = 0;

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                        helper.showErrorToast("Error al actualizar el lugar", "Place updating error", "Erro ao atualizar o local", getBaseContext());
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }

    /**
     * Method handling various onActivityResult requests
     */
    @Override protected void onActivityResult(int num, int resultCode, Intent data) {
        // The request code chooses the branch: 10 is the map and 1 is the gallery.
        super.onActivityResult(num, resultCode, data);

        AppLog.debug(logTag, "case: "+num);
        switch (num) {
            case 10:
                if (resultCode == RESULT_OK) {
                    // Coordinates are read only on RESULT_OK. The default 0 keeps the "no
                    // location" state that save validation rejects.
                    latitude = data.getFloatExtra("latitude", 0);
                    longitude = data.getFloatExtra("longitude", 0);
                    AppLog.debug(logTag, "lat: "+latitude+" lon: "+longitude);
                    // A returned location counts as an edit, so leaving now asks for confirmation.
                    unsavedChanges = 1;
                }
                break;
            case 1:
                AppLog.debug(logTag, "case10");
                // BitmapUtils receives the result code and data and produces the bitmap shown for
                // cropping. The flag then marks a photo as chosen for the upload button.
                Bitmap image = BitmapUtils.getBitmapFromResult(this, resultCode, data);
                cropView.setImageBitmap(image);
                photoSelected = 1;
                break;
            // Any other request code is handled like a gallery result and also marks a photo as
            // chosen.
            default:
                super.onActivityResult(num, resultCode, data);
                Bitmap imaged = BitmapUtils.getBitmapFromResult(this, resultCode, data);
                cropView.setImageBitmap(imaged);
                photoSelected = 1;
                break;
        }


    } // onActivityResult

    /**
     * Method called with window creation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews runs before firestore and storageRef are assigned. This works because its
        // listeners read those fields only when clicked, after onCreate has finished.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_edit);

        bindViews();

        // getting data from SharedPref
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        // Every Firestore and Storage path below is built from this value as "event" +
        // eventNumber.
        eventNumber = prefs.getString("eventNumber", "");

        // defining main objects
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        // Root of the default bucket; the upload button adds the events/.../places/<id> path under
        // it.
        storageRef = storage.getReference();

        // setting navigation bar
        helper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // checking if there is new item addition
        placeNumber = getIntent().getIntExtra("nextNumber", 0);
        // A non-zero "nextNumber" means a new place: the delete button becomes a green NEW button
        // and stays hidden until the first save.
        if(placeNumber != 0) {
            navigationTitle.setText(helper.localize("NUEVO LUGAR", "NEW PLACE", "NOVO LOCAL", getBaseContext()));
            deleteButton.setText(helper.localize("NUEVO", "NEW", "NOVO", getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            helper.styleButtonWithColor(deleteButton, 76, 218, 100);
            deleteLayout.setVisibility(View.GONE);
        } else {
            // Edit mode fills the form and state from the caller's extras. "idString" becomes
            // placeId, so saving goes straight to updatePlace.
            titleInput.setText(getIntent().getStringExtra("firstTitle"));
            addressInput.setText(getIntent().getStringExtra("address"));
            timeInput.setText(getIntent().getStringExtra("time"));
            uberEnabled = getIntent().getIntExtra("uber", 0);
            latitude = getIntent().getFloatExtra("latitude", 0);
            longitude = getIntent().getFloatExtra("longitude", 0);
            placeId = getIntent().getStringExtra("idString");
            photoUrl = getIntent().getStringExtra("photo");

            deleteButton.setText(helper.localize("ELIMINAR", "DELETE", "EXCLUIR", getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 251, 0, 73));
            helper.styleButtonWithColor(deleteButton, 251, 0, 73);
            // In edit mode the place already exists, so the red delete row is visible at once.
            deleteLayout.setVisibility(View.VISIBLE);
        }

        // updating Uber button
        updateUberButton();

        // setting place photo
        helper.loadImageWithFallback(photoUrl, "emptynavigationphoto", cropView, null, true, this);

        // Repeats the call made before the photo load; both run after uberEnabled is set from the
        // extras.
        updateUberButton();

        // Applied last, once the content view and header are set up.
        helper.hideSystemUi(getWindow());

    } // onCreate

} // NavigationEdit
