/*
 * Lets the user edit up to four guest contacts, each a phone or email, plus a message text, all
 * kept as documents in the event's Firestore "contacts" subcollection, where the message is the
 * document whose type is "title". onCreate builds the views, reads the event number from the
 * "profile" preferences and calls loadContacts, whose snapshot listener fills the parallel
 * contacts and contactIds lists and the adapter. Saving sets loadMode to 0 so snapshots caused by
 * the writes are ignored, then calls saveContact once per list position and saveTitle once. The
 * callback of the last position calls loadContacts again, which turns the listener back on.
 * textChanged records unsaved edits to the message so the back button can ask before leaving.
 */
package com.mivedor.quinceanera.Notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsEdit extends AppCompatActivity{

    SharedPreferences prefs;
    /**
     * Read in onCreate before loadContacts runs; every Firestore path here is built as
     * events/"event"+eventNumber/contacts.
     */
    String eventNumber;

    //TAGs
    String logTag = "NotificationEdit";

    // Firebase
    FirebaseFirestore db;
    /**
     * Live listener on the contacts query; each loadContacts call replaces it and onDestroy
     * removes it, so only one is active at a time.
     */
    ListenerRegistration contactsListener;

    /**
     * Id of the "title" document that holds the message. It stays empty until a snapshot
     * containing one is processed, and while empty saveTitle adds a new document instead of
     * updating.
     */
    String titleDocId = "";

    //Contacts list
    RecyclerView contactsList;
    /**
     * One map per row with "type", "text" and "person" keys. contactIds holds the Firestore id at
     * the same index, or "" for a row not yet stored, so both lists must always be appended
     * together to keep indexes aligned.
     */
    List<Map<String, Object>> contacts;
    List<String> contactIds;
    NotificationsEditAdapter adapter;
    /**
     * 1 while the snapshot listener may rebuild the rows, 0 while a save is in progress so
     * snapshots produced by the writes don't overwrite the rows being saved.
     */
    int loadMode;

    //Navigation elements
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;

    EditText messageEditText;
    TextView headerTitle;
    TextView contactsTitle;

    Button addEmailButton;
    Button addPhoneButton;
    Button saveButton;

    ProgressBar saveProgress;

    UiHelper ui = new UiHelper();

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Set to 1 once the user types in the message field; the back button then shows an exit dialog
     * instead of finishing. Reset to 0 after a load and after a successful title save.
     */
    int textChanged = 0;

    /**
     * Must run after setContentView because it looks up views. The click listeners it installs use
     * contacts and contactsList, which onCreate assigns afterwards, before any click can arrive.
     */
    public void setupViews(){

        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(textChanged == 1){
                    ui.showExitDialog(NotificationsEdit.this);
                }else {
                    finish();
                }
            }
        });

        messageEditText = findViewById(R.id.contactsEditText);
        headerTitle = findViewById(R.id.headerTitle);
        contactsTitle = findViewById(R.id.contactsTitle);
        addEmailButton = findViewById(R.id.addEmailButton);
        addPhoneButton = findViewById(R.id.addPhoneButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);

        ui.styleButtonWithColor(addEmailButton,0,0,0);

        ui.styleButtonWithColor(addPhoneButton,0,0,0);

        ui.styleButtonWithColor(saveButton,76, 218, 100);

        ui.applyFont(navigationTitle,"demi", getBaseContext());

        ui.applyFont(addEmailButton,"bold", getBaseContext());
        ui.applyFont(addPhoneButton,"bold", getBaseContext());
        ui.applyFont(saveButton,"bold", getBaseContext());

        ui.applyFont(headerTitle,"regular", getBaseContext());
        ui.applyFont(contactsTitle,"regular", getBaseContext());
        ui.applyFont(messageEditText,"regular", getBaseContext());

        // Each localize call is given Spanish, English and Portuguese versions of the same text.
        messageEditText.setHint(ui.localize("Texto","Text","Texto", getBaseContext()));

        headerTitle.setText(ui.localize(
                "Escribe a tus invitados que pueden contactar contigo o con tus organizadores por cualquier cuestión. (Es necesario si indicas los contactos)",
                "Let your guests know that they can contact you or your organizers for any question (required field if you specify contacts)",
                "Diga aos seus convidados que eles podem entrar em contato com você ou seus organizadores caso houver alguma dúvida (campo obrigatório, se especificar contatos)",
                getBaseContext()));

        contactsTitle.setText(ui.localize(
                "Puedes indicar hasta 4 contactos: números de teléfono o emails. No es necesario rellenar el nombre del contacto.",
                "You can specify up to 4 contacts: phones or emails. The contact name is not required.",
                "Você pode especificar até 4 contatos: números de telefone ou e-mails. O nome do contato não é obrigatório.",
                getBaseContext()));

        addEmailButton.setText("+EMAIL");
        addPhoneButton.setText(ui.localize("+TELÉFONO","+PHONE","+TELEFONE", getBaseContext()));
        saveButton.setText(ui.localize("GUARDAR","SAVE","SALVAR", getBaseContext()));

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit removes the error color that the save handler puts on the header when
                // the message is missing.
                ui.setGrayTextColor(headerTitle);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Requiring focus keeps a setText while the field is unfocused from marking the
                // message as edited; loadContacts also resets the flag after filling the field.
                if(messageEditText.hasFocus()){
                    textChanged = 1;
                }
            }
        });

        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the list at four rows, stored and unsaved alike: with 3 rows one more is
                // added, with 4 the warning toast shows. The new row gets an empty id so
                // saveContact adds it rather than updating.
                if(contacts.size()<4){
                    Map<String, Object> newContact = new HashMap<String, Object>();
                    newContact.put("type","mail");
                    newContact.put("text","");
                    newContact.put("person","");
                    contacts.add(newContact);
                    contactIds.add("");
                    // The adapter does not exist yet if no snapshot has arrived; otherwise
                    // addItems is handed the whole list, not only the new row.
                    if(adapter==null){
                        adapter = new NotificationsEditAdapter(NotificationsEdit.this,contacts);
                        try {
                            contactsList.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        adapter.addItems(contacts);
                    }
                }else {
                    ui.showWarningToast("No puedes añadir más contactos","You can't add more contacts","Você não pode adicionar mais contatos", NotificationsEdit.this);
                }
            }
        });
        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the email button, but the new row has type "phone".
                if(contacts.size()<4){
                    Map<String, Object> newContact = new HashMap<String, Object>();
                    newContact.put("type","phone");
                    newContact.put("text","");
                    newContact.put("person","");
                    contacts.add(newContact);
                    contactIds.add("");
                    if(adapter==null){
                        adapter = new NotificationsEditAdapter(NotificationsEdit.this,contacts);
                        try {
                            contactsList.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        adapter.addItems(contacts);
                    }
                }else {
                    ui.showWarningToast("No puedes añadir más contactos","You can't add more contacts","Você não pode adicionar mais contatos", NotificationsEdit.this);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean haveContact = false;

                // Decides whether any contact is filled in by reading the EditText in each row
                // view that the layout manager returns for that position, rather than the maps in
                // contacts.
                if(contactsList.getAdapter()!=null){
                    for(int x = 0; x<contactsList.getAdapter().getItemCount(); x++){
                        View myViewHolder = contactsList.getLayoutManager().findViewByPosition(x);
                        EditText contactEditText = myViewHolder.findViewById(R.id.contactEditText);
                        if(contactEditText.getText().length()>0){
                            haveContact = true;
                            break;
                        }
                    }
                }

                // With a contact filled in, an empty message refuses the save: focus moves to the
                // message and the header takes the error color. With no contact text the save goes
                // ahead even if the message is empty.
                if(haveContact){
                    // The message text is required once any contact is filled in
                    if(messageEditText.getText().toString().length()>0){
                        ui.startLoading(saveButton,saveProgress,76, 218, 100);
                        // Stops the snapshot listener from rebuilding the lists while the writes
                        // below land.
                        loadMode = 0;
                        // Each row is saved with its index as its "number", so the
                        // "number"-ordered query returns rows in list order. Only the final index
                        // passes isLast = 1: with 3 rows, indexes 0 and 1 pass 0 and index 2
                        // passes 1, and only that row's callbacks end the loading state and reload
                        // on success.
                        for (int i = 0; i<contacts.size();i++){
                            int isLast;
                            if(i == contacts.size()-1){
                                isLast = 1;
                            }else {
                                isLast = 0;
                            }
                            saveContact(contacts.get(i).get("person").toString(),contacts.get(i).get("text").toString(),i,contacts.get(i).get("type").toString(),contactIds.get(i),isLast);
                        }
                        // Started after the contact writes; its own success handling runs only
                        // while loadMode is still 0.
                        saveTitle();
                        // Increments the stored "appAction" counter by one for each save that
                        // reaches this point.
                        ui.saveInt("appAction",ui.getIntSetting("appAction", getBaseContext())+1,getBaseContext());
                    }else {
                        messageEditText.requestFocus();
                        ui.setErrorTextColor(headerTitle);
                    }
                }else {
                    // Same save sequence as the branch above, without the message check.
                    ui.startLoading(saveButton,saveProgress,76, 218, 100);
                    loadMode = 0;
                    for (int i = 0; i<contacts.size();i++){
                        int isLast;
                        if(i == contacts.size()-1){
                            isLast = 1;
                        }else {
                            isLast = 0;
                        }
                        saveContact(contacts.get(i).get("person").toString(),contacts.get(i).get("text").toString(),i,contacts.get(i).get("type").toString(), contactIds.get(i),isLast);
                    }
                    saveTitle();
                    ui.saveInt("appAction",ui.getIntSetting("appAction", getBaseContext())+1,getBaseContext());
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications_edit);

        setupViews();

        // Must come before loadContacts, which builds the Firestore path from eventNumber.
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber","");

        // Firebase
        db = FirebaseFirestore.getInstance();

        ui.applyHeaderStyle(navigation,navigationTitle,backButton,null,null,"Edit", getBaseContext());

        //Contacts list logic
        contactsList = findViewById(R.id.listView);
        contactsList.setHasFixedSize(false);
        contactsList.setVerticalScrollBarEnabled(false);

        // The save handler reads row views back through this layout manager to check for entered
        // contacts.
        contactsList.setLayoutManager(layoutManager);

        // Start empty so the add buttons work before the first snapshot arrives.
        contacts = new ArrayList<>();
        contactIds = new ArrayList<>();

        loadContacts();

        // Hide keyboard on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ui.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Stops the snapshot listener so it no longer delivers events to this activity after it is
        // destroyed.
        if(contactsListener != null){
            contactsListener.remove();
        }
        super.onDestroy();
    }

    /**
     * Sets loadMode to 1 so the next snapshot rebuilds the lists, then re-subscribes to the
     * contacts ordered by "number". Removing the previous registration first keeps a single
     * listener, since the last save callback calls this method again.
     */
    public void loadContacts(){
        loadMode = 1;
        if(contactsListener != null){
            contactsListener.remove();
        }
        contactsListener = db.collection("events").document("event"+eventNumber)
                .collection("contacts").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots,
                                FirebaseFirestoreException e) {

                // Snapshots arriving while loadMode is 0 are dropped; Firestore listeners also
                // fire for this client's own pending writes, so without this check the rows would
                // be rebuilt mid-save.
                if(loadMode == 1){
                    if (e != null) {
                        AppLog.error(logTag, "Listen failed.", e);
                        return;
                    }

                    // Both lists are rebuilt from scratch so every id lines up with its row. Each
                    // document's "type" is read with toString, so every document in the
                    // subcollection needs that field.
                    contacts = new ArrayList<>();
                    contactIds = new ArrayList<>();
                    for (QueryDocumentSnapshot doc : snapshots) {
                        // The "title" document holds the message text, not a contact
                        if(doc.getData().get("type").toString().equals("title")){
                            AppLog.debug(logTag, "in +"+doc.getData().get("type").toString());
                            messageEditText.setText(doc.getData().get("text").toString());
                            titleDocId = doc.getId();
                        }else {
                            contacts.add(doc.getData());
                            contactIds.add(doc.getId());
                        }
                    }

                    // With no stored contacts one empty phone row is shown, so there is always a
                    // row to type into; its empty id means it is written only if text is entered.
                    if(contacts.size()==0){
                        Map<String, Object> newContact = new HashMap<String, Object>();
                        newContact.put("type","phone");
                        newContact.put("text","");
                        newContact.put("person","");
                        contacts.add(newContact);
                        contactIds.add("");
                    }
                    // The first snapshot creates the adapter; later ones hand it the rebuilt list.
                    if(adapter==null){
                        adapter = new NotificationsEditAdapter(NotificationsEdit.this,contacts);
                        try {
                            contactsList.setAdapter(adapter);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        adapter.replaceItems(contacts);
                    }

                    // Cleared last so the setText above, which sets the flag when the message
                    // field has focus, doesn't leave the screen marked as edited.
                    textChanged = 0;
                }
            }
        });
    }

    /**
     * Writes one row depending on whether it has a stored id and text: id with text updates it, id
     * without text deletes it, no id with text adds a new document, and no id without text writes
     * nothing. isCallback is 1 only for the last row; on success only that row ends loading,
     * reloads and shows the success toast, while a failure on any row ends loading and shows an
     * error toast, reloading only for the last row.
     */
    public void saveContact(String person, String text, int number, String type, String contactId, int isCallback){
        if (contactId.length()>0){
            if (text.length()>0){
                // All four fields are written, including the current position as "number", so the
                // stored order follows the list as it is now.
                db.collection("events").document("event"+ eventNumber)
                        .collection("contacts").document(contactId)
                        .update("person",person,"text",text,"type",type,"number",number)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if(isCallback==1){
                                    ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                    loadContacts();
                                    ui.showSuccessToast("Has actualizado los contactos","You have updated the contacts","Você atualizou contatos",getBaseContext());

                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                if(isCallback==1){
                                    loadContacts();
                                }
                                ui.showErrorToast("Error al actualizar los contactos","Contacts updating error","Erro ao atualizar contatos", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            }else {
                // An existing contact cleared of its text is deleted
                db.collection("events").document("event"+ eventNumber)
                        .collection("contacts").document(contactId)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if(isCallback==1){
                                    ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                    loadContacts();
                                    ui.showSuccessToast("Has actualizado los contactos","You have updated the contacts","Você atualizou contatos",getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                ui.showErrorToast("Error al actualizar los contactos","Contacts updating error","Erro ao atualizar contatos", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                                if(isCallback==1){
                                    loadContacts();
                                }
                            }
                        });
            }
        }else {
            if (text.length()>0){
                Map<String, Object> contact = new HashMap<>();
                contact.put("person", person);
                contact.put("text", text);
                contact.put("number", number);
                contact.put("type", type);

                db.collection("events").document("event"+ eventNumber)
                        .collection("contacts")
                        .add(contact)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                if(isCallback==1){
                                    ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                    loadContacts();
                                    ui.showSuccessToast("Has actualizado los contactos","You have updated the contacts","Você atualizou contatos",getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                ui.showErrorToast("Error al actualizar los contactos","Contacts updating error","Erro ao atualizar contatos", getBaseContext());
                                AppLog.error(logTag, "Error adding document", e);
                                if(isCallback==1){
                                    loadContacts();
                                }
                            }
                        });
            }else {
                // An unstored, empty row needs no write, but as the last row it must still end the
                // save itself, since no Firestore callback will. Example: an added email row left
                // blank at the end of the list.
                if(isCallback==1){
                    ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                    loadContacts();
                    ui.showSuccessToast("Has actualizado los contactos","You have updated the contacts","Você atualizou contatos",getBaseContext());
                }
            }
        }
    }

    /**
     * Updates the title document when its id is known, otherwise adds one with number 999, which
     * sorts it after the contact rows (numbers 0 to 3) in the "number"-ordered query. A newly
     * added title's id is not stored here; titleDocId is set only when loadContacts next processes
     * a snapshot containing it.
     */
    public void saveTitle(){
        if(titleDocId.length()>0){
            db.collection("events").document("event"+ eventNumber)
                    .collection("contacts").document(titleDocId)
                    .update("text",messageEditText.getText().toString())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // If the title write completes before the last contact's callback, it
                            // ends loading and shows the toast itself; once that callback has
                            // called loadContacts (loadMode 1), it leaves that to the contact
                            // path.
                            if(loadMode == 0){
                                ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                ui.showSuccessToast("Has actualizado los contactos","You have updated the contacts","Você atualizou contatos",getBaseContext());
                            }
                            // Cleared only on success, so after a failed title write the back
                            // button still asks before leaving.
                            textChanged = 0;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                            ui.showErrorToast("Error al actualizar los contactos","Contacts updating error","Erro ao atualizar contatos", getBaseContext());
                            AppLog.error(logTag, "Error updating document", e);
                        }
                    });
        }else {
            // No title document is known yet, so a new one is created; this also happens when the
            // message is empty and no contact was entered.
            Map<String, Object> contact = new HashMap<>();
            contact.put("type", "title");
            contact.put("number", 999);
            contact.put("text", messageEditText.getText().toString());

            db.collection("events").document("event"+ eventNumber)
                    .collection("contacts")
                    .add(contact)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            if(loadMode == 0){
                                ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                                ui.showSuccessToast("Has actualizado los contactos","You have updated the contacts","Você atualizou contatos",getBaseContext());
                            }
                            textChanged = 0;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ui.finishLoading(saveButton,saveProgress,76, 218, 100);
                            ui.showErrorToast("Error al actualizar los contactos","Contacts updating error","Erro ao atualizar contatos", getBaseContext());
                            AppLog.error(logTag, "Error adding document", e);
                        }
                    });
        }

    }
}
