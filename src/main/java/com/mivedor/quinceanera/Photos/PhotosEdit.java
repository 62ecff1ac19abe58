/*
 * Lets the user create a new photo album or edit an existing one, stored in Firestore at
 * events/event<eventNumber>/photos/album<N>, and export the album's photos to the device gallery.
 * onCreate reads the event number from the "profile" preferences and the album data from the
 * intent extras. refreshUi then picks edit mode (nextAlbumNumber 0, with albumMap kept current by
 * a snapshot listener) or new-album mode (defaults from initNewAlbum). The toggle buttons flip
 * boolean entries in the shared albumMap and set the modified flag that the back button checks,
 * and Save either updates the existing document or writes all of albumMap as a new one. Export
 * fetches the image URLs, then exportPhoto chains Picasso loads one photo at a time, steered by
 * flags that the progress dialog's cancel handler sets.
 */
package com.mivedor.quinceanera.Photos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single screen whose state lives in fields shared by the click handlers, the Firestore
 * callbacks and the Picasso targets, all of which run on the main thread.
 */
public class PhotosEdit extends AppCompatActivity {

    /**
     * Tag passed to every AppLog call from this screen.
     */
    String logTag = "PhotosEdit";

    UiHelper ui = new UiHelper();

    SharedPreferences preferences;
    FirebaseFirestore firestore;
    /**
     * Read from preferences in onCreate and prefixed with "event" to build every document path, so
     * an empty value still yields a path ("event").
     */
    String eventNumber;

    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    EditText titleEditText;
    TextView titleTextView;
    Button likesButton;
    TextView likesTitle;
    Button openButton;
    TextView openTitle;
    Button downloadButton;
    TextView downloadTitle;
    Button saveButton;
    ProgressBar savePB;
    Button deleteButton;
    ProgressBar deletePB;
    RelativeLayout deleteLayout;
    Button exportButton;
    TextView exportTitle;
    LinearLayout exportLayout;
    /**
     * Mode switch as well as a number: 0 means an existing album is being edited, any other value
     * is the N used for the "album" + N document that a new album is saved to.
     */
    int nextAlbumNumber;
    /**
     * Holds the keys likes, open, download, title, albumNumber and photosNumber. It comes from the
     * intent in edit mode, from initNewAlbum in new mode, and is replaced wholesale by each
     * snapshot in loadAlbum.
     */
    HashMap<String, Object> albumMap = null;
    /**
     * Empty while a new album is unsaved. Save tests its length to choose between update and set,
     * so it must not be null when Save is pressed.
     */
    String albumId;
    /**
     * Image URLs in "date" order, fetched on the first export and reused by later exports while
     * non-empty.
     */
    List<String> photoUrls;
    LinearLayout limitLayout;
    TextView limitTitle;
    /**
     * Photo total passed in by the caller and used only to choose the limit message in onCreate.
     */
    int photoCount;

    Dialog progressDialog;
    /**
     * Dirty flag with values 0 and 1. It is set by any toggle or focused title edit and cleared
     * after a successful save; the back button asks before leaving while it is 1.
     */
    int modified = 0;
    /**
     * Failed loads in the current export run, reset to 0 before each run starts.
     */
    int failedCount = 0;
    /**
     * Picasso keeps only a weak reference to a Target, so each anonymous target is held here until
     * its bitmap arrives; otherwise it could be collected before its callback runs.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<>();
    /**
     * exportStopped ends the chain at the next exportPhoto call. exportPaused only suppresses
     * progress updates while the Stop confirmation is shown. photoInserted marks that the current
     * position was already written from the placeholder.
     */
    Boolean exportStopped;
    Boolean exportPaused;
    Boolean photoInserted;
    /**
     * Kept so onDestroy can detach the snapshot listener.
     */
    ListenerRegistration albumListener;

    /**
     * Registers a live listener on this album's document, addressed through albumMap's albumNumber
     * rather than albumId. Firestore delivers the current data first and then every change, so the
     * photo count label follows uploads made elsewhere.
     */
    public void loadAlbum(){
        albumListener = firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumMap.get("albumNumber"))
            .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot snapshot,
                                    @Nullable FirebaseFirestoreException e) {
                    // A listener error or a missing snapshot is only logged. albumMap keeps its
                    // last value.
                    if (e != null || snapshot == null) {
                        AppLog.error(logTag, "Album failed.", e);
                        return;
                    }
                    // A deleted or missing document has null data, in which case the previous map
                    // stays in place.
                    if(snapshot.getData() != null){
                        // Replacing the map discards toggles changed locally since the last
                        // snapshot. Only the count label is redrawn here, so the toggle buttons
                        // keep their current text.
                        albumMap = (HashMap<String, Object>) snapshot.getData();
                        updatePhotoCountLabel();
                    }
                }
            });



    }

    /**
     * Redraws the download toggle from albumMap. Like the other update methods, it hides the
     * keyboard first, so tapping a toggle also closes the title keyboard.
     */
    public void updateDownloadButton(){
        hideKeyboard();
        // The value is parsed from its string form, so Boolean true and the string "true" (any
        // case) both count as allowed, and anything else counts as prohibited.
        if(Boolean.parseBoolean(albumMap.get("download").toString())){
            downloadButton.setText(ui.localize("Se puede descargar las fotos", "Photo download is allowed","É permitido fazer download das fotos", getBaseContext()));
            downloadButton.setTextColor(Color.argb(255, 76, 218, 100));
        }else{
            downloadButton.setText(ui.localize("Prohibido descargar las fotos", "Photo download is prohibited","É proibido fazer download das fotos", getBaseContext()));
            downloadButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * Saves the album's photos to the device gallery one at a time. Each loaded photo starts the
     * export of position + 1, so the photos are processed strictly in photoUrls order, never in
     * parallel. The chain ends after the last index, on Stop, or at the third failed load.
     */
    public void exportPhoto(final int position) {
        // Checked before anything else, so after Stop the photo already in flight still finishes,
        // but no further one is requested and no final toast appears.
        if (exportStopped) {
            return;
        }
        // The fraction uses photosNumber from albumMap, while the label text uses
        // photoUrls.size(). With photosNumber 10, position 2 gives 0.2 and the text "3 of N".
        float progress = (float)position / Float.parseFloat(albumMap.get("photosNumber").toString());
        if(!exportPaused) {
            ui.updateLoadingDialog("Guardando la foto " + (position + 1) + " de " + photoUrls.size(), "Saving photo " + (position + 1) + " of " + photoUrls.size(), "Fazendo download da foto " + (position + 1) + " de " + photoUrls.size(),progressDialog, progress, getBaseContext());
        }
        AppLog.debug(logTag, "Guardando la foto " + (position + 1) + " de " + photoUrls.size());
        // Reset for each new position. Because the next exportPhoto call is made from inside the
        // previous target's callback, this also clears the flag before that callback continues.
        photoInserted = false;

        Target target = new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLog.debug(logTag, "export exception "+e);
                failedCount ++;
                // Failures are skipped until the third one. With failedCount 1 or 2 and photos
                // remaining, the chain moves on. A third failure, or a failure on the last photo,
                // dismisses the dialog and ends the run with the error toast.
                if(failedCount<=2 && position < photoUrls.size() - 1) {
                    exportPhoto(position + 1);
                } else {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    ui.showErrorToast("No se han descargado todas las fotos. Inténtalo más tarde.", "Not all photos were downloaded, please try again later", "Nem todas as fotos foram exportadas, tente novamente mais tarde", getBaseContext());
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap imagen, Picasso.LoadedFrom form) {
                // Skipped if onPrepareLoad already inserted something for this position.
                if(!photoInserted) {
                    // Writes the bitmap into the device gallery with empty title and description.
                    MediaStore.Images.Media.insertImage(getContentResolver(), imagen, "", "");
                    if (position < photoUrls.size() - 1) {
                        exportPhoto(position + 1);
                    } else {
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                        }
                        // A run that skipped failed photos but reached the last one still reports
                        // partial success as an error.
                        if (failedCount > 0) {
                            ui.showErrorToast("No se han descargado todas las fotos. Inténtalo más tarde.", "Not all photos were downloaded, please try again later", "Nem todas as fotos foram exportadas, tente novamente mais tarde", getBaseContext());
                        } else {
                            ui.showSuccessToast("Has exportado el álbum", "You have exported the album", "Você exportou um álbum", getBaseContext());
                        }
                    }
                    // Only targets that delivered a bitmap are removed. Failed ones stay in the
                    // list until the next run clears it.
                    pendingTargets.remove(this);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeholderDrawable) {
                AppLog.debug(logTag, "onPrepare");
                // The request sets no placeholder, so this branch runs only when Picasso hands
                // over a non-null drawable. It then inserts that drawable's bitmap and advances
                // the chain exactly as a loaded bitmap would.
                if(!photoInserted && placeholderDrawable != null){
                    Bitmap bitmap = ((BitmapDrawable)placeholderDrawable).getBitmap();
                    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                    photoInserted = true;
                    if(position<photoUrls.size()-1){
                        exportPhoto(position + 1);
                    }else{
                        if (progressDialog != null){
                            progressDialog.dismiss();
                        }
                        if (failedCount > 0) {
                            ui.showErrorToast("No se han descargado todas las fotos. Inténtalo más tarde.", "Not all photos were downloaded, please try again later", "Nem todas as fotos foram exportadas, tente novamente mais tarde", getBaseContext());
                        } else {
                            ui.showSuccessToast("Has exportado el álbum", "You have exported the album","Você exportou um álbum",getBaseContext());
                        }
                    }
                }
            }
        };
        // Added before into() is called, so the remove in onBitmapLoaded finds the target even if
        // Picasso calls back synchronously, for example from its memory cache.
        if(pendingTargets!=null) {
            pendingTargets.add(target);
        }
        Picasso.get()
            .load(photoUrls.get(position))
            .into(target);
    }

    /**
     * Closes the soft keyboard using the title field's window token. It needs bindViews to have
     * set titleEditText first.
     */
    public void hideKeyboard(){
        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
    }

    /**
     * Defaults for an unsaved album: likes on, private, downloads allowed, empty title, no photos.
     * albumNumber comes from the current nextAlbumNumber, so call it after that number is final.
     */
    public void initNewAlbum(){
        albumMap = new HashMap<String,Object>();
        albumMap.put("likes", true);
        albumMap.put("open", false);
        albumMap.put("download", true);
        albumMap.put("title", "");
        albumMap.put("albumNumber", nextAlbumNumber);
        albumMap.put("photosNumber", 0);
        albumId = "";
    }

    public void updateLikesButton(){
        hideKeyboard();
        if(Boolean.parseBoolean(albumMap.get("likes").toString())){
            likesButton.setText(ui.localize("\"Me gusta\" activado", "Likes enabled", "Curtidas ativadas", getBaseContext()));
            likesButton.setTextColor(Color.argb(255, 251, 0, 73));
        }else{
            likesButton.setText(ui.localize("\"Me gusta\" desactivado", "Likes disabled", "Curtidas desativadas", getBaseContext()));
            likesButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    public void updateOpenButton(){
        hideKeyboard();
        if(Boolean.parseBoolean(albumMap.get("open").toString())){
            openButton.setText(ui.localize("Álbum público", "Public album", "Álbum público", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 76, 218, 100));
        }else{
            openButton.setText(ui.localize("Álbum privado", "Private album", "Álbum privado", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * Appends photosNumber straight from albumMap. It is 0 for a new album and is refreshed by
     * each snapshot in edit mode.
     */
    public void updatePhotoCountLabel(){
        exportTitle.setText(ui.localize("Puedes descargar todas las fotos de este álbum. Esto puede tardar unos minutos. El número de fotos en este álbum es ", "You can download all the photos from this album to your phone. This may take some time. Number of photos in this album:", "Você pode exportar todas as fotos deste álbum para o seu celular. Isso pode levar algum tempo. Quantidade de fotos neste álbum:",getBaseContext()) + albumMap.get("photosNumber") + ".");
    }

    /**
     * Must run after bindViews and after onCreate has read nextAlbumNumber and albumMap. Edit mode
     * relies on albumMap from the intent being non-null before loadAlbum and the update calls read
     * it.
     */
    public void refreshUi(){
        // Edit mode: fill the title from the passed map, style the button as a red DELETE, and
        // start listening to the album document.
        if (nextAlbumNumber == 0){
            titleEditText.setText(albumMap.get("title").toString());
            ui.styleButtonWithColor(deleteButton, 251, 0, 73);
            deleteButton.setText(ui.localize("ELIMINAR", "DELETE", "EXCLUIR", getBaseContext()));
            loadAlbum();
        }else{
            navigationTitle.setText(ui.localize("NUEVO", "NEW", "NOVO", getBaseContext()));
            deleteButton.setText(ui.localize("NUEVO", "NEW", "NOVO", getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            ui.styleButtonWithColor(deleteButton, 76, 218, 100);
            deleteLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            initNewAlbum();
        }
        // Both modes end by drawing the three toggles and the count label from whatever albumMap
        // now holds.
        updateLikesButton();
        updateOpenButton();
        updateDownloadButton();
        updatePhotoCountLabel();
    }

    /**
     * Looks up every view and then wires all listeners. Each listener reads albumMap only when
     * tapped, so binding can happen before onCreate loads the intent data.
     */
    public void bindViews(){
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsaved toggle or title changes lead to the confirmation dialog instead of
                // closing straight away.
                if(modified == 1){
                    ui.showExitDialog(PhotosEdit.this);
                }else {
                    finish();
                }
            }
        });
        titleEditText = findViewById(R.id.titleEditText);
        titleTextView = findViewById(R.id.titleTextView);
        likesButton = findViewById(R.id.likesButton);
        likesTitle = findViewById(R.id.likesTitle);
        openButton = findViewById(R.id.openButton);
        openTitle = findViewById(R.id.openTitle);
        downloadButton = findViewById(R.id.downloadButton);
        downloadTitle = findViewById(R.id.downloadTitle);
        saveButton = findViewById(R.id.saveButton);
        savePB = findViewById(R.id.savePB);
        deleteButton = findViewById(R.id.deleteButton);
        deletePB = findViewById(R.id.deletePB);
        deleteLayout = findViewById(R.id.deleteLayout);
        exportTitle = findViewById(R.id.exportTitle);
        exportButton = findViewById(R.id.exportButton);
        exportLayout = findViewById(R.id.exportLayout);
        limitLayout = findViewById(R.id.limitLayout);
        limitTitle = findViewById(R.id.limitTitle);

        ui.applyFont(navigationTitle, "demi", getBaseContext());
        ui.applyFont(titleEditText, "demi", getBaseContext());
        ui.applyFont(titleTextView, "regular", getBaseContext());
        ui.applyFont(likesButton, "bold", getBaseContext());
        ui.applyFont(likesTitle, "regular", getBaseContext());
        ui.applyFont(openButton, "bold", getBaseContext());
        ui.applyFont(openTitle, "regular", getBaseContext());
        ui.applyFont(downloadButton, "bold", getBaseContext());
        ui.applyFont(downloadTitle, "regular", getBaseContext());
        ui.applyFont(saveButton, "bold", getBaseContext());
        ui.applyFont(deleteButton, "bold", getBaseContext());
        ui.applyFont(exportTitle, "regular", getBaseContext());
        ui.applyFont(exportButton, "bold", getBaseContext());
        ui.applyFont(limitTitle, "regular", getBaseContext());

        ui.styleButtonWithColor(saveButton, 76, 218, 100);
        ui.styleButtonWithColor(exportButton, 0, 122, 255);

        titleEditText.setHint(ui.localize("Título", "Title", "Título", getBaseContext()));
        titleTextView.setText(ui.localize("Indica el título del álbum. Este título aparecerá si añades más de 1 álbum.","Specify the title of the album. This title will only be shown if you add more than 1 album.","Especifique o título do álbum. Este título somente será exibido caso você adicionar mais de um álbum.", getBaseContext()));
        likesTitle.setText(ui.localize("Puedes mostrar u ocultar el botón \"Me gusta\" para tus invitados","You can show or hide the Like button for guests", "Você pode mostrar ou ocultar o botão Curtir aos convidados", getBaseContext()));
        openTitle.setText(ui.localize("Si el álbum es privado, solo tú puedes subir fotos. Si es público, tus invitados también podrán subir fotos del evento. En ambos casos solo tú puedes eliminar las fotos del álbum.", "If the album is private, only you can upload photos to it. If it is public, then your guests will also be able to upload their photos from the event. In both cases, only you can delete photos from the album.","Se o álbum for privado, somente você poderá carregar fotos nele. Se for público, seus convidados também poderão carregar suas fotos do evento. Em ambos os casos, somente você poderá excluir fotos do álbum.", getBaseContext()));
        downloadTitle.setText(ui.localize("Puedes permitir o prohibir a tus invitados guardar fotos de este álbum. En todo caso tú siempre podrás guardar cualquier foto.", "You can allow or prohibit guests to save photos from this album to their phones. In any case, you can always save any photo.","Você pode permitir ou proibir que os convidados façam download das fotos desse álbum em seus celulares. Qualquer caso, você sempre poderá fazer download de qualquer foto.", getBaseContext()));
        saveButton.setText(ui.localize("GUARDAR","SAVE","SALVAR", getBaseContext()));
        exportButton.setText(ui.localize("EXPORTAR","EXPORT","EXPORTAR", getBaseContext()));

        titleEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Clears the error colour that Save puts on the hint text when the title is empty.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ui.setGrayTextColor(titleTextView);
            }

            public void afterTextChanged(Editable s) {
                // Only edits made while the field has focus count, so a programmatic setText on an
                // unfocused field leaves the dirty flag alone.
                if(titleEditText.hasFocus()) {
                    modified = 1;
                }
            }
        });

        likesButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Each toggle stores a real Boolean back into albumMap. Save then sends that
                // value, and the matching update method redraws the button.
                if (!Boolean.parseBoolean(albumMap.get("likes").toString())) {
                    albumMap.put("likes", true);
                } else {
                    albumMap.put("likes", false);
                }
                updateLikesButton();
                modified = 1;
            }
        });
        openButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (!Boolean.parseBoolean(albumMap.get("open").toString())) {
                    albumMap.put("open", true);
                } else {
                    albumMap.put("open", false);
                }
                updateOpenButton();
                modified = 1;
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (!Boolean.parseBoolean(albumMap.get("download").toString())) {
                    albumMap.put("download", true);
                } else {
                    albumMap.put("download", false);
                }
                updateDownloadButton();
                modified = 1;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                hideKeyboard();
                // An empty title blocks saving and only recolours the hint text. Whitespace counts
                // as a title.
                if(titleEditText.getText().toString().length() > 0) {
                    ui.startLoading(saveButton, savePB, 76, 218, 100);
                    // A non-empty albumId means the document already exists, so only the title and
                    // the three flags are patched. albumNumber and photosNumber on the server are
                    // left as they are.
                    if(albumId.length()>0) {
                        firestore.collection("events").document("event" + eventNumber).collection("photos").document(albumId)
                                .update("title", titleEditText.getText().toString(), "likes", albumMap.get("likes"), "open", albumMap.get("open"), "download", albumMap.get("download"))
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    public void onSuccess(Void aVoid) {
                                        ui.finishLoading(saveButton, savePB, 76, 218, 100);
                                        ui.showSuccessToast("Has actualizado el álbum","You have updated the album","Você atualizou o álbum", getBaseContext());
                                        modified = 0;
                                        Intent intent = new Intent();
                                        // RESULT_OK with no data tells the caller the album
                                        // changed. Deletion sends data "albumDeleted" instead.
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    public void onFailure(Exception e) {
                                        ui.finishLoading(saveButton, savePB, 76, 218, 100);
                                        ui.showErrorToast("Error al actualizar el álbum","Album updating error","Erro ao atualizar o álbum", getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                    }else{
                        // The title is copied into the map only on this path, because set() writes
                        // the whole map as the new document.
                        albumMap.put("title", titleEditText.getText().toString());
                        firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + nextAlbumNumber)
                                .set(albumMap)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    public void onSuccess(Void aVoid) {
                                        deleteLayout.setVisibility(View.VISIBLE);
                                        exportLayout.setVisibility(View.VISIBLE);
                                        // From here on the screen holds an existing document, so
                                        // the next Save takes the update branch. For example,
                                        // nextNumber 3 creates album3, and a second Save updates
                                        // album3.
                                        albumId = "album" + nextAlbumNumber;
                                        ui.finishLoading(saveButton, savePB, 76, 218, 100);
                                        ui.showSuccessToast("Has guardado el álbum","You have saved the album","Você salvou o álbum", getBaseContext());
                                        modified = 0;
                                        Intent intent = new Intent();
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    public void onFailure(Exception e) {
                                        ui.finishLoading(saveButton, savePB, 76, 218, 100);
                                        ui.showErrorToast("Error al guardar el álbum","Album saving error","Erro ao salvar o álbum", getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                    }
                    // The appAction counter is raised as soon as a save is sent, before Firestore
                    // answers, so failed saves count too.
                    ui.saveInt("appAction", ui.getIntSetting("appAction", getBaseContext()) + 1, getBaseContext());
                }else{
                    ui.setErrorTextColor(titleTextView);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // In new mode this button is NEW. It advances the number and resets the form, so
                // the next Save creates another document. From album3 it moves to album4, even if
                // album3 was never saved.
                if(nextAlbumNumber != 0) {
                    nextAlbumNumber = nextAlbumNumber + 1;
                    titleEditText.setText("");
                    initNewAlbum();
                    updateLikesButton();
                    updateOpenButton();
                    updateDownloadButton();
                    updatePhotoCountLabel();
                    albumId = "";
                    deleteLayout.setVisibility(View.GONE);
                    exportLayout.setVisibility(View.GONE);
                }else{
                    // In edit mode a one-item action sheet asks for confirmation. Position 0 is
                    // the Delete entry; Cancel does nothing.
                    ArrayList<String> options = new ArrayList<String>();
                    options.add(ui.localize("Eliminar","Delete","Excluir", getBaseContext()));
                    new AlertDialogBuilder(
                            PhotosEdit.this, options)
                            .setTitle(ui.localize("Eliminar el álbum\n\n¿Seguro que quieres eliminar este álbum?","Delete album\n\nAre you sure you want to delete this album?","Excluir álbum\n\nTem certeza de que deseja excluir este álbum?", getBaseContext()))
                            .setCancelText(ui.localize("Cancelar","Cancel","Cancelar", getBaseContext()))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new OnDialogClickListener() {
                                public void onClick(String item, int pos) {
                                    if (pos == 0) {
                                        ui.startLoading(deleteButton, deletePB, 251, 0, 73);
                                        // The document is addressed through albumMap's
                                        // albumNumber, which matches the path loadAlbum listens
                                        // on.
                                        firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumMap.get("albumNumber").toString())
                                                .delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    public void onSuccess(Void aVoid) {
                                                        ui.finishLoading(deleteButton, deletePB, 251, 0, 73);
                                                        ui.showSuccessToast("Has eliminado el álbum","You have deleted the album","Você excluiu o álbum", getBaseContext());
                                                        Intent intent = new Intent();
                                                        // The "albumDeleted" data URI lets the caller tell a
                                                        // deletion apart from a plain save before this
                                                        // screen finishes.
                                                        intent.setData(Uri.parse("albumDeleted"));
                                                        setResult(Activity.RESULT_OK, intent);
                                                        finish();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    public void onFailure(Exception e) {
                                                        ui.finishLoading(deleteButton, deletePB, 251, 0, 73);
                                                        ui.showErrorToast("Error al eliminar el álbum","Album deleting error","Erro ao excluir o álbum", getBaseContext());
                                                        AppLog.error(logTag, "Error deleting document", e);
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The count comes from albumMap, which for an edited album is the live value from
                // the snapshot listener. A new album has 0 and gets only the warning.
                if(Integer.parseInt(albumMap.get("photosNumber").toString())>0) {
                    // A runtime request is made only on API 23 to 28, while not yet granted. Below
                    // 23 the permission is granted at install time, and from 29 on the gallery
                    // insert needs no permission.
                    // After a request the tap ends here, so the user must press export again;
                    // granting does not start the export.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                            && ContextCompat.checkSelfPermission(
                            PhotosEdit.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                            ActivityCompat.requestPermissions(PhotosEdit.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    101);
                            return;
                        }
                    }
                    // URLs are fetched only when no list is cached. A later export reuses the
                    // earlier list without asking Firestore again.
                    if (photoUrls == null || photoUrls.size() == 0) {
                        ui.updateLoadingDialog("Guardando", "Saving", "Download", progressDialog, 0f, getBaseContext());
                        firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumMap.get("albumNumber")).collection("photos")
                                .orderBy("date")
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        // Recreated on every completion, so a failed query leaves
                                        // an empty list and the next tap fetches again.
                                        photoUrls = new ArrayList<>();
                                        if (task.isSuccessful()) {
                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                // Every document in the subcollection must carry an
                                                // "image" field, because its string form is used as
                                                // the URL.
                                                photoUrls.add(document.get("image").toString());
                                            }
                                            if (photoUrls.size() > 0) {
                                                // A fresh run clears both flags, the failure count
                                                // and any targets left from an earlier run, then
                                                // starts at the first URL.
                                                exportPaused = exportStopped = false;
                                                failedCount = 0;
                                                if(pendingTargets!=null && pendingTargets.size()>0) {
                                                    pendingTargets.clear();
                                                }
                                                exportPhoto(0);
                                            }else{
                                                ui.showWarningToast("El álbum está vacío ahora, no hay fotos para exportar", "The album is empty now, no photos to export", "O álbum está vazio agora, não há fotos para exportar", getBaseContext());
                                            }
                                        } else {
                                            ui.showConnectionError(getBaseContext());
                                            AppLog.error(logTag, "Albums failed.", task.getException());
                                        }
                                    }
                                });
                    } else {
                        // The cached-list path resets exportStopped, failedCount and the targets,
                        // while exportPaused keeps its value from the previous run.
                        exportStopped = false;
                        failedCount = 0;
                        if(pendingTargets!=null && pendingTargets.size()>0) {
                            pendingTargets.clear();
                        }
                        exportPhoto(0);
                    }
                }else{
                    ui.showWarningToast("El álbum está vacío ahora, no hay fotos para exportar", "The album is empty now, no photos to export", "O álbum está vazio agora, não há fotos para exportar", getBaseContext());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before bindViews, and bindViews must run before anything that
        // touches the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_edit);
        bindViews();
        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        ui.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // A missing nextNumber extra defaults to 1, which opens the screen in new-album mode. Only
        // an explicit 0 selects edit mode.
        nextAlbumNumber = getIntent().getIntExtra("nextNumber", 1);
        albumId = getIntent().getStringExtra("idString");
        albumMap = (HashMap<String, Object>) getIntent().getSerializableExtra("albumMap");
        photoCount = getIntent().getIntExtra("numberOfPhotos", 0);
        // Three bands. 800 or fewer hides the notice. 801 to 999, for example 950, shows the
        // near-limit text with the count. 1000 or more shows the reached text in red.
        if(photoCount>800){
            if(photoCount<1000){

                limitTitle.setText(ui.localize("*El límite de las fotos casi está alcanzado. Ahora hay " + photoCount + " fotos, el máximo es 1000. Por favor, descarga algunas fotos y/o álbums y elimínalos de la app para dejar espacio a nuevas fotos.", "*The photo limit is almost reached. Now, " + photoCount + " photos are uploaded, the allowed number is 1000. Please download a part of the photos and/or albums and delete them from the app to make room for new photos.", "*Você quase que atingiu a limite de fotos. Agora foram carregadas " + photoCount + "  fotos, 1000 permitidas. Por favor, exporte uma parte de fotos e/ou álbuns e as exclua do aplicativo para ter espaço para fotos novas.", getBaseContext()));
            }else{
                limitTitle.setText(ui.localize("*Se ha alcanzado el límite de fotos. Por favor, descarga algunas fotos y/o álbums y elimínalos de la app para dejar espacio a nuevas fotos.", "*The photo limit is reached. Please download a part of the photos and/or albums and delete them from the app to make room for new photos.", "*Você atingiu a limite de fotos. Por favor, exporte uma parte de fotos e/ou álbuns e as exclua do aplicativo para ter espaço para fotos novas.", getBaseContext()));
                limitTitle.setTextColor(Color.argb(255, 251, 0, 73));
            }
            limitLayout.setVisibility(View.VISIBLE);
        }else{
            limitLayout.setVisibility(View.GONE);
        }
        // Called only after all extras are read, since refreshUi picks its mode from
        // nextAlbumNumber.
        refreshUi();
        ui.hideSystemUi(getWindow());

        // Created after refreshUi, which is safe because only an export tap uses it. Cancelling
        // it, for example with the back key, triggers the Stop confirmation below.
        progressDialog = new Dialog(PhotosEdit.this);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                // Downloads keep running while the question is open; pausing only stops
                // exportPhoto from redrawing the dialog over it.
                exportPaused = true;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PhotosEdit.this,R.style.AlertDialogCustom));
                alertDialogBuilder.setTitle(ui.localize("Detener descarga", "Stop downloading", "Parar de exportar", getBaseContext()));
                alertDialogBuilder.setMessage(ui.localize("¿Seguro que quieres detener la descarga?","Are you sure you want to stop downloading?","Tem certeza de que deseja parar de exportar?", getBaseContext()));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setNegativeButton(ui.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Resuming re-shows the progress dialog at 0 with the generic "Saving"
                        // text. The next photo restores the real numbers.
                        exportPaused = false;
                        ui.updateLoadingDialog("Guardando", "Saving", "Download", progressDialog, 0f, getBaseContext());
                    }
                });
                alertDialogBuilder.setPositiveButton(ui.localize("Detener", "Stop", "Parar", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        // Takes effect at the next exportPhoto call, so the photo currently
                        // loading is still saved.
                        exportStopped = true;
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Detaches the album listener, if one was registered, so Firestore stops delivering snapshots
     * to this finished activity.
     */
    @Override
    protected void onDestroy() {
        if (albumListener != null) {
            albumListener.remove();
        }
        super.onDestroy();
    }

    /**
     * Handles only request 101, the storage request made by the export button.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // Granting does nothing more here; the user has to press export again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // On denial, this dialog offers to open the app's system settings page so the
                    // permission can be granted by hand.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PhotosEdit.this,R.style.AlertDialogCustom));
                    alertDialogBuilder.setTitle(ui.localize("No hay acceso a Fotos", "No access to Photos", "Sem acesso a Fotos", getBaseContext()));
                    alertDialogBuilder.setMessage(ui.localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", getBaseContext()));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(ui.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI built from this app's package name makes the
                            // settings intent open this app's details screen.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(ui.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }
        }
    }
}
