/*
 * Displays a full-screen, horizontally paging viewer for one album's photos. The caller supplies
 * the loaded photos, their ids, a start index and an album map as intent extras. photos and
 * photoIds are parallel lists shared with the adapter and with the delete listeners. photoIndex is
 * reset whenever scrolling settles on a snapped item, and it selects the photo that the overlay,
 * like, export and delete actions act on. Nearing the end of the list loads five more documents
 * from Firestore, newest first, and each change to the lists resets the activity result so the
 * caller gets the current lists back.
 */
package com.mivedor.quinceanera.Photos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PhotosGallery extends AppCompatActivity {
    FirebaseStorage storage;
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    String eventNumber;
    /**
     * Read from the profile preferences, with 1 as the default. A value of 2 brings the delete and
     * export buttons into the overlay.
     */
    int userId;
    UiHelper helper = new UiHelper();
    /**
     * Horizontal layout manager created at field initialisation with this activity as its context.
     * The snap helper and the scroll listener read positions through it.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(PhotosGallery.this, LinearLayoutManager.HORIZONTAL, false);
    SimpleDateFormat dateFormat;

    /**
     * Created by DeleteOptionListener and dismissed by whichever delete listener ends the chain.
     */
    Dialog progressDialog;

    RecyclerView recyclerView;

    /**
     * Ids of photos liked on this device, loaded from and saved to the photoLikesList setting.
     * This list decides the heart icon and whether a tap adds or removes a like.
     */
    List<String> likedIds;

    // Controls
    ImageButton backButton, exportButton, deleteButton;
    ImageView shadowView;
    TextView dateView, descriptionView;
    RelativeLayout likeLayout;
    ImageButton likeButton;
    TextView likeCountView;

    HashMap<String, Object> albumMap = null;
    // Parameters
    int albumNumber, photoIndex;
    boolean downloadEnabled, likesEnabled;
    /**
     * Cleared on each export tap and set by the first Picasso callback that saves, so one tap
     * saves at most one bitmap.
     */
    Boolean downloading;

    // Adding photos to end of gallery
    boolean loadingMore, reachedEnd;

    /**
     * Parallel to photoIds: entry i is the data map of the document whose id is entry i of
     * photoIds.
     */
    ArrayList<Map<String,Object>> photos;
    ArrayList<String> photoIds;

    String logTag = "PhotosGallery";
    /**
     * Both are 0/1 flags. controlsVisible holds the state a running fade ends in, and
     * initialScrollDone makes the jump to the start photo happen only once.
     */
    int controlsVisible = 0, initialScrollDone = 0;
    /**
     * Keeps each pending export Target referenced until one of its callbacks removes it. Picasso
     * holds targets only weakly, so an unreferenced target could be collected before the bitmap
     * arrives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<Target>();

    Calendar calendar = Calendar.getInstance();

    PhotoGalleryAdapter adapter;

    /**
     * Fetches the next page of up to five photo documents, ordered by date with the newest first,
     * and appends them to photos and photoIds. loadingMore stays true until the callback finishes,
     * and the scroll listener checks it and reachedEnd before calling this method again.
     */
    public void loadMorePhotos() {
        loadingMore = true;
        // Query
        Query query;
        // When photos are already loaded, the query starts after the date of the last loaded photo
        // so the page continues where the list ends. Otherwise the first page is read.
        if (photos != null && photos.size() > 0) {
            // Fetch again starting from the last document
            query = firestore.collection("events")
                    .document("event"+eventNumber).collection("photos")
                    .document("album" + albumNumber).collection("photos")
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(5)
                    .startAfter(photos.get(photos.size() - 1).get("date"));
        }
        else query = firestore.collection("events")
                .document("event"+eventNumber).collection("photos")
                .document("album" + albumNumber).collection("photos")
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(5);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().getDocuments().size() > 0) {

                        // A short page means the collection is exhausted. For example, a page of
                        // three documents marks the end, while a page of five does not.
                        if (task.getResult().getDocuments().size() < 5) reachedEnd = true;

                        // Fresh lists are made only when nothing is loaded; a non-empty list is
                        // extended in place.
                        if (photos == null || photos.size() == 0) {
                            photos = new ArrayList<>();
                            photoIds = new ArrayList<>();
                        }
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            // Add data
                            if (!photoIds.contains(document.getId())) {
                                photos.add(document.getData());
                                photoIds.add(document.getId());
                            }
                        }
                    }
                    else {
                        // An empty page after earlier photos marks the end. When there are no
                        // photos at all, empty lists are still created so that refreshAdapter
                        // receives lists rather than null.
                        if (photos != null && photos.size() != 0) reachedEnd = true;
                        else {
                            photos = new ArrayList<>();
                            photoIds = new ArrayList<>();
                        }
                    }

                    // The activity result is refreshed after every successful query so the caller
                    // gets the extended lists back.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("photosList", photos);
                    returnIntent.putExtra("idsList", photoIds);
                    setResult(Activity.RESULT_OK, returnIntent);
                } else {
                    reachedEnd = true;
                }
                // This runs for every outcome, and loadingMore is cleared only afterwards.
                refreshAdapter();
                loadingMore = false;
            }
        });
    }

    /**
     * Saves the current photo's bitmap in two places. It first writes a JPEG at quality 100 to the
     * app's private imageDir folder, overwriting the same file each time. It then inserts the
     * bitmap into the device's picture library through MediaStore, titled with the photo's
     * description.
     */
    public void savePhoto(Bitmap bitmap) {

        // Save to app data
        File directory = new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, "profile.jpg");

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            // A write failure is only printed; the MediaStore insert below still runs.
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Permission is requested only on API levels from M up to 28. In that case the method
        // returns and the insert is not retried after a grant, so the user has to tap export
        // again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Ask for the storage permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                return;
            }
        }

        // The current photo's map must hold a description, because toString is called on it.
        MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap,
                photos.get(photoIndex).get("description").toString(), "");

        helper.showSuccessToast("Has guardado la foto", "You have saved the photo", "Você salvou a foto", getBaseContext());
    }

    /**
     * Fades the overlay controls in or out together and sets their final visibility and enabled
     * state when the fade ends. The direction is chosen from dateView's visibility, since dateView
     * is switched along with every toggle. A control takes part only when the user id or the album
     * settings allow it.
     */
    public void toggleControls() {
        controlsVisible = 0;

        Animation fadeAnimation;
        if (dateView.getVisibility() == View.INVISIBLE) {
            controlsVisible = 1;
            fadeAnimation = new AlphaAnimation(0, 1);
        } else {
            fadeAnimation = new AlphaAnimation(1, 0);
        }

        // Every control shares one animation object, so the single end listener below updates all
        // of them.
        backButton.setAnimation(fadeAnimation);
        if (userId == 2) {
            deleteButton.setAnimation(fadeAnimation);
            deleteButton.startAnimation(fadeAnimation);
        }
        if (likesEnabled) {
            likeLayout.setAnimation(fadeAnimation);
            likeLayout.startAnimation(fadeAnimation);
        }
        if (downloadEnabled || userId == 2) {
            exportButton.setAnimation(fadeAnimation);
            exportButton.startAnimation(fadeAnimation);
        }
        shadowView.setAnimation(fadeAnimation);

        dateView.setAnimation(fadeAnimation);
        descriptionView.setAnimation(fadeAnimation);

        // setFillAfter keeps the final alpha after the 300 ms fade, until the listener switches
        // the visibility.
        fadeAnimation.setDuration(300);
        fadeAnimation.setFillAfter(true);

        backButton.startAnimation(fadeAnimation);

        dateView.startAnimation(fadeAnimation);
        descriptionView.startAnimation(fadeAnimation);
        shadowView.startAnimation(fadeAnimation);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) { }
            @Override
            public void onAnimationRepeat(Animation arg0) { }
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Visibility and enabled state change only here, after the fade, so the controls
                // stay disabled while the overlay is hidden.
                if (controlsVisible == 1) {
                    backButton.setVisibility(View.VISIBLE);
                    if (userId == 2) {
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setEnabled(true);
                    }
                    if (likesEnabled) {
                        likeLayout.setVisibility(View.VISIBLE);
                        likeButton.setEnabled(true);
                    }
                    if (downloadEnabled || userId == 2) {
                        exportButton.setVisibility(View.VISIBLE);
                        exportButton.setEnabled(true);
                    }
                    shadowView.setVisibility(View.VISIBLE);

                    dateView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                }
                else {
                    backButton.setVisibility(View.INVISIBLE);
                    if (userId == 2) {
                        deleteButton.setVisibility(View.INVISIBLE);
                        deleteButton.setEnabled(false);
                    }
                    if (likesEnabled) {
                        likeLayout.setVisibility(View.INVISIBLE);
                        likeButton.setEnabled(false);
                    }
                    if (downloadEnabled || userId == 2) {
                        exportButton.setVisibility(View.INVISIBLE);
                        exportButton.setEnabled(false);
                    }
                    shadowView.setVisibility(View.INVISIBLE);

                    dateView.setVisibility(View.INVISIBLE);
                    descriptionView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Fills the overlay from the map at photoIndex. photos must be non-empty and photoIndex must
     * be within range.
     */
    public void updatePhotoView() {
        descriptionView.setText(photos.get(photoIndex).get("description").toString());

        // Timestamp seconds are converted to milliseconds; for example, 1,700,000,000 s becomes
        // 1,700,000,000,000 ms. With the "d MMMM" pattern and uppercasing, a date then shows as,
        // for instance, "5 MARCH" in an English locale.
        calendar.setTimeInMillis(((Timestamp) photos.get(photoIndex).get("date")).getSeconds()*1000L);
        String dateString = dateFormat.format(calendar.getTime());
        dateView.setText(dateString.toUpperCase());

        likeCountView.setText(photos.get(photoIndex).get("likes").toString());
        likeCountView.setTextColor(Color.argb(255, 255, 255, 255));
        if (likesEnabled) {
            // The heart is filled only when this device liked the photo and its count is above
            // zero. This is the same test the like button uses to decide between removing and
            // adding a like.
            if (likedIds.contains(photoIds.get(photoIndex)) &&
                    Integer.parseInt(photos.get(photoIndex).get("likes").toString()) > 0) {
                likeButton.setImageResource(R.drawable.likefilled);
                likeButton.setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                likeButton.setImageResource(R.drawable.like);
                likeButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
            }
        }
        else likeLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the adapter on the first call and afterwards passes the current lists to it. Lists
     * of five or fewer go to replacePhotos, and longer ones go to replacePhotosWithRange.
     */
    public void refreshAdapter() {
        if (adapter == null) {
            adapter = new PhotoGalleryAdapter(this, photos, photoIds);
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if (photos.size() <= 5) {
                adapter.replacePhotos(photos, photoIds);
            }
            else {
                adapter.replacePhotosWithRange(photos, photoIds);
            }
        }
        // Only the first call scrolls to the start photo from the intent, so later page loads do
        // not jump back to it.
        if (initialScrollDone == 0) {
            initialScrollDone = 1;
            layoutManager.scrollToPosition(photoIndex);
        }
    }

    /**
     * Binds the overlay controls and their click handlers. The handlers read photos, photoIndex
     * and likedIds only when clicked, which is why onCreate can fill those fields in after this
     * call.
     */
    public void initViews() {

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new DeleteClickListener(this));

        exportButton = (ImageButton) findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                downloading = false;
                Target picassoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        picassoTargets.remove(this);
                        // Only the first callback that delivers a bitmap for this tap saves it.
                        if (!downloading) {
                            downloading = true;
                            savePhoto(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        picassoTargets.remove(this);
                        helper.showErrorToast("No se puede descargar la foto", "Unable to download the photo", "Não foi possível fazer o download da foto", getBaseContext());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // If Picasso supplies a placeholder drawable, its bitmap is saved at once,
                        // and the guard then stops the loaded bitmap from being saved a second
                        // time. The cast requires the placeholder to be a BitmapDrawable.
                        if (!downloading) {
                            if (placeHolderDrawable != null) {
                                BitmapDrawable bitmapDrawable = ((BitmapDrawable) placeHolderDrawable);
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                downloading = true;
                                savePhoto(bitmap);
                            }
                        }
                    }
                };
                // The target is added before the load starts, so it is already referenced when
                // Picasso calls back.
                picassoTargets.add(picassoTarget);
                Picasso.get()
                        .load(photos.get(photoIndex).get("image").toString())
                        .into(picassoTarget);
            }
        });

        shadowView = (ImageView) findViewById(R.id.shadowImageView);
        dateView = (TextView) findViewById(R.id.date);
        descriptionView = (TextView) findViewById(R.id.description);
        likeLayout = (RelativeLayout) findViewById(R.id.likeLayout);
        likeButton = (ImageButton) findViewById(R.id.likeButton);
        likeCountView = (TextView) findViewById(R.id.likeTitle);

        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int likes;

                String photoId = photoIds.get(photoIndex);
                int addends = 0;
                // A like is removed only when this device liked the photo and the count is above
                // zero; every other case adds one. For example, a liked photo at 3 likes shows 2
                // and sends -1.
                if (likedIds.contains(photoIds.get(photoIndex)) && Integer.parseInt(photos.get(photoIndex).get("likes").toString()) > 0) {
                    likedIds.remove(photoId);

                    addends = -1;
                    likes = Integer.parseInt(photos.get(photoIndex).get("likes").toString()) - 1;
                    likeButton.setImageResource(R.drawable.like);
                    likeButton.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    likedIds.add(photoId);
                    likes = Integer.parseInt(photos.get(photoIndex).get("likes").toString()) + 1;
                    addends = 1;
                    likeButton.setImageResource(R.drawable.likefilled);
                    likeButton.setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_ATOP);
                }
                likeCountView.setText(String.valueOf(likes));

                // Save on device
                helper.saveStringSet("photoLikesList", likedIds, getBaseContext());

                // The local map is updated before the server answers, so the overlay shows the new
                // count when the user scrolls back. The cast requires the stored map to be a
                // HashMap.
                HashMap<String, Object> photoMap = (HashMap<String, Object>) photos.get(photoIndex);
                photoMap.put("likes", likes);
                photos.set(photoIndex, photoMap);

                // Only the difference is sent, not the new total, so the server applies it to its
                // own count.
                updateLikes(addends, photoId);
            }
        });

        helper.applyFont(dateView, "bold", getBaseContext());
        helper.applyFont(descriptionView, "demi", getBaseContext());
        helper.applyFont(likeCountView, "demi", getBaseContext());
    }

    /**
     * Applies the like change to the photo document as a server-side increment, so likes made on
     * other devices in the meantime are added to rather than overwritten. Success goes to
     * LikeUpdateListener with the photo id. A failure is only logged, and the local count and
     * likedIds keep their changes.
     */
    public void updateLikes(int addends, String photoId) {
        // Add or subtract the number of likes
        firestore.collection("events")
                .document("event"+eventNumber).collection("photos")
                .document("album" + albumNumber).collection("photos")
                .document(photoId).update("likes", FieldValue.increment(addends))
                .addOnSuccessListener(new LikeUpdateListener(this, photoId))
                .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppLog.error(logTag, "Error updating document", e);
            }
        });
    }

    /**
     * Sets up the screen in a fixed order: views and handlers, then Firebase handles, profile
     * settings and likes, the recycler, and finally the intent data. The intent must include
     * photosList and idsList, plus an albumMap that holds albumNumber, likes and download. The
     * adapter and the overlay are filled from that data before the snap helper and the scroll
     * listener are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_gallery);
        initViews();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storage.getReference();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        // 1 is the default when no user id is stored; only 2 keeps the delete button.
        userId = preferences.getInt("userId", 1);

        likedIds = helper.getStringList("photoLikesList", getBaseContext());

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleControls();
            }
        });

        // The unchecked casts rely on the caller having put ArrayLists in these extras.
        // photoNumber defaults to 0.
        photos = (ArrayList) getIntent().getSerializableExtra("photosList");
        photoIds = (ArrayList) getIntent().getSerializableExtra("idsList");
        photoIndex = getIntent().getIntExtra("photoNumber", 0);
        albumMap = (HashMap<String, Object>) getIntent().getSerializableExtra("albumMap");
        // Each albumMap value is read through toString, so a missing key fails here.
        albumNumber = Integer.parseInt(albumMap.get("albumNumber").toString());
        likesEnabled = Boolean.parseBoolean(albumMap.get("likes").toString());
        downloadEnabled = Boolean.parseBoolean(albumMap.get("download").toString());

        // Show/hide buttons depending on user
        if (userId != 2) deleteButton.setVisibility(View.GONE);
        helper.setButtonEnabledForUser(exportButton, this);
        // When the album allows downloads, the export button is made visible and enabled for any
        // user, whatever the call above set.
        if (downloadEnabled) {
            exportButton.setVisibility(View.VISIBLE);
            exportButton.setEnabled(true);
        }

        Locale locale = getResources().getConfiguration().locale;
        // Shows the day number and the full month name in the device's locale, in the default time
        // zone.
        dateFormat = new SimpleDateFormat("d MMMM", locale);
        dateFormat.setTimeZone(TimeZone.getDefault());

        // The adapter must exist before updatePhotoView runs, and the first refreshAdapter call
        // also scrolls to photoIndex.
        refreshAdapter();

        updatePhotoView();

        // Add snapping
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        // The snap helper settles each fling on a single photo, and findSnapView below uses it to
        // find which one.
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // photoIndex is taken from the snapped view only once scrolling has stopped, so
                // the overlay changes once per page and not during the drag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    if (centerView != null) {
                        photoIndex = layoutManager.getPosition(centerView);

                        updatePhotoView();

                        // Load more when close to the end of the list
                        if (photoIndex >= photos.size()-3) {
                            // Loads the next page once the snapped photo is within the last three.
                            // For example, with 10 photos, index 7 or higher triggers a load
                            // unless the end was reached or a load is already running.
                            if (!reachedEnd && !loadingMore) {
                                loadMorePhotos();
                            }
                        }
                    }
                }
            }
        });
        // UI
        helper.hideSystemUi(getWindow());
    }

    /**
     * Handles the reply to the storage request that savePhoto makes under code 101. A denial, or
     * an empty result when the request was interrupted, opens a dialog whose Settings button leads
     * to this app's system details screen. A grant triggers nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PhotosGallery.this, R.style.AlertDialogCustom));
                builder.setTitle(helper.localize("No hay acceso a Fotos", "No access to Photos", "Sem acesso a Fotos", getBaseContext()));
                builder.setMessage(helper.localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", getBaseContext()));
                builder.setCancelable(false);
                builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
