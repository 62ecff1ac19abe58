/*
 * Robolectric tests for the polls screen of the demo event. They cover the per-guest status icons,
 * which polls are shown to unconfirmed guests, answering and sending a poll, and answering with no
 * guest chosen. They also cover the organizer's poll editor and the answer statistics. Each test
 * opens Polls through the menu and steps into Poll, PollEdit or PollAnswers with
 * TestSupport.follow. The checks then read views and the LocalStore documents under
 * events/eventDemoEn/polls and events/eventDemoEn/guests.
 */
package com.mivedor.quinceanera.Polls;

import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.DemoEvent;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.mivedor.quinceanera.UiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The assertions rely on three polls (Menú, Música, Mesa) and the guests Ana and Luis being in
 * place before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {
    /**
     * The three icon tints tell a poll's state for the chosen guest: NEW for never answered,
     * ANSWERED for answered since the last update, and UPDATED for changed after the answer.
     */
    private static final int NEW = Color.argb(255, 239, 239, 244);
    private static final int ANSWERED = Color.argb(255, 76, 218, 100);
    private static final int UPDATED = Color.argb(255, 254, 239, 116);

    @Before
    public void host() throws Exception {
        // Each test starts from a freshly hosted demo event, so answers, confirmations and polls
        // written by one test do not carry over.
        DemoEvent.host();
    }

    /**
     * The helper compares a row's ImageView filter with a new SRC_IN filter of the given colour.
     * The filters count as equal only when both colour and mode match, and a view with no filter
     * never does.
     */
    private static boolean tinted(RecyclerView list, int position, int id, int colour) {
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) row(list, position).findViewById(id)).getColorFilter());
    }

    /**
     * Covers the icon states for Ana, the guest switch to Luis, and what the answer screen is
     * given.
     */
    @Test
    public void eachPollShowsWhetherTheChosenGuestAnsweredItSinceItsLastUpdate() {
        Polls polls = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "POLLS", Polls.class);
        RecyclerView list = polls.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Menú", text(row(list, 0), R.id.pollTitle));
        assertTrue("answered after the last update", tinted(list, 0, R.id.pollIcon, ANSWERED));
        assertTrue("updated after the answer", tinted(list, 1, R.id.pollIcon, UPDATED));
        assertTrue("never answered", tinted(list, 2, R.id.pollIcon, NEW));
        // A guest cannot reach the statistics button, which is INVISIBLE.
        assertEquals(View.INVISIBLE, polls.statisticsButton.getVisibility());

        assertEquals("Ana", polls.userName.getText().toString());
        polls.userButton.performClick();
        // Switching to Luis reloads the list for him.
        TestSupport.choose("Luis");
        TestSupport.run(200);
        assertEquals("Luis", polls.userName.getText().toString());
        // With the confirmed-guests poll gone, row 1 is pollMusic, which Luis has never answered,
        // so it opens with status "new".
        assertEquals("Luis has not confirmed, so the poll for confirmed guests goes", 2, list.getAdapter().getItemCount());
        assertTrue(tinted(list, 0, R.id.pollIcon, NEW));
        row(list, 1).findViewById(R.id.pollButton).performClick();
        Intent answer = shadowOf(polls).getNextStartedActivity();
        assertEquals("guestLuis", answer.getStringExtra("guestId"));
        assertEquals("Luis", answer.getStringExtra("guestName"));
        assertEquals("pollMusic", answer.getStringExtra("pollId"));
        assertEquals("new", answer.getStringExtra("pollStatus"));
    }

    @Test
    public void aPollForConfirmedGuestsIsHiddenFromAGuestWhoHasNotConfirmed() {
        // Ana's confirm value is set to 0 before the screen opens, so she counts as not confirmed.
        FirebaseFirestore.getInstance().document("events/eventDemoEn/guests/guestAna").update("confirm", 0);
        TestSupport.run(200);
        Polls polls = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "POLLS", Polls.class);
        RecyclerView list = polls.findViewById(R.id.listView);
        // Ana sees 2 of the 3 polls, and Música moves up to row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Música", text(row(list, 1), R.id.pollTitle));

        // Role 2 still sees all 3 polls and the statistics button, which opens PollAnswers.
        Polls organizer = MenuScreen.open(DemoEvent.enter(2, "guestAna"), "POLLS", Polls.class);
        assertEquals("the organizer sees them all", 3, ((RecyclerView) organizer.findViewById(R.id.listView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, organizer.statisticsButton.getVisibility());
        organizer.statisticsButton.performClick();
        assertEquals(PollAnswers.class.getName(), shadowOf(organizer).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The helper taps the row's poll button and returns the Poll screen that it starts.
     */
    private static Poll openPoll(Polls polls, int position) {
        RecyclerView list = polls.findViewById(R.id.listView);
        row(list, position).findViewById(R.id.pollButton).performClick();
        return TestSupport.follow(polls, Poll.class);
    }

    /**
     * Covers Ana changing her choice in Música and sending it, then filling in the free-text
     * question of the Mesa poll.
     */
    @Test
    public void aGuestAnswersOptionsAndFreeTextAndSendStoresTheAnswersUnderTheGuest() throws Exception {
        Polls polls = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "POLLS", Polls.class);
        Poll music = openPoll(polls, 1);
        // Música was updated after Ana answered, so its header opens with the update notice.
        assertTrue(music.headerTitle.getText().toString().startsWith("The poll has been updated"));
        RecyclerView rows = music.findViewById(R.id.listView);
        assertEquals("¿Qué música quieres bailar?", text(row(rows, 0), R.id.question));
        // Ana's earlier answer is row 1. Tapping row 2 moves the mark there, since only one option
        // stays marked.
        assertTrue("the stored answer is marked", tinted(rows, 1, R.id.icon, ANSWERED));
        row(rows, 2).findViewById(R.id.answerButton).performClick();
        TestSupport.run(200);
        assertTrue(tinted(rows, 2, R.id.icon, ANSWERED));
        assertTrue(tinted(rows, 1, R.id.icon, NEW));
        music.confirmButton.performClick();
        TestSupport.run(500);
        assertEquals("You have sent your answers", TestSupport.toast());
        Map<String, Object> sent = (Map<String, Object>) LocalStore.current().read("events/eventDemoEn/guests/guestAna").get("pollMusic");
        // Answers are kept on the guest's document under the poll id, with "answers" keyed by
        // question number as a string.
        assertEquals("Reguetón", ((Map<String, Object>) sent.get("answers")).get("1"));
        assertTrue(music.isFinishing());
        TestSupport.run(500);
        // Back on Polls, Música now shows the answered tint.
        assertTrue("answered now", tinted((RecyclerView) polls.findViewById(R.id.listView), 1, R.id.pollIcon, ANSWERED));

        Poll table = openPoll(polls, 2);
        table.confirmButton.performClick();
        // Sending with an unanswered question is refused with a toast and nothing is written.
        assertEquals("Please answer all the questions", TestSupport.toast());
        RecyclerView tableRows = table.findViewById(R.id.listView);
        // Typing a text answer for question 1 is enough to allow sending.
        TestSupport.type(row(tableRows, 1).findViewById(R.id.answer), "Con Sofía");
        table.confirmButton.performClick();
        TestSupport.run(500);
        sent = (Map<String, Object>) LocalStore.current().read("events/eventDemoEn/guests/guestAna").get("pollTable");
        assertEquals("Con Sofía", ((Map<String, Object>) sent.get("answers")).get("1"));
    }

    /**
     * Covers the organizer answering with no guest chosen: a new guest document is created and its
     * id is kept in the device settings.
     */
    @Test
    public void answeringWithoutAGuestCreatesOneThatIsItsOwnAgent() throws Exception {
        Poll music = openPoll(MenuScreen.open(DemoEvent.enter(2, ""), "POLLS", Polls.class), 1);
        RecyclerView rows = music.findViewById(R.id.listView);
        row(rows, 3).findViewById(R.id.answerButton).performClick();
        music.confirmButton.performClick();
        TestSupport.run(500);
        String guestId = new UiHelper().getStringSetting("guestId", RuntimeEnvironment.getApplication());
        Map<String, Object> guest = LocalStore.current().read("events/eventDemoEn/guests/" + guestId);
        // The created guest is named "[admin]" and is its own agent.
        assertEquals("[admin]", guest.get("name"));
        assertEquals(guestId, guest.get("agent"));
        assertEquals("Vals", ((Map<String, Object>) ((Map<String, Object>) guest.get("pollMusic")).get("answers")).get("1"));
    }

    /**
     * Covers the poll editor: refusing a poll with no valid question, the first save versus later
     * saves, leaving out the empty question, and editing, regrouping and deleting an existing
     * poll.
     */
    @Test
    public void theOrganizerCreatesEditsAndDeletesAPollAndAPollWithoutAValidQuestionIsNotKept() throws Exception {
        Polls polls = MenuScreen.open(DemoEvent.enter(2, ""), "POLLS", Polls.class);
        polls.addButton.performClick();
        PollEdit edit = TestSupport.follow(polls, PollEdit.class);
        edit.saveButton.performClick();
        // A poll with no question that has an option is refused with a toast.
        assertEquals("Specify at least one question with at least one answer option to save the poll", TestSupport.toast());

        TestSupport.type(edit.pollTitleInput, "Transporte");
        RecyclerView rows = edit.findViewById(R.id.listView);
        TestSupport.type(row(rows, 0).findViewById(R.id.question), "¿Necesitas autobús?");
        TestSupport.type(row(rows, 1).findViewById(R.id.answer), "Sí");
        // A second, empty option row is added, so the first save below happens while it is still
        // blank.
        edit.addOptionButton.performClick();
        TestSupport.run(200);
        // saving with the new option still empty, then filling it in
        edit.saveButton.performClick();
        TestSupport.run(500);
        // The first save creates the poll and reports "saved"; later saves of the same editor
        // report "updated".
        assertEquals("You have saved the poll", TestSupport.toast());
        TestSupport.type(row(rows, 2).findViewById(R.id.answer), "No");
        edit.addTextButton.performClick();
        edit.addQuestionButton.performClick();
        TestSupport.run(200);
        // The editor now has 5 rows: the question, the options "Sí" and "No", a text-answer row,
        // and a new empty question.
        assertEquals(5, rows.getAdapter().getItemCount());
        edit.saveButton.performClick();
        TestSupport.run(500);
        assertEquals("You have updated the poll", TestSupport.toast());
        Map<String, Object> saved = LocalStore.current().read("events/eventDemoEn/polls/" + edit.pollId);
        assertEquals("Transporte", saved.get("title"));
        // The new poll is numbered 4 after the three existing polls.
        assertEquals(4L, saved.get("number"));
        List<Map<String, Object>> questions = (List<Map<String, Object>>) saved.get("questions");
        assertEquals("the empty question is left out", 1, questions.size());
        // The text-answer row is stored as the option "[text answer]" after the typed options.
        assertEquals(List.of("Sí", "No", "[text answer]"), questions.get(0).get("options"));
        edit.saveButton.performClick();
        Task<QuerySnapshot> all = FirebaseFirestore.getInstance().collection("events/eventDemoEn/polls").get();
        TestSupport.run(500);
        // The third save keeps pollId and overwrites the same document, so the collection still
        // holds 3 + 1 = 4 polls.
        assertEquals("a second save updates the same poll", 4, all.getResult().size());

        row((RecyclerView) polls.findViewById(R.id.listView), 1).findViewById(R.id.pollButton).performClick();
        Poll music = TestSupport.follow(polls, Poll.class);
        music.editButton.performClick();
        PollEdit existing = TestSupport.follow(music, PollEdit.class);
        assertEquals("Música", existing.pollTitleInput.getText().toString());
        // The group button changes Música's group, which is saved as "confirmed".
        existing.groupButton.performClick();
        existing.saveButton.performClick();
        TestSupport.run(500);
        assertEquals("confirmed", LocalStore.current().read("events/eventDemoEn/polls/pollMusic").get("group"));
        existing.deleteButton.performClick();
        TestSupport.choose("Delete");
        assertNull(LocalStore.current().read("events/eventDemoEn/polls/pollMusic"));
        // After the delete, returning to the Poll screen closes it as well, since its poll no
        // longer exists.
        TestSupport.comeBack(music);
        assertTrue("the poll's screen closes too", music.isFinishing());
    }

    /**
     * Covers PollAnswers listing the answer counts per option for each poll tab.
     */
    @Test
    public void theStatisticsCountTheAnswersOfEachQuestionOfTheChosenPoll() {
        Polls polls = MenuScreen.open(DemoEvent.enter(2, ""), "POLLS", Polls.class);
        polls.statisticsButton.performClick();
        PollAnswers answers = TestSupport.follow(polls, PollAnswers.class);
        // There is one tab per poll, 3 in all.
        assertEquals(3, answers.tabs.getTabCount());
        RecyclerView rows = answers.findViewById(R.id.listView);
        // The rows mix question headers and answer rows: row 0 and row 3 are questions, and row 1
        // shows "Pollo" chosen once.
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals("¿Qué plato prefieres?", text(row(rows, 0), R.id.question));
        assertEquals("Pollo", text(row(rows, 1), R.id.answerText));
        assertEquals("1", text(row(rows, 1), R.id.answerRating));
        assertEquals("¿Alguna alergia?", text(row(rows, 3), R.id.question));
        // The group title reflects the poll's group, here all guests.
        assertEquals("Poll for all guests", answers.groupTitle.getText().toString());

        answers.tabs.getTabAt(1).select();
        TestSupport.run(300);
        // The second tab's poll has 2 rows: one question and one answer, "Salsa".
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Salsa", text(row(rows, 1), R.id.answerText));
    }
}
