/*
 * Shows one "about" entry for the current event, read live from Firestore, with a like counter the
 * user can toggle. onCreate binds the views through initViews, reads the event number and the
 * saved like state, then listens on events/event<number>/about for documents whose type is "she".
 * Each snapshot fills the titles, photo, text and like count, and records documentId and photoUrl,
 * which the like and edit buttons use later. The like button changes the likes field by one and
 * saves the local state under "likeMade", restoring it if the update fails. The listener is
 * removed in onDestroy.
 */
package com.mivedor.quinceanera.About;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class About extends AppCompatActivity {
    ImageButton backButton, editButton, likeButton;
    ImageView backgroundImageView, emptyImageView, aboutImageView;
    TextView firstTitle, secondTitle, likeTitle, emptyTextView, aboutTextView;
    String eventNumber, photoUrl, documentId;
    /**
     * 0 means not liked and any other value means liked; the like handler only ever sets it to 0
     * or 1.
     */
    int likeStatus;
    String logTag;
    UiHelper utils;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    ListenerRegistration aboutListener;
    Button emptyButton;
    /**
     * One list of Picasso targets, passed to both the background load and the photo load.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    /**
     * documentId starts empty, so the check after the snapshot loop shows the empty state when no
     * document has matched.
     */
    public About() {
        logTag = "About";
        utils = new UiHelper();
        documentId = "";
        photoUrl = "";
    }

    /**
     * GONE rather than INVISIBLE, so an empty second title takes no layout space.
     */
    public void updateSecondTitleVisibility() {
        if (secondTitle.getText().toString().length() == 0) {
            secondTitle.setVisibility(View.GONE);
        } else {
            secondTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * i == 0 shows the like widgets and any other value hides them with INVISIBLE, which keeps
     * their space. When not liked, the outline icon and a red-pink count are shown; when liked,
     * the filled icon and a white count.
     */
    public void setLikeVisibility (int i) {
        if (i == 0) {
            likeTitle.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.VISIBLE);
            if (likeStatus == 0) {
                likeButton.setImageResource(R.drawable.like);
                likeTitle.setTextColor(Color.argb(255, 251, 0, 73));
            } else {
                likeButton.setImageResource(R.drawable.likefilled);
                likeTitle.setTextColor(Color.argb(255, 255, 255, 255));
            }
        } else {
            likeTitle.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
        }
    }

    public void initViews() {
        backgroundImageView = findViewById(R.id.backgroundImage);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent (About.this, AboutEdit.class);
                intent.putExtra("photo", photoUrl);
                startActivity(intent);
            }
        });
        aboutImageView = findViewById(R.id.aboutImageView);
        firstTitle = findViewById(R.id.firstTitle);
        likeButton = findViewById(R.id.likeButton);

        // Mostly opaque white rounded background for the like button. The 25 dp radius is scaled
        // by the system density, so a density of 2.0 gives a 50 px corner.
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.argb(205, 255, 255, 255));

        float radius = 25;
        float scale = Resources.getSystem().getDisplayMetrics().density;
        d.setCornerRadius(scale * radius);
        likeButton.setBackgroundDrawable(d);
        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Captured so the failure listener can restore the state from before this click.
                final int previousStatus = likeStatus;
                // +1 when going from not liked to liked; -1 when going back. For example,
                // likeStatus 1 becomes 0 and the stored likes drop by one.
                int likeInt = 1;
                if (likeStatus == 0) {
                    likeStatus = 1;
                } else {
                    likeStatus = 0;
                    likeInt = -1;
                    likeButton.getDrawable().setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_ATOP);
                }
                // FieldValue.increment is applied by Firestore on the server, so likes from
                // several devices add up instead of overwriting each other. The shown count itself
                // is refreshed by the snapshot listener when the document changes.
                firestore.collection("events").document("event" + eventNumber).collection("about").document(documentId).update("likes", FieldValue.increment(likeInt))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                setLikeVisibility(0);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                AppLog.error(logTag, "Error updating document", e);
                                // Undo the optimistic change: restore the old status and save it
                                // again, overwriting the value saved after the update was sent.
                                likeStatus = previousStatus;
                                utils.saveInt("likeMade", likeStatus, About.this);
                                setLikeVisibility(0);
                            }
                        });
                // Saved at once, before Firestore answers, so the UI state is optimistic until a
                // callback runs.
                utils.saveInt("likeMade", likeStatus, About.this);
            }
        });
        likeTitle = findViewById(R.id.likeTitle);
        secondTitle = findViewById(R.id.secondTitle);
        aboutTextView = findViewById(R.id.aboutTextView);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent (About.this, AboutEdit.class);
                intent.putExtra("photo", photoUrl);
                startActivity(intent);
            }
        });
        utils.applyFont(firstTitle, "demi", About.this);
        utils.applyFont(likeTitle, "demi", About.this);
        utils.applyFont(secondTitle, "demi", About.this);
        utils.applyFont(aboutTextView, "regular", About.this);
        // Starting tint for the like icon, in the same red-pink used for the unliked count.
        likeButton.getDrawable().setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_ATOP);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        initViews();
        // initViews runs before firestore is assigned, but its handlers read firestore only when
        // clicked, so the field is set by then.
        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        likeStatus = utils.getIntSetting("likeMade", About.this);
        // Hidden until the first snapshot calls setLikeVisibility(0).
        likeButton.setVisibility(View.INVISIBLE);
        likeTitle.setVisibility(View.INVISIBLE);
        utils.setButtonEnabledForUser(editButton, About.this);
        utils.loadBackground(backgroundImageView, picassoTargets, About.this);
        // The registration is kept so onDestroy can detach it.
        aboutListener = firestore.collection("events").document("event" + eventNumber).collection("about").whereEqualTo("type", "she").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                if (e == null) {
                    // If several documents match, each one overwrites the fields and views in
                    // turn, so the last one in the snapshot wins.
                    for (QueryDocumentSnapshot document : snapshots) {
                        documentId = document.getId();
                        // Kept so both edit buttons can pass the current photo to AboutEdit as the
                        // "photo" extra.
                        photoUrl = document.get("photo").toString();
                        utils.loadImageWithFallback(photoUrl, "emptyshe", aboutImageView, picassoTargets, true, About.this);
                        firstTitle.setText(document.get("firstTitle").toString());
                        secondTitle.setText(document.get("secondTitle").toString());
                        likeTitle.setText(document.get("likes").toString());
                        setLikeVisibility(0);
                        updateSecondTitleVisibility();
                        aboutTextView.setText(document.get("text").toString());
                    }
                    // documentId is still empty only if no snapshot has ever held a match. In that
                    // case the empty state is shown in mode 0, with an add button labelled in
                    // Spanish, English or Portuguese.
                    if (documentId.length() == 0) {
                        utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "About", 0, utils.localize("AÑADIR", "ADD", "ADICIONAR", getBaseContext()), getBaseContext());
                    } else {
                        utils.hideEmptyState(emptyImageView, emptyTextView, emptyButton);
                    }
                } else {
                    AppLog.error(logTag, "Listen failed.", e);
                    // Errors use empty-state mode 1 with no button label.
                    utils.loadEmptyState(emptyImageView, emptyTextView, emptyButton, "About", 1, "", getBaseContext());
                }
            }
        });
        utils.hideSystemUi(this.getWindow());
        utils.applyThemeTextColor(secondTitle, getBaseContext());
        utils.applyThemeTextColor(aboutTextView, getBaseContext());
    }

    @Override
    protected void onDestroy() {
        // Stops snapshots arriving into views that are being destroyed. Setting the field to null
        // prevents a second remove.
        if (aboutListener != null) {
            aboutListener.remove();
            aboutListener = null;
        }
        super.onDestroy();
    }
}
