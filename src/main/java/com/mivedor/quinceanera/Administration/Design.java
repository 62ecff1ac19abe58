/*
 * Lets the user choose colors for three parts of an event profile (a menu panel, a navigation bar
 * and general text), preview them live, and store them in Firestore. onCreate inflates the layout,
 * binds the views, reads the event number from preferences and listens to the
 * events/event<number>/design/colors document. Each snapshot is handed to
 * UiHelper.saveStyleSettings, then the five color fields are reloaded from the helper's getters
 * and every preview is redrawn. The "Change color" buttons open one of three picker panels and
 * record which section and target is being edited. "Set color" copies the picker's color into the
 * matching field, and the save button writes all five colors back to the same document.
 */
package com.mivedor.quinceanera.Administration;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity owns the Firestore listener registration and removes it in onDestroy. The five int
 * color fields are the single in-memory copy that the pickers, the previews and the save handler
 * all read and write.
 */
public class Design extends AppCompatActivity {
    /**
     * Tag passed to AppLog.error for both the listen failure and the save failure.
     */
    String logTag = "Design";
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    String eventNumber;
    UiHelper helper = new UiHelper();
    /**
     * Packed ARGB color ints, 0 until the first snapshot callback fills them from the helper. A
     * value of 0 also makes addBorderForLightColor skip the border.
     */
    int menuTextColor = 0;
    int menuBackgroundColor = 0;
    int navbarTextColor = 0;
    int navbarBackgroundColor = 0;
    int generalTextColor = 0;
    /**
     * Set together by showColorPicker and read by saveSelectedColor to decide which field receives
     * the picked color. Both stay empty until a picker is opened, and with empty values
     * saveSelectedColor changes no color.
     */
    String currentSection = "";
    String currentTarget = "";
    /**
     * Used as a flag: saveSelectedColor sets it to 1, and only a successful Firestore write resets
     * it to 0. The back button reads it to choose between the exit dialog and finishing.
     */
    int unsavedChanges = 0;
    /**
     * Handed to helper.loadBackground and kept in a field, so the list stays referenced for as
     * long as the activity lives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();
    /**
     * Registration returned by addSnapshotListener in onCreate, removed and cleared in onDestroy.
     */
    ListenerRegistration colorsListener;

    /**
     * All view fields below are assigned in bindViews and are null before it runs.
     */
    LinearLayout navigationView;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    TextView menuTitle;
    RelativeLayout menuView;
    TextView menuViewTitle;
    ImageButton menuViewIcon;
    TextView menuTextColorTitle;
    ImageButton menuTextColorImageButton;
    Button menuTextColorButton;
    TextView menuBackgroundColorTitle;
    ImageButton menuBackgroundColorImageButton;
    Button menuBackgroundColorButton;
    TextView navbarTitle;
    LinearLayout navbarView;
    TextView navbarViewTitle;
    ImageButton navbarViewButton;
    TextView navbarTextColorTitle;
    ImageButton navbarTextColorImageButton;
    Button navbarTextColorButton;
    TextView navbarBackgroundColorTitle;
    Button navbarBackgroundColorButton;
    ImageButton navbarBackgroundColorImageButton;
    TextView generalTitle;
    ImageView generalViewImage;
    TextView generalViewTitle;
    TextView generalTextColorTitle;
    ImageButton generalTextColorImageButton;
    Button generalTextColorButton;
    Button saveButton;
    ProgressBar savePB;
    LinearLayout menuColorPicker;
    Button menuSetColorButton;
    ColorPickerView menuColorPickerView;
    LightnessSlider menuColorSlider;
    LinearLayout navbarColorPicker;
    Button navbarSetColorButton;
    ColorPickerView navbarColorPickerView;
    LightnessSlider navbarColorSlider;
    LinearLayout generalColorPicker;
    Button generalSetColorButton;
    ColorPickerView generalColorPickerView;
    LightnessSlider generalColorSlider;



    /**
     * Shows the picker panel for the given section and hides the other two, then preloads that
     * picker and its lightness slider with the current color of the chosen target. The general
     * section only has a "text" target, so calling it with "background" shows the panel without
     * presetting a color. An unknown section leaves every panel as it is, but section and target
     * are still recorded.
     */
    public void showColorPicker(String section, String target) {
        if (section.equals("menu")) {
            menuColorPicker.setVisibility(View.VISIBLE);
            navbarColorPicker.setVisibility(View.GONE);
            generalColorPicker.setVisibility(View.GONE);
            if (target.equals("text")) {
                menuColorPickerView.setColor(menuTextColor, true);
                menuColorSlider.setColor(menuTextColor);
            } else if (target.equals("background")) {
                menuColorPickerView.setColor(menuBackgroundColor, true);
                menuColorSlider.setColor(menuBackgroundColor);
            }
        } else if (section.equals("navbar")) {
            navbarColorPicker.setVisibility(View.VISIBLE);
            generalColorPicker.setVisibility(View.GONE);
            menuColorPicker.setVisibility(View.GONE);
            if (target.equals("text")) {
                navbarColorPickerView.setColor(navbarTextColor, true);
                navbarColorSlider.setColor(navbarTextColor);
            } else if (target.equals("background")) {
                navbarColorPickerView.setColor(navbarBackgroundColor, true);
                navbarColorSlider.setColor(navbarBackgroundColor);
            }
        } else if (section.equals("general")) {
            generalColorPicker.setVisibility(View.VISIBLE);
            menuColorPicker.setVisibility(View.GONE);
            navbarColorPicker.setVisibility(View.GONE);
            if (target.equals("text")) {
                generalColorPickerView.setColor(generalTextColor, true);
                generalColorSlider.setColor(generalTextColor);
            }
        }
        // Recorded last, so the next "Set color" tap in saveSelectedColor writes into the field
        // that belongs to this section and target.
        currentSection = section;
        currentTarget = target;
    }

    /**
     * Adds a thin light grey outline when a color is close to white, so a near-white swatch stays
     * visible against a light screen. The check adds up the three RGB channels, whose maximum is
     * 765, and ignores alpha. For example, white gives 765 and gets a border, (230,230,230) gives
     * exactly 690 and gets none, and (240,230,230) gives 700 and gets one.
     */
    public void addBorderForLightColor(GradientDrawable shape, int color) {
        if (color != 0) {
            int colorTotal = Color.red(color) + Color.green(color) + Color.blue(color);
            // Strictly greater than, so a sum of exactly 690 gets no outline.
            if (colorTotal > 690) {
                // The stroke width is 1dp converted to pixels and truncated by the int cast. With
                // density 2.0 it is 2 px, and with density 1.5 it is 1 px.
                shape.setStroke((int) (1 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 235, 235, 235));
            }
        }
    }

    /**
     * Reads the selected color from the picker of the recorded section into the matching field,
     * then redraws only that section's preview. Nothing is sent to Firestore here; the change
     * stays in memory until the save button is pressed.
     */
    public void saveSelectedColor() {
        if (currentSection.equals("menu")) {
            if (currentTarget.equals("text")) {
                menuTextColor = menuColorPickerView.getSelectedColor();
            } else if (currentTarget.equals("background")) {
                menuBackgroundColor = menuColorPickerView.getSelectedColor();
            }
            refreshMenuPreview();
        } else if (currentSection.equals("navbar")) {
            if (currentTarget.equals("text")) {
                navbarTextColor = navbarColorPickerView.getSelectedColor();
            } else if (currentTarget.equals("background")) {
                navbarBackgroundColor = navbarColorPickerView.getSelectedColor();
            }
            refreshNavbarPreview();
        } else if (currentSection.equals("general")) {
            if (currentTarget.equals("text")) {
                generalTextColor = generalColorPickerView.getSelectedColor();
            }
            refreshGeneralPreview();
        }
        // Set even when no section or target matched. After any "Set color" tap, the back button
        // therefore asks before leaving.
        unsavedChanges = 1;
    }

    /**
     * Called from the snapshot listener after all five fields are reloaded, so every preview and
     * swatch matches the stored settings.
     */
    public void refreshAllViews() {
        refreshMenuPreview();
        refreshNavbarPreview();
        refreshGeneralPreview();
    }

    /**
     * Colors the sample text and its swatch. Only the text color is shown here; the sample's
     * background comes from helper.loadBackground in bindViews.
     */
    public void refreshGeneralPreview() {
        generalViewTitle.setTextColor(generalTextColor);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(generalTextColor);
        // The 15dp radius is converted with the system density. For example, at density 3.0 it
        // becomes 45 px.
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderForLightColor(shape, generalTextColor);
        generalTextColorImageButton.setBackgroundDrawable(shape);
    }

    /**
     * Redraws the menu sample (panel background, title color and icon tint) and the two menu
     * swatches. Each view gets its own GradientDrawable, because a Drawable keeps the bounds and
     * state of the view that draws it.
     */
    public void refreshMenuPreview() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(menuBackgroundColor);
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderForLightColor(shape, menuBackgroundColor);
        menuView.setBackground(shape);

        menuViewTitle.setTextColor(menuTextColor);
        // SRC_ATOP paints the text color only over the icon's non-transparent pixels, so the icon
        // keeps its shape and takes the text color.
        menuViewIcon.getDrawable().setColorFilter(menuTextColor, PorterDuff.Mode.SRC_ATOP);

        GradientDrawable shape2 = new GradientDrawable();
        shape2.setColor(menuTextColor);
        shape2.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderForLightColor(shape2, menuTextColor);
        menuTextColorImageButton.setBackgroundDrawable(shape2);

        GradientDrawable shape3 = new GradientDrawable();
        shape3.setColor(menuBackgroundColor);
        shape3.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderForLightColor(shape3, menuBackgroundColor);
        menuBackgroundColorImageButton.setBackgroundDrawable(shape3);
    }

    /**
     * Same steps as refreshMenuPreview for the navigation bar sample and its two swatches.
     */
    public void refreshNavbarPreview() {
        // Unlike the menu panel, this background gets no corner radius, so the bar sample keeps
        // square corners.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(navbarBackgroundColor);
        addBorderForLightColor(shape, navbarBackgroundColor);
        navbarView.setBackground(shape);

        navbarViewTitle.setTextColor(navbarTextColor);
        navbarViewButton.getDrawable().setColorFilter(navbarTextColor, PorterDuff.Mode.SRC_ATOP);

        GradientDrawable shape2 = new GradientDrawable();
        shape2.setColor(navbarTextColor);
        shape2.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderForLightColor(shape2, navbarTextColor);
        navbarTextColorImageButton.setBackgroundDrawable(shape2);

        GradientDrawable shape3 = new GradientDrawable();
        shape3.setColor(navbarBackgroundColor);
        shape3.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        addBorderForLightColor(shape3, navbarBackgroundColor);
        navbarBackgroundColorImageButton.setBackgroundDrawable(shape3);
    }

    /**
     * Must run after setContentView, because every findViewById call depends on the inflated
     * layout. It binds the views, then applies fonts, style, localized texts and click listeners.
     * The save listener uses firestore and eventNumber, which onCreate assigns only after this
     * method returns; they are set before any click can reach the listener.
     */
    public void bindViews() {
        // Findviews
        navigationView = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        // Closes the screen right away when nothing has changed; otherwise helper.showExitDialog
        // takes over the decision.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unsavedChanges == 1) {
                    helper.showExitDialog(Design.this);
                } else {
                    finish();
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        menuTitle = findViewById(R.id.menuTitle);
        menuView = findViewById(R.id.menuView);
        menuViewTitle = findViewById(R.id.menuViewTitle);
        menuViewIcon = findViewById(R.id.menuViewIcon);
        menuTextColorTitle = findViewById(R.id.menuTextColorTitle);
        menuTextColorImageButton = findViewById(R.id.menuTextColorImageButton);
        menuTextColorButton = findViewById(R.id.menuTextColorButton);
        menuBackgroundColorTitle = findViewById(R.id.menuBackgroundColorTitle);
        menuBackgroundColorImageButton = findViewById(R.id.menuBackgroundColorImageButton);
        menuBackgroundColorButton = findViewById(R.id.menuBackgroundColorButton);
        navbarTitle = findViewById(R.id.navbarTitle);
        navbarView = findViewById(R.id.navbarView);
        navbarViewTitle = findViewById(R.id.navbarViewTitle);
        navbarViewButton = findViewById(R.id.navbarViewButton);
        navbarTextColorTitle = findViewById(R.id.navbarTextColorTitle);
        navbarTextColorButton = findViewById(R.id.navbarTextColorButton);
        navbarTextColorImageButton = findViewById(R.id.navbarTextColorImageButton);
        navbarBackgroundColorTitle = findViewById(R.id.navbarBackgroundColorTitle);
        navbarBackgroundColorButton = findViewById(R.id.navbarBackgroundColorButton);
        navbarBackgroundColorImageButton = findViewById(R.id.navbarBackgroundColorImageButton);
        generalTitle = findViewById(R.id.generalTitle);
        generalViewImage = findViewById(R.id.generalViewImage);
        generalViewTitle = findViewById(R.id.generalViewTitle);
        generalTextColorTitle = findViewById(R.id.generalTextColorTitle);
        generalTextColorImageButton = findViewById(R.id.generalTextColorImageButton);
        generalTextColorButton = findViewById(R.id.generalTextColorButton);
        saveButton = findViewById(R.id.saveButton);
        savePB = findViewById(R.id.savePB);
        menuColorPicker = findViewById(R.id.menuColorPicker);
        menuSetColorButton = findViewById(R.id.menuSetColorButton);
        menuColorPickerView = findViewById(R.id.menuColorPickerView);
        menuColorSlider = findViewById(R.id.menuColorSlider);
        navbarColorPicker = findViewById(R.id.navbarColorPicker);
        navbarSetColorButton = findViewById(R.id.navbarSetColorButton);
        navbarColorPickerView = findViewById(R.id.navbarColorPickerView);
        navbarColorSlider = findViewById(R.id.navbarColorSlider);
        generalColorPicker = findViewById(R.id.generalColorPicker);
        generalSetColorButton = findViewById(R.id.generalSetColorButton);
        generalColorPickerView = findViewById(R.id.generalColorPickerView);
        generalColorSlider = findViewById(R.id.generalColorSlider);

        // Fonts
        helper.applyFont(headerTitle,"regular",getBaseContext());
        // Each view gets one of the helper's named weights: "regular", "demi" or "bold".
        helper.applyFont(menuTitle,"demi",getBaseContext());
        helper.applyFont(menuViewTitle,"demi",getBaseContext());
        helper.applyFont(menuTextColorTitle,"regular",getBaseContext());
        helper.applyFont(menuTextColorButton,"bold",getBaseContext());
        helper.applyFont(menuBackgroundColorTitle,"regular",getBaseContext());
        helper.applyFont(menuBackgroundColorButton,"bold",getBaseContext());
        helper.applyFont(navbarTitle,"demi",getBaseContext());
        helper.applyFont(navbarViewTitle,"demi",getBaseContext());
        helper.applyFont(navbarTextColorTitle,"regular",getBaseContext());
        helper.applyFont(navbarTextColorButton,"bold",getBaseContext());
        helper.applyFont(navbarBackgroundColorTitle,"regular",getBaseContext());
        helper.applyFont(navbarBackgroundColorButton,"bold",getBaseContext());
        helper.applyFont(generalTitle,"demi",getBaseContext());
        helper.applyFont(generalViewTitle,"regular",getBaseContext());
        helper.applyFont(generalTextColorTitle,"regular",getBaseContext());
        helper.applyFont(generalTextColorButton,"bold",getBaseContext());
        helper.applyFont(saveButton,"bold",getBaseContext());
        helper.applyFont(menuSetColorButton,"bold",getBaseContext());
        helper.applyFont(navbarSetColorButton,"bold",getBaseContext());
        helper.applyFont(generalSetColorButton,"bold",getBaseContext());

        // Style
        helper.styleButtonWithColor(saveButton, 76, 218, 100);
        // The same three values also go to startLoading and finishLoading below, so the
        // button looks the same before and after saving.
        helper.loadBackground(generalViewImage, picassoTargets, this);
        // The header style is applied to the navigation bar, its title and the back button bound
        // above.
        helper.applyHeaderStyle(navigationView, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // Load UI Info
        navigationTitle.setText(helper.localize("DISEÑO", "DESIGN", "DESIGN", getBaseContext()));
        // Every localize call passes the same text in Spanish, English and Portuguese, in that
        // order; the helper picks one using the context.
        headerTitle.setText(helper.localize("Aquí puedes instalar los colores para modificar el diseño de tu perfil", "Here you can set your own colors for different design elements of the profile", "Aqui você pode escolher as cores para diferentes elementos do perfil", getBaseContext()));
        menuTitle.setText(helper.localize("Menú", "Menu", "Menu", getBaseContext()));
        menuViewTitle.setText(helper.localize("Administración", "Administration", "Gerenciamento", getBaseContext()).toUpperCase());
        navbarTitle.setText(helper.localize("Barra de navegación", "Navigation bar", "Barra de navegação", getBaseContext()));
        navbarViewTitle.setText(helper.localize("NOTIFICACIONES", "NOTIFICATIONS", "NOTIFICAÇÕES", getBaseContext()));
        generalTitle.setText(helper.localize("Texto", "Text", "Texto", getBaseContext()));
        generalViewTitle.setText(helper.localize("Ejemplo de texto con el fondo elegido para que puedas comprobar si se ve bien", "Example of the text with your background so you can check if the text is clearly visible", "Amostra do texto com o fundo para que você possa verificar se o texto está claramente visível", getBaseContext()));
        menuSetColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        navbarSetColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        generalSetColorButton.setText(helper.localize("Establecer color", "Set color", "Definir a cor", getBaseContext()));
        menuTextColorTitle.setText(helper.localize("Color de texto", "Text color", "Cor do texto", getBaseContext()));
        navbarTextColorTitle.setText(helper.localize("Color de texto", "Text color", "Cor do texto", getBaseContext()));
        generalTextColorTitle.setText(helper.localize("Color de texto", "Text color", "Cor do texto", getBaseContext()));
        menuBackgroundColorTitle.setText(helper.localize("Color de fondo", "Background color", "Cor de fundo", getBaseContext()));
        navbarBackgroundColorTitle.setText(helper.localize("Color de fondo", "Background color", "Cor de fundo", getBaseContext()));
        menuTextColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", getBaseContext()));
        menuBackgroundColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", getBaseContext()));
        navbarTextColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", getBaseContext()));
        navbarBackgroundColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", getBaseContext()));
        generalTextColorButton.setText(helper.localize("Cambiar color", "Change color", "Alterar a cor", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));

        // Set Actions
        menuSetColorButton.setOnClickListener(new View.OnClickListener() {
            // All three "Set color" buttons call the same method. The field that changes is
            // decided by currentSection and currentTarget, not by which button was tapped.
            @Override
            public void onClick(View v) {
                saveSelectedColor();
            }
        });
        menuTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each "Change color" button passes a fixed section and target pair. These strings
                // must match the ones compared in showColorPicker and saveSelectedColor.
                showColorPicker("menu", "text");
            }
        });
        menuBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker("menu", "background");
            }
        });
        navbarSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelectedColor();
            }
        });
        navbarTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker("navbar", "text");
            }
        });
        navbarBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker("navbar", "background");
            }
        });
        generalSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelectedColor();
            }
        });
        generalTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker("general", "text");
            }
        });

        // Shows progress, closes any open picker, and builds a nested map with one entry per
        // section. Each entry holds color channels as fractions from 0 to 1; alpha is not stored.
        // The map is then merged into the colors document.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show progress
                helper.startLoading(saveButton, savePB, 76, 218, 100);
                // Hide color pickers
                menuColorPicker.setVisibility(View.GONE);
                // Hiding all three panels prevents a picker from staying open while the save runs.
                navbarColorPicker.setVisibility(View.GONE);
                generalColorPicker.setVisibility(View.GONE);
                // Save data
                Map<String, Object> menuData = new HashMap<>();
                // For example, a red channel of 128 is stored as about 0.502, 255 as 1.0, and 0 as
                // 0.0.
                menuData.put("textColorRed", normalizeChannel(Color.red(menuTextColor)));
                menuData.put("textColorGreen", normalizeChannel(Color.green(menuTextColor)));
                menuData.put("textColorBlue", normalizeChannel(Color.blue(menuTextColor)));
                menuData.put("backgroundColorRed", normalizeChannel(Color.red(menuBackgroundColor)));
                menuData.put("backgroundColorGreen", normalizeChannel(Color.green(menuBackgroundColor)));
                menuData.put("backgroundColorBlue", normalizeChannel(Color.blue(menuBackgroundColor)));
                Map<String, Object> navbarData = new HashMap<>();
                navbarData.put("textColorRed", normalizeChannel(Color.red(navbarTextColor)));
                navbarData.put("textColorGreen", normalizeChannel(Color.green(navbarTextColor)));
                navbarData.put("textColorBlue", normalizeChannel(Color.blue(navbarTextColor)));
                navbarData.put("backgroundColorRed", normalizeChannel(Color.red(navbarBackgroundColor)));
                navbarData.put("backgroundColorGreen", normalizeChannel(Color.green(navbarBackgroundColor)));
                navbarData.put("backgroundColorBlue", normalizeChannel(Color.blue(navbarBackgroundColor)));
                Map<String, Object> generalData = new HashMap<>();
                generalData.put("textColorRed", normalizeChannel(Color.red(generalTextColor)));
                generalData.put("textColorGreen", normalizeChannel(Color.green(generalTextColor)));
                generalData.put("textColorBlue", normalizeChannel(Color.blue(generalTextColor)));
                Map<String, Object> data = new HashMap<>();
                data.put("menu", menuData);
                data.put("navbar", navbarData);
                data.put("general", generalData);
                // Writes to the same document the listener in onCreate watches. SetOptions.merge
                // keeps any fields of the document that are not in data.
                firestore.collection("events").document("event" + eventNumber)
                        .collection("design")
                        .document("colors")
                        .set(data, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Only here is unsavedChanges cleared, and only after Firestore
                                // confirms the write.
                                helper.finishLoading(saveButton, savePB, 76, 218, 100);
                                helper.showSuccessToast("Has actualizado el diseño", "You have updated the design", "Você atualizou o design", getBaseContext());
                                unsavedChanges = 0;
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // On failure unsavedChanges keeps its value, so the back button
                                // still asks before leaving, and the error goes to the log.
                                helper.finishLoading(saveButton, savePB, 76, 218, 100);
                                helper.showErrorToast("Error al actualizar el diseño", "Design updating error", "Erro ao atualizar o design", getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
            }
        });
    }

    /**
     * The steps run in this order: inflate the layout, bind the views, read the event number, then
     * register the listener. The listener's first callback can only fill the previews once the
     * views are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design);
        // Vars
        bindViews();
        /// Firebase
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // The event number is read from the "profile" preferences and becomes part of the
        // Firestore document path. The default is used when the key is absent.
        eventNumber = preferences.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        // The listener runs on every change to the colors document, including this screen's own
        // successful saves. Each run reloads the five color fields, replacing any picked but
        // unsaved colors.
        colorsListener = firestore.collection("events").document("event" + eventNumber).collection("design").document("colors").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                // Only a successful snapshot is handed to saveStyleSettings. getData() is null when
                // the colors document does not exist yet.
                if (error == null && value != null) {
                    Map<String, Object> profileDataMap = value.getData();
                    helper.saveStyleSettings(profileDataMap, getBaseContext());
                } else {
                    AppLog.error(logTag, "Listen failed.", error);
                }

                // Runs whether or not the snapshot succeeded. After a listen error, the fields
                // take whatever the helper's getters return without a new saveStyleSettings call.
                menuTextColor = helper.getMenuTextColor(getBaseContext());
                menuBackgroundColor = helper.getMenuBackgroundColor(getBaseContext());
                navbarTextColor = helper.getNavbarTextColor(getBaseContext());
                navbarBackgroundColor = helper.getNavbarBackgroundColor(getBaseContext());
                generalTextColor = helper.getTextColor(getBaseContext());
                // Redraws every preview from the five fields just reloaded.
                refreshAllViews();
            }
        });
        // Status Bar
        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from touching this activity's views
        // after it is destroyed. Setting the field to null makes a repeated call skip the removal.
        if (colorsListener != null) {
            colorsListener.remove();
            colorsListener = null;
        }
        super.onDestroy();
    }

    /**
     * Converts a 0..255 channel into a fraction of 255. For example, 51 gives 0.2 and 255 gives
     * 1.0.
     */
    public double normalizeChannel(int colorChannel) {
        // The zero branch gives the same 0.0 that the division would give, because the ternary's
        // int 0 is promoted to double.
        return (colorChannel == 0) ? 0 : colorChannel / 255.0;
    }
}
