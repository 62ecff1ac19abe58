/*
 * Shows an event's guest and admin passwords and lets the owner open or close the profile, get a
 * new random guest password and save the event title, all through Firebase callable functions that
 * take the event number read from the "profile" preferences. onCreate builds the views, the
 * Functions client and a BillingProcessor, shows cached settings at once, and starts
 * fetchPasswords, whose reply later overwrites those settings and redraws the screen. The first
 * guest-password change goes straight to the server; after that, taps go through startPurchase,
 * then the Play purchase flow, then onProductPurchased, then consumePurchaseAsync, and only then
 * regenerateGuestPassword. A server reply of error "purchase" also sends the flow back into
 * startPurchase. The callbacks share the password, profileState, billingRetries and errorReport
 * fields.
 */
package com.mivedor.quinceanera.Administration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that keeps every view and all screen state in plain fields, so the asynchronous
 * Firebase and billing callbacks can read and update them. Task listeners added without an
 * executor run on the main thread, so those callbacks can touch views directly.
 */
public class Passwords extends AppCompatActivity {
    /**
     * Log tag passed to every AppLog.debug call in this class.
     */
    String TAG = "Passwords";
    /**
     * Single UiHelper instance used by every method for localized text, settings reads and writes,
     * fonts and button loading states.
     */
    UiHelper helper = new UiHelper();
    //views
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    /**
     * The two password views show the values as two dash-separated groups of four, set only in
     * updatePasswordViews.
     */
    TextView guestPasswordView, guestPasswordTitle, guestPasswordLabel;
    ProgressBar guestProgress;
    /**
     * The label and colour of openButton come from profileState through updateProfileButton.
     * Tapping it asks for confirmation before toggleProfile runs.
     */
    Button openButton;
    TextView openTitle;
    TextView changePasswordTitle;
    Button changePasswordButton;
    ProgressBar changePasswordProgress;
    TextView adminPasswordView, adminPasswordTitle, adminPasswordLabel;
    ProgressBar adminProgress;
    EditText eventTitleField;
    TextView eventTitleLabel;
    Button saveTitleButton;
    ProgressBar saveTitleProgress;
    TextView footerTitle;
    //storage
    SharedPreferences prefs;
    /**
     * eventNumber is the only argument to every callable, and the prefix of the saveEventTitle
     * payload. It is "" when the "profile" preferences hold no event.
     */
    String eventNumber, eventTitle;
    /**
     * Start empty. fetchPasswords and regenerateGuestPassword replace them, and
     * updatePasswordViews reloads both from settings each time it runs.
     */
    String guestPassword = "", adminPassword = "";
    /**
     * Expected values are "opened" and "closed". Any other value, including the initial "", makes
     * updateProfileButton show a grey loading label and makes toggleProfile call openProfile.
     */
    String profileState = "";
    /**
     * Loaded from settings in onCreate. It is the only recipient of the report sent from the
     * purchase error dialog.
     */
    String supportEmail = "";
    /**
     * A new Dialog is created on each toggleProfile call. The field holds the latest one so the
     * completion listener can dismiss it.
     */
    Dialog progressDialog = null;
    /**
     * Read from the "numberOfRegenerations" setting on each tap of the NEW button. Only the value
     * 0 takes the free path.
     */
    int numberOfRegenerations = 0;
    //in-app purchase
    private FirebaseFunctions functions;
    /**
     * Created in onCreate and released in onDestroy. It must be initialized before purchase is
     * called, which startPurchase checks.
     */
    BillingProcessor billing;
    /**
     * Set to the fixed product id immediately before billing.purchase. Nothing else in this class
     * writes it.
     */
    String productId = "";
    /**
     * Number of delayed retries startPurchase has made for the current attempt. Both entry points
     * set it to 0 first so each attempt gets the full four retries.
     */
    int billingRetries = 0;
    /**
     * Filled by showPurchaseError and read later by the dialog's Send button, so it must live
     * beyond that method call.
     */
    String errorReport;

    /**
     * Asks the server for a new random guest password. There are four outcomes: a transport
     * failure stops the spinner and shows the purchase error dialog; a reply without "error" saves
     * and shows the new password; error "purchase" starts a paid purchase while the spinner keeps
     * running; any other error only stops the spinner. It is called by the NEW button when no free
     * regeneration has been used, and after a purchase has been consumed.
     */
    public void regenerateGuestPassword() {
        functions
                .getHttpsCallable("regenerateGuestPassword")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // Unwraps the callable reply into a map, assuming the function returns an
                        // object. If the call failed, getResult throws, and the failure reaches
                        // the listener below as an unsuccessful task.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        // Network, permission and server exceptions arrive here. Logical errors
                        // come back as a successful reply with an "error" key.
                        if (!task.isSuccessful()) {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception exception = task.getException();
                            if (exception instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) exception;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(TAG, "getPasswords exc: " + details);
                            }
                            // The button is restored before the dialog opens, so the user can tap
                            // NEW again after closing it.
                            helper.finishLoading(changePasswordButton, changePasswordProgress, 76, 218, 100);
                            // showPurchaseError draws nothing if the window is no longer shown.
                            showPurchaseError(exception);
                        } else {
                            if (!task.getResult().containsKey("error")) {
                                AppLog.debug(TAG, "success: " + task.getResult());
                                // Writes 1 rather than a running count. The click handler only
                                // tests for 0, so every later tap on NEW goes through
                                // startPurchase.
                                helper.saveInt("numberOfRegenerations", 1, getBaseContext());
                                helper.saveString("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                                // The field is set from the same reply as the setting, although
                                // updatePasswordViews will reload it from settings anyway.
                                guestPassword = task.getResult().get("guestPassword").toString();
                                updatePasswordViews();
                                helper.finishLoading(changePasswordButton, changePasswordProgress, 76, 218, 100);
                            } else {
                                // The server asks for payment with error "purchase". The spinner
                                // is left running here and is stopped later by onBillingError or
                                // by the next regenerate outcome.
                                if (task.getResult().get("error") != null && task.getResult().get("error").toString().equals("purchase")) {
                                    billingRetries = 0;
                                    startPurchase();
                                } else {
                                    // Errors other than "purchase" are only logged, with no
                                    // message shown to the user.
                                    helper.finishLoading(changePasswordButton, changePasswordProgress, 76, 218, 100);
                                }
                                AppLog.debug(TAG, "error: " + task.getResult());
                            }
                        }
                    }
                });
    }

    /**
     * Switches the profile between open and closed on the server. Only profileState "opened" leads
     * to closeProfile; "closed", "" or any other value leads to openProfile. A blocking loading
     * dialog covers the call, and on success fetchPasswords reloads the real state instead of
     * flipping the field locally.
     */
    public void toggleProfile() {
        helper.setFullscreen(getWindow());
        // Must be created before the call, because the completion listener dismisses whatever
        // dialog this field holds.
        progressDialog = new Dialog(this);
        helper.showLoadingDialog("Actualización", "Updating", "Atualização", progressDialog, getBaseContext());
        String action = "open";
        if (profileState.equals("opened")) {
            action = "close";
        }
        // The function name is built from the action. For example, profileState "opened" calls
        // "closeProfile".
        functions
                .getHttpsCallable(action + "Profile")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        // Fullscreen and the dialog are cleared before the outcome is checked, so
                        // both success and failure give back a usable screen.
                        helper.clearFullscreen(getWindow());
                        progressDialog.dismiss();
                        if (!task.isSuccessful()) {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception exception = task.getException();
                            if (exception instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) exception;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(TAG, "getPasswords exc: " + details);
                            }
                            helper.showErrorToast("Error al actualizar el perfil", "Error while updating the profile", "Erro ao atualizar o perfil", getBaseContext());
                        } else {
                            AppLog.debug(TAG, "success: " + task.getResult());
                            // profileState and the button text change only after this refetch
                            // returns, so a failed refetch leaves the old label on screen.
                            fetchPasswords();
                        }
                    }
                });
    }

    /**
     * Loads both passwords, the profile state and an optional event title for eventNumber. A reply
     * must hold the keys adminPassword, guestPassword and profileState. Each value is written to
     * settings and to its field, and then the views are redrawn. Failures and "error" replies are
     * only logged, so the screen keeps its cached or loading state. It is called from onCreate and
     * after every successful toggle.
     */
    public void fetchPasswords() {
        functions
                .getHttpsCallable("getPasswords")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.debug(TAG, "!task: " + task.getException());
                            Exception exception = task.getException();
                            if (exception instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) exception;
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(TAG, "getPasswords exc: " + details);
                            }
                        } else {
                            if (!task.getResult().containsKey("error")) {
                                AppLog.debug(TAG, "success: " + task.getResult());
                                // Settings are written before updatePasswordViews runs below,
                                // because that method reads the passwords back from settings, not
                                // from these fields.
                                helper.saveString("adminPassword", task.getResult().get("adminPassword").toString(), getBaseContext());
                                helper.saveString("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                                helper.saveString("profileState", task.getResult().get("profileState").toString(), getBaseContext());
                                adminPassword = task.getResult().get("adminPassword").toString();
                                guestPassword = task.getResult().get("guestPassword").toString();
                                profileState = task.getResult().get("profileState").toString();
                                // eventTitle is optional in the reply. When present, it goes to
                                // the field on screen and to the "profile" preferences, which
                                // onCreate reads to prefill the field next time.
                                if (task.getResult().get("eventTitle") != null) {
                                    eventTitle = task.getResult().get("eventTitle").toString();
                                    eventTitleField.setText(eventTitle);
                                    prefs.edit().putString("eventTitle", eventTitle).apply();
                                }
                                updatePasswordViews();
                                // The button label is refreshed only here and in onCreate, so the
                                // server's profileState reaches the UI through this call.
                                updateProfileButton();
                            } else {
                                AppLog.debug(TAG, "error: " + task.getResult());
                            }
                        }
                    }
                });
    }

    /**
     * Maps profileState to a label and colour: "closed" gives red, "opened" gives the same green
     * as the buttons, and anything else gives the grey loading text used by the password spinners.
     * The label describes the current state, not the action a tap would take.
     */
    public void updateProfileButton() {
        if (profileState.equals("closed")) {
            openButton.setText(helper.localize("Perfil cerrado", "Close profile", "Perfil privado", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 251, 0, 73));
        } else if (profileState.equals("opened")) {
            openButton.setText(helper.localize("Perfil abierto", "Open profile", "Perfil público", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 76, 218, 100));
        } else {
            openButton.setText(helper.localize("Cargando", "Loading", "Carregando", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * This re-reads both passwords from settings instead of using the fields. Callers must store
     * new values with saveString first, or the old value is shown again.
     */
    public void updatePasswordViews() {
        adminPassword = helper.getStringSetting("adminPassword", getBaseContext());
        guestPassword = helper.getStringSetting("guestPassword", getBaseContext());
        // An admin password longer than six characters counts as loaded. The display then takes
        // characters 0–3 and 4–7 of each password, so "ABCD1234" shows as "ABCD-1234" and anything
        // after the eighth character is not shown. The length check is made on the admin password
        // only.
        if (adminPassword != null && adminPassword.length() > 6) {
            guestProgress.setVisibility(View.GONE);
            adminProgress.setVisibility(View.GONE);
            guestPasswordView.setText(guestPassword.substring(0, 4) + "-" + guestPassword.substring(4, 8));
            adminPasswordView.setText(adminPassword.substring(0, 4) + "-" + adminPassword.substring(4, 8));
        } else {
            // While passwords are missing, the spinners stay visible and the text views keep
            // whatever they held before.
            guestProgress.setVisibility(View.VISIBLE);
            adminProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds every view from the layout, applies fonts, colours and localized texts, and attaches
     * all listeners. It must run after setContentView. It runs before prefs, functions and billing
     * are set in onCreate, which works because the listeners read those fields only when tapped.
     */
    public void findViews() {
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the previous activity.
                finish();
            }
        });
        guestPasswordView = (TextView) findViewById(R.id.guestPassword);
        guestPasswordTitle = (TextView) findViewById(R.id.guestPasswordTitle);
        guestPasswordLabel = (TextView) findViewById(R.id.guestPasswordLabel);
        guestProgress = (ProgressBar) findViewById(R.id.guestPB);
        openButton = (Button) findViewById(R.id.openButton);
        openTitle = (TextView) findViewById(R.id.openTitle);
        changePasswordTitle = (TextView) findViewById(R.id.changePasswordTitle);
        changePasswordButton = (Button) findViewById(R.id.changePasswordButton);
        changePasswordProgress = (ProgressBar) findViewById(R.id.changePasswordPB);
        adminPasswordView = (TextView) findViewById(R.id.adminPassword);
        adminPasswordTitle = (TextView) findViewById(R.id.adminPasswordTitle);
        adminPasswordLabel = (TextView) findViewById(R.id.adminPasswordLabel);
        adminProgress = (ProgressBar) findViewById(R.id.adminPB);
        eventTitleField = (EditText) findViewById(R.id.eventTitle);
        eventTitleLabel = (TextView) findViewById(R.id.eventTitleLabel);
        saveTitleButton = (Button) findViewById(R.id.saveTitleButton);
        saveTitleProgress = (ProgressBar) findViewById(R.id.saveTitlePB);
        footerTitle = (TextView) findViewById(R.id.footerTitle);

        helper.applyFont(guestPasswordView, "demi", getBaseContext());
        helper.applyFont(guestPasswordTitle, "regular", getBaseContext());
        helper.applyFont(guestPasswordLabel, "regular", getBaseContext());
        helper.applyFont(openButton, "bold", getBaseContext());
        helper.applyFont(openTitle, "regular", getBaseContext());
        helper.applyFont(changePasswordTitle, "regular", getBaseContext());
        helper.applyFont(changePasswordButton, "bold", getBaseContext());
        helper.applyFont(adminPasswordView, "demi", getBaseContext());
        helper.applyFont(adminPasswordTitle, "regular", getBaseContext());
        helper.applyFont(adminPasswordLabel, "regular", getBaseContext());
        helper.applyFont(eventTitleField, "demi", getBaseContext());
        helper.applyFont(eventTitleLabel, "regular", getBaseContext());
        helper.applyFont(saveTitleButton, "bold", getBaseContext());
        helper.applyFont(footerTitle, "regular", getBaseContext());
        // 76, 218, 100 is the button green. startLoading and finishLoading get the same values so
        // the button looks the same after loading.
        helper.styleButtonWithColor(changePasswordButton, 76, 218, 100);
        // Both action buttons share the green that updateProfileButton also uses for an open
        // profile.
        helper.styleButtonWithColor(saveTitleButton, 76, 218, 100);

        // Tints the password spinners with the same grey as the loading label, using MULTIPLY on
        // the indeterminate drawable.
        guestProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170, 170, 170), android.graphics.PorterDuff.Mode.MULTIPLY);
        adminProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170, 170, 170), android.graphics.PorterDuff.Mode.MULTIPLY);

        helper.applyHeaderStyle(navigation, navigationTitle, backButton, null,null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("CONTRASEÑAS", "PASSWORDS", "SENHAS", getBaseContext()));
        guestPasswordTitle.setText(helper.localize("Contraseña de invitado:", "Guest password:", "Senha do convidado:", getBaseContext()));
        guestPasswordLabel.setText(helper.localize("Esta contraseña la deben utilizar los invitados para entrar en tu perfil", "This password must be used by guests to enter your profile", "Os convidados devem usar essa senha para acessar seu perfil", getBaseContext()));
        openButton.setText(helper.localize("Perfil abierto", "Open profile", "Perfil público", getBaseContext()));
        openTitle.setText(helper.localize("Puedes cerrar tu perfil para que nadie pueda entrar con la contraseña de invitado. Puedes utilizarlo si estás segura de que todos los invitados ya han entrado en tu perfil.", "You can close your profile so that no one can access it using the guest password. This can come useful when you are sure that all your guests have already entered the profile.", "Você pode fazer seu perfil privado para que ninguém possa acessá-lo usando a senha do convidado. Isso pode ser útil quando você tiver certeza de que todos os seus convidados já acessaram o perfil.", getBaseContext()));
        changePasswordTitle.setText(helper.localize("Puedes cambiar la contraseña de invitado, pero va a ser aleatoria. La primera vez es gratis, las siguientes veces por un pequeño precio.", "You can change the guest password to a new randomly generated one. It's free for the first time, the next time it's for a small fee.", "Você pode alterar a senha do convidado para uma nova, gerada aleatoriamente. Pela primeira vez é grátis, pela segunda vez terá que pagar uma uma pequena taxa.", getBaseContext()));
        changePasswordButton.setText(helper.localize("NUEVA", "NEW", "NOVA", getBaseContext()));
        adminPasswordTitle.setText(helper.localize("Contraseña de admin:", "Admin password:", "Senha do admin:", getBaseContext()));
        adminPasswordLabel.setText(helper.localize("NO compartas con nadie la contraseña de administrador porque eso da acceso a la redacción de tu perfil personal", "DO NOT share your admin password because it gives access to edit your profile", "NÃO comunique a senha do administrador para ninguém, pois ela dá acesso à edição de seu perfil", getBaseContext()));
        eventTitleField.setHint(helper.localize("Nombre del evento", "Event title", "Título do evento", getBaseContext()));
        eventTitleLabel.setText(helper.localize("El nombre del evento no figurará en ningún sitio. Se utiliza con la contraseña de administrador para acceder al perfil como administrador. Si dejar este campo vacío nadie incluso tú (si sales del perfil en tu dispositivo) podrá entrar en el perfil como administrador. El nombre del evento debe contener de 5 a 15 símbolos. Por ejemplo, se puede poner las siglas y la fecha de la Quinceañera: ERMayo20.", "The event title will not be displayed anywhere. It is used with the admin password to enter the profile for administrators. If you leave this field empty, no one, including you (if you exit from the profile on your device), will not be able to enter the profile as an administrator. The event title should be from 5 to 15 characters. For example, you can specify initials and date of the Quinceañera: JKMay20.", "O título do evento não será exibido em nenhum lugar. Ele é usado junto com a senha do administrador para acessar o perfil como administrador. Se você deixar este campo vazio, ninguém, incluindo você (se você sair do perfil em seu dispositivo), não poderá acessar o perfil como administrador. O título do evento deve ter de 5 a 15 caracteres. Por exemplo, você pode especificar as letras iniciais e a data da festa de quinze anos: LRMaio20.", getBaseContext()));
        saveTitleButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
        footerTitle.setText(helper.localize("*Aconsejamos recordar la contraseña de administrador y el nombre del evento. Sin ellos será imposible entrar en el perfil como administrador.", "*We recommend that you write down the admin password and the event title, because it will be impossible to enter the profile as an administrator without them", "*Recomendamos anotar a senha do administrador e o título do evento, porque sem eles será impossível acessar o perfil como administrador", getBaseContext()));
        // Confirms with an action sheet that has one "Change" item plus Cancel before calling
        // toggleProfile.
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> menuItems_array = new ArrayList<String>();
                menuItems_array.add(helper.localize("Cambiar", "Change", "Alterar", getBaseContext()));
                new AlertDialogBuilder(Passwords.this, menuItems_array)
                        .setTitle(helper.localize("Cambiar el tipo de perfil\n\n¿Estás segura de que deseas cambiar el tipo de perfil? Luego podrás modificarlo.", "Change your profile type\n\nAre you sure you want to change your profile type? Then you can change it back.", "Alterar o modo de perfil\n\nTem certeza de que deseja alterar o modo de seu perfil? Você poderá alterá-lo de novo depois.", getBaseContext()))
                        .setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .show(new OnDialogClickListener() {
                            @Override
                            public void onClick(String s, int i) {
                                // Index 0 is the only list item, so any other index does nothing.
                                if (i == 0) {
                                    toggleProfile();
                                }
                            }
                        });
            }
        });
        // Starts the loading state first, then picks a path. With numberOfRegenerations 0 it asks
        // the server directly; otherwise it resets billingRetries and opens the paid flow. When
        // helper.isEnabled is false, it shows a code 400 toast and starts nothing.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helper.isEnabled(getBaseContext())) {
                    numberOfRegenerations = helper.getIntSetting("numberOfRegenerations", getBaseContext());
                    helper.startLoading(changePasswordButton, changePasswordProgress, 76, 218, 100);
                    if (numberOfRegenerations == 0) {
                        regenerateGuestPassword();
                    } else {
                        billingRetries = 0;
                        startPurchase();
                    }
                } else {
                    helper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", getBaseContext());
                }
            }
        });
        eventTitleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit resets the label to grey, undoing the error colour that a too-short
                // save attempt sets below.
                helper.setGrayTextColor(eventTitleLabel);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Caps the title at 15 characters. LengthFilter returns null when the input fits;
        // otherwise it returns the trimmed part, or "" when there is no room left. For example,
        // typing at the end of a 15-character title gives dstart = dend = 15 and a result of "",
        // so the warning toast appears. The focus check keeps it silent when the field does not
        // have focus.
        eventTitleField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence keep = super.filter(source, start, end, dest, dstart, dend);
                AppLog.debug(TAG, "dest: " + dest + " dstart: " + dstart + " dend: " + dend);
                if ((keep != null) && (dend >= 15) && eventTitleField.hasFocus()) {
                    helper.showWarningToast("La longitud permitida es hasta 15 caracteres", "The maximum allowed length is 15 characters", "O tamanho máximo permitido é de 15 caracteres", getBaseContext());
                    return keep;
                }
                return keep;
            }
        }});
        saveTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title needs at least 5 characters. Together with the length filter, only 5–15
                // characters reach the server; anything shorter turns the label red and sends
                // nothing.
                if (eventTitleField.getText().toString().length() >= 5) {
                    helper.startLoading(saveTitleButton, saveTitleProgress, 76, 218, 100);
                    // The payload is a single string joining the event number and the title with
                    // ";:;". For example, event "42" and title "JKMay20" send "42;:;JKMay20".
                    functions
                            .getHttpsCallable("saveEventTitle")
                            .call(eventNumber + ";:;" + eventTitleField.getText().toString())
                            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                @Override
                                public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    return result;
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                @Override
                                public void onComplete(Task<HashMap<String, Object>> task) {
                                    if (!task.isSuccessful()) {
                                        AppLog.debug(TAG, "!task: " + task.getException());
                                        Exception exception = task.getException();
                                        if (exception instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) exception;
                                            ffe.getCode();
                                            Object details = ffe.getDetails();
                                            AppLog.debug(TAG, "getPasswords exc: " + details);
                                        }
                                        helper.showErrorToast("Error al guardar el nombre del evento", "Error while saving the event title", "Erro ao salvar o título do evento", getBaseContext());
                                    } else {
                                        if (!task.getResult().containsKey("error")) {
                                            AppLog.debug(TAG, "success: " + task.getResult());
                                            // The title saved locally is the one the server
                                            // returns, not the text typed. It goes to the
                                            // preferences key that onCreate reads.
                                            eventTitle = task.getResult().get("eventTitle").toString();
                                            prefs.edit().putString("eventTitle", eventTitle).apply();
                                            eventTitleField.setText(eventTitle);
                                            helper.showSuccessToast("Has guardado el nombre del evento", "You have saved the event title", "Você salvou o título do evento", getBaseContext());
                                        } else {
                                            AppLog.debug(TAG, "error: " + task.getResult());
                                            helper.showErrorToast("Error al guardar el nombre del evento", "Error while saving the event title", "Erro ao salvar o título do evento", getBaseContext());
                                        }
                                    }
                                    // Runs after every outcome, so the save button is always
                                    // usable again once the call returns.
                                    helper.finishLoading(saveTitleButton, saveTitleProgress, 76, 218, 100);
                                }
                            });
                } else {
                    // The label turns red. The label's text states the 5-to-15-character rule.
                    helper.setErrorTextColor(eventTitleLabel);
                }
            }
        });
    }

    /**
     * Builds an error report and shows a non-cancelable dialog whose only button, Send, opens an
     * email chooser addressed to supportEmail. It does nothing if the decor view is not shown.
     * With a null exception, errorReport keeps whatever it held before, and the event footer is
     * still appended.
     */
    public void showPurchaseError(Exception exception) {
        if (getWindow().getDecorView().isShown()) {
            if (exception != null) {
                if (exception instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) exception;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();
                    // The report takes the form "CODE(details)". For example, a NOT_FOUND error
                    // with no details gives "NOT_FOUND(null)".
                    errorReport = code + "(" + details + ")";
                } else {
                    // String.valueOf turns a missing message into the text "null" instead of
                    // throwing.
                    errorReport = String.valueOf(exception.getMessage());
                }
            }
            errorReport = errorReport + helper.buildEventFooter(getBaseContext());
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(helper.localize("Error", "Error", "Erro", getBaseContext()));
            builder.setMessage(helper.localize("Lamentablemente se ha producido un error al realizar la compra. Por favor, mándanos un correo electrónico explicando el error producido.", "Unfortunately, there was an error with the purchase. Please send us an email with details of the error.", "Infelizmente, houve um erro na compra. Por favor envie um email com detalhes do erro para nós", getBaseContext()));
            // Back and outside taps are ignored, so Send is the only way to close the dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(helper.localize("Enviar", "Send", "Enviar", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // A plain-text ACTION_SEND through a chooser lets any mail app handle the
                        // report.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        i.putExtra(Intent.EXTRA_SUBJECT, helper.localize("Error al comprar la función (Android)", "Error while purchasing a feature (Android)", "Erro ao comprar função (Android)", getBaseContext()));
                        i.putExtra(Intent.EXTRA_TEXT, errorReport);
                        i.setType("text/plain");
                        startActivity(Intent.createChooser(i, ""));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        helper.showEmailError(getBaseContext());
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Tries to open the purchase flow for a fixed product. If billing.isInitialized() is false it retries: two
     * retries after 500 ms each, then two more that first call billing.initialize(). With billingRetries at
     * 4, the fifth failed check shows a toast. Callers reset billingRetries to 0 before starting.
     */
    public void startPurchase() {
        // Each check happens on the main thread. The fifth failed check comes after four 500 ms
        // delays, so about two seconds pass before the toast.
        if (billing.isInitialized()) {
            productId = "quinceanera.0.33";
            // Opens the Play purchase screen. Its result arrives in onProductPurchased or
            // onBillingError, set up in onCreate.
            billing.purchase(this, productId);
        } else {
            if (billingRetries < 2) {
                //try with a delay
                billingRetries++;
                // new Handler() binds to the calling thread's Looper, which is the main thread
                // here, so the retry also runs on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startPurchase();
                    }
                }, 500);
            } else if (billingRetries < 4) {
                //reinitialize billing and try again
                billingRetries++;
                // Billing is restarted, and isInitialized is only checked again after the next 500
                // ms delay.
                billing.initialize();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startPurchase();
                    }
                }, 500);
            } else {
                // After four retries the attempt ends with only this toast.
                helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", getBaseContext());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews looks up view ids.
        setContentView(R.layout.passwords);

        findViews();

        // eventNumber and eventTitle are read before fetchPasswords, because every callable sends
        // eventNumber as its argument.
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        eventTitle = prefs.getString("eventTitle", "");

        FirebaseFirestore.getInstance();
        // The Functions client must exist before fetchPasswords and every button that calls a
        // function.
        functions = FirebaseFunctions.getInstance();

        // Billing callbacks: onBillingError reports a failure and stops the change-password spinner; onProductPurchased runs
        // billing.consumePurchaseAsync on the returned string before regenerating.
        billing = new BillingProcessor(this, helper.getAppKey(), helper.getStaticId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingError(int i, Throwable throwable) {
                // Any billing error stops the change-password spinner. A toast is shown only when
                // a throwable is present.
                helper.finishLoading(changePasswordButton, changePasswordProgress, 76, 218, 100);
                if (throwable != null) {
                    helper.showErrorToast("Error:" + throwable.getLocalizedMessage(), "Error:" + throwable.getLocalizedMessage(), "Erro:" + throwable.getLocalizedMessage(), getBaseContext());
                }
            }

            @Override
            public void onProductPurchased(String s, TransactionDetails details) {
                // Consuming the product lets the same product be bought again for the next
                // guest-password change.
                billing.consumePurchaseAsync(s, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        // Regeneration runs only from this onPurchasesSuccess() callback.
                        // onPurchasesError() leaves the password unchanged.
                        regenerateGuestPassword();
                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingInitialized() {
                // Only logs. startPurchase checks isInitialized itself and does not wait for this
                // callback.
                AppLog.debug(TAG, "onBillingInitialized: ");
            }
        });

        // The request is asynchronous, so the lines below first draw values cached from an earlier
        // run. The reply then overwrites them.
        fetchPasswords();
        // On a first run this is likely empty, so updateProfileButton shows the loading label
        // until fetchPasswords returns.
        profileState = helper.getStringSetting("profileState", getBaseContext());
        supportEmail = helper.getStringSetting("supportEmail", getBaseContext());
        updatePasswordViews();
        updateProfileButton();

        helper.hideSystemUi(getWindow());
        // Keeps the keyboard closed when the screen opens, even though the title field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The stored title prefills the field only if it meets the 5-character minimum that saving
        // requires.
        if (eventTitle != null && eventTitle.length() >= 5) {
            eventTitleField.setText(eventTitle);
        }
    }

    @Override
    public void onDestroy() {
        // billing is null if onCreate did not get as far as creating it. Releasing it ends the
        // billing connection along with the activity.
        if (billing != null) {
            billing.release();
        }
        super.onDestroy();
    }


}
