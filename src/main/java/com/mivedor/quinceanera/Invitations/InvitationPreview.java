/*
 * Shows an invitation image full screen in a PhotoView that can be pinched between 0.95x and 2x.
 * The image comes either from a URL extra, loaded by Picasso from its local cache only, or from a
 * byte array extra decoded directly. A zoom hint stays visible until the first scale change; it
 * then fades out, and the "zoomed" flag in the "profile" preferences keeps it hidden on later
 * visits.
 */
package com.mivedor.quinceanera.Invitations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class InvitationPreview extends Activity{

    String logTag = "InvitationPreview"; // Tag that is used for Logging
    /**
     * Lets the anonymous listeners reach the activity's resources and preferences.
     */
    final Context context = this; // To be used to get Context in inner functions
    com.mivedor.quinceanera.UiHelper utils = new com.mivedor.quinceanera.UiHelper();

    ImageButton backButton;
    PhotoView photoView;
    /**
     * Set to true when the hint fade starts and never reset, so the fade runs at most once even
     * though scale changes fire repeatedly during a pinch.
     */
    Boolean zoomAnimating = false;

    TextView leftTitle;
    TextView rightTitle;


    TextView zoomTitle;
    ImageView zoomImageView;
    SharedPreferences preferences;


    /**
     * Each target is removed in both onBitmapLoaded and onBitmapFailed, so the list holds only
     * loads still in progress.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invitation_preview);
        // FLAG_SECURE makes the system treat the window content as secure, which blocks
        // screenshots of the invitation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Mode 0 is MODE_PRIVATE; the same file holds the "zoomed" flag read and written below.
        preferences = getSharedPreferences("profile", 0);

        photoView = (PhotoView) findViewById(R.id.image);
        photoView.setMaximumScale(2.0f);
        // The minimum of 0.95 lets the image sit slightly smaller than its fitted size; the layout
        // listener starts it at exactly that scale.
        photoView.setMinimumScale(0.95f);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setImageResource(R.drawable.backwhite);

        leftTitle = (TextView) findViewById(R.id.previewLeftTitle);
        rightTitle = (TextView) findViewById(R.id.previewRightTitle);
        // localize receives the Spanish, English and Portuguese variants of each label in that
        // order.
        leftTitle.setText(utils.localize("VISTA PREVIA","PREVIEW","VISTA PRÉVIA", getBaseContext()));
        rightTitle.setText(utils.localize("VISTA PREVIA","PREVIEW","VISTA PRÉVIA", getBaseContext()));

        zoomTitle = (TextView) findViewById(R.id.zoomTilte);
        zoomImageView = (ImageView)findViewById(R.id.zoomImageView);
        zoomTitle.setText(utils.localize("Zoom","Zoom","Zoom", context));

        utils.applyFont(leftTitle, "demi", context);
        utils.applyFont(rightTitle, "demi", context);
        utils.applyFont(zoomTitle, "demi", context);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When this extra is null or empty, the image must come from the "invitationImageArray"
        // byte extra instead.
        String url = getIntent().getStringExtra("invitationImage");

        if (url != null && url.length() > 0) {
            final Target bitmapTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    AppLog.debug(logTag,"bitmap onPrepare");
                }

                @Override
                public void onBitmapFailed(Exception ex, Drawable placeHolderDrawable) {
                    AppLog.debug(logTag,"bitmap failed:" + ex);
                    if (pendingTargets != null) {
                        pendingTargets.remove(this);
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap image, Picasso.LoadedFrom from) {
                            AppLog.debug(logTag,"bitmap loaded");
                            BitmapDrawable d = new BitmapDrawable(context.getResources(), image);
                            photoView.setImageDrawable(d);

                            if (pendingTargets != null) {
                                pendingTargets.remove(this);
                            }
                            // The back button is made visible only here, after a URL image has
                            // loaded.
                            backButton.setVisibility(View.VISIBLE);
                }
            };

            // Keep a strong reference so the target is not collected before loading finishes
            if (pendingTargets != null) {pendingTargets.add(bitmapTarget);}

            RequestCreator request = Picasso.get().load(url);

            // OFFLINE makes Picasso read only its local cache; an image that was never cached ends
            // in onBitmapFailed and the view stays empty.
            request.networkPolicy(NetworkPolicy.OFFLINE);
            request.into(bitmapTarget);
        }
        else {
            // Requires the byte array extra to be present; decodeByteArray returns null for data
            // it cannot decode, which leaves the view empty.
            byte[] byteArray = getIntent().getExtras().getByteArray("invitationImageArray");
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            photoView.setImageBitmap(bmp);

        }

        // Hides the hint at once for a user who already zoomed on an earlier visit.
        if(preferences.getBoolean("zoomed", false)){
            zoomTitle.setVisibility(View.INVISIBLE);
            zoomImageView.setVisibility(View.INVISIBLE);
        }

        // The listener is never removed, so every layout pass resets the scale to 0.95 and
        // installs a fresh scale listener.
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once the view is laid out and has its size.
                photoView.setScale(0.95f);
                photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                    @Override
                    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                        // Checking visibility stops the fade from starting again after the hint
                        // has been hidden.
                        if(zoomTitle.getVisibility() == View.VISIBLE && !zoomAnimating){
                            zoomAnimating = true;
                            AlphaAnimation animation1 = new AlphaAnimation(1f, 0.0f);
                            animation1.setDuration(300);
                            // setFillAfter keeps both views at alpha 0 until onAnimationEnd sets
                            // them INVISIBLE.
                            animation1.setFillAfter(true);
                            zoomImageView.startAnimation(animation1);
                            zoomTitle.startAnimation(animation1);
                            animation1.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    zoomImageView.setVisibility(View.INVISIBLE);
                                    zoomTitle.setVisibility(View.INVISIBLE);

                                    // apply writes the flag asynchronously; the check at startup
                                    // reads it on the next visit.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("zoomed", true);
                                    editor.apply();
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
                });
            }
        });

    }
}
