/*
 * Provides shared helpers for Android screens. These cover per-event settings kept in the
 * "profile" SharedPreferences, Picasso image loading with cache-first and placeholder fallbacks,
 * and GradientDrawable styling driven by stored theme colours. They also cover three-language text
 * selection, toasts and dialogs, local alarm notifications and a topic push request. Values passed
 * through the save and get helpers are keyed by the setting name plus the current "eventNumber"
 * string, so each event keeps its own copy. saveStyleSettings writes the colour components that
 * the colour getters and styling methods later read, and localize returns English until
 * saveLanguage has stored "language" in the "common" preferences.
 */
package com.mivedor.quinceanera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivedor.quinceanera.Other.KeyProvider;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds no instance state: its one field is the static preloadTargets list, so any instance
 * behaves like any other and callers may create one wherever they need it.
 */
public class UiHelper {

    public Boolean isEnabled(final Context context) {
        return true;
    }

    /**
     * Picasso keeps only a weak reference to a Target, so preloads are held here until their load
     * or failure callback removes them.
     */
    private static final ArrayList<Target> preloadTargets = new ArrayList<>();

    /**
     * The URL is recorded only in onBitmapLoaded, so the setting names an image that has actually
     * loaded.
     */
    public void preloadImage(final String imageUrlString, final String setting, final Context context) {
        // A null or empty URL starts no load and records nothing, so the setting keeps whatever
        // URL it held before.
        if (imageUrlString != null && imageUrlString.length() > 0) {
            RequestCreator creator = Picasso.get().load(imageUrlString);
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    preloadTargets.remove(this);
                }

                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    preloadTargets.remove(this);
                    saveString(setting, imageUrlString, context);
                }
            };
            // The Target is added before into() because Picasso calls onBitmapLoaded synchronously
            // when the bitmap is already in its memory cache, and the remove inside that callback
            // must find it in the list.
            preloadTargets.add(target);
            creator.into(target);
        }
    }

    /**
     * The class name is built as com.mivedor.quinceanera.<module>.<activity>. If the class is
     * missing, the intent stays null and startActivity throws. The outer catch then offers an app
     * update instead of crashing.
     */
    public void openActivity(String module, String activity, final Context context) {
        // The list is read before the try so that both the success path and the failure dialog
        // path can update and save it.
        List<String> activitiesList = getStringList("activitiesList", context);
        try {
            Intent intent = null;
            try {
                // For module "gallery" and activity "AlbumActivity", the class name tried is
                // com.mivedor.quinceanera.gallery.AlbumActivity; module must match the package
                // segment exactly, including case.
                intent = new Intent(context, Class.forName("com.mivedor.quinceanera." + module + "." + activity));
            } catch (ClassNotFoundException e) {
                AppLog.debug("presentActivity", "class exc: " + e);
            }
            context.startActivity(intent);
            // Each opened screen is stored as "module;;;activity". saveStringSet turns the list
            // into a set, so repeated openings collapse to one entry and the stored order is not
            // kept.
            activitiesList.add(module + ";;;" + activity);
            saveStringSet("activitiesList", activitiesList, context);
        } catch (Exception e) {
            AppLog.debug("CV", "can not open activity: " + e);
            // The dialog is built on a themed wrapper of the given context, so the context must be
            // one that can show a dialog, such as an Activity.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            dialogBuilder.setTitle(localize("Actualizar", "Update", "Atualizar", context));
            dialogBuilder.setMessage(localize("Para abrir esta sección, es necesario actualizar la app", "To open this section please update the app", "Para abrir esta seção, você precisa atualizar o aplicativo", context));
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton(localize("Cancelar", "Cancel", "Cancelar", context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.setPositiveButton(localize("Actualizar", "Update", "Atualizar", context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The market scheme is handled by an installed store app; without one,
                    // startActivity throws ActivityNotFoundException and the catch opens the same
                    // listing as a web URL instead.
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // These flags keep the store page out of this app's back stack and let it open
                    // as a separate task and document.
                    appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        context.startActivity(appStoreIntent);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            // Drops the last list entry if it equals this module;;;activity pair and saves the
            // list again; an empty or differing last entry leaves the stored set untouched.
            if (activitiesList != null && activitiesList.size() > 0) {
                if (activitiesList.get(activitiesList.size() - 1).equals(module + ";;;" + activity)) {
                    activitiesList.remove(activitiesList.size() - 1);
                    saveStringSet("activitiesList", activitiesList, context);
                }
            }
        }
    }

    /**
     * Scales by densityDpi/160, e.g. 16 dp at 480 dpi gives 16 × 3 = 48 px.
     */
    public float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    /**
     * Stores a list as a string set under the setting key, with the event number appended only
     * under the length rule below.
     */
    public void saveStringSet(String setting, List<String> list, Context context) {
        // Copying into a HashSet removes duplicates, so ["a","a","b"] is saved as two strings and
        // read back in no fixed order.
        Set<String> set = new HashSet<String>();
        set.addAll(list);
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        // The suffix is added only when the event number has more than one character; an empty or
        // one-character event number stores under the bare setting name.
        if (eventNumber.length() > 1) {
            settings.edit().putStringSet(setting + eventNumber, set).apply();
        } else {
            settings.edit().putStringSet(setting, set).apply();
        }
    }
    /**
     * Reads a string set saved by saveStringSet and returns it as a new, modifiable ArrayList; a
     * missing key yields an empty list, never null.
     */
    public List<String> getStringList(String setting, Context context) {
        Set<String> set = new HashSet<String>();
        List<String> emptyList = new ArrayList<String>();
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        // With a non-empty event number the suffixed key is read; with an empty one both reads use
        // the same bare key, so the second read returns the same set.
        set = settings.getStringSet(setting + eventNumber, new HashSet<String>());
        if (eventNumber.length() == 0) {
            set = settings.getStringSet(setting, new HashSet<String>());
        }
        // SharedPreferences does not allow the set it returns to be changed, so its contents are
        // copied into a fresh list that callers such as openActivity may add to and remove from.
        emptyList.addAll(set);
        return emptyList;
    }
    /**
     * Serialises each map to a JSON string with Gson and stores the strings as one string set,
     * using the same event-number suffix rule as saveStringSet.
     */
    public void saveMapList(String setting, List<Map<String, Object>> list, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        final String eventNumber = settings.getString("eventNumber", "");
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            Gson gson = new Gson();
            // Two maps with equal contents give the same JSON string and collapse to one set
            // entry, and the list order is not kept.
            String json = gson.toJson(list.get(i));
            set.add(json);
        }
        if (eventNumber.length() > 1) {
            settings.edit().putStringSet(setting + eventNumber, set).apply();
        } else {
            settings.edit().putStringSet(setting, set).apply();
        }
        AppLog.debug("setListMap", "finished");
    }
    /**
     * Parses each stored JSON string back into a HashMap; a missing key gives an empty list.
     */
    public List<Map<String, Object>> getMapList(String setting, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        Set<String> set = new HashSet<String>();
        set = settings.getStringSet(setting + eventNumber, new HashSet<String>());
        if (eventNumber.length() == 0) {
            set = settings.getStringSet(setting, new HashSet<String>());
        }
        List<Map<String, Object>> emptyList = new ArrayList<Map<String, Object>>();
        for (Object obj : set) {
            Gson gson = new Gson();
            // Gson maps JSON numbers to Double when the target value type is Object, so a saved
            // {"count":3} comes back with count as 3.0.
            HashMap<String, Object> mapObject = gson.fromJson(obj.toString(), new TypeToken<HashMap<String, Object>>() {}.getType());
            emptyList.add(mapObject);
        }
        return emptyList;
    }
    /**
     * Lowercases a literal prefix, appends the part KeyProvider returns, then inverts the case of
     * each ASCII letter in the combined string through swapLetterCase.
     */
    public String getAppKey() {
        KeyProvider helper = new KeyProvider();
        String jumpString = helper.getKeyPart("");
        return swapLetterCase(toLower("MIIBI") + jumpString, 484291, 83101);
    }

    /**
     * Unlike saveStringSet, the int, float and string savers and getters always append the event
     * number, empty or not, so each value belongs to the current event.
     */
    public void saveInt(String setting, int value, final Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(setting + eventNumber, value);
        editor.apply();
    }
    public void saveFloat(String setting, float value, final Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(setting + eventNumber, value);
        editor.apply();
    }
    /**
     * Returns 0.01 when nothing is stored; the colour getters below treat exactly 0.01 as "no
     * theme colour set". Stored values above 1 are capped, so 1.4 comes back as 1.
     */
    public float getFloatSetting(String setting, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        final String eventNumber = settings.getString("eventNumber", "");
        float value = settings.getFloat(setting + eventNumber, 0.01f);
        if (value > 1) {
            return 1;
        } else {
            return value;
        }
    }
    /**
     * Returns the stored float with no cap and with 0 as the default, unlike getFloatSetting.
     */
    public float getRawFloatSetting(String setting, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        final String eventNumber = settings.getString("eventNumber", "");
        float value = settings.getFloat(setting + eventNumber, 0);
        return value;
    }
    /**
     * Returns 0 when the key is absent.
     */
    public int getIntSetting(String setting, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        final String eventNumber = settings.getString("eventNumber", "");
        int value = settings.getInt(setting + eventNumber, 0);
        return value;
    }
    /**
     * Writes with apply(), so the value is visible to later reads in this process at once while
     * the disk write happens asynchronously.
     */
    public void saveString(String setting, String value, final Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(setting + eventNumber, value);
        editor.apply();
    }
    /**
     * Returns an empty string when the key is absent, so on a fresh install every URL comparison
     * is against "".
     */
    public String getStringSetting(String setting, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        String value = settings.getString(setting + eventNumber, "");
        return value;
    }
    /**
     * Loads imageUrlString into imageView. The setting holds the last URL that loaded fully; when
     * it matches, the image is taken from Picasso's cache only, otherwise it is fetched and the
     * URL recorded on success.
     */
    public void loadImage(final String imageUrlString, final String setting, final String drawable, final ImageView imageView, final Context context) {
        if (getStringSetting(setting, context).equals(imageUrlString)) {
            // The literal string "null" means "no placeholder"; any other value is a drawable
            // resource name, and drawable itself must not be a Java null because equals is called
            // on it.
            if (drawable.equals("null")) {
                if (imageUrlString != null && imageUrlString.length() > 0) {
                    RequestCreator creator = Picasso.get().load(imageUrlString);
                    // OFFLINE makes Picasso use only its memory or disk cache, which should
                    // already hold the image because this URL loaded before.
                    creator.networkPolicy(NetworkPolicy.OFFLINE);
                    creator.fit();
                    creator.into(imageView);
                }
            } else {
                // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
                // Resources.NotFoundException, so the name must match an existing drawable.
                int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                Drawable placeholder = context.getResources().getDrawable(drawableId);
                // An empty URL can only match when the stored value is also empty; the placeholder
                // is then shown with no Picasso request.
                if (imageUrlString.isEmpty()) {
                    imageView.setImageDrawable(placeholder);
                } else {
                    RequestCreator creator = Picasso.get().load(imageUrlString);
                    creator.placeholder(placeholder);
                    creator.networkPolicy(NetworkPolicy.OFFLINE);
                    creator.fit();
                    creator.into(imageView);
                }
            }
        } else {
            // The URL differs from the recorded one, so Picasso loads it with its normal network
            // and cache policy.
            if (drawable.equals("null")) {
                if (imageUrlString != null && imageUrlString.length() > 0) {
                    RequestCreator creator = Picasso.get().load(imageUrlString);
                    creator.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            AppLog.debug("", "");
                            // Recording the URL only on success means a failed download is retried
                            // from the network on the next call instead of being served from an
                            // empty cache.
                            saveString(setting, imageUrlString, context);
                        }

                        @Override
                        public void onError(Exception e) {
                            AppLog.debug("picasso", "exc: " + e);
                        }
                    });
                }
            } else {
                int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                Drawable placeholder = context.getResources().getDrawable(drawableId);
                if (imageUrlString.isEmpty()) {
                    imageView.setImageDrawable(placeholder);
                } else {
                    RequestCreator creator = Picasso.get().load(imageUrlString);
                    creator.placeholder(placeholder);
                    creator.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            AppLog.debug("", "");
                            saveString(setting, imageUrlString, context);
                        }

                        @Override
                        public void onError(Exception e) {
                            AppLog.debug("picasso", "exc: " + e);
                        }
                    });
                }
            }
        }
    }
    /**
     * Shows the image at the URL stored under "background", cache first and then network, through
     * loadImageWithFallback.
     */
    public void loadBackground(final ImageView imageView, final ArrayList<Target> callbackArray, final Context context) {
        String urlString = getStringSetting("background", context);
        final String setting = "background";
        final Context finalContext = context;
        final ArrayList<Target> finalCallbackArray = callbackArray;
        final ImageView finalImageView = imageView;
        // "background" is passed as the drawable argument, so it is both the settings key read
        // above and the name of the fallback drawable resource; shouldReset true makes the network
        // retry use fit().
        loadImageWithFallback(urlString, setting, finalImageView, finalCallbackArray, true, finalContext);
    }
    /**
     * Loads a URL into a Target that sets imageView's bitmap, showing the named drawable as
     * placeholder and on failure. callbackArray must not be null here; it holds the Target until a
     * callback removes it.
     */
    public void loadImageWithCallback(final String imageUrlString, final String drawable, final ImageView imageView, final ArrayList<Target> callbackArray, final Context context) {
        if (imageUrlString != null && imageUrlString.length() > 0) {
            Target bitmapLoadCallback = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    AppLog.debug("picasso", "bitmapLoaded:" + imageUrlString);
                    // setImageBitmap is called on the main thread, because Picasso delivers Target
                    // callbacks there.
                    imageView.setImageBitmap(b);
                    callbackArray.remove(this);
                }
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On failure the named drawable replaces whatever is shown; with "null" the
                    // view keeps its current content.
                    if (!drawable.equals("null")) {
                        int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                        Drawable placeholder = context.getResources().getDrawable(drawableId);
                        imageView.setImageDrawable(placeholder);
                    }
                    callbackArray.remove(this);
                }
                @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            // Picasso keeps only a weak reference to a Target, so the caller's list is what keeps
            // this one alive until it loads or fails.
            callbackArray.add(bitmapLoadCallback);

            if (!drawable.equals("null")) {
                int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                Drawable placeholder = context.getResources().getDrawable(drawableId);
                RequestCreator creator = Picasso.get().load(imageUrlString);
                creator.placeholder(placeholder);
                creator.into(bitmapLoadCallback);
            } else {
                RequestCreator creator = Picasso.get().load(imageUrlString);
                creator.into(bitmapLoadCallback);
            }
        } else {
            // An empty or null URL shows the placeholder straight away; with "null" as drawable
            // the view is left as it is.
            if (!drawable.equals("null")) {
                int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                Drawable placeholder = context.getResources().getDrawable(drawableId);
                imageView.setImageDrawable(placeholder);
            }
        }
    }
    /**
     * Tries Picasso's cache first into a Target; only if that fails does it request the URL over
     * the network straight into imageView. With an empty URL it shows the named drawable,
     * shrinking it if memory runs out.
     */
    public void loadImageWithFallback(final String imageUrlString, final String drawable, final ImageView imageView, final ArrayList<Target> callbackArray, final boolean shouldReset, final Context context) {
        if (imageUrlString != null && imageUrlString.length() > 0) {
            Target bitmapLoadCallback = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    AppLog.debug("CV", "bitmap loaded");
                    // Wrapping the bitmap in a BitmapDrawable with the context's resources gives
                    // it the screen's density.
                    Drawable drawable = new BitmapDrawable(context.getResources(), b);
                    imageView.setImageDrawable(drawable);
                    if (callbackArray != null) {
                        callbackArray.remove(this);
                    }
                }
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppLog.debug("CV", "bitmap failed:" + e);
                    // Here the check is contains rather than equals, so any drawable name
                    // containing "null" skips the placeholder on the network retry.
                    if (drawable.contains("null")) {
                        if (!shouldReset) {
                            RequestCreator creator = Picasso.get().load(imageUrlString);
                            creator.into(imageView);
                        } else {
                            // With shouldReset, fit() resizes the image to the ImageView's
                            // measured size, which Picasso waits for before decoding.
                            RequestCreator creator = Picasso.get().load(imageUrlString);
                            creator.fit();
                            creator.into(imageView);
                        }
                    } else {
                        int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                        try {
                            Drawable placeholder = context.getResources().getDrawable(drawableId);
                            if (imageUrlString.isEmpty()) {
                                imageView.setImageDrawable(placeholder);
                            } else {
                                if (!shouldReset) {
                                    RequestCreator creator = Picasso.get().load(imageUrlString);
                                    creator.placeholder(placeholder);
                                    creator.into(imageView);
                                } else {
                                    RequestCreator creator = Picasso.get().load(imageUrlString);
                                    creator.placeholder(placeholder);
                                    creator.fit();
                                    creator.into(imageView);
                                }
                            }
                        } catch (OutOfMemoryError error) {
                            AppLog.debug("commonVoids", "bitmap failed error:" + error);
                        }
                    }
                    // The Target is removed after the network retry has been handed to Picasso;
                    // that retry goes into the ImageView and needs no Target.
                    if (callbackArray != null) {
                        callbackArray.remove(this);
                    }
                }
                @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
                    AppLog.debug("CV", "bitmap onPrepare");
                }
            };
            // A null callbackArray is allowed here; then nothing but Picasso's weak reference
            // holds the Target.
            if (callbackArray != null) {
                callbackArray.add(bitmapLoadCallback);
            }
            RequestCreator creator = Picasso.get().load(imageUrlString);
            // The first attempt is cache-only: a cache miss fails fast into onBitmapFailed, which
            // then starts the network request.
            creator.networkPolicy(NetworkPolicy.OFFLINE);
            creator.into(bitmapLoadCallback);
        } else {
            // An empty URL means no image to load, so only the placeholder drawable is shown;
            // "null" leaves the view untouched.
            if (!drawable.equals("null")) {
                AppLog.debug("downloadAndSet", "drawable: " + drawable);
                int drawableId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
                try {
                    Drawable placeholder = context.getResources().getDrawable(drawableId);
                    imageView.setImageDrawable(placeholder);
                } catch (OutOfMemoryError error) {
                    AppLog.debug("commonVoids", "getDrawable error:" + error);
                    // If getDrawable ran out of memory, the resource is decoded again and scaled
                    // to the view's current size; an unmeasured view, reporting 0, uses 200 by
                    // 200.
                    int width = imageView.getWidth();
                    int height = imageView.getHeight();
                    if (width == 0 || height == 0) {
                        width = 200;
                        height = 200;
                    }
                    try {
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId), width, height, false));
                    } catch (OutOfMemoryError error2) {
                        // On a second OutOfMemoryError the size is halved, using integer division:
                        // a 301 by 200 view becomes 150 by 100, and 200 by 200 becomes 100 by 100.
                        // A third failure is not caught.
                        System.gc();
                        width = Math.round(width / 2);
                        height = Math.round(height / 2);
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId), width, height, false));
                    }
                }
            }
        }
    }
    /**
     * Chooses the UI language once and stores it as "language" in the "common" preferences, where
     * localize reads it. A user choice in "selectedLanguage" wins over the system locale.
     */
    public void saveLanguage(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        String selectedLanguage = settings.getString("selectedLanguage", "");
        String systemLanguage = Locale.getDefault().getLanguage().toLowerCase();
        String finalLanguage;
        // With no user choice, the system language decides: a code containing "pt" gives "pt", one
        // containing "es" gives "es", and anything else gives "en", which also overrides the
        // initial "pt".
        if (selectedLanguage.length() == 0) {
            finalLanguage = "pt";
            if (systemLanguage.contains("pt")) {
                finalLanguage = "pt";
            } else if (systemLanguage.contains("es")) {
                finalLanguage = "es";
            } else {
                finalLanguage = "en";
            }
        } else {
            finalLanguage = settings.getString("selectedLanguage", "");
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("language", finalLanguage);
        editor.apply();
    }
    /**
     * Returns one of three strings by the stored language: "es" gives spanish, "pt" gives
     * portuguese, and any other value, including "" before saveLanguage has run, gives english.
     */
    public String localize(String spanish, String english, String portuguese, Context context) {
        SharedPreferences settings = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        String language = settings.getString("language", "");
        if (language.equals("es")) {
            return spanish;
        } else if (language.equals("pt")) {
            return portuguese;
        } else {
            return english;
        }
    }
    /**
     * Sets FLAG_NOT_TOUCHABLE, so the window stops receiving touch events until clearFullscreen
     * removes the flag.
     */
    public void setFullscreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    public void clearFullscreen(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    public void hideSystemUi(Window window) {
        // Lays the content out behind the status bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public String getStaticId() {
        return "15954265207582573782";
    }

    /**
     * Inverts the case of ASCII letters only, working on the bytes of the platform default
     * charset: "aB1" becomes "Ab1". Bytes of multi-byte characters are negative as Java bytes and
     * fall outside both ranges, so they pass through unchanged.
     */
    public String swapLetterCase(String original, int k1, int k2) {
        byte[] byteArray = original.getBytes();
        for (int i = 0; i < byteArray.length; i++) {
            if (byteArray[i] >= 'A' && byteArray[i] <= 'Z') {
                byteArray[i] = (byte) ((byte) 'a' + byteArray[i] - 'A');
            } else if (byteArray[i] >= 'a' && byteArray[i] <= 'z') {
                byteArray[i] = (byte) ((byte) 'A' + byteArray[i] - 'a');
            }
        }
        return new String(byteArray);
    }
    public String toLower(String original) {
        return original.toLowerCase();
    }
    /**
     * Inserts string into the caller's list at index, changing that list, then joins all entries
     * with a leading "+" before each: ["a","c"] with "b" at 1 gives "+a+b+c". An index beyond the
     * list size throws IndexOutOfBoundsException.
     */
    public String insertPlusSeparated(List<String> array, String string, int index) {
        array.add(index, string);
        String toReturn = "";
        for (int i = 0; i < array.size(); i++) {
            toReturn += "+" + array.get(i);
        }
        return toReturn;
    }
    /**
     * Starts from a fixed prefix and appends "+" plus each entry, reversing the entries at even
     * indexes other than reverseIndex. ["ab","cd","ef"] with reverseIndex 2 appends "+ba+cd+ef".
     */
    public String joinWithReversedEntry(List<String> array, int reverseIndex) {
        String result = "JanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaMrjAyEpxqdwNd7oHlleXnaMKA6xRkAKOlyAcRIpvoz67jG";
        for (int i = 0; i < array.size(); i++) {
            if (i % 2 == 0 && i != reverseIndex) {
                result += "+" + new StringBuffer(array.get(i)).reverse().toString();
            } else {
                result += "+" + array.get(i);
            }
        }
        return result;
    }

    public String normalizeUrl(String url) {
        String urlString = url;
        if (urlString.length() > 0) {
            if (!urlString.contains("http")) {
                if (urlString.contains("www")) {
                    // replace substitutes every "www" in the string, not only the first.
                    urlString = urlString.replace("www", "http://www");
                } else {
                    urlString = "http://www." + urlString;
                }
            }
        }
        return urlString;
    }

    public void setGrayTextColor(TextView label) {
        label.setTextColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));
    }
    /**
     * Uses the same red as the Exit button in showExitDialog.
     */
    public void setErrorTextColor(TextView label) {
        label.setTextColor(Color.argb(0xff, 0xfb, 0x00, 0x49));
    }

    /**
     * Reverses startLoading: hides the spinner, brings the button text back to full opacity with
     * its existing RGB, and re-enables the button. A null button or progress bar makes it do
     * nothing.
     */
    public void finishLoading(Button button, ProgressBar progressBar, int r, int g, int b) {
        if ((button != null) && (progressBar != null)) {
            progressBar.setVisibility(View.GONE);
            int textColor = button.getCurrentTextColor();
            int colorRed = Color.red(textColor);
            int colorGreen = Color.green(textColor);
            int colorBlue = Color.blue(textColor);
            // startLoading only set the text alpha to zero and left RGB intact, so rebuilding the
            // colour with alpha 0xff restores the original text colour.
            button.setTextColor(Color.argb(0xff, colorRed, colorGreen, colorBlue));
            button.setEnabled(true);
        }
    }
    /**
     * Puts a button into a busy state: its text becomes fully transparent, so the button keeps its
     * size, the spinner is tinted with the text colour and shown, and the button is disabled.
     */
    public void startLoading(Button button, ProgressBar progressBar, int r, int g, int b) {
        if ((button != null) && (progressBar != null)) {
            int textColor = button.getCurrentTextColor();
            int colorRed = Color.red(textColor);
            int colorGreen = Color.green(textColor);
            int colorBlue = Color.blue(textColor);
            button.setTextColor(Color.argb(0x00, colorRed, colorGreen, colorBlue));
            // MULTIPLY blends the spinner drawable with the button's opaque text colour; this must
            // run before the alpha change would matter, since it reads the colour captured above.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.argb(0xff, colorRed, colorGreen, colorBlue), PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.VISIBLE);
            button.setEnabled(false);
        }
    }

    /**
     * Fills the layout with the given opaque colour and 15 dp rounded corners; at system density
     * 3.0 the radius is 45 px.
     */
    public void setLayoutColor(RelativeLayout view, int r, int g, int b) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, r, g, b));
        // Resources.getSystem() supplies the device's system display metrics, so no context is
        // needed for the dp conversion.
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Gives the button an opaque rounded fill, a single text line, and 7 dp side padding rounded
     * to whole pixels: at density 2.625 that is Math.round(18.375) = 18 px.
     */
    public void styleSolidButton(Button button, int r, int g, int b) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, r, g, b));
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Like setLayoutColor, but the corner radius in dp is chosen by the caller.
     */
    public void styleTextBackground(TextView view, float radius, int r, int g, int b) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, r, g, b));
        gradientDrawable.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
        view.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * White fill with a 2 dp white stroke, 15 dp corners, one text line and 7 dp side padding.
     */
    public void styleWhiteButton(Button button) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        gradientDrawable.setStroke((int) (2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(0xff, 0xff, 0xff, 0xff));
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Outline style: the fill alpha is 0, so only the 2 dp stroke in the given colour shows around
     * the text.
     */
    public void styleButtonWithColor(Button button, int r, int g, int b) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0x00, r, g, b));
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        gradientDrawable.setStroke((int) (2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(0xff, r, g, b));
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * White text on a white fill at alpha 0x7a, about 48% opacity, with an opaque 2 dp white
     * stroke.
     */
    public void styleTransparentButton(Button button) {
        button.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0x7a, 0xff, 0xff, 0xff));
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        gradientDrawable.setStroke((int) (2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(0xff, 0xff, 0xff, 0xff));
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * The int argument sets the corner radius in dp; the fill and the 2 dp stroke are both opaque
     * white.
     */
    public void styleEditText(EditText editText, int borderWidth) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        gradientDrawable.setCornerRadius(borderWidth * Resources.getSystem().getDisplayMetrics().density);
        gradientDrawable.setStroke((int) (2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(0xff, 0xff, 0xff, 0xff));
        editText.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Opaque fill in the given colour; the int argument is again the corner radius in dp.
     */
    public void styleEditTextColor(EditText editText, int borderWidth, int r, int g, int b) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, r, g, b));
        gradientDrawable.setCornerRadius(borderWidth * Resources.getSystem().getDisplayMetrics().density);
        editText.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Fills the layout with the theme text colour at alpha 0x7a, about 48% opacity, with 15 dp
     * corners.
     */
    public void styleLayoutTranslucent(RelativeLayout view, Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int colorRed = Color.red(getTextColor(context));
        int colorGreen = Color.green(getTextColor(context));
        int colorBlue = Color.blue(getTextColor(context));
        gradientDrawable.setColor(Color.argb(0x7a, colorRed, colorGreen, colorBlue));
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        view.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * White text on a fill of the theme text colour at alpha 0x7a, outlined by a fully opaque 2 dp
     * stroke of the same colour. loadEmptyState uses this for its action button.
     */
    public void styleAccentButton(Button button, Context context) {
        button.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        GradientDrawable gradientDrawable = new GradientDrawable();
        int colorRed = Color.red(getTextColor(context));
        int colorGreen = Color.green(getTextColor(context));
        int colorBlue = Color.blue(getTextColor(context));
        gradientDrawable.setColor(Color.argb(0x7a, colorRed, colorGreen, colorBlue));
        gradientDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        int colorRed2 = Color.red(getTextColor(context));
        int colorGreen2 = Color.green(getTextColor(context));
        int colorBlue2 = Color.blue(getTextColor(context));
        gradientDrawable.setStroke((int) (2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(0xff, colorRed2, colorGreen2, colorBlue2));
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Sets only a corner radius and no fill colour, so the new background itself paints nothing.
     */
    public void setRoundedCorners(ImageView view, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
        view.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Opaque white fill and a white stroke whose width, like the radius, is given in dp.
     */
    public void styleImageWhiteBorder(ImageView view, int radius, int borderWidth) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        gradientDrawable.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
        gradientDrawable.setStroke((int) (borderWidth * Resources.getSystem().getDisplayMetrics().density), Color.argb(0xff, 0xff, 0xff, 0xff));
        view.setBackgroundDrawable(gradientDrawable);
    }
    /**
     * Both fill and stroke use the theme text colour from getTextColor.
     */
    public void styleImageBorder(ImageView view, int radius, int borderWidth, Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(getTextColor(context));
        gradientDrawable.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
        gradientDrawable.setStroke((int) (borderWidth * Resources.getSystem().getDisplayMetrics().density), getTextColor(context));
        view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Returns a drawable resource id for a name, using "emptyicon" for any name containing "http"
     * and for names with no matching resource, since getIdentifier returns 0 for those.
     */
    public int getDrawableId(String resourceName, Context context) {
        if (resourceName.contains("http")) {
            return context.getResources().getIdentifier("emptyicon", "drawable", context.getPackageName());
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below Lollipop, vector drawables from resources need AppCompat's compatibility
                // switch turned on before they are inflated.
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }
            int drawableId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            if (drawableId != 0) {
                return drawableId;
            } else {
                return context.getResources().getIdentifier("emptyicon", "drawable", context.getPackageName());
            }
        }
    }

    /**
     * Shrinks a bitmap to fit selectWidth by selectHeight while keeping its aspect ratio; a bitmap
     * smaller than the box in either dimension is returned as is.
     */
    public Bitmap fitBitmap(Bitmap bitmap, int selectHeight, int selectWidth) {
        Bitmap neededBitmap = bitmap;
        float bitmapHeight = neededBitmap.getHeight();
        float bitmapWidth = neededBitmap.getWidth();
        if (bitmapHeight < selectHeight) {
            return neededBitmap;
        }
        if (bitmapWidth < selectWidth) {
            return neededBitmap;
        }
        float ratio = bitmapWidth / bitmapHeight;
        // Example with a 100 by 100 box: a 400 wide by 200 high bitmap has ratio 2 and becomes 100
        // by 50; a 200 by 400 bitmap has ratio 0.5 and becomes 50 wide by 100 high.
        if (ratio > 1) {
            //bitmap is wider
            return scaleBitmap(neededBitmap, Math.round(selectHeight / ratio), selectWidth);
        } else if (ratio < 1) {
            //bitmap is taller
            return scaleBitmap(neededBitmap, selectHeight, Math.round(selectWidth * ratio));
        } else {
            //bitmap is square
            return scaleBitmap(neededBitmap, selectHeight, selectWidth);
        }
    }
    /**
     * Parameters come height first, while createScaledBitmap takes width first, hence the swapped
     * order below; filter true gives a smoothed result.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int selectHeight, int selectWidth) {
        Bitmap neededBitmap = bitmap;
        neededBitmap = Bitmap.createScaledBitmap(neededBitmap, selectWidth, selectHeight, true);
        return neededBitmap;
    }

    /**
     * The PendingIntent must match the scheduled one: same request code and same target component.
     * Extras are not part of PendingIntent matching. The stored number is read with the suffix
     * whenever the event number is non-empty. If nothing is stored, request code -1 is used, which no
     * scheduled reminder has (the counter starts at 0), so nothing else is cancelled.
     */
    public void cancelNotification(String identifier, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        int notificationNumber = 0;
        if (eventNumber.length() > 0) {
            notificationNumber = settings.getInt("notificationNumberFor" + identifier + eventNumber, -1);
        } else {
            notificationNumber = settings.getInt("notificationNumberFor" + identifier, -1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same target component as in scheduleNotification, which is what PendingIntent matching
        // needs along with the request code.
        Intent notificationIntent = new Intent(context, MyNotificationPublisher.class);
        notificationIntent.putExtra("identifier", identifier);
        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        try {
            alarmManager.cancel(pendingIntent);
            // After the alarm is cancelled, the identifier is dropped from the scheduled list for
            // the current event and the list is saved again.
            List<String> scheduledNotifications = getStringList("scheduledNotifications", context);
            if (scheduledNotifications.contains(identifier)) {
                scheduledNotifications.remove(identifier);
            }
            saveStringSet("scheduledNotifications", scheduledNotifications, context);
        } catch (Exception e) {
            AppLog.debug("cancelNotification", "e:"+e);
        }
    }
    /**
     * Schedules a one-shot broadcast to MyNotificationPublisher after timeInSeconds, carrying
     * title, message and identifier. The request code, stored per identifier, is what
     * cancelNotification later uses to find this alarm.
     */
    public void scheduleNotification(String title, String message, int timeInSeconds, String identifier, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        // The counter is global, not per event, so every scheduled reminder gets a new request
        // code: a stored 4 gives this alarm code 4 and leaves 5 for the next one.
        int notificationNumber = settings.getInt("notificationNumber", 0);
        settings.edit().putInt("notificationNumber", notificationNumber + 1).apply();
        // The request code is saved with the event suffix only when the event number is longer
        // than one character.
        if (eventNumber.length() > 1) {
            settings.edit().putInt("notificationNumberFor" + identifier + eventNumber, notificationNumber).apply();
        } else {
            settings.edit().putInt("notificationNumberFor" + identifier, notificationNumber).apply();
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // The fire time is now plus the given seconds; zero or a negative value gives a time
        // already past, which AlarmManager fires at once.
        calendar.add(Calendar.SECOND, timeInSeconds);
        long time = calendar.getTimeInMillis();
        Intent notificationIntent = new Intent(context, MyNotificationPublisher.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("identifier", identifier);
        PendingIntent pendingIntent = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the
            // broadcast carries this call's title and message.
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Cancelling first clears any alarm already registered under this PendingIntent before the
        // new time is set.
        alarmManager.cancel(pendingIntent);
        // From API 23, setAndAllowWhileIdle lets the alarm fire in Doze; from API 19, setExact
        // keeps the exact time, which plain set may defer; older versions use set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        // Adds the identifier to the event's set of scheduled reminders; being a set, scheduling
        // the same identifier twice still stores it once.
        if (eventNumber.length() > 1) {
            Set<String> notificationsSet = settings.getStringSet("scheduledNotifications" + eventNumber, new HashSet<String>());
            List<String> scheduledNotifications = new ArrayList<String>();
            scheduledNotifications.addAll(notificationsSet);
            scheduledNotifications.add(identifier);
            Set<String> set = new HashSet<String>();
            set.addAll(scheduledNotifications);
            settings.edit().putStringSet("scheduledNotifications" + eventNumber, set).apply();
        } else {
            Set<String> notificationsSet = settings.getStringSet("scheduledNotifications", new HashSet<String>());
            List<String> scheduledNotifications = new ArrayList<String>();
            scheduledNotifications.addAll(notificationsSet);
            scheduledNotifications.add(identifier);
            Set<String> set = new HashSet<String>();
            set.addAll(scheduledNotifications);
            settings.edit().putStringSet("scheduledNotifications", set).apply();
        }
    }

    /**
     * Marks the app as rated for the current event, then opens the app's store listing, preferring
     * the Play Store app when it can handle the intent.
     */
    public void rateApp(Context context) {
        saveInt("appRated", 1, context);
        String packageName = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;
        // Prefer opening the Play Store app directly
        for (ResolveInfo otherApp : context.getPackageManager().queryIntentActivities(rateIntent, 0)) {
            // Among the activities that can handle the market intent, only the Play Store package
            // is chosen; its activity is targeted explicitly so no chooser appears.
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                // NEW_TASK is needed when the context is not an Activity, and the other flags
                // bring an existing store task to a clean state.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }
        // Without the Play Store app, any handler of the market scheme is tried, then the web
        // listing URL if that start throws.
        if (!marketFound) {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
            appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                context.startActivity(appStoreIntent);
            } catch (Exception e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    /**
     * Each show helper passes its fixed three-language message to the success, warning or error
     * toast below, which picks the text through localize.
     */
    public void showUpdated(Context context) {
        showSuccessToast("Has actualizado la información", "You have updated the information", "Você atualizou os dados", context);
    }
    public void showSaved(Context context) {
        showSuccessToast("Has guardado la información", "You have saved the information", "Você salvou os dados", context);
    }
    public void showPhotoUploaded(Context context) {
        showSuccessToast("Has subido la foto", "You have uploaded the photo", "Você carregou a foto", context);
    }
    public void showImageUploaded(Context context) {
        showSuccessToast("Has subido la imagen", "You have uploaded the image", "Você carregou a imagem", context);
    }
    public void showSelectImageHint(Context context) {
        showWarningToast("Elige una imagen para subirla", "Select an image to upload", "Selecione a imagem para upload", context);
    }
    public void showSelectPhotoHint(Context context) {
        showWarningToast("Elige una foto para subirla", "Select a photo to upload", "Selecione a foto para upload", context);
    }
    public void showPhotoUploadHint(Context context) {
        showWarningToast("Entra y guarda la información antes de subir la foto", "Enter and save the information before uploading a photo", "Insira e salve os dados antes de fazer o upload de foto", context);

    }
    public void showEmailError(Context context) {
        showErrorToast("No se puede enviar el correo electrónico", "Unable to send the email", "Não é possível enviar email", context);
    }
    public void showSaveError(Context context) {
        showErrorToast("Error al guardar la información", "Information saving error", "Erro ao salvar os dados", context);
    }
    public void showUpdateError(Context context) {
        showErrorToast("Error al actualizar la información", "Information updating error", "Erro ao atualizar os dados", context);
    }
    public void showPhotoUploadError(Context context) {
        showErrorToast("Error al subir la foto", "Photo uploading error", "Erro ao carregar a foto", context);
    }
    public void showImageUploadError(Context context) {
        showErrorToast("Error al subir la imagen", "Image uploading error", "Erro ao carregar a imagem", context);
    }
    /**
     * Same layout and behaviour as showErrorToast, with a fixed connection-failure message.
     */
    public void showConnectionError(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toastview, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.toasterror);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(localize("No hay conexión", "Bad network connection", "Falha na conexão", context));
        // The toast uses the application context, so it does not hold on to the calling activity.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Inflates the shared toast layout, shows the error icon and the localized text, and centres
     * the toast vertically for the long duration.
     */
    public void showErrorToast(String spanish, String english, String portuguese, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toastview, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.toasterror);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(localize(spanish, english, portuguese, context));
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Same as showErrorToast but with the alert icon.
     */
    public void showWarningToast(String spanish, String english, String portuguese, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toastview, null);
        ImageView imageView = layout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.toastalert);
        TextView text = layout.findViewById(R.id.text);
        text.setText(localize(spanish, english, portuguese, context));
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Same as showErrorToast but with the success icon.
     */
    public void showSuccessToast(String spanish, String english, String portuguese, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toastview, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.toastsuccess);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(localize(spanish, english, portuguese, context));
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * INVISIBLE keeps the views' space in the layout; the optional action button is also disabled
     * so it cannot receive clicks while hidden.
     */
    public void hideEmptyState(ImageView imageView, TextView label, Button actionButton) {
        imageView.setVisibility(View.INVISIBLE);
        label.setVisibility(View.INVISIBLE);
        if (actionButton != null) {
            actionButton.setEnabled(false);
            actionButton.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Asks before leaving a screen with unsaved changes. The positive button, labelled Cancel,
     * only dismisses the dialog; the negative button, labelled Exit, finishes the activity, so
     * context must be an Activity.
     */
    public void showExitDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        dialogBuilder.setTitle(localize("Salir", "Exit", "Sair", context));
        dialogBuilder.setMessage(localize("¿Seguro que quieres salir sin guardar los cambios?", "Are you sure you want to exit without saving the changes?", "Tem certeza de que quer sair sem salvar as alterações?", context));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(localize("Cancelar", "Cancel", "Cancelar", context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setNegativeButton(localize("Salir", "Exit", "Sair", context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For screens whose class name contains "Snapchat" or "Invitation", a garbage
                // collection is requested before the activity finishes.
                if (context.getClass().getSimpleName().contains("Snapchat") || context.getClass().getSimpleName().contains("Invitation")) {
                    System.gc();
                    AppLog.debug("common", "System.gc");
                }
                ((Activity)context).finish();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // A dialog's buttons exist only after show(), so the Exit label is coloured red here and
        // not on the builder.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.argb(0xff, 0xfb, 0x00, 0x49));
    }
    /**
     * Stores theme values from a map of sections "menu", "navbar" and "general", each mapping
     * names to numbers. A "menu" entry backgroundColorRed: 0.5 is saved as float 0.5 under
     * "menubackgroundColorRed" plus the event number, which is the key getMenuBackgroundColor
     * reads.
     */
    public void saveStyleSettings(Map<String, Object> stylesMap, final Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        SharedPreferences.Editor editor = settings.edit();
        if (stylesMap != null) {
            if (stylesMap.get("menu") != null) {
                Map<String, Object> menuSettings = (Map<String, Object>) stylesMap.get("menu");
                for (String key : menuSettings.keySet()) {
                    // Values go through toString and parseFloat, so numbers and numeric strings
                    // both work; a non-numeric value throws NumberFormatException and a null value
                    // throws NullPointerException before apply runs.
                    editor.putFloat("menu" + key + eventNumber, Float.parseFloat(menuSettings.get(key).toString()));
                }
            }
            if (stylesMap.get("navbar") != null) {
                Map<String, Object> navBarSettings = (Map<String, Object>) stylesMap.get("navbar");
                for (String key : navBarSettings.keySet()) {
                    editor.putFloat("navbar" + key + eventNumber, Float.parseFloat(navBarSettings.get(key).toString()));
                }
            }
            if (stylesMap.get("general") != null) {
                Map<String, Object> generalSettings = (Map<String, Object>) stylesMap.get("general");
                for (String key : generalSettings.keySet()) {
                    editor.putFloat("general" + key + eventNumber, Float.parseFloat(generalSettings.get(key).toString()));
                }
            }
            // All sections are written in one apply, and a null map writes nothing.
            editor.apply();
        }
    }
    /**
     * Fills an empty-state view for a section: image "empty_" plus the lowercased identifier, a
     * message chosen by identifier, error and user type, theme font and colour, and an action
     * button only for user type 2.
     */
    public void loadEmptyState(ImageView imageView, TextView label, Button actionButton, String identifier, int error, String actionButtonTitle, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // userId is read without the event suffix, unlike getIntSetting; 1 and 2 select different
        // texts, and any other value leaves the label unchanged in branches that depend on it.
        Integer userType = settings.getInt("userId", 0);
        // "Albums" maps to drawable empty_albums; a missing resource makes getDrawable throw
        // Resources.NotFoundException, which is not caught here.
        int drawableId = context.getResources().getIdentifier("empty_" + identifier.toLowerCase(), "drawable", context.getPackageName());
        try {
            Drawable placeholder = context.getResources().getDrawable(drawableId);
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder);
            }
        } catch (OutOfMemoryError error2) {
            AppLog.debug("common", "emptyPage error:" + error2);
            try {
                Bitmap bitmapPlaceholder = BitmapFactory.decodeResource(context.getResources(), drawableId);
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmapPlaceholder, 250, 250, false));
            } catch (OutOfMemoryError error3) {
                System.gc();
                Bitmap bitmapPlaceholder = BitmapFactory.decodeResource(context.getResources(), drawableId);
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmapPlaceholder, 125, 125, false));
            }
        }
        // A non-zero error selects the load-failure text; zero selects the empty text. Identifiers
        // not listed here leave the label's existing text.
        if (identifier.equals("About")) {
            if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay texto en la sección", "Section text is not yet available", "O texto da seção ainda não apareceu", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade el texto y la foto en la sección", "Add text and photo to the section", "Adicione texto e foto à seção", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar la sección","Unable to download section", "Ocorreu um erro ao carregar a seção", context));
            }
        } else if (identifier.equals("Albums")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no han aparecido las fotos", "Photos have not appeared yet", "Fotos ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade tu primer álbum", "Add your first album", "Adicione seu álbum", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar las fotos","Unable to download photos", "Ocorreu um erro ao carregar fotos", context));
            }
        } else if (identifier.equals("Administration")) {
            label.setText(localize("Se ha producido un error al cargar el menú de administración","Unable to download administration menu", "Ocorreu um erro ao carregar o menu de gerenciamento", context));
        } else if (identifier.equals("Court")) {
            if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay Corte de Honor", "Court of Honor is not yet available", "Convidados de Honra ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Sube tu Corte de Honor", "Add your Court of Honor", "Carregue seus Convidados de Honra", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar Corte de Honor", "Unable to download Court of Honor", "Ocorreu um erro ao carregar os Convidados de Honra", context));
            }
        } else if (identifier.equals("Dresscode")) {
            if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no está el código de vestimenta","Dress code is not yet available", "O dress code ainda não apareceu", context));
                } else if (userType == 2) {
                    label.setText(localize("Indica el código de vestimenta de tu evento","Specify the dress code for your event", "Especifique o dress code para o seu evento", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar el código de vestimenta", "Unable to download dress code", "Ocorreu um erro ao carregar o dress code", context));
            }
        } else if (identifier.equals("Invitations")) { if (error == 0) {
                label.setText(localize("Aún no hay invitaciones", "Invitations have not appeared yet", "Convites ainda não apareceram", context));
            } else {
                label.setText(localize("Se ha producido un error al cargar las invitaciones","Unable to download invitations", "Ocorreu um erro ao carregar convites", context));
            }
        } else if (identifier.equals("Launch")) {
            if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay imagen de la invitación", "Invitation image is not yet available", "A imagem do convite ainda não apareceu", context));
                } else if (userType == 2) {
                    label.setText(localize("Sube la imagen de tu invitación","Upload an image of your invitation", "Carregue a imagem de seu convite", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar la imagen de la invitación","Unable to download an invitation image", "Ocorreu um erro ao carregar a imagem do convite", context));
            }
        } else if (identifier.equals("Navigation")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay lugares de celebración", "Event places are not yet available", "Locais de eventos ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade lugares de celebración de tu evento", "Add your event places","Adicione o local do seu evento", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar lugares de celebración","Unable to download event places", "Ocorreu um erro ao carregar locais de evento", context));
            }
        } else if (identifier.equals("Notifications")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay notificaciones", "There were no notifications yet","Notificações ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Envía a los invitados una notificación", "Send your first notification", "Envie a primeira notificação aos convidados", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar las notificaciones","Unable to download notifications", "Ocorreu um erro ao carregar notificações", context));
            }
        } else if (identifier.equals("Padrinos")) {
            if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay lista de Padrinos", "Padrinos list is not yet available", "A lista de Padrinhos ainda não apareceu", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade la lista de tus Padrinos", "Add your Padrinos list", "Adicione a lista de seus Padrinhos", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar la lista de Padrinos", "Unable to download Padrinos list", "Ocorreu um erro ao carregar a lista de Padrinhos", context));
            }
        } else if (identifier.equals("Photos")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no han aparecido las fotos", "Photos have not appeared yet", "Fotos ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Sube tu primera foto", "Upload your first photo", "Carregue sua primeira foto", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar las fotos","Unable to download photos", "Ocorreu um erro ao carregar fotos", context));
            }
        } else if (identifier.equals("Playlist")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay playlists", "Playlists are not yet available", "Playlists ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade tu primera playlist", "Add your first playlist", "Adicione sua primeira playlist", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar las playlists","Unable to download playlists", "Ocorreu um erro ao carregar playlists", context));
            }
        } else if (identifier.equals("Tracks")) { if (error == 0) {
            if (userType == 1) {
                label.setText(localize("Aún no hay tracks", "Tracks are not yet available", "As faixas ainda não apareceram", context));
            } else if (userType == 2) {
                label.setText(localize("Añade un track", "Add your first track", "Adicione sua primeira faixa", context));
            }
        } else {
            label.setText(localize("Se ha producido un error al cargar los tracks","Unable to download tracks", "Ocorreu um erro ao carregar faixas", context));
        }
        } else if (identifier.equals("Polls")) {
            if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay encuestas", "Polls have not yet appeared", "As enquetes ainda não apareceram", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade tu primera encuesta para los invitados", "Add your first guest poll", "Adicione sua enquete para os convidados", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar las encuestas", "An error occurred while loading the polls", "Ocorreu um erro ao carregar enquetes", context));
            }
        } else if (identifier.equals("Polls_Statistics")) {
            if (error == 0) {
                label.setText(localize("Aún nadie ha completado esta encuesta. Para invitar puedes ir a Administración - Enviar invitaciones.", "No one has completed this poll yet. You can invite guests by going to Administration - Invite guests.", "Ninguém ainda respondeu à enquete. Você pode convidar pessoas clicando em Gerenciamento - Enviar convites.", context));
            } else {
                label.setText(localize("Se ha producido un error al cargar las respuestas", "An error occurred while loading the answers", "Ocorreu um erro ao carregar as respostas", context));
            }
        } else if (identifier.equals("Purchase")) {
            if (error == 0) {
                label.setText(localize("Has comprado todas las secciones disponibles. Pronto aparecerán nuevas.", "You have purchased all the available sections, but soon there will be new ones.", "Você comprou todas as seções disponíveis, mas as novas estarão disponíveis em breve.", context));
            } else {
                label.setText(localize("Se ha producido un error al cargar las secciones","Unable to download sections", "Ocorreu um erro ao carregar seções", context));
            }
        } else if (identifier.equals("PurchaseBackground")) { label.setText(localize("Se ha producido un error al cargar los fondos.","Unable to download backgrounds", "Ocorreu um erro ao carregar fundos", context));
        } else if (identifier.equals("Rsvp")) { label.setText(localize("Se ha producido un error al cargar la información sobre tu RSVP","Unable to download your RSVP information", "Ocorreu um erro ao carregar os informações de seu RSVP", context));
        } else if (identifier.equals("RsvpPurchase")) { label.setText(localize("Añade la sección RSVP para que los invitados puedan confirmar la asistencia", "Add the RSVP section so that guests can confirm participation", "Adicione uma seção RSVP para que os convidados confirmem sua participação", context));
        } else if (identifier.equals("Seatings")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay esquema de asientos", "Seating plan is not yet available", "O plano de assentos ainda não apareceu",context));
                } else if (userType == 2) {
                    label.setText(localize("Añade el esquema de asientos", "Add your seating plan", "Adicione o plano de assentos", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar el esquema de asientos", "Unable to download seating plan", "Ocorreu um erro ao carregar o plano de assentos", context));
            }
        } else if (identifier.equals("Snapchat")) { if (error == 0) {
                label.setText(localize("Aún no hay filtros", "Filters have not appeared yet","Filtros ainda não apareceram", context));
            } else {
                label.setText(localize("Se ha producido un error al cargar los filtros","Unable to download filters", "Ocorreu um erro ao carregar filtros", context));
            }
        } else if (identifier.equals("Statistics")) { if (error == 0) {
                label.setText(localize("La lista de invitados está vacía. Para invitarlos puedes ir a Administración - Enviar invitaciones.", "Guest list is empty. You can invite guests by going to Administration - Invite guests.", "A lista de convidados está vazia no momento. Você pode convidar pessoas clicando em Gerenciamento - Enviar convites.", context));
            } else {
                label.setText(localize("Se ha producido un error al cargar la lista de invitados", "Unable to download guest list", "Ocorreu um erro ao carregar a lista de convidados", context));
            }
        } else if (identifier.equals("Suggestions")) { if (error == 0) {
                label.setText(localize("Aún no hay nuevas secciones", "New sections are not yet available", "Novas seções ainda não apareceram",context));
            } else {
                label.setText(localize("Se ha producido un error al cargar cargar las nuevas secciones", "Unable to download new sections", "Ocorreu um erro ao carregar novas seções", context));
            }
        } else if (identifier.equals("Timeline")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay horario", "Timeline is not yet available", "A programação ainda não apareceu", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade el horario de tu evento", "Add your event timeline", "Adicione uma programação de seu evento", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar cargar el horario", "Unable to download timeline", "Ocorreu um erro ao carregar a programação", context));
            }
        } else if (identifier.equals("Voting")) { if (error == 0) {
                label.setText(localize("Ahora no hay nuevas secciones", "No new sections now", "Agora não há novas seções", context));
            } else {
                label.setText(localize("Se ha producido un error al cargar las nuevas secciones", "Unable to download new sections", "Ocorreu um erro ao carregar novas seções", context));
            }
        } else if (identifier.equals("Wishlist")) { if (error == 0) {
                if (userType == 1) {
                    label.setText(localize("Aún no hay lista de regalos", "Wishlist is not yet available", "A lista de presentes ainda não apareceu", context));
                } else if (userType == 2) {
                    label.setText(localize("Añade tu lista de regalos", "Add your wishlist", "Adicione sua lista de presentes", context));
                }
            } else {
                label.setText(localize("Se ha producido un error al cargar la lista de regalos", "Unable to download wishlist", "Ocorreu um erro ao carregar a lista de presentes", context));
            }
        }
        // Font and colour are applied after the text so every branch, including unknown
        // identifiers, gets the same styling.
        applyFont(label, "demi", context);
        applyThemeTextColor(label, context);
        imageView.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);
        // The action button is shown only when a title is given, the user type is 2 and the button
        // exists; otherwise it keeps its current state.
        if ((actionButtonTitle != null) && (actionButtonTitle.length() > 0)) {
            if ((userType == 2) && (actionButton != null)) {
                actionButton.setText(actionButtonTitle);
                applyFont(actionButton, "bold", context);
                styleAccentButton(actionButton, context);
                actionButton.setEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Returns the stored menu background colour, or opaque white when red reads as the 0.01
     * "unset" value. Components 0.2, 0.4 and 0.6 become 51, 102 and 153.
     */
    public int getMenuBackgroundColor(Context context) {
        if (getFloatSetting("menubackgroundColorRed", context) != 0.01f) {
            // getFloatSetting caps each component at 1, so no channel goes above 0xff.
            return Color.argb(0xff, Math.round(0xff * getFloatSetting("menubackgroundColorRed", context)), Math.round(0xff * getFloatSetting("menubackgroundColorGreen", context)), Math.round(0xff * getFloatSetting("menubackgroundColorBlue", context)));
        } else {
            return Color.argb(0xff, 0xff, 0xff, 0xff);
        }
    }
    /**
     * Same scheme as getMenuBackgroundColor, defaulting to opaque black.
     */
    public int getMenuTextColor(Context context) {
        if (getFloatSetting("menutextColorRed", context) != 0.01f) {
            AppLog.debug("menuText", "red: "+getFloatSetting("menutextColorRed", context));
            return Color.argb(0xff, Math.round(0xff * getFloatSetting("menutextColorRed", context)), Math.round(0xff * getFloatSetting("menutextColorGreen", context)), Math.round(0xff * getFloatSetting("menutextColorBlue", context)));
        } else {
            return Color.argb(0xff, 0x00, 0x00, 0x00);
        }
    }
    /**
     * Defaults to the light grey 0xfafafa, the same colour applyHeaderStyle uses for editing
     * screens.
     */
    public int getNavbarBackgroundColor(Context context) {
        if (getFloatSetting("navbarbackgroundColorRed", context) != 0.01f) {
            return Color.argb(0xff, Math.round(0xff * getFloatSetting("navbarbackgroundColorRed", context)), Math.round(0xff * getFloatSetting("navbarbackgroundColorGreen", context)), Math.round(0xff * getFloatSetting("navbarbackgroundColorBlue", context)));
        } else {
            return Color.argb(0xff, 0xfa, 0xfa, 0xfa);
        }
    }
    /**
     * Defaults to opaque black.
     */
    public int getNavbarTextColor(Context context) {
        if (getFloatSetting("navbartextColorRed", context) != 0.01f) {
            return Color.argb(0xff, Math.round(0xff * getFloatSetting("navbartextColorRed", context)), Math.round(0xff * getFloatSetting("navbartextColorGreen", context)), Math.round(0xff * getFloatSetting("navbartextColorBlue", context)));
        } else {
            return Color.argb(0xff, 0x00, 0x00, 0x00);
        }
    }
    /**
     * The unset check goes through getFloatSetting, but the components come from
     * getRawFloatSetting, so they are not capped at 1; the default is opaque white.
     */
    public int getTextColor(Context context) {
        if (getFloatSetting("generaltextColorRed", context) != 0.01f) {
            return Color.argb(0xff, Math.round(0xff * getRawFloatSetting("generaltextColorRed", context)), Math.round(0xff * getRawFloatSetting("generaltextColorGreen", context)), Math.round(0xff * getRawFloatSetting("generaltextColorBlue", context)));
        } else {
            return Color.argb(0xff, 0xff, 0xff, 0xff);
        }
    }
    public void applyThemeTextColor(TextView label, Context context) {
        label.setTextColor(getTextColor(context));
    }
    /**
     * Shows and enables the button only for user type 2, read unsuffixed from "profile"; every
     * other value hides and disables it.
     */
    public void setButtonEnabledForUser(ImageButton button, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        Integer userType = settings.getInt("userId", 0);
        if (userType == 2) {
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
        } else {
            button.setVisibility(View.INVISIBLE);
            button.setEnabled(false);
        }
    }
    /**
     * Fixed grey tabs: unselected text at alpha 0x7d, selected text and indicator opaque.
     */
    public void styleTabLayout(TabLayout tabs) {
        tabs.setTabTextColors(Color.argb(0x7d, 0xaa, 0xaa, 0xaa),Color.argb(0xff, 0xaa, 0xaa, 0xaa));
        tabs.setSelectedTabIndicatorColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));
    }
    /**
     * Selected tabs use the theme text colour, unselected ones the same RGB at alpha 0x50, about
     * 31% opacity.
     */
    public void styleTabs(TabLayout tabs, Context context) {
        int textColor = getTextColor(context);
        tabs.setTabTextColors(Color.argb(0x50, Color.red(textColor),Color.green(textColor),Color.blue(textColor)),textColor);
        tabs.setSelectedTabIndicatorColor(textColor);
    }
    /**
     * Walks TabLayout's own view tree, in which the first child holds one ViewGroup per tab, and
     * applies the demi font to every direct TextView child of each tab. A different structure
     * would fail at the ViewGroup casts.
     */
    public void applyTabFonts(TabLayout tabLayout, Context context) {
        ViewGroup mainLayout = (ViewGroup) tabLayout.getChildAt(0);
        for(int i=0; i < mainLayout.getChildCount(); i++) {
            ViewGroup tabcontent = (ViewGroup) mainLayout.getChildAt(i);
            for(int j=0; j < tabcontent.getChildCount(); j++) {
                View child = tabcontent.getChildAt(j);
                if (child instanceof TextView){
                    applyFont((TextView)child, "demi", context);
                }
            }
        }
    }

    /**
     * Loads a typeface from assets named after fontType in lower case, first as .ttf, then as
     * .otf. fontType must not be null, and if both loads fail the second exception reaches the
     * caller.
     */
    public void applyFont(TextView label, String fontType, Context context) {
        // Names containing "Avenir" are reduced to three asset names: "AvenirNext-DemiBold" gives
        // "demi" because Demi is checked before Bold, "Avenir-Bold" gives "bold", and anything
        // else gives "regular".
        if ((fontType != null) && fontType.contains("Avenir")) {
            if (fontType.contains("Demi")) {
                fontType = "demi";
            } else if (fontType.contains("Bold")) {
                fontType = "bold";
            } else {
                fontType = "regular";
            }
        }
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontType.toLowerCase() + ".ttf");
        } catch (Exception e) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontType.toLowerCase() + ".otf");
        }
        label.setTypeface(typeface);
    }
    /**
     * Same lookup as applyFont, but when both the .ttf and .otf assets are missing it offers an
     * app update and falls back to regular.ttf, so the label still gets a typeface.
     */
    public void applyFontWithFallback(TextView label, String fontType, final Context context) {
        if ((fontType != null) && fontType.contains("Avenir")) {
            if (fontType.contains("Demi")) {
                fontType = "demi";
            } else if (fontType.contains("Bold")) {
                fontType = "bold";
            } else {
                fontType = "regular";
            }
        }
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontType.toLowerCase() + ".ttf");
        } catch (Exception e) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontType.toLowerCase() + ".otf");
            } catch (Exception ex) {
                // The prompt needs a context that can show a dialog, and the label is styled at
                // once without waiting for the user's answer.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                dialogBuilder.setTitle(localize("Actualizar", "Update", "Atualizar", context));
                dialogBuilder.setMessage(localize("Actualiza la aplicación para descargar las fuentes que faltan", "Update the app to download the missing fonts", "Atualize o aplicativo para baixar fontes perdidas", context));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setNegativeButton(localize("Cancelar", "Cancel", "Cancelar", context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialogBuilder.setPositiveButton(localize("Actualizar", "Update", "Atualizar", context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                        appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            context.startActivity(appStoreIntent);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                typeface = Typeface.createFromAsset(context.getAssets(), "regular.ttf");
            }
        }
        label.setTypeface(typeface);
    }
    /**
     * Styles a screen header: the activity "Edit" or "edit" gets fixed grey, black and an EDITING
     * title, while any other activity gets the stored navbar colours and a title from the setting
     * activity plus "NavigationTitle", such as "AlbumsNavigationTitle".
     */
    public void applyHeaderStyle(LinearLayout header, TextView title, ImageButton menu, ImageButton right, ImageButton left, String activity, Context context) {
        if ((activity != null) && (activity.equals("Edit") || activity.equals("edit"))) {
            if (header != null) {
                header.setBackgroundColor(Color.argb(0xff, 0xfa, 0xfa, 0xfa));
            }
            if (title != null) {
                title.setTextColor(Color.argb(0xff, 0x00, 0x00, 0x00));
                applyFont(title, "demi", context);
                title.setText(localize("EDICÍON", "EDITING", "EDIÇÃO", context));
            }
            if (menu != null) {
                // SRC_ATOP paints the icon's opaque pixels in the given colour while keeping its
                // shape; each ImageButton must already hold a drawable.
                menu.getDrawable().setColorFilter(Color.argb(0xff, 0x00, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
            }
            if (right != null) {
                right.getDrawable().setColorFilter(Color.argb(0xff, 0x00, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
            }
            if (left != null) {
                left.getDrawable().setColorFilter(Color.argb(0xff, 0x00, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            if (header != null) {
                header.setBackgroundColor(getNavbarBackgroundColor(context));
            }
            if (title != null) {
                title.setTextColor(getNavbarTextColor(context));
                applyFont(title, "demi", context);
                // A missing title setting gives an empty string; toUpperCase uses the default
                // locale.
                title.setText(getStringSetting(activity + "NavigationTitle", context).toUpperCase());
            }
            if (menu != null) {
                menu.getDrawable().setColorFilter(getNavbarTextColor(context), PorterDuff.Mode.SRC_ATOP);
            }
            if (right != null) {
                right.getDrawable().setColorFilter(getNavbarTextColor(context), PorterDuff.Mode.SRC_ATOP);
            }
            if (left != null) {
                left.getDrawable().setColorFilter(getNavbarTextColor(context), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Sets up and shows a title-less, cancellable loading dialog with a transparent window, a
     * black spinner and a localized message.
     */
    public void showLoadingDialog(String spanish, String english, String portuguese, Dialog loadingDialog, Context context) {
        // requestWindowFeature must come before setContentView; Android rejects it once content
        // has been set.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(R.layout.dialog);
        try {
            // getWindow can be null for a dialog without a window, so the background call is
            // guarded.
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (NullPointerException e) {
            AppLog.debug("loading", "exc: " + e);
        }
        ProgressBar loadingProgressBar = (ProgressBar) loadingDialog.findViewById(R.id.toastPB);
        TextView loadingTextView = (TextView) loadingDialog.findViewById(R.id.text);
        // 000 is an octal literal equal to 0, so the tint is opaque black.
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(0xff, 0, 000, 000), android.graphics.PorterDuff.Mode.MULTIPLY);
        loadingTextView.setText(localize(spanish, english, portuguese, context));
        loadingDialog.show();
    }
    /**
     * If the dialog is showing, only its text is replaced; otherwise the layout is rebuilt,
     * progress is set as an int, truncated so 42.9 gives 42, and the dialog is shown.
     */
    public void updateLoadingDialog(String spanish, String english, String portuguese, Dialog loadingDialog, float progress, Context context) {
        if (loadingDialog.isShowing()) {
            TextView loadingTextView = loadingDialog.findViewById(R.id.text);
            loadingTextView.setText(localize(spanish, english, portuguese, context));
        } else {
            loadingDialog.setCancelable(true);
            loadingDialog.setContentView(R.layout.dialog);
            try {
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (NullPointerException e) {
                AppLog.debug("loading", "exc: " + e);
            }
            ProgressBar loadingProgressBar = (ProgressBar) loadingDialog.findViewById(R.id.toastPB);
            TextView loadingTextView = (TextView) loadingDialog.findViewById(R.id.text);
            loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(0xff, 0, 000, 000), PorterDuff.Mode.MULTIPLY);
            loadingProgressBar.setProgress((int)progress);
            loadingTextView.setText(localize(spanish, english, portuguese, context));
            loadingDialog.show();
        }
    }

    /**
     * Posts a message to Firebase Cloud Messaging for the topic title plus event number; the title
     * argument forms only the topic name and is not shown. With title "guests" and event number
     * "123" the target is "/topics/guests123".
     */
    public void sendPushNotification(final String message, final String title, Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        final String eventNumber = settings.getString("eventNumber", "");
        final String FCM_MESSAGE_URL = "https://fcm.googleapis.com/fcm/send";
        final MediaType JSON;
        JSON = MediaType.parse("application/json; charset=utf-8");
        // The request runs in doInBackground because Android forbids network calls on the main
        // thread; execute should be called from the main thread.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> sender = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject json = new JSONObject();
                    JSONObject data = new JSONObject();
                    JSONObject notification = new JSONObject();
                    notification.put("body", message);
                    notification.put("sound","default");
                    // The payload is
                    // {"notification":{"body":message,"sound":"default"},"to":"/topics/<topic>","priority":"high","data":{"topic":"<topic>"}}.
                    data.put("topic", title+eventNumber);
                    json.put("notification", notification);
                    json.put("to", "/topics/"+title+eventNumber);
                    json.put("priority", "high");
                    json.put("data", data);
                    RequestBody body = RequestBody.create(JSON, json.toString());
                    Request request = new Request.Builder()
                            .header("Authorization", "key=" + "YOUR_FCM_SERVER_KEY")
                            .url(FCM_MESSAGE_URL)
                            .post(body)
                            .build();
                    // execute blocks the background thread until the response arrives; the body is
                    // read and discarded, and any failure, including a null body, is only logged.
                    client.newCall(request).execute().body().string();
                } catch (Exception e) {
                    AppLog.error("sendPush", ""+e);
                }
                return null;
            }
        };

        sender.execute();
    }

    /**
     * Builds text to append to outgoing messages: a line "#:" with part of the event number, then
     * a localized request not to delete the text.
     */
    public String buildEventFooter(Context context) {
        SharedPreferences settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = settings.getString("eventNumber", "");
        String push = "\n#:000";
        if (eventNumber != null) {
            // Only event numbers longer than ten characters are used, without their last ten:
            // "12345678901234" gives "#:1234". Shorter or empty ones keep "#:000".
            if (eventNumber.length() > 10) {
                push = "\n#:" + eventNumber.substring(0, eventNumber.length() - 10);
            }
        }
        push = push + "\n" + localize("↑ NO ELIMINES ESTE TEXTO", "↑ DO NOT DELETE THIS TEXT", "↑ NÃO ELIMINAR", context);
        return push;
    }

}
