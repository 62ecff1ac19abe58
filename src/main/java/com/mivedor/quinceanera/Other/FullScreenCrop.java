/*
 * Lets the user pick a gallery image for one event screen image, chosen by the "cropImage" intent
 * extra, and upload it. onCreate reads that extra before initViews, which uses it to pick the
 * titles and, later, the upload branch. onActivityResult puts the picked bitmap in the crop view,
 * or in the plain image view for "launch". The upload click writes a JPEG into the app's private
 * "imageDir" folder. uploadImage then sends it to Firebase Storage and stores its download URL in
 * Firestore, and each outcome ends the loading state with a photo or image message based on
 * cropImage.
 */
package com.mivedor.quinceanera.Other;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class FullScreenCrop extends androidx.appcompat.app.AppCompatActivity {
    //global variables
    UiHelper helper = new UiHelper();
    /**
     * Shows and crops the picked image for every cropImage value except "launch"; onCreate makes
     * it invisible in launch mode.
     */
    CropView cropView;
    /**
     * Holds the current or picked image in launch mode only; the launch upload reads its drawable
     * as a BitmapDrawable and resizes that.
     */
    ImageView imageView;
    ImageButton backButton;
    Button galleryButton;
    Button uploadButton;
    ProgressBar progressBar;
    TextView titleView;
    TextView navigationTitle;
    /**
     * Set to 1 only in onActivityResult after a bitmap is decoded, so the current photo shown by
     * onCreate cannot be uploaded until the user picks a new image.
     */
    int imageSelected = 0;
    LinearLayout navigationBar;
    /**
     * The image slot from the intent. It is the last segment of the storage path and the Firestore
     * document id, and it must not be null because every branch here calls equals on it.
     */
    String cropImage;
    //firestore
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageReference;
    /**
     * Read from preferences with an empty default, in which case the paths use a bare "event" with
     * no number.
     */
    String eventId;
    String tag = "FullScreenCrop";

    /**
     * Needs cropImage to be set first, since the title choice below dereferences it.
     */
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
        imageView = findViewById(R.id.imageView);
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

        //style the navigation header
        helper.applyHeaderStyle(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        //change navigation and title text based on crop image (main, launch, background is default)
        if (cropImage.equals("main")) {
            navigationTitle.setText(helper.localize("PANTALLA PRINCIPAL", "MAIN IMAGE", "IMAGEM PRINCIPAL", getBaseContext()));
            titleView.setText(helper.localize("Elige una foto y súbela", "Select a photo and upload it", "Selecione a foto e faça o upload", getBaseContext()));
        }
        else if (cropImage.equals("launch")) {
            navigationTitle.setText(helper.localize("INVITACIÓN", "INVITATION", "CONVITE", getBaseContext()));
            titleView.setText(helper.localize("Elige una foto y súbela", "Select a photo and upload it", "Selecione a foto e faça o upload", getBaseContext()));
        }
        else {
            navigationTitle.setText(helper.localize("FONDO", "BACKGROUND", "FUNDO", getBaseContext()));
            titleView.setText(helper.localize("Elige una imagen y súbela", "Select an image and upload it", "Selecione a imagem e faça o upload", getBaseContext()));
        }

        //localize
        galleryButton.setText(helper.localize("GALERÍA", "GALLERY", "GALERIA",getBaseContext()));
        uploadButton.setText(helper.localize("SUBIR", "UPLOAD", "UPLOAD", getBaseContext()));


        //open gallery
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1. onActivityResult does not look at the request code, so any
                // image returned to this screen is treated as the pick.
                startActivityForResult(pickPhoto , 1);
            }
        });

        //upload the selected image to storage and save its url in the database
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either view holding a drawable passes the first test, so the selection flag is
                // what requires a fresh pick; the branch below then reads the view that the pick
                // filled.
                if ((cropView.crop() != null || imageView.getDrawable() != null) && imageSelected == 1) {
                    // Counts each accepted upload attempt in the "appAction" setting before it is
                    // known whether the save or the upload succeeds.
                    int intAction = helper.getIntSetting("appAction", getBaseContext());
                    intAction = intAction + 1;
                    helper.saveInt("appAction", intAction, getBaseContext());
                    // Every path after this ends in finishLoading: either below when the file
                    // cannot be saved, or in one of uploadImage's callbacks.
                    helper.startLoading(uploadButton, progressBar, 76, 218, 100);
                    //save the resized launch image to a file before uploading
                    if (cropImage.equals("launch")) {
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        // Both branches, and the photo upload screen, write the same
                        // "profile.jpg", so each upload overwrites the previous file before it is
                        // sent.
                        File mypath=new File(directory,"profile.jpg");
                        Bitmap b = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                        // Fits the image within 1080 by 1080 before it is written as a JPEG at
                        // quality 85.
                        Bitmap resized = helper.fitBitmap(b, 1080, 1080);
                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(mypath);
                            // Use the compress method on the BitMap object to write image to the OutputStream
                            saved = resized.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // A failed close sets saved back to false, so a file that may be
                            // incomplete is not uploaded.
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {e.printStackTrace(); saved = false;}
                        }

                        // saved stays false if opening or compressing threw, and it is false when
                        // compress reports failure.
                        if (saved) {
                            uploadImage(mypath);
                        }
                        else {
                            helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                            helper.showImageUploadError(getBaseContext());
                        }
                    }
                    else {
                        //save the cropped bitmap to a file before uploading
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File mypath=new File(directory,"profile.jpg");
                        FileOutputStream fos = null;
                        boolean saved = false;
                        try {
                            fos = new FileOutputStream(mypath);
                            // Use the compress method on the BitMap object to write image to the OutputStream
                            saved = cropView.crop().compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) fos.close();
                            } catch (IOException e) {e.printStackTrace(); saved = false;}
                        }
                        if (saved) {
                            uploadImage(mypath);
                        }
                        else {
                            helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                            // Launch takes the other branch, so here the image message is shown
                            // only for values other than main, background and launch.
                            if (cropImage.equals("main") || cropImage.equals("background")) {
                                helper.showPhotoUploadError(getBaseContext());
                            }
                            else {
                                helper.showImageUploadError(getBaseContext());
                            }
                        }
                    }

                }
                //else -> if no image
                else {
                    // No new pick yet: main and background get the photo hint, and every other
                    // slot gets the image hint.
                    if (cropImage.equals("main") || cropImage.equals("background")) {
                        helper.showSelectPhotoHint(getBaseContext());
                    }
                    else {
                        helper.showSelectImageHint(getBaseContext());
                    }
                }
            }
        });
    }

    //upload image to firebase storage
    public void uploadImage(File image) {
        // For example, eventId "42" and cropImage "main" give "/events/event42/main", so each slot
        // has one storage object that every new upload replaces.
        String urlHint = "/events/event" + eventId + "/" + cropImage;
        StorageReference imagesRef = storageReference.child(urlHint);

        //upload it to firebase storage
        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
        // The file is sent with an explicit JPEG content type; uploadImage does not check that the
        // file exists.
        UploadTask uploadTask = imagesRef.putFile(Uri.fromFile(new File(image.getAbsolutePath())), metadata);
        //get uri after uploding photo to Firebase Storage
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing makes the chained task fail, so onComplete handles upload failures
                // and download-URL failures in the same else branch.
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
                    Map<String, Object> imageInfo = new HashMap<>();
                    // With the example above, this writes the "image" field of
                    // events/event42/images/main; merge keeps any other fields in that document.
                    imageInfo.put("image", task.getResult().toString());
                    firestore.collection("events").document("event" + eventId)
                            .collection("images").document(cropImage).set(imageInfo, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    //stop loading and show the success message
                                    helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                                    // Clears the loading state before the message is shown,
                                    // matching the failure paths below.
                                    if (cropImage.equals("main") || cropImage.equals("background")) {
                                        helper.showPhotoUploaded(getBaseContext());
                                    }
                                    else {
                                        helper.showImageUploaded(getBaseContext());
                                    }                            }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                            if (cropImage.equals("main") || cropImage.equals("background")) {
                                helper.showPhotoUploadError(getBaseContext());
                            }
                            else {
                                helper.showImageUploadError(getBaseContext());
                            }
                            AppLog.error(tag, "Error updating document", e);
                        }
                    });
                }
                else {
                    // Reached when either the upload or getDownloadUrl failed; nothing is written
                    // to Firestore in this case.
                    helper.finishLoading(uploadButton, progressBar, 76, 218, 100);
                    if (cropImage.equals("main") || cropImage.equals("background")) {
                        helper.showPhotoUploadError(getBaseContext());
                    }
                    else {
                        helper.showImageUploadError(getBaseContext());
                    }
                    AppLog.error(tag, "Error updating document", task.getException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result){

        // Only resultCode and the returned intent are passed on; requestCode is ignored.
        Bitmap decoded = BitmapUtils.getBitmapFromResult(this, resultCode, result);

        // A cancelled pick (no bitmap) keeps the screen as it was.
        if (decoded == null) return;
        //mark that an image was picked
        imageSelected = 1;
        // Launch mode shows the pick in imageView because the crop view is hidden there.
        if (cropImage.equals("launch")) {
            imageView.setImageBitmap(decoded);
        }
        else {
            cropView.setImageBitmap(decoded);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreencrop);

        // Read before initViews, which dereferences it; a missing extra would make initViews
        // throw.
        cropImage = getIntent().getStringExtra("cropImage");
        initViews();

        //Initialize firestore variables
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Firebase handles are set after initViews, which is safe because they are used only from
        // click callbacks.
        eventId = preferences.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        //show current full screen photo if possible
        String currentPhoto = getIntent().getStringExtra("photo");

        //select the background and crop it
        if (cropImage.equals("launch")) {
            // INVISIBLE hides the crop view but keeps its layout space, and imageView takes its
            // place for the launch image.
            cropView.setVisibility(View.INVISIBLE);
            helper.loadImageWithFallback(currentPhoto, "null", imageView, null, false, this);
        }
        else {
            // Loads the stored image from the "photo" extra into the crop view, with the named
            // fallback image if it cannot be shown.
            helper.loadImageWithFallback(currentPhoto, "emptyfullscreenphoto", cropView, null, true, this);
        }

        helper.hideSystemUi(getWindow());
        helper.hideSystemUi(getWindow());
    }
}
