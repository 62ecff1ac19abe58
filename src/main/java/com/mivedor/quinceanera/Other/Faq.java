/*
 * Shows a live list of questions from a Firestore collection, ordered by "number", whose name
 * comes from the "faq" preference, with the title set to FAQ or Q&A to match. onCreate lays out
 * the screen, and a snapshot listener then rebuilds the items on each update. A document with id
 * "email" fills the support footer and the stored email instead of becoming a question, and the
 * rest go to a FaqAdapter that is created on the first snapshot and refreshed after that. The
 * footer button starts an email to that address, and onDestroy removes the listener.
 */
package com.mivedor.quinceanera.Other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Faq extends AppCompatActivity {
    FaqAdapter adapter;
    FirebaseFirestore db;
    SharedPreferences preferences;
    /**
     * supportEmail is filled only by the snapshot listener, and the send button uses whatever
     * value it holds at the time.
     */
    String tag = "Faq", supportEmail;
    List<Map<String, Object>> items;
    UiHelper helper = new UiHelper();
    /**
     * Built at field initialization with the activity as its context.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    RecyclerView recyclerView;
    LinearLayout navigationLayout;
    RelativeLayout footerLayout;
    TextView titleView, footerText;
    ImageButton backButton;
    Button sendButton;
    ListenerRegistration registration;

    /**
     * Must run after setContentView, since every lookup here reads the inflated layout.
     */
    public void initViews() {
        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        titleView = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        footerLayout = findViewById(R.id.footer);
        footerText = findViewById(R.id.footerTextView);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent;
                try {
                    // ACTION_SEND with text/plain opens a chooser of sending apps; if starting it
                    // throws, the email error is shown instead.
                    myIntent = new Intent(Intent.ACTION_SEND);
                    myIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
                    myIntent.putExtra(Intent.EXTRA_SUBJECT, "FAQ/Q&A");
                    myIntent.setType("text/plain");
                    startActivity(Intent.createChooser(myIntent, ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    helper.showEmailError(getBaseContext());
                }
            }
        });

        helper.applyFont(footerText, "regular", getBaseContext());
        helper.applyFont(sendButton, "bold", getBaseContext());
        sendButton.setText(helper.localize("Enviar email","Send email","Enviar email",getBaseContext()));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
        initViews();

        db = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        preferences.getString("eventNumber", "");

        helper.applyHeaderStyle(navigationLayout, titleView, backButton, null, null, "Edit",getBaseContext());

        recyclerView = findViewById(R.id.listView);
        // A fixed size lets item changes skip remeasuring the list itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // The preference value is both the collection name and the title switch; any value other
        // than "faq" gets the Q&A title.
        String faq = preferences.getString("faq", "faq");
        if (faq.equals("faq"))
            titleView.setText(helper.localize("FAQ", "FAQ", "FAQ", getBaseContext()));
        else
            titleView.setText(helper.localize("Q&A", "Q&A", "Q&A", getBaseContext()));

        // The listener fires once with the current data and again on every change until it is
        // removed in onDestroy.
        registration = db.collection(faq).orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        // Each snapshot starts a fresh list, so updates replace the items rather
                        // than append to them.
                        items = new ArrayList<>();
                        if (e != null) {
                            AppLog.error(tag, "Listen failed.", e);
                            helper.showConnectionError(getBaseContext());
                            return;
                        }

                        for (QueryDocumentSnapshot document : value) {
                            // The "email" document holds the support footer instead of a question
                            if (document.getId().equals("email")) {
                                // The footer text is picked by locale from three fields, and
                                // literal backslash-n sequences stored in it become real line
                                // breaks.
                                footerText.setText(helper.localize(document.get("textEs").toString(), document.get("textEn").toString(), document.get("textPt").toString(), getBaseContext()).replace("\\n", "\n"));
                                supportEmail = document.get("address").toString();
                                // The address is also saved under "supportEmail" through the
                                // helper.
                                helper.saveString("supportEmail", supportEmail, getBaseContext());
                                footerLayout.setVisibility(View.VISIBLE);
                                continue;
                            }

                            items.add(document.getData());
                        }

                        // The first snapshot attaches the adapter; later ones pass the new list to
                        // it.
                        if (adapter == null) {
                            adapter = new FaqAdapter(Faq.this, items);
                            try {
                                recyclerView.setAdapter(adapter);
                            } catch (Exception eX) {
                                eX.printStackTrace();
                            }
                        } else {
                            adapter.updateItems(items);
                        }

                        // An empty result, including a collection that holds only the email
                        // document, is reported as a connection error.
                        if (items.size() == 0) {
                            helper.showConnectionError(getBaseContext());
                        }
                    }
                });

        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks that would otherwise touch the views
        // of a destroyed activity.
        if (registration != null) {
            registration.remove();
        }
        super.onDestroy();
    }
}
