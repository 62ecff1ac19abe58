/*
 * Edits one dress-code entry of an event in Firestore under events/event<eventNumber>/dresscode,
 * with up to five colors and an optional image kept in Firebase Storage. onCreate binds the views,
 * then reads the event number from preferences and the entry id and nextNumber from the intent:
 * nextNumber 0 opens an existing entry and follows it with a snapshot listener, while any other
 * value starts a blank form. Colors live in three parallel channel lists shared by the click
 * handlers, the listener and the list adapter. The dirty flag records unsaved edits and decides
 * whether the back button asks before leaving and whether snapshots overwrite the form.
 */
package com.mivedor.quinceanera.Dresscode;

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
import android.view.inputmethod.InputMethodManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.mivedor.quinceanera.Other.BitmapUtils;
import com.lyft.android.scissors.CropView;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DresscodeEdit extends AppCompatActivity {

    String logTag = "DresscodeEdit";

    // firebase config
    FirebaseFirestore firestore;
    FirebaseStorage storage;
    /**
     * Root of the default Storage bucket; the upload and photo-delete handlers build the per-entry
     * image path from it with child().
     */
    StorageReference storageRef;

    SharedPreferences prefs;
    /**
     * Read in onCreate from the "profile" preferences, defaulting to an empty string. It is
     * appended to "event" to name both the event document and the Storage folder, so every read
     * and write here depends on it being set before this screen opens.
     */
    String eventNumber;

    UiHelper viewHelper = new UiHelper();

    // outlets
    RecyclerView recyclerView; DresscodeEditAdapter colorAdapter; LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Parallel color lists: index i of reds, greens and blues together make color i, each channel
     * 0–255, so every add, set and remove must touch all three at the same index. The snapshot
     * listener and the reset handler reassign them to new lists and hand those to the adapter, so
     * code must read the fields rather than keep older references.
     */
    List<Map<String, Object>> entries; List<String> names; List<Integer> reds; List<Integer> greens; List<Integer> blues;

    LinearLayout navigationBar; TextView navigationTitle; ImageButton backButton;

    EditText groupEditText; TextView groupTitle; EditText dressesEditText; TextView dressesTitle;
    EditText themeEditText; TextView themeTitle; EditText descriptionEditText; TextView descriptionTitle;

    LinearLayout colorPickerLayout; Button setColorButton; ColorPickerView colorPickerView;
    TextView addColorTitle; Button addColorButton; Button saveButton; ProgressBar savePB;

    Button deleteButton; ProgressBar deletePB;

    CropView cropView; TextView uploadPhotoTitle; Button galleryButton; Button uploadButton; ProgressBar uploadPB;
    RelativeLayout deleteLayout; RelativeLayout deletePhotoLayout; Button deletePhotoButton; ProgressBar deletePhotoPB;

    NestedScrollView scrollView; LinearLayout scrollViewLayout;

    InputMethodManager inputMethodManager;

    // misc vars
    String dresscodeId;

    /**
     * Number stored with a newly created entry. onCreate overwrites the initial 1 with the
     * intent's "nextNumber" extra (0 when absent). 0 then means an existing entry is being edited;
     * any other value puts the screen in new-entry mode, where the reset handler increments it.
     */
    int nextNumber = 1;
    /**
     * Index into the three color lists that the set-color button, showColorPicker and
     * removeSelectedColor act on. It is set when a color is appended to a non-empty list;
     * showColorPicker and removeSelectedColor expect it to lie within 0..size-1.
     */
    int selectedColorIndex;
    /**
     * 1 once the gallery returns a result, 0 again after the reset handler. The upload handler
     * only uploads when it is 1, so an image loaded from the stored URL is not uploaded back.
     */
    int photoChanged = 0;
    /**
     * 1 when the form has edits not yet written. The text watchers, the set-color button and
     * removeSelectedColor set it; a successful create or update, or a snapshot load, sets it back
     * to 0.
     */
    int dirty = 0;
    /**
     * Handle of the entry's snapshot listener, assigned only in edit mode; onDestroy removes it so
     * no callback touches the views after the activity ends.
     */
    ListenerRegistration groupRegistration;

    /**
     * Looks up every view in the inflated layout, so it must run after setContentView. It also
     * applies fonts, button colors and localized texts, and installs all click, touch and text
     * listeners. Those listeners read firestore, storageRef, eventNumber and dresscodeId, which
     * onCreate assigns right after this call returns and before any user input can arrive.
     */
    public void bindViews() {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With unsaved edits the helper's exit dialog is shown instead of closing straight
                // away.
                if(dirty == 1) {
                    viewHelper.showExitDialog(DresscodeEdit.this);
                } else
                    finish();
            }
        });

        groupEditText = findViewById(R.id.groupEditText);
        groupTitle = findViewById(R.id.groupTitle);

        dressesEditText = findViewById(R.id.dressesEditText);
        dressesTitle = findViewById(R.id.dressesTitle);

        themeEditText = findViewById(R.id.themeEditText);
        themeTitle = findViewById(R.id.themeTitle);

        descriptionEditText = findViewById(R.id.descriptionEditText);
        descriptionTitle = findViewById(R.id.descriptionTitle);

        colorPickerLayout = findViewById(R.id.colorPicker);
        setColorButton = findViewById(R.id.setColorButton);
        colorPickerView = findViewById(R.id.color_picker_view);
        addColorTitle = findViewById(R.id.addColorTitle);
        addColorButton = findViewById(R.id.addColorButton);
        saveButton = findViewById(R.id.saveButton);
        savePB = findViewById(R.id.savePB);

        deleteButton = findViewById(R.id.deleteButton);
        deletePB = findViewById(R.id.deletePB);

        deleteLayout = findViewById(R.id.deleteLayout);

        cropView = findViewById(R.id.crop_view);
        uploadPhotoTitle = findViewById(R.id.uploadPhotoTitle);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadPB = findViewById(R.id.uploadPB);
        deletePhotoLayout = findViewById(R.id.deletePhotoLayout);
        deletePhotoButton = findViewById(R.id.deletePhotoButton);
        deletePhotoPB = findViewById(R.id.deletePhotoPB);

        scrollView = findViewById(R.id.scrollView);
        scrollViewLayout = findViewById(R.id.scrollViewLayout);

        // font styling
        viewHelper.applyFont(groupEditText, "demi", getBaseContext());
        viewHelper.applyFont(groupTitle, "regular", getBaseContext());

        viewHelper.applyFont(dressesEditText, "demi", getBaseContext());
        viewHelper.applyFont(dressesTitle, "regular", getBaseContext());

        viewHelper.applyFont(themeEditText, "demi", getBaseContext());
        viewHelper.applyFont(themeTitle, "regular", getBaseContext());

        viewHelper.applyFont(descriptionEditText, "regular", getBaseContext());
        viewHelper.applyFont(descriptionTitle, "regular", getBaseContext());

        viewHelper.applyFont(addColorTitle, "regular", getBaseContext());

        viewHelper.applyFont(navigationTitle, "demi", getBaseContext());
        viewHelper.applyFont(setColorButton, "bold", getBaseContext());

        viewHelper.applyFont(addColorButton, "bold", getBaseContext());
        viewHelper.applyFont(saveButton, "bold", getBaseContext());
        viewHelper.applyFont(deleteButton, "bold", getBaseContext());

        viewHelper.applyFont(uploadPhotoTitle, "regular", getBaseContext());
        viewHelper.applyFont(galleryButton, "bold", getBaseContext());
        viewHelper.applyFont(uploadButton, "bold", getBaseContext());
        viewHelper.applyFont(deletePhotoButton, "bold", getBaseContext());

        // Each RGB triple here is repeated in the startLoading and finishLoading calls for the
        // same button (76,218,100 for save and upload, 251,0,73 for the delete buttons), so
        // changing a button's color means changing those calls too.
        viewHelper.styleButtonWithColor(addColorButton,0,0,0);
        viewHelper.styleButtonWithColor(saveButton,76,218,100);
        viewHelper.styleButtonWithColor(deleteButton,251,0,73);

        viewHelper.styleButtonWithColor(galleryButton,0,0,0);
        viewHelper.styleButtonWithColor(uploadButton,76,218,100);
        viewHelper.styleButtonWithColor(deletePhotoButton,251,0,73);

        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing scroll view from intercepting the gesture, so dragging
                // inside the crop view moves the image instead of scrolling the page; returning
                // false leaves the event to the crop view's own handling.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // i18n
        groupEditText.setHint(viewHelper.localize("Grupo", "Group", "Grupo", getBaseContext()));
        groupTitle.setText(viewHelper.localize("Indica a qué grupo pertenece este código de vestimenta. Por ejemplo: Damas o Caballeros. Este nombre aparecerá si añades más de un código de vestimenta. (campo obligatorio)",
                "Specify, who this dress code is for. For example: Girls or Men. If you add only 1 dress code, this name will not be displayed. (required field)",
                "Especifique para quem este dress code é destinado. Por exemplo: Moças ou Rapazes. Se você adicionar apenas 1 dress code, esse nome não será exibido. (campo obrigatório)",
                getBaseContext()));

        dressesEditText.setHint(viewHelper.localize("Vestimenta", "Clothing", "Roupas", getBaseContext()));
        dressesTitle.setText(viewHelper.localize("Haz una lista de ropa que tienen que poner los invitados. Por ejemplo, los vestidos, las faldas, etc.",
                "List clothing that guests need to wear. For example: Dresses, Skirts.",
                "Liste os itens de guarda-roupa (roupas) que os convidados precisam usar. Por exemplo: Vestidos, Saias.",
                getBaseContext()));

        themeEditText.setHint(viewHelper.localize("Tema", "Theme", "Tema", getBaseContext()));
        themeTitle.setText(viewHelper.localize("Indica el tema de tu evento",
                "Specify the theme of your event",
                "Especifique o tema do seu evento",
                getBaseContext()));

        descriptionEditText.setHint(viewHelper.localize("Descripción", "Description", "Descrição", getBaseContext()));
        descriptionTitle.setText(viewHelper.localize("Describe el código de vestimenta (campo obligatorio)",
                "Describe your dress code (required field)",
                "Descreva seu dress code (campo obrigatório)",
                getBaseContext()));

        addColorTitle.setText(viewHelper.localize("Puedes añadir hasta 5 colores en el código de vestimenta",
                "You can add up to 5 colors of the dress code",
                "Você pode adicionar até 5 cores de dress code",
                getBaseContext()));

        addColorButton.setText(viewHelper.localize("+COLOR", "+COLOR", "+COR", getBaseContext()));
        setColorButton.setText(viewHelper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        saveButton.setText(viewHelper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));

        uploadPhotoTitle.setText(viewHelper.localize("Sube la imagen con tu código de vestimenta",
                "Upload an image of your dress code",
                "Carregue uma imagem do seu dress code",
                getBaseContext()));
        galleryButton.setText(viewHelper.localize("GALERÍA", "GALLERY", "GALERIA", getBaseContext()));
        uploadButton.setText(viewHelper.localize("SUBIR", "UPLOAD", "UPLOAD", getBaseContext()));
        deletePhotoButton.setText(viewHelper.localize("ELIMINAR", "DELETE", "EXCLUIR", getBaseContext()));

        groupEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing turns the title gray again, undoing the error color the save handler
                // applies when this required field is empty; the description watcher below does
                // the same for its title.
                viewHelper.setGrayTextColor(groupTitle);
            }

            @Override
            public void afterTextChanged(Editable s) {
                dirty = 1;
            }
        });
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewHelper.setGrayTextColor(descriptionTitle);
            }

            @Override
            public void afterTextChanged(Editable s) {
                dirty = 1;
            }
        });

        // The optional clothing and theme fields only need to mark the form dirty, so they share
        // one watcher without the title-color reset.
        dressesEditText.addTextChangedListener(dirtyWatcher);
        themeEditText.addTextChangedListener(dirtyWatcher);

        // listeners

        addColorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At most five colors are allowed, matching the limit stated in addColorTitle; the
                // size of reds stands for all three lists.
                if(reds.size() < 5) {
                    if(reds.size() > 0) {
                        // A new color starts as the placeholder 2,2,2 until the picker sets it.
                        // Another color may only be appended once the last one has been set,
                        // judged by its red channel alone, so a picked color whose red is exactly
                        // 2 also counts as unset.
                        if(reds.get(reds.size()-1) != 2) {
                            reds.add(2);
                            greens.add(2);
                            blues.add(2);

                            colorAdapter.appendColors(reds, greens, blues);

                            // The newly appended placeholder becomes the target of the set-color
                            // button.
                            selectedColorIndex = reds.size()-1;

                            colorPickerLayout.setVisibility(View.VISIBLE);
                            hideKeyboard();
                        } else
                            viewHelper.showWarningToast("Elige un color antes de añadir uno más",
                                    "Pick a color before you add another one",
                                    "Escolha uma cor antes de adicionar outra",
                                    getBaseContext());
                    } else {
                        // First color: the lists are empty, so the adapter gets a full replace
                        // rather than an append. selectedColorIndex keeps its earlier value here;
                        // with one entry, the set-color handler's range check brings any larger
                        // value back to 0.
                        reds.add(2);
                        greens.add(2);
                        blues.add(2);

                        colorAdapter.replaceColors(reds, greens, blues);

                        colorPickerLayout.setVisibility(View.VISIBLE);
                        hideKeyboard();
                    }
                } else
                    viewHelper.showWarningToast("No puedes añadir más colores", "You can not add more colors",
                            "Você não pode adicionar mais cores", getBaseContext());
            }
        });

        setColorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index can point past the end after entries are removed or the lists are
                // rebuilt. It is pulled back to the last entry. With no entries there is nothing to set.
                if(reds.isEmpty())
                    return;
                if(selectedColorIndex >= reds.size()) {
                    selectedColorIndex = reds.size()-1;
                    if(selectedColorIndex < 0)
                        selectedColorIndex = 0;
                }

                // Each channel is taken from the picker's ARGB int as 0–255; for example
                // 0xFF3366CC stores red 51, green 102 and blue 204 at the selected index.
                reds.set(selectedColorIndex,Color.red(colorPickerView.getSelectedColor()));
                greens.set(selectedColorIndex,Color.green(colorPickerView.getSelectedColor()));
                blues.set(selectedColorIndex,Color.blue(colorPickerView.getSelectedColor()));

                colorAdapter.replaceColors(reds, greens, blues);

                dirty = 1;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Group and description are required; theme, clothing and colors may be left
                // empty.
                if(descriptionEditText.length() > 0 && groupEditText.length() > 0) {
                    viewHelper.startLoading(saveButton,savePB,76,218,100);
                    colorPickerLayout.setVisibility(View.GONE);

                    // An empty id means the entry has not been stored yet, so it is added as a new
                    // document. createDresscode records the generated id on success, so a second
                    // press updates that document instead of adding another.
                    if(dresscodeId.length() > 0)
                        updateDresscode();
                    else
                        createDresscode();

                    // Counts save attempts that passed validation in a shared int setting; it is
                    // bumped at once, whether or not the Firestore write later succeeds.
                    int appAction = viewHelper.getIntSetting("appAction", getBaseContext());
                    appAction = appAction + 1;
                    viewHelper.saveInt("appAction", appAction, getBaseContext());
                } else {
                    // Both checks run so both titles turn red; when both fields are empty, the
                    // group field requests focus last and ends up focused.
                    if (descriptionEditText.length() == 0) {
                        descriptionEditText.requestFocus();
                        viewHelper.setErrorTextColor(descriptionTitle);
                    }

                    if (groupEditText.length() == 0) {
                        groupEditText.requestFocus();
                        viewHelper.setErrorTextColor(groupTitle);
                    }
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is the only activity result this screen starts, and
                // onActivityResult treats whatever comes back as the picked image without looking
                // at the code.
                startActivityForResult(photoPickerIntent, 1);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Upload needs a stored entry, because the Storage path and the document update
                // both use dresscodeId, plus a crop and a fresh gallery pick; otherwise only a
                // hint or warning toast is shown.
                if(dresscodeId.length() > 0) {
                    if (cropView.crop() != null && photoChanged == 1) {
                        viewHelper.startLoading(uploadButton, uploadPB, 76, 218, 100);

                        // storage path of this dress code's image
                        final String filePath = "/events/event" + eventNumber + "/dresscode/" + dresscodeId;

                        final StorageReference imageRef = storageRef.child(filePath);

                        // The crop is scaled by the helper with 400 by 400 as the target size
                        // before it is compressed.
                        Bitmap bitmap = viewHelper.scaleBitmap(cropView.crop(), 400, 400);

                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // The JPEG goes to one fixed file in the app's private "imageDir"
                        // directory at quality 65, so each upload overwrites the previous
                        // temporary copy before putFile reads it.
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                        final File mypath = new File(directory, "profile.jpg");

                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(mypath);

                            // Use the compress method on the BitMap object to write image to
                            // the OutputStream
                            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 65, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed close may leave the file incomplete, so it counts as
                                // not saved.
                                saved = false;
                            }
                        }
                        // Without a written file there is nothing to upload, so the spinner is
                        // stopped and an error shown before any network call.
                        if (!saved) {
                            viewHelper.finishLoading(uploadButton, uploadPB, 76, 218, 100);
                            viewHelper.showImageUploadError(getBaseContext());
                            return;
                        }

                        StorageMetadata.Builder metadata = new StorageMetadata.Builder();
                        metadata.setContentType("image/jpg");

                        // Uploads the file, then asks for its download URL; the continuation turns
                        // the upload result into the URL task so a single completion listener
                        // handles both steps.
                        imageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata.build())
                                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                    @Override
                                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                        if (task.isSuccessful()) {
                                            return imageRef.getDownloadUrl();
                                        } else {
                                            AppLog.error(logTag, "Error updating document", task.getException());
                                            // Rethrowing makes the URL task fail with the upload's
                                            // exception, so the completion listener takes its
                                            // error branch.
                                            throw task.getException();
                                        }
                                    }

                                })
                                .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        if (task.isSuccessful()) {
                                            AppLog.debug(logTag, "metadata: " + task.getResult());

                                            // The download URL is written to the entry's photo
                                            // field together with the current group text as title;
                                            // the other form fields are not written here, so
                                            // unsaved edits to them stay only on screen.
                                            firestore.collection("events").document("event" + eventNumber)
                                                    .collection("dresscode").document(dresscodeId).update("title", groupEditText.getText().toString(),
                                                    "photo", task.getResult().toString()
                                            ).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            viewHelper.finishLoading(uploadButton, uploadPB, 76, 218, 100);
                                                            viewHelper.showPhotoUploaded(getBaseContext());
                                                            // Shows the photo delete control now that the entry
                                                            // refers to an image.
                                                            deletePhotoLayout.setVisibility(View.VISIBLE);
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            viewHelper.finishLoading(uploadButton, uploadPB, 76, 218, 100);
                                                            viewHelper.showImageUploadError(getBaseContext());
                                                            AppLog.error(logTag, "Error updating document", e);
                                                        }
                                                    });
                                        } else {
                                            viewHelper.finishLoading(uploadButton, uploadPB, 76, 218, 100);
                                            viewHelper.showImageUploadError(getBaseContext());
                                            AppLog.error(logTag, "Error updating document", task.getException());
                                        }
                                    }
                                });
                    } else
                        viewHelper.showSelectImageHint(getBaseContext());
                } else
                    viewHelper.showWarningToast("Guarda el código de vestimenta antes de subir la imagen",
                            "Save the dress code before uploading the image",
                            "Salve o dress code antes de carregar a imagem",
                            getBaseContext());
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button has two roles chosen by nextNumber. In new-entry mode (non-zero) it
                // is labelled NEW and clears the form for another entry; in edit mode (0) it asks
                // for confirmation and deletes the stored document.
                if(nextNumber != 0) {
                    // Bumping the number gives the next created entry the following number; for
                    // example a screen opened with 3 saves its first entry as 3 and, after a
                    // reset, the next one as 4.
                    nextNumber = nextNumber + 1;
                    groupEditText.setText("");
                    dressesEditText.setText("");
                    themeEditText.setText("");
                    descriptionEditText.setText("");

                    // Clearing the id makes the next save create a new document and makes the
                    // upload handler refuse until then; the delete and photo-delete controls are
                    // hidden for the same reason.
                    dresscodeId = "";
                    deleteLayout.setVisibility(View.GONE);
                    deletePhotoLayout.setVisibility(View.GONE);

                    entries = new ArrayList<>();
                    names = new ArrayList<>();
                    reds = new ArrayList<>();
                    greens = new ArrayList<>();
                    blues = new ArrayList<>();

                    photoChanged = 0;
                    // The adapter is handed the new empty lists so the shown colors match the
                    // cleared form.
                    if(colorAdapter != null)
                        colorAdapter.replaceColors(reds, greens, blues);

                    colorPickerLayout.setVisibility(View.GONE);
                    // Passes an empty URL with the emptyphoto fallback so the crop view shows the
                    // placeholder again.
                    viewHelper.loadImageWithFallback("","emptyphoto",cropView,null,true,DresscodeEdit.this);
                } else {
                    final ArrayList<String> overflowItems = new ArrayList<>();
                    overflowItems.add(viewHelper.localize("Eliminar", "Delete", "Excluir", DresscodeEdit.this));
                    final AlertDialogBuilder deleteDialog = new AlertDialogBuilder(DresscodeEdit.this, overflowItems);
                    deleteDialog.setMessage(viewHelper.localize(
                            "¿Está seguro de que desea eliminar este código de vestimenta?",
                            "Are you sure you want to delete this dress code?",
                            "Tem certeza de que deseja excluir o dress code?",
                            DresscodeEdit.this))
                            .setCancelText(viewHelper.localize("Cancelar", "Cancel", "Cancelar", DresscodeEdit.this))
                            .setCancelColor(Color.argb(255,170,170,170))
                            .setTitleColor(Color.argb(255,21,125,249))
                            .setItemColor(Color.argb(255,251,0,73))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String result, int position) {
                                    // The dialog lists a single item, so position 0 is the delete
                                    // choice.
                                    if(position == 0) {
                                        viewHelper.startLoading(deleteButton, deletePB, 251, 0, 73);

                                        firestore.collection("events").document("event" + eventNumber)
                                                .collection("dresscode").document(dresscodeId).delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        viewHelper.finishLoading(deleteButton, deletePB, 251, 0, 73);
                                                        viewHelper.showSuccessToast(
                                                                "Has eliminado el código de vestimenta",
                                                                "You have deleted the dress code",
                                                                "Você excluiu o dress code",
                                                                getBaseContext());

                                                        // The screen closes once the document is gone, since
                                                        // nothing is left to edit.
                                                        finish();
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                viewHelper.finishLoading(deleteButton, deletePB, 251, 0, 73);
                                                viewHelper.showErrorToast(
                                                        "Error al eliminar el código de vestimenta",
                                                        "Dress code deleting error",
                                                        "Erro ao excluir o dress code",
                                                        getBaseContext());
                                                AppLog.error(logTag, "Error updating document", e);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });

        deletePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ArrayList<String> overflowItems = new ArrayList<>();
                overflowItems.add(viewHelper.localize("Eliminar", "Delete", "Excluir", DresscodeEdit.this));
                final AlertDialogBuilder deleteDialog = new AlertDialogBuilder(DresscodeEdit.this, overflowItems);
                deleteDialog.setMessage(viewHelper.localize(
                        "Eliminar\n\n¿Estás segura de que deseas eliminar la imagen?",
                        "Delete\n\nAre you sure you want to delete this image?",
                        "Excluir\n\nTem certeza de que deseja excluir a imagem?",
                        DresscodeEdit.this))
                        .setCancelText(viewHelper.localize("Cancelar", "Cancel", "Cancelar", DresscodeEdit.this))
                        .setCancelColor(Color.argb(255,170,170,170))
                        .setTitleColor(Color.argb(255,21,125,249))
                        .setItemColor(Color.argb(255,251,0,73))
                        .show(new OnDialogClickListener() {
                            @Override
                            public void onClick(String result, int position) {
                                if(position == 0) {
                                    viewHelper.startLoading(deletePhotoButton, deletePhotoPB, 251, 0, 73);

                                    // The photo field is cleared first; the Storage object is only
                                    // deleted after that write succeeds, so a failed update leaves
                                    // both the field and the file in place.
                                    firestore.collection("events").document("event" + eventNumber)
                                            .collection("dresscode").document(dresscodeId).update("photo", "")
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(@NonNull Void aVoid) {
                                                    viewHelper.showSuccessToast(
                                                            "Has eliminado la imagen",
                                                            "You have deleted the image",
                                                            "Você excluiu a imagem",
                                                            getBaseContext());
                                                    deletePhotoLayout.setVisibility(View.GONE);
                                                    cropView.setImageDrawable(null);

                                                    // Same folder and name the upload writes to, keyed
                                                    // by the entry id.
                                                    final StorageReference imageRef = storageRef.child("events/event" + eventNumber +
                                                            "/dresscode/" + dresscodeId);

                                                    // Delete the file
                                                    imageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            // The spinner runs until the Storage delete ends; a
                                                            // failure there is only logged, after the photo
                                                            // field has already been cleared.
                                                            viewHelper.finishLoading(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            viewHelper.finishLoading(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                                                            AppLog.error(logTag, "Error deleting image", e);
                                                        }
                                                    });
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    viewHelper.finishLoading(deletePhotoButton, deletePhotoPB, 251, 0, 73);
                                                    viewHelper.showErrorToast(
                                                            "Error al eliminar la imagen",
                                                            "Image deleting error",
                                                            "Erro ao excluir a imagem",
                                                            getBaseContext());
                                                    AppLog.error(logTag, "Error deleting photo", e);
                                                }
                                            });
                                }
                            }
                        });
            }
        });
    }

    // helpers
    private TextWatcher dirtyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // This field's initializer runs when the activity object is built, before onCreate
            // calls bindViews, so the watcher already exists when the clothing and theme fields
            // attach it.
            dirty = 1;
        }
    };

    /**
     * Adds a new document with a generated id holding the form text, the colors as fractions, an
     * empty photo and the entry number. The save button starts the spinner before calling this,
     * and both outcomes below stop it.
     */
    public void createDresscode() {
        Map<String, Object> dresscode = new HashMap<>();
        dresscode.put("title", groupEditText.getText().toString());
        dresscode.put("description", descriptionEditText.getText().toString());
        dresscode.put("theme", themeEditText.getText().toString());
        dresscode.put("dresses", dressesEditText.getText().toString());

        // colors
        Map<String, Double> colorsMap = buildColorsMap();
        dresscode.put("colors", colorsMap);

        dresscode.put("photo", "");
        dresscode.put("number", nextNumber);

        firestore.collection("events").document("event" + eventNumber)
                .collection("dresscode").add(dresscode)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                         @Override
                         public void onSuccess(DocumentReference documentReference) {
                             viewHelper.finishLoading(saveButton, savePB, 76, 218, 100);

                             // show delete button
                             deleteLayout.setVisibility(View.VISIBLE);
                             // Keeping the generated id switches later saves to updateDresscode
                             // and lets the upload handler proceed.
                             dresscodeId = documentReference.getId();

                             viewHelper.showSuccessToast("Has guardado el código de vestimenta",
                                     "You have saved the dress code",
                                     "Você salvou o dress code",
                                     getBaseContext());

                             // Only a confirmed write clears dirty; on failure it stays set, so
                             // the back button still warns.
                             dirty = 0;
                         }
                    })
                .addOnFailureListener(new OnFailureListener() {

                         @Override
                         public void onFailure(@NonNull Exception e) {
                             viewHelper.finishLoading(saveButton, savePB, 76, 218, 100);
                             viewHelper.showErrorToast("Error al guardar el código de vestimenta",
                                     "Dress code saving error",
                                     "Erro ao salvar o dress code",
                                     getBaseContext());
                             AppLog.error(logTag, "Error updating document", e);
                         }
                    });
    }

    /**
     * Opens the picker preset to the selected color at full opacity; selectedColorIndex must point
     * to an existing entry, or the list get throws.
     */
    public void showColorPicker() {
        colorPickerLayout.setVisibility(View.VISIBLE);
        colorPickerView.setColor(Color.argb(255, reds.get(selectedColorIndex), greens.get(selectedColorIndex), blues.get(selectedColorIndex)), true);
    }

    /**
     * Turns the three channel lists into one map with keys numbered from 1 and values
     * channel/255.0. For reds [255, 2], greens [0, 2] and blues [128, 2] it gives red1 1.0, green1
     * 0.0, blue1 about 0.502, and red2, green2 and blue2 about 0.0078 each, so an unset
     * placeholder is stored as well. Empty lists give an empty map.
     */
    public Map<String, Double> buildColorsMap() {
        Map<String, Double> colorsMap = new HashMap<>();
        for(int i = 0; i < reds.size(); i++)
            colorsMap.put("red" + (i+1), reds.get(i)/255.0);

        for(int i = 0; i < greens.size(); i++)
            colorsMap.put("green" + (i+1), greens.get(i)/255.0);

        for(int i = 0; i < blues.size(); i++)
            colorsMap.put("blue" + (i+1), blues.get(i)/255.0);

        AppLog.debug(logTag, "colorsMap: " + colorsMap);

        return colorsMap;
    }

    /**
     * Drops the selected color from all three lists. selectedColorIndex is an int, so
     * List.remove(int) removes by position, not by value; it must be within range or the first
     * remove throws before the other lists change.
     */
    public void removeSelectedColor()
    {
        reds.remove(selectedColorIndex);
        greens.remove(selectedColorIndex);
        blues.remove(selectedColorIndex);

        // The adapter receives the shortened lists together with the removed position.
        colorAdapter.updateColorAt(reds, greens, blues, selectedColorIndex);

        dirty = 1;
    }

    // update and delete handlers

    public void hideKeyboard() {
        // Uses the focused view's window token; when nothing has focus, a new View stands in so
        // the call still has a view to ask.
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Writes the five editable fields of the existing document named by dresscodeId; photo and
     * number are left untouched. A Firestore update fails when the document does not exist, which
     * reaches the failure listener.
     */
    public void updateDresscode() {
        firestore.collection("events").document("event" + eventNumber)
                .collection("dresscode").document(dresscodeId).update(
                        "title", groupEditText.getText().toString(),
                        "description", descriptionEditText.getText().toString(),
                        "theme", themeEditText.getText().toString(),
                        "dresses", dressesEditText.getText().toString(),
                        "colors", buildColorsMap()
        ).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                viewHelper.finishLoading(saveButton, savePB, 76, 218, 100);
                viewHelper.showSuccessToast("Has actualizado el código de vestimenta",
                        "You have updated the dress code",
                        "Você atualizou o dress code",
                        getBaseContext());

                dirty = 0;
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                viewHelper.finishLoading(saveButton, savePB, 76, 218, 100);
                viewHelper.showErrorToast("Error al actualizar el código de vestimenta", "Dress code updating error",
                        "Erro ao atualizar o dress code",
                        getBaseContext());
                AppLog.error(logTag, "Error updating document", e);
            }
        });
    }

    /**
     * Reads the picked image through BitmapUtils and shows it in the crop view. photoChanged
     * becomes 1 for any returned result, so the upload handler's crop() check is what keeps an
     * empty view from being uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Bitmap bitmap;

        bitmap = BitmapUtils.getBitmapFromResult(this, resultCode, imageReturnedIntent);
        photoChanged = 1;

        cropView.setImageBitmap(bitmap);
    }

    // view inflat
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before bindViews, since every findViewById there reads the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dresscode_edit);
        bindViews();

        // // firebase config
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        prefs = getSharedPreferences("profile", 0);
        eventNumber = prefs.getString("eventNumber", "");

        // header initiation
        viewHelper.applyHeaderStyle(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Keep the soft keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The entry's document id; a missing extra becomes an empty string, which the save and
        // upload handlers read as not yet stored.
        dresscodeId = getIntent().getStringExtra("idString");
        if(dresscodeId == null) {
            dresscodeId = "";
        }

        // used to hide the keyboard
        inputMethodManager = (InputMethodManager) this.getSystemService(DresscodeEdit.this.INPUT_METHOD_SERVICE);
        // 0 when the extra is absent, which selects edit mode below.
        nextNumber = getIntent().getIntExtra("nextNumber", 0);

        // Edit mode: the colors start empty and the adapter is attached at once; the listener then
        // fills the form and the lists from the stored document.
        if(nextNumber == 0) {
            reds = new ArrayList<>();
            greens = new ArrayList<>();
            blues = new ArrayList<>();
            colorAdapter = new DresscodeEditAdapter(DresscodeEdit.this, reds, greens, blues);
            recyclerView.setAdapter(colorAdapter);

            DocumentReference groupRef = firestore.collection("events").document("event" + eventNumber)
                    .collection("dresscode").document(dresscodeId);
            // Called with the current document and again on each later change to it, including
            // this screen's own saves and uploads.
            groupRegistration = groupRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot snapshot,
                                    FirebaseFirestoreException e) {
                    // The lists are replaced on snapshot events, including events caused by this
                    // screen's own writes, unless the form has unsaved edits, which are then kept.
                    if (dirty == 1)
                        return;
                    entries = new ArrayList<>();
                    names = new ArrayList<>();
                    reds = new ArrayList<>();
                    greens = new ArrayList<>();
                    blues = new ArrayList<>();

                    if (e != null)
                        AppLog.error(logTag, "Listen failed.", e);
                    else if (snapshot != null && snapshot.exists()) {
                        groupEditText.setText(snapshot.get("title").toString());
                        themeEditText.setText(snapshot.get("theme").toString());
                        dressesEditText.setText(snapshot.get("dresses").toString());
                        descriptionEditText.setText(snapshot.get("description").toString());

                        if (snapshot.get("photo").toString().length() > 0)
                        {
                            // A non-empty crop view means an image is already shown, such as a
                            // fresh gallery pick or an earlier load; it is kept, so later
                            // snapshots do not replace it with the stored one.
                            if(cropView.crop() == null) {
                                viewHelper.loadImageWithFallback(snapshot.get("photo").toString(), "emptyphoto", cropView, null, true, DresscodeEdit.this);
                                deletePhotoLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cropView.setImageResource(R.drawable.emptyphoto);
                            deletePhotoLayout.setVisibility(View.GONE);
                        }

                        // Keys written by buildColorsMap start at 1, so i = 0 finds no "red0" and
                        // the JSONException is caught and logged; any index up to 5 without a red
                        // key is skipped the same way, because get throws before any list grows.
                        // The colors value is turned into a string and parsed again on each pass.
                        for(int i = 0; i <= 5; i++) {
                            try {
                                JSONObject jsonObject = new JSONObject(snapshot.get("colors").toString());
                                // Stored fractions become channels by multiplying by 255 and
                                // rounding: 0.50196 gives 128, the same value buildColorsMap
                                // started from.
                                reds.add(Math.round(Float.parseFloat(jsonObject.get("red" + i).toString()) * 255));
                                greens.add(Math.round(Float.parseFloat(jsonObject.get("green" + i).toString()) * 255));
                                blues.add(Math.round(Float.parseFloat(jsonObject.get("blue" + i).toString()) * 255));

                            } catch (JSONException jsException) {
                                AppLog.debug(logTag, "json exc:" + jsException);
                            }
                        }

                        // refresh color list
                        if(colorAdapter == null) {
                            colorAdapter = new DresscodeEditAdapter(DresscodeEdit.this, reds, greens, blues);

                            try {
                                recyclerView.setAdapter(colorAdapter);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // The adapter is created before the listener is added, so this branch
                            // hands it the freshly built lists.
                            colorAdapter.replaceColors(reds, greens, blues);
                        }

                        // Must come after the setText calls: each one fires the text watchers,
                        // which set dirty to 1, and this puts it back to 0 so loaded values do not
                        // count as edits.
                        dirty = 0;
                    }
                }
            });

            // Edit mode shows the delete button in red with the DELETE label.
            deleteButton.setText(viewHelper.localize("ELIMINAR", "DELETE", "EXCLUIR", getBaseContext()));
            viewHelper.styleButtonWithColor(deleteButton,251,0,73);
            deleteButton.setTextColor(Color.argb(255,251,0,73));
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            // New-entry mode: blank form, empty color lists and the empty-photo placeholder.
            navigationTitle.setText(viewHelper.localize("NUEVO", "NEW", "NOVO", getBaseContext()));
            new ArrayList<>();
            new ArrayList<>();
            reds = new ArrayList<>();
            greens = new ArrayList<>();
            blues = new ArrayList<>();

            // refresh color list
            if(colorAdapter == null) {
                colorAdapter = new DresscodeEditAdapter(DresscodeEdit.this, reds, greens, blues);

                try {
                    recyclerView.setAdapter(colorAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                colorAdapter.replaceColors(reds, greens, blues);
            }

            // Here the delete button becomes a green NEW button, hidden until the first successful
            // save shows deleteLayout; pressing it then clears the form for another entry, as
            // handled in bindViews.
            deleteButton.setText(viewHelper.localize("NUEVO", "NEW", "NOVO", getBaseContext()));
            cropView.setImageResource(R.drawable.emptyphoto);
            viewHelper.styleButtonWithColor(deleteButton,76,218,100);
            deleteButton.setTextColor(Color.argb(255,76,218,100));
            deleteLayout.setVisibility(View.GONE);
        }

        viewHelper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removes the snapshot listener; the field is null in new-entry mode, where none was
        // added.
        if(groupRegistration != null)
            groupRegistration.remove();
        super.onDestroy();
    }
}
