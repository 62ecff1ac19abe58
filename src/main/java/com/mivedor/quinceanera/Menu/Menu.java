/*
 * Runs the event menu screen: it reads the saved event number and userId, then keeps three
 * Firestore snapshot listeners on the event's design and image documents that rebuild the section
 * list, the countdown card and the promo card whenever the data changes. The countdown is worked
 * out from a date string and refreshed every 30 seconds through the shared handler, and onPause
 * clears those refreshes. The promo card text comes from purchased ids, discount lists and a
 * rotating list of section tips kept in saved settings. The 0/1 flags menuVisible, countdownShown
 * and notificationShown are shared between the listeners, the entrance animation and the layout
 * sizing. bindViews must run after setContentView and before any listener fires.
 */
package com.mivedor.quinceanera.Menu;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.mivedor.quinceanera.MyNotificationPublisher;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most int fields act as 0/1 flags. The layout helpers move the countdown and promo cards to fixed
 * child indexes inside contentLayout, so they depend on the order of children in R.layout.menu.
 */
public class Menu extends AppCompatActivity {

    NestedScrollView scrollView;
    ImageView mainImage;
    ImageButton exitButton;
    Space scrollInset;
    CardView mainCard;
    RelativeLayout countdownLayout;
    CardView countdownCard;
    RelativeLayout countdownBackground;
    ImageButton remindButton;
    /**
     * notificationLayout is the promo card container that showPromo moves to index 1 of
     * contentLayout; notificationView is the area that opens the promoted section when tapped.
     */
    RelativeLayout notificationLayout, notificationView;
    CardView notificationCard;
    RelativeLayout notificationBackground;
    TextView notificationText, notificationTitle;
    /**
     * countdownTitle is shown on its own when the countdown data carries a fixed "day" text;
     * otherwise it is hidden and the three value/title pairs show days, hours and minutes.
     */
    AppCompatTextView countdownTitle, daysValue, daysTitle, hoursValue, hoursTitle, minutesValue, minutesTitle;
    ImageButton notificationIcon;
    LinearLayout contentLayout;

    /**
     * Set in onCreate from the display metrics. resizeScrollInset multiplies dp heights by it, so
     * an inset computed while it is still 0 would have a height of 0.
     */
    float density = 0;

    RecyclerView sectionList;

    /**
     * Each notificationsList entry holds textEs, textEn, textPt and purchaseId. mainSections and
     * extraSections are rebuilt from every design snapshot and handed to the adapter.
     */
    List<Map<String, Object>> notificationsList, mainSections, extraSections;
    /**
     * Loaded from saved string lists in onCreate. scheduledNotifications is loaded again after
     * each reminder is scheduled and on every onResume, so the in-memory copy can differ from what
     * clearScheduledNotifications saved.
     */
    List<String> purchasedIds, sectionDiscounts, scheduledDiscounts, scheduledNotifications;

    String tag = "Menu";
    String eventNumber;
    /**
     * Replaced by the design document's "position" field; "low" and "verylow" choose other inset
     * formulas in resizeScrollInset, and any other value uses the standard one.
     */
    String sectionPosition = "standard";

    /**
     * The "countdown" map from the design document. The code reads the keys status, day, date and
     * position; it is null when the field is missing.
     */
    Map<String, Object> countdownData;
    /**
     * Filled by buildPurchasePromo and read by showPromo and openPromoSection. The same map is
     * reused on every call, so a key written once, such as purchaseId, stays until it is
     * overwritten.
     */
    Map<String, Object> promoCell = new HashMap<String, Object>();

    /**
     * Carries the 30-second countdown refresh runnables; onPause removes all of its callbacks at
     * once.
     */
    Handler handler = new Handler();
    /**
     * Each registration is removed by the exit button and again in onDestroy.
     */
    ListenerRegistration designListener, imagesListener, colorsListener;

    UiHelper helper = new UiHelper();
    MenuAdapter sectionAdapter;

    FirebaseFirestore firestore;
    private FirebaseAuth auth;
    SharedPreferences prefs;

    /**
     * menuVisible becomes 1 two seconds into the entrance animation. ratingPromptShown and
     * resumeCount start at 0 and only change in onResume.
     */
    int menuVisible = 0, countdownShown = 0, notificationShown = 0, ratingPromptShown, resumeCount, userId;

    /**
     * Built when the activity object is created and attached to sectionList in onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(Menu.this);

    public Menu(){
        new ArrayList<Map<String,Object>>();
    }

    /**
     * Runs in three stages. At 0 s the main image fades in over 1 s. At 1 s the countdown and
     * promo cards (if their flags are 1) and the main card fade in while the scroll view glides
     * down 50 dp. At 2 s the views are made visible for real and menuVisible is set. Each
     * loadBackground path ends in this call.
     */
    public void animateEntrance(){

        com.mivedor.quinceanera.AppLog.debug(tag, "animation");

        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(1000);
        // setFillAfter keeps the final alpha of 1 once the animation ends, so the image does not
        // snap back to its earlier drawn state.
        fadeIn.setFillAfter(true);
        mainImage.startAnimation(fadeIn);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // One animation object is started on every view of this stage, so they fade in
                // step.
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
                fadeIn.setDuration(1000);
                fadeIn.setFillAfter(true);
                if(countdownShown==1){
                    countdownLayout.startAnimation(fadeIn);
                }

                com.mivedor.quinceanera.AppLog.debug(tag, "animation c:"+countdownShown+" n:"+notificationShown);

                if(notificationShown==1){
                    com.mivedor.quinceanera.AppLog.debug(tag, "animation is Notification=="+notificationShown);
                    notificationLayout.startAnimation(fadeIn);
                }

                mainCard.startAnimation(fadeIn);

                // Animates a value from 0 to 50 dp in pixels and scrolls to it on each frame; at
                // density 2 the scroll position runs from 0 to 100 px over one second.
                ValueAnimator va = ValueAnimator.ofInt(0, (int) helper.dpToPx(50, getBaseContext()));
                int mDuration = 1000; //in millis
                va.setDuration(mDuration);

                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    public void onAnimationUpdate(ValueAnimator animation){

                        int value = (int) animation.getAnimatedValue();
                        scrollView.smoothScrollTo(0,value);
                    }

                });


                va.start();

            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The alpha animations only change how the views are drawn. loadBackground set the
                // countdown and promo cards INVISIBLE, so they are set VISIBLE here; this only
                // happens when their flags are still 1.
                mainCard.setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.VISIBLE);

                if(countdownShown==1){
                    countdownLayout.setVisibility(View.VISIBLE);
                }

                com.mivedor.quinceanera.AppLog.debug(tag, "animation2");

                if(notificationShown==1){
                    com.mivedor.quinceanera.AppLog.debug(tag, "animation2 isNotification");
                    notificationLayout.setVisibility(View.VISIBLE);
                }

                // From here on showPromo, placeCountdown and the images listener show views at
                // once instead of leaving that to this animation.
                menuVisible = 1;

            }
        }, 2000);


    }

    /**
     * Cancels every id saved under "scheduledNotifications" through the helper, then saves empty
     * lists for the scheduled notifications, scheduled discounts and section discounts. Only the
     * saved copies are emptied; the fields that onCreate filled earlier keep their values.
     */
    public void clearScheduledNotifications(){

        // Copying into a HashSet drops duplicate ids, so each id is cancelled once.
        Set<String> scheduledIds = new HashSet<String>(helper.getStringList("scheduledNotifications", getBaseContext()));
        List<String> scheduledIdsList = new ArrayList<String>();
        scheduledIdsList.addAll(scheduledIds);

        for(int i=0; i<scheduledIdsList.size(); i++){
            helper.cancelNotification(scheduledIdsList.get(i), getBaseContext());
        }

        helper.saveStringSet("scheduledNotifications", new ArrayList<String>(), getBaseContext());
        helper.saveStringSet("scheduledDiscounts", new ArrayList<String>(), getBaseContext());
        helper.saveStringSet("sectionDiscounts", new ArrayList<String>(), getBaseContext());

    }

    /**
     * Adds "hasDiscount" to sectionDiscounts as soon as one scheduled discount id has no matching
     * "sale-" entry in scheduledNotifications. For example, with discounts ["a","b"] and
     * notifications ["sale-a"], "b" has no match, so the marker is added and the loop stops. Each
     * call can add another marker; buildPurchasePromo only checks whether the list is non-empty.
     */
    public void checkSectionDiscounts(){

        if(scheduledDiscounts!=null && scheduledDiscounts.size()>0) {
            for(int i=0; i<scheduledDiscounts.size(); i++) {
                // scheduledNotifications must be non-null whenever scheduledDiscounts has entries.
                if (!scheduledNotifications.contains("sale-" + scheduledDiscounts.get(i))) {
                    sectionDiscounts.add("hasDiscount");
                    return;
                }
            }
        }

    }

    /**
     * Does nothing while the app may post notifications. Otherwise it shows a dialog whose message
     * depends on userId being 2. scheduleNotifications calls it, and that runs from every
     * showPromo, so the dialog appears again on each such call while notifications stay off.
     */
    public void promptNotificationSettings(){

        boolean notificationsAreEnabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

        if(!notificationsAreEnabled){

            String message = "";

            if(userId==2) {
                message = helper.localize(
                        "Activa las notificaciones para enterarte de las confirmaciones de asistencia",
                        "Turn on notifications to know when guests confirm participation",
                        "Ative as notificações para saber quando os convidados confirmam a presença",
                        getBaseContext());
            } else {
                message = helper.localize(
                        "Activa las notificaciones para no perder las novedades importantes de los organizadores del evento",
                        "Turn on notifications to never miss important announcements from event organizers",
                        "Ative as notificações para não perder anúncios importantes dos organizadores do evento",
                        getBaseContext());
            }

            // The ContextThemeWrapper applies the AlertDialogCustom style to the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
            builder.setTitle(helper.localize("Notificaciones", "Notifications", "Notificações", getBaseContext()));
            builder.setMessage(message);
            builder.setCancelable(false);

            // The empty listener still lets the button close the dialog, because AlertDialog
            // dismisses itself when a button is tapped.
            builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });


            builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                        // Opens the system settings page for this app's package, where the user
                        // can turn on notifications.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();

        }


    }

    /**
     * Fills promoCell only while the "paid" setting is at most 1 and idPurchaseAll has not been
     * bought; otherwise the map keeps whatever it held before. The text comes from the first case
     * that matches: a section discount is marked, then scheduled discounts exist and a tip for an
     * unbought section is found, and otherwise a generic message. The invite-guests case can then
     * replace the whole cell.
     */
    public void buildPurchasePromo(){

        // Runs first so sectionDiscounts already has its "hasDiscount" marker when it is tested
        // below.
        checkSectionDiscounts();

        if(helper.getRawFloatSetting("paid", getBaseContext())<=1 && !purchasedIds.contains("idPurchaseAll")) {

            promoCell.put("storyboard", "Purchase");
            promoCell.put("storyboardId", "PurchaseSection");
            promoCell.put("icon", "purchasesections");
            promoCell.put("titleEs", "Comprar secciones");
            promoCell.put("titleEn", "Purchase sections");
            promoCell.put("titlePt", "Comprar seções");

            // The texts are cleared first so values from an earlier call do not survive when no
            // branch below replaces them.
            promoCell.put("textEs", "");
            promoCell.put("textEn", "");
            promoCell.put("textPt", "");

            boolean notificationDisplayed = false;

            // With no purchases at all, the generic text at the bottom is used even when discounts
            // exist.
            if(purchasedIds!=null && purchasedIds.size()>0) {

                if (sectionDiscounts != null && sectionDiscounts.size() > 0) {
                    promoCell.put("textEs", "¡Oferta especial, aprovéchala!");
                    promoCell.put("textEn", "Special offer, don't miss it");
                    promoCell.put("textPt", "Oferta especial, corra para usar!");
                } else if (scheduledDiscounts!=null && scheduledDiscounts.size() > 0) {

                    // Takes the first tip whose purchaseId is not yet bought. For example, with
                    // purchased ["idAbout"] and the list [idAbout, idPolls], the idPolls tip is
                    // shown and its purchaseId is stored in the cell.
                    for (int i = 0; i < notificationsList.size(); i++) {

                        if (!purchasedIds.contains(notificationsList.get(i).get("purchaseId").toString())) {

                            promoCell.put("textEs", notificationsList.get(i).get("textEs").toString());
                            promoCell.put("textEn", notificationsList.get(i).get("textEn").toString());
                            promoCell.put("textPt", notificationsList.get(i).get("textPt").toString());
                            promoCell.put("purchaseId", notificationsList.get(i).get("purchaseId").toString());

                            com.mivedor.quinceanera.AppLog.debug(tag, "notificationCell 1: " + promoCell);

                            notificationDisplayed = true;

                            break;
                        }

                    }

                    // Every tip refers to a bought section, so the generic text is used instead.
                    if(!notificationDisplayed){

                        promoCell.put("textEs", "¡Haz tu perfil más atractivo y variado - añade nuevas secciones!");
                        promoCell.put("textEn", "Make your profile brighter and more useful - add new sections to it!");
                        promoCell.put("textPt", "Torne seu perfil mais claro e mais útil - adicione novas seções a ele!");

                    }

                }else{

                    promoCell.put("textEs", "¡Haz tu perfil más atractivo y variado - añade nuevas secciones!");
                    promoCell.put("textEn", "Make your profile brighter and more useful - add new sections to it!");
                    promoCell.put("textPt", "Torne seu perfil mais claro e mais útil - adicione novas seções a ele!");

                }

            }else{

                promoCell.put("textEs", "¡Haz tu perfil más atractivo y variado - añade nuevas secciones!");
                promoCell.put("textEn", "Make your profile brighter and more useful - add new sections to it!");
                promoCell.put("textPt", "Torne seu perfil mais claro e mais útil - adicione novas seções a ele!");

            }

            // Applies once scheduleNotifications has set the invite flag to 1 and
            // scheduledNotifications does not hold the "inviteGuestsNotification" id. The title,
            // icon and target screen then switch to the guest invitation screen.
            if (helper.getIntSetting("inviteGuestsNotificationSent", getBaseContext()) == 1){

                if (scheduledNotifications != null && !scheduledNotifications.contains("inviteGuestsNotification")) {

                    promoCell.put("storyboard", "Administration");
                    promoCell.put("storyboardId", "Invite");
                    promoCell.put("icon", "inviteguests");
                    promoCell.put("titleEs", "Enviar invitaciones");
                    promoCell.put("titleEn", "Invite guests");
                    promoCell.put("titlePt", "Enviar convites");
                    promoCell.put("textEs", "¡Tienes un perfil hermoso - ya es el momento de enseñarlo a tus invitados!");
                    promoCell.put("textEn", "You have a beautiful profile - it's time to show it to guests!");
                    promoCell.put("textPt", "Você tem um perfil bonito - é hora de mostrá-lo aos convidados!");

                }

            }



        }

    }

    /**
     * Moves the saved tip list forward one step on each onCreate. Tips for bought sections are
     * removed, then the first remaining entry is dropped and the rest is saved. For example,
     * [About, Wishlist, Dresscode] with idWishlist bought becomes [About, Dresscode], then
     * [Dresscode]. A missing or emptied list is replaced by the eight defaults.
     */
    public void pruneNotifications(){

        if(helper.getMapList("notificationsList", getBaseContext())==null || helper.getMapList("notificationsList", getBaseContext()).size() <= 0) {

            loadDefaultNotifications();

        }else{

            notificationsList = helper.getMapList("notificationsList", getBaseContext());

            for(int i=0; i<notificationsList.size(); i++){

                if(purchasedIds!=null && purchasedIds.contains(notificationsList.get(i).get("purchaseId").toString())){
                    // Stepping i back makes the entry that shifted into slot i get checked too.
                    notificationsList.remove(i);
                    i--;
                }

            }

            if(notificationsList.size()>0){

                // Rotate: drop the entry that was shown last time
                notificationsList.remove(0);

                // The shortened list is saved before the empty check; if it is now empty,
                // loadDefaultNotifications overwrites it with all eight entries.
                helper.saveMapList("notificationsList", notificationsList, getBaseContext());

                if(notificationsList.size()==0){
                    loadDefaultNotifications();
                }

            }else{

                // When every saved tip was for a bought section, the defaults are reloaded without
                // filtering; the next call to this method removes the bought ones.
                loadDefaultNotifications();

            }

        }

    }

    /**
     * Opens the screen named by the storyboard and storyboardId keys, so buildPurchasePromo must
     * have filled those keys before the promo card is tapped.
     */
    public void openPromoSection(){

        if(promoCell!=null){

            helper.openActivity(promoCell.get("storyboard").toString(), promoCell.get("storyboardId").toString(), Menu.this);

        }

    }

    /**
     * Only runs while appRated is 0. It asks the Play review API for a review flow. On success it
     * saves appRated = 1, so later calls do nothing. On failure it either shows the in-app rating
     * dialog (appPreRated is 0) or, when the saved appRating is 4 or more, a dialog whose buttons
     * are handled by OpenStoreClickListener and DismissClickListener.
     */
    public void requestAppRating(){

        if(helper.getIntSetting("appRated", getBaseContext())==0) {

            final ReviewManager reviewManager = ReviewManagerFactory.create(Menu.this);
            com.google.android.gms.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            // The lambda runs when the review request task completes, with either a result or a
            // failure.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    helper.saveInt("appRated", 1, getBaseContext());



                } else {
                    if(helper.getIntSetting("appPreRated", getBaseContext())==0) {

                        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher);

                        RatingDialog.Builder builder = new RatingDialog.Builder(Menu.this);

                        builder.icon(drawable);
                        // session(1) lets the dialog appear on its first call. With a threshold of
                        // 4.0, ratings at or above it go to onThresholdCleared and lower ones lead
                        // to the feedback form submitted through FeedbackHandler.
                        builder.session(1);
                        builder.threshold(4.0f);

                        String message_es ="Si te gusta la aplicación, estaremos agradecidos por tu reseña";
                        String message_en ="If you like the app, we'll appreciate your rating";
                        String message_pt ="Se você gostar do aplicativo, agradecemos sua classificação";

                        builder.title(helper.localize(message_es, message_en, message_pt, Menu.this));

                        builder.titleTextColor(R.color.black);

                        builder.ratingBarColor(R.color.yellow);

                        // The negative button and the form cancel button get empty texts; the
                        // positive button is labelled "Later".
                        builder.negativeButtonText("");
                        builder.negativeButtonTextColor(R.color.white);

                        builder.positiveButtonText(helper.localize("Después", "Later", "Depois", getBaseContext()));
                        builder.formTitle(helper.localize("Sugerencias", "Suggestions", "Sugestões", getBaseContext()));

                        builder.formHint(helper.localize("Apreciamos la opinión de nuestros usuarios", "We appreciate opinions of our users", "Agradecemos a opinião de nossos usuários", getBaseContext()));
                        builder.formSubmitText(helper.localize("ENVIAR", "SEND", "ENVIAR", getBaseContext()));

                        builder.formCancelText("");

                        // Each handler gets this activity so it can reach back into Menu.
                        builder.onThresholdCleared(new RatingSubmitHandler(Menu.this));
                        builder.onRatingChanged(new SliderChangeHandler(Menu.this));
                        builder.onRatingBarFormSumbit(new FeedbackHandler(Menu.this));

                        Dialog ratingDialog = builder.build();
                        ratingDialog.show();

                    }else{

                        // Runs only after the pre-rating was recorded; a saved rating below 4
                        // shows nothing.
                        if(helper.getIntSetting("appRating", getBaseContext())>=4) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
                            builder.setTitle(helper.localize("Valorar", "Rate", "Classificar", getBaseContext()));
                            builder.setMessage(helper.localize("Si te gusta la aplicación, estaremos agradecidos por tu reseña en Google Play", "If you like the app, we'll appreciate your rating on Google Play", "Se você gostar do aplicativo, agradecemos sua classificação no Google Play", getBaseContext()));
                            builder.setCancelable(false);
                            builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DismissClickListener(Menu.this));


                            builder.setPositiveButton(helper.localize("Valorar", "Rate", "Classificar", getBaseContext()), new OpenStoreClickListener(Menu.this));


                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            });

        }

    }

    /**
     * Runs only for userId 2. Each reminder is scheduled once, because its flag is saved before
     * scheduling. standardNotification fires after 10 minutes (600 s).
     * inviteGuestsNotification fires after 20 minutes (1,200 s), once appAction reaches 10.
     */
    public void scheduleNotifications(){

        // promptNotificationSettings is called for every user, before the userId check.
        com.mivedor.quinceanera.AppLog.debug(tag, "notificationsShown: " + helper.getStringList("notificationsShown", getBaseContext()));

        promptNotificationSettings();

        if(userId==2){

            if(helper.getIntSetting("standardNotificationSent", getBaseContext()) != 1){

                helper.saveInt("standardNotificationSent", 1, getBaseContext());

                String message = helper.localize("¡Sigue creando tu invitación para enviarla a tus invitados!", "Continue creating your invitation to send to guests!", "Continue criando seu convite para enviá-lo aos convidados!", getBaseContext());
                helper.scheduleNotification("", message,10*60, "standardNotification", getBaseContext());

                // Reloads the saved list so the in-memory copy used by buildPurchasePromo matches
                // what the helper stored after scheduling.
                scheduledNotifications = helper.getStringList("scheduledNotifications", getBaseContext());

            }

            // Both tests must pass: appAction at 10 or more and the invite flag not yet 1; the
            // flag is saved before scheduling, so the reminder is scheduled once.
            if((helper.getIntSetting("appAction", getBaseContext())>=10) && (helper.getIntSetting("inviteGuestsNotificationSent", getBaseContext())!=1)){

                helper.saveInt("inviteGuestsNotificationSent", 1, getBaseContext());

                String message = helper.localize("¡Tienes un perfil hermoso - ya es el momento de enseñarlo a tus invitados!", "You have a beautiful profile - it's time to show it to guests!", "Você tem um perfil bonito - é hora de mostrá-lo aos convidados!", getBaseContext());
                helper.scheduleNotification("", message,20*60, "inviteGuestsNotification", getBaseContext());

                scheduledNotifications = helper.getStringList("scheduledNotifications", getBaseContext());

            }

        }

    }

    /**
     * Adds one document with a generated id to purchase/settings/ratings. It holds the rating, the
     * comment if one is given, the saved language (default "en"), the signed-in uid or an empty
     * string, the event number and today's date. A failed write is only logged.
     */
    public void submitRating(float rating, String comment){

        String format = "yyyy-MM-dd";
        // SimpleDateFormat without a locale or time zone uses the device defaults, so the date is
        // the device's local day, for example in yyyy-MM-dd form.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        String dateString = formatter.format(new Date());

        String language = getSharedPreferences("common", MODE_PRIVATE).getString("language", "en");

        Map<String, Object> dataSent = new HashMap<>();

        // With no signed-in user, the document's "user" field is an empty string.
        FirebaseUser currentUser = auth.getCurrentUser();
        String eventUid = "";

        if(currentUser!=null) {
            eventUid = currentUser.getUid();
        }

        dataSent.put("rating", rating);
        if(comment!=null) {
            dataSent.put("feedback", comment);
        }
        dataSent.put("language", language);
        dataSent.put("user", eventUid);
        dataSent.put("eventNumber", eventNumber);
        dataSent.put("date", dateString);

        // Add a new document with a generated ID
        firestore.collection("purchase").document("settings")
                .collection("ratings")
                .add(dataSent)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        com.mivedor.quinceanera.AppLog.error(tag, "Error adding document", e);
                    }
                });

    }

    /**
     * Chooses among three outcomes. A missing countdown or any status other than "shown" hides the
     * card. A non-empty "day" text shows that text alone. Otherwise it shows days, hours and
     * minutes until "date" while at least a full day remains and starts a 30-second refresh. Each
     * shown path calls placeCountdown; the hidden paths leave countdownShown as it was, and the
     * design listener resets it to 0 before each call.
     */
    public void updateCountdown(){

        if(countdownData!=null) {

            if(countdownData.get("status")!=null && countdownData.get("status").toString().equals("shown")){

                if(countdownData.get("day")!=null && countdownData.get("day").toString().length()>0){

                    daysValue.setVisibility(View.GONE);
                    daysTitle.setVisibility(View.GONE);
                    hoursValue.setVisibility(View.GONE);
                    hoursTitle.setVisibility(View.GONE);
                    minutesValue.setVisibility(View.GONE);
                    minutesTitle.setVisibility(View.GONE);

                    countdownTitle.setText(countdownData.get("day").toString());
                    countdownTitle.setVisibility(View.VISIBLE);

                    countdownShown = 1;

                    helper.applyFont(countdownTitle, "demi", getBaseContext());

                    countdownTitle.setTextColor(helper.getMenuTextColor(getBaseContext()));

                    countdownCard.setCardBackgroundColor(helper.getMenuBackgroundColor(getBaseContext()));
                    // The remind button icon is tinted with the menu text color; SRC_ATOP keeps
                    // the icon's own transparent areas.
                    remindButton.getDrawable().setColorFilter(helper.getMenuTextColor(getBaseContext()), PorterDuff.Mode.SRC_ATOP);

                    placeCountdown();

                } else {

                    // Parses "yyyy-MM-dd HH:mm" in the device time zone. A parse failure leaves
                    // valueDate null, which hides the card below.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date valueDate = null;

                    try {
                        valueDate = formatter.parse(countdownData.get("date").toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (valueDate != null) {

                        Calendar startTime = Calendar.getInstance();
                        startTime.setTimeInMillis(valueDate.getTime());

                        Calendar endTime = Calendar.getInstance();

                        long milliseconds1 = startTime.getTimeInMillis();
                        long milliseconds2 = endTime.getTimeInMillis();

                        long milliDiff = milliseconds1 - milliseconds2;

                        // These are long divisions, so remainders are dropped. For example, 2 days
                        // 5 h 30 min ahead is 192,600,000 ms. Dividing by 86,400,000 gives 2 days
                        // with 19,800,000 left, which gives 5 hours with 1,800,000 left, which
                        // gives 30 minutes. Seconds are ignored.
                        double days = (int) (milliDiff / (24 * 60 * 60 * 1000));

                        milliDiff = milliDiff - ((long) days * 24 * 60 * 60 * 1000);

                        double hours = (double) (milliDiff / (60 * 60 * 1000));

                        milliDiff = milliDiff - ((long) hours * 60 * 60 * 1000);

                        double minutes = (double) (milliDiff / (60 * 1000));

                        // days is 0 when less than 24 h remain and negative once the date has
                        // passed; both hide the card, so 23 h before the event the countdown is
                        // already gone.
                        if (days > 0) {

                            countdownShown = 1;

                            countdownCard.setCardBackgroundColor(helper.getMenuBackgroundColor(getBaseContext()));
                            remindButton.getDrawable().setColorFilter(helper.getMenuTextColor(getBaseContext()), PorterDuff.Mode.SRC_ATOP);

                            helper.applyFont(countdownTitle, "demi", getBaseContext());

                            helper.applyFont(daysValue, "demi", getBaseContext());
                            helper.applyFont(daysTitle, "regular", getBaseContext());

                            helper.applyFont(hoursValue, "demi", getBaseContext());
                            helper.applyFont(hoursTitle, "regular", getBaseContext());

                            helper.applyFont(minutesValue, "demi", getBaseContext());
                            helper.applyFont(minutesTitle, "regular", getBaseContext());

                            countdownTitle.setTextColor(helper.getMenuTextColor(getBaseContext()));

                            daysValue.setTextColor(helper.getMenuTextColor(getBaseContext()));
                            daysTitle.setTextColor(helper.getMenuTextColor(getBaseContext()));

                            hoursValue.setTextColor(helper.getMenuTextColor(getBaseContext()));
                            hoursTitle.setTextColor(helper.getMenuTextColor(getBaseContext()));

                            minutesValue.setTextColor(helper.getMenuTextColor(getBaseContext()));
                            minutesTitle.setTextColor(helper.getMenuTextColor(getBaseContext()));

                            int daysInt = (int) days;
                            int hoursInt = (int) hours;
                            int minutesInt = (int) minutes;

                            daysValue.setText(String.valueOf(daysInt));
                            hoursValue.setText(String.valueOf(hoursInt));
                            minutesValue.setText(String.valueOf(minutesInt));

                            // The singular label is used only for exactly 1; 0 and 2 both take the
                            // plural.
                            if(daysInt!=1){
                                daysTitle.setText(helper.localize("días", "days", "dias", getBaseContext()));
                            } else {
                                daysTitle.setText(helper.localize("día", "day", "dia", getBaseContext()));
                            }

                            if(hoursInt!=1){
                                hoursTitle.setText(helper.localize("horas", "hours", "horas",  getBaseContext()));
                            } else {
                                hoursTitle.setText(helper.localize("hora", "hour", "hora", getBaseContext()));
                            }

                            if(minutesInt!=1){
                                minutesTitle.setText(helper.localize("minutos", "minutes", "minutos", getBaseContext()));
                            } else {
                                minutesTitle.setText(helper.localize("minuto", "minute", "minuto", getBaseContext()));
                            }

                            countdownTitle.setVisibility(View.GONE);
                            daysValue.setVisibility(View.VISIBLE);
                            daysTitle.setVisibility(View.VISIBLE);
                            hoursValue.setVisibility(View.VISIBLE);
                            hoursTitle.setVisibility(View.VISIBLE);
                            minutesValue.setVisibility(View.VISIBLE);
                            minutesTitle.setVisibility(View.VISIBLE);

                            placeCountdown();

                            // Each call that reaches this line posts its own refresh chain, so
                            // repeated snapshots or resumes can leave more than one chain running
                            // until onPause clears the handler.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    refreshCountdown();
                                }
                            }, 30 * 1000);

                        } else {

                            countdownLayout.setVisibility(View.GONE);

                        }

                    }else{

                        countdownLayout.setVisibility(View.GONE);

                    }

                }

            }else{

                countdownLayout.setVisibility(View.GONE);

            }

        }else{

            countdownLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Recomputes the same days, hours and minutes as updateCountdown but only updates the texts
     * and labels, leaving fonts, colors, visibility and position alone. It posts itself again
     * after 30 s while days stays above 0. Once days reaches 0 the chain stops and the last
     * numbers stay on screen.
     */
    public void refreshCountdown(){

        if((countdownData!=null) && countdownData.get("status").toString().equals("shown")) {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date valueDate = null;

            try {
                valueDate = formatter.parse(countdownData.get("date").toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(valueDate!=null) {

                Calendar startTime = Calendar.getInstance();
                startTime.setTimeInMillis(valueDate.getTime());

                Calendar endTime = Calendar.getInstance();

                long milliseconds1 = startTime.getTimeInMillis();
                long milliseconds2 = endTime.getTimeInMillis();
                long milliDiff = milliseconds1 - milliseconds2;

                // Same arithmetic as in updateCountdown: for example, 86,400,000 ms ahead gives
                // days 1, hours 0, minutes 0.
                double days = (int) (milliDiff / (24 * 60 * 60 * 1000));

                milliDiff = milliDiff-((long)days*24*60*60*1000);

                double hours = (double) ( milliDiff / (60 * 60 * 1000));

                milliDiff = milliDiff-((long)hours*60*60*1000);

                double minutes = (double) ( milliDiff / (60 * 1000));

                if(days>0) {

                    countdownShown = 1;

                    int daysInt = (int) days;
                    int hoursInt = (int) hours;
                    int minutesInt = (int) minutes;

                    daysValue.setText(String.valueOf(daysInt));
                    hoursValue.setText(String.valueOf(hoursInt));
                    minutesValue.setText(String.valueOf(minutesInt));

                    if(daysInt!=1){
                        daysTitle.setText(helper.localize("días", "days", "dias", getBaseContext()));
                    } else {
                        daysTitle.setText(helper.localize("día", "day", "dia", getBaseContext()));
                    }

                    if(hoursInt!=1){
                        hoursTitle.setText(helper.localize("horas", "hours", "horas", getBaseContext()));
                    } else {
                        hoursTitle.setText(helper.localize("hora", "hour", "hora", getBaseContext()));
                    }

                    if(minutesInt!=1){
                        minutesTitle.setText(helper.localize("minutos", "minutes", "minutos", getBaseContext()));
                    } else {
                        minutesTitle.setText(helper.localize("minuto", "minute", "minuto", getBaseContext()));
                    }

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshCountdown();
                        }
                    }, 30*1000);

                }

            }

        }

    }

    /**
     * Replaces notificationsList with the eight built-in section tips and saves it. The four lists
     * are matched by index and the loop bound is the literal 8, so adding a tip means extending
     * all four lists and the bound together.
     */
    public void loadDefaultNotifications(){

        notificationsList = new ArrayList<Map<String,Object>>();

        List<String> textsEs = Arrays.asList("Sección \"Sobre\" - comparte tus espectativas del evento y dales la bienvenida a tus invitados",
                "Sección \"Lista de regalos\" - indica qué regalos te gustaría recibir",
                "Sección \"Vestimenta\" - indica el código de vestimenta para que todos estén ideales",
                "Sección \"Corte de Honor\" - añade a tus damas y chambelanes",
                "Sección \"Invitación\" - sube la imagen de tu invitación impresa",
                "Sección \"Playlist\" - crea una playlist perfecta con tus invitados",
                "Sección \"Encuestas\" - conoce la opinión de los invitados para planearlo todo bien",
                "Sección \"RSVP\" - para que los invitados confirmen la asistencia");

        List<String> textsEn = Arrays.asList("Section \"About\" - share your expectations for the event and greet guests",
                "Section \"Wishlist\" - get the gifts you really want",
                "Section \"Dress code\" - specify the dress code so that everyone looks perfect",
                "Section \"Court of Honor\" - add your damas and chambelanes",
                "Section \"Invitation\" - upload your printed invitation image",
                "Section \"Playlist\" - create a perfect Playlist with guests",
                "Section \"Polls\" - get guest feedback so you can plan everything perfectly",
                "Section \"RSVP\" - so that guests can confirm participation");

        List<String> textsPt = Arrays.asList("Seção \"Sobre\" - compartilhe suas expectativas para o evento e cumprimente os convidados",
                "Seção \"Lista de presentes\" - notifique que tipo de presentes você gostaria de receber",
                "Seção \"Dress code\" - especifique o dress code para que todos pareçam perfeitos",
                "Seção \"Convidados de Honra\" - adicione seus convidados de honra",
                "Seção \"Convite\" - carregue sua imagem de convite impresso",
                "Seção \"Playlist\" - monte uma playlist ideal junto com seus convidados",
                "Seção \"Enquetes\" - converse com os convidados para que tudo fique planejado perfeitamente",
                "Seção \"RSVP\" - para que os convidados comfirmem sua participação");

        // These ids are compared with purchasedIds in pruneNotifications and buildPurchasePromo to
        // skip tips for sections already bought.
        List<String> purchaseIds = Arrays.asList("idAbout",
                "idWishlist",
                "idDresscode",
                "idCourt",
                "idInvitation",
                "idPlaylist",
                "idPolls",
                "idRsvp");

        for (int i = 0; i<8; i++) {

            Map<String, Object> data = new HashMap<String, Object>();

            data.put("textEs", textsEs.get(i));
            data.put("textEn", textsEn.get(i));
            data.put("textPt", textsPt.get(i));
            data.put("purchaseId", purchaseIds.get(i));

            notificationsList.add(data);

        }

        helper.saveMapList("notificationsList", notificationsList, getBaseContext());

    }

    /**
     * Only acts when userId is 2. After building promoCell, it hides the promo card when "paid" is
     * above 1 or idPurchaseAll was bought. Otherwise it fills the card's texts, icon and colors
     * and moves it to index 1 of contentLayout. scheduleNotifications runs at the end in both
     * cases. It is called from the design and colors listeners and from later resumes.
     */
    public void showPromo(){


        if(userId==2){

            buildPurchasePromo();

            com.mivedor.quinceanera.AppLog.debug(tag, "menu paid:" + helper.getRawFloatSetting("paid", getBaseContext()));

            if(helper.getRawFloatSetting("paid", getBaseContext())>1f || purchasedIds.contains("idPurchaseAll")) {

                // The card is hidden only while it is still attached; resizeScrollInset then drops
                // its height from the spacer.
                if (notificationLayout.getParent() != null) {

                    notificationLayout.setVisibility(View.GONE);
                    notificationShown = 0;

                    resizeScrollInset();

                }

            }else{

                notificationShown = 1;

                helper.applyFont(notificationText, "demi", getBaseContext());
                helper.applyFont(notificationTitle, "demi", getBaseContext());

                notificationCard.setCardBackgroundColor(helper.getMenuBackgroundColor(getBaseContext()));

                // promoCell must hold all text, title and icon keys here; buildPurchasePromo fills
                // them on the branch that leads here.
                notificationText.setText(helper.localize(promoCell.get("textEs").toString(), promoCell.get("textEn").toString(), promoCell.get("textPt").toString(), getBaseContext()));

                notificationTitle.setText(helper.localize(promoCell.get("titleEs").toString(), promoCell.get("titleEn").toString(), promoCell.get("titlePt").toString(), getBaseContext()).toUpperCase());

                notificationText.setTextColor(helper.getMenuTextColor(getBaseContext()));
                notificationTitle.setTextColor(helper.getMenuTextColor(getBaseContext()));

                notificationIcon.setImageResource(helper.getDrawableId(promoCell.get("icon").toString(), getBaseContext()));
                // Tints the promo icon with the menu text color, keeping the icon's transparent
                // areas.
                notificationIcon.getDrawable().setColorFilter(helper.getMenuTextColor(getBaseContext()), PorterDuff.Mode.SRC_ATOP);

                // Puts the card at child index 1. For example, a card found at index 3 is removed
                // and inserted at 1. The index is read from its parent, but the card is removed
                // from contentLayout, so its parent is expected to be contentLayout.
                if(notificationLayout.getParent()!=null && ((ViewGroup) notificationLayout.getParent()).indexOfChild(notificationLayout)!=1) {

                    contentLayout.removeViewInLayout(notificationLayout);

                    contentLayout.addView(notificationLayout, 1);

                    // Before the entrance animation finishes, visibility is left to
                    // animateEntrance.
                    if(menuVisible==1){
                        notificationLayout.setVisibility(View.VISIBLE);
                    }

                }else{

                    if(menuVisible==1){
                        notificationLayout.setVisibility(View.VISIBLE);
                    }

                }

            }

            scheduleNotifications();

        }

    }

    /**
     * Parses the countdown date strictly in the default locale and opens the calendar app's insert
     * screen with that start time, a localized title and busy availability. Non-lenient parsing
     * rejects values such as month 13 instead of rolling them forward. Any exception, such as a
     * bad date, missing countdown data or no app to handle the intent, shows an error toast.
     */
    public void addCalendarReminder(){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        formatter.setLenient(false);

        Date startDate;

        try {

            startDate = formatter.parse(countdownData.get("date").toString());

            // The Calendar round trip yields the same milliseconds as startDate.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startDate.getTime());

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, helper.localize("Quinceañera", "Quinceañera", "15 Anos", getBaseContext()))
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            startActivity(intent);

        } catch (Exception e) {

            com.mivedor.quinceanera.AppLog.debug(tag, "reminder error " +e);

            e.printStackTrace();
            helper.showErrorToast("Error", "Error", "Erro", getBaseContext());
        }

    }

    /**
     * Looks up every view field and wires the exit, remind and promo click handlers. It must run
     * after setContentView, and before the listeners and loadBackground that use these fields.
     */
    public void bindViews(){

        scrollView = findViewById(R.id.scrollView);

        mainImage = findViewById(R.id.mainImage);
        exitButton = findViewById(R.id.exitButton);

        scrollInset = findViewById(R.id.scrollInset);

        countdownLayout = findViewById(R.id.countdown);
        countdownCard = findViewById(R.id.cardViewCountdown);
        countdownBackground = findViewById(R.id.countdownBackground);
        remindButton = findViewById(R.id.remindButton);

        countdownTitle = findViewById(R.id.countdownTitle);
        daysValue = findViewById(R.id.days);
        daysTitle = findViewById(R.id.daysTitle);
        hoursValue = findViewById(R.id.hours);
        hoursTitle = findViewById(R.id.hoursTitle);
        minutesValue = findViewById(R.id.minutes);
        minutesTitle = findViewById(R.id.minutesTitle);
        mainCard = findViewById(R.id.cardView);

        notificationLayout = findViewById(R.id.notification);
        notificationCard = findViewById(R.id.cardViewNotification);
        notificationBackground = findViewById(R.id.notificationBackground);
        notificationText = findViewById(R.id.notificationText);
        notificationView = findViewById(R.id.notificationView);
        notificationTitle = findViewById(R.id.notificationTitle);
        notificationIcon = findViewById(R.id.notificationIcon);

        contentLayout = findViewById(R.id.view);

        // For userId 2 with an event title shorter than five characters (for example "abcd"), only
        // a warning that offers the Passwords screen is shown, and the method returns without any
        // way to exit. Every other case gets a confirmation whose positive button clears the saved
        // event and closes the screen.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
                builder.setTitle(helper.localize("Salir", "Exit", "Sair", getBaseContext()));

                if(userId==2){

                    if((prefs.getString("eventTitle", "")).length()<5){

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
                        builder2.setTitle(helper.localize("Salir", "Exit", "Sair", getBaseContext()));

                        builder2.setMessage(helper.localize(
                                "No has indicado el nombre del evento y después de salir no podrás entrar en el perfil como administrador. Indicar el nombre del evento se puede en la sección de Administración-Contraseñas.",
                                "You did not specify the event title and will not be able to enter the profile as an administrator after the exit. You can specify the event title in the Administration - Passwords.",
                                "Você não especificou o título do evento e, após a saída, não poderá acessar o perfil como administrador. Você pode especificar o título do evento na seção Gerenciamento - Senhas.",
                                getBaseContext()));

                        builder2.setCancelable(false);

                        builder2.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        builder2.setPositiveButton(helper.localize("Contraseñas", "Passwords", "Senhas", getBaseContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                helper.openActivity("Administration", "Passwords", Menu.this);

                            }
                        });

                        AlertDialog alert2 = builder2.create();
                        alert2.show();

                        return;
                    }

                    // This userId 2 message reminds the user where the password can be looked up
                    // before exiting.
                    builder.setMessage(helper.localize(
                            "Después de salir tendrás que introducir la contraseña de nuevo.\n\n¿Recuerdas tu contraseña? Puedes mirarlo en la sección de Administración - Contraseñas.",
                            "If you exit, you need to re-type the password to enter the profile.\n\nDo you remember your password? You can see it in the Administration - Passwords.",
                            "Depois de sair, você precisará digitar novamente a senha para acessar o perfil.\n\nVocê decorou a sua senha? Você pode vê-la na seção Gerenciamento - Senhas.",
                            getBaseContext()));

                }else{
                    builder.setMessage(helper.localize(
                            "Después de salir tendrás que introducir la contraseña de nuevo.\n\n¿Seguro que quieres salir?",
                            "If you exit, you need to re-type the password to enter the profile.\n\nAre you sure you want to exit?",
                            "Depois de sair, você precisará digitar novamente a senha para acessar o perfil.\n\nTem certeza de que quer sair?",
                            getBaseContext()));
                }

                builder.setCancelable(false);

                builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


                builder.setPositiveButton(helper.localize("Salir", "Exit", "Sair", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Clearing the event number, userId and title means the next launch no
                        // longer has this event stored. Each setting is written with its own
                        // apply.
                        prefs.edit().putString("eventNumber", "").apply();

                        prefs.edit().putInt("userId", 0).apply();

                        prefs.edit().putString("eventTitle", "").apply();

                        // Removing the listeners before finish stops further snapshots from
                        // reaching this screen's views; onDestroy calls remove on them again.
                        designListener.remove();
                        colorsListener.remove();
                        imagesListener.remove();

                        Menu.this.finish();

                    }
                });


                final AlertDialog alert = builder.create();
                alert.show();

            }
        });

        // On Android 6.0 and later, WRITE_CALENDAR is checked at runtime. When it is missing, the
        // request uses code 20, which onRequestPermissionsResult handles. Older versions grant it
        // at install, so the reminder is added directly.
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                            == PackageManager.PERMISSION_GRANTED) {
                        com.mivedor.quinceanera.AppLog.verbose(tag, "Permission granted");

                        addCalendarReminder();

                    } else {

                        com.mivedor.quinceanera.AppLog.verbose(tag, "Permission is revoked");

                        ActivityCompat.requestPermissions(Menu.this, new String[]{Manifest.permission.WRITE_CALENDAR}, 20);

                    }
                }else{
                    addCalendarReminder();
                }

            }
        });

        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openPromoSection();

            }
        });

    }

    /**
     * Sets the countdown and promo cards INVISIBLE, which keeps their space in the layout, until
     * animateEntrance reveals them. When a "main" image URL is saved, Picasso loads it from cache
     * only into a Target; otherwise the bundled background is used. Every path ends in one
     * animateEntrance call.
     */
    public void loadBackground(){

        countdownLayout.setVisibility(View.INVISIBLE);
        notificationLayout.setVisibility(View.INVISIBLE);

        Target mainTarget;

        mainTarget = new Target(){
            // prepared becomes 1 when onPrepareLoad has already started a direct load into
            // mainImage and the animation. onBitmapLoaded and onBitmapFailed then skip theirs, so
            // the entrance does not run twice. When Picasso delivers the bitmap without calling
            // onPrepareLoad first, prepared stays 0 and onBitmapLoaded sets the image and
            // animates.
            private int prepared = 0;

            @Override
            public void onPrepareLoad(Drawable errorDrawable){

                com.mivedor.quinceanera.AppLog.debug(tag, "main onPrepare");

                if((helper.getStringSetting("main", getBaseContext())!=null) && (helper.getStringSetting("main", getBaseContext()).length()>0)){

                    com.mivedor.quinceanera.AppLog.debug(tag, "main onPrepare url>0: " + helper.getStringSetting("main", getBaseContext()));

                    RequestCreator main = Picasso.get().load(helper.getStringSetting("main", getBaseContext()));
                    // NetworkPolicy.OFFLINE makes Picasso read only from its cache and skip the
                    // network, so an image that is not cached fails instead of downloading.
                    main.networkPolicy(NetworkPolicy.OFFLINE);
                    main.into(mainImage);

                    animateEntrance();

                    prepared = 1;

                }else{

                    com.mivedor.quinceanera.AppLog.debug(tag, "main onPrepare url==0");

                    animateEntrance();
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable){
                com.mivedor.quinceanera.AppLog.debug(tag, "main onFailed");

                // When no load was started in onPrepareLoad, a failure still starts the entrance,
                // so the screen is not left blank.
                if(prepared==0) {
                    animateEntrance();
                }

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){

                com.mivedor.quinceanera.AppLog.debug(tag, "main onBitmapLoaded prepared:"+prepared);

                if(prepared==0) {

                    mainImage.setImageBitmap(bitmap);

                    animateEntrance();

                }

            }
        };

        // Only a non-empty saved URL goes through Picasso; otherwise the bundled drawable is used.
        if(helper.getStringSetting("main", getBaseContext()).length()>0) {

            RequestCreator main = Picasso.get().load(helper.getStringSetting("main", getBaseContext()));
            main.networkPolicy(NetworkPolicy.OFFLINE);
            main.into(mainTarget);

        }else{

            try {

                mainImage.setImageResource(R.drawable.background);

            } catch( OutOfMemoryError e ){
                // If inflating the full drawable runs out of memory, it is decoded and scaled to
                // 360 x 643 px instead.
                Bitmap mainBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.background);
                mainBitmap = Bitmap.createScaledBitmap(mainBitmap, 360, 643, false);
                mainImage.setImageBitmap(mainBitmap);
            }

            animateEntrance();
        }

    }

    /**
     * Moves the countdown card to child index 3 of contentLayout when position is "under",
     * otherwise to index 2, so it lands after the promo card that showPromo puts at index 1. It is
     * shown at once only after the entrance animation; countdownData must be non-null.
     */
    public void placeCountdown(){

        if(countdownData.get("position")!=null && countdownData.get("position").toString().equals("under")) {

            if (countdownLayout.getParent() != null) {

                if (((ViewGroup) countdownLayout.getParent()).indexOfChild(countdownLayout) != 3) {

                    contentLayout.removeViewInLayout(countdownLayout);

                    contentLayout.addView(countdownLayout, 3);

                }
            }
        }else{

            if (countdownLayout.getParent() != null) {

                if (((ViewGroup) countdownLayout.getParent()).indexOfChild(countdownLayout) != 2) {

                    contentLayout.removeViewInLayout(countdownLayout);

                    contentLayout.addView(countdownLayout, 2);

                }

            }

        }

        if(menuVisible==1){
            countdownLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Subscribes to the FCM topic "event" plus the event number. userId 2 also gets the "rsvp" and
     * "adminuser" topics for the same event. A failed subscription is only logged.
     */
    public void subscribeTopics(){

        FirebaseMessaging.getInstance().subscribeToTopic("event"+eventNumber)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            com.mivedor.quinceanera.AppLog.verbose(tag, "not subscribed");
                        }

                    }
                });

        if(userId==2) {

            FirebaseMessaging.getInstance().subscribeToTopic("rsvp"+eventNumber)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                com.mivedor.quinceanera.AppLog.verbose(tag, "not subscribed");
                            }

                        }
                    });

            FirebaseMessaging.getInstance().subscribeToTopic("adminuser"+eventNumber)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                com.mivedor.quinceanera.AppLog.verbose(tag, "not subscribed");
                            }

                        }
                    });
        }

    }

    /**
     * Sets the height of the spacer above the section list so the sections sit near the bottom of
     * the screen. The formula works in dp and is converted with density. For example, 800 dp of
     * screen height and 6 main sections in the standard position, with the countdown shown, give
     * 800 − 264 + 10 − 55 = 491 dp, which is 982 px at density 2. It does nothing until the first
     * design snapshot has set mainSections.
     */
    public void resizeScrollInset(){

        if(mainSections!=null) {

            DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
            // Screen height in dp, for example 1600 px at density 2 gives 800 dp.
            float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

            ViewGroup.LayoutParams params = scrollInset.getLayoutParams();

            // 55 dp is set aside for the countdown only when it is shown and data exists.
            int countdownPixels = (countdownShown == 1 && countdownData != null) ? 55 : 0;
            int notificationPixels = 0;

            if (notificationShown == 1) {

                // getMeasuredHeight returns 0 until the card has been measured, in which case no
                // height is reserved for it.
                int notificationH = notificationLayout.getMeasuredHeight();
                notificationPixels = Math.round(notificationH / displayMetrics.density);

                com.mivedor.quinceanera.AppLog.debug(tag, "notificationPixels: " + notificationPixels);

            }

            if (sectionPosition != null && sectionPosition.equals("low")) {
                // The integer division counts sections in pairs: with 7 main sections, 7/2 = 3, so
                // 800 − 132 − 50 = 618 dp, which is 1236 px at density 2.
                params.height = (int) ((dpHeight - ((mainSections.size() / 2) * 44.0) - 50) * density);
            }else if(sectionPosition != null && sectionPosition.equals("verylow")){

                // verylow ignores the number of sections: 800 − 52.8 − 50 = 697.2 dp, which the
                // int cast turns into 1394 px at density 2.
                params.height = (int) ((dpHeight - 52.8 - 50) * density);

            }else{
                params.height = (int) ((dpHeight - (mainSections.size() * 44.0) + 10 - countdownPixels - notificationPixels) * density);
            }

            scrollInset.setLayoutParams(params);

        }

    }

    /**
     * The order matters. Views are bound before the listeners can fire. The saved lists and the
     * tip rotation are loaded before any snapshot builds the promo, and density is set before any
     * inset is resized. The saved reminders are cleared after their lists were read into fields.
     * Each creation also adds one to the "session" counter and, on Android 8 and later, creates
     * the notification channel.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        bindViews();

        firestore = FirebaseFirestore.getInstance();

        auth = FirebaseAuth.getInstance();

        prefs = getSharedPreferences("profile", MODE_PRIVATE);

        sectionList = findViewById(R.id.listView);
        sectionList.setHasFixedSize(true);
        sectionList.setVerticalScrollBarEnabled(false);
        sectionList.setLayoutManager(layoutManager);

        eventNumber = prefs.getString("eventNumber", "");
        // userId defaults to 0 when nothing is saved; several branches only run when it is 2.
        userId = prefs.getInt("userId", 0);

        purchasedIds = helper.getStringList("purchasedIds", getBaseContext());
        scheduledDiscounts = helper.getStringList("scheduledDiscounts", getBaseContext());
        scheduledNotifications = helper.getStringList("scheduledNotifications", getBaseContext());
        sectionDiscounts = helper.getStringList("sectionDiscounts", getBaseContext());

        // Runs before the listeners so notificationsList is ready when buildPurchasePromo reads
        // it.
        pruneNotifications();

        density = getBaseContext().getResources().getDisplayMetrics().density;

        // Three live listeners on the event's documents. They stay registered until the exit
        // button or onDestroy removes them.
        designListener = firestore.collection("events").document("event"+eventNumber).collection("design").document("menu")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                        if (e == null && snapshot != null) {

                            if (snapshot.exists()) {
                                // Reset on each snapshot so only updateCountdown's decision for
                                // the new data sets it back to 1.
                                countdownShown = 0;

                                if (snapshot.get("position") != null) {
                                    // A document without "position" keeps the previous value,
                                    // which is "standard" at first.
                                    sectionPosition = snapshot.get("position").toString();
                                }

                                // New lists are built on every snapshot and handed to the adapter,
                                // replacing the previous ones.
                                mainSections = new ArrayList<Map<String,Object>>();
                                extraSections = new ArrayList<Map<String,Object>>();

                                // Unchecked cast of the "countdown" field; a missing field gives
                                // null, which hides the countdown.
                                countdownData = (Map)snapshot.get("countdown");

                                // showPromo runs before updateCountdown, so the promo card takes
                                // index 1 before placeCountdown inserts the countdown at 2 or 3.
                                showPromo();

                                updateCountdown();

                                // For userId 2, an Administration entry with number 99 is added
                                // first to both lists, so it leads each of them.
                                if (userId == 2) {

                                    Map<String, Object> editSections = new HashMap<String, Object>();

                                    editSections.put("icon", "editadmin");
                                    editSections.put("number", 99);

                                    editSections.put("title", "");
                                    editSections.put("titleEs", "Administración");
                                    editSections.put("titleEn", "Administration");
                                    editSections.put("titlePt", "Gerenciamento");

                                    editSections.put("storyboard", "Administration");
                                    editSections.put("storyboardId", "Administration");

                                    mainSections.add(editSections);
                                    extraSections.add(editSections);

                                }

                                List<Map<String, Object>> sectionsMap = (List<Map<String, Object>>) snapshot.get("sections");

                                // Numbers up to 100 are main sections, 101-199 extra sections
                                for (int i = 0; i < sectionsMap.size(); i++) {
                                    // Numbers of 200 or more fail both tests and are skipped. Each
                                    // number is parsed from its string form, so "150" counts as an
                                    // extra section while a non-integer text such as "15.0"
                                    // throws.
                                    if (Integer.parseInt(sectionsMap.get(i).get("number").toString()) > 100) {
                                        if (Integer.parseInt(sectionsMap.get(i).get("number").toString()) < 200) {
                                            extraSections.add(sectionsMap.get(i));
                                        }
                                    } else {
                                        mainSections.add(sectionsMap.get(i));

                                    }
                                }

                                // The adapter is created once; later snapshots hand it the new
                                // lists through updateItems.
                                if (sectionAdapter == null) {

                                    sectionAdapter = new MenuAdapter(Menu.this, mainSections, extraSections);

                                    try {
                                        sectionList.setAdapter(sectionAdapter);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }

                                } else {

                                    sectionAdapter.updateItems(mainSections, extraSections);

                                }

                                resizeScrollInset();

                                mainCard.setCardBackgroundColor(helper.getMenuBackgroundColor(getBaseContext()));

                            }

                        } else {
                            com.mivedor.quinceanera.AppLog.error(tag, "Listen failed.", e);

                            // On PERMISSION_DENIED, the ID token is refreshed and its claims are
                            // logged; UNAUTHENTICATED and other codes are only logged above.
                            if (e.getCode() != null) {
                                switch (e.getCode()) {
                                    case PERMISSION_DENIED:
                                        if (auth.getCurrentUser() != null)
                                            auth.getCurrentUser().getIdToken(true)
                                                    .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                                        @Override
                                                        public void onSuccess(GetTokenResult result) {
                                                            com.mivedor.quinceanera.AppLog.debug(tag, "claims: " + result.getClaims());
                                                        }
                                                    });

                                        break;
                                    case UNAUTHENTICATED:
                                        break;
                                }
                            }

                        }

                    }
                });

        colorsListener = firestore.collection("events").document("event"+eventNumber).collection("design").document("colors")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                        if (e == null && snapshot != null) {

                            // The color values are saved through the helper first, so the adapter
                            // refresh, card color, promo and countdown below all read the new
                            // colors.
                            Map<String, Object> colors = snapshot.getData();
                            helper.saveStyleSettings(colors, getBaseContext());

                            if (sectionAdapter != null) {
                                sectionAdapter.notifyDataSetChanged();
                            }

                            mainCard.setCardBackgroundColor(helper.getMenuBackgroundColor(getBaseContext()));

                            showPromo();

                            updateCountdown();

                        } else {
                            com.mivedor.quinceanera.AppLog.error(tag, "Listen failed.", e);
                        }

                    }
                });

        // Reacts to the "main" and "background" image documents. After the entrance, "main" is
        // loaded straight into mainImage; before that, preloadImage is called with the "main" key
        // instead, and mainImage is left to loadBackground. "background" is always only preloaded.
        imagesListener = firestore.collection("events").document("event"+eventNumber).collection("images")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            com.mivedor.quinceanera.AppLog.error(tag, "Listen failed.", e);
                            return;
                        }

                        // Firestore supplies a snapshot whenever no error is given, so the loop
                        // runs only after the error check above.
                        for (final DocumentSnapshot doc : snapshots) {

                            if (doc.getId().equals("main")) {

                                if (menuVisible == 1) {

                                    helper.loadImage(doc.get("image").toString(),
                                            "main", "background", mainImage, getBaseContext());

                                } else {

                                    helper.preloadImage(doc.get("image").toString(), "main", getBaseContext());

                                }

                            }else if (doc.getId().equals("background")) {

                                helper.preloadImage(doc.get("image").toString(), "background", getBaseContext());

                            }

                        }

                    }
                });

        subscribeTopics();

        clearScheduledNotifications();

        helper.hideSystemUi(getWindow());

        // The session counter is read by onResume, which only offers the rating prompt from the
        // third session on.
        helper.saveInt("session", helper.getIntSetting("session", getBaseContext())+1, getBaseContext());

        com.mivedor.quinceanera.AppLog.info("onCreate", "maxMemory:" + Long.toString(Runtime.getRuntime().maxMemory()));
        com.mivedor.quinceanera.AppLog.info("onCreate", "memoryClass:" + Integer.toString(((ActivityManager)
                getSystemService(ACTIVITY_SERVICE)).getMemoryClass()));

        MyNotificationPublisher notificationPublisher = new MyNotificationPublisher();

        Notification.Builder builder;
        builder = new Notification.Builder(getBaseContext());

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8 and later need a channel before notifications can post. Creating a channel id
        // that already exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.mivedor.quinceanera.channelId";
            CharSequence name = "15";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            builder.setChannelId(CHANNEL_ID); // Channel ID

            notificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * Removing all callbacks stops every countdown refresh chain. A later onResume after the
     * entrance starts a new one through updateCountdown, and a design snapshot can start one too.
     */
    public void onPause(){
        super.onPause();

        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Each registration is removed only if it was assigned.
     */
    @Override
    protected void onDestroy(){
        if(designListener!=null) designListener.remove();
        if(colorsListener!=null) colorsListener.remove();
        if(imagesListener!=null) imagesListener.remove();
        super.onDestroy();
    }

    /**
     * Code 20 matches the calendar permission request from the remind button. A grant adds the
     * reminder. A denial, or an empty result array when the request was interrupted, shows a
     * dialog that can open the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 20: {
                // Permission granted.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    addCalendarReminder();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
                    builder.setTitle(helper.localize("Calendario", "Calendar", "Calendário", getBaseContext()));
                    builder.setMessage(helper.localize(
                            "La app no tiene acceso a tu calendario. Puedes configurarlo desde Ajustes.",
                            "The app has no access to your calendar. You can fix this by going to Settings.",
                            "O aplicativo não tem acesso ao seu calendário. Você pode corrigir isso em Ajustes.",
                            getBaseContext()));

                    builder.setCancelable(false);

                    builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    final AlertDialog alert = builder.create();
                    alert.show();


                }
                return;
            }
        }
    }

    /**
     * On the first resume (menuVisible is 0) it sizes the spacer and starts the background and
     * entrance. Later resumes refresh the promo and countdown instead. The rating prompt appears
     * once per activity instance, when the session count is at least 3 and resumeCount is 3 here,
     * which is the fourth onResume because the count starts at 0 and is raised at the end.
     */
    public void onResume(){
        super.onResume();

        if(sectionAdapter!=null) {
            sectionAdapter.notifyDataSetChanged();
        }

        mainCard.setCardBackgroundColor(helper.getMenuBackgroundColor(getBaseContext()));

        if(menuVisible==0) {

            resizeScrollInset();

            loadBackground();

        } else {

            showPromo();

            updateCountdown();

        }

        // Reloaded because reminders scheduled or cleared elsewhere change the saved list.
        scheduledNotifications = helper.getStringList("scheduledNotifications", getBaseContext());

        if((ratingPromptShown==0) && (helper.getIntSetting("session", getBaseContext())>=3)){

            if(resumeCount==3){

                ratingPromptShown = 1;

                requestAppRating();
            }

        }

        resumeCount++;

    }
}
