/*
 * Shows an event's notifications and its contacts from Firestore, lets the user post a new
 * notification, and opens the dialer or a mail app for a chosen contact. onCreate loads the
 * preferences before setupViews, because setupViews reads userId from them. It then reads
 * eventNumber and attaches two snapshot listeners under events/event<eventNumber>. The
 * notifications listener refills the list adapter and records lastNumber, which the send button
 * uses to number the next document. The contacts listener rebuilds the contacts used by the
 * contact button and the footer, and onDestroy removes both listeners.
 */
package com.mivedor.quinceanera.Notifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;
import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Notifications extends AppCompatActivity {

    FirebaseFirestore db;
    SharedPreferences prefs;
    /**
     * eventNumber is set in onCreate from the "eventNumber" preference. When that preference is
     * missing it is "", so every path points at the document named "event".
     */
    String logTag = "Notifications", eventNumber;
    ListView contactsList;
    /**
     * The Picasso targets passed to loadBackground are kept in this field, so the list lives as
     * long as the activity and not just for that call.
     */
    final ArrayList<Target> backgroundImages = new ArrayList<Target>();
    ImageView backgroundImage, emptyImageView;
    TextView navigationTitle, emptyTextView, contactsTitle;
    ImageButton backButton, editButton;
    /**
     * Both lists below are replaced with new objects on every snapshot rather than edited in
     * place. contacts is assigned only inside the contacts listener.
     */
    List<Map<String, Object>> notifications;
    List<Map<String, Object>> contacts;
    NotificationsAdapter adapter;
    LinearLayout navigation, header, footer;
    EditText messageEditText;
    Button sendButton, contactButton;
    ProgressBar sendProgress;
    ListenerRegistration notificationsListener, contactsListener;
    /**
     * lastNumber is the "number" of the first document in the latest notifications snapshot, which
     * is the highest because the query sorts descending. It stays 0 until a non-empty snapshot
     * arrives, so the first notification sent gets number 1.
     */
    int lastNumber = 0, userId;

    UiHelper ui = new UiHelper();
    /**
     * These are parallel to notifications and contacts: index i holds the Firestore document ID of
     * the map at index i in the matching list.
     */
    List<String> notificationIds, contactIds;

    //region ////////////////////////////// SETUP VIEWS //////////////////////////////
    public void setupViews() {
        //region //////MAIN
        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Notifications.this, NotificationsEdit.class);
                startActivity(intent);
            }
        });
        ui.applyFont(navigationTitle, "demi", getBaseContext());

        //////EMPTY STATE
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        //////NOTIFICATIONS
        messageEditText = findViewById(R.id.notificationEditText);
        sendButton = findViewById(R.id.sendButton);
        sendProgress = findViewById(R.id.sendPB);

        //////CONTACTS
        contactsTitle = findViewById(R.id.contactsTextView);
        contactButton = findViewById(R.id.contactButton);

        //////HEADER
        header = findViewById(R.id.header);
        header.setVisibility(View.GONE);
        // userId falls back to 1 when the preference is absent. Only the value 2 makes the header,
        // which holds the message field and send button, visible.
        userId = prefs.getInt("userId", 1);
        if (userId == 2) {
            header.setVisibility(View.VISIBLE);
        }

        //////FOOTER
        footer = findViewById(R.id.footer);
        // The footer starts hidden, and only updateFooter shows it once the contacts snapshot has
        // at least one non-title entry.
        footer.setVisibility(View.GONE);
        //endregion //////////MAIN

        //region //////LOCALIZATION
        //////NOTIFICATIONS
        messageEditText.setHint(ui.localize("Texto de notificación", "Notification text", "Texto de notificação", getBaseContext()));
        sendButton.setText(ui.localize("ENVIAR", "SEND", "ENVIAR", getBaseContext()));
        contactButton.setText(ui.localize("CONTACTAR", "CONTACT", "CONTATAR", getBaseContext()));
        //endregion //////LOCALIZATION

        //region //////DESIGN
        //////NOTIFICATIONS
        ui.styleEditText(messageEditText, 15);
        ui.styleWhiteButton(sendButton);

        //////CONTACTS
        ui.styleAccentButton(contactButton, this.getBaseContext());
        ui.applyThemeTextColor(contactButton, getBaseContext());
        //endregion //////////DESIGN

        //region //////FONTS
        //////NOTIFICATIONS
        ui.applyFont(messageEditText, "regular", getBaseContext());
        ui.applyFont(sendButton, "bold", getBaseContext());

        //////CONTACTS
        ui.applyFont(contactsTitle, "regular", getBaseContext());
        ui.applyFont(contactButton, "bold", getBaseContext());
        ui.applyThemeTextColor(contactsTitle, getBaseContext());
        //endregion ///////////FONTS

        //region //////NOTIFICATIONS
        //////LISTENERS
        messageEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Any edit to the message field hides the empty-state image and text. This stops
                // the placeholder from staying on screen while a message is typed.
                ui.hideEmptyState(emptyImageView, emptyTextView, null);
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        //////BUTTONS
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a warning, and nothing is written to Firestore.
                if (messageEditText.getText().length() > 0) {
                    // The same three numbers are passed to finishLoading in both callbacks, so the
                    // button is restored exactly as startLoading changed it.
                    ui.startLoading(sendButton, sendProgress, 76, 218, 100);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Flags value 0 hides the soft keyboard with no special conditions.
                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);

                    Map<String, Object> notification = new HashMap<>();
                    notification.put("notification", messageEditText.getText().toString());
                    // Takes the next sequence number. For example, if the top document in the last
                    // snapshot had number 7, this one gets 8 and sorts first in the descending
                    // listener.
                    notification.put("number", lastNumber + 1);
                    // The server fills in the write time, so the date does not depend on the
                    // device clock.
                    notification.put("date", FieldValue.serverTimestamp());
                    db.collection("events").document("event" + eventNumber).collection("notifications").add(notification).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            ui.finishLoading(sendButton, sendProgress, 76, 218, 100);
                            ui.showSuccessToast("Has enviado la notificación", "You have sent the notification", "Você enviou a notificação", getBaseContext());
                            // The push text is read from the field before the next line clears it.
                            // Swapping the two lines would send an empty push.
                            ui.sendPushNotification(messageEditText.getText().toString(), "event", Notifications.this);
                            messageEditText.setText("");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ui.finishLoading(sendButton, sendProgress, 76, 218, 100);
                            ui.showErrorToast("Error al enviar la notificación", "Notification sending error", "Erro ao enviar a notificação", getBaseContext());
                            AppLog.error(logTag, "Error adding document", e);
                        }
                    });
                } else {
                    ui.showWarningToast("Introduce el texto para enviar la notificación", "Enter a notification text to send it", "Digite o texto para enviar a notificação", Notifications.this);
                }
            }
        });
        //endregion ////////NOTIFICATIONS

        //region //////CONTACTS
        //////BUTTONS
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //////IF: CONTACTS PHONES AND MAILS EXIST
                if (contacts.size() >= 1) {
                    //////PHONES & MAILS LIST
                    ArrayList<String> phonesList = new ArrayList<String>();
                    for (int i = 0; i < contacts.size(); i++) {
                        // The dialog lists only entries of type "phone" or "mail". An entry with
                        // person "Hall" and text "x" is shown as "Hall - x", and one with an empty
                        // person shows just "x".
                        if (contacts.get(i).get("type").toString().equals("phone") || contacts.get(i).get("type").toString().equals("mail")) {
                            String contactName = contacts.get(i).get("text").toString();
                            if (contacts.get(i).get("person").toString().length() > 0) {
                                contactName = contacts.get(i).get("person").toString() + " - " + contactName;
                            }

                            phonesList.add(contactName);
                        }
                    }

                    new AlertDialogBuilder(Notifications.this, phonesList)
                            .setTitle(ui.localize("Contactar", "Contact", "Contatar", Notifications.this))
                            .setCancelText(ui.localize("Cancelar", "Cancel", "Cancelar", Notifications.this))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setItemColor(Color.argb(255, 21, 125, 249))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String itemText, int position) {
                                    //////IF: PHONE
                                    if (contacts.get(position).get("type").toString().equals("phone")) {
                                        try {
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in and does not place the call. Any exception while
                                            // starting it is logged and shown as an error toast.
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:" + contacts.get(position).get("text").toString()));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            AppLog.debug("phone exception", " " + e);
                                            ui.showErrorToast("", "", "", Notifications.this);
                                        }
                                    }
                                    //////IF: MAIL
                                    else if (contacts.get(position).get("type").toString().equals("mail")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            // EXTRA_EMAIL expects an array of recipient addresses.
                                            // The chooser lets the user pick which app handles the
                                            // plain-text send.
                                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {contacts.get(position).get("text").toString()});
                                            intent.setType("text/plain");
                                            startActivity(Intent.createChooser(intent, ""));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ui.showErrorToast("", "", "", Notifications.this);
                                        }
                                    }
                                }
                            });
                }
                //////ELSE: CONTACTS PHONES ARE ZERO: SHOW WARNING
                else {
                    ui.showWarningToast("Los contactos aun no están disponibles", "Contacts are not available at the moment", "Contatos não estão disponíveis", Notifications.this);
                }
            }
        });
        //endregion ////////CONTACTS
    }
    //endregion ///////////////////////////SETUP VIEWS//////////////////////////////

    //region ////////////////////////////// UPDATE FOOTER //////////////////////////////
    public void updateFooter() {
        // Called after each contacts snapshot is rebuilt. The footer is visible only while at
        // least one non-title contact exists.
        if (contacts.size() == 0) {
            footer.setVisibility(View.GONE);
        }
        else {
            footer.setVisibility(View.VISIBLE);
        }
    }
    //endregion ///////////////////////////UPDATE FOOTER//////////////////////////////

    ////////////////////////////// ACTIVITY LOAD ////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        prefs = getSharedPreferences("profile", MODE_PRIVATE);

        //region //////SETUP
        setupViews();
        db = FirebaseFirestore.getInstance();
        // This is read after setupViews, which is fine because the click handlers that use it only
        // run after onCreate has returned.
        eventNumber = prefs.getString("eventNumber", "");
        //endregion ////////SETUP

        //region //////LOAD DESIGN
        //////BACKGROUND & HEADER
        ui.loadBackground(backgroundImage, backgroundImages, Notifications.this);
        ui.applyHeaderStyle(navigation, navigationTitle, backButton, editButton, null, "Notifications", getBaseContext());
        ui.setButtonEnabledForUser(editButton, Notifications.this);

        //////DISABLE SCROLLBAR
        contactsList = findViewById(R.id.listView);
        // This ListView shows the notifications adapter, even though the field is named for
        // contacts.
        contactsList.setVerticalScrollBarEnabled(false);
        //endregion ////////LOAD DESIGN

        //region //////LOAD DATA
        //////NOTIFICATIONS
        notificationsListener = db.collection("events").document("event" + eventNumber).collection("notifications").orderBy("number", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                notifications = new ArrayList<>();
                notificationIds = new ArrayList<>();
                // On a listen error the lists are left empty and the empty state is loaded with
                // argument 1. The no-data branch below passes 0 instead.
                if (e != null) {
                    AppLog.error(logTag, "Listen failed.", e);
                    ui.loadEmptyState(emptyImageView, emptyTextView, null, "Notifications", 1, "", getBaseContext());
                } else {
                    for (QueryDocumentSnapshot doc : snapshots) {
                        notifications.add(doc.getData());
                        notificationIds.add(doc.getId());
                    }
                    // A new adapter is made for every snapshot and handed the freshly built lists.
                    // Any exception from setAdapter is only printed.
                    adapter = new NotificationsAdapter(Notifications.this, notifications, notificationIds);
                    try {
                        contactsList.setAdapter(adapter);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    //////IF: ONE NOTIFICATION EXISTS AT LEAST
                    if (notifications.size() > 0) {
                        // Firestore returns whole numbers as Long, so the value is read through
                        // Number.intValue. This keeps lastNumber in step with the newest document.
                        lastNumber = ((Number) notifications.get(0).get("number")).intValue();
                        ui.hideEmptyState(emptyImageView, emptyTextView, null);
                    }
                    //////ELSE: NO NOTIFICATIONS AVAILABLE
                    else {
                        ui.loadEmptyState(emptyImageView, emptyTextView, null, "Notifications", 0, "", getBaseContext());
                    }
                }
            }
        });

        //////CONTACTS
        contactsListener = db.collection("events").document("event" + eventNumber).collection("contacts").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                contacts = new ArrayList<>();
                contactIds = new ArrayList<>();
                if (e != null) {
                    AppLog.error(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot doc : snapshots) {
                        // A document of type "title" sets the contacts heading rather than joining
                        // the list. If several exist, the last one iterated wins.
                        if (doc.getData().get("type").toString().equals("title")) {
                            contactsTitle.setText(doc.getData().get("text").toString());
                        } else {
                            contacts.add(doc.getData());
                            contactIds.add(doc.getId());
                        }
                    }
                    // The footer is refreshed only on a successful snapshot. After an error, the
                    // contacts list is empty but the footer keeps its previous visibility.
                    updateFooter();
                }
            }
        });
        //endregion ////////LOAD DATA

        ui.clearFullscreen(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registrations stops snapshot callbacks from touching this activity's views
        // after it is destroyed. The null checks cover a listener that was never registered.
        if (notificationsListener != null) {
            notificationsListener.remove();
        }
        if (contactsListener != null) {
            contactsListener.remove();
        }
        super.onDestroy();
    }
    //endregion ///////////////////////////ACTIVITY LOAD////////////////////////////////////
}
