/*
 * Lets the user pick a gallery photo for one person in an event section, crop it, and upload it.
 * onCreate reads the section, photo id, person number and target size from the intent.
 * onActivityResult places the picked bitmap in the crop view and marks that a pick happened. The
 * upload click scales the crop, writes it as a JPEG, uploads it to Firebase Storage and merges the
 * download URL into a Firestore document. It ends the loading state on every save, upload and
 * database outcome.
 */
package com.mivedor.quinceanera.Other;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UploadPhotos extends androidx.appcompat.app.AppCompatActivity {
    //global variables
    UiHelper helper = new UiHelper();
    /**
     * The only image view on this screen; it shows the current photo first and then each new pick.
     */
    CropView cropView;
    ImageButton backButton;
    Button galleryButton;
    Button uploadButton;
    ProgressBar progressBar;
    TextView titleView;
    TextView navigationTitle;
    /**
     * Set to 1 only after onActivityResult decodes a bitmap, so the photo loaded in onCreate
     * cannot be uploaded again as it is.
     */
    int imageSelected = 0;
    LinearLayout navigationBar;
    String photoId;
    /**
     * Names the Firestore collection; the value "court" also changes the storage folder and the
     * field name.
     */
    String photoSection;
    /**
     * Appended to the storage name and the field label only in the court section; it defaults to
     * 1.
     */
    int personNumber;
    /**
     * Target size passed to scaleBitmap before saving; each defaults to 200 when the extra is
     * absent.
     */
    int height;
    int width;
    //firestore
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageReference;
    String eventId;
    String tag = "UploadPhotos";

    public void initViews() {
        //initialize xml objects
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.title);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        progressBar = findViewById(R.id.uploadPB);

        cropView = findViewById(R.id.crop_view);

        //adjust selected design elements
        helper.styleButtonWithColor(galleryButton, 0,0,0);
        helper.styleButtonWithColor(uploadButton, 76,218,100);
        helper.applyFont(titleView, "regular", getBaseContext());
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(galleryButton, "bold", getBaseContext());
        helper.applyFont(uploadButton, "bold", getBaseContext());
        // Rounds the crop view's corners with a radius of 30.
        helper.setRoundedCorners(cropView, 30);

        //style the navigation header
        helper.applyHeaderStyle(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        //localize navigation and title text
        navigationTitle.setText(helper.localize("SUBIR FOTO", "UPLOAD PHOTO", "CARREGAR FOTO", getBaseContext()));
        titleView.setText(helper.localize("Elige una foto y súbela", "Select a photo and upload it", "Selecione a foto e faça o upload", getBaseContext()));

        //localize
        galleryButton.setText(helper.localize("GALERÍA", "GALLERY", "GALERIA",getBaseContext()));
        uploadButton.setText(helper.localize("SUBIR", "UPLOAD", "UPLOAD", getBaseContext()));

        //open gallery
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto , 1);
            }
        });

        //upload the cropped photo to storage and save its url in the database
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the full-screen screen, this checks only the crop view, since no other
                // view can hold the picked photo.
                if (cropView.crop() != null && imageSelected == 1) {
                    helper.startLoading(uploadButton, progressBar, 76, 218, 100);
                    // For example, eventId "7", photoId "abc" and personNumber 2 give
                    // "/events/event7/padrinos/abc", or "/events/event7/court/abc2" in the court
                    // section.
                    String urlHint = "/events/event" + eventId + "/padrinos/" + photoId;
                    if (photoSection.equals("court")) {
                        urlHint = "/events/event" + eventId + "/court/" + photoId + personNumber;
                    }
                    StorageReference imagesRef = storageReference.child(urlHint);
                    // Scales the current crop to the intent's height and width, 200 by 200 by
                    // default, before it is written to disk.
                    Bitmap decoded = helper.scaleBitmap(cropView.crop(), height, width);
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    // The same private "profile.jpg" file the full-screen screen writes,
                    // overwritten on each upload.
                    File mypath=new File(directory,"profile.jpg");
                    FileOutputStream fos = null;
                    boolean saved = false;
                    // Written at JPEG quality 65, lower than the 85 used for full-screen images.
                    try {
                        fos = new FileOutputStream(mypath);
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        saved = decoded.compress(Bitmap.CompressFormat.JPEG, 65, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // A failed close clears saved, so a file that may be incomplete is not
                        // sent.
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException e) {e.printStackTrace(); saved = false;}
                    }
                    // Returns before any storage work, after clearing the loading state that was
                    // started above.
                    if (!saved) {
                        helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                        helper.showPhotoUploadError(getBaseContext());
                        return;
                    }
                    //upload it to firebase storage
                    StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
                    UploadTask uploadTask = imagesRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata);
                    //get uri after uploding photo to Firebase Storage
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                            // Rethrowing fails the chained task, so upload and download-URL errors
                            // both reach the else branch of onComplete.
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }

                            // Continue with the task to get the download URL
                            return imagesRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                AppLog.debug(tag, "metadata: " + task.getResult());
                                //save image url
                                String photoLabel = "photo";
                                // In the court section, each person gets a separate field in the
                                // shared document; for example, person 2 writes "photo2".
                                if (photoSection.equals("court")) {
                                    photoLabel = "photo" + personNumber;
                                }
                                Map<String, Object> imageInfo = new HashMap<>();
                                imageInfo.put(photoLabel, task.getResult().toString());
                                // With the example above, this writes
                                // events/event7/<photoSection>/abc. Other sections use their own
                                // collection name here, while their storage folder is always
                                // "padrinos".
                                firestore.collection("events").document("event" + eventId)
                                        .collection(photoSection).document(photoId).set(imageInfo, SetOptions.merge())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                //stop loading and show the success message
                                                helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                                                helper.showPhotoUploaded(getBaseContext());
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                                        helper.showPhotoUploadError(getBaseContext());
                                        AppLog.error(tag, "Error updating document", e);
                                    }
                                });
                            }
                            else {
                                // Reached when the upload or getDownloadUrl failed; no Firestore
                                // write is made.
                                helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                                helper.showPhotoUploadError(getBaseContext());
                                AppLog.error(tag, "Error updating document", task.getException());
                            }
                        }
                    });
                }
                //else -> if no image
                else {
                    helper.showSelectPhotoHint(getBaseContext());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result){

        // requestCode is not checked, so any image returned to this screen is treated as the
        // gallery pick.
        Bitmap decoded = BitmapUtils.getBitmapFromResult(this, resultCode, result);

        // A cancelled pick (no bitmap) keeps the screen as it was.
        if (decoded == null) return;
        //mark that an image was picked
        imageSelected = 1;

        // Replaces the crop view's current image; cropping then applies to this bitmap.
        cropView.setImageBitmap(decoded);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uploadphotos);

        // Runs before the intent extras are read, which is safe because photoSection and the
        // others are used only inside click callbacks.
        initViews();

        //Initialize firestore variables
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // An empty default yields the bare "event" document and storage folder.
        eventId = preferences.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        //get info about image
        photoId = getIntent().getStringExtra("idString");
        // Must be present, since the upload click calls equals on it.
        photoSection = getIntent().getStringExtra("photoSection");
        personNumber = getIntent().getIntExtra("personNumber", 1);
        height = getIntent().getIntExtra("height", 200);
        width = getIntent().getIntExtra("width", 200);

        String currentPhoto = getIntent().getStringExtra("photo");
        //load the current photo into the crop view
        helper.loadImageWithFallback(currentPhoto, "emptyuserphoto", cropView, null, true, this);

        helper.hideSystemUi(getWindow());
    }
}
