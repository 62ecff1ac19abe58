/*
 * Shows one event's poll to a guest, checks the answers picked in the list and stores them in
 * Firestore. onCreate reads the event number and user id from the "profile" preferences and the
 * guest and poll ids from the intent. It then opens snapshot listeners on the poll document and,
 * for a known guest, on that guest's document. The poll listener flattens the questions into the
 * rows the list adapter shows, while the guest listener replaces the shared answers map. The send
 * button checks that map, writes it into the guest document (or first creates one), sends a push
 * and closes the screen; onDestroy removes both listeners.
 */
package com.mivedor.quinceanera.Polls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Poll extends AppCompatActivity {

    String tag = "Poll";

    FirebaseFirestore firestore;
    String eventNumber;
    SharedPreferences profilePrefs;
    int userId;

    /**
     * Raw question maps from the poll document's "questions" field; null until the first poll
     * snapshot, or when that field is absent.
     */
    List<Map<String, Object>> questions;
    /**
     * Flattened list rows built from questions by the poll listener; the guest listener only
     * rebuilds the adapter once this is non-null.
     */
    List<Map<String, Object>> rows;
    /**
     * Answers keyed by the string form of each question's "questionNumber"; replaced wholesale by
     * the guest listener and written out as-is on send.
     */
    HashMap<String, Object> answers = new HashMap<>();

    UiHelper utils = new UiHelper();

    RecyclerView recyclerView;
    PollAnswerAdapter adapter;

    String guestId = "";
    String guestName = "";
    String pollId = "";
    /**
     * Overwritten in initViews by the "pollStatus" intent extra, which picks the header text.
     */
    String pollStatus = "new";
    Map<String, Object> pollData;
    /**
     * Count of question rows plus option rows from the latest poll snapshot.
     */
    int totalRows = 0;
    /**
     * Read from the poll's "notifications" field; false suppresses the completion push.
     */
    boolean notifications = true;

    ImageView backgroundImage;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton, editButton;

    LinearLayout header;
    TextView headerTitle;

    Button confirmButton;
    ProgressBar confirmProgress;
    ImageView emptyImageView;
    TextView emptyTextView;

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Stays 0 until the first onResume, so the fade-in runs once per activity instance.
     */
    int animated = 0;

    ListenerRegistration guestListener;
    ListenerRegistration pollListener;

    /**
     * Handed to loadBackground and held as a field so the list lives as long as the activity.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    public void loadGuestAnswers() {

        // The guest document stores each submitted poll under a field named by the poll id, with
        // its "answers" map and "updated" time.
        guestListener = firestore.collection("events").document("event" + eventNumber).collection("guests").document(guestId)
                .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        // The callback also fires for metadata-only changes. A failed or empty
                        // snapshot is logged and ignored, and the previous answers stay in place.
                        if (e != null || snapshot == null || snapshot.getData() == null) {
                            AppLog.error(tag, "Listen failed.", e);
                            return;
                        }

                        if (snapshot.getData() != null) {
                            if (snapshot.getData().containsKey(pollId)) {
                                HashMap<String, Object> pollMap =
                                        (HashMap<String, Object>) snapshot.getData().get(pollId);
                                // If this poll has no stored answers, the current map is kept
                                // rather than cleared.
                                if (pollMap.get("answers") != null)
                                    answers = (HashMap<String, Object>) pollMap.get("answers");
                            }
                        }

                        // The two listeners can fire in either order; until the poll listener has
                        // built rows there is nothing to show, so no adapter is set.
                        if (rows != null) {
                            adapter = new PollAnswerAdapter(Poll.this, rows);

                            // A failing setAdapter is printed instead of escaping the snapshot
                            // callback.
                            try {
                                recyclerView.setAdapter(adapter);
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void loadPoll() {

        pollListener = firestore.collection("events").document("event" + eventNumber).collection("polls").document(pollId)
                .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        // If the poll cannot be read, the instruction header is hidden and rows
                        // stay as they were.
                        if (e != null || snapshot == null || snapshot.getData() == null) {
                            AppLog.error(tag, "Listen failed.", e);
                            headerTitle.setVisibility(View.GONE);
                            return;
                        }

                        pollData = (HashMap<String, Object>) snapshot.getData();
                        questions = new ArrayList<Map<String, Object>>();
                        rows = new ArrayList<Map<String, Object>>();

                        // Replaces the empty list made just above; if the field is missing,
                        // questions becomes null and the send button does nothing.
                        questions = (ArrayList<Map<String, Object>>) pollData.get("questions");
                        // parseBoolean ignores case, so only the text "true" (in any case) enables
                        // pushes; every other value disables them.
                        notifications = Boolean.parseBoolean(pollData.get("notifications").toString());

                        // Reset because the listener runs again on every change and rebuilds rows
                        // from scratch.
                        totalRows = 0;

                        if (questions != null) {
                            for (int i = 0; i < questions.size(); i++) {
                                if (questions.get(i).get("options") != null) {
                                    List<String> options = (ArrayList<String>) questions.get(i).get("options");

                                    // Questions with null or empty options add no rows. For
                                    // example, two questions with 3 and 2 options give Q0, A, A,
                                    // A, Q1, A, A, so totalRows is 4 + 3 = 7.
                                    if (options != null && options.size() > 0) {
                                        totalRows = totalRows +
                                                options.size() + 1;

                                        Map<String, Object> questionRow = new HashMap<>();
                                        questionRow.put("question", questions.get(i).get("question").toString());
                                        // number is the question's position in the list, so each
                                        // option row can be matched to the question row above it.
                                        questionRow.put("number", i);
                                        rows.add(questionRow);

                                        for (int j = 0; j < options.size(); j++) {
                                            Map<String, Object> optionRow = new HashMap<>();
                                            optionRow.put("answer", options.get(j));
                                            optionRow.put("number", i);
                                            rows.add(optionRow);
                                        }
                                    }
                                }
                            }
                        }

                        // A new adapter is built on every snapshot, so poll edits replace the
                        // whole list.
                        adapter = new PollAnswerAdapter(Poll.this, rows);

                        try {
                            recyclerView.setAdapter(adapter);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });
    }

    public void notifyCompletion() {

        // No push is sent for the demo guest name or when the poll has notifications turned off.
        if ("[demo]".equals(guestName) || !notifications) return;
        // For a guest named "Ana" this reads: Ana has completed the poll "<title>", in the
        // language localize picks.
        String pushText = guestName + " " +
                utils.localize("ha completado la encuesta", "has completed the poll", "respondeu à enquete",
                        getBaseContext()) + " \"" + pollData.get("title").toString() + "\"";

        // The admin name is set on send when userId is 2; it gets a second-person message instead.
        if ("[admin]".equals(guestName)) {
            pushText = utils.localize("Has completado la encuesta", "You have completed the poll", "Você respondeu à enquete",
                    getBaseContext()) + " \"" + pollData.get("title").toString() + "\"";
        }

        // Sent with the "polls" value as its second argument.
        utils.sendPushNotification(pushText, "polls", getBaseContext());
    }

    public void initViews() {

        // Read before the header text is chosen below.
        pollStatus = getIntent().getStringExtra("pollStatus");

        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens PollEdit for this poll, passing 0 as nextNumber.
                Intent pollEdit = new Intent(Poll.this, PollEdit.class);
                pollEdit.putExtra("pollId", pollId);
                pollEdit.putExtra("nextNumber", 0);
                startActivity(pollEdit);
            }
        });

        utils.applyFont(navigationTitle, "demi", getBaseContext());

        header = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);

        confirmProgress = findViewById(R.id.confirmPB);
        confirmButton = findViewById(R.id.confirmButton);

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        utils.applyFont(headerTitle, "regular", getBaseContext());

        utils.styleWhiteButton(confirmButton);
        utils.applyFont(confirmButton, "bold", getBaseContext());

        utils.applyThemeTextColor(headerTitle, getBaseContext());

        // Only "new", "updated" and "answered" set a text; any other status leaves the layout's
        // default.
        if (pollStatus.equals("new")) {
            headerTitle.setText(utils.localize("Por favor, contesta las preguntas y envía el formulario", "Please, answer all the questions and send your form", "Por favor, responda a todas as perguntas e envie o formulário", getBaseContext()));
        }
        else if (pollStatus.equals("updated")) {
            headerTitle.setText(utils.localize("La encuesta se ha actualizado desde que enviaste tus respuestas, por eso, complétala de nuevo, por favor", "The poll has been updated since you sent your answers, so please complete it again", "A enquete foi atualizada desde que você enviou suas respostas, então, por favor, responda às preguntas novamente", getBaseContext()));
        }
        else if (pollStatus.equals("answered")) {
            headerTitle.setText(utils.localize("Has completado la encuesta y has enviado el formulario con las respuestas", "You have already completed this poll and sent your form with the answers", "Você já concluiu esta enquete e enviou seu formulário com as respostas", getBaseContext()));
        }

        confirmButton.setText(utils.localize("ENVIAR", "SEND", "ENVIAR", getBaseContext()));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Loading starts at once, so every early return below must call finishLoading to
                // restore the button.
                utils.startLoading(confirmButton, confirmProgress, 76, 218,
                        100);

                // With no questions loaded there is nothing to check or send.
                if (questions == null) {
                    utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                            100);
                    return;
                }
                for (int i = 0; i < questions.size(); i++) {
                    // The key is the question's "questionNumber" as a string; a question with
                    // questionNumber 3 needs answers.get("3") to be non-null.
                    if (answers.get(questions.get(i).get("questionNumber").toString()) == null) {
                        utils.showWarningToast("Por favor, contesta a todas las preguntas", "Please answer all the questions", "Por favor, responda a todas as perguntas", getBaseContext());
                        utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                100);
                        return;
                    }

                    if (questions.get(i).get("options") != null) {
                        List<String> options = (ArrayList<String>) questions.get(i).get("options");
                        // A stored answer must match one of the options exactly, unless "[text
                        // answer]" is among the options, in which case any non-null value passes.
                        if (!options.contains(answers.get(questions.get(i).get("questionNumber").toString()).toString())
                                && !options.contains("[text answer]")) {
                            utils.showWarningToast("Por favor, contesta a todas las preguntas", "Please answer all the questions", "Por favor, responda a todas as perguntas", getBaseContext());
                            utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                    100);
                            return;
                        }
                    }
                }

                HashMap<String, Object> poll = new HashMap<>();

                SimpleDateFormat dateFormat = new
                        SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                // The timestamp is written as London local time, for example "2024-05-01
                // 18:30:00".
                dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                String currentDateTime = dateFormat.format(Calendar.getInstance().getTime());
                poll.put("answers", answers);
                poll.put("updated", currentDateTime);

                // A known guest updates its existing document. Firestore's update fails if that
                // document no longer exists.
                if (guestId != null && guestId.length() > 0) {

                    // Updating the field named by the poll id replaces that poll's whole map, so
                    // earlier answers and the earlier time are overwritten.
                    firestore.collection("events").document("event" + eventNumber).collection("guests").document(guestId)
                            .update(pollId, poll)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    utils.showSuccessToast("Has enviado tus respuestas", "You have sent your answers", "Você enviou suas respostas", getBaseContext());
                                    utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                            100);
                                    // notifyCompletion reads pollData, which the poll listener set
                                    // before the questions could be checked.
                                    notifyCompletion();
                                    finish();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    utils.showErrorToast("Error al enviar las respuestas", "Error while sending answers", "Erro ao enviar respostas", getBaseContext());
                                    utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                            100);
                                    AppLog.error(tag, "Error updating document", e);
                                }
                            });
                }
                else {
                    // Add a new document with a generated id.
                    if (userId == 2) guestName = "[admin]";
                    else if (userId == 0) guestName = "[demo]";

                    // Login is set to 1 and this poll's answers are added in the same add call, so
                    // the new guest document already holds the submission.
                    HashMap<String, Object> guest = new HashMap<>();
                    guest.put("name", guestName);
                    guest.put("login", 1);
                    guest.put(pollId, poll);

                    firestore.collection("events").document("event" + eventNumber).collection("guests").add(guest)
                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                @Override
                                public void onSuccess(DocumentReference documentReference) {

                                    // The generated id is saved under "guestId" in the app
                                    // settings so it outlasts this screen.
                                    utils.saveString("guestId", documentReference.getId(), getBaseContext());
                                    // Set before the next write, so if the "agent" update fails
                                    // and the guest taps send again, the update branch runs
                                    // instead of adding another document.
                                    guestId = documentReference.getId();

                                    // The new document's "agent" field is set to its own id; the
                                    // guest only gets the success toast and push after this second
                                    // write succeeds.
                                    firestore.collection("events").document("event" + eventNumber).collection("guests").document(guestId)
                                            .update("agent", guestId)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {

                                                    utils.showSuccessToast("Has enviado tus respuestas", "You have sent your answers", "Você enviou suas respostas", getBaseContext());
                                                    utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                                            100);
                                                    notifyCompletion();
                                                    finish();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    utils.showErrorToast("Error al enviar las respuestas", "Error while sending answers", "Erro ao enviar respostas", getBaseContext());
                                                    utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                                            100);
                                                    AppLog.error(tag, "Error updating document", e);
                                                }
                                            });

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The document was not created, so guestId stays "" and a
                                    // retry adds a new one.
                                    utils.showErrorToast("Error al enviar las respuestas", "Error while sending answers", "Erro ao enviar respostas", getBaseContext());
                                    utils.finishLoading(confirmButton, confirmProgress, 76, 218,
                                            100);
                                    AppLog.error(tag, "Error updating document", e);
                                }
                            });
                }
            }
        });
    }

    public void fadeInContent() {
        // The animation goes from transparent to opaque over one second; fill-after keeps the
        // views fully opaque when it ends.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setFillAfter(true);
        recyclerView.startAnimation(fadeInAnimation);
        // One animation object is started on both views, so they fade together.
        confirmButton.startAnimation(fadeInAnimation);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

            }

        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before firestore is set, which is fine because firestore is only used
        // once the send button is tapped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll);

        initViews();

        firestore = FirebaseFirestore.getInstance();

        // Mode 0 is MODE_PRIVATE.
        profilePrefs = getSharedPreferences("profile", 0);

        eventNumber = profilePrefs.getString("eventNumber", "");
        // With no stored userId this defaults to 0, which makes a newly created guest "[demo]",
        // and notifyCompletion sends no push for that name.
        userId = profilePrefs.getInt("userId", 0);

        utils.loadBackground(backgroundImage, picassoTargets, Poll.this);

        utils.applyHeaderStyle(navigation, navigationTitle, backButton, editButton, null, "Polls", getBaseContext());
        // Whether the edit button is enabled is left to setButtonEnabledForUser.
        utils.setButtonEnabledForUser(editButton, this);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().
                setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_HIDDEN);

        guestId = getIntent().getStringExtra("guestId");
        guestName = getIntent().getStringExtra("guestName");
        pollId = getIntent().getStringExtra("pollId");

        // A missing guest id becomes "" so the later length checks can run. Such a
        // guest starts with an empty answers map, and nothing is loaded for it.
        if (guestId != null && guestId.length() > 0) {
            loadGuestAnswers();
        }
        else {
            guestId = "";
            answers = new HashMap<>();
        }
        // The poll is loaded for every guest, known or not, so the questions always appear.
        loadPoll();

        utils.hideSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (animated == 0) {
            fadeInContent();
            animated = 1;
        }

        // A pollDeleted setting of 1 is reset to 0, so it is used only once, and closes this
        // screen when it comes back to the front.
        if (utils.getIntSetting("pollDeleted", getBaseContext()) == 1) {
            utils.saveInt("pollDeleted", 0, getBaseContext());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Null checks are needed because the guest listener only exists for a known guest;
        // removing the listeners stops callbacks from touching views after the activity is gone.
        if (guestListener != null) guestListener.remove();
        if (pollListener != null) pollListener.remove();
        super.onDestroy();
    }
}
