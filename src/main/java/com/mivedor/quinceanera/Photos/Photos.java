/*
 * Shows an event's photo albums from Firestore as tabs and pages each album's photos into a
 * two-column grid, fifteen at a time. loadAlbums reads the album documents under
 * events/event{eventNumber}/photos, rebuilds the tabs and album lists, picks the current album and
 * calls loadPhotos. loadPhotos queries that album's photos newest first and passes the shared
 * photos and photoIds lists to the adapter through refreshAdapter. Tab selection, scrolling near
 * the bottom, swipe refresh and results from the add, edit and gallery screens reset or extend
 * those lists and reload them. The loading flags and the photosRequest counter keep overlapping
 * loads from mixing results.
 */
package com.mivedor.quinceanera.Photos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Target;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Photos extends AppCompatActivity {

    /**
     * Created on the first refreshAdapter call and reused afterwards; null before the first album
     * load finishes.
     */
    PhotosAdapter adapter;

    SwipeRefreshLayout swipeRefresh;
    NestedScrollView scrollView;
    RecyclerView recyclerView;

    ImageView backgroundImage;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;

    ImageButton addButton;

    LinearLayout addPhotoLayout;
    TabLayout tabs;
    TabLayout.OnTabSelectedListener albumTabListener;
    TextView addPhotoTextView;
    Button addPhotoButton;

    Button addPhotoDownButton;

    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    SharedPreferences preferences;
    String eventNumber;
    int userId;
    FirebaseFirestore firestore;

    String tag = "Photos";
    UiHelper uiHelper = new UiHelper();

    /**
     * Album maps and their document ids, in query order (ascending albumNumber) and rebuilt by
     * every loadAlbums; code indexes both with the selected tab position.
     */
    List<Map<String, Object>> albums;
    List<String> albumIds;

    /**
     * Current album's photos, newest first, with their ids at the same indexes;
     * LikeRefreshListener writes into photos at the index of an id in photoIds, so the two lists
     * must stay aligned.
     */
    ArrayList<Map<String, Object>> photos;
    ArrayList<String> photoIds;
    /**
     * Sum of photosNumber over all album documents, recomputed by loadAlbums and overwritten by
     * the add-photo result; openAddPhoto checks it against the photo limit.
     */
    int photoCount = 0;
    /**
     * Incremented by each loadPhotos call; a response whose captured number no longer matches is
     * dropped, e.g. a page requested as 3 for one tab is ignored once switching tabs has issued
     * request 4.
     */
    int photosRequest = 0;

    /**
     * 0 means no album is chosen yet, which makes loadAlbums adopt the first album it reads.
     */
    int albumNumber;
    /**
     * One more than the highest albumNumber read, offered to the editor as the number for a new
     * album.
     */
    int nextAlbumNumber = 1;

    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

    /**
     * List handed to uiHelper.loadBackground and kept for the activity's lifetime.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    /**
     * Set to 1 when the running fade is a fade-in; onAnimationEnd reads it to decide the button's
     * final visibility.
     */
    int addButtonState = 0;

    /**
     * likesEnabled and albumOpen mirror the current album document; loadingAlbums mutes the tab
     * listener during rebuilds; loadingPhotos and allPhotosLoaded gate scroll paging; refreshing
     * makes the next loadPhotos restart from the first page.
     */
    boolean likesEnabled, albumOpen, allPhotosLoaded, loadingPhotos, refreshing, loadingAlbums;

    /**
     * Request code 103 makes onActivityResult reload the albums when the editor returns RESULT_OK.
     */
    public void startNewAlbumEdit() {
        Intent photosEditIntent = new Intent(this, PhotosEdit.class);
        photosEditIntent.putExtra("nextNumber", nextAlbumNumber);
        photosEditIntent.putExtra("numberOfPhotos", photoCount);
        startActivityForResult(photosEditIntent, 103);
    }

    public void openAddPhoto() {
        // Uploads are allowed below 1000 photos in total, with a warning for userId 2 above 800:
        // at 850 the warning shows and the screen still opens, at 1000 only the error toast shows.
        if (photoCount < 1000) {
            if (photoCount > 800 && userId == 2) {
                uiHelper.showWarningToast("El límite de las fotos casi está alcanzado", "The photo limit is almost reached", "Você quase que atingiu a limite de fotos", getBaseContext());
            }
            Intent addPhotoIntent = new Intent(this, PhotosAdd.class);
            // Uses the selected tab's position as the index into albums.
            addPhotoIntent.putExtra("albumMap", (HashMap) albums.get(tabs.getSelectedTabPosition()));
            addPhotoIntent.putExtra("numberOfPhotos", photoCount);
            // A RESULT_OK for 101 clears the lists, takes the returned photo count and reloads the
            // first page.
            startActivityForResult(addPhotoIntent, 101);
        } else {
            uiHelper.showErrorToast("El número de fotos ha llegado al límite. No se puede subir fotos.", "The number of photos has reached the limit. Photos can not be uploaded any more.", "A quantidade de fotos chegou ao limite. Não se pode mais carregar fotos.", getBaseContext());
        }
    }

    public void toggleAddPhotoButton() {
        addButtonState = 0;

        AlphaAnimation animation;

        // INVISIBLE means the button is currently hidden, so this call fades it in; otherwise it
        // fades out.
        if (addPhotoDownButton.getVisibility() == View.INVISIBLE) {
            animation = new AlphaAnimation(0f, 1f);
            addButtonState = 1;
        } else {
            animation = new AlphaAnimation(1f, 0f);
        }

        animation.setDuration(300);

        // Keeps the final alpha once the 300 ms fade ends; visibility and the enabled state change
        // only in onAnimationEnd below.
        animation.setFillAfter(true);
        addPhotoDownButton.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fading in leaves the button visible and clickable; fading out leaves it
                // invisible and disabled, so a faded-out button cannot take taps.
                if (addButtonState == 1) {
                    addPhotoDownButton.setVisibility(View.VISIBLE);
                    addPhotoDownButton.setEnabled(true);
                } else {
                    addPhotoDownButton.setVisibility(View.INVISIBLE);
                    addPhotoDownButton.setEnabled(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void loadAlbums() {

        // Cleared before the request so paging can resume for whichever album gets chosen.
        allPhotosLoaded = false;

        firestore.collection("events")
                .document("event" + eventNumber)
                .collection("photos")
                .orderBy("albumNumber")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // Set before the tabs are cleared, added and selected below, so the tab
                        // events these calls fire reach the previous listener and are ignored.
                        loadingAlbums = true;
                        albums = new ArrayList<>();
                        albumIds = new ArrayList<>();
                        // Recomputed from scratch, because every album document adds its
                        // photosNumber again.
                        photoCount = 0;
                        tabs.removeAllTabs();

                        if (!task.isSuccessful()) {
                            AppLog.error(tag, "Albums failed.", task.getException());
                            // Shows the error empty state (type 1, no button text) and refreshes
                            // the grid with whatever lists it holds.
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton,
                                        "Albums", 1, null, getBaseContext());
                            refreshAdapter();
                        } else {
                            for (QueryDocumentSnapshot doc : task.getResult()) {
                                albums.add(doc.getData());
                                albumIds.add(doc.getId());

                                // photosNumber may be missing; when present it is parsed from its
                                // string form.
                                if (doc.get("photosNumber") != null)
                                    photoCount += Integer.parseInt(doc.get("photosNumber").toString());

                                // Only albums with a non-empty title get a tab, so untitled albums
                                // stay in albums without a tab.
                                if (doc.get("title") != null && doc.get("title").toString().length() > 0) {
                                    TabLayout.Tab tab = tabs.newTab();

                                    tab.setText(doc.get("title").toString());
                                    tabs.addTab(tab);
                                }

                                // With no album chosen, the first document (lowest albumNumber)
                                // becomes current and tab 0 is selected; later documents then
                                // compare against that number.
                                if (albumNumber == 0) {
                                    likesEnabled = Boolean.parseBoolean(doc.get("likes").toString());
                                    albumOpen = Boolean.parseBoolean(doc.get("open").toString());
                                    albumNumber = Integer.parseInt(doc.get("albumNumber").toString());

                                    tabs.getTabAt(0).select();
                                } else if (Integer.parseInt(doc.get("albumNumber").toString()) == albumNumber) {
                                    likesEnabled = Boolean.parseBoolean(doc.get("likes").toString());
                                    albumOpen = Boolean.parseBoolean(doc.get("open").toString());

                                    tabs.getTabAt(tabs.getTabCount() - 1).select();
                                }
                            }

                            // The last document carries the highest albumNumber because of the
                            // ascending order; albums numbered 1, 2 and 5 give nextAlbumNumber 6.
                            if (task.getResult().getDocuments().size() > 0) {
                                nextAlbumNumber = Integer.parseInt(task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1).get("albumNumber").toString()) + 1;
                            }

                            if (tabs.getTabCount() > 0) {
                                scrollView.setVisibility(View.VISIBLE);

                                // The tab bar is shown only when there are at least two tabs; with
                                // one tab that tab is selected and its album becomes current.
                                tabs.setVisibility(View.GONE);

                                if (tabs.getTabCount() > 1) {
                                    tabs.setVisibility(View.VISIBLE);
                                } else {
                                    tabs.getTabAt(0).select();
                                    // Takes the number from albums index 0, the first document
                                    // read.
                                    albumNumber = Integer.parseInt(albums.get(0).get("albumNumber").toString());
                                }

                                uiHelper.setButtonEnabledForUser(editButton, getBaseContext());

                                uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);

                                // Loads the first page of the chosen album, since loadAlbums runs
                                // only after the photo lists were emptied or while they are still
                                // null.
                                loadPhotos();
                            } else {
                                // No titled albums: lists are emptied, the album state is reset,
                                // the grid and edit button are hidden, and the empty state offers
                                // ADD, whose button either opens the upload screen or starts a new
                                // album depending on albums.
                                photos = new ArrayList<>();
                                photoIds = new ArrayList<>();

                                albumNumber = 0;
                                likesEnabled = false;
                                albumOpen = false;

                                scrollView.setVisibility(View.GONE);
                                editButton.setVisibility(View.GONE);

                                uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton,
                                            "Albums", 0,
                                            uiHelper.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                            }
                            // Applies albumOpen, which the branches above have just set or reset.
                            updateAddPhotoView();

                            // Drops the listener from the previous load so reloads do not stack
                            // listeners that each would load photos.
                            if (albumTabListener != null) tabs.removeOnTabSelectedListener(albumTabListener);
                            albumTabListener = new TabLayout.OnTabSelectedListener() {
                                @Override
                                public void onTabSelected(TabLayout.Tab tab) {
                                    // Runs only for user selections made after loadAlbums
                                    // finished.
                                    if (!loadingAlbums) {
                                        // Empties the grid at once, then finds the album whose
                                        // title equals the selected tab's text, takes its flags
                                        // and number, and loads its first page; the first album
                                        // with a matching title wins.
                                        allPhotosLoaded = false;
                                        photos = new ArrayList<>();
                                        photoIds = new ArrayList<>();

                                        if (adapter != null) adapter.replacePhotos(photos, photoIds);
                                        uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);

                                        for (int i = 0; i < albums.size(); i++) {

                                            if (albums.get(i).get("title").toString().equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText())) {
                                                likesEnabled = Boolean.parseBoolean(albums.get(i).get("likes").toString());
                                                albumOpen = Boolean.parseBoolean(albums.get(i).get("open").toString());
                                                albumNumber = Integer.parseInt(albums.get(i).get("albumNumber").toString());

                                                updateAddPhotoView();

                                                loadPhotos();

                                                break;
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onTabUnselected(TabLayout.Tab tab) {
                                }

                                @Override
                                public void onTabReselected(TabLayout.Tab tab) {
                                }
                            };
                            tabs.addOnTabSelectedListener(albumTabListener);

                            uiHelper.applyTabFonts(tabs, getBaseContext());
                        }

                        // Set false only after the new listener is attached, so later selections
                        // start loading.
                        loadingAlbums = false;
                    }
                });
    }

    /**
     * Builds a query for up to 15 photos of the current album ordered by date descending; when
     * photos is non-empty and no refresh is running, it continues after the last loaded photo's
     * date, e.g. with 30 loaded it starts after photos[29].
     */
    public void loadPhotos() {
        loadingPhotos = true;
        // Captured per call and compared in the callback against the latest value.
        final int request = ++photosRequest;
        Query query;

        if (photos != null && photos.size() > 0 && !refreshing) {
            query = firestore.collection("events")
                    .document("event" + eventNumber)
                    .collection("photos")
                    .document("album" + albumNumber)
                    .collection("photos")
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(15).startAfter(photos.get(photos.size() - 1).get("date"));
        } else {
            query = firestore.collection("events")
                    .document("event" + eventNumber)
                    .collection("photos")
                    .document("album" + albumNumber)
                    .collection("photos")
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(15);
        }

        query.get()
            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    // A newer load has started since this one, so this result is discarded without
                    // touching any state.
                    if (request != photosRequest) return;

                    // Ends the swipe spinner once the refresh result arrives.
                    if (refreshing) {
                        swipeRefresh.setRefreshing(false);
                        uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                    }

                    // On failure an empty list shows the error empty state; a non-empty list is
                    // marked fully loaded so scrolling stops retrying the failed page.
                    if (!task.isSuccessful()) {
                        refreshing = false;

                        if (photos == null || photos.size() == 0) {
                            uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton,
                                        "Photos", 1, null, getBaseContext());
                        } else {
                            allPhotosLoaded = true;

                            refreshAdapter();
                        }
                    } else {
                        if (task.getResult().getDocuments().size() > 0) {
                            // A short page is the last one: 7 documents set allPhotosLoaded at
                            // once.
                            if (task.getResult().getDocuments().size() < 15) allPhotosLoaded = true;

                            uiHelper.hideEmptyState(emptyImageView, emptyTextView, emptyButton);

                            // First page, empty list or refresh: start new lists instead of
                            // appending.
                            if (photos == null || photos.size() == 0 || refreshing) {
                                photos = new ArrayList<>();
                                photoIds = new ArrayList<>();
                            }

                            for (QueryDocumentSnapshot doc : task.getResult()) {
                                // Ids already present are skipped, so a document returned twice
                                // appears once.
                                if (!photoIds.contains(doc.getId())) {
                                    photos.add(doc.getData());
                                    photoIds.add(doc.getId());
                                }
                            }
                        } else {
                            // No documents on the first page shows the upload empty state with
                            // empty lists.
                            if (photos == null || photos.size() == 0) {
                                uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton,
                                            "Photos", 0,
                                            uiHelper.localize("SUBIR", "UPLOAD", "CARREGAR", getBaseContext()), getBaseContext());
                                photos = new ArrayList<>();
                                photoIds = new ArrayList<>();
                            } else {
                                // No documents after earlier pages ends paging, e.g. when the last
                                // page held exactly 15 photos.
                                allPhotosLoaded = true;
                            }
                        }

                        // refreshing is cleared only after the page has replaced the lists.
                        refreshing = false;
                    }

                    // Runs for success and failure alike, so the adapter always gets the current
                    // lists.
                    refreshAdapter();

                    // Cleared last, letting the scroll listener request the next page.
                    loadingPhotos = false;
                }
            });
    }

    /**
     * Hands the loaded lists and tapped index to the gallery; request 102 takes the gallery's
     * lists back on RESULT_OK.
     */
    public void openGallery(int photoNumber) {
        Intent photosGalleryIntent = new Intent(this, PhotosGallery.class);
        photosGalleryIntent.putExtra("photosList", photos);
        photosGalleryIntent.putExtra("idsList", photoIds);
        photosGalleryIntent.putExtra("photoNumber", photoNumber);
        photosGalleryIntent.putExtra("albumMap", (HashMap) albums.get(tabs.getSelectedTabPosition()));

        startActivityForResult(photosGalleryIntent, 102);
    }

    /**
     * The first call creates the adapter with the current lists; later calls hand the lists to the
     * existing adapter.
     */
    public void refreshAdapter() {
        if (adapter == null) {
            adapter = new PhotosAdapter(Photos.this, photos, photoIds);

            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Up to one page (15 photos) uses replacePhotos; 16 or more use
            // replacePhotosWithRange.
            if (photos.size() <= 15) {
                adapter.replacePhotos(photos, photoIds);
            } else {
                adapter.replacePhotosWithRange(photos, photoIds);
            }
        }
    }

    /**
     * Shows the upload banner for open albums and hides all upload controls for closed ones.
     */
    public void updateAddPhotoView() {
        addPhotoTextView.setText("");

        if (albumOpen) {
            addPhotoTextView.setText(uiHelper.localize("Es un álbum público, puedes subir tus fotos aquí", "It's an open album, so you can upload your photos to it", "Este é um álbum público, para que você possa carregar suas fotos nele", getBaseContext()));

            addPhotoLayout.setVisibility(View.VISIBLE);
            addPhotoTextView.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE lets the scroll listener fade the button in later; closed
            // albums use GONE, which the scroll listener never toggles.
            addPhotoDownButton.setVisibility(View.INVISIBLE);
            addPhotoDownButton.setEnabled(false);
        } else {
            addPhotoTextView.setVisibility(View.GONE);
            addPhotoLayout.setVisibility(View.GONE);
            addPhotoDownButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the views and wires their click handlers; onCreate calls it right after
     * setContentView, before anything reads these fields.
     */
    public void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                System.gc();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photosEditIntent = new Intent(Photos.this, PhotosEdit.class);
                // nextNumber 0 and idString mark an edit of the selected album rather than a new
                // one.
                photosEditIntent.putExtra("nextNumber", 0);
                photosEditIntent.putExtra("idString", albumIds.get(tabs.getSelectedTabPosition()));
                photosEditIntent.putExtra("albumMap", (HashMap) albums.get(tabs.getSelectedTabPosition()));
                photosEditIntent.putExtra("numberOfPhotos", photoCount);
                startActivityForResult(photosEditIntent, 103);
            }
        });
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at least one tab the user picks between uploading and adding an album; with
                // none, adding an album is the only choice.
                if (tabs.getTabCount() > 0) {
                    ArrayList<String> options = new ArrayList<>();

                    options.add(uiHelper.localize("Subir foto", "Upload photo", "Carregar foto", getBaseContext()));
                    options.add(uiHelper.localize("Añadir álbum", "Add album", "Adicionar álbum", getBaseContext()));

                    new AlertDialogBuilder(Photos.this, options)
                            .setTitle(uiHelper.localize("Opciones", "Options", "Opções", getBaseContext()))
                            .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setItemColor(Color.argb(255, 21, 125, 249))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String text, int number) {
                                    // Index 0 is upload, 1 is new album; any other index does
                                    // nothing.
                                    switch (number) {
                                        case 0: {
                                            openAddPhoto();
                                            break;
                                        }

                                        case 1: {
                                            startNewAlbumEdit();
                                            break;
                                        }
                                    }
                                }
                            });
                } else {
                    startNewAlbumEdit();
                }
            }
        });

        addPhotoLayout = findViewById(R.id.addPhotoLayout);
        tabs = findViewById(R.id.tabs);
        addPhotoTextView = findViewById(R.id.addPhotoTextView);
        addPhotoButton = findViewById(R.id.addPhotoButton);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddPhoto();
            }
        });
        addPhotoDownButton = findViewById(R.id.addPhotoDownButton);
        addPhotoDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddPhoto();
            }
        });
        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());
        uiHelper.applyFont(addPhotoTextView, "regular", getBaseContext());
        uiHelper.applyFont(addPhotoButton, "bold", getBaseContext());
        uiHelper.applyFont(addPhotoDownButton, "bold", getBaseContext());
        uiHelper.applyThemeTextColor(addPhotoTextView, getBaseContext());
        uiHelper.styleTabs(tabs, getBaseContext());
        uiHelper.styleWhiteButton(addPhotoButton);
        uiHelper.styleWhiteButton(addPhotoDownButton);

        scrollView = findViewById(R.id.scrollView);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With albums loaded the button uploads to the selected album, otherwise it starts
                // a new album.
                if (albums != null && albums.size() > 0) {
                    openAddPhoto();
                } else {
                    startNewAlbumEdit();
                }
            }
        });

        addPhotoButton.setText(uiHelper.localize("+FOTO", "+PHOTO", "+FOTO", getBaseContext()));
        addPhotoDownButton.setText(uiHelper.localize("+FOTO", "+PHOTO", "+FOTO", getBaseContext()));
    }

    /**
     * Adds likes to the photo's likes field through FieldValue.increment, so a negative value such
     * as -1 lowers it; on success LikeUpdateListener rereads the document and LikeRefreshListener
     * replaces its cached map; failures are only logged.
     */
    public void updateLikes(int likes, String photoId) {
        firestore.collection("events")
                .document("event" + eventNumber)
                .collection("photos")
                .document("album" + albumNumber)
                .collection("photos")
                .document(photoId)
                .update("likes", FieldValue.increment(likes))
                .addOnSuccessListener(new LikeUpdateListener(Photos.this, photoId))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.error(tag, "Error updating document", e);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                photos = new ArrayList<>();
                photoIds = new ArrayList<>();
                // The upload screen reports the new total; it falls back to 0 when the extra is
                // missing.
                photoCount = data.getIntExtra("numberOfPhotos", 0);

                // Lists are emptied before loadPhotos so the query starts from the first page.
                refreshAdapter();
                allPhotosLoaded = false;
                loadPhotos();
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                photos = new ArrayList<>();
                photoIds = new ArrayList<>();

                refreshAdapter();

                // An "albumDeleted" result resets albumNumber to 0 so loadAlbums selects the first
                // remaining album.
                if (data.getData() != null && data.getData().toString().equals("albumDeleted")) {
                    albumNumber = 0;
                }

                loadAlbums();
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                // The gallery returns its possibly changed lists, which replace the local ones
                // unchanged.
                photos = (ArrayList) data.getSerializableExtra("photosList");
                photoIds = (ArrayList) data.getSerializableExtra("idsList");

                refreshAdapter();

                // All photos gone from the gallery shows the upload empty state.
                if (photos.size() == 0) {
                    uiHelper.loadEmptyState(emptyImageView, emptyTextView, emptyButton,
                                "Photos", 0,
                                uiHelper.localize("SUBIR", "UPLOAD", "CARREGAR", getBaseContext()), getBaseContext());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photos);

        // Views are bound first because the setup below uses them.
        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", 0);
        // Event number and user id come from the "profile" preferences, defaulting to an empty
        // string and 1.
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 1);

        uiHelper.loadBackground(backgroundImage, picassoTargets, getBaseContext());
        uiHelper.preloadImage(uiHelper.getStringSetting("background", getBaseContext()), "background", getBaseContext());
        uiHelper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, editButton, addButton, "Photos", getBaseContext());
        uiHelper.setButtonEnabledForUser(addButton, getBaseContext());

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(Color.argb(255, 246, 169, 187));

        scrollView = findViewById(R.id.scrollView);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);

        // Item view type 2 spans both grid columns; types 0, 1 and any other take one of the two
        // columns.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(adapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Load the next page once the scroll gets close to the bottom
                if (scrollY >= v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() - 1500 && !allPhotosLoaded && !loadingPhotos) {
                    // Guarded so that only one page request runs at a time and none after the last
                    // page; content 5000 px tall in a 2000 px view loads once scrollY reaches
                    // 1500.
                    loadPhotos();
                }

                // Ignores scroll events while a fade is still running, so one fade is not
                // restarted mid-way.
                boolean fading = addPhotoDownButton.getAnimation() != null && !addPhotoDownButton.getAnimation().hasEnded();
                // For open albums the button fades in below 400 px of scroll and fades out when
                // scrolling back above it.
                if (!fading && scrollY >= 400 && albumOpen && addPhotoDownButton.getVisibility() == View.INVISIBLE) {

                    toggleAddPhotoButton();
                } else if (!fading && scrollY < 400 && albumOpen && addPhotoDownButton.getVisibility() == View.VISIBLE) {
                    toggleAddPhotoButton();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Makes loadPhotos ignore the loaded list, query the first page and replace the
                // lists when it returns.
                refreshing = true;
                allPhotosLoaded = false;

                loadPhotos();
            }
        });

        // Starts the album load only after the grid, scroll and refresh listeners are in place.
        loadAlbums();

        uiHelper.hideSystemUi(getWindow());
    }
}
