/*
 * Full-screen activity that shows a filter image laid over a live camera preview. onCreate loads
 * the overlay from the "filterImage" URL extra through Picasso's caches only, or else decodes the
 * "filterImageArray" byte extra. It hides both preview titles when the "purchased" extra is true.
 * The SurfaceHolder callbacks own the camera: surfaceCreated opens it, surfaceChanged starts or
 * restarts the preview, and surfaceDestroyed stops and releases it. The camera sits in a static
 * field shared by every instance of this activity.
 */
package com.mivedor.quinceanera.Snapchat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;

public class FilterPreview extends Activity implements SurfaceHolder.Callback
{
    String logTag = "FilterPreview";
    final Context context = this;
    UiHelper styler = new UiHelper();

    public static Camera camera;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private boolean previewStarted;

    ImageView filterImageView;
    ImageButton backButton;
    TextView leftTitle;
    TextView rightTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_preview);

        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        surfaceView = findViewById(R.id.cameraView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Android versions need this push-buffer type for a camera preview surface, and
        // newer versions ignore the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        filterImageView = findViewById(R.id.filterImageView);

        backButton = findViewById(R.id.backButton);
        backButton.setImageResource(R.drawable.backwhite);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        leftTitle = findViewById(R.id.previewLeftTitle);
        rightTitle = findViewById(R.id.previewRightTitle);
        leftTitle.setText(styler.localize("VISTA PREVIA", "PREVIEW", "VISTA PRÉVIA", getBaseContext()));
        rightTitle.setText(styler.localize("VISTA PREVIA", "PREVIEW", "VISTA PRÉVIA", getBaseContext()));

        styler.applyFont(leftTitle, "demi", context);
        styler.applyFont(rightTitle, "demi", context);

        // When true, the "VISTA PREVIA"/"PREVIEW" titles are hidden, and only the filter and the
        // camera remain.
        Boolean purchased = getIntent().getBooleanExtra("purchased", false);

        if (purchased)
        {
            leftTitle.setVisibility(View.GONE);
            rightTitle.setVisibility(View.GONE);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String filterImage = getIntent().getStringExtra("filterImage");

        if (filterImage != null && filterImage.length() > 0)
        {
            Target bitmapTarget = new Target()
            {
                @Override
                public void onPrepareLoad(Drawable placeholder)
                {
                    AppLog.debug(logTag, "bitmap onPrepare");
                }

                @Override
                public void onBitmapFailed(Exception error, Drawable errorDrawable)
                {
                    AppLog.debug(logTag, "bitmap failed:" + error);
                    if (pendingTargets != null)
                    {
                        pendingTargets.remove(this);
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap mark, Picasso.LoadedFrom from)
                {
                    AppLog.debug(logTag, "bitmap loaded");
                    Drawable bitmapDrawable = new BitmapDrawable(context.getResources(), mark);

                    filterImageView.setImageDrawable(bitmapDrawable);

                    if (pendingTargets != null)
                    {
                        pendingTargets.remove(this);
                    }

                    // Once the overlay is set, the camera surface stays behind the window's views,
                    // so the filter image and the back button draw above the preview.
                    surfaceView.setZOrderMediaOverlay(false);
                    surfaceView.setZOrderOnTop(false);
                    backButton.setVisibility(View.VISIBLE);
                }
            };

            // Keep a strong reference so the target is not collected before loading finishes
            if (pendingTargets != null)
            {
                pendingTargets.add(bitmapTarget);
            }

            RequestCreator requestCreator = Picasso.get().load(filterImage);
            // OFFLINE makes Picasso serve the image from its caches with no network request. If
            // the image was not cached earlier, onBitmapFailed runs and no overlay is shown.
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            requestCreator.into(bitmapTarget);
        }
        else
        {
            // Without a usable URL, the image bytes must be in the extras, and a missing array
            // fails at its length.
            byte[] filterImage2 = getIntent().getExtras().getByteArray("filterImageArray");
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(filterImage2, 0, filterImage2.length);
            filterImageView.setImageBitmap(bitmapImage);
        }
    }

    /**
     * Although declared after onCreate, this field is initialized when the instance is
     * constructed, so it exists before onCreate adds to it. Picasso holds targets only weakly, so
     * each target stays here until its load succeeds or fails.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<Target>();

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        // surfaceCreated may have failed to open a camera, and then no preview is started.
        if (null == camera)
        {
            return;
        }

        // A running preview is stopped before the display surface is set again, since the surface
        // can change more than once.
        if (previewStarted)
        {
            camera.stopPreview();
        }

        Camera.Parameters cameraParams = camera.getParameters();
        camera.setParameters(cameraParams);

        try
        {
            camera.setPreviewDisplay(surfaceHolder);
            // Fixed rotation: the preview image is turned 90 degrees clockwise.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            previewStarted = true;
        }
        catch (IOException error)
        {
            AppLog.debug(logTag, "Camera exception:" + error);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        try
        {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none. It throws when the camera is busy or unavailable, and the activity then
            // closes.
            camera = Camera.open();
        }
        catch (Exception error)
        {
            AppLog.debug(logTag, "Camera exception:" + error);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The camera is released so other apps can open it, and clearing the field makes later
        // callbacks skip it.
        if (null != camera)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
