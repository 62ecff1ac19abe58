/*
 * An event admin writes an invitation text here, picks an image, saves the invitation as a
 * shareable link and sends it. Three Firestore snapshot listeners fill the lists: saved
 * invitations, purchased images and up to two store templates. Saving runs as a chain: the save
 * click, then prepareImage (shrink a cached image), then uploadImage (Firebase Storage), then
 * createBranchLink, then BranchLinkCallback (Firestore write), then a listener that updates
 * currentInvitation. The state shared along that chain is currentInvitation, nextNumber,
 * hasUnsavedChanges and progressDialog. progressDialog must exist before prepareImage runs,
 * because every end of the chain dismisses it. Sending and previewing need a link from an earlier
 * save.
 */
package com.mivedor.quinceanera.Administration;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Invite extends AppCompatActivity {

    String logTag = "Invite";
    ImageButton backButton;
    TextView navigationTitle;
    LinearLayout navigationLayout;
    TextView textTitle;
    TextView linkTitle;
    TextView textTitleText;
    TextView invitationsTitle;
    TextView invitationsTitleText;
    TextView sendTitle;
    TextView sendTitleText;
    Button sendButton;
    Button saveButton;
    Button addButton;
    Button previewButton;
    TextView templatesTitle;
    UiHelper utils = new UiHelper();
    EditText userText;
    RecyclerView invitationsList;
    RecyclerView templatesList;
    RelativeLayout addLayout;
    InviteAdapter templateAdapter;
    InviteTemplateAdapter invitationAdapter;
    ProgressBar addProgress;
    ProgressBar sendProgress;
    ProgressBar saveProgress;
    /**
     * Parallel to userTemplateIds: the same index holds a saved invitation's data and its document
     * id. Both lists are rebuilt on every snapshot.
     */
    List<Map<String, Object>> userTemplates;
    List<String> userTemplateIds;
    /**
     * Horizontal list of image choices: a "[create]" marker entry, then the purchased images, or
     * the store templates when nothing is purchased.
     */
    List<Map<String, Object>> invitations;
    List<Map<String, Object>> storeTemplates;
    /**
     * Sequence number for the next new invitation. It is written as the document "number" and used
     * in the Branch canonical identifier.
     */
    int nextNumber = 1;
    /**
     * Read once from the "profile" preferences. An empty default makes every Firestore path use
     * the document "event".
     */
    String eventNumber;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    ListenerRegistration templatesListener, invitationsListener, storeTemplatesListener;
    FirebaseStorage storage;
    StorageReference storageRef;
    /**
     * The invitation being edited. Every code path that replaces it also sets "image", at least to
     * "". "id" exists only after a save or a selection, and "link" only after a save.
     */
    HashMap<String, Object> currentInvitation = new HashMap<>();
    /**
     * Created fresh on each save click. Every success or failure path of the save chain dismisses
     * it.
     */
    Dialog progressDialog;
    /**
     * Fallback link image used when no image was uploaded. It stays empty until its download URL
     * arrives from Storage.
     */
    String defaultImageUrl = "";
    /**
     * Set by the text watcher on any edit and cleared by a successful save or update, or by
     * selecting a saved invitation. It gates the save, send and new actions.
     */
    boolean hasUnsavedChanges = false;
    /**
     * Keeps strong references to Picasso targets, because Picasso holds a Target only weakly and
     * an unreferenced one can be collected before its bitmap arrives.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<>();
    private FirebaseFunctions functions;
    /**
     * Both managers are built at field initialisation with the activity as context, before
     * onCreate runs.
     */
    LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // Every Firestore path and the getPasswords call below depend on this value, so it must be
        // read before the listeners are registered.
        eventNumber = preferences.getString("eventNumber", "");

        // Seeds the key so the image checks in prepareImage and createBranchLink see "" instead of
        // null.
        currentInvitation.put("image", "");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float pixelRatio = getResources().getDisplayMetrics().density;

        invitationsList = findViewById(R.id.listViewInvitations);
        invitationsList.setHasFixedSize(true);
        invitationsList.setVerticalScrollBarEnabled(false);
        invitationsList.setLayoutManager(horizontalLayoutManager);

        templatesList = findViewById(R.id.listViewTemplates);
        templatesList.setHasFixedSize(true);
        templatesList.setVerticalScrollBarEnabled(false);
        templatesList.setLayoutManager(verticalLayoutManager);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Saved invitations ordered by "number". Because the order is ascending, the last document
        // processed sets nextNumber to its number plus one.
        templatesListener = firestore.collection("events").document("event"+eventNumber).collection("invitations").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        // Both lists are replaced before the error check. On an error they stay
                        // empty, but the adapter is not refreshed.
                        userTemplates = new ArrayList<>();
                        userTemplateIds = new ArrayList<>();
                        if (e != null) {
                            AppLog.error(logTag, "Listen failed.", e);
                            templatesTitle.setVisibility(View.GONE);
                            return;
                        }

                        for (QueryDocumentSnapshot doc : snapshots) {
                                userTemplates.add(doc.getData());
                                userTemplateIds.add(doc.getId());
                                // Example: documents numbered 1, 2 and 5 leave nextNumber at 6.
                                nextNumber = Integer.parseInt(doc.get("number").toString())+1;
                        }
                        refreshList("templates");
                        // The heading above the saved list is shown only when at least one saved
                        // invitation exists.
                        if (userTemplates.size()>0) {
                            templatesTitle.setVisibility(View.VISIBLE);
                        } else {
                            templatesTitle.setVisibility(View.GONE);
                        }

                    }
                });

        // Purchased invitation images, newest "date" first. Only documents that have a "purchased"
        // field are kept.
        invitationsListener = firestore.collection("events").document("event"+eventNumber).collection("digital invitations").orderBy("date", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                  @Nullable FirebaseFirestoreException e) {

                        invitations = new ArrayList<>();
                        if (e != null) {
                            AppLog.error(logTag, "purchased download failed.", e);
                        } else if (snapshots != null) {
                        invitations = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshots) {
                            if (doc.getData().get("purchased")!=null) {
                                invitations.add(doc.getData());
                            }
                        }}
                        else {
                            AppLog.info(logTag, "purchased download failed nil");
                        }

                        // Marker entry whose image is the literal "[create]". It is always placed
                        // first in the list.
                        Map<String, Object> docData = new HashMap<>();
                        docData.put("image", "[create]");
                        if (invitations!=null && invitations.size()>0) {
                            invitations.add(0, docData);
                        } else {
                            if (invitations==null) invitations = new ArrayList<>();
                            invitations.add(docData);
                            // With nothing purchased, the store templates fill the list after the
                            // marker, but only if they have already loaded; the store listener
                            // covers the other order.
                            if (storeTemplates!=null && storeTemplates.size()>0) {
                                invitations.addAll(storeTemplates);
                            }
                        }
                        refreshList("invitations");
                    }
                });
        // The first two store templates by "number". They are shared app-wide, not stored per
        // event.
        storeTemplatesListener = firestore.collection("purchase").document("settings").collection("invitations").orderBy("number").limit(2)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            AppLog.error(logTag, "templates downloaded failed.", e);
                            return;
                        } else {
                            storeTemplates = new ArrayList<>();
                            for (QueryDocumentSnapshot doc : snapshots) {
                                storeTemplates.add(doc.getData());
                            }
                            // These are appended only while the list is unset or holds just the
                            // marker. Example: [marker] becomes [marker, t1, t2]. A later store
                            // snapshot sees size 3 and adds nothing, so nothing is duplicated.
                            if (invitations==null || invitations.size()==1){
                                // If this listener fires first, the list starts without the
                                // marker. The next invitations snapshot rebuilds it as marker plus
                                // templates.
                                if (invitations==null) invitations = new ArrayList<>();
                                invitations.addAll(storeTemplates);
                                refreshList("invitations");}
                        }
                    }
                });

        // Callable function taking the event number. On success it stores the admin password,
        // guest password and profile state. createBranchLink reads the guest password from these
        // settings.
        functions .getHttpsCallable("getPasswords")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        // The callable's data is cast straight to a map; its keys are read in the
                        // completion listener.
                        HashMap<String, Object> result = (HashMap) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (task.isSuccessful()) {
                            // Task completed successfully
                                if (!task.getResult().containsKey("error")) {
                                    AppLog.info(logTag, "success");
                                    utils.saveString("adminPassword", task.getResult().get("adminPassword").toString(), getBaseContext());
                                    utils.saveString("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                                    utils.saveString("profileState", task.getResult().get("profileState").toString(), getBaseContext());
                                } else {
                                    AppLog.info(logTag, "error: " + task.getResult());
                                }
                        } else {
                            // Task failed with an exception
                            AppLog.info(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.info(logTag, "getPasswords exc: " + details);
                            }
                        }
                    }
                });

        // Download URL of a fixed Storage image that serves as defaultImageUrl. If the lookup
        // fails, links made without an uploaded image carry an empty image URL.
        StorageReference imageRef = storageRef.child("purchases/branch/branchInvitation.png");
        imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            public void onSuccess(Uri downloadUrl) {
                defaultImageUrl = String.valueOf(downloadUrl);
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            public void onFailure(@NonNull Exception exception) {
                AppLog.warning(logTag,"cannot get empty invitation image:" + exception);
            }
        });

        utils.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registrations stops snapshot callbacks from touching adapters and views
        // after the activity is gone.
        if (templatesListener != null) templatesListener.remove();
        if (invitationsListener != null) invitationsListener.remove();
        if (storeTemplatesListener != null) storeTemplatesListener.remove();
        super.onDestroy();
    }
    /**
     * Clears the editor for a fresh invitation. Without an "id", the next save adds a new document
     * instead of updating one.
     */
    public void newInvitation () {
        currentInvitation = new HashMap<>();
        currentInvitation.put("image", "");
        nextNumber = nextNumber+1;
        // setText fires the text watcher, so hasUnsavedChanges becomes true here.
        userText.setText("");
        refreshList("invitations");
        // The layout stays hidden until this new invitation is saved (see SaveSuccessListener).
        addLayout.setVisibility((View.GONE));
    }

    /**
     * Shares the text as it is now in the field, not the saved text, followed by the saved link on
     * its own line when a link exists.
     */
    public String getShareText () {
        if (currentInvitation.get("link")!=null && currentInvitation.get("link").toString().length()>0){
            return userText.getText().toString()+"\n"+currentInvitation.get("link");
        } else {
            return userText.getText().toString();
        }
    }

    /**
     * Any type other than "invitations" refreshes the saved-invitations list. The first call
     * creates each adapter; later calls pass it the freshly rebuilt lists.
     */
    public void refreshList (String type) {
            if (type.equals("invitations")) {
                if (invitationAdapter == null) {
                    invitationAdapter = new InviteTemplateAdapter(this, invitations);

                    try {
                        invitationsList.setAdapter(invitationAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    invitationAdapter.setItems(invitations);
                }
            } else {
                if (templateAdapter == null) {
                    templateAdapter = new InviteAdapter(this, userTemplates, userTemplateIds);

                    try {
                        templatesList.setAdapter(templateAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    templateAdapter.updateItems(userTemplates, userTemplateIds);
                }
            }

    }

    /**
     * Begins a save. With an image set, it loads the bitmap and shrinks it before upload; with no
     * image, it goes straight to creating the link with no uploaded image URL.
     */
    public void prepareImage () {
        if (currentInvitation.get("image") != null && currentInvitation.get("image").toString().length()>0) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppLog.info(logTag, "bitmap loaded");
                    // The first write is a full-quality PNG, made only so its file size can pick
                    // the JPEG settings below.
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File file = new File(directory, "profile.png");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // Use the compress method on the BitMap object to write
                        // image to the OutputStream
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Size tiers: above 2,000,000 bytes, 3 passes starting at JPEG quality 40;
                    // above 1,000,000, 6 passes starting at 70; otherwise 8 passes starting at 90.
                    // The initial 100 and 9 are always overwritten.
                    File f = new File(directory, "profile.png");
                    float imageSizeLength = f.length();
                    int imageQuality = 100;
                    int iteration = 9;
                    if (imageSizeLength > 2000000) {
                        iteration = 3;
                        imageQuality = 40;
                    } else if (imageSizeLength > 1000000) {
                        iteration = 6;
                        imageQuality = 70;
                    } else {
                        imageQuality = 90;
                        iteration = 8;

                    }

                    // Each pass overwrites the same file and lowers the quality by 10 until the
                    // file is under 300,000 bytes. Example: a 1.5 MB PNG tries qualities 70, 60,
                    // 50, 40, 30 and 20 in turn.
                    for (int i = 0; i < iteration; i++) {

                        File imageFile = new File(directory, "profile.png");
                        FileOutputStream mFileOutputStream = null;
                        try {
                            mFileOutputStream = new FileOutputStream(imageFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, mFileOutputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (mFileOutputStream != null) mFileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        AppLog.info(logTag, "i:" + i + " imageQuality:" + imageQuality + " imageSize:" + imageFile.length());
                        if (imageFile.length() < 300000) {
                            // Only the quality is passed on; uploadImage encodes the same bitmap
                            // again at that quality into its own file.
                            uploadImage(bitmap, imageQuality);
                            break;
                        } else {
                            imageQuality = imageQuality - 10;
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppLog.info(logTag, "bitmap failed:" + e);
                    progressDialog.dismiss();
                    utils.finishLoading(saveButton, saveProgress, 76, 218, 100);
                    utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    AppLog.info(logTag, "bitmap onPrepare");
                }
            };
            // Must be added before the load starts so the target is still referenced when Picasso
            // calls back.
            if (pendingTargets != null) pendingTargets.add(target);
            RequestCreator rc = Picasso.get().load(currentInvitation.get("image").toString());
            // Serves the image only from Picasso's cache, with no network request.
            rc.networkPolicy(NetworkPolicy.OFFLINE);
            rc.into(target);
        } else {
            createBranchLink("");
        }
    }

    /**
     * Builds the Branch object for the invitation: a localized title, the text plus the dashed
     * guest password as its description, the image and private indexing. It then requests a short
     * URL asynchronously. BranchLinkCallback receives the URL and persists it.
     */
    public void createBranchLink (String photoResponseUrl) {
        String eventNumberShort = eventNumber.replaceAll("[^0-9]", "");
        // Takes a prefix of eventNumber whose length is its length plus one, minus its digit
        // count. Example: "abc12" has 2 digits, so substring(0, 4) gives "abc1".
        eventNumberShort = eventNumber.substring(0,eventNumber.length()+1-eventNumberShort.length());
        String imageUrl = photoResponseUrl;
        // With no uploaded image, defaultImageUrl is used, unless it has not loaded yet.
        if (photoResponseUrl==null || photoResponseUrl.length()==0) {
            if (defaultImageUrl!=null && defaultImageUrl.length()>0) {
                imageUrl = defaultImageUrl;
            }
        }

        String dashPassword = utils.getStringSetting("guestPassword", getBaseContext());
        // Inserts a dash after the fourth character of passwords longer than 5 characters.
        // Example: "12345678" becomes "1234-5678", while a 5-character password stays as it is.
        if (dashPassword.length()>5) {
            dashPassword = dashPassword.substring(0, 4)+"-"+ dashPassword.substring(4,dashPassword.length());
        }
        // creates a new Branch Universal Object
        BranchUniversalObject buo = new BranchUniversalObject();
        // The identifier combines the shortened event number and nextNumber.
        buo.setCanonicalIdentifier("invitation/" + eventNumberShort+"/"+nextNumber);
        buo.setTitle(utils.localize("Invitación", "Invitation", "Convite", getBaseContext()));
        buo.setContentDescription(userText.getText().toString()+"\n\n"+utils.localize("Tu contraseña:", "Your password:", "Sua senha:", getBaseContext())+" "+dashPassword);
        buo.setContentImageUrl(imageUrl);
        buo.setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE);
        buo.setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE);

        ContentMetadata controlParams = new ContentMetadata();
        // The metadata carries the password without the dash shown in the description.
        controlParams.addCustomMetadata("password", utils.getStringSetting("guestPassword", getBaseContext()));
        controlParams.addCustomMetadata("eventNumber", eventNumberShort);
        controlParams.addCustomMetadata("openTitle", utils.localize("Abre esta invitación en la app", "Open this invitation in the app", "Acesse este convite no aplicativo", getBaseContext()));
        controlParams.addCustomMetadata("openButton", utils.localize("Abrir la App", "Open App", "Acessar o Aplicativo", getBaseContext()));
        controlParams.addCustomMetadata("installTitle", utils.localize("Instala la app y recibe la información detallada sobre el evento", "Install the application and get the detailed information on the event", "Instale o aplicativo e obtenha todas as informações sobre o evento", getBaseContext()));
        controlParams.addCustomMetadata("installButton", utils.localize("Instalar la App", "Install App", "Instalar o Aplicativo", getBaseContext()));
        controlParams.addCustomMetadata("sendTitle", utils.localize("Introduce tu número de teléfono para instalar la app", "Enter your phone number to install the application", "Digite seu número de telefone para instalar o aplicativo", getBaseContext()));
        controlParams.addCustomMetadata("sendButton", utils.localize("Enviar", "Send", "Enviar", getBaseContext()));
        buo.setContentMetadata(controlParams);


        // generate a Branch link from the Branch Universal Object from above, and receive call back via BranchLinkCreateListener
        LinkProperties lp;
        // Only the deepview template differs: "quinceanera_classic" when an image is set,
        // "quinceanera_noimage" otherwise.
        if (currentInvitation.get("image") != null && currentInvitation.get("image").toString().length()>0) {
            lp = new LinkProperties();
            lp.setChannel("facebook");
            lp.setFeature("sharing");
            lp.addControlParameter("$ios_deepview", "quinceanera_classic");
            lp.addControlParameter("$android_deepview", "quinceanera_classic");
            lp.addControlParameter("$desktop_deepview", "quinceanera_classic");
        } else {
            lp = new LinkProperties();
            lp.setChannel("facebook");
            lp.setFeature("sharing");
            lp.addControlParameter("$ios_deepview", "quinceanera_noimage");
            lp.addControlParameter("$android_deepview", "quinceanera_noimage");
            lp.addControlParameter("$desktop_deepview", "quinceanera_noimage");
        }
        // imageUrl is passed along so the Firestore write can store it as "linkImage".
        buo.generateShortUrl(this, lp, new BranchLinkCallback(this,imageUrl));
    }

    /**
     * Encodes the bitmap as JPEG and uploads it under a new timestamped Storage path. It then
     * creates the link with the file's download URL and deletes the invitation's previous link
     * image.
     */
    public void uploadImage (final Bitmap photoResponse, int imageQuality) {
        String lastLinkImageUrl = "";
        if (currentInvitation.get("linkImage")!=null) {
            String tempLink = currentInvitation.get("linkImage").toString();

            // The old image is marked for deletion only if the invitation was never sent and its
            // URL does not contain "branch". The defaultImageUrl object sits under
            // purchases/branch.
            if ((currentInvitation.get("sent") == null || !Boolean.parseBoolean(currentInvitation.get("sent").toString())) && (!tempLink.contains("branch"))) {
                lastLinkImageUrl = tempLink;
            }
        }
        final String imageMaskUrl = lastLinkImageUrl;

        // Drops the last six characters of eventNumber to form the folder name.
        String eventNumberShort = eventNumber.substring(0, eventNumber.length()-6);
        // The millisecond timestamp gives each upload a new object, so the old image is still
        // intact while the upload runs.
        String pathNumber = "/invitations/"+eventNumberShort+"/"+ Calendar.getInstance().getTimeInMillis();
        final StorageReference imageRef = storageRef.child(pathNumber);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // A separate file from the profile.png used for sizing in prepareImage.
        File file = new File(directory, "profile.jpeg");
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(file);
            // Use the compress method on the BitMap object to write
            // image to the OutputStream
            saved = photoResponse.compress(Bitmap.CompressFormat.JPEG, imageQuality, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close also counts as a failed save, because the file may be incomplete.
                saved = false;
            }
        }
        // If encoding fails, the save ends here with the standard error cleanup and nothing is
        // uploaded.
        if (!saved) {
            progressDialog.dismiss();
            utils.finishLoading(saveButton, saveProgress, 76, 218, 100);
            utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
            return;
        }
        StorageMetadata.Builder metadataBuilder;
        metadataBuilder = new StorageMetadata.Builder();
        metadataBuilder.setContentType("image/jpeg");
        StorageMetadata metadata = metadataBuilder.build();

        imageRef.putFile(Uri.fromFile(new File(file.getAbsolutePath())), metadata)
                .continueWithTask(new Continuation <UploadTask.TaskSnapshot, Task <Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if (!task.isSuccessful()) {
                            AppLog.info(logTag, "task:"+task.getResult() );
                            progressDialog.dismiss();
                            utils.finishLoading(saveButton, saveProgress, 76, 218, 100);
                            utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                            AppLog.info(logTag,"Error uploading image document:" + task.getException());
                            return null;
                        }
                        // Chains the download-URL lookup so the completion listener receives the
                        // public URL, not the upload snapshot.
                        return imageRef.getDownloadUrl();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener <Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                String branchLinkNew = task.getResult().toString();
                                // The uploaded image's download URL becomes the link image of the
                                // new Branch link.
                                createBranchLink(branchLinkNew);
                                // The old image is deleted only after the new upload succeeded. A
                                // failed delete is only logged and does not affect the save.
                                if (imageMaskUrl.length()>0) {
                                    storage .getReferenceFromUrl(imageMaskUrl).delete()
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    AppLog.info(logTag, "invitation image deleting error:" + e);
                                                }
                                            });
                                }

                            } else {
                                progressDialog.dismiss();
                                utils.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                            }
                    }
                });
    }

    /**
     * Offers four share targets. Index 0 and index 2 both open a plain-text chooser, index 1 opens
     * an sms: intent with the text as "sms_body", and index 3 copies the text to the clipboard.
     */
    public void shareInvitation () {
        ArrayList <String> menuItems = new ArrayList();
        menuItems.add(utils.localize("Messenger", "Messenger", "Messenger", getBaseContext()));
        menuItems.add(utils.localize("SMS", "SMS", "SMS", getBaseContext()));
        menuItems.add(utils.localize("Email", "Email", "Email", getBaseContext()));
        menuItems.add(utils.localize("Copiar enlace", "Copy link", "Copiar link", getBaseContext()));

        AlertDialogBuilder alertDialog = new AlertDialogBuilder(this, menuItems);
        alertDialog .setTitle(utils.localize("Enviar", "Send", "Enviar", getBaseContext()))
                .setCancelText(utils.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()))
                .setTitleColor(Color.argb(255,170, 170, 170))
                .setCancelColor(Color.argb(255,21,125,249))
                .setItemColor(Color.argb(255,21,125,249));
        alertDialog .show(new OnDialogClickListener() {
                    @Override
                    public void onClick(String selectedItem, int index) {
                        if (index == 0) {
                            try {
                                Intent messengerIntent = new Intent(Intent.ACTION_SEND);
                                messengerIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
                                messengerIntent.setType("text/plain");
                                startActivity(Intent.createChooser(messengerIntent, ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                                utils.showEmailError(getBaseContext());
                            }
                        }
                        else if (index == 1) {
                            try{
                                Intent phoneIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("sms:"));
                                phoneIntent.putExtra("sms_body",getShareText());
                                startActivity(phoneIntent);
                            }
                            catch (Exception e){
                                AppLog.info("phone exception", " "+e);
                                utils.showErrorToast("No se puede enviar un SMS", "Unable to send SMS", "Não é possível enviar SMS", getBaseContext());
                            }
                        }
                        else if (index == 2) {
                            try {
                                Intent mailClient = new Intent(Intent.ACTION_SEND);
                                // The recipient list is empty, so the user chooses recipients in
                                // the mail app.
                                mailClient.putExtra(Intent.EXTRA_EMAIL, new String[] {});
                                mailClient.putExtra(Intent.EXTRA_TEXT, getShareText());

                                mailClient.setType("text/plain");
                                startActivity(Intent.createChooser(mailClient, ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                                utils.showEmailError(getBaseContext());
                            }
                        }
                        else if (index == 3) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(getBaseContext().CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Link", getShareText());
                            clipboard.setPrimaryClip(clip);
                            utils.showSuccessToast("Enlace copiado", "The link is copied", "Link copiado", getBaseContext());
                        }

                    }
                });

        // Runs as soon as the sheet is shown, whatever the user picks. "id" exists here because
        // every path that sets "link" also sets or requires "id".
        firestore.collection("events").document("event"+eventNumber).collection("invitations").document(currentInvitation.get("id").toString()).update("sent", true)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        AppLog.info(logTag,"Error setting sent status to invitation:" + e);
                    }
                });
        // Local copy of the flag: once it is true, a later uploadImage keeps the old link image
        // instead of deleting it.
        currentInvitation.put("sent", true);
    }

    /**
     * Loads a saved invitation into the editor. currentInvitation becomes the list's own map, so
     * later puts change that entry until the next snapshot replaces it.
     */
    public void selectTemplate (int i) {
        userText.setText(userTemplates.get(i).get("text").toString());
        currentInvitation = (HashMap) userTemplates.get(i);
        // Older documents may lack "image"; the image checks expect at least "".
        if (currentInvitation.get("image")==null) currentInvitation.put("image", "");
        currentInvitation.put("id",userTemplateIds.get(i));
        addLayout.setVisibility((View.VISIBLE));
        refreshList("invitations");
        // Must come after setText, whose text-watcher callback has just set the flag to true.
        hasUnsavedChanges = false;
    }

    public void bindViews () {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle= findViewById(R.id.navigationTitle);
        backButton= findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textTitle = findViewById(R.id.textTitle);
        textTitleText= findViewById(R.id.textTitleText);
        userText= findViewById(R.id.userText);
        linkTitle= findViewById(R.id.linkTitle);
        invitationsTitle= findViewById(R.id.invitationsTitle);
        invitationsTitleText= findViewById(R.id.invitationsTitleText);
        sendTitle= findViewById(R.id.sendTitle);
        sendTitleText= findViewById(R.id.sendTitleText);
        saveButton= findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        sendButton= findViewById(R.id.sendButton);
        sendProgress = findViewById(R.id.sendPB);
        addLayout = findViewById(R.id.addLayout);
        previewButton = findViewById(R.id.previewButton);
        addButton= findViewById(R.id.addButton);
        addProgress = findViewById(R.id.addPB);
        templatesTitle= findViewById(R.id.templatesTitle);

        utils.applyFont(textTitle, "demi", getBaseContext());
        utils.applyFont(textTitleText, "regular", getBaseContext());
        utils.applyFont(userText, "regular", getBaseContext());
        utils.applyFont(linkTitle, "regular", getBaseContext());
        utils.applyFont(invitationsTitle, "demi", getBaseContext());
        utils.applyFont(invitationsTitleText, "regular", getBaseContext());
        utils.applyFont(sendTitle, "demi", getBaseContext());
        utils.applyFont(sendTitleText, "regular", getBaseContext());
        utils.applyFont(saveButton, "bold", getBaseContext());
        utils.applyFont(sendButton, "bold", getBaseContext());
        utils.applyFont(previewButton, "bold", getBaseContext());
        utils.applyFont(addButton, "bold", getBaseContext());
        utils.applyFont(templatesTitle, "regular", getBaseContext());
        utils.styleButtonWithColor(saveButton,76,218,100);
        utils.styleButtonWithColor(sendButton,76,218,100);
        utils.styleButtonWithColor(previewButton,76,218,100);
        utils.styleButtonWithColor(addButton,76,218,100);
        utils.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null,"Edit",getBaseContext());

        // localize is given the Spanish, English and Portuguese strings in that order.
        navigationTitle.setText(utils.localize("INVITAR", "INVITE", "CONVIDAR", getBaseContext()));
        textTitle.setText(utils.localize("Escribe el texto", "Specify the text", "Digite o texto", getBaseContext()));
        textTitleText.setText(utils.localize("Este texto se enviará a los invitados junto al enlace de invitación para instalar la app y entrar en el perfil del evento", "You can create and save invitation templates that you will send to your guests. Links to download the application and a guest password have already been added to each invitation.", "Este texto será enviado aos convidados junto com um link de convite para instalar o aplicativo e acessar o perfil do evento", getBaseContext()));
        userText.setHint(utils.localize("Texto", "Text", "Texto", this));
        linkTitle.setText(utils.localize("El enlace para instalar la app y entrar en el perfil", "Link to install the application and enter the profile", "Link para instalar o aplicativo e acessar o perfil", getBaseContext()));
        invitationsTitle.setText(utils.localize("Adjunta la imagen", "Attach the image", "Anexe uma imagem", getBaseContext()));
        invitationsTitleText.setText(utils.localize("Puedes adjuntar la imagen de la invitación. Elige la imagen que quieres enviar.", "You can attach an invitation image to the message. Select the image you want to send.", "Você pode anexar uma imagem de um convite à mensagem. Selecione a imagem que você deseja enviar.", getBaseContext()));
        sendTitle.setText(utils.localize("Envía las invitaciones", "Send the invitation", "Envie convites", getBaseContext()));
        sendTitleText.setText(utils.localize("Al guardar la invitación creamos un enlace a través del cual estará disponible tu invitación. Los invitados podrán abrirla desde cualquier dispositivo, instalar la app y entrar en el perfil del evento.", "While saving we create a unique link, at which the invitation will be available. Guests can open it from any device, install the application and enter the event profile.", "Ao salvar, criamos um link exclusivo onde seu convite estará disponível. Os convidados podem acessá-lo de qualquer dispositivo, instalar o aplicativo e acessar o perfil do evento.", getBaseContext()));
        templatesTitle.setText(utils.localize("Elige una de las invitaciones para editarla o enviar a los invitados", "Choose one of the created invitations to edit it or send guests", "Selecione um dos convites criados para editá-lo ou enviá-lo aos convidados", this));
        saveButton.setText(utils.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        sendButton.setText(utils.localize("ENVIAR", "SEND", "ENVIAR", getBaseContext()));
        previewButton.setText(utils.localize("VER", "PREVIEW", "VISUALIZAR", getBaseContext()));
        addButton.setText(utils.localize("NUEVA", "NEW", "NOVO", getBaseContext()));

        // The flag is set before every change, including the programmatic setText calls in
        // newInvitation and selectTemplate.
        userText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hasUnsavedChanges = true;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sending needs a saved link. With unsaved edits, the user must confirm, because
                // the share text uses the current field with the old link.
                if (currentInvitation.get("link")!=null && currentInvitation.get("link").toString().length()>0) {
                    if (hasUnsavedChanges) {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(Invite.this, R.style.AlertDialogCustom));
                        builder.setTitle(utils.localize("Enviar", "Send", "Enviar", getBaseContext()));
                        builder.setMessage(utils.localize("No has guardado las modificaciones de esta invitación. ¿Quieres enviar a tu gente la versión anterior?", "You have not saved changes to this invitation. Do you want to send guests the previous version of it?", "Você não salvou as alterações neste convite. Quer enviar uma versão anterior aos convidados?", getBaseContext()));
                        builder.setCancelable(false);
                        builder.setNegativeButton(utils.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.setPositiveButton(utils.localize("Enviar", "Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        shareInvitation();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        shareInvitation();
                    }

                } else {
                    utils.showWarningToast("Es necesario guardar la invitación primero para enviarla", "To send the invitation, you must first save it", "Primeiro você deve salvar o convite para enviá-lo", getBaseContext());
                }

            }
        });

        saveButton .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty text is refused. Unchanged text only shows the success toast, so no new
                // upload or link is made.
                if (userText.getText().toString().length()>0) {
                    if (hasUnsavedChanges) {
                        // The dialog must be created here, before prepareImage, because every end
                        // of the save chain dismisses it.
                        progressDialog = new Dialog(Invite.this);
                        utils.showLoadingDialog("Guardando la invitación", "Saving the invitation", "Salvando convite", progressDialog, getBaseContext());
                        utils.startLoading(saveButton, saveProgress, 76, 218, 100);
                        // Posted to this thread's looper with a 100 ms delay after the loading UI
                        // is started.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                prepareImage();
                            }
                        }, 100);
                    } else {
                        utils.showSuccessToast("Has guardado la invitación", "You have saved the invitation", "Você salvou convite", getBaseContext());
                    }
                } else {
                    utils.showWarningToast("No se puede guardar el texto vacío de la invitación", "You cannot save a blank invitation text", "Não é possível salvar o texto do convite em branco", getBaseContext());
                }

            }
        });

        previewButton .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentInvitation.get("link")!=null && currentInvitation.get("link").toString().length()>0) {
                    // Inserts "e/" before the last path segment of the link. Example: ".../abc"
                    // becomes ".../e/abc".
                    String[] previewLinkArray = currentInvitation.get("link").toString().split("/");
                    String previewLinkLong = currentInvitation.get("link").toString().substring(0,currentInvitation.get("link").toString().length()-previewLinkArray[previewLinkArray.length-1].length())+"e/"+previewLinkArray[previewLinkArray.length-1];
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(previewLinkLong));
                    startActivity(browserIntent);
                } else {
                    utils.showWarningToast("Es necesario guardar la invitación primero para verla", "To preview the invitation, you must first save it", "Primeiro você deve salvar o convite para visualizá-lo", getBaseContext());
                }

            }
        });

        addButton .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirms before discarding unsaved edits; without edits it resets at once.
                if (hasUnsavedChanges) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(Invite.this, R.style.AlertDialogCustom));
                    builder.setTitle(utils.localize("Nueva", "New", "Novo", getBaseContext()));
                    builder.setMessage(utils.localize("No has guardado los cambios de esta invitación. Si empiezas a crear una nueva invitación, estos cambios no se guardarán.", "You have not saved changes to this invitation. If you start creating a new invitation, these changes will not be saved.", "Você não salvou as alterações neste convite. Se você começar a criar um novo convite, essas alterações não serão salvas.", getBaseContext()));
                    builder.setCancelable(false);
                    builder.setNegativeButton(utils.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.setPositiveButton(utils.localize("Nueva", "New", "Novo", getBaseContext()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    newInvitation();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    newInvitation();
                }

            }
        });

    }

}
