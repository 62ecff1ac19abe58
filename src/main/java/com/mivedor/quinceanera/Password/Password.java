/*
 * Runs the entry screen where a user types an eight-digit event password, adding an event title
 * for admin codes, or arrives with a stored or deep-linked password, and turns a successful server
 * login into cached event data before opening the event. onResume or checkParams decides whether
 * to enter a stored event, log in, or play the intro. login calls a Firebase callable function,
 * then downloadCollections, downloadImages and downloadPhotos run in turn, each starting the next
 * once its completion counter reaches its total, and enterEvent opens the next screen. Shared
 * fields hold the event identity, the counters and a percentage that updateProgress counts toward.
 * Failed attempts are counted in the "profile" preferences, and past the limit showRetryDelay
 * locks input behind a dialog for a growing delay.
 */
package com.mivedor.quinceanera.Password;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.MyNotificationPublisher;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.redmadrobot.inputmask.MaskedTextChangedListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Password extends AppCompatActivity {

    String TAG = "Password";
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    SharedPreferences prefs;

    UiHelper ui = new UiHelper();

    /**
     * Count of failed login attempts, mirrored in the "wrongPasswords" preference; entry is
     * allowed while it is below 4, and onCreate lowers a stored value above 3 to 3.
     */
    int wrongPasswords;
    /**
     * Number of lockouts so far, read from and written back to the "wrongLevel" preference; each
     * lockout lasts wrongLevel times 10 seconds, so the third lasts 30 seconds.
     */
    int wrongLevel;
    /**
     * Event identity loaded from preferences in onResume and overwritten by a successful login;
     * paid is reset to "0" on resume and must be "free" or a number, since downloadCollections
     * passes anything else to Float.parseFloat.
     */
    String eventTitle, eventNumber, paid;
    /**
     * Role code from the server or preferences: 0 means no stored event, 1 goes through the
     * guestId check in enterEvent, and 2 is handled separately in checkParams.
     */
    int userId;
    /**
     * eventCollections holds the cleaned collection names from the server's "download" field,
     * where "nothing" entries are counted but not queried; imageUrls collects photo URLs from the
     * about collection.
     */
    List<String> eventCollections, imageUrls;

    /**
     * Posts the delayed hint animations; onPause clears all its callbacks, which is what stops the
     * six-second animateHint loop.
     */
    Handler uiHandler = new Handler();

    /**
     * Strong references to Picasso targets still loading. Picasso holds targets only weakly, so
     * without this list a target could be collected before its callback fires and the stage
     * counters would never reach their totals. Each callback removes its own target.
     */
    final List<Target> pendingTargets = new ArrayList<>();

    /**
     * Completion counters for the three download stages; each stage resets its counter before
     * starting and moves on when the count equals the number of items it launched.
     */
    int collectionsDone = 0, imagesDone = 0, photosDone = 0;
    /**
     * permissionRetried lets only the first permission-denied error stop the collection stage;
     * introShown and eventEntered are 0/1 flags guarding playIntro and the activity launch in
     * enterEvent.
     */
    int permissionRetried = 0, introShown = 0, eventEntered = 0;
    /**
     * progress is the target percentage set by the download stages, 0 to 100; shownProgress is the
     * value on screen, which climbs one step at a time toward it in updateProgress.
     */
    int progress = 0, shownProgress = 0;
    /**
     * Handler of the latest progress tick, kept so enterEvent can cancel the pending tick chain.
     */
    Handler retryHandler;

    /**
     * loginMode marks a parameter login started before the intro played, so progress and errors go
     * to the login title instead of the error line; errorFromParams tells playIntro to fade in an
     * error that showError held back; invitationOpened makes onResume open a gallery only once.
     */
    Boolean loginMode = false, errorFromParams = false, branchInit = false,
            invitationOpened = false, snapchatOpened = false;
    /**
     * Created in onCreate and released in onDestroy.
     */
    BillingProcessor billing;

    FirebaseFirestore db;
    AppEventsLogger analytics;
    /**
     * Registered in onStart and unregistered in onStop; the two calls must stay paired.
     */
    private BroadcastReceiver notificationReceiver;

    private FirebaseRemoteConfig remoteConfig;

    //views
    ImageView backgroundImage;
    ImageView logoImageView;
    TextView errorTitle;
    RelativeLayout passwordRL;
    EditText passwordField;
    Button enterButton;
    ProgressBar enterProgress;
    EditText eventTitleField;
    ImageButton hideTitleButton1;
    Button hideTitleButton2, purchaseButton;
    ProgressBar purchaseProgress;
    TextView hintTitle;
    ProgressBar loginProgress;
    TextView loginTitle;
    /**
     * Lockout dialog built by showRetryDelay and dismissed by hideTimer when the delay runs out.
     */
    Dialog loginDialog;

    /**
     * Acts on deep-link parameters stored as JSON under the "branch" preference. With a password,
     * every case logs in with it except userId 2 with an empty or null title, which enters the
     * stored event directly. Without one, a stored event (non-zero userId and an event number) is
     * entered; otherwise the intro plays the first time, and later the password field and hint
     * loop come back.
     */
    public void checkParams() {
        Gson gson = new Gson();

        String branch = prefs.getString("branch", "");
        AppLog.debug(TAG, "checkParams");

        // A parse that yields null, or a map without a "password" key, falls through to the
        // no-password branch.
        HashMap<String, Object> params = gson.fromJson(branch, new TypeToken<HashMap<String, Object>>() {
        }.getType());

        if (params != null && params.get("password") != null) { //there is password

            if (userId == 2 && eventTitle != null && eventTitle.length() != 0) {
                loginFromParams(params);
            } else if (userId == 2) {
                enterEvent();
            } else {
                loginFromParams(params);
            }
        } else {
            // eventNumber must already be loaded, as onResume does from preferences, because
            // length() is called on it here.
            if (userId != 0 && eventNumber.length() > 0) {
                enterEvent();
            } else {
                if (introShown == 0) {
                    playIntro();
                    purchaseCheck();
                } else {
                    showPasswordField();
                    // Restarts the hint fade loop six seconds after the field returns; animateHint
                    // then re-posts itself.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateHint();
                        }
                    }, 6000);
                }
            }
        }
    }

    /**
     * First download stage: queries each listed subcollection of events/event<eventNumber> and
     * moves to downloadImages once every entry has been counted. Entries named "nothing" are
     * counted at once inside the loop, while real collections are counted in their async
     * completion, so the total is only reached after every query has answered.
     */
    public void downloadCollections() {
        AppLog.debug(TAG, "downloadCollections: " + eventCollections);

        // Collections use the 0–40 band of the progress display; 10 shows movement before any
        // query answers.
        progress = 10;
        updateProgress();

        // Reset before the queries start, because a second login reuses these fields and a
        // leftover count could set off the next stage early.
        collectionsDone = 0;
        imagesDone = 0;
        imageUrls = new ArrayList<>();
        permissionRetried = 0;
        for (final String collection : eventCollections) {
            if (!collection.equals("nothing")) {
                db.collection("events").document("event" + eventNumber)
                        .collection(collection).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (collection.equals("design")) {
                                        AppLog.debug(TAG, "design: " + task.getResult());
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            // Only the "colors" document of the design collection
                                            // saves the event identity, the paid value and the
                                            // style settings, so they are written here only when
                                            // that document exists.
                                            if (document.getId().equals("colors")) {
                                                prefs.edit().putString("eventNumber", eventNumber).apply();
                                                prefs.edit().putInt("userId", userId).apply();
                                                prefs.edit().putString("eventTitle", eventTitle).apply();

                                                AppLog.debug(TAG, "paid:" + paid);
                                                // For example, "free" saves 0 and "2.5" saves 2.5
                                                // through Float.parseFloat.
                                                if (paid.equals("free")) {
                                                    ui.saveFloat("paid", 0f, getBaseContext());
                                                } else {
                                                    ui.saveFloat("paid", Float.parseFloat(paid), getBaseContext());
                                                }

                                                Map<String, Object> userData = document.getData();
                                                AppLog.debug(TAG, "colors: " + userData);
                                                ui.saveStyleSettings(userData, getBaseContext());
                                            }
                                        }
                                    } else if (collection.equals("about")) {
                                        AppLog.debug(TAG, "design: " + task.getResult());
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            // Each about document with a photo field adds one URL
                                            // to the image stage.
                                            if (document.get("photo") != null) {
                                                imageUrls.add(document.get("photo").toString());
                                            }
                                        }
                                    }
                                    collectionsDone++;
                                    AppLog.debug(TAG, "downloaded: " + collectionsDone + " downloadedSize: " + eventCollections.size());
                                    // Counted on every completion, success or failure; with
                                    // design, about and nothing, the loop counts "nothing" at once
                                    // and the later of the two answers brings the count to 3.
                                    if (collectionsDone == eventCollections.size()) {
                                        downloadImages();
                                    }
                                } else {
                                    AppLog.error(TAG, "Error retrieving collection:", task.getException());
                                    // The first permission-denied error forces a token refresh,
                                    // reports an error, ends the loading state and returns without
                                    // counting this collection, so this pass does not reach
                                    // downloadImages; a later error of the same kind is counted
                                    // like any other failure.
                                    if (task.getException().toString().contains("permission")) {
                                        AppLog.debug(TAG, "permission denied");
                                        if (permissionRetried == 0) {
                                            // getIdToken(true) forces a fresh token; its claims
                                            // are only logged here.
                                            auth.getCurrentUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                                @Override
                                                public void onSuccess(GetTokenResult result) {
                                                    AppLog.debug(TAG, "claims: " + result.getClaims());
                                                }
                                            });
                                            showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                                            ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                            permissionRetried = 1;
                                            return;
                                        }
                                    }

                                    collectionsDone++;
                                    if (collectionsDone == eventCollections.size()) {
                                        downloadImages();
                                    }
                                }

                                // For example, 2 of 3 collections done gives round(2/3 × 40) = 27
                                // percent; this runs after success and counted failures, but not
                                // after the early return above.
                                progress = Math.round((((float) collectionsDone) / ((float) eventCollections.size())) * 40);
                                updateProgress();
                            }
                        });
            } else {
                collectionsDone++;
            }
        }
    }

    /**
     * Second stage: loads every about-photo URL with Picasso and calls downloadPhotos once
     * imagesDone equals the number of URLs. Null or empty URLs are counted without loading, and
     * with no URLs at all it goes straight to downloadPhotos.
     */
    public void downloadImages() {
        if (imageUrls != null && imageUrls.size() > 0) {
            AppLog.debug(TAG, "images: " + imageUrls);
            for (final String url : imageUrls) {
                if (url != null && url.length() > 0) {
                    // Each load gets its own Target, added to pendingTargets before the load
                    // starts so it stays reachable until one of its callbacks removes it.
                    Target target = new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            AppLog.debug(TAG, "onBitmapLoaded: " + url + " downloaded: " + imagesDone + " size: " + imageUrls.size());
                            //update progress
                            progress = Math.round((((float) imagesDone) / ((float) imageUrls.size())) * 10 + 50);
                            updateProgress();

                            imagesDone++;
                            if (imagesDone == imageUrls.size()) {
                                downloadPhotos();
                            }
                            pendingTargets.remove(this);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // A failed image is still counted, so one bad URL does not hold back
                            // the next stage.
                            imagesDone++;
                            AppLog.debug(TAG, "onBitmapFailed: " + url + " downloaded: " + imagesDone + " size: " + imageUrls.size());
                            if (imagesDone == imageUrls.size()) {
                                downloadPhotos();
                            }
                            pendingTargets.remove(this);
                        }
                    };
                    pendingTargets.add(target);
                    Picasso.get().load(url).into(target);
                } else {
                    imagesDone++;
                    if (imagesDone == imageUrls.size()) {
                        downloadPhotos();
                    }
                }
            }
        } else {
            downloadPhotos();
        }
    }

    /**
     * Third stage: reads the event's images subcollection, preloads each document's image URL with
     * Picasso and saves the URL under the document id once it loads; enterEvent runs when
     * photosDone equals the document count. An empty result or a failed query enters the event at
     * once.
     */
    public void downloadPhotos() {
        // Photos use the 60–100 band of the progress display.
        progress = 60;
        updateProgress();

        photosDone = 0;
        AppLog.debug(TAG, "downloadPhotos");

        // The event identity is saved again here, so it reaches preferences even when the design
        // collection had no colors document.
        prefs.edit().putString("eventNumber", eventNumber).apply();
        prefs.edit().putInt("userId", userId).apply();
        prefs.edit().putString("eventTitle", eventTitle).apply();

        db.collection("events").document("event" + eventNumber)
                .collection("images").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AppLog.debug(TAG, "downloadPhotos no error");
                            if (task.getResult().getDocuments().size() > 0) {
                                AppLog.debug(TAG, "downloadPhotos size>0");
                                for (final QueryDocumentSnapshot doc : task.getResult()) {
                                    AppLog.debug(TAG, "doc: " + doc.getData());
                                    // Documents without a non-empty image field are counted
                                    // without loading, so the count can still reach the document
                                    // total.
                                    if (doc.get("image") != null &&
                                            doc.get("image").toString().length() > 0) {

                                        AppLog.debug(TAG, "doc image not null " + doc.get("image").toString());

                                        Target target = new Target() {
                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }

                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                AppLog.debug(TAG, "onBitmapLoaded: " + doc.get("image").toString() + " downloaded: " + photosDone + " size: " + task.getResult().getDocuments().size());
                                                //update progress
                                                progress = Math.round((((float) photosDone) / ((float) task.getResult().getDocuments().size())) * 40 + 60);
                                                updateProgress();

                                                // Only images that loaded have their URL saved under
                                                // the document id; failed ones are counted but not
                                                // saved.
                                                ui.saveString(doc.getId(),
                                                        doc.get("image").toString(), getBaseContext());

                                                photosDone++;
                                                // task is the same final query result in every
                                                // callback, so each image compares against one
                                                // shared document total.
                                                if (photosDone == task.getResult().getDocuments().size()) {
                                                    enterEvent();
                                                }
                                                pendingTargets.remove(this);
                                            }

                                            @Override
                                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                                photosDone++;
                                                AppLog.debug(TAG, "onBitmapFailed: " + doc.get("image").toString() + " downloaded: " + photosDone + " size: " + task.getResult().getDocuments().size());
                                                if (photosDone == task.getResult().getDocuments().size()) {
                                                    enterEvent();
                                                }
                                                pendingTargets.remove(this);
                                            }
                                        };
                                        pendingTargets.add(target);

                                        Picasso.get()
                                                .load(doc.get("image").toString())
                                                .into(target);
                                    } else {
                                        photosDone++;
                                        if (photosDone == task.getResult().getDocuments().size()) {
                                            enterEvent();
                                        }
                                    }
                                }
                            } else {
                                enterEvent();
                            }
                        } else {
                            AppLog.error(TAG, "Error retrieving images collection:", task.getException());
                            enterEvent();
                        }
                    }
                });
    }

    /**
     * Reads the settings document of the purchase collection; only a failed read is acted on, by
     * logging the exception. It is started alongside playIntro wherever the intro begins.
     */
    public void purchaseCheck() {
        db.collection("purchase").document("settings")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (!task.isSuccessful()) {
                            AppLog.error(TAG, "Error retrieving  purchase list:", task.getException());
                        }
                    }
                });
    }

    /**
     * Hides the soft keyboard for the given field's window and drops its focus.
     */
    public void hideSoftInput(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    /**
     * Runs when the lockout delay ends. It lowers the failure count by one and stores it, so a
     * user at the limit gets one more attempt: 4 becomes 3, which passes the below-4 check. It
     * then closes the dialog and undoes the fullscreen mode set by showRetryDelay.
     */
    public void hideTimer() {
        AppLog.debug(TAG, "hideTimer");
        wrongPasswords = wrongPasswords - 1;
        prefs.edit().putInt("wrongPasswords", wrongPasswords).apply();
        loginDialog.dismiss();
        ui.clearFullscreen(getWindow());
    }

    /**
     * Fades the hint out over one second, fades it back in over another, then schedules itself
     * again six seconds later on uiHandler, an endless loop that only removeCallbacksAndMessages
     * in onPause stops.
     */
    public void animateHint() {
        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f); //to change visibility from visible to invisible
        animation1.setDuration(1000);  //1 second duration for each animation cycle
        animation1.setFillAfter(true);
        // The view is made invisible first while the attached animation draws the fade;
        // setFillAfter keeps the final alpha after the animation ends.
        hintTitle.setVisibility(View.INVISIBLE);
        hintTitle.setAnimation(animation1);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f); //to change visibility from invisible to visible
                animation2.setDuration(1000);  //1 second duration for each animation cycle
                animation2.setFillAfter(true);
                hintTitle.setVisibility(View.VISIBLE);
                hintTitle.startAnimation(animation2);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateHint();
                    }
                }, 6000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Calls the Firebase callable function named by mode, "login" or "loginAdmin", with param and
     * handles the answer. Each named profileState ends loading, shows a localized error and
     * returns to the password field; any other answer counts as success and starts the download
     * stages. Most failure states raise the stored failure count by one, while "closed" resets it
     * to 0.
     */
    public void login(final String mode, final String param) {
        if (mode.equals("login")) {
            hideSoftInput(passwordField);
        } else {
            hideSoftInput(eventTitleField);
        }
        // Shows "Loading", since callers reset progress to 0 before calling.
        updateProgress();
        ui.startLoading(enterButton, enterProgress, 240, 158, 176);

        functions
                .getHttpsCallable(mode)
                .call(param)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // If the call failed, getResult throws inside the continuation, which
                        // fails the chained task and leads to the else branch below.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (task.isSuccessful()) {
                            AppLog.debug(TAG, "success: " + task.getResult());
                            if (task.getResult().get("profileState") != null && task.getResult().get("profileState").toString().equals("wrong")) {
                                // The stored count builds on the value read when the button or
                                // parameters were handled, so it rises by one for each answered
                                // attempt.
                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                showError(ui.localize("Contraseña incorrecta, inténtalo de nuevo", "Wrong password, try again", "Senha incorreta, tente novamente", getBaseContext()));
                                showPasswordField();
                            } else if (task.getResult().get("profileState") != null && task.getResult().get("profileState").toString().equals("closed")) {
                                prefs.edit().putInt("wrongPasswords", 0).apply();
                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                showError(ui.localize("Este perfil es privado", "This profile is private", "Este perfil é privado", getBaseContext()));
                                showPasswordField();
                            } else if (task.getResult().get("profileState") != null && task.getResult().get("profileState").toString().equals("user")) {
                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                                // The "user" state also signs in anonymously again; "reUser" below
                                // first deletes the current account through
                                // deleteAccountAndSignIn.
                                signInAnonymously();
                                showPasswordField();
                            } else if (task.getResult().get("profileState") != null && task.getResult().get("profileState").toString().equals("reUser")) {
                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                                deleteAccountAndSignIn();
                                showPasswordField();
                            } else if (task.getResult().get("profileState") != null && task.getResult().get("profileState").toString().equals("eventTitle wrong")) {
                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                showError(ui.localize("La contraseña o el nombre del evento son incorrectos", "Invalid password or event title",
                                        "Senha ou título do evento inválidos", getBaseContext()));
                                showPasswordField();
                            } else if (task.getResult().get("profileState") != null && task.getResult().get("profileState").toString().equals("eventTitle null")) {
                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                showError(ui.localize("Este evento no tiene nombre, dirígete al creador del perfil",
                                        "This event has no title, contact the profile creator",
                                        "Este evento não tem título, entre em contato com o criador do perfil", getBaseContext()));
                                showPasswordField();
                            } else {
                                // Success path: forces a fresh ID token before reading the event
                                // data, so later Firestore reads use a newly issued token. A
                                // failed refresh deletes the account, signs in again and counts as
                                // a failed attempt.
                                auth.getCurrentUser().getIdToken(true)
                                        .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                            @Override
                                            public void onSuccess(GetTokenResult result) {
                                                AppLog.debug(TAG, "claims: " + result.getClaims() + " task:" + task.getResult());
                                                prefs.edit().putInt("wrongPasswords", 0).apply();

                                                // download arrives as one string listing
                                                // collections; it is split on commas here and
                                                // cleaned below. Arrays.asList returns a fixed-size
                                                // list, which allows the set calls but not adding or
                                                // removing.
                                                eventCollections = Arrays.asList(task.getResult().get("download").toString().split(","));
                                                eventNumber = task.getResult().get("eventNumber").toString();
                                                userId = Integer.parseInt(task.getResult().get("userId").toString());
                                                // paid keeps the "0" set in onResume when the server
                                                // leaves it out.
                                                if (task.getResult().get("paid") != null) {
                                                    paid = task.getResult().get("paid").toString();
                                                }
                                                // A returned eventTitle is logged as an admin login;
                                                // answers without one are logged as guests.
                                                if (task.getResult().get("eventTitle") != null) {
                                                    eventTitle = task.getResult().get("eventTitle").toString();
                                                    analytics.logEvent("admin");
                                                } else {
                                                    analytics.logEvent("guest");
                                                }
                                                if (eventCollections != null && eventCollections.size() > 0) {
                                                    //clean string
                                                    for (int i = 0; i < eventCollections.size(); i++) {
                                                        String collection = eventCollections.get(i);
                                                        collection = collection.replace(" ", "");
                                                        collection = collection.replace("[", "");
                                                        collection = collection.replace("]", "");
                                                        collection = collection.replace("(", "");
                                                        collection = collection.replace(")", "");
                                                        eventCollections.set(i, collection);
                                                    }
                                                    downloadCollections();
                                                } else {
                                                    showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                                                    ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                                }
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                deleteAccountAndSignIn();
                                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                                ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                                                showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                                            }
                                        });
                            }
                        } else {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception e = task.getException();
                            // FirebaseFunctionsException carries the server's code; INTERNAL also
                            // starts a fresh anonymous sign-in, and other codes only count a
                            // failed attempt.
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();

                                AppLog.debug(TAG, "login exc: " + details);
                                showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                                prefs.edit().putInt("wrongPasswords", wrongPasswords + 1).apply();
                                if (code == FirebaseFunctionsException.Code.INTERNAL) {
                                    signInAnonymously();
                                }
                            } else {
                                // Other exceptions show the error without counting a failed
                                // attempt.
                                showError(ui.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", getBaseContext()));
                            }
                            ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
                        }
                    }
                });
    }

    /**
     * Logs in with a password taken from deep-link parameters. The attempt limit matches the
     * button's, but here the password must already be 8 characters with no dash, such as
     * "12345678"; any other length is silently ignored. The stored event identity is cleared
     * first, so a failed login leaves no old event for onResume to enter.
     */
    public void loginFromParams(HashMap<String, Object> params) {
        AppLog.debug(TAG, "loginFromParams:" + params.keySet());

        wrongPasswords = prefs.getInt("wrongPasswords", 0);
        AppLog.debug(TAG, "wrongPasswords: " + wrongPasswords);

        String password = params.get("password").toString();
        if (wrongPasswords < 4) { // 3 wrong passwords
            //check if length is 8
            if (password.length() == 8) {
                errorTitle.setVisibility(View.INVISIBLE);
                progress = 0;
                shownProgress = 0;
                hideSoftInput(passwordField);
                SharedPreferences.Editor saveEditor = prefs.edit();
                saveEditor.putString("eventNumber", "");
                saveEditor.putInt("userId", 0);
                saveEditor.putString("eventTitle", "");
                saveEditor.apply();
                // Before the intro has played, progress and errors go to the login title instead;
                // see showError and updateProgress.
                if (introShown == 0) {
                    loginMode = true;
                }
                login("login", password);
            }
        } else {
            // At 4 or more failures the lockout dialog shows instead.
            showRetryDelay();
        }
    }

    /**
     * Final step of every successful path: clears the password, ends the loading state, records
     * the mode as event and opens the next screen. The launch happens only once per resume,
     * tracked by eventEntered, and only when an event number exists.
     */
    public void enterEvent() {

        passwordField.setText("");
        ui.finishLoading(enterButton, enterProgress, 240, 158, 176);
        String guestId = ui.getStringSetting("guestId", getBaseContext());
        prefs.edit().putString("eventOrInvitation", "event").apply();
        AppLog.debug(TAG, "guestId: " + guestId);

        // Stops any pending progress tick, so the percentage does not keep rewriting errorTitle
        // after it is cleared below.
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }

        // Cleared through the main looper, the same queue updateProgress writes through.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                errorTitle.setText("");
            }
        });

        if (eventEntered == 0 && eventNumber != null && eventNumber.length() > 0) {
            // userId 1 with a stored guestId longer than 7 characters goes to the menu; a shorter
            // or empty guestId goes to the RSVP installation screen; every other userId goes
            // straight to the menu.
            if (userId == 1) {
                if (guestId.length() > 7) {
                    ui.openActivity("Menu", "Menu", this);
                } else {
                    ui.openActivity("Rsvp", "Installation", this);
                }
            } else {
                ui.openActivity("Menu", "Menu", this);
            }
        }
        eventEntered = 1;
        loginMode = false;

        loginTitle.setVisibility(View.GONE);
        loginProgress.setVisibility(View.GONE);
    }

    /**
     * Undoes the admin-title layout. When the event title field is showing, it clears it, fades it
     * and both hide buttons out while fading the password field in, then after 200 ms fixes that
     * final state and opens the keyboard. When the title field is not visible it does nothing.
     */
    public void showPasswordField() {
        if (eventTitleField.getVisibility() == View.VISIBLE) {

            eventTitleField.setText("");
            //animate view
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setFillAfter(true);
            eventTitleField.startAnimation(alphaAnimation);
            hideTitleButton1.startAnimation(alphaAnimation);
            hideTitleButton2.startAnimation(alphaAnimation);
            //show password field
            AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation2.setDuration(200);
            alphaAnimation2.setFillAfter(true);
            passwordField.startAnimation(alphaAnimation2);
            //wait for view to finish animation
            alphaAnimation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    passwordField.setVisibility(View.VISIBLE);
                    // Alpha and visibility are set outright because a view animation with
                    // fill-after only changes how the views are drawn, not their real properties.
                    eventTitleField.setAlpha(0f);
                    hideTitleButton1.setAlpha(0f);
                    hideTitleButton2.setAlpha(0f);
                    eventTitleField.setVisibility(View.GONE);
                    hideTitleButton1.setVisibility(View.INVISIBLE);
                    hideTitleButton2.setVisibility(View.INVISIBLE);

                    showKeyboard(passwordField);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override

                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

    /**
     * Looks up every view, applies fonts, colors and localized strings, and wires the listeners.
     * It must run after setContentView; the listeners read prefs, which onCreate assigns after
     * this call, but only when they fire.
     */
    public void bindViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        logoImageView = findViewById(R.id.logoImageView);
        errorTitle = findViewById(R.id.errorTitle);
        passwordRL = findViewById(R.id.passwordRL);
        passwordField = findViewById(R.id.password);
        enterButton = findViewById(R.id.enterButton);
        enterProgress = findViewById(R.id.enterPB);
        eventTitleField = findViewById(R.id.eventTitle);
        hideTitleButton1 = findViewById(R.id.hideTitleButton1);
        hideTitleButton2 = findViewById(R.id.hideTitleButton2);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseProgress = findViewById(R.id.purchasePB);
        hintTitle = findViewById(R.id.hintTitle);
        loginProgress = findViewById(R.id.loginPB);
        loginTitle = findViewById(R.id.loginTitle);
        //apply fonts
        ui.applyFont(errorTitle, "demi", getBaseContext());
        ui.applyFont(passwordField, "demi", getBaseContext());
        ui.applyFont(eventTitleField, "demi", getBaseContext());
        ui.applyFont(hideTitleButton2, "demi", getBaseContext());
        ui.applyFont(enterButton, "bold", getBaseContext());
        ui.applyFont(purchaseButton, "bold", getBaseContext());
        ui.applyFont(hintTitle, "demi", getBaseContext());
        ui.applyFont(loginTitle, "regular", getBaseContext());
        //theme
        hideTitleButton1.getDrawable().setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
        loginProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 20, 20, 20),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        ui.styleWhiteButton(enterButton);
        ui.styleWhiteButton(purchaseButton);
        //translation
        passwordField.setHint(ui.localize("Contraseña",
                "Password", "Senha", getBaseContext()));
        eventTitleField.setHint(ui.localize("Nombre del evento",
                "Event title", "Título do evento", getBaseContext()));
        hideTitleButton2.setText(ui.localize("Contraseña", "Password", "Senha", getBaseContext()));
        enterButton.setText(ui.localize("ENTRAR",
                "ENTER", "ACESSAR", getBaseContext()));
        purchaseButton.setText(ui.localize("CREAR",
                "CREATE", "CRIAR", getBaseContext()));
        hintTitle.setText(ui.localize("Crea la invitación para tu evento o entra si te han invitado. Leer más...",
                "Create invitation for your event or enter if you've been invited. Read more...",
                "Crie seu convite ou entre como convidado, se você for convidado. Ler mais...", getBaseContext()));
        hintTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putString("faq", "q&a").apply();
                analytics.logEvent("readFAQPassword");
                ui.openActivity("Other", "Faq", Password.this);
            }
        });
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is read again from preferences on each press, because login and
                // hideTimer change the stored value.
                wrongPasswords = prefs.getInt("wrongPasswords", 0);
                AppLog.debug(TAG, "wrongPasswords: " + wrongPasswords);

                if (wrongPasswords < 4) { // 3 wrong passwords

                    // The mask yields 9 characters, such as "1234-5678"; any other length is
                    // rejected as invalid.
                    if (passwordField.getText().toString().length() == 9) {
                        errorTitle.setVisibility(View.INVISIBLE);
                        progress = 0;
                        shownProgress = 0;
                        hideSoftInput(passwordField);
                        // The stored event identity is cleared unless the current mode is
                        // invitation or filter.
                        if (!prefs.getString("eventOrInvitation", "").equals("invitation") &&
                                !prefs.getString("eventOrInvitation", "").equals("filter")) {
                            SharedPreferences.Editor saveEditor = prefs.edit();
                            saveEditor.putString("eventNumber", "");
                            saveEditor.putInt("userId", 0);
                            saveEditor.putString("eventTitle", "");
                            saveEditor.apply();
                        }

                        // The last digit picks the login kind. Even sends the 8 digits as a guest
                        // password ("1234-5678" becomes "12345678"). Odd with a title sends the
                        // digits, ";:;" and the title to loginAdmin. Odd without a title switches
                        // the form to ask for one.
                        int lastDigit = Integer.parseInt(passwordField.getText().toString().substring(8));
                        if (lastDigit % 2 == 0) { //it's a password
                            login("login", passwordField.getText().toString().replace("-", ""));
                        } else if (eventTitleField.getText() != null && eventTitleField.getText().toString().length() > 0) { //it's administrator and there is title
                            login("loginAdmin", passwordField.getText().toString()
                                    .replace("-", "") + ";:;" + eventTitleField.getText().toString());
                        } else { //it's administrator but title is missing

                            // The prompt is shown in white instead of the red used by showError.
                            errorTitle.setTextColor(Color.argb(255, 255, 255, 255));
                            errorTitle.setText(ui.localize("Para entrar indica el nombre del evento",
                                    "Specify the event title to enter", "Digite o título do evento para entrar", getBaseContext()));
                            errorTitle.setVisibility(View.VISIBLE);

                            hideSoftInput(passwordField);

                            // The title views start invisible while a 200 ms fade-in draws them,
                            // and the listener below makes them truly visible when the password
                            // field's fade-out ends.
                            eventTitleField.setVisibility(View.INVISIBLE);
                            hideTitleButton1.setVisibility(View.INVISIBLE);
                            hideTitleButton2.setVisibility(View.INVISIBLE);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnimation.setDuration(200);
                            alphaAnimation.setFillAfter(true);
                            eventTitleField.startAnimation(alphaAnimation);
                            hideTitleButton1.startAnimation(alphaAnimation);
                            hideTitleButton2.startAnimation(alphaAnimation);

                            AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
                            alphaAnimation2.setDuration(200);
                            alphaAnimation2.setFillAfter(true);
                            passwordField.startAnimation(alphaAnimation2);
                            alphaAnimation2.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    passwordField.setVisibility(View.INVISIBLE);
                                    eventTitleField.setAlpha(1f);
                                    hideTitleButton1.setAlpha(1f);
                                    hideTitleButton2.setAlpha(1f);
                                    eventTitleField.setVisibility(View.VISIBLE);
                                    hideTitleButton1.setVisibility(View.VISIBLE);
                                    hideTitleButton2.setVisibility(View.VISIBLE);

                                    showKeyboard(eventTitleField);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });
                        }
                    } else {
                        showError(ui.localize("Introduce una contraseña válida", "Please enter a valid password", "Entre uma senha válida", getBaseContext()));
                        passwordField.requestFocus();
                    }
                } else {
                    showRetryDelay();
                }
            }
        });
        // Both hide buttons go back to the password-only form, clearing the title and any message.
        hideTitleButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorTitle.setText("");
                eventTitleField.setText("");
                showPasswordField();
            }
        });
        hideTitleButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorTitle.setText("");
                eventTitleField.setText("");
                showPasswordField();
            }
        });
        // Formats input as four digits, a dash and four digits, which the 9-character check above
        // relies on.
        MaskedTextChangedListener mask = new MaskedTextChangedListener("[0000]-[0000]", passwordField, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean hasFocus, String text) {
            }
        });
        passwordField.addTextChangedListener(mask);
        // Returning false keeps normal touch handling, such as cursor placement and the keyboard,
        // after focus is requested.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!passwordField.hasFocus()) {
                    passwordField.requestFocus();
                }
                return false;
            }
        });
        purchaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ui.openActivity("Purchase", "PurchasePackages", Password.this);
            }
        });
    }

    /**
     * Intro sequence, run once per activity instance through introShown. It crossfades the logo
     * from the color drawable to the white one and fades in the background over 1.5 s, then slides
     * the logo up, then fades in the password form, then fades in and lifts the hint and starts
     * its loop. Each step starts from the end listener of the step before.
     */
    public void playIntro() {
        introShown = 1;

        Drawable[] layers = new Drawable[2];
        layers[0] = getResources().getDrawable(R.drawable.logocolor);
        layers[1] = getResources().getDrawable(R.drawable.logowhite);

        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        transitionDrawable.setCrossFadeEnabled(true);
        logoImageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(1500);
        //fade in background image
        //animate view
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1500);
        alphaAnimation.setFillAfter(true);
        backgroundImage.setVisibility(View.VISIBLE);
        backgroundImage.startAnimation(alphaAnimation);
        loginProgress.setVisibility(View.GONE);
        //wait for view to finish animation
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                float density = getResources().getDisplayMetrics().density;
                // heightPixels / 4 is integer division before the division by density, giving a
                // quarter of the screen height in dp; 1920 px at density 3 gives 160, while 1280
                // px at density 2.625 gives about 122 and is raised to 140.
                float delta = dm.heightPixels / 4 / density;
                AppLog.debug(TAG, "delta:" + delta);

                if (delta < 140) {
                    delta = 140;
                }
                // The dp value is passed through ui.dpToPx to get the upward translation.
                float density2 = ui.dpToPx(delta, getBaseContext());

                logoImageView.animate()
                        .translationY(-density2)
                        .setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                //show password
                                passwordRL.setVisibility(View.VISIBLE);
                                passwordField.setVisibility(View.VISIBLE);
                                enterButton.setVisibility(View.VISIBLE);
                                purchaseButton.setVisibility(View.VISIBLE);
                                errorTitle.setVisibility(View.VISIBLE);

                                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                                alphaAnimation.setDuration(1000);
                                alphaAnimation.setFillAfter(true);
                                passwordRL.startAnimation(alphaAnimation);
                                passwordField.startAnimation(alphaAnimation);
                                enterButton.startAnimation(alphaAnimation);
                                purchaseButton.startAnimation(alphaAnimation);

                                // An error held back by showError during a parameter login fades
                                // in once, together with the form.
                                if (errorFromParams) {
                                    AppLog.debug(TAG, "errorFromParams animation:" + errorTitle.getText());
                                    errorFromParams = false;
                                    errorTitle.startAnimation(alphaAnimation);
                                }

                                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation arg0) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation arg0) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation arg0) {
                                        hintTitle.setVisibility(View.VISIBLE);

                                        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0.0f, 1.0f);
                                        alphaAnimation2.setDuration(1000);
                                        alphaAnimation2.setFillAfter(true);
                                        // The hint rises 20 dp while it fades in; its fade loop
                                        // starts six seconds later.
                                        hintTitle.animate()
                                                .translationY(-ui.dpToPx(20, getBaseContext()))
                                                .setDuration(1000);
                                        hintTitle.startAnimation(alphaAnimation2);
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateHint();
                                            }
                                        }, 6000);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Shows text in red on the error line. During a parameter login before the intro, the message
     * stays hidden, the login indicators are removed and the intro starts, with errorFromParams
     * set so the message fades in with the form; otherwise the keyboard opens on the password
     * field.
     */
    public void showError(String text) {
        errorTitle.setTextColor(Color.argb(255, 251, 0, 73));
        errorTitle.setText(text);
        errorTitle.setVisibility(View.VISIBLE);
        if (loginMode) {
            loginMode = false;
            errorFromParams = true;
            errorTitle.setVisibility(View.INVISIBLE);
            loginProgress.setVisibility(View.GONE);
            loginTitle.setVisibility(View.GONE);
            if (introShown == 0) {
                playIntro();
                purchaseCheck();
            }
        } else {
            showKeyboard(passwordField);
        }
    }

    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.requestFocus();
    }

    /**
     * Moves the on-screen percentage one step toward progress every 50 ms by re-posting itself
     * through a new Handler kept in retryHandler, so the display counts up smoothly: going from 0
     * to 40 takes 40 ticks, about 2 seconds. At progress 0 it shows "Loading" instead. Each tick
     * also resets the text colors and shows the login title or the error line, depending on
     * loginMode.
     */
    public void updateProgress() {
        // Posted to the main looper so view changes run on the UI thread whoever the caller is.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progress == 0) {
                    if (loginMode) {
                        loginTitle.setText(ui.localize("Cargando", "Loading", "Carregando", getBaseContext()));
                    } else {
                        errorTitle.setText(ui.localize("Cargando", "Loading", "Carregando", getBaseContext()));
                    }
                } else if (shownProgress < progress) {
                    shownProgress = shownProgress + 1;
                    if (loginMode) {
                        loginTitle.setText(String.valueOf(shownProgress) + "%");
                    } else {
                        errorTitle.setText(String.valueOf(shownProgress) + "%");
                    }
                    retryHandler = new Handler();
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    }, 50);
                }
                loginTitle.setTextColor(Color.argb(255, 0, 0, 0));
                errorTitle.setTextColor(Color.argb(255, 255, 255, 255));
                if (loginMode) {
                    loginTitle.setVisibility(View.VISIBLE);
                    loginProgress.setVisibility(View.VISIBLE);
                } else {
                    errorTitle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Lockout: raises the stored lockout level by one and shows a fullscreen dialog for level × 10
     * seconds. The message appends "0" to the level, so level 2 reads "20" and the delay is 2 × 10
     * × 1000 = 20000 ms; hideTimer closes it afterwards.
     */
    public void showRetryDelay() {
        errorTitle.setVisibility(View.INVISIBLE);
        wrongLevel = prefs.getInt("wrongLevel", 0);
        wrongLevel = wrongLevel + 1;
        prefs.edit().putInt("wrongLevel", wrongLevel).apply();

        loginDialog = new Dialog(Password.this);
        ui.setFullscreen(getWindow());
        ui.showLoadingDialog("Inténtalo de nuevo en " + wrongLevel + "0 segundos", "Try again in " +
                wrongLevel + "0 seconds", "Tente novamente em " + wrongLevel + "0 segundos", loginDialog, getBaseContext());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTimer();
            }
        }, wrongLevel * 10 * 1000);
        AppLog.debug(TAG, "delay: " + wrongLevel * 10);
    }

    /**
     * Signs in anonymously; success only logs the uid. Either way, once branchInit is set,
     * checkParams runs after the attempt, so parameter handling here follows a sign-in result.
     */
    public void signInAnonymously() {
        // Passing the activity ties the listener to it, so the listener is removed when the
        // activity stops.
        auth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    FirebaseUser user = auth.getCurrentUser();
                    AppLog.info(TAG, "userid: " + user.getUid());
                } else {
                    AppLog.error(TAG, "signInAnonymously:failure", task.getException());
                }

                if (branchInit) {
                    checkParams();
                }
            }
        });
    }

    /**
     * Signs out, deletes the previous user, then signs in anonymously again whether or not the
     * deletion worked. The user is captured before signOut because getCurrentUser returns null
     * afterwards.
     */
    public void deleteAccountAndSignIn() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        auth.signOut();

        user.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.info(TAG, "User account deleted.");
                        }

                        auth.signInAnonymously().addOnCompleteListener(Password.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    FirebaseUser user = auth.getCurrentUser();
                                    AppLog.info(TAG, "userid: " + user.getUid());
                                } else {
                                    AppLog.error(TAG, "signInAnonymously:failure", task.getException());
                                }
                            }
                        });
                    }
                });
    }

    /*******
     * LIFECYCLE METHODS
     *******/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before bindViews looks up views, and prefs
        // must be set before the failure count is read.
        AppLog.debug(TAG, ";;; onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);
        ui.saveLanguage(getBaseContext());
        bindViews();
        prefs = getSharedPreferences("profile", 0);
        wrongPasswords = prefs.getInt("wrongPasswords", 0);
        // A stored count above 3 is lowered to 3, so 5 becomes 3 and after a restart the next
        // attempt passes the below-4 check; the field keeps the raw value until the next read.
        if (wrongPasswords > 3) {
            prefs.edit().putInt("wrongPasswords", 3).apply();
        }

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Billing setup: once ready it fetches one product's details and stores its currency under
        // "priceLocale"; completed purchases are consumed right away.
        billing = new BillingProcessor(this, ui.getAppKey(), ui.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingInitialized() {
                AppLog.debug(TAG, "onBillingInitialized: ");
                AppLog.debug(TAG, "onBillingInitialized: ");
                billing.getPurchaseListingDetailsAsync("quinceanera.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                        // Only the first returned details entry is used.
                        SkuDetails details = skuDetails.get(0);
                        if (details != null) {
                            AppLog.debug(TAG, "sku: " + details.currency);
                            prefs.edit().putString("priceLocale", details.currency).apply();
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                if (error != null) {
                    ui.showErrorToast("Error:" + error.getLocalizedMessage(),
                            "Error:" + error.getLocalizedMessage(),
                            "Erro:" + error.getLocalizedMessage(), getBaseContext());

                }
            }

            @Override
            public void onProductPurchased(String purchaseId, TransactionDetails purchaseInfo) {
                // The purchase is consumed at once; neither result callback does anything.
                billing.consumePurchaseAsync(purchaseId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {

                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
            }
        });

        // Everything starts hidden, and playIntro or showPasswordField reveals the form.
        backgroundImage.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.INVISIBLE);
        passwordRL.setVisibility(View.INVISIBLE);
        eventTitleField.setVisibility(View.GONE);
        hideTitleButton1.setVisibility(View.GONE);
        hideTitleButton2.setVisibility(View.GONE);
        enterButton.setVisibility(View.INVISIBLE);
        purchaseButton.setVisibility(View.INVISIBLE);
        hintTitle.setVisibility(View.INVISIBLE);
        ui.hideSystemUi(getWindow());
        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Anonymous sign-in at startup; its completion may run checkParams.
        signInAnonymously();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Fetched config older than 2 seconds is fetched again, and a successful fetch is
        // activated at once.
        long cacheExpirationSeconds = 2;
        remoteConfig.fetch(cacheExpirationSeconds).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    AppLog.debug(TAG, "remote config fetched");
                    remoteConfig.activate();
                } else {
                    AppLog.debug(TAG, "remote config error");
                }
            }
        });

        // Logs the "admin", "guest" and "readFAQPassword" events.
        analytics = AppEventsLogger.newLogger(this);

        notificationReceiver = new MyNotificationPublisher();

        AppLog.debug(TAG, "oncreate");
    }

    @Override
    public void onDestroy() {
        if (billing != null) {
            // Releases the billing connection opened in onCreate.
            billing.release();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.debug(TAG, ";;; onNewIntent:" + intent.getFlags());
        // Replaces the stored intent so getIntent in onStart sees the latest one.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending hint animations; the next onResume restarts the loop where needed.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        AppLog.debug(TAG, ";;; onResume");
        super.onResume();

        // State is reloaded from preferences on every resume, and eventEntered is reset so
        // enterEvent may open the next screen again.
        eventNumber = prefs.getString("eventNumber", "");
        eventTitle = prefs.getString("eventTitle", "");
        userId = prefs.getInt("userId", 0);
        paid = "0";
        eventEntered = 0;
        errorTitle.setText("");

        AppLog.debug(TAG, "eventNumber: " + eventNumber + " userId: " + userId);

        if (userId != 0 && eventNumber.length() > 0) {
            // In invitation or filter mode, a stored event opens its gallery once;
            // invitationOpened is set by both branches, so on return the intro plays instead of
            // reopening the gallery.
            if (prefs.getString("eventOrInvitation", "").equals("invitation") ||
                    prefs.getString("eventOrInvitation", "").equals("filter")) {

                if (snapchatOpened || invitationOpened) {
                    if (introShown == 0) {
                        playIntro();
                        purchaseCheck();
                    }
                } else {
                    if (prefs.getString("eventOrInvitation", "").equals("invitation")) {
                        ui.openActivity("Invitations", "InvitationsGallery", this);
                        invitationOpened = true;
                    } else {
                        ui.openActivity("Snapchat", "SnapchatGallery", this);
                        invitationOpened = true;
                    }
                }
            } else {
                // Any other mode with a stored event enters it directly.
                enterEvent();
            }
        } else { // eventNumber empty
            // No stored event: the intro on the first showing, later the password form and the
            // hint loop.
            if (introShown == 0) {
                playIntro();
                purchaseCheck();
            } else {
                showPasswordField();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateHint();
                    }
                }, 6000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.debug(TAG, "activity:" + this);
        AppLog.debug(TAG, "intent activity:" + getIntent().getData());
        AppLog.debug(TAG, ";;; onStart branchInit:" + branchInit);
        // Listens for broadcasts with this action in the default category while the activity is
        // started.
        IntentFilter filter1 = new IntentFilter("localnotifation");
        filter1.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(notificationReceiver, filter1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart.
        unregisterReceiver(notificationReceiver);
    }
}
