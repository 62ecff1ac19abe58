/*
 * Edits one poll of an event on a screen backed by Firestore. pollData holds the document's
 * fields, questions holds one map per question, and rows flattens those into header and option
 * rows for the PollEditAdapter list. onCreate binds the views and then takes one of two paths: a
 * nonzero "nextNumber" extra starts a blank poll through initNewPoll, and zero attaches a snapshot
 * listener to an existing poll through loadPoll. The add buttons change questions and rows
 * together through addOptionAt and addTextField, then refresh the adapter at the changed position.
 * Saving filters the questions into a copy and writes pollData with add() or set(), deletes the
 * stored document when nothing survives the filter, and onDestroy detaches the listener.
 */
package com.mivedor.quinceanera.Polls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PollEdit extends AppCompatActivity {
    
    EditText pollTitleInput;
    ImageButton backButton;
    SharedPreferences preferences;
    FirebaseFirestore db;
    Button groupButton, notificationsButton, addQuestionButton, addOptionButton, addTextButton, saveButton, deleteButton, answersButton;
    TextView groupTitle, notificationsTitle, pollTitleLabel, headerTitle, navigationTitle, answersTitle;
    RecyclerView recyclerView;
    PollEditAdapter pollAdapter;
    RelativeLayout deleteLayout, answersLayout;
    ProgressBar deleteProgress, saveProgress;
    /**
     * eventNumber comes from the "profile" preferences and selects the Firestore document "event"
     * + eventNumber; logTag labels AppLog errors.
     */
    String eventNumber, logTag = "PollEdit";
    UiHelper uiHelper = new UiHelper();
    /**
     * Firestore id of the poll being edited. While it is empty, save creates a document with
     * add(); after the first successful add it holds the generated id, and later saves update that
     * document.
     */
    String pollId = "";
    /**
     * pollNumber is the "nextNumber" intent extra: 0 means an existing poll is being edited, and
     * any other value is the "number" written into a new poll, raised by the NEW button.
     * lastQuestionNumber feeds each new question's "questionNumber". modified set to 1 makes save
     * refresh "updated". titleChanged set to 1 makes the back button ask before leaving.
     */
    int pollNumber = 1, lastQuestionNumber = 1, modified = 0, titleChanged = 0;
    /**
     * One map per question, in order, with "question", "questionNumber" and "options". In the
     * options list the marker "[text answer]" stands for a free-text field and is kept last. On
     * this screen each map also has "number", its index in this list.
     */
    List<Map<String, Object>> questions;
    /**
     * Flat list the adapter shows: a header row for each question followed by one row per option.
     * Every row carries "number", the index of its question in questions, so [Q0, a, b, Q1, c]
     * holds two questions with options a, b and c.
     */
    List<Map<String, Object>> rows;
    /**
     * Fields of the poll document. Save puts the filtered "questions" into it and writes the whole
     * map.
     */
    Map<String, Object> pollData;
    LinearLayout navigationLayout, headerLayout;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Registration returned by loadPoll's snapshot listener; onDestroy removes it.
     */
    ListenerRegistration pollListener;

    /**
     * Adds an empty option to the question at index questionNumber in questions, not to the
     * question whose "questionNumber" field has that value. A matching row goes in at the end of
     * that question's block in rows. The options list taken from the map is changed in place. When
     * the list already holds "[text answer]", the new option goes just before it, so the text
     * field stays last in both the options list and the rows. The adapter is then refreshed at the
     * insert position, or created if it does not exist yet.
     */
    public void addOptionAt(int questionNumber) {
        List<String> options = new ArrayList<>();

        if (questions.get(questionNumber).get("options") != null) {
            options = (ArrayList<String>) questions.get(questionNumber).get("options");
        }

        int index = 0;

        // For any question but the last, its block ends where the next question's header starts.
        // That header is the first row whose "number" equals questionNumber + 1.
        if (questionNumber != questions.size() - 1) {
            for (int i = 0; i < rows.size(); i++) {
                HashMap<String, Object> row = (HashMap<String, Object>) rows.get(i);
                if (row.get("number") != null && Integer.parseInt(row.get("number").toString()) == questionNumber + 1) {

                    // Проверяем наличие поля для текстового ответа и добавляем опцию выше него
                    if (options.contains("[text answer]")) {
                        // The text row sits just before the next header, so the new row goes one
                        // place earlier. With rows [Q0, a, T, Q1, c] and options [a, T], i is 3,
                        // the options become [a, "", T] and index is 2, so the rows read [Q0, a,
                        // "", T, Q1, c].
                        options.add(options.size() - 1, "");
                        index = i - 1;
                        break;
                    } else {
                        // With no text field, the row goes at i, right before the next header.
                        // With [Q0, a, b, Q1, c], index is 3 and the result is [Q0, a, b, "", Q1,
                        // c].
                        index = i;
                        options.add("");
                        break;
                    }
                }
            }
        } else {
            // The last question's block runs to the end of rows. The new row is appended, or
            // placed one before the end when the final row is its text field.
            if (!options.contains("[text answer]")) {
                options.add("");
                index = rows.size();
            } else {
                options.add(options.size() - 1, "");
                index = rows.size();
                index = index - 1;
            }
        }

        // Putting the list back stores it when the question had no options list; otherwise it is
        // the same list already changed above.
        HashMap<String, Object> question = (HashMap<String, Object>) questions.get(questionNumber);
        question.put("options", options);
        questions.set(questionNumber, question);

        HashMap<String, Object> row = new HashMap<>();
        row.put("number", questionNumber);
        row.put("answer", "");

        // An index equal to rows.size() means the row belongs at the end.
        if (index >= rows.size()) {
            rows.add(row);
        } else {
            rows.add(index, row);
        }

        // The adapter is created here only if none exists yet; a failure in setAdapter is printed
        // and otherwise ignored.
        if (pollAdapter == null) {
            pollAdapter = new PollEditAdapter(PollEdit.this, rows);
            try {
                recyclerView.setAdapter(pollAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // updateItems gets the whole list plus the position of the one inserted row.
            pollAdapter.updateItems(rows, index);
        }
    }


    /**
     * Appends "[text answer]" to the options of the question at index answerIndex in questions. A
     * text row is inserted right after that question's last row, and modified is set so the next
     * save refreshes "updated". Callers first check that the question has no text field yet.
     */
    public void addTextField(int questionNumber, int answerIndex) {
        List<String> options = new ArrayList<>();
        int index = 0;

        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, Object> row = (HashMap<String, Object>) rows.get(i);
            // Stops at the question's header row, which is the first row carrying answerIndex.
            if (row.get("number") != null && Integer.parseInt(row.get("number").toString()) == answerIndex) {
                if (questions.get(answerIndex).get("options") != null) {
                    options = (ArrayList<String>) questions.get(answerIndex).get("options");
                    options.add("[text answer]");
                }
                // Default position, used when the question's block runs to the end of rows.
                index = rows.size();

                // Находим индекс первой строки после строк текущего вопроса
                for (int j = i; j < rows.size(); j++) {
                    HashMap<String, Object> nextRow = (HashMap<String, Object>) rows.get(j);
                    if (nextRow.get("number") != null && Integer.parseInt(nextRow.get("number").toString()) != answerIndex) {
                        // For rows [Q0, a, Q1, c] and answerIndex 0, the scan from the header at 0
                        // stops at Q1, so index is 2. The result is [Q0, a, T, Q1, c], with
                        // options [a, T].
                        index = j;
                        break;
                    }
                }
                break;
            }
        }

        // Stores the options list back on the question map, as addOptionAt does.
        HashMap<String, Object> question = (HashMap<String, Object>) questions.get(answerIndex);
        question.put("options", options);
        questions.set(answerIndex, question);

        HashMap<String, Object> row = new HashMap<>();
        row.put("number", answerIndex);
        row.put("answer", "[text answer]");

        if (index >= rows.size()) {
            rows.add(row);
        } else {
            rows.add(index, row);
        }

        if (pollAdapter == null) {
            pollAdapter = new PollEditAdapter(PollEdit.this, rows);
            try {
                recyclerView.setAdapter(pollAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pollAdapter.updateItems(rows, index);
        }

        // Marks the poll changed so the next save writes a fresh "updated" value.
        modified = 1;
    }


    /**
     * Resets the screen to a blank poll: default fields in pollData, one empty question with one
     * empty option, and a new adapter over rows. Unlike loadPoll, the header row here is the very
     * map stored in questions.
     */
    public void initNewPoll() {

        lastQuestionNumber = 1;

        pollData = new HashMap<>();
        questions = new ArrayList<>();
        rows = new ArrayList<>();
        pollData.put("title", "");
        pollData.put("notifications", true);
        pollData.put("group", "all");
        // "number" is the poll's own number taken from the intent. The stored "lastQuestionNumber"
        // of 1 matches the first question's "questionNumber".
        pollData.put("number", pollNumber);
        pollData.put("lastQuestionNumber", 1);

        Map<String, Object> question = new HashMap<>();
        question.put("question", "");
        question.put("questionNumber", 1);
        // "number" 0 is this question's index in questions and links it to its option rows.
        question.put("number", 0);
        List<String> options = new ArrayList<>();
        options.add("");
        question.put("options", options);
        questions.add(question);

        HashMap<String, Object> row = new HashMap<>();
        row.put("number", 0);
        row.put("answer", "");

        rows.add(question);
        rows.add(row);

        // "updated" is stored as text in the form yyyy-MM-dd HH:mm:ss in Europe/London time, the
        // same format save uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        String date = sdf.format(Calendar.getInstance().getTime());
        pollData.put("updated", date);

        // Both label methods read pollData, so they run after it is filled.
        updateNotificationsLabel();
        updateGroupLabel();

        pollAdapter = new PollEditAdapter(PollEdit.this, rows);
        try {
            recyclerView.setAdapter(pollAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens to events/event{eventNumber}/polls/{pollId}; for example, eventNumber "7" reads
     * under "event7". The listener stays attached until the screen is destroyed. Every event rebuilds "questions", "rows" and a
     * new adapter from the document. Because of MetadataChanges.INCLUDE, this also happens on
     * metadata-only changes.
     */
    public void loadPoll() {
        pollListener = db.collection("events").document("event" + eventNumber).collection("polls").document(pollId)
                .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                        // On an error or a missing document, the event is logged and the current
                        // state and adapter are kept.
                        if (error != null || value == null || value.getData() == null) {
                            AppLog.error(logTag, "Listen failed.", error);
                            return;
                        }

                        pollData = (HashMap<String, Object>) value.getData();
                        questions = new ArrayList<>();
                        rows = new ArrayList<>();

                        // questions becomes the stored list itself, replacing the empty list
                        // created just above.
                        questions = (ArrayList<Map<String, Object>>) pollData.get("questions");
                        if (questions != null) {
                            // A question whose options are missing or empty keeps its place in
                            // questions but gets no rows, so the "number" values in rows can skip
                            // an index. For example, options [a], [] and [b] give rows [Q(0), a,
                            // Q(2), b].
                            for (int i = 0; i < questions.size(); i++) {
                                if (questions.get(i).get("options") != null) {
                                    List<String> options = (ArrayList<String>) questions.get(i).get("options");
                                    if (options != null && options.size() > 0) {
                                        // Header rows are new maps holding only the text and the
                                        // index, not the question maps themselves.
                                        Map<String, Object> question = new HashMap<>();
                                        question.put("question", questions.get(i).get("question").toString());
                                        question.put("number", i);
                                        rows.add(question);
                                        for (int t = 0; t < options.size(); t++) {
                                            Map<String, Object> row = new HashMap<>();
                                            row.put("answer", options.get(t));
                                            row.put("number", i);
                                            rows.add(row);
                                        }
                                    }
                                }
                            }
                        }

                        // Restores the counter so questions added later go on numbering after the
                        // stored ones.
                        lastQuestionNumber = Integer.parseInt(value.get("lastQuestionNumber").toString());
                        // setText fires the title TextWatcher, which records the text only while
                        // the field has focus.
                        pollTitleInput.setText(value.get("title").toString());

                        updateNotificationsLabel();
                        updateGroupLabel();

                        // Each event builds a fresh adapter. Unsaved local changes to questions,
                        // rows and pollData are replaced by the snapshot's data.
                        pollAdapter = new PollEditAdapter(PollEdit.this, rows);
                        try {
                            recyclerView.setAdapter(pollAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Finds every view, applies fonts, colors and texts in the three languages, and installs all
     * click and text listeners. It runs in onCreate before db, eventNumber, pollData and the
     * RecyclerView are set, so the handlers read those fields only when clicked.
     */
    public void bindViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a focused title edit sets titleChanged. Changes to questions alone close
                // the screen without the dialog.
                if (titleChanged == 1) {
                    uiHelper.showExitDialog(PollEdit.this);
                } else {
                    finish();
                }
            }
        });
        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());

        headerLayout = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);
        pollTitleInput = findViewById(R.id.pollTitle);
        pollTitleLabel = findViewById(R.id.pollTitleLabel);
        groupButton = findViewById(R.id.groupButton);
        groupTitle = findViewById(R.id.groupTitle);
        notificationsButton = findViewById(R.id.notificationsButton);
        notificationsTitle = findViewById(R.id.notificationsTitle);
        addQuestionButton = findViewById(R.id.addQuestionButton);
        addOptionButton = findViewById(R.id.addOptionButton);
        addTextButton = findViewById(R.id.addTextButton);
        deleteLayout = findViewById(R.id.deleteLayout);
        deleteButton = findViewById(R.id.deleteButton);
        deleteProgress = findViewById(R.id.deletePB);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        answersLayout = findViewById(R.id.answersLayout);
        answersTitle = findViewById(R.id.answersTitle);
        answersButton = findViewById(R.id.answersButton);
        answersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PollAnswers is started with no extras.
                Intent i = new Intent(PollEdit.this, PollAnswers.class);
                startActivity(i);
            }
        });

        uiHelper.applyFont(pollTitleInput, "demi", getBaseContext());
        uiHelper.applyFont(pollTitleLabel, "regular", getBaseContext());
        uiHelper.applyFont(groupButton, "bold", getBaseContext());
        uiHelper.applyFont(groupTitle, "regular", getBaseContext());
        uiHelper.applyFont(notificationsButton, "bold", getBaseContext());
        uiHelper.applyFont(notificationsTitle, "regular", getBaseContext());
        uiHelper.applyFont(headerTitle, "regular", getBaseContext());
        uiHelper.applyFont(addQuestionButton, "bold", getBaseContext());
        uiHelper.applyFont(addOptionButton, "bold", getBaseContext());
        uiHelper.applyFont(addTextButton, "bold", getBaseContext());
        uiHelper.applyFont(deleteButton, "bold", getBaseContext());
        uiHelper.applyFont(saveButton, "bold", getBaseContext());
        uiHelper.applyFont(answersTitle, "regular", getBaseContext());
        uiHelper.applyFont(answersButton, "bold", getBaseContext());

        uiHelper.styleButtonWithColor(addQuestionButton, 0, 0, 0);
        uiHelper.styleButtonWithColor(addOptionButton, 0, 0, 0);
        uiHelper.styleButtonWithColor(addTextButton, 0, 0, 0);
        uiHelper.styleButtonWithColor(saveButton, 76, 218, 100);
        uiHelper.styleButtonWithColor(answersButton, 0, 122, 255);

        pollTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change turns the label gray again, clearing the error color that save sets
                // when the title is empty.
                uiHelper.setGrayTextColor(pollTitleLabel);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because of the focus check, setText calls made while the field lacks focus, as
                // in loadPoll, neither write pollData nor set titleChanged. Typing by the user
                // does both.
                if (pollTitleInput.hasFocus()) {
                    pollData.put("title", pollTitleInput.getText().toString());
                    titleChanged = 1;
                }
            }
        });

        // localize takes Spanish, English and Portuguese texts plus a context.
        pollTitleInput.setHint(uiHelper.localize("Nombre de la encuesta", "Poll title", "Título da enquete", getBaseContext()));
        pollTitleLabel.setText(uiHelper.localize("Indica el nombre de la encuesta", "Specify the poll title", "Digite o título da enquete", getBaseContext()));
        groupTitle.setText(uiHelper.localize("Puedes elegir, si quieres mostrar esta encuesta a todos los invitados o sólo a los que han confirmado la asistencia en la sección RSVP, que se compra aparte", "You can choose to show this poll to all guests or only to those who have already confirmed participation in the event in the RSVP section, which is purchased separately", "Você pode optar por mostrar essa enquete a todos os convidados ou apenas àqueles que já confirmaram a participação no evento na seção RSVP adquirida separadamente", getBaseContext()));
        notificationsTitle.setText(uiHelper.localize("Puedes activar o desactivar las notificaciones de la encuesta que han completado tus invitados", "Specify if you would like to be notified, whether your guests have completed the polls", "Você pode ativar ou desativar as notificações da enquete respondida por seus convidados", getBaseContext()));
        headerTitle.setText(uiHelper.localize("Puedes añadir cualquier número de preguntas. Cada pregunta puede contener una o varias opciones y/o campo de texto para que el invitado pueda escribir su opción.", "You can add as many questions as youu want. Each question  can have many options as an answer and/or a text answer.", "Você pode adicionar qualquer número de perguntas. Cada pergunta pode ter qualquer número de opções e/ou uma opção de texto, onde o convidado escreverá sua resposta.", getBaseContext()));

        addQuestionButton.setText(uiHelper.localize("+PREGUNTA", "+QUESTION", "+PERGUNTA", getBaseContext()));
        addOptionButton.setText(uiHelper.localize("+OPCIÓN", "+OPTION", "+OPÇÃO", getBaseContext()));
        addTextButton.setText(uiHelper.localize("+TEXTO", "+TEXT", "+TEXTO", getBaseContext()));
        saveButton.setText(uiHelper.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));

        answersTitle.setText(uiHelper.localize("Aquí puedes ver la estadística de las respuestas de tus invitados", "Here you can view statistics on guest answers for polls", "Aqui você pode ver as estatísticas das respostas dos convidados às enquetes", this));
        answersButton.setText(uiHelper.localize("RESPUESTAS", "ANSWERS", "RESPOSTAS", this));

        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips "notifications". Boolean.parseBoolean on the string form treats a Boolean
                // true or the text "true", in any case, as on, and anything else as off.
                if (pollData != null && Boolean.parseBoolean(pollData.get("notifications").toString())) {
                    pollData.put("notifications", false);
                } else {
                    pollData.put("notifications", true);
                }
                updateNotificationsLabel();
            }
        });

        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any group value other than "confirmed", including "all", switches to
                // "confirmed".
                if (pollData != null && pollData.get("group").toString().equals("confirmed")) {
                    pollData.put("group", "all");
                } else {
                    pollData.put("group", "confirmed");
                }
                updateGroupLabel();
            }
        });

        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // questions is null while an existing poll has not loaded, or when no pollId was
                // passed, so nothing is added.
                if (questions == null) return;
                // The counter only grows here, so "questionNumber" values are not reused. With 2
                // questions and a counter of 3, the new question gets questionNumber 4 and number
                // 2.
                lastQuestionNumber = lastQuestionNumber + 1;
                pollData.put("lastQuestionNumber", lastQuestionNumber);
                Map<String, Object> question = new HashMap<>();
                question.put("question", "");
                question.put("questionNumber", lastQuestionNumber);
                question.put("number", questions.size());
                // The new question starts with an empty options list that the add helpers extend.
                // It has no option row yet, so only its header is appended to rows.
                question.put("options", new ArrayList<String>());
                questions.add(question);
                rows.add(question);

                if (pollAdapter == null) {
                    pollAdapter = new PollEditAdapter(PollEdit.this, rows);
                    try {
                        recyclerView.setAdapter(pollAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The changed position is the new header, now the last row.
                    pollAdapter.updateItems(rows, rows.size() - 1);
                }
            }
        });

        addOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (questions != null && questions.size() > 0) {
                    // With a single question no picker is shown.
                    if (questions.size() == 1) {
                        addOptionAt(0);
                    } else {
                        ArrayList<String> items = new ArrayList<>();
                        ArrayList<String> questionNumbers = new ArrayList<>();

                        // Items are built in the order of questions, so the picked position
                        // `which` is the question's index that addOptionAt expects. Blank
                        // questions show a localized placeholder.
                        for (int i = 0; i < questions.size(); i++) {
                            String item = uiHelper.localize("Pregunta vacía", "Empty question", "Pergunta vazia", getBaseContext());

                            if (questions.get(i).get("question") != null && questions.get(i).get("question").toString().length() > 0) {
                                item = questions.get(i).get("question").toString();
                            }

                            items.add(item);
                            questionNumbers.add(questions.get(i).get("questionNumber").toString());
                        }

                        new AlertDialogBuilder(PollEdit.this, items)
                                .setTitle(uiHelper.localize("Añadir la opción\n\nElige, en que pregunta quieres añadir la opción", "Add the answer option\n\nChoose the question, to which yo want to add the answer option", "Adicionar opção de resposta\n\nEscolha para qual pergunta você deseja adicionar resposta", PollEdit.this))
                                .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", PollEdit.this))
                                .setTitleColor(Color.argb(255, 170, 170, 170))
                                .setCancelColor(Color.argb(255, 21, 125, 249))
                                .setItemColor(Color.argb(255, 21, 125, 249))
                                .show(new OnDialogClickListener() {
                                    @Override
                                    public void onClick(String input, int which) {
                                        addOptionAt(which);
                                    }

                                });
                    }
                } else {
                    uiHelper.showWarningToast("Primero, añade la pregunta", "First, add the question", "Adicionar pergunta primeiro", getBaseContext());
                }
            }
        });

        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (questions == null || !(questions.size() > 0)) {
                    uiHelper.showWarningToast("Primero, añade la pregunta", "First, add the question", "Adicionar pergunta primeiro", getBaseContext());
                    return;
                }

                // With one question, the text field is added directly unless it is already there.
                // A question whose options list is null gets nothing.
                if (questions.size() == 1) {
                    List<String> options = new ArrayList<>();
                    if (questions.get(0).get("options") != null) {
                        options = (ArrayList<String>) questions.get(0).get("options");
                        if (options.contains("[text answer]")) {
                            uiHelper.showWarningToast("Has añadido los campos de texto en cada pregunta", "You have already added the text fields to each of the questions", "Você já adicionou opções de texto a cada uma das perguntas", getBaseContext());
                        } else {
                            addTextField(Integer.parseInt(questions.get(0).get("questionNumber").toString()), 0);
                        }
                    }
                    return;
                }

                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> questionNumbers = new ArrayList<>();
                ArrayList<Integer> answerIndexes = new ArrayList<>();

                // Only questions that have an options list without "[text answer]" are offered,
                // and answerIndexes maps each dialog position back to the question's index. If
                // question 0 of three already has a text field, the items are questions 1 and 2,
                // answerIndexes is [1, 2], and picking the second item calls addTextField with
                // index 2.
                for (int i = 0; i < questions.size(); i++) {
                    List<String> options = new ArrayList<>();
                    if (questions.get(i).get("options") != null) {
                        options = (ArrayList<String>) questions.get(i).get("options");
                        if (!options.contains("[text answer]")) {
                            String item = uiHelper.localize("Pregunta vacía", "Empty question", "Pergunta vazia", getBaseContext());
                            if (questions.get(i).get("question") != null && questions.get(i).get("question").toString().length() > 0) {
                                item = questions.get(i).get("question").toString();
                            }
                            items.add(item);
                            questionNumbers.add(questions.get(i).get("questionNumber").toString());
                            answerIndexes.add(i);
                        }
                    }
                }

                // No question is left without a text field, so only a warning is shown.
                if (items.size() <= 0) {
                    uiHelper.showWarningToast("Has añadido los campos de texto en cada pregunta", "You have already added the text fields to each of the questions", "Você já adicionou opções de texto a cada uma das perguntas", getBaseContext());
                    return;
                }

                // Exactly one candidate is handled without a picker.
                if (items.size() == 1) {
                    addTextField(Integer.parseInt(questionNumbers.get(0).toString()), answerIndexes.get(0));
                    return;
                }

                new AlertDialogBuilder(PollEdit.this, items)
                        .setTitle(uiHelper.localize("Añadir campo de texto\n\nElige la pregunta en la que quieres añadir el campo de texto", "Add the text field\n\nChoose the question, to which you want to add the text field", "Adicionar opção de texto\n\nEscolha para qual pergunta você quer adicionar opção de texto", PollEdit.this))
                        .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", PollEdit.this))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .show(new OnDialogClickListener() {
                            @Override
                            public void onClick(String input, int which) {
                                addTextField(Integer.parseInt(questionNumbers.get(which).toString()), answerIndexes.get(which));
                            }
                        });
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A nonzero pollNumber marks a new-poll screen, where onCreate labels this button
                // NEW. Here it starts another blank poll instead of deleting. Opened with
                // nextNumber 5, the first save stores number 5; NEW raises it to 6 and clears
                // pollId so the next save uses add() again. The panels stay hidden until that save
                // succeeds.
                if (pollNumber != 0) {
                    pollNumber = pollNumber + 1;
                    // The title is cleared before initNewPoll, so any write from the title watcher
                    // lands in the old pollData, which initNewPoll then replaces.
                    pollTitleInput.setText("");
                    initNewPoll();
                    pollId = "";
                    modified = 1;
                    deleteLayout.setVisibility(View.GONE);
                    answersLayout.setVisibility(View.GONE);
                } else {
                    // When editing a stored poll, a confirmation sheet offers a single "Delete"
                    // item, so `which` 0 is its only choice.
                    ArrayList<String> items = new ArrayList<>();
                    items.add(uiHelper.localize("Eliminar", "Delete", "Excluir", PollEdit.this));
                    new AlertDialogBuilder(PollEdit.this, items)
                            .setTitle(uiHelper.localize("Eliminar la encuesta\n\n¿Seguro que quieres eliminar esta encuesta?", "Delete the poll\n\nAre you sure you want to delete this poll?", "Excluir enquete\n\nTem certeza de que deseja excluir esta enquete?", PollEdit.this))
                            .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", PollEdit.this))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new OnDialogClickListener() {
                                @Override
                                public void onClick(String item, int which) {
                                    if (which == 0) {
                                        // The button shows progress until the delete finishes;
                                        // both outcomes restore it.
                                        uiHelper.startLoading(deleteButton, deleteProgress, 251, 0, 73);

                                        db.collection("events").document("event" + eventNumber).collection("polls").document(pollId)
                                                .delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        uiHelper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                        uiHelper.showSuccessToast("Has eliminado la encuesta", "You have deleted the poll", "Você excluiu a enquete", getBaseContext());
                                                        // Records pollDeleted = 1 through UiHelper before
                                                        // the screen closes.
                                                        uiHelper.saveInt("pollDeleted", 1, PollEdit.this);
                                                        finish();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        uiHelper.finishLoading(deleteButton, deleteProgress, 251, 0, 73);
                                                        uiHelper.showErrorToast("Error al eliminar la encuesta", "Poll deleting error", "Erro ao excluir a enquete", getBaseContext());
                                                        AppLog.error(logTag, "Error updating document", e);
                                                    }
                                                });

                                    }
                                }
                            });
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the list to store. A question is kept only if its text is non-empty and
                // at least one non-empty option remains, and "[text answer]" counts as an option.
                // "Color?" with [red, "", "[text answer]"] is saved with [red, "[text answer]"]; a
                // blank question, or one whose options are all empty, is dropped.
                List<Map<String, Object>> questionsExport = new ArrayList<>();
                if (questions == null) return;

                for (int i = 0; i < questions.size(); i++) {
                    if (questions.get(i).get("question") != null && questions.get(i).get("question").toString().length() > 0) {
                        if (questions.get(i).get("options") != null) {
                            List<String> options = (ArrayList<String>) questions.get(i).get("options");
                            List<String> optionsExport = new ArrayList<>();

                            for (int j = 0; j < options.size(); j++) {
                                if (options.get(j).length() > 0) {
                                    optionsExport.add(options.get(j));
                                }
                            }

                            if (optionsExport.size() > 0) {
                                // This builds a copy of the map held in "questions". The copy drops
                                // "number", which only links rows on this screen and is rebuilt on
                                // load, and it takes the filtered options list.
                                HashMap<String, Object> question = new HashMap<>(questions.get(i));
                                question.remove("number");
                                question.put("options", optionsExport);
                                questionsExport.add(question);
                            }
                        }
                    }
                }

                if (questionsExport.size() > 0) {
                    pollData.put("questions", questionsExport);
                    // "updated" changes only when modified is 1.
                    if (modified == 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                        String date = sdf.format(Calendar.getInstance().getTime());
                        pollData.put("updated", date);
                    }

                    // A title is required. Without one, the field gets focus and its label turns
                    // to the error color, and nothing is written.
                    if (pollData.get("title") != null && pollData.get("title").toString().length() > 0) {
                        // New poll: add() creates a document with a generated id. On success, that
                        // id becomes pollId, the delete and answers panels appear and later saves update it.
                        if (pollNumber != 0 && pollId.length() == 0) {
                            // The button shows progress until add() succeeds or fails.
                            uiHelper.startLoading(saveButton, saveProgress, 76, 218, 100);
                            db.collection("events").document("event" + eventNumber).collection("polls")
                                    .add(pollData)
                                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                        @Override
                                        public void onSuccess(DocumentReference documentReference) {
                                            uiHelper.showSuccessToast("Has guardado la encuesta", "You have saved the poll", "Você salvou a enquete", getBaseContext());
                                            uiHelper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                            pollId = documentReference.getId();
                                            deleteLayout.setVisibility(View.VISIBLE);
                                            answersLayout.setVisibility(View.VISIBLE);
                                            // Both flags reset, so back closes without asking and
                                            // a later save leaves "updated" alone unless more
                                            // changes set modified.
                                            modified = 0;
                                            titleChanged = 0;
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            uiHelper.showErrorToast("Error al guardar la encuesta", "Poll saving error", "Erro ao salvar a enquete", getBaseContext());
                                            uiHelper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                            AppLog.error(logTag, "Error updating document", e);
                                        }
                                    });
                        } else {
                            // set() replaces the whole stored document with pollData, so any
                            // stored field missing from the map is dropped. When loadPoll is
                            // listening to this document, the write also fires its listener, and
                            // the screen is rebuilt from what was written.
                            uiHelper.startLoading(saveButton, saveProgress, 76, 218, 100);
                            db.collection("events").document("event" + eventNumber).collection("polls").document(pollId)
                                    .set(pollData)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            uiHelper.showSuccessToast("Has actualizado la encuesta", "You have updated the poll", "Você atualizou a enquete", getBaseContext());
                                            uiHelper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                            modified = 0;
                                            titleChanged = 0;
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            uiHelper.showErrorToast("Error al actualizar la encuesta", "Poll updating error", "Erro ao atualizar a enquete", getBaseContext());
                                            uiHelper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                            AppLog.error(logTag, "Error updating document", e);
                                        }
                                    });
                        }
                    } else {
                        pollTitleInput.requestFocus();
                        uiHelper.setErrorTextColor(pollTitleLabel);
                    }
                } else {
                    // Nothing is left to store. An already stored poll is deleted rather than
                    // saved empty, while an unsaved one only gets a warning.
                    if (pollId != null && pollId.length() > 0) {
                        db.collection("events").document("event" + eventNumber).collection("polls").document(pollId)
                                .delete()
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        uiHelper.showSuccessToast("Has eliminado la encuesta", "You have deleted the poll", "Você excluiu a enquete", getBaseContext());
                                        uiHelper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                        modified = 0;
                                        titleChanged = 0;
                                        // Records pollDeleted = 1 as the delete button does, then
                                        // closes.
                                        uiHelper.saveInt("pollDeleted", 1, getBaseContext());
                                        finish();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        uiHelper.showErrorToast("Error al eliminar la encuesta", "Poll deleting error", "Erro ao excluir a enquete", getBaseContext());
                                        uiHelper.finishLoading(saveButton, saveProgress, 76, 218, 100);
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                    } else {
                        uiHelper.showWarningToast("Para guardar la encuesta hay que añadir al menos una pregunta con una opción", "Specify at least one question with at least one answer option to save the poll", "Para salvar a enquete, especifique pelo menos uma pergunta com pelo menos uma resposta", getBaseContext());
                    }
                }
            }
        });
    }

    /**
     * Shows the "confirmed" group in green and anything else in gray, including when pollData is
     * null.
     */
    public void updateGroupLabel() {
        if (pollData != null && pollData.get("group").toString().equals("confirmed")) {
            groupButton.setText(uiHelper.localize("Solo para invitados confirmados", "For confirmed guests only", "Somente para convidados confirmados", getBaseContext()));
            groupButton.setTextColor(Color.argb(255, 76, 218, 100));
        } else {
            groupButton.setText(uiHelper.localize("Para todos los invitados", "For all guests", "Para todos os convidados", getBaseContext()));
            groupButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * Shows notifications as enabled, in green, when the "notifications" value parses as true;
     * otherwise, or with no pollData, they show as disabled, in gray.
     */
    public void updateNotificationsLabel() {
        if (pollData != null && Boolean.parseBoolean(pollData.get("notifications").toString())) {
            notificationsButton.setText(uiHelper.localize("Notificaciones activadas", "Notifications enabled", "Notificações ativadas", getBaseContext()));
            notificationsButton.setTextColor(Color.argb(255, 76, 218, 100));
        } else {
            notificationsButton.setText(uiHelper.localize("Notificaciones desactivadas", "Notifications disabled", "Notificações desativadas", getBaseContext()));
            notificationsButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up the views.
        setContentView(R.layout.poll_edit);

        bindViews();

        db = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", 0);
        // With no stored value, eventNumber is empty and the poll paths use the document "event".
        eventNumber = preferences.getString("eventNumber", "");
        preferences.getInt("userId", 0);

        uiHelper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        pollId = getIntent().getStringExtra("pollId");
        // A missing "nextNumber" gives 0, which selects edit mode.
        pollNumber = getIntent().getIntExtra("nextNumber", 0);

        // Edit mode shows the red DELETE button and the answers panel. The poll is loaded only
        // when a pollId was passed; otherwise questions stays null and the add and save buttons do
        // nothing or only warn.
        if (pollNumber == 0) {
            deleteButton.setText(uiHelper.localize("ELIMINAR", "DELETE", "EXCLUIR", getBaseContext()));
            uiHelper.styleButtonWithColor(deleteButton, 251, 0, 73);
            deleteButton.setTextColor(Color.argb(255, 251, 0, 73));
            deleteLayout.setVisibility(View.VISIBLE);
            answersLayout.setVisibility(View.VISIBLE);
            if (pollId != null && pollId.length() > 0) {
                loadPoll();
            }
        } else {
            // New-poll mode relabels the delete button NEW in green and hides both panels until
            // the first successful save.
            navigationTitle.setText(uiHelper.localize("NUEVA ENCUESTA", "NEW POLL", "NOVA ENQUETE", getBaseContext()));
            deleteButton.setText(uiHelper.localize("NUEVA", "NEW", "NOVA", getBaseContext()));
            uiHelper.styleButtonWithColor(deleteButton, 76, 218, 100);
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            deleteLayout.setVisibility(View.GONE);
            answersLayout.setVisibility(View.GONE);
            // initNewPoll runs after the RecyclerView has its layout manager, because it attaches
            // the adapter right away.
            initNewPoll();
        }

        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        uiHelper.hideSystemUi(getWindow());

    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks that would otherwise keep updating
        // this activity's views after it is destroyed.
        if (pollListener != null) {
            pollListener.remove();
        }
        super.onDestroy();
    }
}
