/*
 * Shows one wishlist gift and lets the guest reserve it or cancel their own reservation. onCreate
 * fills the fields from the launching Intent and draws them. A snapshot listener then keeps the
 * fields in sync with the gift's Firestore document until onDestroy removes it. updateViews is the
 * single place that turns the fields, plus the locally stored list of reserved ids, into button
 * text, colors and visibility. A successful reservation toggle updates that local list, saves it,
 * and sets the "reservationsUpdated" setting that WishlistCollection checks in onResume.
 */
package com.mivedor.quinceanera.Wishlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;

public class Wishlist extends AppCompatActivity {

    SharedPreferences preferences;
    /**
     * Read from the "profile" preferences; the gift document lives at
     * events/event<eventNumber>/wishlist/<giftId>.
     */
    String eventNumber;
    FirebaseFirestore firestore;
    UiHelper helper = new UiHelper();
    String TAG = "Wishlist";

    //Views
    ImageButton backButton;
    ImageButton editButton;
    ImageView giftImage;
    TextView titleView;
    RelativeLayout reserveLayout;
    Button reserveButton;
    TextView reserveTitle;
    RelativeLayout linkLayout;
    Button linkButton;
    TextView descriptionView;

    //Strings
    String giftId = "";
    String photo = "";
    String title = "";
    String description = "";
    String link = "";
    /**
     * 0 shows the reserve action, 1 shows either cancel or reserved, and any other value hides the
     * reservation controls.
     */
    int reservationState = 0;
    /**
     * Ids of gifts reserved on this device, loaded from the "reservations" setting. It must be
     * loaded before updateViews runs, because the reserved branch calls contains on it.
     */
    List<String> reservedIds;
    ListenerRegistration giftListener;

    /**
     * Redraws from the current fields after the Intent is read, on every document snapshot and
     * after a reservation toggle. The button is re-enabled first so that each branch can disable
     * it again as needed.
     */
    public void updateViews() {

        titleView.setText(title);
        descriptionView.setText(description);
        reserveButton.setEnabled(true);

        if (reservationState == 0) {
            helper.styleButtonWithColor(reserveButton, 76, 218, 100);
            reserveButton.setTextColor(Color.argb(255, 76, 218, 100));
            reserveButton.setText(helper.localize("RESERVAR", "RESERVE", "RESERVAR", getBaseContext()));
            reserveTitle.setText(helper.localize("Reserva el regalo si lo vas a regalar", "Reserve the gift if you plan to give it", "Reserve um presente se você quiser dá-lo", getBaseContext()));
            reserveButton.setVisibility(View.VISIBLE);
            reserveTitle.setVisibility(View.VISIBLE);
        } else if (reservationState == 1) {
            helper.styleButtonWithColor(reserveButton, 251, 0, 73);
            reserveButton.setTextColor(Color.argb(255, 251, 0, 73));
            // With the gift reserved, the button becomes a cancel action only when this device
            // holds the reservation; otherwise it is shown disabled as reserved by another guest.
            if (reservedIds.contains(giftId)) {
                reserveButton.setText(helper.localize("CANCELAR", "CANCEL", "CANCELAR", getBaseContext()));
                reserveTitle.setText(helper.localize("Puedes cancelar tu reserva", "You can cancel your reservation", "Você pode cancelar sua reserva", getBaseContext()));
                reserveButton.setVisibility(View.VISIBLE);
            } else {
                reserveButton.setEnabled(false);
                reserveButton.setText(helper.localize("RESERVADO", "RESERVED", "RESERVADO", getBaseContext()));
                reserveTitle.setText(helper.localize("El regalo está reservado por otro invitado", "The gift is reserved by other guest", "Este presente foi reservado por outro convidado", getBaseContext()));
            }
            reserveButton.setVisibility(View.VISIBLE);
            reserveTitle.setVisibility(View.VISIBLE);
        } else {
            reserveButton.setVisibility(View.INVISIBLE);
            reserveTitle.setVisibility(View.INVISIBLE);
            reserveButton.setEnabled(false);
        }

        helper.loadImageWithFallback(photo, "emptygiftphoto", giftImage, null, true, this);

        // The link row appears only when the link is longer than four characters.
        if (link.length() > 4) {
            linkLayout.setVisibility(View.VISIBLE);
            linkButton.setText(helper.localize("Link de compra", "Buy link", "Link para compra", getBaseContext()));
        } else {
            linkLayout.setVisibility(View.GONE);
        }
    }

    public void initViews() {
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        editButton = findViewById(R.id.editButton);
        // Hands the edit screen the current field values, including any updates that snapshots
        // brought in since launch.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Wishlist.this, WishlistEdit.class);
                intent.putExtra("title", title);
                intent.putExtra("description", description);
                intent.putExtra("link", link);
                intent.putExtra("reservation", reservationState);
                intent.putExtra("photo", photo);
                intent.putExtra("idString", giftId);
                startActivity(intent);
            }
        });

        giftImage = findViewById(R.id.imageView);
        titleView = findViewById(R.id.title);
        reserveLayout = findViewById(R.id.reserveLayout);
        reserveButton = findViewById(R.id.reserveButton);
        reserveTitle = findViewById(R.id.reserveTitle);

        reserveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blocks a new reservation once two are held, while still letting this gift's own
                // reservation be toggled. If this gift isn't in reservedIds, the warning shows at
                // size 2 or more; if it is, only at size 3 or more. With ids [a, b], pressing on
                // gift c warns, but pressing on gift a proceeds.
                if ((reservedIds.size() >= 2 || reservedIds.contains(giftId)) && (reservedIds.size() >= 3 || !reservedIds.contains(giftId))) {
                    helper.showWarningToast("Ya has reservado 2 regalos", "You have already reserved 2 gifts", "Você já reservou 2 presentes", getBaseContext());
                } else {

                    int newReservation;

                    // Toggles between 0 and 1; any other state is sent as 0.
                    if (reservationState == 0) {
                        newReservation = 1;
                    } else {
                        newReservation = 0;
                    }

                    // Only the "reservation" field is written. This handler never changes
                    // reservationState, which is refreshed by the snapshot listener set up in
                    // onCreate.
                    firestore.collection("events").document("event" + eventNumber)
                            .collection("wishlist").document(giftId)
                            .update("reservation", newReservation)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The local list changes only after the server confirms. It
                                    // follows newReservation.
                                    if (newReservation == 0) {
                                        // Removing an absent id leaves the list unchanged, and the
                                        // contains check on the add path keeps the same id from
                                        // being added twice.
                                        reservedIds.remove(giftId);
                                    } else if (!reservedIds.contains(giftId)) {
                                        reservedIds.add(giftId);
                                    }
                                    helper.saveStringSet("reservations", reservedIds, getBaseContext());
                                    // Tells the collection screen to rebuild its tabs from the
                                    // saved list the next time it resumes.
                                    helper.saveInt("reservationsUpdated", 1, getBaseContext());
                                    updateViews();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    helper.showErrorToast("Error al reservar el regalo", "Gift reservation error", "Erro ao reservar um presente", getBaseContext());
                                    AppLog.error(TAG, "Error updating document", e);
                                }
                            });
                }
            }
        });

        linkLayout = findViewById(R.id.linkLayout);

        linkButton = findViewById(R.id.linkButton);
        linkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Wishlist.this, WebController.class);
                intent.putExtra("url", link);
                startActivity(intent);
            }
        });

        descriptionView = findViewById(R.id.description);

        helper.applyFont(titleView,"demi", getBaseContext());
        helper.applyFont(reserveButton,"bold", getBaseContext());
        helper.applyFont(reserveTitle,"regular", getBaseContext());
        helper.applyFont(linkButton,"bold", getBaseContext());
        helper.applyFont(descriptionView,"regular", getBaseContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishlist);
        // Views must be bound before updateViews and setButtonEnabledForUser touch them.
        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        // Loaded before the first updateViews call, which reads it when the state is 1.
        reservedIds = helper.getStringList("reservations", getBaseContext());

        helper.setButtonEnabledForUser(editButton, this);

        giftId = getIntent().getStringExtra("idString");
        photo = getIntent().getStringExtra("photo");
        title = getIntent().getStringExtra("title");
        description = getIntent().getStringExtra("description");
        link = getIntent().getStringExtra("link");
        // A missing "reservation" extra counts as 0, the state that offers the reserve action.
        reservationState = getIntent().getIntExtra("reservation", 0);

        updateViews();

        // Listen to the gift document
        giftListener = firestore.collection("events").document("event" + eventNumber)
                .collection("wishlist").document(giftId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        // On an error the snapshot can be null, so the callback logs the failure
                        // and leaves the current view as it is.
                        if (e != null || snapshot == null) {
                            AppLog.error(TAG, "Listen failed.", e);
                            return;
                        }

                        // Each field is read with toString(), so the document must contain photo,
                        // title, description, link and reservation, and reservation must parse as
                        // an integer. If the document doesn't exist, the last values are kept and
                        // redrawn.
                        if (snapshot.exists()) {
                            photo = snapshot.get("photo").toString();
                            title = snapshot.get("title").toString();
                            description = snapshot.get("description").toString();
                            link = snapshot.get("link").toString();
                            reservationState = Integer.parseInt(snapshot.get("reservation").toString());
                        }
                        updateViews();
                    }
                });

        helper.hideSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is reset before finishing, so one setting of it closes this screen once and
        // isn't seen again on later resumes.
        if (helper.getIntSetting("giftDeleted", getBaseContext()) == 1) {
            helper.saveInt("giftDeleted", 0, getBaseContext());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops snapshot callbacks, which would otherwise keep updating the views of a destroyed
        // activity.
        if (giftListener != null) {
            giftListener.remove();
        }
        super.onDestroy();
    }
}
