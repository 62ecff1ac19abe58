/*
 * Lets a guest or admin pick one image from the device, add a description and upload it to an
 * event album. The gallery picker result sets the preview and marks a photo as chosen, which the
 * upload button requires along with a non-empty description and fewer than 1000 photos. Upload
 * scales the bitmap, writes it as a JPEG to one fixed private file, and sends that file to
 * Firebase Storage. It then fetches the download URL and adds a Firestore document in the album's
 * photos collection. On success the form resets and updatePhotoCounts raises the local count, sets
 * the activity result, increments the album's photosNumber and every ten uploads recounts all
 * albums. onCreate must run before any upload, since it reads the event number from preferences
 * and the album number from the intent.
 */
package com.mivedor.quinceanera.Photos;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.BitmapUtils;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PhotosAdd extends AppCompatActivity {

    String TAG = "PhotosAdd";

    FirebaseFirestore firestore;
    FirebaseStorage storage;
    StorageReference storageRef;
    SharedPreferences preferences;
    /**
     * Read from the "profile" preferences with default ""; it is joined into both the Storage path
     * and the Firestore path as "event" + eventNumber.
     */
    String eventNumber;
    int userId;
    /**
     * Stored as the "author" of each uploaded photo; an admin (userId 2) with no saved guest id is
     * written as "[admin]".
     */
    String guestId = "";
    UiHelper helper = new UiHelper();
    /**
     * Comes from the "albumMap" intent extra; only its "albumNumber" value is read.
     */
    HashMap<String, Object> albumMap = null;
    /**
     * photoCount is the event's total photo count checked against the 1000 limit,
     * photosSinceAlbumCheck counts uploads since the last full recount, and photoSelected is 1
     * once a picked image is in the preview and 0 again after a successful upload.
     */
    int photoCount, photosSinceAlbumCheck, albumNumber = 1, photoSelected = 0;

    //Layout Views
    LinearLayout navigationLayout;
    TextView navigationTitle, uploadTitle;
    ImageButton backButton;

    ImageView photoImageView;
    EditText descriptionInput;
    Button galleryButton, uploadButton;
    ProgressBar uploadProgressBar;

    /**
     * Always writes to imageDir/profile.jpg, replacing the previous contents; the upload button
     * builds the same path to read the size and upload, so the two names must stay equal. Quality
     * is the JPEG level passed to Bitmap.compress (0 to 100).
     */
    public void compressPhotoToCache(Bitmap b, int quality){
        FileOutputStream fos = null;
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File myPath = new File(directory,"profile.jpg");
        boolean saved = false;
        try {
            fos = new FileOutputStream(myPath);
            // compress returns false when it cannot write, and a failure while closing also counts
            // as not saved, so either case reaches the delete below.
            saved = b.compress(Bitmap.CompressFormat.JPEG, quality, fos);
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
        // A file that could not be written is removed, so its upload fails and says so.
        if (!saved) {
            myPath.delete();
        }
    }

    public void hideKeyboard(){
        //Hide keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the description field's window token, so it works whichever view has focus on this
        // screen.
        inputManager.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout; the
     * listeners read eventNumber and albumNumber only when clicked, after onCreate has set them.
     */
    public void initViews(){
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        uploadTitle = findViewById(R.id.uploadTitle);
        photoImageView = findViewById(R.id.photoImageView);
        descriptionInput = findViewById(R.id.description);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgressBar = findViewById(R.id.uploadPB);

        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(uploadTitle, "regular", getBaseContext());
        helper.applyFont(descriptionInput, "regular", getBaseContext());
        helper.applyFont(galleryButton, "bold", getBaseContext());
        helper.applyFont(uploadButton, "bold", getBaseContext());

        //Style Buttons
        helper.styleButtonWithColor(galleryButton, 0, 0, 0);
        // The same green (76, 218, 100) is passed to startLoading and finishLoading, so the upload
        // button returns to this colour after each attempt.
        helper.styleButtonWithColor(uploadButton, 76, 218, 100);

        //Text Localization
        uploadTitle.setText(helper.localize(
                "Elige una foto y súbela",
                "Select a photo and upload it",
                "Selecione a foto e faça o upload",
                getBaseContext()));

        // Every localize and toast call in this file passes Spanish, English and Portuguese in
        // that order.
        descriptionInput.setHint(helper.localize(
                "Descripción de la foto",
                "Enter photo description",
                "Descrição da foto",
                getBaseContext()));

        galleryButton.setText(helper.localize(
                "GALERÍA",
                "GALLERY",
                "GALERIA",
                getBaseContext()));

        uploadButton.setText(helper.localize(
                "SUBIR",
                "UPLOAD",
                "UPLOAD",
                getBaseContext()));


        //Listeners
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // onActivityResult ignores the request code.
                startActivityForResult(pickPhoto, 1);
            }
        });

        photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview opens the picker only while no photo is chosen; once one is, taps do
                // nothing until a successful upload sets photoSelected back to 0.
                if(photoImageView.getDrawable() == null || photoSelected != 1) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, 1);
                }
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order (limit, chosen photo, description), and each failure
                // shows its own message without starting an upload. The description test is length
                // only, so spaces alone pass.
                if(photoCount < 1000) {
                    if (photoImageView.getDrawable() != null && photoSelected == 1) {
                        if (descriptionInput.getText().toString().length() > 0) {

                            hideKeyboard();

                            helper.startLoading(uploadButton, uploadProgressBar, 76, 218, 100);

                            //Upload the photo
                            String timestamp = ((Long) (System.currentTimeMillis() / 1000)).toString();
                            // The object name is the upload time in whole seconds, so two uploads
                            // to the same album in the same second use the same name.
                            String photoPath = "/events/event" + eventNumber + "/album" + albumNumber + "/" + timestamp;
                            final StorageReference photoRef = storageRef.child(photoPath);

                            //Reduce photo size

                            Bitmap bitmap = helper.fitBitmap(((BitmapDrawable) photoImageView.getDrawable()).getBitmap(), 1080, 1080);

                            ContextWrapper cw = new ContextWrapper(getApplicationContext());
                            File profileFile = new File(cw.getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg");

                            // Compresses at quality 80, then by file size redoes it once at 60
                            // above 300000 bytes or at 70 above 200000 bytes. Example: 250000
                            // bytes at 80 is redone at 70, 350000 bytes at 60, and the result is
                            // not checked again. If the write failed the file is gone, length()
                            // gives 0, no redo happens and putFile fails.
                            compressPhotoToCache(bitmap, 80);

                            AppLog.debug(TAG, "photo size:" + profileFile.length());
                            if(profileFile.length() > 300000){
                                //If bigger than 300 KB:
                                compressPhotoToCache(bitmap, 60);
                            }
                            else if(profileFile.length() > 200000){
                                //If bigger than 200 KB:
                                compressPhotoToCache(bitmap, 70);
                            }


                            StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                            metadataBuilder.setContentType("image/jpg");
                            StorageMetadata metadata = metadataBuilder.build();

                            final Uri photoUri = Uri.fromFile(new File(profileFile.getAbsolutePath()));

                            UploadTask uploadTask = photoRef.putFile(photoUri, metadata);

                            // Chains the two steps: a successful upload goes on to fetch the
                            // download URL, and a failed one rethrows its exception so the
                            // complete listener below sees a failure and restores the button.
                            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (task.isSuccessful()) {
                                        return photoRef.getDownloadUrl();
                                    } else {
                                        AppLog.error(TAG, "Error updating document", task.getException());
                                        throw task.getException();
                                    }
                                }
                            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(Task<Uri> task) {
                                    if (task.isSuccessful()) {
                                        AppLog.debug(TAG, "metadata: " + String.valueOf(task.getResult()));
                                        //success
                                        Map<String, Object> map = new HashMap<>();
                                        // likes, description, image and date are the keys
                                        // PhotosAdapter reads when binding a row; likes starts at
                                        // 0 and the date is filled in by the server.
                                        map.put("likes", 0);
                                        map.put("description", descriptionInput.getText().toString());
                                        map.put("image", task.getResult().toString());
                                        map.put("author", guestId);
                                        map.put("date", FieldValue.serverTimestamp());

                                        // Adds an auto-id document under
                                        // events/event<n>/photos/album<m>/photos, the same album
                                        // number used in the Storage path.
                                        firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumNumber).collection("photos").add(map)
                                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                                    @Override
                                                    public void onSuccess(DocumentReference aVoid) {
                                                        helper.finishLoading(uploadButton, uploadProgressBar, 76, 218, 100);

                                                        helper.showPhotoUploaded(getBaseContext());
                                                        hideKeyboard();
                                                        descriptionInput.setText("");
                                                        photoImageView.setImageResource(R.drawable.emptysquarephoto);
                                                        // Clearing the selection before the counts update
                                                        // stops the same image being uploaded twice from the
                                                        // placeholder.
                                                        photoSelected = 0;
                                                        updatePhotoCounts();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        helper.finishLoading(uploadButton, uploadProgressBar, 76, 218, 100);

                                                        helper.showPhotoUploadError(getBaseContext());
                                                        AppLog.error(TAG, "Error updating document", e);
                                                    }
                                                });
                                    } else {
                                        // Handle failures
                                        helper.finishLoading(uploadButton, uploadProgressBar, 76, 218, 100);
                                        // Covers both a failed Storage upload and a failed
                                        // download-URL fetch, since the continuation passes either
                                        // on as a failure.
                                        helper.showPhotoUploadError(getBaseContext());
                                        AppLog.error(TAG, "Error updating document 2", task.getException());
                                    }
                                }
                            });


                        }
                        else{
                            helper.showWarningToast(
                                    "Por favor, introduce la descripción de la foto",
                                    "Please enter the photo description",
                                    "Por favor, digite uma descrição da foto",
                                    getBaseContext());
                        }
                    }
                    else {
                        helper.showSelectPhotoHint(getBaseContext());
                    }
                }
                else{
                    //Can't upload photo
                    helper.showErrorToast(
                            "El número de fotos ha llegado al límite. No se puede subir fotos.",
                            "The number of photos has reached the limit. Photos can not be uploaded any more.",
                            "A quantidade de fotos chegou ao limite. Não se pode mais carregar fotos.",
                            getBaseContext());
                }
            }
        });

    }

    /**
     * Runs after each successful upload. The local counts go up first, so the limit check and the
     * activity result move on even if the Firestore update below fails, which is only logged.
     */
    public void updatePhotoCounts(){
        photoCount++;
        photosSinceAlbumCheck++;

        //Update the number of photos
        Intent data = new Intent();
        data.putExtra("numberOfPhotos", photoCount);
        // Each call replaces the result intent, so the caller receives the latest numberOfPhotos
        // when this screen finishes.
        setResult(RESULT_OK, data);

        //Update the album count
        firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumNumber)
                .update("photosNumber", FieldValue.increment(1L))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.error(TAG, "Error updating document", e);
                    }
                });


        //If 10 new photos were uploaded, check the total number of photos in the app
        if(photosSinceAlbumCheck >= 10){
            photosSinceAlbumCheck = 0;

            //Get the album data
            firestore.collection("events").document("event" + eventNumber).collection("photos").orderBy("albumNumber").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if(!task.isSuccessful()){
                                AppLog.error(TAG, "Albums failed.", task.getException());
                            }
                            else{
                                //Iterate through data and update the photoCount
                                photoCount = 0;
                                for(DocumentSnapshot document : task.getResult()){
                                    if(document.get("photosNumber") != null ) {
                                        photoCount += Integer.parseInt(document.get("photosNumber").toString());
                                    }
                                }

                                //Update the photoCount
                                Intent data = new Intent();
                                data.putExtra("numberOfPhotos", photoCount);
                                setResult(RESULT_OK, data);

                            }
                        }
                    });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result marks a photo as chosen.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap bitmap = BitmapUtils.getBitmapFromResult(this, resultCode, data);

        // Marks the selection before showing the bitmap; the upload button needs both a drawable
        // and photoSelected 1.
        photoSelected = 1;
        photoImageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_add);

        initViews();

        //Initialize the database
        firestore = FirebaseFirestore.getInstance();

        //Configure the storage object
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        //Get Saved Profile Data
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 1);

        guestId = helper.getStringSetting("guestId", this);

        // An admin (userId 2) with no saved guest id uploads with the author "[admin]".
        if(guestId.length() == 0 && userId == 2){
            guestId = "[admin]";
        }

        //Get Intent Extras
        albumMap = (HashMap) getIntent().getSerializableExtra("albumMap");
        // Defaults to 0 when the caller passes no count, so the 1000 limit then counts only
        // uploads made here.
        photoCount = getIntent().getIntExtra("numberOfPhotos", 0);

        albumNumber = Integer.parseInt(albumMap.get("albumNumber").toString());

        helper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Photos", getBaseContext());
        // Keeps the keyboard closed when the screen opens, even though the description field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        helper.hideSystemUi(getWindow());
    }

}
