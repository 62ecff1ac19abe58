/*
 * An activity lets the user recolor a filter template's image layers and edit its text overlays,
 * then save, preview or buy the result. The template is a map passed in the starting intent.
 * onCreate binds views, sets up Firebase, billing and a Firestore price listener, then waits for
 * topView's first layout before populateEditor builds image and text views from the map's top,
 * bottom and texts lists. The colorLayers and textLayers lists hold the same map objects as the
 * filter map and are tied to on-screen views by integer tags: 100 and up for top images, 200 and
 * up for bottom images, 300 and up for texts. The public edit methods take a list index and find
 * the matching view by that tag. Text positions and font sizes are stored in units of 1/1080 of
 * the view width and scaled to pixels or sp when shown. The save handler renders the template to a
 * bitmap, uploads it and writes a Firestore document, while a completed purchase renders and
 * uploads to a separate purchased path.
 */
package com.mivedor.quinceanera.Snapchat;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.facebook.appevents.AppEventsLogger;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class SnapchatEditor extends AppCompatActivity {
    String eventNumber;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    ListenerRegistration pricesListener;
    FirebaseRemoteConfig remoteConfig;
    StorageReference storageReference;
    FirebaseStorage storage;
    AppEventsLogger analytics;
    UiHelper helper = new UiHelper();
    /**
     * The layout managers are created at field initialization with this activity as context and
     * are attached to their RecyclerViews in onCreate. Colors and texts scroll horizontally, and
     * fonts scroll vertically.
     */
    LinearLayoutManager colorsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager textsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager fontsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    /**
     * Picasso keeps only a weak reference to a Target, so each pending load is held here until its
     * success or failure callback removes it. Without this list a target could be collected before
     * the bitmap arrives.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<>();
    SnapchatColorAdapter colorAdapter;
    TextEditorAdapter textAdapter;
    SnapchatFontAdapter fontAdapter;
    /**
     * Holds the filter description read from the starting intent in onCreate. populateEditor,
     * getBackgroundColorMap, updatePriceLabel, startPurchase and callAddFeature all dereference
     * it, so they must not run before onCreate assigns it.
     */
    HashMap<String, Object> filterMap = null;
    /**
     * Holds the top and bottom layer maps that carry a color key, in the order top then bottom.
     * populateEditor adds a tag and a section ("top" or "bottom") to each map, and the save
     * handler splits the list back by that section.
     */
    ArrayList<Map<String, Object>> colorLayers;
    /**
     * After populateEditor this is the same list object as filterMap's texts. Index 0 holds a
     * control row whose text is "[add]", and real text layers start at index 1, so every
     * index-based text method expects indexes from 1 upward.
     */
    ArrayList<Map<String, Object>> textLayers;
    List<String> fontNames;
    /**
     * Screen density, used to turn pixel sizes into sp for text sizes and as the stroke width of
     * the background border.
     */
    float density;
    float screenWidth;
    int selectedColorIndex = 0;
    int selectedTextIndex = 0;
    /**
     * Index into textLayers that applyFont changes. It defaults to 1 because index 0 is the
     * control row; showFontPicker overwrites it.
     */
    int fontTargetIndex = 1;
    BillingProcessor billingClient;
    String priceLocale;
    String filterId;
    /**
     * The Firestore price document whose iso field equals priceLocale. Its keys are prices
     * formatted with two decimals, such as "4.99", mapped to a local amount, plus a currency
     * entry. It is reset to an empty map on every snapshot.
     */
    Map<String, Object> prices;
    /**
     * Counts upload retries of a purchased filter. savePurchasedFilter retries while it is below
     * 2, and the purchase dialog resets it to 0.
     */
    int purchaseRetries = 0;
    /**
     * Counts how many times startPurchase has re-posted itself while billing is not yet
     * initialized. It is capped at 2 and reset by the purchase dialog.
     */
    int connectRetries = 0;
    /**
     * Set to 1 by edits and to 0 after a successful save. The back button shows the exit dialog
     * instead of finishing while it is 1.
     */
    int unsavedChangesFlag;
    Dialog progressDialog;
    ProgressBar saveProgressBar;
    ProgressBar purchaseProgressBar;
    private FirebaseFunctions mFunctions;
    String logTag = "SnapchatEditor";

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;

    NestedScrollView scrollView;
    ImageButton topCropButton;
    ImageButton backgroundButton;
    ImageButton bottomCropButton;
    RelativeLayout backgroundColorView;
    ImageView backgroundImageView;
    RelativeLayout templateLayout;
    RelativeLayout topView;
    ImageView topCropImageView;
    RelativeLayout bottomView;
    ImageView bottomCropImageView;
    RelativeLayout textsView;
    TextView colorsTitle;
    RecyclerView colorsList;
    LinearLayout colorsPicker;
    Button colorsSetButton;
    ColorPickerView colorsPickerView;
    LightnessSlider colorsSlider;
    TextView textsTitle;
    RecyclerView textsList;
    RecyclerView fontsList;
    LinearLayout textsPicker;
    Button textsSetButton;
    ColorPickerView textsPickerView;
    LightnessSlider textsSlider;
    TextView submitTitle;
    TextView submitLabel;
    Button previewButton;
    Button saveButton;
    TextView purchaseTitle;
    Button purchaseButton;
    Button submitButton;
    TextView guidelinesTitle;
    Button guidelinesButton;
    TextView cropAreaTitle;


    /**
     * Adds a new text layer with default text, position, size, color and font, both to textLayers
     * and as a new view in textsView. The new row then shows up in the texts list.
     */
    public void addTextLayer() {
        // Closes any open color picker or font list so that none of them stays bound to a
        // previously selected row.
        colorsPicker.setVisibility(View.GONE);
        textsPicker.setVisibility(View.GONE);
        fontsList.setVisibility(View.GONE);

        HashMap<String, Object> textMap = new HashMap<>();
        // "[empty]" is the sentinel for a text with no content. populateEditor shows it as a blank
        // view, and editTextContent writes it back when the user clears a text.
        textMap.put("text", "[empty]");
        // Position 1900 is in 1/1080-width units. On a 540 px wide view it becomes a top margin of
        // round(1900 * 540 / 1080) = 950 px.
        textMap.put("position", 1900);
        textMap.put("fontSize", 100);
        HashMap<String, Object> colorMap = new HashMap<>();
        colorMap.put("red", Float.valueOf(0.94f));
        colorMap.put("green", Float.valueOf(0.62f));
        colorMap.put("blue", Float.valueOf(0.69f));
        textMap.put("color", colorMap);
        // The tag follows the current child count from 300 up. With three texts (tags 300 to 302)
        // the new layer gets 303, which matches the tag set on the view below.
        textMap.put("tag", textsView.getChildCount() + 300);
        textMap.put("font", "AvenirNext-DemiBold");
        // Inserts at index 1, right after the "[add]" control row at index 0. This puts the new
        // text first among the real texts.
        textLayers.add(1, textMap);
        // The adapter is created lazily on first use. Later calls only hand it the updated list.
        if (textAdapter == null) {
            textAdapter = new TextEditorAdapter(this, textLayers);
            try {
                textsList.setAdapter(textAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textAdapter.updateItems(textLayers);
        }

        AppCompatTextView textView = new AppCompatTextView(getApplicationContext());
        textView.setMaxLines(2);
        textView.setGravity(Gravity.CENTER);
        // Converts the 0..1 color components to 0..255. For example, 0.94, 0.62 and 0.69 become
        // round(239.7) = 240, round(158.1) = 158 and round(175.95) = 176.
        textView.setTextColor(Color.argb(255, Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("red")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("green")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("blue")).toString()) * 255)));
        // The view starts blank because the stored text is the "[empty]" sentinel, not real
        // content.
        textView.setText("");
        helper.applyFontWithFallback(textView, Objects.requireNonNull(textMap.get("font")).toString(), this);
        // Scales the stored size from 1080-width units to sp. A fontSize of 100 on a 540 px wide
        // view at density 2 gives 100 * 540 / 2 / 1080 = 25 sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textMap.get("fontSize").toString()) * textsView.getWidth() / density / 1080);
        textView.setIncludeFontPadding(false);
        // Auto-sizing between 5 and 300 sp in 1 sp steps lets the two-line view shrink long text
        // to fit the width.
        textView.setAutoSizeTextTypeUniformWithConfiguration(5, 300, 1, TypedValue.COMPLEX_UNIT_SP);
        textView.setTag(textsView.getChildCount() + 300);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(10);
        layoutParams.setMarginEnd(10);
        // Turns the stored position into a pixel top margin using topView's width. This is the
        // same 1/1080 scaling used when the editor is populated.
        layoutParams.topMargin = Math.round(Float.parseFloat(textMap.get("position").toString()) * topView.getWidth() / 1080f);
        textView.setLayoutParams(layoutParams);
        textsView.addView(textView);
        unsavedChangesFlag = 1;
    }

    /**
     * Opens the color picker for the given section and preloads it with the layer's stored color.
     * It also records which layer applyColor will change; any section other than "colors" or
     * "texts" only sets the unsaved flag.
     */
    public void selectLayer(int index, String section) {
        if (section.equals("colors")) {
            colorsPicker.setVisibility(View.VISIBLE);
            textsPicker.setVisibility(View.GONE);
            fontsList.setVisibility(View.GONE);
            // The color map is cast to HashMap, so each layer's color entry must be a HashMap with
            // red, green and blue values.
            HashMap<String, Object> colorMap = (HashMap) colorLayers.get(index).get("color");
            colorsPickerView.setColor(parseColor(colorMap), true);
            colorsSlider.setColor(parseColor(colorMap));
            selectedColorIndex = index;
        } else if (section.equals("texts")) {
            textsPicker.setVisibility(View.VISIBLE);
            colorsPicker.setVisibility(View.GONE);
            fontsList.setVisibility(View.GONE);
            HashMap<String, Object> colorMap = (HashMap) textLayers.get(index).get("color");
            textsPickerView.setColor(parseColor(colorMap), true);
            textsSlider.setColor(parseColor(colorMap));
            selectedTextIndex = index;
        }
        // The unsaved flag is set on selection alone, even before any color is applied.
        unsavedChangesFlag = 1;
    }

    /**
     * Steps a text's fontSize by 10 units, keeping it within 20..300. It does this by replacing
     * the text's view with a rebuilt one of the new size.
     */
    public void changeFontSize(int index, Boolean decrease) {
        // Decreasing is allowed only while the size is above 20, and increasing only while it is
        // below 300. From 100, ten increases reach 200, and the size never passes 300 when it
        // starts on a multiple of 10.
        if ((decrease && Integer.parseInt(textLayers.get(index).get("fontSize").toString()) > 20) || (!decrease && Integer.parseInt(textLayers.get(index).get("fontSize").toString()) < 300)) {
            int textTag = Integer.parseInt(textLayers.get(index).get("tag").toString());
            // Finds the view whose tag matches the layer's tag. The loop stops at the first match
            // because the view list changes inside it.
            for (int x = 0; x < textsView.getChildCount(); x++) {
                AppCompatTextView textView = (AppCompatTextView) textsView.getChildAt(x);
                if (((Integer) textView.getTag()) == textTag) {
                    HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(index);
                    if (decrease) {
                        selectedTextMap.put("fontSize", Integer.parseInt(Objects.requireNonNull(selectedTextMap.get("fontSize")).toString()) - 10);
                    } else {
                        selectedTextMap.put("fontSize", Integer.parseInt(Objects.requireNonNull(selectedTextMap.get("fontSize")).toString()) + 10);
                    }
                    textLayers.set(index, selectedTextMap);
                    // The replacement copies color, text and visibility from the old view. It
                    // takes font, size and position from the updated layer map, using the same
                    // scaling formulas as populateEditor.
                    AppCompatTextView newTextView = new AppCompatTextView(getApplicationContext());
                    newTextView.setMaxLines(2);
                    newTextView.setGravity(Gravity.CENTER);
                    newTextView.setTextColor(textView.getTextColors());
                    newTextView.setText(textView.getText());
                    helper.applyFontWithFallback(newTextView, Objects.requireNonNull(textLayers.get(index).get("font")).toString(), this);
                    newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textLayers.get(index).get("fontSize").toString()) * topView.getWidth() / density / 1080);
                    newTextView.setIncludeFontPadding(false);
                    newTextView.setAutoSizeTextTypeUniformWithConfiguration(5, 300, 1, TypedValue.COMPLEX_UNIT_SP);
                    newTextView.setTag(textTag);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMarginStart(10);
                    layoutParams.setMarginEnd(10);
                    layoutParams.topMargin = Math.round(Float.parseFloat(textLayers.get(index).get("position").toString()) * topView.getWidth() / 1080f);
                    newTextView.setLayoutParams(layoutParams);
                    newTextView.setVisibility(textView.getVisibility());
                    // The old view is removed and the new one is appended at the end of textsView.
                    // Child order changes, but tag lookups still find it.
                    textsView.removeView(textView);
                    textsView.addView(newTextView);
                    refreshAdapter(textsList);
                    unsavedChangesFlag = 1;
                    break;
                }
            }
        }
    }

    /**
     * Moves a text 20 position units down or up and saves the new position in its layer map. A
     * toast appears instead when the down-move check fails.
     */
    public void moveText(int index, Boolean moveDown) {
        int textTag = Integer.parseInt(textLayers.get(index).get("tag").toString());
        for (int x = 0; x < textsView.getChildCount(); x++) {
            View textView = textsView.getChildAt(x);
            if (((Integer) textView.getTag()) == textTag) {
                HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(index);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                if (moveDown) {
                    // Allows a down move only while the text's top margin, plus half its height,
                    // plus the step scaled as in the font-size formula, stays above the
                    // container's bottom edge.
                    if (layoutParams.topMargin + textView.getHeight() * 0.5 + textsView.getWidth() * 20 / density / 1080.0f < textsView.getHeight()) {
                        // The position is rounded before the 20-unit step, so fractional stored
                        // positions become whole numbers here.
                        selectedTextMap.put("position", Math.round(Float.parseFloat(selectedTextMap.get("position").toString())) + 20);
                        layoutParams.topMargin = Math.round(Float.parseFloat(selectedTextMap.get("position").toString()) * ((float) textsView.getWidth()) / 1080.0f);
                        textView.setLayoutParams(layoutParams);
                        // Each completed move checks whether the text now sits in the strip that
                        // may be cropped and sets the unsaved flag.
                        checkShorterArea(textView);
                    } else {
                        helper.showWarningToast("No se puede mover más el texto, pero se puede ocultar", "The text can not be moved anymore, but it can be hidden", "Não se pode mover mais o texto, mas ele pode ser ocultado", getBaseContext());
                    }
                } else if (layoutParams.topMargin + textView.getHeight() * 0.5 + textsView.getWidth() * 20 / density / 1080.0f >= 0.0d) {
                    selectedTextMap.put("position", Math.round(Float.parseFloat(selectedTextMap.get("position").toString())) - 20);
                    layoutParams.topMargin = Math.round(Float.parseFloat(selectedTextMap.get("position").toString()) * ((float) textsView.getWidth()) / 1080.0f);
                    textView.setLayoutParams(layoutParams);
                    checkShorterArea(textView);
                } else {
                    helper.showWarningToast("No se puede mover más el texto, pero se puede ocultar", "The text can not be moved anymore, but it can be hidden", "Não se pode mover mais o texto, mas ele pode ser ocultado", getBaseContext());
                }
                // The map is written back whether or not the move happened.
                textLayers.set(index, selectedTextMap);
            }
        }
    }

    /**
     * Moves a text so that its new top margin equals the space that was below it, mirroring it
     * within textsView. The result is stored as a position.
     */
    public void anchorTextToBottom(int index) {
        int textTag = Integer.parseInt(textLayers.get(index).get("tag").toString());
        for (int x = 0; x < textsView.getChildCount(); x++) {
            View textView = textsView.getChildAt(x);
            if (((Integer) textView.getTag()) == textTag) {
                HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(index);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                // Example: container height 1000 px, top margin 300, text height 100 and width 540
                // give a gap of 600 px. That is 600 / 0.5 = 1200 units, which converts back to a
                // top margin of 600 px.
                selectedTextMap.put("position", Math.round(((float) (textsView.getHeight() - layoutParams.topMargin - textView.getHeight())) / (textsView.getWidth() / 1080.0f)));
                AppLog.debug(logTag, "textView height:" + textsView.getHeight() + " topMargin:" + layoutParams.topMargin + " child height:" + textView.getHeight());
                layoutParams.topMargin = Math.round(Float.parseFloat(selectedTextMap.get("position").toString()) * ((float) textsView.getWidth()) / 1080.0f);
                textView.setLayoutParams(layoutParams);
                checkShorterArea(textView);
                textLayers.set(index, selectedTextMap);
                refreshAdapter(textsList);
            }
        }
    }

    /**
     * Remembers which text row the font list will act on and shows the list. A global layout
     * listener set in onCreate then scrolls to the list.
     */
    public void showFontPicker(int index) {
        colorsPicker.setVisibility(View.GONE);
        textsPicker.setVisibility(View.GONE);
        fontTargetIndex = index;
        refreshAdapter(fontsList);
        fontsList.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the bitmap as a PNG into the public DCIM Camera/Snapchat folder and registers it with
     * the media scanner so galleries list it.
     */
    public void saveBitmapToGallery(final Bitmap bitmap) {
        // Before Android Q, writing there needs the storage permission. On API 23 to 32 it is
        // requested with code 101 and the save stops, so the user has to trigger it again after
        // granting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.M && sdkVersion < Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        try {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/Snapchat";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            Calendar cal = Calendar.getInstance();
            long timeInMillis = cal.getTimeInMillis();
            // The current time in milliseconds makes each file name different, for example
            // Filter1700000000000.png.
            String filename = "Filter" + timeInMillis + ".png";
            File image = new File(file, filename);

            // The stream is closed by try-with-resources. On a write error the method returns
            // before scanning or showing a success toast.
            try (FileOutputStream fileOutputStream = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            } catch (Exception e) {
                AppLog.debug(logTag, "Save filter exception:" + e);
                e.printStackTrace();
                return;
            }

            // Scanning the new file with the image/png type makes it visible to gallery apps right
            // away.
            MediaScannerConnection.scanFile(SnapchatEditor.this, new String[]{image.getPath()}, new String[]{"image/png"}, null);
            helper.showSuccessToast("Has guardado el filtro", "You have saved the filter", "Você salvou o filtro", getBaseContext());
        } catch (Exception e) {
            AppLog.debug(logTag, "save filter not found:" + e);
        }
    }

    /**
     * Captures templateLayout as a bitmap scaled to 1080 x 2340. Before capturing it hides the
     * crop guides and resets their buttons, so the guides never appear in the output.
     */
    public Bitmap renderFilterBitmap() {
        topCropImageView.setVisibility(View.INVISIBLE);
        bottomCropImageView.setVisibility(View.INVISIBLE);
        topCropButton.setImageResource(R.drawable.invisible);
        topCropButton.setColorFilter(Color.argb(255, 199, 199, 199));
        bottomCropButton.setImageResource(R.drawable.invisible);
        bottomCropButton.setColorFilter(Color.argb(255, 199, 199, 199));
        // Enables the drawing cache just long enough to read it. It is disabled again after
        // scaling.
        templateLayout.setDrawingCacheEnabled(true);
        Bitmap b = templateLayout.getDrawingCache();
        try {
            b = Bitmap.createScaledBitmap(b, 1080, 2340, true);
        } catch (OutOfMemoryError e) {
            AppLog.debug(logTag, "filter data error:" + e);
            // If scaling to full size runs out of memory, it retries at 864 x 1872, which is 0.8
            // times each side.
            b = Bitmap.createScaledBitmap(b, 864, 1872, true);
        }
        templateLayout.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Sets the font at fontIndex in fontNames on the text chosen by showFontPicker, both in its
     * layer map and on its view. It then closes the font list.
     */
    public void applyFont(int fontIndex) {
        int textTag = Integer.parseInt(textLayers.get(fontTargetIndex).get("tag").toString());
        for (int x = 0; x < textsView.getChildCount(); x++) {
            TextView textView = (TextView) textsView.getChildAt(x);
            if (((Integer) textView.getTag()) == textTag) {
                HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(fontTargetIndex);
                selectedTextMap.put("font", fontNames.get(fontIndex));
                helper.applyFontWithFallback(textView, fontNames.get(fontIndex), SnapchatEditor.this);
                textLayers.set(fontTargetIndex, selectedTextMap);
                refreshAdapter(textsList);
                fontsList.setVisibility(View.GONE);
                unsavedChangesFlag = 1;
            }
        }
    }

    /**
     * Converts a color map with 0..1 components into an opaque ARGB int. Values above 1 are
     * clamped to 1, so 1.2 becomes 255 instead of overflowing past 255.
     */
    public int parseColor(HashMap<String, Object> colorMap) {
        float r = Float.parseFloat(Objects.requireNonNull(colorMap.get("red")).toString());
        float g = Float.parseFloat(Objects.requireNonNull(colorMap.get("green")).toString());
        float b = Float.parseFloat(Objects.requireNonNull(colorMap.get("blue")).toString());
        if (r > 1.0f) {
            r = 1.0f;
        }
        if (g > 1.0f) {
            g = 1.0f;
        }
        if (b > 1.0f) {
            b = 1.0f;
        }
        // Example: red 1.0, green 0.5, blue 0 gives components 255, round(127.5) = 128 and 0.
        return Color.argb(255, Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    /**
     * Warns when a view's top margin, or the gap below it, is at most 310/1080 of the container
     * width. On a 540 px wide container that threshold is 155 px.
     */
    public void checkShorterArea(View view) {
        RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (((float) cropParams.topMargin) <= (((float) textsView.getWidth()) * 310.0f) / 1080.0f || ((float) (textsView.getHeight() - cropParams.topMargin - view.getHeight())) <= (((float) textsView.getWidth()) * 310.0f) / 1080.0f) {
            helper.showWarningToast("El texto está situado muy cerca de la zona del recorte", "The text is very close to the crop area", "O texto está muito próximo à área do corte", getBaseContext());
        }
        unsavedChangesFlag = 1;
    }

    /**
     * Creates the adapter for the given list on first use and otherwise pushes the current data
     * into the existing one. The list is chosen by comparing against the three RecyclerView
     * fields.
     */
    public void refreshAdapter(RecyclerView rv) {
        if (rv.equals(colorsList)) {
            if (colorAdapter == null) {
                colorAdapter = new SnapchatColorAdapter(this, colorLayers);
                try {
                    colorsList.setAdapter(colorAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                colorAdapter.setItems(colorLayers);
            }
        } else if (rv.equals(textsList)) {
            if (textAdapter == null) {
                textAdapter = new TextEditorAdapter(this, textLayers);
                try {
                    textsList.setAdapter(textAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The text adapter is refreshed through replaceItems here, while addTextLayer uses
                // updateItems on the same adapter.
                textAdapter.replaceItems(textLayers);
            }
        } else if (rv.equals(fontsList)) {
            if (fontAdapter == null) {
                fontAdapter = new SnapchatFontAdapter(this, fontNames);
                try {
                    fontsList.setAdapter(fontAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                fontAdapter.setItems(fontNames);
            }
        }
    }

    /**
     * Works out the background color to show and save. It starts from white (1, 1, 1).
     */
    public HashMap<String, Object> getBackgroundColorMap() {
        HashMap<String, Object> backgroundMap = new HashMap<>();
        backgroundMap.put("red", 1);
        backgroundMap.put("green", 1);
        backgroundMap.put("blue", 1);
        // With no background in the filter map, the white default is returned unchanged.
        if (filterMap.get("background") != null) {
            HashMap<String, Object> filterMapBg = (HashMap) filterMap.get("background");
            // A stored background whose red component is exactly 1 or 0.9 counts as a light
            // default. Its color is then recomputed from the layers; any other background is
            // returned as stored.
            if (Float.parseFloat(Objects.requireNonNull(filterMapBg.get("red")).toString()) == 1 || Float.parseFloat(Objects.requireNonNull(filterMapBg.get("red")).toString()) == 0.9f) {
                Boolean colorChanged = false;
                for (int i = 0; i < colorLayers.size(); i++) {
                    // A layer counts as shown when its invisible flag is absent or false.
                    if ((colorLayers.get(i).get("invisible") != null && !Boolean.parseBoolean(colorLayers.get(i).get("invisible").toString())) || colorLayers.get(i).get("invisible") == null) {
                        HashMap<String, Object> layerColorMap = (HashMap) colorLayers.get(i).get("color");
                        // A shown color layer whose red, green and blue are all at least 0.98
                        // (near white) switches the background to light gray, so white artwork
                        // stays visible.
                        if (Float.parseFloat(Objects.requireNonNull(layerColorMap.get("red")).toString()) >= 0.98 && Float.parseFloat(Objects.requireNonNull(layerColorMap.get("green")).toString()) >= 0.98 && Float.parseFloat(Objects.requireNonNull(layerColorMap.get("blue")).toString()) >= 0.98) {
                            colorChanged = true;
                            break;
                        }
                    }
                }
                // Text layers are checked only if no color layer matched. The control row is
                // skipped because it has no color entry.
                if (!colorChanged) {
                    for (int i = 0; i < textLayers.size(); i++) {
                        if (((textLayers.get(i).get("invisible") != null && !Boolean.parseBoolean(textLayers.get(i).get("invisible").toString())) || textLayers.get(i).get("invisible") == null) && textLayers.get(i).get("color") != null) {
                            HashMap<String, Object> layerColorMap = (HashMap) textLayers.get(i).get("color");
                            if (Float.parseFloat(Objects.requireNonNull(layerColorMap.get("red")).toString()) >= 0.98 && Float.parseFloat(Objects.requireNonNull(layerColorMap.get("green")).toString()) >= 0.98 && Float.parseFloat(Objects.requireNonNull(layerColorMap.get("blue")).toString()) >= 0.98) {
                                colorChanged = true;
                                break;
                            }
                        }
                    }
                }
                // Example: a visible text colored 0.99, 0.99, 1.0 turns the background to 0.9,
                // 0.9, 0.9. With no near-white layer it stays 1, 1, 1.
                if (colorChanged) {
                    backgroundMap.put("red", 0.9);
                    backgroundMap.put("green", 0.9);
                    backgroundMap.put("blue", 0.9);
                }
            } else {
                backgroundMap = (HashMap) filterMap.get("background");
            }
        }
        return backgroundMap;
    }

    /**
     * Applies the color chosen in the given section's picker to the selected layer. Image layers
     * are reloaded and tinted, and text views are recolored directly; either way the background
     * preview is recomputed.
     */
    public void applyColor(String section) {
        if (section.equals("colors")) {
            // Picker channels in 0..255 are stored as 0..1 doubles. For example, 128 becomes about
            // 0.502.
            double inputRed = normalizeColorComponent(Color.red(colorsPickerView.getSelectedColor()));
            double inputGreen = normalizeColorComponent(Color.green(colorsPickerView.getSelectedColor()));
            double inputBlue = normalizeColorComponent(Color.blue(colorsPickerView.getSelectedColor()));
            int imageTag = Integer.parseInt(Objects.requireNonNull(colorLayers.get(selectedColorIndex).get("tag")).toString());
            RelativeLayout layer = topView;
            // Tags from 200 up belong to bottom layers, so the search switches from topView to
            // bottomView.
            if (imageTag >= 200) {
                layer = bottomView;
            }
            for (int x = 0; x < layer.getChildCount(); x++) {
                ImageView imageView = (ImageView) layer.getChildAt(x);
                // The index is copied now because the bitmap callback runs later, after
                // selectedColorIndex may have changed.
                int layerIndex = selectedColorIndex;
                if (((Integer) imageView.getTag()) == imageTag) {
                    HashMap<String, Object> colorMap = new HashMap<>();
                    colorMap.put("red", inputRed);
                    colorMap.put("green", inputGreen);
                    colorMap.put("blue", inputBlue);
                    HashMap<String, Object> selectedImageMap = (HashMap) colorLayers.get(selectedColorIndex);
                    // The recolored flag tells loadLayerImage to tint this layer again when the
                    // editor is rebuilt.
                    selectedImageMap.put("recolored", true);
                    selectedImageMap.put("color", colorMap);
                    colorLayers.set(selectedColorIndex, selectedImageMap);
                    String imageUrl;
                    // A non-empty image URL takes priority. Otherwise the Spanish, English or
                    // Portuguese URL is picked through helper.localize.
                    if (selectedImageMap.get("image") != null && Objects.requireNonNull(selectedImageMap.get("image")).toString().length() > 0) {
                        imageUrl = Objects.requireNonNull(selectedImageMap.get("image")).toString();
                    } else {
                        imageUrl = helper.localize(Objects.requireNonNull(selectedImageMap.get("imageEs")).toString(), Objects.requireNonNull(selectedImageMap.get("imageEn")).toString(), Objects.requireNonNull(selectedImageMap.get("imagePt")).toString(), getBaseContext());
                    }
                    Target target = new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            AppLog.debug(logTag, "bitmap onPrepare");
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            AppLog.debug(logTag, "bitmap failed:" + e);
                            if (pendingTargets != null) {
                                pendingTargets.remove(this);
                            }
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            AppLog.debug(logTag, "bitmap loaded");

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            int argb = Color.argb(
                                    255,
                                    Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("red")).toString()) * 255),
                                    Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("green")).toString()) * 255),
                                    Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("blue")).toString()) * 255)
                            );
                            // Copies the loaded bitmap minus its last column and row before
                            // tinting.
                            Bitmap sourceBitmap = Bitmap.createBitmap(
                                    bitmap,
                                    0,
                                    0,
                                    bitmap.getWidth() - 1,
                                    bitmap.getHeight() - 1
                            );
                            Paint paint = new Paint();
                            // With multiply 0 and add equal to the color, every pixel's RGB
                            // becomes the chosen color while alpha is kept, giving a flat
                            // silhouette. Layers flagged androidMultiply also multiply by the
                            // color, which keeps some shading.
                            LightingColorFilter filter = new LightingColorFilter(0, argb);
                            if (colorLayers.get(layerIndex).get("androidMultiply") != null && Boolean.parseBoolean(Objects.requireNonNull(colorLayers.get(layerIndex).get("androidMultiply")).toString())) {
                                filter = new LightingColorFilter(argb, argb);
                            }

                            paint.setColorFilter(filter);
                            imageView.setImageBitmap(sourceBitmap);
                            Canvas canvas = new Canvas(sourceBitmap);
                            canvas.drawBitmap(sourceBitmap, 0, 0, paint);
                            // The background preview is recomputed because a near-white layer
                            // color can switch it to gray.
                            HashMap<String, Object> backgroundMap = getBackgroundColorMap();
                            GradientDrawable gd = new GradientDrawable();
                            gd.setStroke(Math.round(density), Color.argb(255, 239, 239, 244));
                            gd.setColor(Color.argb(255, Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("red")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("green")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("blue")).toString()) * 255)));
                            backgroundColorView.setBackground(gd);
                            if (pendingTargets != null) {
                                pendingTargets.remove(this);
                            }

                        }
                    };
                    if (pendingTargets != null) {
                        pendingTargets.add(target);
                    }
                    // Picasso delivers the bitmap to the target asynchronously, so the view
                    // changes after this method has returned.
                    Picasso.get().load(imageUrl).into(target);
                    refreshAdapter(colorsList);
                    // Returns after the first matching view, which also skips the unsaved flag.
                    return;
                }
            }
        } else if (section.equals("texts")) {
            int textTag = Integer.parseInt(Objects.requireNonNull(textLayers.get(selectedTextIndex).get("tag")).toString());
            double inputRed = normalizeColorComponent(Color.red(textsPickerView.getSelectedColor()));
            double inputGreen = normalizeColorComponent(Color.green(textsPickerView.getSelectedColor()));
            double inputBlue = normalizeColorComponent(Color.blue(textsPickerView.getSelectedColor()));
            for (int x = 0; x < textsView.getChildCount(); x++) {
                TextView textView = (TextView) textsView.getChildAt(x);
                if (((Integer) textView.getTag()) == textTag) {
                    HashMap<String, Object> colorMap = new HashMap<>();
                    colorMap.put("red", inputRed);
                    colorMap.put("green", inputGreen);
                    colorMap.put("blue", inputBlue);
                    HashMap<String, Object> selectedTextMap = (HashMap<String, Object>) textLayers.get(selectedTextIndex);
                    selectedTextMap.put("recolored", true);
                    selectedTextMap.put("color", colorMap);
                    textLayers.set(selectedTextIndex, selectedTextMap);
                    // The text view takes the picker's int color directly, while the layer map
                    // keeps the normalized 0..1 form.
                    textView.setTextColor(textsPickerView.getSelectedColor());
                    refreshAdapter(textsList);
                    HashMap<String, Object> backgroundMap = getBackgroundColorMap();
                    GradientDrawable gd = new GradientDrawable();
                    gd.setStroke(Math.round(density), Color.argb(255, 239, 239, 244));
                    gd.setColor(Color.argb(255, Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("red")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("green")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("blue")).toString()) * 255)));
                    backgroundColorView.setBackground(gd);
                }
            }
        }
    }

    /**
     * Loads a layer's image into the given view through Picasso. If the layer is marked recolored,
     * it applies the same tint that applyColor uses.
     */
    public void loadLayerImage(Map<String, Object> layerMap, ImageView imageView) {
        String imageUrl;
        // The image URL is picked in the same way as in applyColor: a non-empty image entry first,
        // otherwise the localized variant.
        if (layerMap.get("image") != null && layerMap.get("image").toString().length() > 0) {
            imageUrl = layerMap.get("image").toString();
        } else {
            imageUrl = helper.localize(Objects.requireNonNull(layerMap.get("imageEs")).toString(), Objects.requireNonNull(layerMap.get("imageEn")).toString(), Objects.requireNonNull(layerMap.get("imagePt")).toString(), getBaseContext());
        }
        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                AppLog.debug(logTag, "bitmap onPrepare");
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLog.debug(logTag, "bitmap failed:" + e);
                if (pendingTargets != null) {
                    pendingTargets.remove(this);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                AppLog.debug(logTag, "bitmap loaded");
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                imageView.setImageDrawable(bitmapDrawable);
                if (layerMap.get("recolored") != null && Boolean.parseBoolean(Objects.requireNonNull(layerMap.get("recolored")).toString())) {
                    HashMap<String, Object> colorMap = (HashMap) layerMap.get("color");
                    int argb = Color.argb(255, Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("red")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("green")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("blue")).toString()) * 255));
                    Bitmap sourceBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.getWidth() - 1,
                            bitmap.getHeight() - 1
                    );
                    Paint paint = new Paint();
                    // A layer with androidMultiply set gets multiply and add both equal to the
                    // color; others get a flat fill.
                    LightingColorFilter filter = new LightingColorFilter(0, argb);
                    if (layerMap.get("androidMultiply") != null && Boolean.parseBoolean(Objects.requireNonNull(layerMap.get("androidMultiply")).toString())) {
                        filter = new LightingColorFilter(argb, argb);
                    }
                    paint.setColorFilter(filter);
                    imageView.setImageBitmap(sourceBitmap);
                    Canvas canvas = new Canvas(sourceBitmap);
                    canvas.drawBitmap(sourceBitmap, 0, 0, paint);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setStroke(Math.round(density), Color.argb(255, 239, 239, 244));
                    gd.setColor(Color.argb(255, Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("red")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("green")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(colorMap.get("blue")).toString()) * 255)));
                }
                if (pendingTargets != null) {
                    pendingTargets.remove(this);
                }

            }
        };
        if (pendingTargets != null) {
            pendingTargets.add(target);
        }
        Picasso.get().load(imageUrl).into(target);
    }

    /**
     * Shows the filter price in the guidelines text. It uses the filter map's price, a remote
     * config override keyed by purchaseId, and the local amount from the price document.
     */
    public void updatePriceLabel() {
        float price = Float.parseFloat(Objects.requireNonNull(filterMap.get("price")).toString());
        // The displayed form uses the default locale and may therefore use a comma.
        String priceWithCurrency = String.format("%.2f", price) + "$";
        // The lookup key always uses English formatting, so a price of 4.99 gives the key "4.99"
        // on any device locale.
        String refinedPrice = String.format(Locale.ENGLISH, "%.2f", price);
        // A positive remote config value under the purchaseId replaces the stored price for both
        // the display and the key.
        if (remoteConfig.getDouble(Objects.requireNonNull(filterMap.get("purchaseId")).toString()) > 0) {
            refinedPrice = String.format(Locale.ENGLISH, "%.2f", (float) remoteConfig.getDouble(Objects.requireNonNull(filterMap.get("purchaseId")).toString()));
            priceWithCurrency = refinedPrice + "$";
        }
        // When the price document has the key, the label shows its local amount followed by the
        // currency, for example "89.00" plus the currency entry. Otherwise the dollar form stays.
        if(prices != null && prices.size() > 0 && prices.get(refinedPrice) != null) {
            priceWithCurrency = Objects.requireNonNull(prices.get(refinedPrice)).toString() + Objects.requireNonNull(prices.get("currency")).toString();
        }
        guidelinesTitle.setText(helper.localize("El precio de este filtro es " + priceWithCurrency + " (tasa de Snapchat no incluida). Antes de comprarlo consulta las pautas de creación de filtros de Snapchat para asegurarte que estás cumpliendolas. De lo contrario el filtro puede ser rechazado por Snapchat.", "The price of this filter is " + priceWithCurrency + " (Snapchat fee is not included). Before purchasing, please refer to Filter Submission Guidelines to make sure that you follow them, otherwise the filter may be rejected by Snapchat when submitting.", "O preço deste filtro é " + priceWithCurrency + " (a taxa do Snapchat não está incluída). Antes de comprar, por favor, consulte as diretrizes do Snapchat para filtros para ter certeza de que você as segue, caso contrário o filtro poderá ser rejeitado pelo Snapchat ao submetê-lo.", getBaseContext()));
    }

    /**
     * Rebuilds all layer views and lists from filterMap. It must run after topView has a width,
     * since sizes and positions are scaled by it; onCreate calls it from the first global layout.
     */
    public void populateEditor() {
        colorLayers = new ArrayList<>();
        textLayers = new ArrayList<>();
        // The names here are what SnapchatFontAdapter lists and what applyFont stores in a layer's
        // font field.
        fontNames = Arrays.asList("sidaghis", "marseline-regular", "mengano-regular", "arabella", "allura", "mothica-bold", "cupcakia", "milkshake", "alex brush", "rumburak", "library3am", "sk-modernist-bold", "amazonas", "typolino-bold", "comfortaa-bold", "regular", "demi", "bold");
        // All three containers are cleared first, so a repeated call does not leave duplicate
        // views.
        topView.removeAllViews();
        bottomView.removeAllViews();
        textsView.removeAllViews();
        List<Map<String, Object>> topArray = (List<Map<String, Object>>) filterMap.get("top");
        for (int x = 0; x < topArray.size(); x++) {
            ImageView imageView = new ImageView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            loadLayerImage(topArray.get(x), imageView);
            // Top image views get tags 100, 101 and so on by list position, matching the tag
            // stored in the layer map below.
            imageView.setTag(x + 100);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            topView.addView(imageView);
            // An invisible flag of true hides the view but keeps its space, so layout positions do
            // not shift.
            if (topArray.get(x).get("invisible") != null && Boolean.parseBoolean(topArray.get(x).get("invisible").toString())) {
                imageView.setVisibility(View.INVISIBLE);
            }
            // Only layers with a color entry become editable color layers, and the map object is
            // shared, so its added tag and section also end up in filterMap.
            if (topArray.get(x).get("color") != null) {
                HashMap<String, Object> selectedTopMap = (HashMap) topArray.get(x);
                selectedTopMap.put("tag", x + 100);
                selectedTopMap.put("section", "top");
                colorLayers.add(selectedTopMap);
            }
        }
        List<Map<String, Object>> bottomArray = (List<Map<String, Object>>) filterMap.get("bottom");
        for (int x = 0; x < bottomArray.size(); x++) {
            ImageView imageView = new ImageView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            loadLayerImage(bottomArray.get(x), imageView);
            imageView.setTag(x + 200);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bottomView.addView(imageView);
            if (bottomArray.get(x).get("invisible") != null && Boolean.parseBoolean(bottomArray.get(x).get("invisible").toString())) {
                imageView.setVisibility(View.INVISIBLE);
            }
            if (bottomArray.get(x).get("color") != null) {
                HashMap<String, Object> selectedBottomMap = (HashMap) bottomArray.get(x);
                selectedBottomMap.put("tag", x + 200);
                selectedBottomMap.put("section", "bottom");
                colorLayers.add(selectedBottomMap);
            }
        }
        // textLayers becomes the filter map's own texts list, so every later change to it also
        // changes filterMap.
        textLayers = (ArrayList<Map<String, Object>>) filterMap.get("texts");
        for (int x = 0; x < textLayers.size(); x++) {
            AppCompatTextView textView = new AppCompatTextView(getApplicationContext());
            textView.setMaxLines(2);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(parseColor((HashMap<String, Object>) textLayers.get(x).get("color")));
            // Non-empty text is shown as is, except "[empty]", which shows blank. Missing or empty
            // text falls back to the localized textEs, textEn and textPt entries.
            if (textLayers.get(x).get("text") != null && textLayers.get(x).get("text").toString().length() > 0) {
                if (textLayers.get(x).get("text").toString().equals("[empty]")) {
                    textView.setText("");
                } else {
                    textView.setText(textLayers.get(x).get("text").toString());
                }
            } else {
                textView.setText(helper.localize(Objects.requireNonNull(textLayers.get(x).get("textEs")).toString(), Objects.requireNonNull(textLayers.get(x).get("textEn")).toString(), Objects.requireNonNull(textLayers.get(x).get("textPt")).toString(), getBaseContext()));
            }
            helper.applyFontWithFallback(textView, Objects.requireNonNull(textLayers.get(x).get("font")).toString(), this);
            // The size conversion matches addTextLayer: stored fontSize times width divided by
            // density and by 1080.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textLayers.get(x).get("fontSize").toString()) * topView.getWidth() / density / 1080);
            textView.setIncludeFontPadding(false);
            textView.setAutoSizeTextTypeUniformWithConfiguration(5, 300, 1, TypedValue.COMPLEX_UNIT_SP);
            textView.setTag(x + 300);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart(10);
            layoutParams.setMarginEnd(10);
            layoutParams.topMargin = Math.round(Float.parseFloat(textLayers.get(x).get("position").toString()) * topView.getWidth() / 1080f);
            textView.setLayoutParams(layoutParams);
            textsView.addView(textView);
            if (textLayers.get(x).get("invisible") != null && Boolean.parseBoolean(textLayers.get(x).get("invisible").toString())) {
                textView.setVisibility(View.INVISIBLE);
            }
            HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(x);
            // Tags 300 and up follow list order, so the view and its layer share a tag.
            selectedTextMap.put("tag", x + 300);
            textLayers.set(x, selectedTextMap);
        }
        // The control row is placed at index 0 in both branches, in front of the real texts, which
        // is why text indexes start at 1.
        HashMap<String, Object> controlsItemMap = new HashMap<>();
        controlsItemMap.put("text", "[add]");
        if (textLayers.size() > 0) {
            textLayers.add(0, controlsItemMap);
        } else {
            textLayers.add(controlsItemMap);
        }
        // The colors adapter is created only when a colored layer exists. The texts list always
        // has at least the control row.
        if (colorLayers.size() > 0) {
            refreshAdapter(colorsList);
        }
        if (textLayers.size() > 0) {
            refreshAdapter(textsList);
            refreshAdapter(fontsList);
        }
        // The preview background uses the stored background, or white, with a light gray border
        // one density unit wide.
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(Math.round(density), Color.argb(255, 239, 239, 244));
        if (filterMap.get("background") != null) {
            HashMap<String, Object> backgroundMap = (HashMap) filterMap.get("background");
            gd.setColor(Color.argb(255, Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("red")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("green")).toString()) * 255), Math.round(Float.parseFloat(Objects.requireNonNull(backgroundMap.get("blue")).toString()) * 255)));
        } else {
            gd.setColor(Color.argb(255, 255, 255, 255));
        }
        backgroundColorView.setBackground(gd);
        // The price label depends on filterMap, so it is refreshed here as well as by the price
        // listener.
        updatePriceLabel();
    }

    /**
     * Looks up every view, sets fonts, button colors and localized labels, and attaches all click
     * and layout listeners. onCreate calls it before anything that touches these fields.
     */
    public void bindViews() {
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unsaved edits send the user to the exit dialog instead of closing.
                if (unsavedChangesFlag == 1) {
                    helper.showExitDialog(SnapchatEditor.this);
                    return;
                }
                finish();
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
            }
        });
        scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
        topCropButton = (ImageButton) findViewById(R.id.topCropButton);
        backgroundButton = (ImageButton) findViewById(R.id.backgroundButton);
        bottomCropButton = (ImageButton) findViewById(R.id.bottomCropButton);
        backgroundColorView = (RelativeLayout) findViewById(R.id.backgroundColorView);
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        templateLayout = (RelativeLayout) findViewById(R.id.templateLayout);
        topView = (RelativeLayout) findViewById(R.id.topView);
        bottomView = (RelativeLayout) findViewById(R.id.bottomView);
        textsView = (RelativeLayout) findViewById(R.id.textsView);
        topCropImageView = (ImageView) findViewById(R.id.topCropImageView);
        bottomCropImageView = (ImageView) findViewById(R.id.bottomCropImageView);
        colorsTitle = (TextView) findViewById(R.id.colorsTitle);
        colorsList = (RecyclerView) findViewById(R.id.listViewColors);
        colorsPicker = (LinearLayout) findViewById(R.id.colorsColorPicker);
        colorsSetButton = (Button) findViewById(R.id.colorsSetColorButton);
        colorsPickerView = (ColorPickerView) findViewById(R.id.colorsColorPickerView);
        colorsSlider = (LightnessSlider) findViewById(R.id.colorsColorSlider);
        textsTitle = (TextView) findViewById(R.id.textsTitle);
        textsList = (RecyclerView) findViewById(R.id.listViewTexts);
        fontsList = (RecyclerView) findViewById(R.id.listViewFonts);
        textsPicker = (LinearLayout) findViewById(R.id.textsColorPicker);
        textsSetButton = (Button) findViewById(R.id.textsSetColorButton);
        textsPickerView = (ColorPickerView) findViewById(R.id.textsColorPickerView);
        textsSlider = (LightnessSlider) findViewById(R.id.textsColorSlider);
        submitTitle = (TextView) findViewById(R.id.submitTitle);
        submitLabel = (TextView) findViewById(R.id.submitLabel);
        previewButton = (Button) findViewById(R.id.previewButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveProgressBar = (ProgressBar) findViewById(R.id.savePB);
        purchaseTitle = (TextView) findViewById(R.id.purchaseTitle);
        purchaseButton = (Button) findViewById(R.id.purchaseButton);
        purchaseProgressBar = (ProgressBar) findViewById(R.id.purchasePB);
        submitButton = (Button) findViewById(R.id.submitButton);
        guidelinesTitle = (TextView) findViewById(R.id.guidelinesTitle);
        guidelinesButton = (Button) findViewById(R.id.guidelinesButton);
        cropAreaTitle = (TextView) findViewById(R.id.cropAreaTitle);

        // The font names passed here are those listed in populateEditor.
        helper.applyFont(colorsTitle, "demi", getBaseContext());
        helper.applyFont(colorsSetButton, "bold", getBaseContext());
        helper.applyFont(textsTitle, "demi", getBaseContext());
        helper.applyFont(textsSetButton, "bold", getBaseContext());
        helper.applyFont(submitTitle, "demi", getBaseContext());
        helper.applyFont(submitLabel, "regular", getBaseContext());
        helper.applyFont(previewButton, "bold", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        helper.applyFont(purchaseTitle, "regular", getBaseContext());
        helper.applyFont(purchaseButton, "bold", getBaseContext());
        helper.applyFont(submitButton, "bold", getBaseContext());
        helper.applyFont(guidelinesTitle, "regular", getBaseContext());
        helper.applyFont(guidelinesButton, "bold", getBaseContext());
        helper.applyFont(cropAreaTitle, "regular", getBaseContext());

        helper.styleButtonWithColor(previewButton, 76, 218, 100);
        helper.styleButtonWithColor(saveButton, 76, 218, 100);
        helper.styleButtonWithColor(purchaseButton, 76, 218, 100);
        helper.styleButtonWithColor(submitButton, 76, 218, 100);

        colorsTitle.setText(helper.localize("Cambia los colores", "Change the colors", "Mude as cores", getBaseContext()));
        textsTitle.setText(helper.localize("Escribe los textos", "Specify the texts", "Digite os textos", getBaseContext()));
        submitTitle.setText(helper.localize("Publica el filtro", "Submit the filter", "Submeta o filtro", getBaseContext()));
        submitLabel.setText(helper.localize("Puedes guardar el filtro para seguir editándolo luego", "You can save the filter to continue editing it later", "Você pode salvar o filtro para continuar editando-o mais tarde", getBaseContext()));
        previewButton.setText(helper.localize("VER", "PREVIEW", "VISUALIZAR", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        purchaseTitle.setText(helper.localize("Para publicar este filtro en Snapchat hay que comprarlo. Así su imagen se guardará en el móvil y podrás subirla a Snapchat.", "To submit your filter you have to purchase it, then its image will be saved to the phone and you can upload it to Snapchat.", "Para submeter o seu filtro você tem que comprá-lo, e depois sua imagem será salva no telefone e você pode carregá-la no Snapchat.", getBaseContext()));
        purchaseButton.setText(helper.localize("COMPRAR", "PURCHASE", "COMPRAR", getBaseContext()));
        submitButton.setText(helper.localize("PUBLICAR", "SUBMIT", "SUBMETER", getBaseContext()));
        guidelinesButton.setText(helper.localize("Pautas de creación de Filtros", "Filter Submission Guidelines", "Diretrizes de Envio de Filtros", getBaseContext()));
        cropAreaTitle.setText(helper.localize("*Este campo puede recortarse en algunos dispositivos. Evita colocar allí textos importantes", "*This area may be cropped on shorter devices. Try not to place important text in it.", "*Esta área pode ser cortada em dispositivos mais curtos. Tente não colocar nenhum texto importante nela.", getBaseContext()));
        colorsSetButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        textsSetButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));

        // Each eye button toggles its overlay between visible and invisible and swaps its icon:
        // black when shown, light gray when hidden. The two crop guides mark the area that may be
        // cropped.
        topCropButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (topCropImageView.getVisibility() == View.VISIBLE) {
                    topCropImageView.setVisibility(View.INVISIBLE);
                    topCropButton.setImageResource(R.drawable.invisible);
                    topCropButton.setColorFilter(Color.argb(255, 199, 199, 199));
                } else {
                    topCropImageView.setVisibility(View.VISIBLE);
                    topCropButton.setImageResource(R.drawable.visible);
                    topCropButton.setColorFilter(Color.argb(255, 0, 0, 0));
                }
            }
        });
        bottomCropButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bottomCropImageView.getVisibility() == View.VISIBLE) {
                    bottomCropImageView.setVisibility(View.INVISIBLE);
                    bottomCropButton.setImageResource(R.drawable.invisible);
                    bottomCropButton.setColorFilter(Color.argb(255, 199, 199, 199));
                } else {
                    bottomCropImageView.setVisibility(View.VISIBLE);
                    bottomCropButton.setImageResource(R.drawable.visible);
                    bottomCropButton.setColorFilter(Color.argb(255, 0, 0, 0));
                }
            }
        });
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (backgroundImageView.getVisibility() == View.VISIBLE) {
                    backgroundImageView.setVisibility(View.INVISIBLE);
                    backgroundButton.setImageResource(R.drawable.invisible);
                    backgroundButton.setColorFilter(Color.argb(255, 199, 199, 199));
                } else {
                    backgroundImageView.setVisibility(View.VISIBLE);
                    backgroundButton.setImageResource(R.drawable.visible);
                    backgroundButton.setColorFilter(Color.argb(255, 0, 0, 0));
                }
            }
        });
        colorsSetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColor("colors");
            }
        });
        // While the text color picker is visible, each layout pass scrolls so the picker's top,
        // offset by its grandparent's top, comes into view.
        textsPicker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (textsPicker.getVisibility() == View.VISIBLE) {
                    View container = (View) textsPicker.getParent().getParent();
                    int scrollToY = container.getTop() + textsPicker.getTop();
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollToY);
                }
            }
        });
        textsSetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyColor("texts");
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The preview screen needs camera permission. Without it, permission is requested
                // with code 102, and onRequestPermissionsResult handles a denial.
                if (ContextCompat.checkSelfPermission(SnapchatEditor.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(SnapchatEditor.this, FilterPreview.class);
                    topCropImageView.setVisibility(View.INVISIBLE);
                    bottomCropImageView.setVisibility(View.INVISIBLE);
                    topCropButton.setImageResource(R.drawable.invisible);
                    topCropButton.setColorFilter(Color.argb(255, 199, 199, 199));
                    bottomCropButton.setImageResource(R.drawable.invisible);
                    bottomCropButton.setColorFilter(Color.argb(255, 199, 199, 199));
                    // The crop guides are hidden first, so the PNG passed to the preview contains
                    // only the filter. This capture is not rescaled, unlike renderFilterBitmap.
                    templateLayout.setDrawingCacheEnabled(true);
                    Bitmap filterBitmap = templateLayout.getDrawingCache();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    filterBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageByteArray = stream.toByteArray();
                    // The whole PNG travels as a byte array in the intent extras under
                    // filterImageArray.
                    i.putExtra("filterImageArray", imageByteArray);
                    startActivity(i);
                    templateLayout.setDrawingCacheEnabled(false);
                } else {
                    ActivityCompat.requestPermissions(SnapchatEditor.this, new String[]{android.Manifest.permission.CAMERA}, 102);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Saving shows a loading dialog and a button spinner. Every exit path below
                // dismisses both.
                progressDialog = new Dialog(SnapchatEditor.this);
                helper.showLoadingDialog("Guardando el filtro", "Saving the filter", "Salvando o filtro", progressDialog, getBaseContext());
                helper.startLoading(saveButton, saveProgressBar, 76, 218, 100);

                //storage references
                String timestamp = "/events/event" + eventNumber + "/snapchat/saved/" + Calendar.getInstance().getTimeInMillis();
                // Uploads go under the event's snapchat/saved folder, named by the current time in
                // milliseconds.
                StorageReference imageRef = storageReference.child(timestamp);

                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                // The PNG is written to a fixed private file, imageDir/profile.png, which is
                // overwritten on each save and then uploaded from disk.
                File mypath = new File(directory, "profile.png");

                FileOutputStream fos = null;
                boolean saved = false;
                try {
                    fos = new FileOutputStream(mypath);
                    Bitmap filterBitmap = renderFilterBitmap();
                    // saved stays false if opening, rendering or compressing throws.
                    saved = filterBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed close also counts as a failed save.
                        saved = false;
                    }
                }
                // Without a complete local file, the save ends here with an error toast and never
                // starts an upload.
                if (!saved) {
                    progressDialog.dismiss();
                    helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                    helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", getBaseContext());
                    return;
                }
                StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                metadataBuilder.setContentType("image/png");
                StorageMetadata metadata = metadataBuilder.build();
                UploadTask uploadTask = imageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata);
                // A failed upload is rethrown so the completion listener sees the failure. A
                // successful one chains into fetching the download URL.
                uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        return imageRef.getDownloadUrl();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if (task.isSuccessful()) {
                            //push document data to firestore
                            ArrayList<Map<String, Object>> filterTopList = new ArrayList<>();
                            ArrayList<Map<String, Object>> filterBottomList = new ArrayList<>();
                            // Top and bottom lists are rebuilt from colorLayers by each layer's
                            // section field.
                            for (int i = 0; i < colorLayers.size(); i++) {
                                if (colorLayers.get(i).get("section").toString().equals("top")) {
                                    filterTopList.add(colorLayers.get(i));
                                } else {
                                    filterBottomList.add(colorLayers.get(i));
                                }
                            }
                            ArrayList<Map<String, Object>> filterTextsList = new ArrayList<>();
                            AppLog.debug(logTag, "textsList:" + textLayers);
                            for (int i = 0; i < textLayers.size(); i++) {
                                AppLog.debug(logTag, "textsList i:" + textLayers.get(i));
                                // The "[add]" control row is dropped, and texts without a text key
                                // are kept.
                                if (textLayers.get(i).get("text") == null || !Objects.requireNonNull(textLayers.get(i).get("text")).toString().equals("[add]")) {
                                    filterTextsList.add(textLayers.get(i));
                                }
                            }
                            HashMap<String, Object> backgroundMap = getBackgroundColorMap();
                            // An empty filterId means this filter has never been saved, so a new
                            // document is added. Otherwise the existing document is updated in
                            // place.
                            if (filterId.length() > 0) {
                                // The old image URL is read before the update, because the success
                                // callback replaces filterMap's image with the new URL.
                                String oldFilterImage = Objects.requireNonNull(filterMap.get("image")).toString();
                                String stringUri = task.getResult().toString();
                                // update takes alternating field names and values. The date field
                                // gets the server time.
                                firestore.collection("events").document("event" + eventNumber).collection("snapchat").document(filterId).update("texts", filterTextsList, "top", filterTopList, "bottom", filterBottomList, "saved", true, "background", backgroundMap, "image", task.getResult().toString(), "date", FieldValue.serverTimestamp()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void documentReference) {
                                        filterMap.put("image", stringUri);
                                        progressDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showSuccessToast("Has guardado el filtro", "You have saved the filter", "Você salvou o filtro", getBaseContext());
                                        unsavedChangesFlag = 0;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        progressDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                                //delete old un-purchased filter image
                                if (!oldFilterImage.contains("purchased")) {
                                    // After a re-save, the previous image is deleted from storage
                                    // unless its URL contains "purchased". Images from
                                    // savePurchasedFilter, whose path has that segment, are kept.
                                    storage.getReferenceFromUrl(oldFilterImage).delete().addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            AppLog.debug(logTag, "filter image deleting error:" + exception);
                                        }
                                    });
                                }
                            } else {
                                Map<String, Object> data = new HashMap<>();
                                data.put("texts", filterTextsList);
                                data.put("top", filterTopList);
                                data.put("bottom", filterBottomList);
                                data.put("price", filterMap.get("price"));
                                data.put("purchaseId", filterMap.get("purchaseId"));
                                data.put("saved", true);
                                data.put("background", backgroundMap);
                                data.put("image", task.getResult().toString());
                                data.put("date", FieldValue.serverTimestamp());
                                firestore.collection("events").document("event" + eventNumber).collection("snapchat").add(data).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        progressDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showSuccessToast("Has guardado el filtro", "You have saved the filter", "Você salvou o filtro", getBaseContext());
                                        // Keeping the new document id makes the next save update
                                        // this document instead of adding another.
                                        filterId = documentReference.getId();
                                        filterMap.put("image", task.getResult().toString());
                                        unsavedChangesFlag = 0;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        progressDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                                        helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                            }
                        } else {
                            progressDialog.dismiss();
                            helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                            helper.showErrorToast("Error al guardar el filtro", "Error while saving the filter", "Erro ao salvar o filtro", getBaseContext());
                            AppLog.error(logTag, "Error updating document", task.getException());
                        }
                    }
                });
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storage permission is requested with code 101 on API 23 to 32 when it is
                // missing, and also whenever the SDK is Q or newer, ending the click. Otherwise
                // the confirmation dialog opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(SnapchatEditor.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    int sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion >= 23 && sdkVersion < 33) {
                        ActivityCompat.requestPermissions(SnapchatEditor.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        return;
                    }
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(SnapchatEditor.this, R.style.AlertDialogCustom));
                builder.setTitle(helper.localize("Comprar", "Purchase", "Comprar", getBaseContext()));
                builder.setMessage(helper.localize("Asegúrate que tu filtro cumple las pautas de creación de Filtros antes de comprarlo. De lo contrario puede ser rechazado por Snapchat.\n\nPor ejemplo, está prohibido poner los nombres completos y cualquier otra información personal.", "Make sure your filter meets the Filter Submission Guidelines before purchasing it, otherwise it can be rejected by Snapchat.\n\nFor example, it is forbidden to specify full names or any other personal information in filters.", "Antes de comprar o filtro verifique se ele atende às diretrizes do Snapchat, caso contrário, ele pode ser rejeitado pelo Snapchat.\n\nPor exemplo, não é permitido mencionar nomes completos ou outras informações pessoais nos filtros.", getBaseContext()));
                // The dialog can only be closed with its buttons. "Guidelines" opens the
                // guidelines page, and "Purchase" starts billing.
                builder.setCancelable(false);

                builder.setNeutralButton(helper.localize("Pautas", "Guidelines", "Diretrizes", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openGuidelines();
                    }
                });
                builder.setPositiveButton(helper.localize("Comprar", "Purchase", "Comprar", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both retry counters are reset, so each purchase attempt gets its full
                        // retry budget.
                        purchaseRetries = 0;
                        connectRetries = 0;
                        helper.startLoading(purchaseButton, purchaseProgressBar, 76, 218, 100);
                        analytics.logEvent("purchaseFilterStart");
                        startPurchase();
                    }
                });

                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(SnapchatEditor.this, R.style.AlertDialogCustom));
                builder.setTitle(helper.localize("Publicar filtro", "Submit filter", "Submeter filtro", getBaseContext()));
                builder.setMessage(helper.localize("Para publicar un filtro comprado usa la página web de Snapchat y no la app. Es más fácil hacerlo desde un ordenador o bien, puedes copiar el enlace de la web y abrirlo desde tu móvil.", "To submit the purchased filter, use the Snapchat site, not its application. It will be more convenient to do this from a computer. You can copy the link to the site or open it from your phone.", "Para submeter o filtro comprado, use o site do Snapchat, e não o próprio aplicativo. Será mais conveniente fazer isso através de um computador. Você pode copiar o link para o site ou abri-lo no seu telefone.", getBaseContext()));

                // The same upload link is used for all three languages.
                final String link = helper.localize("https://create.snapchat.com/org/guest/purchase/filter/upload-asset", "https://create.snapchat.com/org/guest/purchase/filter/upload-asset", "https://create.snapchat.com/org/guest/purchase/filter/upload-asset", getBaseContext());
                builder.setCancelable(false);
                builder.setNeutralButton(helper.localize("Copiar enlace", "Copy link", "Copiar link", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "Copy link" sends the link as plain text through the system share sheet.
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");

                        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

                        startActivity(shareIntent);
                    }
                });
                builder.setPositiveButton(helper.localize("Abrir", "Open", "Abrir", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent webIntent = new Intent(SnapchatEditor.this, WebController.class);
                        webIntent.putExtra("url", link);
                        startActivity(webIntent);
                    }
                });

                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        guidelinesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openGuidelines();
            }
        });
    }

    /**
     * Flips a layer's invisible flag and matching view visibility. The layer is found by tag in
     * topView, bottomView or textsView, depending on the section and tag.
     */
    public void toggleVisibility(int index, String section) {
        if (section.equals("colors")) {
            int imageTag = Integer.parseInt(Objects.requireNonNull(colorLayers.get(index).get("tag")).toString());
            RelativeLayout layer = topView;
            if (imageTag >= 200) {
                layer = bottomView;
            }
            for (int x = 0; x < layer.getChildCount(); x++) {
                View imageView = layer.getChildAt(x);
                if (((Integer) imageView.getTag()) == imageTag) {
                    HashMap<String, Object> selectedImageMap = (HashMap) colorLayers.get(index);
                    // A missing flag counts as visible, so the first toggle hides the layer.
                    if (selectedImageMap.get("invisible") != null && Boolean.parseBoolean(selectedImageMap.get("invisible").toString())) {
                        selectedImageMap.put("invisible", false);
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        selectedImageMap.put("invisible", true);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    colorLayers.set(index, selectedImageMap);
                    refreshAdapter(colorsList);
                }
            }
        } else if (section.equals("texts")) {
            int textTag = Integer.parseInt(Objects.requireNonNull(textLayers.get(index).get("tag")).toString());
            for (int x = 0; x < textsView.getChildCount(); x++) {
                View textView = textsView.getChildAt(x);
                if (((Integer) textView.getTag()) == textTag) {
                    HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(index);
                    if (selectedTextMap.get("invisible") != null && Boolean.parseBoolean(selectedTextMap.get("invisible").toString())) {
                        selectedTextMap.put("invisible", false);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        selectedTextMap.put("invisible", true);
                        textView.setVisibility(View.INVISIBLE);
                    }
                    textLayers.set(index, selectedTextMap);
                    refreshAdapter(textsList);
                }
            }
        }
        unsavedChangesFlag = 1;
    }

    /**
     * Sets a text layer's content unless it looks like contact data, in which case it shows a
     * warning and changes nothing.
     */
    public void editTextContent(int index, String content) {
        Pattern urlPattern = Patterns.EMAIL_ADDRESS;
        Pattern telPattern = Patterns.PHONE;
        // The email and phone patterns must match the whole string. Any "#" or "@" anywhere is
        // rejected, so "hi@x" is rejected by the second rule.
        if (urlPattern.matcher(content).matches() || telPattern.matcher(content).matches() || content.contains("#") || content.contains("@")) {
            helper.showWarningToast("Enlaces, hashtags y números de teléfono están prohibidos. Consulta las pautas de creación de Filtros.", "Links, hashtags and phone numbers are prohibited, read the Filter Submission Guidelines", "Links, hashtags e números de telefone são proibidos, leia as diretrizes do Snapchat", getBaseContext());
        } else {
            int textTag = Integer.parseInt(textLayers.get(index).get("tag").toString());
            for (int x = 0; x < textsView.getChildCount(); x++) {
                TextView textView = (TextView) textsView.getChildAt(x);
                if (((Integer) textView.getTag()) == textTag) {
                    HashMap<String, Object> selectedTextMap = (HashMap) textLayers.get(index);
                    selectedTextMap.put("text", content);
                    // Cleared text is stored as the "[empty]" sentinel, while the view shows an
                    // empty string.
                    if (content.length() == 0) {
                        selectedTextMap.put("text", "[empty]");
                    }
                    textView.setText(content);
                    checkShorterArea(textView);
                    textLayers.set(index, selectedTextMap);
                    refreshAdapter(textsList);
                }
            }
        }
    }

    /**
     * Startup order matters. Views are bound first, then services and billing, then filterMap is
     * read before the price listener, which calls updatePriceLabel, is registered. populateEditor
     * waits for topView's layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapchat_editor);

        bindViews();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        mFunctions = FirebaseFunctions.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // The billing handler drives the purchase flow. A completed purchase is consumed, and its
        // success renders the template and uploads it as purchased.
        billingClient = new BillingProcessor(this, helper.getAppKey(), helper.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                billingClient.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        savePurchasedFilter(renderFilterBitmap());
                        analytics.logEvent("purchaseFilterCompleted");
                    }

                    @Override
                    public void onPurchasesError() {
                    }
                });
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // A billing error clears any loading dialog and the purchase spinner. A toast
                // appears only when an exception is supplied.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                helper.finishLoading(purchaseButton, purchaseProgressBar, 76, 218, 100);
                if (error != null) {
                    helper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), getBaseContext());
                }
                analytics.logEvent("purchaseFilterFailed");
            }

            @Override
            public void onBillingInitialized() {
                AppLog.debug(logTag, "onBillingInitialized: ");
                // Once billing is ready, details for this fixed product are fetched, and the first
                // entry's currency is stored in preferences as priceLocale.
                billingClient.getPurchaseListingDetailsAsync("quinceanera.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                        SkuDetails sku = skuDetailsList.get(0);
                        if (sku != null) {
                            AppLog.debug(logTag, "sku: " + sku.currency);
                            preferences.edit().putString("priceLocale", sku.currency).apply();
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
        });

        // The event number is part of every storage path and Firestore document path used here.
        eventNumber = preferences.getString("eventNumber", "");

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // density is read from the resources, while screenWidth comes from the default display's
        // metrics.
        density = getResources().getDisplayMetrics().density;
        screenWidth = displayMetrics.widthPixels;

        helper.getStringSetting("supportEmail", getBaseContext());
        // priceLocale is read only here, so a currency that the billing callback stores later is
        // used only when the activity is next created.
        priceLocale = preferences.getString("priceLocale", "");
        String backgroundImage = helper.getStringSetting("main", getBaseContext());
        // pendingTargets is passed along, presumably so the background image load is also kept
        // alive.
        helper.loadImageWithFallback(backgroundImage, "background", backgroundImageView, pendingTargets, true, getBaseContext());

        colorsList.setHasFixedSize(true);
        colorsList.setVerticalScrollBarEnabled(false);
        colorsList.setLayoutManager(colorsLayoutManager);
        textsList.setHasFixedSize(true);
        textsList.setVerticalScrollBarEnabled(false);
        textsList.setLayoutManager(textsLayoutManager);
        fontsList.setHasFixedSize(true);
        fontsList.setVerticalScrollBarEnabled(false);
        fontsList.setLayoutManager(fontsLayoutManager);

        // While the font list is visible, each layout pass scrolls it into view, the same way as
        // the text color picker.
        fontsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fontsList.getVisibility() == View.VISIBLE) {
                    View container = (View) fontsList.getParent().getParent();
                    int scrollToY = container.getTop() + fontsList.getTop();
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scrollToY);
                }
            }
        });

        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // filterMap must be assigned before the price listener and populateEditor, since both read
        // it.
        filterMap = (HashMap<String, Object>) getIntent().getSerializableExtra("filterMap");
        filterId = getIntent().getStringExtra("idString");
        if (filterId == null) {
            filterId = "";
        }

        // The listener removes itself first, so populateEditor runs only once, at topView's first
        // layout, when its width is known.
        topView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                topView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                populateEditor();
            }
        });

        // Watches every price document and keeps the one whose iso matches priceLocale. The label
        // is refreshed on each change.
        pricesListener = firestore.collection("purchase").document("settings").collection("prices").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                // prices is reset on every event, so a failed snapshot or no matching document
                // leaves it empty, and the dollar price is shown.
                prices = new HashMap<>();
                if (e != null) {
                    AppLog.error(logTag, "Listen failed purchase prices:", e);
                } else {
                    for (QueryDocumentSnapshot document : value) {
                        if(document.get("iso") != null && document.get("iso").toString().equals(priceLocale)) {
                            prices = document.getData();
                        }
                    }
                    updatePriceLabel();
                }
            }
        });

        analytics = AppEventsLogger.newLogger(SnapchatEditor.this);
        analytics.logEvent("enteredFilterEditor");

        helper.hideSystemUi(getWindow());
    }

    /**
     * Removes the Firestore listener and releases the billing client before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (pricesListener != null) {
            pricesListener.remove();
        }
        if (billingClient != null) {
            billingClient.release();
        }
        super.onDestroy();
    }

    /**
     * Code 101 is the storage permission request and 102 the camera request. On denial of either,
     * a dialog offers to open this app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // An empty results array, which can happen when the request is cancelled, is
                // treated as a denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    builder.setTitle(helper.localize("No hay acceso a Fotos", "No access to Photos", "Sem acesso a Fotos", getBaseContext()));
                    builder.setMessage(helper.localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", getBaseContext()));
                    builder.setCancelable(false);
                    builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case 102:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    builder.setTitle(helper.localize("No hay acceso a Cámara", "No access to Camera", "Sem acesso à Câmera", getBaseContext()));
                    builder.setMessage(helper.localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", getBaseContext()));
                    builder.setCancelable(false);
                    builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }
    }

    /**
     * Calls the addFeature cloud function with the purchase id, a rounded price, the event number
     * and a download marker. The result is only logged.
     */
    public void callAddFeature() {
        Map<String, Object> data = new HashMap();
        data.put("purchaseId", Objects.requireNonNull(filterMap.get("purchaseId")).toString());
        // The price is rounded to a whole number, so 4.99 is sent as 5. A positive remote config
        // value under the purchaseId replaces it.
        data.put("price", Math.round(Float.parseFloat(Objects.requireNonNull(filterMap.get("price")).toString())));
        if (remoteConfig.getDouble(Objects.requireNonNull(filterMap.get("purchaseId")).toString()) > 0) {
            data.put("price", Math.round(remoteConfig.getDouble(Objects.requireNonNull(filterMap.get("purchaseId")).toString())));
        }
        data.put("download", "nothing");
        data.put("eventNumber", eventNumber);
        mFunctions.getHttpsCallable("addFeature").call(data).continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                // The callable's data is cast to a map; if the call failed, the completion
                // listener receives the failure.
                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                return result;
            }
        }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {
                if (!task.isSuccessful()) {
                    AppLog.debug(logTag, "!task: " + String.valueOf(task.getException()));
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        ffe.getCode();
                        Object details = ffe.getDetails();
                        AppLog.debug(logTag, "getPasswords exc: " + details);
                    }
                } else {
                    HashMap<String, Object> result = task.getResult();
                    // A returned map with an error key is only logged, so the user is not notified
                    // either way.
                    if (result.containsKey("error")) {
                        AppLog.debug(logTag, "error: " + result);
                    }
                }
            }
        });
    }

    /**
     * Renders the template, writes it to the private PNG file and uploads it under the event's
     * purchased folder. SnapchatSaveListener handles the download URL result with the given
     * bitmap.
     */
    public void savePurchasedFilter(Bitmap bitmap) {
        progressDialog = new Dialog(this);
        helper.showLoadingDialog("Guardando el filtro", "Saving the filter", "Salvando o filtro", progressDialog, getBaseContext());

        //storage references
        String timestamp = "/events/event" + eventNumber + "/snapchat/purchased/" + Calendar.getInstance().getTimeInMillis();
        // Purchased uploads go under a purchased path segment, which the save handler checks
        // before deleting an old image.
        StorageReference imageRef = storageReference.child(timestamp);

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.png");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // The file is written from a fresh render. The bitmap argument goes to
            // SnapchatSaveListener and to the gallery fallback.
            Bitmap filterBitmap = renderFilterBitmap();
            filterBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        metadataBuilder.setContentType("image/png");
        StorageMetadata metadata = metadataBuilder.build();
        UploadTask uploadTask = imageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata);
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) {
                    AppLog.debug(logTag, "task:" + String.valueOf(task.getResult()));
                    // A failed upload starts the whole save again, up to two extra times. After
                    // that the bitmap is written to the gallery, and the dialog and save spinner
                    // are cleared.
                    if (purchaseRetries < 2) {
                        purchaseRetries = purchaseRetries + 1;
                        savePurchasedFilter(renderFilterBitmap());
                    } else {
                        //Image purchased has failed to be uploaded, allow user to save locally
                        saveBitmapToGallery(bitmap);
                        progressDialog.dismiss();
                        helper.finishLoading(saveButton, saveProgressBar, 76, 218, 100);
                    }
                    AppLog.debug(logTag, "Error updating document:" + task.getException());
                    // Returning null after a failure gives the completion listener no download URL
                    // task to wait on.
                    return null;
                }

                return imageRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new SnapchatSaveListener(this, bitmap));
        // The cloud function is called right away, without waiting for the upload to finish.
        callAddFeature();
    }

    /**
     * Launches billing for the product matching the filter's price. It retries while billing is
     * still initializing and shows a toast once retries run out or helper.isEnabled reports false.
     */
    public void startPurchase() {
        if (helper.isEnabled(getBaseContext())) {
            if (billingClient.isInitialized()) {
                // The product id is "quinceanera.", the price with two decimals in English format,
                // then ".filter". A price of 4.99 gives "quinceanera.4.99.filter", unless remote
                // config supplies a positive price for the purchaseId.
                String billingProduct = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(Objects.requireNonNull(filterMap.get("price")).toString())) + ".filter";
                if (remoteConfig.getDouble(Objects.requireNonNull(filterMap.get("purchaseId")).toString()) > 0) {
                    billingProduct = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", (float) remoteConfig.getDouble(Objects.requireNonNull(filterMap.get("purchaseId")).toString())) + ".filter";
                }
                billingClient.purchase(this, billingProduct);
            } else if (connectRetries < 2) {
                connectRetries++;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPurchase();
                    }
                }, 500);
            } else {
                helper.finishLoading(purchaseButton, purchaseProgressBar, 76, 218, 100);
                helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", getBaseContext());
            }
        } else {
            // When helper.isEnabled is false, purchasing stops with a code-400 toast and an
            // analytics event.
            helper.finishLoading(purchaseButton, purchaseProgressBar, 76, 218, 100);
            analytics.logEvent("purchaseFilterCorruption");
            helper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", getBaseContext());
        }

    }

    /**
     * Opens the localized filter guidelines page in the in-app web view.
     */
    public void openGuidelines() {
        String pagesFileName = helper.localize("https://support.snapchat.com/es/a/geofilter-guidelines", "https://support.snapchat.com/en-US/a/geofilter-guidelines", "https://support.snapchat.com/pt-BR/a/geofilter-guidelines", getBaseContext());
        Intent intent = new Intent(SnapchatEditor.this, WebController.class);
        intent.putExtra("url", pagesFileName);
        startActivity(intent);
    }

    /**
     * Maps a 0..255 channel to 0..1: 255 gives 1.0, 51 gives 0.2, and 0 gives 0.
     */
    public double normalizeColorComponent(int component) {
        double result;
        if (component == 0) {
            result = 0;
        } else {
            result = component;
            result = result / 255;
        }
        return result;
    }
}
