/*
 * Opens the questions screen from the code screen's hint and checks its title, its two-entry list,
 * its footer text, and the mail chooser that the send button starts with the support address and a
 * subject.
 */
package com.mivedor.quinceanera.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.Password.Password;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @Test
    public void theCodeScreensHintOpensTheQuestionsWithTheSupportEmail() {
        // Registers Picasso's content provider under Robolectric before any activity is built, so
        // the screens' image loading has a context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Password password = Robolectric.buildActivity(Password.class).setup().get();
        // Advances the scheduled work by 6000 ms so the code screen finishes its intro and shows
        // the hint before it is tapped.
        TestSupport.run(6000);
        password.findViewById(R.id.hintTitle).performClick();
        Faq faq = TestSupport.follow(password, Faq.class);

        assertEquals("Q&A", ((TextView) faq.findViewById(R.id.navigationTitle)).getText().toString());
        RecyclerView list = faq.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // relies on setup() having laid out the list.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("How do guests enter?", ((TextView) first.findViewById(R.id.question)).getText().toString());
        assertEquals(View.VISIBLE, faq.findViewById(R.id.footer).getVisibility());
        assertEquals("More questions?\nWrite to us.", ((TextView) faq.findViewById(R.id.footerTextView)).getText().toString());

        faq.findViewById(R.id.sendButton).performClick();
        // The send button starts a chooser, so the mail intent is the one wrapped in the chooser's
        // EXTRA_INTENT extra, not the started intent itself.
        Intent chooser = shadowOf(faq).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].equals("support@example.com"));
        assertEquals("FAQ/Q&A", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
