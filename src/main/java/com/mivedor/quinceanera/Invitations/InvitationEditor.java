/*
 * An Android activity for editing an invitation template before it is saved or bought. The user
 * can recolor its layered images, edit and restyle its texts, and move or hide each layer. The
 * screen can also preview the invitation, save it to Firebase Storage and Firestore, and buy a
 * rendered image through Google Play billing. onCreate sets up the views, the Firebase clients,
 * billing and a live price listener, then waits for the first layout of imagesLayout before
 * calling loadInvitation. loadInvitation builds the views and the imageItems and textItems lists
 * from invitationData. The public edit methods take an index into those lists, find the view whose
 * tag matches the item's tag, change the item map and refresh the list. Placement uses template
 * units on a 1920-unit height, which getScale converts to pixels.
 */
package com.mivedor.quinceanera.Invitations;

import android.Manifest;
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
import android.graphics.ColorFilter;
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
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.facebook.appevents.AppEventsLogger;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.quinceanera.AppLog;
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

@SuppressWarnings("all")
public class InvitationEditor extends AppCompatActivity {
    RecyclerView textsList, colorsList, fontsList;
    ColorAdapter imagesAdapter;
    TextItemAdapter textsAdapter;
    FontAdapter fontsAdapter;
    LinearLayout colorsPickerLayout, textsPickerLayout;
    Dialog savingDialog;
    Button colorsSetButton, textsSetButton, previewButton, saveButton, purchaseButton, sendButton, doneButton;
    TextView colorsTitle, textsTitle, previewLeftTitle, previewRightTitle, saveInvitationTitle, saveTitle, purchaseTitle, navigationTitle;
    ProgressBar saveProgress, purchaseProgress;
    RelativeLayout backgroundLayout;
    LinearLayout navigationLayout;
    RelativeLayout doneLayout;
    ColorPickerView colorsPickerView, textsPickerView;
    /**
     * Adapter position of the text row the done bar writes back; it starts at 1 because position 0
     * of textItems is the "[add]" placeholder.
     */
    int selectedTextIndex = 1;
    LightnessSlider colorsSlider, textsSlider;
    ImageButton backButton;
    RelativeLayout templateLayout, imagesLayout, textsLayout;
    String logTag = "InvitationEditor";
    FirebaseRemoteConfig remoteConfig;
    AppEventsLogger analytics;
    FirebaseFirestore firestore;
    ListenerRegistration pricesListener;
    FirebaseStorage storage;
    StorageReference storageReference;
    com.mivedor.quinceanera.UiHelper helper = new com.mivedor.quinceanera.UiHelper();
    SharedPreferences preferences;
    /**
     * Locale code read from preferences; the price listener keeps only the prices document whose
     * "iso" field equals it.
     */
    String priceLocale;
    private FirebaseFunctions functions;
    String eventNumber, invitationId;
    LinearLayoutManager colorsLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false),
            textsLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false),
            fontsLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    NestedScrollView scrollView;
    /**
     * Model lists behind the panels. imageItems holds the recolorable image maps and textItems the
     * text maps, with the "[add]" placeholder at index 0. Each map carries the integer tag of its
     * view, which is how edits find the view again.
     */
    ArrayList<Map<String,Object>> imageItems, textItems;
    /**
     * 1 once any edit has happened since the last save and 0 after a save succeeds; the back
     * button shows an exit dialog while it is 1.
     */
    int editorState;
    /**
     * Display density. Font sizes divide by it so a template size becomes sp, and borders use one
     * density-pixel.
     */
    float density;
    float screenWidth;
    /**
     * Strong references to Picasso targets whose loads are still running. Picasso holds targets
     * only weakly, so a target with no other reference could be collected before its bitmap
     * arrives.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<>();
    BillingProcessor billingManager;
    /**
     * Attempt counters for billing readiness and for the purchased-image upload. Each allows two
     * extra attempts and is reset to 0 by the purchase button.
     */
    int purchaseRetries, saveRetries;
    /**
     * The invitation as received in the intent. Its "texts" list becomes textItems itself, and
     * "image" holds the URL of the last saved upload, which the next save deletes.
     */
    HashMap<String,Object> invitationData = null;
    /**
     * Prices for the user's price locale, keyed by an English-formatted amount such as "4.99",
     * plus a "currency" entry. It is null until the listener first fires.
     */
    Map<String,Object> prices;
    /**
     * Positions in imageItems and textItems picked by showEditPanel and showFonts, read later by
     * applyColor and setFont when the user confirms.
     */
    int colorsItemIndex = 0, textsItemIndex = 0, fontItemIndex=1;
    List<String> fontNames;
    /**
     * Checked by the send button before it opens the invite screen; it starts false.
     */
    boolean purchased = false;

    /**
     * Reports a purchase to the "addFeature" callable function with purchaseId, a whole-number
     * price, the event number and a fixed "download" value. The price comes from invitationData
     * and is rounded, so "4.99" is sent as 5. It is replaced by the remote config value for
     * purchaseId when that value is above zero. The result is only logged: a failed call, or a
     * result map with an "error" key, changes no state.
     */
    public void requestAddFeature(){
        Map<String, Object> data = new HashMap<>();
        data.put("purchaseId", invitationData.get("purchaseId").toString());
        data.put("price", Math.round(Float.parseFloat(invitationData.get("price").toString())));
        if(remoteConfig.getDouble(invitationData.get("purchaseId").toString()) > 0.0){
            data.put("price", Math.round(remoteConfig.getDouble(invitationData.get("purchaseId").toString())));
        }
        data.put("download", "nothing");
        data.put("eventNumber", eventNumber);

        // continueWith unwraps the callable's data into a map. If the call failed, getResult
        // throws, so the chained task fails and the !isSuccessful branch logs it.
        functions
                .getHttpsCallable("addFeature")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String,Object>>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public HashMap<String,Object> then(Task<HttpsCallableResult> task) {
                        return (HashMap<String,Object>) task.getResult().getData();
                    }
                }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(Task<HashMap<String, Object>> task) {
                    if (!task.isSuccessful()) {
                        AppLog.debug(logTag, "!task: "+task.getException());
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            ffe.getCode();
                            Object details = ffe.getDetails();
                            AppLog.debug(logTag, "getPasswords exc: "+details);
                        }
                    } else {
                        if(task.getResult().containsKey("error")) {
                            AppLog.debug(logTag, "error: "+String.valueOf(task.getResult()));
                        }
                    }
                }
            });
    }

    /**
     * Inserts a new text item at position 1 of textItems, right after the "[add]" placeholder, and
     * adds a matching TextView to textsLayout. Defaults are in template units. With a 960 px tall
     * layout the scale is 0.5, giving a 10 px start margin, a 665 px width and a 335 px top
     * margin. The color 0.94/0.62/0.69 renders as RGB 240, 158, 176.
     */
    public void addNewText(){
        colorsPickerLayout.setVisibility(View.GONE);
        textsPickerLayout.setVisibility(View.GONE);
        fontsList.setVisibility(View.GONE);
        final Map<String,Object> textData = new HashMap<>();
        textData.put("text", "[empty]");
        textData.put("position", 670);
        textData.put("width", 1330);
        textData.put("offset", 20);
        textData.put("alignment", "center");
        textData.put("fontSize", 100);
        HashMap<String,Object> colorData = new HashMap<>();
        colorData.put("red", 0.94F);
        colorData.put("green", 0.62F);
        colorData.put("blue", 0.69F);
        textData.put("color", colorData);
        // The tag is the child count plus 300. Loaded texts are tagged 300 upward from index 0, so
        // with N texts already shown the new one gets 300+N, and both the item and the view store
        // it.
        textData.put("tag", textsLayout.getChildCount()+300);
        textData.put("font", "AvenirNext-DemiBold");
        textItems.add(1,textData);
        // The adapter is created the first time; after that setItemsUpdateOne hands it the grown
        // list.
        if(textsAdapter == null) {
            textsAdapter = new TextItemAdapter(this, textItems);
            try {
                textsList.setAdapter(textsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else textsAdapter.setItemsUpdateOne(textItems);

        TextView textView = new TextView(getApplicationContext());
        applyAlignment(textData.get("alignment").toString(), textView);
        textView.setTextColor(Color.argb(255, Math.round(255*Float.parseFloat(colorData.get("red").toString())),
                Math.round(255*Float.parseFloat(colorData.get("green").toString())),
                Math.round(255*Float.parseFloat(colorData.get("blue").toString()))));
        // The stored text is "[empty]", so the view starts blank, the same way loadInvitation
        // shows that marker.
        textView.setText("");

        helper.applyFontWithFallback(textView, textData.get("font").toString(), this);
        // Size in sp = fontSize × layout height ÷ density ÷ 1920. For 100 on a 960 px layout at
        // density 2 this is 25 sp, which renders as 50 px at the default font scale, i.e. 100
        // units × scale 0.5.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textData.get("fontSize").toString())*textsLayout.getHeight()/density/1920);
        textView.setIncludeFontPadding(false);
        textView.setTag(textsLayout.getChildCount()+300);
        RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parameter.setMarginStart(Math.round(Float.parseFloat(textData.get("offset").toString())*getScale()));
        parameter.width = Math.round(Float.parseFloat(textData.get("width").toString())*getScale());
        parameter.topMargin = Math.round(Float.parseFloat(textData.get("position").toString())*getScale());
        textView.setLayoutParams(parameter);
        textsLayout.addView(textView);
        // Adding a text counts as an unsaved edit, so leaving now asks for confirmation.
        editorState = 1;
    }

    /**
     * Stores a new alignment ("left", "right", "center" or "justify", as applyAlignment reads
     * them) in the item at index and applies it to every TextView carrying that item's tag, then
     * refreshes the text list.
     */
    public void setTextAlignment(int index, String alignment){
        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());

        for(int i=0;i<textsLayout.getChildCount();i++){
            TextView textView = (TextView) textsLayout.getChildAt(i);
            if((int) textView.getTag() == tag) {
                HashMap<String,Object> textItem = (HashMap<String, Object>) textItems.get(index);
                textItem.put("alignment", alignment);
                applyAlignment(textItem.get("alignment").toString(), textView);
                textItems.set(index, textItem);
                refreshList(textsList);
            }
        }
    }

    /**
     * Opens the color picker for one image item ("colors") or one text item ("texts") and hides
     * the other picker and the font list. The picker and its lightness slider are preloaded with
     * the item's current color, and the index is kept in colorsItemIndex or textsItemIndex for
     * applyColor. Any other panel value only sets editorState.
     */
    public void showEditPanel(int index, String panel){
        if(panel.equals("colors")){
            colorsPickerLayout.setVisibility(View.VISIBLE);
            textsPickerLayout.setVisibility(View.GONE);
            fontsList.setVisibility(View.GONE);
            HashMap<String,Object> colorItem = (HashMap<String,Object>) imageItems.get(index).get("color");
            colorsPickerView.setColor(colorFromMap(colorItem), true);
            colorsSlider.setColor(colorFromMap(colorItem));
            colorsItemIndex = index;
        }else if(panel.equals("texts")){
            textsPickerLayout.setVisibility(View.VISIBLE);
            colorsPickerLayout.setVisibility(View.GONE);
            fontsList.setVisibility(View.GONE);
            HashMap<String,Object> textItem = (HashMap<String,Object>) textItems.get(index).get("color");
            textsPickerView.setColor(colorFromMap(textItem), true);
            textsSlider.setColor(colorFromMap(textItem));
            textsItemIndex = index;
        }
        editorState = 1;
    }

    /**
     * Changes a text's fontSize by 10 units. It shrinks only while the size is above 10 and grows
     * only while it is below 400: 100 becomes 90 or 110, 400 cannot grow and 10 cannot shrink. The
     * matching TextView is not resized in place; it is replaced by a new one that copies its
     * color, text and visibility and keeps the same tag.
     */
    public void resizeText(int index, Boolean less){
        if(!((less && Integer.parseInt(textItems.get(index).get("fontSize").toString())>10) ||
                (!less && Integer.parseInt(textItems.get(index).get("fontSize").toString())<400))) return;

        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());

        for(int i=0;i<textsLayout.getChildCount();i++){
            TextView textView = (TextView) textsLayout.getChildAt(i);
            if((int) textView.getTag() == tag) {
                HashMap<String,Object> textItem = (HashMap<String, Object>) textItems.get(index);
                if(less) {
                    textItem.put("fontSize", Integer.parseInt(textItem.get("fontSize").toString()) - 10);
                }else textItem.put("fontSize", Integer.parseInt(textItem.get("fontSize").toString()) + 10);
                textItems.set(index, textItem);
                TextView textView2 = new TextView(getApplicationContext());
                applyAlignment(textItems.get(index).get("alignment").toString(), textView2);
                textView2.setTextColor(textView.getTextColors());
                textView2.setText(textView.getText());

                helper.applyFontWithFallback(textView2, textItems.get(index).get("font").toString(), this);
                // Scales by imagesLayout's height, the same height getScale uses for the margins
                // below.
                textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(textItems.get(index).get("fontSize").toString()) * imagesLayout.getHeight()/density/1920);
                textView2.setIncludeFontPadding(false);
                textView2.setTag(tag);
                RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                parameter.setMarginStart(Math.round(Float.parseFloat(textItems.get(index).get("offset").toString()) * getScale()));
                parameter.width = Math.round(Float.parseFloat(textItems.get(index).get("width").toString())* getScale());
                parameter.topMargin = Math.round(Float.parseFloat(textItems.get(index).get("position").toString())*getScale());
                textView2.setLayoutParams(parameter);
                textView2.setVisibility(textView.getVisibility());

                // The replacement goes to the end of textsLayout, so text drawing order changes.
                // The break matters: without it, the loop would reach the re-added view, match the
                // same tag and apply another 10-unit step.
                textsLayout.removeView(textView);
                textsLayout.addView(textView2);
                refreshList(textsList);
                editorState = 1;
                break;
            }
        }
    }

    /**
     * Moves or stretches a text box by 20 template units. "left" moves the start edge while
     * keeping the end edge fixed: offset 60 and width 1000 become 40 and 1020, and the end stays
     * at 1060. Once offset is under 40, "left" narrows the box from its end instead, down to a
     * width of 40. Past that, a toast says the text can only be hidden. "up" and "down" shift
     * position with no limit.
     */
    public void moveText(int index, String direction){
        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());

        for(int i=0;i<textsLayout.getChildCount();i++){
            View viewItem =  textsLayout.getChildAt(i);
            if((int) viewItem.getTag() == tag) {
                HashMap<String,Object> textItem = (HashMap<String, Object>) textItems.get(index);
                RelativeLayout.LayoutParams parameter = (RelativeLayout.LayoutParams) viewItem.getLayoutParams();
                if(direction.equals("left")){
                    if(Float.parseFloat(textItem.get("offset").toString()) >= (float)20*2){
                        textItem.put("offset", Integer.parseInt(textItem.get("offset").toString()) - 20);
                        textItem.put("width", Integer.parseInt(textItem.get("width").toString()) + 20);
                    }else if(Float.parseFloat(textItem.get("width").toString()) >= (float) 20*3){
                        textItem.put("width", Integer.parseInt(textItem.get("width").toString()) - 20);
                    }else{
                        helper.showWarningToast("No se puede mover más el texto, pero se puede ocultar",
                                "The text can not be moved anymore, but it can be hidden",
                                "Não se pode mover mais o texto, mas ele pode ser ocultado",
                                getBaseContext());
                        return;
                    }
                }else if(direction.equals("right")){
                    // The layout width in template units is width × 1920 ÷ height; for a 540×960
                    // px layout that is 1080. "right" widens the box while its end edge plus 20
                    // stays under that width. Otherwise it moves the start edge right and narrows
                    // the box, keeping the end edge fixed, until the width would fall below 40.
                    if((Float.parseFloat(textItem.get("width").toString())+Float.parseFloat(textItem.get("offset").toString()) + 20)
                            < textsLayout.getWidth()*(1920/(float) textsLayout.getHeight())){
                        textItem.put("width", Integer.parseInt(textItem.get("width").toString()) + 20);
                    } else if(Float.parseFloat(textItem.get("width").toString()) >= (float) 20*3){
                        textItem.put("offset", Integer.parseInt(textItem.get("offset").toString()) + 20);
                        textItem.put("width", Integer.parseInt(textItem.get("width").toString()) - 20);
                    }else{
                        helper.showWarningToast("No se puede mover más el texto, pero se puede ocultar",
                                "The text can not be moved anymore, but it can be hidden",
                                "Não se pode mover mais o texto, mas ele pode ser ocultado",
                                getBaseContext());
                        return;
                    }
                }else if(direction.equals("down")){
                    textItem.put("position", Math.round(Float.parseFloat(textItem.get("position").toString()))+20);
                }else if(direction.equals("up")){
                    textItem.put("position", Math.round(Float.parseFloat(textItem.get("position").toString()))-20);
                }
                // The existing view's layout params are updated in place, converting offset, width
                // and position with getScale.
                parameter.setMarginStart(Math.round(Float.parseFloat(textItem.get("offset").toString()) * getScale()));
                parameter.width = Math.round(Float.parseFloat(textItem.get("width").toString())* getScale());
                parameter.topMargin = Math.round(Float.parseFloat(textItem.get("position").toString()) * getScale());
                viewItem.setLayoutParams(parameter);

                textItems.set(index, textItem);
                refreshList(textsList);
            }
        }
    }

    /**
     * Shows the font list for the text at index; the index is kept in fontItemIndex because
     * setFont receives the position of the picked font, not of the text.
     */
    public void showFonts(int index){
        colorsPickerLayout.setVisibility(View.GONE);
        textsPickerLayout.setVisibility(View.GONE);
        fontItemIndex = index;
        refreshList(fontsList);
        fontsList.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the bitmap as a quality-90 JPEG into the public DCIM/Camera folder under a localized
     * subfolder. The file name is a localized prefix plus the current time in milliseconds, and
     * the media scanner then indexes it so gallery apps list it. A write failure is rethrown to
     * the outer catch, which logs it and shows the error toast instead of the success toast.
     */
    public void saveImageToGallery(Bitmap bitmap){
        // When the API level is 23..28 and the permission is missing, the permission is
        // requested under code 101 and nothing is saved on this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        try {
            File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()+"/Camera/"+helper.localize(
                    "Invitaciones", "Invitations", "Convites", getBaseContext()));
            if (!myDir.exists()) {
                // mkdirs creates the subfolder and any missing parents the first time.
                myDir.mkdirs();
            }

            String imageName = helper.localize("Invitación", "Invitation", "Convite", getBaseContext())+Calendar.getInstance().getTimeInMillis()+".jpeg";
            File file = new File (myDir, imageName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }catch (Exception e){
                AppLog.debug(logTag, "Save invitation exception:" +e);
                e.printStackTrace();
                throw e;
            }

            MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
            helper.showSuccessToast("Has guardado la invitación",
                    "You have saved the invitation",
                    "Você salvou convite",
                    getBaseContext());

            // After a successful save, Play in-app review info is requested; a failed request is
            // ignored.
            ReviewManagerFactory.create(this).requestReviewFlow().addOnCompleteListener(request -> {
                if (request.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = request.getResult();
                }
            });
        }catch (Exception e){
            AppLog.debug(logTag, "save invitation not found:" +e);
            helper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
        }
    }

    /**
     * Applies fontNames[index] to the text item chosen by showFonts (fontItemIndex), stores the
     * font name in that item and hides the font list. index must fall within the 18 names set by
     * loadInvitation.
     */
    public void setFont(int index){
        int tag = Integer.parseInt(textItems.get(fontItemIndex).get("tag").toString());

        for(int i=0;i<textsLayout.getChildCount();i++){
            TextView textView = (TextView) textsLayout.getChildAt(i);
            if((int) textView.getTag() == tag) {
                HashMap<String,Object> textItem = (HashMap<String, Object>) textItems.get(fontItemIndex);
                textItem.put("font", fontNames.get(index));
                helper.applyFontWithFallback(textView, fontNames.get(index), this);
                textItems.set(fontItemIndex, textItem);
                refreshList(textsList);
                fontsList.setVisibility(View.GONE);
                editorState = 1;
            }
        }
    }

    /**
     * Turns a color map with 0..1 components into an opaque color. Components above 1 are capped
     * at 1, then scaled by 255 and rounded: 0.94 gives 240 and 0.62 gives 158. A null map gives
     * light grey 200, 200, 200.
     */
    public int colorFromMap(HashMap<String, Object> colorData){
        if(colorData == null) return Color.argb(255, 200, 200, 200);
        float red = Float.parseFloat(colorData.get("red").toString());
        float green = Float.parseFloat(colorData.get("green").toString());
        float blue = Float.parseFloat(colorData.get("blue").toString());
        if(red > 1) red = 1;
        if(green > 1) green = 1;
        if(blue > 1) blue = 1;
        return Color.argb(255, Math.round(255*red), Math.round(255*green), Math.round(255*blue));
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
//Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
//If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Renders templateLayout through its drawing cache and scales it to 960×1344 px, a 5:7
     * portrait image. If memory runs out, it collects garbage and retries at 686×960, and then at
     * 514×960; those fallbacks return directly from the catch blocks.
     */
    public Bitmap captureInvitation(){
        templateLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = templateLayout.getDrawingCache();

        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, 960, 1344, true);
        } catch (OutOfMemoryError e) {
            AppLog.debug(logTag, "invitation data error:"+e);
            System.gc();
            bitmap = templateLayout.getDrawingCache();
            try {
                return Bitmap.createScaledBitmap(bitmap, 686, 960, true);
            } catch (OutOfMemoryError e2) {
                AppLog.debug(logTag, "invitation data error2:"+e2);
                System.gc();
                bitmap = templateLayout.getDrawingCache();
                return Bitmap.createScaledBitmap(bitmap, 514, 960, true);
            }
        }

        // The cache is released only after the scaled copy exists, since the copy is made from the
        // cache bitmap.
        templateLayout.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Starts the Play purchase for the invitation's product id, built as "quinceanera." + price
     * with two decimals + ".invitation". A price of "4.99" gives "quinceanera.4.99.invitation". A
     * positive remote config value for purchaseId replaces the stored price, and the English
     * locale keeps the decimal point regardless of device language.
     */
    public void purchaseInvitation(){
        if(helper.isEnabled(getBaseContext())) {
            if (billingManager.isInitialized()) {
                String featureId = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(invitationData.get("price").toString())) + ".invitation";
                if (remoteConfig.getDouble(invitationData.get("purchaseId").toString()) > 0.0) {
                    featureId = "quinceanera." + String.format(Locale.ENGLISH, "%.2f", (float) remoteConfig.getDouble(invitationData.get("purchaseId").toString())) + ".invitation";
                }
                billingManager.purchase(this, featureId);
            }else{
                // Billing may still be connecting, so the method calls itself again after 500 ms,
                // at most twice: three attempts in all, since the purchase button resets the
                // counter. After that it restores the button and shows a connection error.
                if(purchaseRetries < 2){
                    purchaseRetries++;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        purchaseInvitation();
                        }
                    }, 500);
                }else{
                    helper.finishLoading(purchaseButton, purchaseProgress, 76,218,100);
                    helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", getBaseContext());
                }
            }
        }else{
            // When helper.isEnabled is false, the purchase is not attempted; an analytics event is
            // logged and a "code 400" error toast is shown.
            helper.finishLoading(purchaseButton, purchaseProgress, 76,218,100);
            analytics.logEvent("purchaseInvitationCorruption");
            helper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", getBaseContext());
        }
    }

    /**
     * Pixels per template unit, since templates are laid out on a 1920-unit height: a 960 px tall
     * imagesLayout gives 0.5. The height is 0 before the first layout, which is why loadInvitation
     * waits for a layout pass.
     */
    public float getScale(){
        return imagesLayout.getHeight()/(float)1920;
    }

    /**
     * Builds the adapter for colorsList, textsList or fontsList on first use; later calls hand the
     * current list to the existing adapter. The view is matched by reference against those three
     * fields, and any other RecyclerView is ignored.
     */
    public void refreshList(RecyclerView view){
        if(view == colorsList){
            if(imagesAdapter == null) {
                imagesAdapter = new ColorAdapter(this, imageItems);
                try {
                    view.setAdapter(imagesAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else imagesAdapter.setItems(imageItems);
        }
        else if(view == textsList){
            if(textsAdapter == null) {
                textsAdapter = new TextItemAdapter(this, textItems);
                try {
                    view.setAdapter(textsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else textsAdapter.setItemsRefresh(textItems);
        }
        else if(view == fontsList){
            if(fontsAdapter == null) {
                fontsAdapter = new FontAdapter(this, fontNames);
                try {
                    view.setAdapter(fontsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else
                fontsAdapter.setFonts(fontNames);
        }
    }

    /**
     * Converts an 8-bit channel to the 0..1 range used in color maps: 128 becomes about 0.502 and
     * 255 becomes 1.0.
     */
    public double colorComponent(int value){ return (value != 0 ? value / 255.0 : 0);}

    /**
     * Copies the color now selected in a picker into the item chosen by showEditPanel. Components
     * are stored as 0..1 doubles with "recolored" set to true, which makes loadImage tint the
     * layer again on the next load.
     */
    public void applyColor(String panel){
        if(panel.equals("colors")) {
            double red = colorComponent(Color.red(colorsPickerView.getSelectedColor()));
            double green = colorComponent(Color.green(colorsPickerView.getSelectedColor()));
            double blue = colorComponent(Color.blue(colorsPickerView.getSelectedColor()));
            final int tag = Integer.parseInt(imageItems.get(colorsItemIndex).get("tag").toString());
            // The index is copied into a final local so the image callback updates the item being
            // edited, even if colorsItemIndex changes before the bitmap arrives.
            final int colorsIndex = colorsItemIndex;
            for(int i=0;i<imagesLayout.getChildCount();i++){
                ImageView imageView = (ImageView) imagesLayout.getChildAt(i);
                if((int) imageView.getTag() == tag) {
                    final HashMap<String,Object> colorData = new HashMap<>();
                    colorData.put("red", red);
                    colorData.put("green", green);
                    colorData.put("blue", blue);
                    HashMap<String,Object> imageItem = (HashMap<String, Object>) imageItems.get(colorsIndex);
                    imageItem.put("recolored", true);
                    imageItem.put("color", colorData);
                    imageItems.set(colorsIndex, imageItem);
                    // Loading the image
                    final String url;
                    // A non-empty "image" URL wins; otherwise the Spanish, English or Portuguese
                    // URL is picked by the app language.
                    if(imageItem.get("image") != null && imageItem.get("image").toString().length() > 0){
                        url = imageItem.get("image").toString();
                    }else url=helper.localize(imageItem.get("imageEs").toString(),
                            imageItem.get("imageEn").toString(),
                            imageItem.get("imagePt").toString(),
                            getBaseContext());

                    Target target = new Target(){
                        @Override public void onPrepareLoad(Drawable placeHolderDrawable) { AppLog.debug(logTag, "bitmap onPrepare");}
                        @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) { AppLog.debug(logTag, "bitmap failed:"+e);
                            if (pendingTargets != null) pendingTargets.remove(this);}
                        @Override public void onBitmapLoaded(Bitmap bitmapImage, Picasso.LoadedFrom from) {
                            int color = Color.argb(255, Math.round(255*Float.parseFloat(colorData.get("red").toString())),
                                    Math.round(255*Float.parseFloat(colorData.get("green").toString())),
                                    Math.round(255*Float.parseFloat(colorData.get("blue").toString())));
                            // A copy one pixel narrower and shorter than the loaded bitmap is made
                            // and shown, and the tint is drawn into that copy.
                            Bitmap bitmap = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth() - 1, bitmapImage.getHeight() - 1);
                            Paint paint = new Paint();
                            // Multiply 0 and add equal to the color turn every pixel's RGB into
                            // that color while its alpha survives, giving a flat silhouette. With
                            // "androidMultiply" true both factors are the color, so channel =
                            // pixel × color ÷ 255 + color, capped at 255. For a color channel of
                            // 128, a pixel value of 200 becomes about 228.
                            ColorFilter filter = new LightingColorFilter(Color.TRANSPARENT, color);
                            if(imageItems.get(colorsIndex).get("androidMultiply") != null && Boolean.parseBoolean(imageItems.get(colorsIndex).get("androidMultiply").toString()))
                                filter = new LightingColorFilter(color, color);
                            paint.setColorFilter(filter);
                            imageView.setImageBitmap(bitmap);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                            GradientDrawable drawable = new GradientDrawable();
                            drawable.setStroke(Math.round(density), Color.argb(255,239,239,244));
                            drawable.setColor(Color.argb(255, Math.round(255*Float.parseFloat(colorData.get("red").toString())),
                                    Math.round(255*Float.parseFloat(colorData.get("green").toString())),
                                    Math.round(255*Float.parseFloat(colorData.get("blue").toString()))));
                            if (pendingTargets != null) pendingTargets.remove(this);
                        }
                    };
                    // The target stays in pendingTargets until Picasso reports success or failure.
                    if (pendingTargets != null) pendingTargets.add(target);
                    Picasso.get().load(url).into(target);
                    refreshList(colorsList);
                    // Stops at the first image view with the matching tag.
                    return;
                }
            }
        }else if(panel.equals("texts")) {
            // Text colors need no image reload; the TextView color is set straight from the
            // picker's selected color.
            double red = colorComponent(Color.red(textsPickerView.getSelectedColor()));
            double green = colorComponent(Color.green(textsPickerView.getSelectedColor()));
            double blue = colorComponent(Color.blue(textsPickerView.getSelectedColor()));
            final int tag = Integer.parseInt(textItems.get(textsItemIndex).get("tag").toString());

            for(int i=0;i<textsLayout.getChildCount();i++){
                TextView textView = (TextView) textsLayout.getChildAt(i);
                if((int) textView.getTag() == tag) {
                    final HashMap<String,Object> colorData = new HashMap<>();
                    colorData.put("red", red);
                    colorData.put("green", green);
                    colorData.put("blue", blue);
                    HashMap<String,Object> textItem = (HashMap<String, Object>) textItems.get(textsItemIndex);
                    textItem.put("recolored", true);
                    textItem.put("color", colorData);
                    textItems.set(textsItemIndex, textItem);
                    textView.setTextColor(textsPickerView.getSelectedColor());
                    refreshList(textsList);
                }
            }
        }
    }

    /**
     * Loads one image layer into imageView through Picasso. A "recolored" item gets its stored
     * color reapplied with the same filter rule as applyColor, so colors picked in an earlier
     * session return on reload.
     */
    public void loadImage(Map<String,Object> imageData, ImageView imageView) {
        // Loading the image
        final String url;
        if (imageData.get("image") != null && imageData.get("image").toString().length() > 0) {
            url = imageData.get("image").toString();
        } else url = helper.localize(imageData.get("imageEs").toString(),
                imageData.get("imageEn").toString(),
                imageData.get("imagePt").toString(),
                getBaseContext());

        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                AppLog.debug(logTag, "bitmap onPrepare");
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLog.debug(logTag, "bitmap failed:" + e);
                if (pendingTargets != null) pendingTargets.remove(this);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmapImage, Picasso.LoadedFrom from) {
                AppLog.debug(logTag, "bitmap loaded");
                BitmapDrawable bDrawable = new BitmapDrawable(getResources(), bitmapImage);
                imageView.setImageDrawable(bDrawable);
                if(imageData.get("recolored") != null
                        && Boolean.parseBoolean(imageData.get("recolored").toString())){
                    final HashMap<String,Object> colorData = (HashMap<String, Object>) imageData.get("color");
                    int color = Color.argb(255, Math.round(255*Float.parseFloat(colorData.get("red").toString())),
                            Math.round(255*Float.parseFloat(colorData.get("green").toString())),
                            Math.round(255*Float.parseFloat(colorData.get("blue").toString())));
                    Bitmap bitmap = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth() - 1, bitmapImage.getHeight() - 1);
                    Paint paint = new Paint();
                    ColorFilter filter = new LightingColorFilter(Color.TRANSPARENT, color);
                    if(imageData.get("androidMultiply") != null && Boolean.parseBoolean(imageData.get("androidMultiply").toString()))
                        filter = new LightingColorFilter(color, color);
                    paint.setColorFilter(filter);
                    imageView.setImageBitmap(bitmap);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setStroke(Math.round(density), Color.argb(255,239,239,244));
                    drawable.setColor(Color.argb(255, Math.round(255*Float.parseFloat(colorData.get("red").toString())),
                            Math.round(255*Float.parseFloat(colorData.get("green").toString())),
                            Math.round(255*Float.parseFloat(colorData.get("blue").toString()))));
                }
                if (pendingTargets != null) pendingTargets.remove(this);
            }
        };
        if (pendingTargets != null) pendingTargets.add(target);
        Picasso.get().load(url).into(target);
    }

    /**
     * Builds the price shown in purchaseTitle. The default is the stored price in the device's
     * number format plus "$", replaced by the remote config value for purchaseId when that is
     * above zero. The English-formatted amount, such as "4.99", is then looked up in the prices
     * map. When found, that entry followed by the map's "currency" entry is shown instead.
     */
    public void updatePrice(){
        String price = String.format("%.2f", Float.parseFloat(invitationData.get("price").toString()))+"$";
        String priceNumber = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(invitationData.get("price").toString()));
        if(remoteConfig.getDouble(invitationData.get("purchaseId").toString()) > 0.0){
            priceNumber = String.format(Locale.ENGLISH, "%.2f", (float) remoteConfig.getDouble(invitationData.get("purchaseId").toString()));
            price = priceNumber+"$";
        }
        if (prices != null && prices.size() > 0) {
            if(prices.get(priceNumber) != null){
                price = prices.get(priceNumber).toString() + prices.get("currency").toString();
            }
        }

        purchaseTitle.setText(helper.localize(
                "El precio de esta invitación es "+price+". Después de la compra recibirás una imagen de la invitación que se podrá imprimir o enviar a los invitados de forma digital.",
                "The price of this invitation is "+price+". After purchase, you will receive an image of the invitation, which can be printed or sent to guests in digital form.",
                "O preço deste convite é de "+price+". Após a compra, você receberá uma imagem do convite, essa imagem pode ser impressa ou enviada aos convidados em formato digital.",
                getBaseContext()));
    }

    /**
     * Runs after each successful save. It cancels any reminder named
     * "purchaseInvitationNotification", then schedules a new one under that name with the
     * localized purchase reminder and the value 86000.
     */
    public void showPurchaseReminder(){
        helper.cancelNotification("purchaseInvitationNotification", getBaseContext());
        String title = "";
        String description = helper.localize("¡Compra la invitación guardada y envíala a los invitados!", "Purchase the saved invitation and send it to your guests!", "Compre um convite salvo e envie-o aos convidados!", getBaseContext());
        int timestamp = 86000;
        helper.scheduleNotification(title, description, timestamp, "purchaseInvitationNotification", getBaseContext());
    }

    /**
     * Rebuilds both layouts from invitationData. Each image becomes a full-size, center-cropped
     * ImageView tagged 100+i, stacked in list order. Only images with a "color" entry go into
     * imageItems, so tags still point at positions in the full list. Each text becomes a TextView
     * tagged 300+i. It must run after the layouts have a height, since getScale and the font sizes
     * divide by it.
     */
    public void loadInvitation() {
        imageItems = new ArrayList<>();
        textItems = new ArrayList<>();
        // The font picker's choices; setFont indexes into these 18 names.
        fontNames = Arrays.asList("sidaghis", "marseline-regular", "mengano-regular", "arabella", "allura",
                "mothica-bold", "cupcakia", "milkshake", "alex brush", "rumburak",
        "library3am", "sk-modernist-bold", "amazonas", "typolino-bold", "comfortaa-bold", "regular", "demi", "bold");

        // Clearing old children first means a second run does not leave duplicate views or tags.
        imagesLayout.removeAllViews();
        textsLayout.removeAllViews();

        List<Map<String,Object>> images = (List<Map<String,Object>>) invitationData.get("images");
        for(int i=0;i<images.size();i++){
            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            loadImage(images.get(i), imageView);
            imageView.setTag(100+i);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imagesLayout.addView(imageView);
            if(images.get(i).get("invisible") != null
                    && Boolean.parseBoolean(images.get(i).get("invisible").toString())) {
                imageView.setVisibility(View.INVISIBLE);
            }
            if(images.get(i).get("color") != null) {
                HashMap<String,Object> imageItem = (HashMap<String,Object>) images.get(i);
                imageItem.put("tag", 100+i);
                imageItems.add(imageItem);
            }
        }

        // textItems is the very list object stored under "texts", so edits and the placeholder
        // inserted below also change invitationData. Both casts require that value to be an
        // ArrayList.
        List<Map<String,Object>> texts = (ArrayList<Map<String,Object>>) invitationData.get("texts");
        textItems = (ArrayList<Map<String,Object>>) texts;
        for(int i=0;i<texts.size();i++){
            TextView textView = new TextView(getApplicationContext());
            if(texts.get(i).get("alignment") != null)
                applyAlignment(texts.get(i).get("alignment").toString(), textView);
            textView.setTextColor(colorFromMap((HashMap<String, Object>) texts.get(i).get("color")));
            // "[empty]" shows nothing and any other non-empty "text" is shown as is. A missing or
            // empty "text" falls back to the localized textEs/textEn/textPt, with escaped "\n"
            // sequences turned into line breaks.
            if(texts.get(i).get("text") != null &&
                    texts.get(i).get("text").toString().length() > 0) {
                if(texts.get(i).get("text").toString().equals("[empty]")) textView.setText("");
                else textView.setText(texts.get(i).get("text").toString());
            }
            else {
                textView.setText(helper.localize(texts.get(i).get("textEs").toString(),
                        texts.get(i).get("textEn").toString(),
                        texts.get(i).get("textPt").toString(),
                        getBaseContext()).replace("\\n", "\n").replace("\n", "\n"));
            }

            helper.applyFontWithFallback(textView, texts.get(i).get("font").toString(), this);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(texts.get(i).get("fontSize").toString())*textsLayout.getHeight()/density/1920);
            textView.setIncludeFontPadding(false);
            textView.setTag(300+i);
            RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parameter.setMarginStart(Math.round(Float.parseFloat(texts.get(i).get("offset").toString())*getScale()));
            parameter.width = Math.round(Float.parseFloat(texts.get(i).get("width").toString())*getScale());
            parameter.topMargin = Math.round(Float.parseFloat(texts.get(i).get("position").toString())*getScale());
            textView.setLayoutParams(parameter);
            textsLayout.addView(textView);
            if(texts.get(i).get("invisible") != null
                    && Boolean.parseBoolean(texts.get(i).get("invisible").toString())) {
                textView.setVisibility(View.INVISIBLE);
            }
            // The tag is also written into the item map, so edit methods can go from a list index
            // to this view.
            HashMap<String, Object> textItem = (HashMap<String, Object>) texts.get(i);
            textItem.put("tag", 300 + i);
            texts.set(i, textItem);
        }
        textItems = (ArrayList<Map<String,Object>>) texts;
        // A "[add]" placeholder ends up at index 0 of textItems on both branches. addNewText
        // inserts after it, and the save handler drops it again.
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("text", "[add]");
        if(textItems.size() > 0) textItems.add(0, hashMap);
        else textItems.add(hashMap);

        // colorsList is built only when at least one image is recolorable. textItems holds at
        // least the placeholder here, so the text and font lists are always built.
        if(imageItems.size() > 0)
            refreshList(colorsList);
        if(textItems.size() > 0){
            refreshList(textsList);
            refreshList(fontsList);
        }

        // The price text is refreshed here as well as by the price listener, whichever has data
        // first.
        updatePrice();
    }

    /**
     * Looks up every view, styles and localizes the labels, and attaches all click, layout and
     * keyboard listeners. It must run after setContentView and before anything reads the view
     * fields.
     */
    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editorState 1 means unsaved edits, so a confirmation dialog is shown instead of
                // closing at once.
                if(editorState == 1){
                    helper.showExitDialog(InvitationEditor.this);
                }else {
                    finish();
                    System.runFinalization();
                    Runtime.getRuntime().gc();
                    System.gc();
                }
            }
        });

        scrollView = findViewById(R.id.nestedScrollView);
        backgroundLayout = findViewById(R.id.backgroundFrameLayout);
        templateLayout = findViewById(R.id.templateLayout);
        imagesLayout = findViewById(R.id.imagesView);
        textsLayout = findViewById(R.id.textsView);
        colorsTitle = findViewById(R.id.colorsTitle);
        colorsList = findViewById(R.id.listViewColors);
        colorsPickerLayout = findViewById(R.id.colorsColorPicker);
        colorsSetButton = findViewById(R.id.colorsSetColorButton);
        colorsPickerView = findViewById(R.id.colorsColorPickerView);
        colorsSlider = findViewById(R.id.colorsColorSlider);
        textsTitle = findViewById(R.id.textsTitle);
        textsList = findViewById(R.id.listViewTexts);
        fontsList = findViewById(R.id.listViewFonts);
        textsPickerLayout = findViewById(R.id.textsColorPicker);
        textsSetButton = findViewById(R.id.textsSetColorButton);
        textsPickerView = findViewById(R.id.textsColorPickerView);
        textsSlider = findViewById(R.id.textsColorSlider);
        previewLeftTitle = findViewById(R.id.previewLeftTitle);
        previewRightTitle = findViewById(R.id.previewRightTitle);
        saveInvitationTitle = findViewById(R.id.saveInvitationTitle);
        saveTitle = findViewById(R.id.saveTitle);
        previewButton = findViewById(R.id.previewButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        purchaseTitle = findViewById(R.id.purchaseTitle);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseProgress = findViewById(R.id.purchasePB);
        sendButton = findViewById(R.id.sendButton);
        doneLayout = findViewById(R.id.doneLayout);
        doneButton = findViewById(R.id.doneButton);

        helper.applyFont(colorsTitle, "demi", getBaseContext());
        helper.applyFont(colorsSetButton, "bold", getBaseContext());
        helper.applyFont(textsTitle, "demi", getBaseContext());
        helper.applyFont(textsSetButton, "bold", getBaseContext());
        helper.applyFont(previewLeftTitle, "demi", getBaseContext());
        helper.applyFont(previewRightTitle, "demi", getBaseContext());
        helper.applyFont(saveInvitationTitle, "demi", getBaseContext());
        helper.applyFont(saveTitle, "regular", getBaseContext());
        helper.applyFont(previewButton, "bold", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        helper.applyFont(purchaseTitle, "regular", getBaseContext());
        helper.applyFont(purchaseButton, "bold", getBaseContext());
        helper.applyFont(sendButton, "bold", getBaseContext());
        helper.styleButtonWithColor(previewButton, 76, 218, 100);
        helper.styleButtonWithColor(saveButton, 76, 218, 100);
        helper.styleButtonWithColor(purchaseButton, 76, 218, 100);
        helper.styleButtonWithColor(sendButton, 76, 218, 100);

        colorsTitle.setText(helper.localize("Cambia los colores", "Change the colors", "Mude as cores", getBaseContext()));
        textsTitle.setText(helper.localize("Escribe los textos", "Specify the texts", "Digite os textos", getBaseContext()));
        saveInvitationTitle.setText(helper.localize("Guarda la invitación", "Save the invitation", "Salve o convite", getBaseContext()));
        saveTitle.setText(helper.localize("Puedes guardar la invitación para seguir editándola luego",
                "You can save the invitation to continue editing it later",
                "Você pode salvar convite para continuar editando-o mais tarde",
                getBaseContext()));
        previewButton.setText(helper.localize("VER", "PREVIEW", "VISUALIZAR", getBaseContext()));
        previewLeftTitle.setText(helper.localize("VISTA PREVIA", "PREVIEW", "VISTA PRÉVIA", getBaseContext()));
        previewRightTitle.setText(helper.localize("VISTA PREVIA", "PREVIEW", "VISTA PRÉVIA", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        purchaseButton.setText(helper.localize("COMPRAR", "PURCHASE", "COMPRAR", getBaseContext()));
        sendButton.setText(helper.localize("ENVIAR", "SEND", "ENVIAR", getBaseContext()));
        colorsSetButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        textsSetButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        doneButton.setText(helper.localize("Hecho", "Done", "Feito", getBaseContext()));

        colorsSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyColor("colors");
            }
        });

        // Runs on every layout pass. While the text color picker is visible, the scroll view is
        // moved to the picker's top, computed as its grandparent's top plus its own top.
        textsPickerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (textsPickerLayout.getVisibility() == View.VISIBLE) {
                            int scrollTo = ((View) textsPickerLayout.getParent().getParent()).getTop()+textsPickerLayout.getTop();
                            scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo);
                        }
                    }
                });

        textsSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyColor("texts");
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current template to the preview screen as JPEG bytes in the
                // "invitationImageArray" extra. If compressing at quality 80 or starting the
                // activity throws, it tries again at quality 65. Without a drawing cache, a
                // warning toast is shown instead.
                Intent intent = new Intent(InvitationEditor.this, InvitationPreview.class);
                templateLayout.setDrawingCacheEnabled(true);
                Bitmap image = templateLayout.getDrawingCache();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (image != null) {
                    try {
                        image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        intent.putExtra("invitationImageArray", stream.toByteArray());
                        startActivity(intent);
                    }catch(Exception e){
                        image.compress(Bitmap.CompressFormat.JPEG, 65, stream);
                        intent.putExtra("invitationImageArray", stream.toByteArray());
                        startActivity(intent);
                    }
                }else helper.showWarningToast("La vista previa no está disponible", "Preview is not available at the moment", "A visualização não está disponível", getBaseContext());

                templateLayout.setDrawingCacheEnabled(false);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each save creates its own dialog and keeps it in savingDialog, so every
                // completion path below can dismiss it.
                savingDialog = new Dialog(InvitationEditor.this);
                helper.showLoadingDialog("Guardando la invitación", "Saving the invitation", "Salvando convite", savingDialog, getBaseContext());
                helper.startLoading(saveButton, saveProgress, 76,218,100);

                // Each save uploads to a new path under saved/, named by the current time in
                // milliseconds, so earlier uploads are not overwritten.
                final String storagePath = "/events/event"+eventNumber+"/invitations/saved/"+Calendar.getInstance().getTimeInMillis();
                final StorageReference locationRef = storageReference.child(storagePath);

                // Write the captured invitation to a temporary JPEG file.
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // imageDir/profile.jpeg in app-private storage is overwritten by every save and is
                // also written by savePurchasedImage.
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File path = new File(directory,"profile.jpeg");
                FileOutputStream fos = null;
                boolean saved = false;
                try {
                    fos = new FileOutputStream(path);
                    saved = captureInvitation().compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        saved = false;
                    }
                }
                // If capture, compression or closing the file failed, nothing is uploaded and the
                // button and dialog are restored.
                if (!saved) {
                    savingDialog.dismiss();
                    helper.finishLoading(saveButton, saveProgress, 76,218,100);
                    helper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                    return;
                }

                // Set metadata
                StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                metadataBuilder.setContentType("image/jpeg");
                StorageMetadata metadata = metadataBuilder.build();

                // Upload file and metadata.
                File file = new File(path.getAbsolutePath());
                locationRef.putFile(Uri.fromFile(file), metadata)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                        // A failed upload fails the URL task, so only the completion listener
                        // reports it.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        return locationRef.getDownloadUrl();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if (task.isSuccessful()) {
                            // The saved "images" field is built from imageItems, the recolorable
                            // layers loadInvitation collected, with their current color,
                            // visibility and tag.
                            List<Map<String,Object>> imageList = new ArrayList<>();
                            for(int i=0;i<imageItems.size();i++) {
                                imageList.add(imageItems.get(i));
                            }

                            // The "[add]" placeholder is left out so it never reaches Firestore;
                            // items without a "text" key are still kept.
                            List<Map<String,Object>> textList = new ArrayList<>();
                            for(int i=0;i<textItems.size();i++){
                                if(textItems.get(i).get("text") == null
                                        || !textItems.get(i).get("text").toString().equals("[add]"))
                                    textList.add(textItems.get(i));
                            }

                            // A non-empty invitationId updates that Firestore document. An empty
                            // one, which onCreate sets when the intent carries no id, adds a new
                            // document instead.
                            if(invitationId.length() > 0){
                                final String oldFilterImage = invitationData.get("image").toString();
                                // The previous upload's URL is read before the update so it can be
                                // deleted once replaced.
                                final String newFilterImage = task.getResult().toString();
                                firestore.collection("events").document("event" + eventNumber).collection("digital invitations")
                                        .document(invitationId).update("texts", textList, "images", imageList,
                                        "saved", true, "image", task.getResult().toString(), "date", FieldValue.serverTimestamp())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The new URL is recorded only after the update succeeds,
                                        // so the next save deletes this upload as the old image.
                                        invitationData.put("image", newFilterImage);
                                        savingDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgress, 76,218,100);
                                        helper.showSuccessToast("Has guardado la invitación",
                                                "You have saved the invitation",
                                                "Você salvou convite",
                                                getBaseContext());
                                        showPurchaseReminder();
                                        editorState = 0;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        savingDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgress, 76,218,100);
                                        helper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                                // URLs containing "purchased" come from savePurchasedImage's
                                // purchased/ folder and are kept; other old images are deleted
                                // from Storage. The delete starts at once rather than after the
                                // update succeeds, and a failed delete is only logged.
                                if(!oldFilterImage.contains("purchased")) {
                                    storage.getReferenceFromUrl(oldFilterImage).delete().addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            AppLog.debug(logTag, "filter image deleting error:"+e);
                                        }
                                    });
                                }
                            }else {
                                Map<String, Object> updateMap = new HashMap<>();

                                updateMap.put("texts", textList);
                                updateMap.put("images", imageList);
                                // A new document also stores price and purchaseId; the update
                                // branch does not rewrite them.
                                updateMap.put("price", invitationData.get("price"));
                                updateMap.put("purchaseId", invitationData.get("purchaseId"));
                                updateMap.put("saved", true);
                                updateMap.put("image", task.getResult().toString());
                                updateMap.put("date", FieldValue.serverTimestamp());

                                firestore.collection("events").document("event" + eventNumber).collection("digital invitations").add(updateMap)
                                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                            @Override
                                            public void onSuccess(DocumentReference documentReference) {
                                                savingDialog.dismiss();
                                                helper.finishLoading(saveButton, saveProgress, 76,218,100);
                                                helper.showSuccessToast("Has guardado la invitación",
                                                        "You have saved the invitation",
                                                        "Você salvou convite",
                                                        getBaseContext());
                                                // Remembering the new id sends the next save down
                                                // the update branch instead of adding a second
                                                // document.
                                                invitationId = documentReference.getId();
                                                invitationData.put("image", task.getResult().toString());
                                                showPurchaseReminder();
                                                editorState = 0;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        savingDialog.dismiss();
                                        helper.finishLoading(saveButton, saveProgress, 76,218,100);
                                        helper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }

                                });
                            }
                        }else {
                            savingDialog.dismiss();
                            helper.finishLoading(saveButton, saveProgress, 76,218,100);
                            helper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", getBaseContext());
                            AppLog.error(logTag, "Error updating document", task.getException());
                        }
                    }
                });
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the same request code as saveImageToGallery, so a purchase can fall
                // back to the gallery later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(InvitationEditor.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(InvitationEditor.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        return;
                    }
                }
                // Both retry counters are reset here, so purchaseInvitation and savePurchasedImage
                // each get their full retries for this purchase.
                purchaseRetries = 0;
                saveRetries = 0;
                helper.startLoading(purchaseButton, purchaseProgress, 76, 218, 100);
                analytics.logEvent("purchaseInvitationStart");
                purchaseInvitation();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs the purchased flag; otherwise a toast says the invitation must be
                // bought first.
                if(purchased){
                    helper.openActivity("Administration", "Invite", InvitationEditor.this);
                }else {
                    helper.showWarningToast("Para enviar esta invitación a tu gente, primero tienes que comprarla",
                            "To send this invitation to guests you must purchase it",
                            "Para enviar este convite aos convidados, você precisa comprá-lo",
                            getBaseContext());
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(logTag, "done int:"+selectedTextIndex);
                // Reads the text typed into the list row at selectedTextIndex and writes it
                // through setTextContent. The row can be read only while it is bound, and the
                // placeholder at 0 is skipped. If either check fails, the done bar stays open.
                if (selectedTextIndex > 0 && textsList.findViewHolderForAdapterPosition(selectedTextIndex) != null) {
                    String text = ((TextView) textsList.findViewHolderForAdapterPosition(selectedTextIndex).itemView.findViewById(R.id.text)).getText().toString();
                    hideKeyboard();
                    setTextContent(selectedTextIndex, text);
                    doneLayout.setVisibility(View.GONE);
                }
            }
        });

        // The done bar is shown exactly while the soft keyboard is open.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if(!isOpen){
                    doneLayout.setVisibility(View.GONE);
                } else {
                    doneLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_editor);
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
        // recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        initViews();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        functions = FirebaseFunctions.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // On a completed purchase, the product is consumed so it can be bought again for another
        // invitation. Only when consumption succeeds is the reminder cancelled and the template
        // captured and uploaded through savePurchasedImage.
        billingManager = new BillingProcessor(this, helper.getAppKey(), helper.getStaticId(),
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onPurchaseHistoryRestored(){}

                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {
                        billingManager.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                            @Override public void onPurchasesSuccess() {
                                helper.cancelNotification("purchaseInvitationNotification", getBaseContext());
                                Bitmap invitation = captureInvitation();
                                savePurchasedImage(invitation);
                                analytics.logEvent("purchaseInvitationCompleted");
                            }
                            @Override public void onPurchasesError(){}
                        });
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        // A billing error dismisses any saving dialog and restores the purchase
                        // button. The message toast is shown only when an error object is passed,
                        // but the failure event is always logged.
                        if (savingDialog != null) savingDialog.dismiss();
                        helper.finishLoading(purchaseButton, purchaseProgress, 76,218,100);
                        if(error != null)
                            helper.showErrorToast("Error:"+error.getLocalizedMessage(),
                                    "Error:"+error.getLocalizedMessage(),
                                    "Erro:"+error.getLocalizedMessage(),
                                    getBaseContext());
                        analytics.logEvent("purchaseInvitationFailed");
                    }

                    @Override
                    public void onBillingInitialized(){
                        AppLog.debug(logTag, "onBillingInitialized: ");
                    }
                });

        eventNumber = preferences.getString("eventNumber", "");

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Density is read before any view is sized, since font sizes and border widths use it.
        density = getResources().getDisplayMetrics().density;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(Math.round(density), Color.argb(255,239,239,244));
        drawable.setColor(Color.argb(0, 255,255,255));
        backgroundLayout.setBackground(drawable);

        screenWidth = metrics.widthPixels;
        helper.getStringSetting("supportEmail",getBaseContext());

        priceLocale = preferences.getString("priceLocale", "");

        colorsList.setHasFixedSize(true);
        colorsList.setVerticalScrollBarEnabled(false);
        colorsList.setLayoutManager(colorsLayoutManager);
        textsList.setHasFixedSize(true);
        textsList.setVerticalScrollBarEnabled(false);
        textsList.setLayoutManager(textsLayoutManager);
        fontsList.setHasFixedSize(true);
        fontsList.setVerticalScrollBarEnabled(false);
        fontsList.setLayoutManager(fontsLayoutManager);
        fontsList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (fontsList.getVisibility() == View.VISIBLE) {
                            int scrollTo = ((View) fontsList.getParent().getParent()).getTop()+fontsList.getTop();
                            scrollView.smoothScrollTo(scrollView.getScrollX(), scrollTo);
                        }
                    }
                });

        helper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // invitationData arrives as a serialized HashMap. A missing "idString" becomes "" so the
        // save handler can tell a new invitation by its length.
        invitationData = (HashMap<String,Object>) getIntent().getSerializableExtra("invitationMap");
        invitationId = getIntent().getStringExtra("idString");
        if(invitationId == null){
            invitationId = "";
        }

        // The listener removes itself before loading, so loadInvitation runs once, after the first
        // layout gives imagesLayout a height.
        imagesLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove so it only runs once.
                        imagesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        loadInvitation();
                    }
                }
        );

        // Listen for the localized purchase prices
        pricesListener = firestore.collection("purchase").document("settings").collection("prices").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot mySnapshot, FirebaseFirestoreException e) {
                // Each snapshot starts from an empty map and keeps the data of the document whose
                // "iso" equals priceLocale; with several matches, the last one wins. On an error,
                // prices stays empty and the price text is not refreshed.
                prices = new HashMap<>();
                if (e != null) {
                    AppLog.error(logTag, "Listen failed purchase prices:", e);
                } else {
                    for (QueryDocumentSnapshot doc : mySnapshot) {
                        if(doc.get("iso") != null && doc.get("iso").toString().equals(priceLocale)){
                            prices = doc.getData();
                        }
                    }
                    updatePrice();
                }
            }
        });

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredInvitationEditor");

        helper.hideSystemUi(getWindow());
    }

    @Override
    public void onDestroy() {
        if (pricesListener != null) {
            pricesListener.remove();
        }
        if (billingManager != null) {
            billingManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)    {
            case 101:   {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //user granted the permission
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this,
                            R.style.AlertDialogCustom));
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
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return;
            }

        }
    }

    /**
     * Flips an item's "invisible" flag and its view's visibility. A missing flag counts as
     * visible, so the first call hides the layer. INVISIBLE keeps the view's space, and
     * loadInvitation reads the flag on the next load.
     */
    public void toggleVisibility(int index, String panel){
        if(panel.equals("colors")) {
            int tag = Integer.parseInt(imageItems.get(index).get("tag").toString());

            for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                View viewItem = imagesLayout.getChildAt(i);
                if ((int) viewItem.getTag() == tag) {
                    HashMap<String, Object> imageItem = (HashMap<String, Object>) imageItems.get(index);
                    if (imageItem.get("invisible") != null && Boolean.parseBoolean(imageItem.get("invisible").toString())) {
                        imageItem.put("invisible", false);
                        viewItem.setVisibility(View.VISIBLE);
                    } else {
                        imageItem.put("invisible", true);
                        viewItem.setVisibility(View.INVISIBLE);
                    }
                    imageItems.set(index, imageItem);
                    refreshList(colorsList);
                }
            }
        }else if(panel.equals("texts")) {
            int tag = Integer.parseInt(textItems.get(index).get("tag").toString());

            for (int i = 0; i < textsLayout.getChildCount(); i++) {
                View viewItem = textsLayout.getChildAt(i);
                if ((int) viewItem.getTag() == tag) {
                    HashMap<String, Object> textItem = (HashMap<String, Object>) textItems.get(index);
                    if (textItem.get("invisible") != null && Boolean.parseBoolean(textItem.get("invisible").toString())) {
                        textItem.put("invisible", false);
                        viewItem.setVisibility(View.VISIBLE);
                    } else {
                        textItem.put("invisible", true);
                        viewItem.setVisibility(View.INVISIBLE);
                    }
                    textItems.set(index, textItem);
                    refreshList(textsList);
                }
            }
        }
        editorState = 1;
    }

    /**
     * Maps "left", "right", "center" and "justify" to gravity; any other value leaves gravity
     * unchanged. On Android 10 and later, inter-word justification is switched on for every type
     * before the gravity is set.
     */
    public void applyAlignment(String type, TextView textView){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        if(type.equals("left"))
            textView.setGravity(Gravity.START);
        else if(type.equals("right"))
            textView.setGravity(Gravity.END);
        else if(type.equals("center"))
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        else if(type.equals("justify")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
            textView.setGravity(Gravity.FILL_HORIZONTAL);
        }
    }

    /**
     * Shows the content as typed but stores an empty string as "[empty]". loadInvitation turns
     * that marker back into a blank view, whereas an empty "text" would make it fall back to the
     * localized template text.
     */
    public void setTextContent(int index, String content){
        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());

        for(int i=0;i<textsLayout.getChildCount();i++){
            TextView textView = (TextView) textsLayout.getChildAt(i);
            if((int) textView.getTag() == tag) {
                HashMap<String,Object> textItem = (HashMap<String, Object>) textItems.get(index);
                textItem.put("text", content);
                if(content.length()==0) {
                    textItem.put("text", "[empty]");
                }
                textView.setText(content);
                textItems.set(index, textItem);
                refreshList(textsList);
            }
        }
    }

    /**
     * Uploads a new capture of the template under the event's purchased/ folder, named by the
     * current time in milliseconds, and passes completion to InvitationSaveListener. The capture
     * is compressed into the shared profile.jpeg. The invitation argument is used for the gallery
     * fallback and for the listener.
     */
    public void savePurchasedImage(Bitmap invitation){
        savingDialog = new Dialog(InvitationEditor.this);
        helper.showLoadingDialog("Guardando la invitación", "Saving the invitation", "Salvando convite", savingDialog, getBaseContext());

        final String storagePath = "/events/event"+eventNumber+"/invitations/purchased/"+Calendar.getInstance().getTimeInMillis();
        final StorageReference locationRef = storageReference.child(storagePath);

        // Write the captured invitation to a temporary JPEG file.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File path = new File(directory,"profile.jpeg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            captureInvitation().compress(Bitmap.CompressFormat.JPEG, 80, fos);
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Set metadata
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        metadataBuilder.setContentType("image/jpeg");
        StorageMetadata metadata = metadataBuilder.build();

        // Upload file and metadata.
        File file = new File(path.getAbsolutePath());
        locationRef.putFile(Uri.fromFile(file), metadata)
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
                        // After a failed upload it starts over with a new capture, at most twice
                        // per purchase. After that it writes the passed bitmap to the gallery
                        // instead, then closes the dialog and restores the save button.
                        if (!task.isSuccessful()) {
                            AppLog.debug(logTag, "task:"+task.getResult());
                            if(saveRetries < 2){
                                saveRetries++;
                                savePurchasedImage(captureInvitation());
                            }else {
                                saveImageToGallery(invitation);
                                savingDialog.dismiss();
                                helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                            }
                            AppLog.debug(logTag, "Error updating document:"+task.getException());
                            return null;
                        }
                        return locationRef.getDownloadUrl();
                    }
                }).addOnCompleteListener(new InvitationSaveListener(InvitationEditor.this, invitation));
        // The purchase is reported to the addFeature function right away, alongside the upload
        // rather than after it.
        requestAddFeature();
    }
}
