/*
 * Collects the user's full name and registers them as a guest of the current event in Firestore
 * before sending them to the main menu. The confirm handler set up in bindViews adds a document
 * with the name and login 1 to events/event<eventNumber>/guests and stores the generated id
 * locally as guestId. It then sets that document's agent field to the same id. openMenu is reached
 * after success and after every failure alike. firestore and eventNumber are assigned in onCreate
 * after bindViews, which works because the handler reads them only when the button is clicked.
 */
package com.mivedor.quinceanera.Rsvp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Installation extends AppCompatActivity {

    String tag = "Installation";

    SharedPreferences prefs;
    String eventNumber;
    FirebaseFirestore firestore;

    ProgressBar progressBar;

    ImageView backgroundImage;

    Button confirmButton;

    TextView welcomeTitle;

    EditText nameEditText;

    final ArrayList<Target> picassoTargets = new ArrayList<>();

    UiHelper ui = new UiHelper();

    /**
     * Last step of every outcome of the confirm flow. It restores the button from loading with the
     * same values startLoading received, opens Menu and finishes this activity so Back does not
     * return to the name prompt.
     */
    public void openMenu() {
        // Restore button and progress bar
        ui.finishLoading(confirmButton, progressBar, 76, 218, 100);

        Intent openMenu = new Intent(Installation.this, Menu.class);
        startActivity(openMenu);
        finish();
    }

    public void bindViews() {
        // Initialize background
        backgroundImage = findViewById(R.id.backgroundImage);

        // Initialize components
        welcomeTitle = findViewById(R.id.welcomeTitle);
        nameEditText = findViewById(R.id.guestEditText);
        confirmButton = findViewById(R.id.confirmButton);
        progressBar = findViewById(R.id.confirmPB);

        ui.applyFont(welcomeTitle,"regular", getBaseContext());
        ui.applyFont(nameEditText,"demi", getBaseContext());
        ui.applyFont(confirmButton, "bold", getBaseContext());

        ui.applyThemeTextColor(welcomeTitle, getBaseContext());

        ui.styleWhiteButton(confirmButton);
        ui.styleEditText(nameEditText, 25);

        // Put texts
        welcomeTitle.setText(ui.localize("Antes de entrar al perfil escribe tu nombre completo para que los organizadores sepan quién tiene la aplicación instalada", "Before to enter the profile, type your full name so the organizers know who installed the app", "Antes de acessar o perfil, digite seu nome completo para que os organizadores saibam quem instalou o aplicativo", Installation.this));
        confirmButton.setText(ui.localize("CONFIRMAR", "CONFIRM", "CONFIRMAR", Installation.this.getBaseContext()));
        nameEditText.setHint(ui.localize("Nombre completo", "Full name", "Nome completo", Installation.this.getBaseContext()));

        // Handle click
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name needs at least two characters, counted without trimming: "A" shows the
                // warning toast, "Al" is accepted, and two spaces would also pass.
                if (nameEditText.getText().toString().length() > 1) {
                    hideKeyboard(nameEditText);

                    // Start loading
                    ui.startLoading(confirmButton, progressBar, 76, 218, 100);

                    Map<String, Object> guest = new HashMap<>();
                    guest.put("name", nameEditText.getText().toString());
                    // login 1 is what puts this guest on the installs tab of the guest list.
                    guest.put("login", 1);
                    firestore.collection("events").document("event" + eventNumber)
                            .collection("guests")
                            .add(guest)
                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference docRef) {
                                    // guestId is saved before the agent update, so it is kept even
                                    // if that update fails; if the add itself fails, nothing is
                                    // saved. An agent equal to the document id is what makes the
                                    // guest list count a confirmed or declined guest under its own
                                    // name.
                                    ui.saveString("guestId", docRef.getId(), Installation.this.getBaseContext());
                                    // Set the guest as their own agent
                                    firestore.collection("events").document("event" + eventNumber)
                                        .collection("guests").document(docRef.getId())
                                        .update("agent", docRef.getId())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void docRef) {
                                                openMenu();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // An update failure is only logged, and the user still
                                            // reaches the menu without the agent field set.
                                            AppLog.error(tag, "Error updating document", e);

                                            openMenu();
                                        }
                                        });
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // If the document cannot be added, no guestId is stored, yet
                                    // the menu still opens, so no Firestore error keeps the user
                                    // on this screen.
                                    AppLog.error(tag, "Error updating document", e);

                                    openMenu();
                                }
                            });
                } else {
                    ui.showWarningToast("Introduce tu nombre completo para confirmar", "Enter your full name to confirm", "Digite seu nome completo para confirmar", Installation.this.getBaseContext());
                }
            }
        });
    }

    /**
     * Hides the soft keyboard for the field's window and drops its focus, then sets the field
     * focusable again, including in touch mode, so a later tap can still focus it.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation);

        // Views and the click handler are set up before firestore and eventNumber exist; this
        // order relies on the handler reading them only at click time.
        bindViews();

        // Initialize Firebase
        firestore = FirebaseFirestore.getInstance();

        // Load event global
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Empty when no event number is stored, in which case the guest is added under the
        // document "event".
        eventNumber = prefs.getString("eventNumber", "");

        ui.loadBackground(backgroundImage, picassoTargets, Installation.this);

        ui.hideSystemUi(getWindow());
    }
}
