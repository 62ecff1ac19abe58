/*
 * Exercises the Suggestions screen: voting for a proposed section, asking to be notified about
 * one, and sending a free-text suggestion. Each toggle is checked both on the row and in the
 * documents under purchase/settings, and a second tap is expected to undo the first.
 */
package com.mivedor.quinceanera.Administration;

import static com.mivedor.quinceanera.TestSupport.row;
import static com.mivedor.quinceanera.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Organizer;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idAbout");
    }

    @Test
    public void voteNotifyAndSendASuggestion() {
        Suggestions suggestions = Organizer.open("New sections", Suggestions.class);

        RecyclerView list = suggestions.findViewById(R.id.listView);
        // Three proposed sections are listed, with Gift registry first and Live music second.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Gift registry", text(row(list, 0), R.id.title));
        assertEquals("Live music", text(row(list, 1), R.id.title));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.voteButton).performClick();
        TestSupport.run(500);
        // Voting on row 1 raises the music document's votes to 8 and relabels the button VOTED. A
        // second tap withdraws the vote, taking the count from 8 back to 7.
        assertEquals(8L, LocalStore.current().read("purchase/settings/voting/music").get("votes"));
        assertEquals("8", text(row(list, 1), R.id.votes));
        assertEquals("VOTED", text(row(list, 1), R.id.voteButton));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.voteButton).performClick();
        TestSupport.run(500);
        assertEquals(7L, LocalStore.current().read("purchase/settings/voting/music").get("votes"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notifyButton).performClick();
        TestSupport.run(500);
        // The notify counter is kept per language in "notify-en", matching the language "en"
        // recorded with suggestions. It goes to 1 on the first tap and back to 0 on the second,
        // with the button text switching each time.
        assertEquals(1L, LocalStore.current().read("purchase/settings/voting/gifts").get("notify-en"));
        assertEquals("We will notify you", text(row(list, 0), R.id.notifyButton));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notifyButton).performClick();
        TestSupport.run(500);
        assertEquals(0L, LocalStore.current().read("purchase/settings/voting/gifts").get("notify-en"));
        assertEquals("Notify me", text(row(list, 0), R.id.notifyButton));

        EditText suggestion = suggestions.findViewById(R.id.suggestionEditText);
        suggestions.findViewById(R.id.suggestionButton).performClick();
        TestSupport.run(500);
        // Sending with an empty field stores no suggestion.
        assertTrue(LocalStore.current().list("purchase/settings/suggestions").isEmpty());
        suggestion.setText("A section for the waltz");
        suggestions.findViewById(R.id.suggestionButton).performClick();
        TestSupport.run(500);
        List<String> sent = LocalStore.current().list("purchase/settings/suggestions");
        assertEquals(1, sent.size());
        Map<String, Object> doc = LocalStore.current().read(sent.get(0));
        assertEquals("A section for the waltz", doc.get("text"));
        // The stored suggestion carries its text, the event number and the language, and sending
        // clears the field.
        assertEquals(Organizer.event(), doc.get("eventNumber"));
        assertEquals("en", doc.get("language"));
        assertEquals("Thank you for your suggestions!", TestSupport.toast());
        assertEquals("", suggestion.getText().toString());
    }
}
