/*
 * Test helpers that open the Menu activity and read or tap its section grid. Each adapter row
 * holds up to two sections: title1/view1 on the left and title2/view2 on the right. show() waits
 * so that the stored menu has loaded before titles() or open() read the rows.
 */
package com.mivedor.quinceanera.Menu;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The event's menu as the user sees it: a section is opened by tapping its title. */
public final class MenuScreen {
    /**
     * Only static helpers, so instantiation is blocked.
     */
    private MenuScreen() {
    }

    public static Menu show() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // 3000 ms of run time lets the menu load and lay out its rows before callers read them.
        TestSupport.run(3000);
        return menu;
    }

    /** The section titles, row by row, left before right. */
    public static List<String> titles(Menu menu) {
        RecyclerView list = menu.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // expects every row to be on screen.
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            View item = list.findViewHolderForAdapterPosition(row).itemView;
            for (int id : new int[]{R.id.title1, R.id.title2}) {
                // A row may have only a left title (the last row when the left column is longer),
                // so a missing view is skipped.
                if (item.findViewById(id) != null) titles.add(((TextView) item.findViewById(id)).getText().toString());
            }
        }
        return titles;
    }

    public static <T extends Activity> T open(Menu menu, String title, Class<T> section) {
        RecyclerView list = menu.findViewById(R.id.listView);
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            View item = TestSupport.row(list, row);
            // Each pair holds a title view and the view to tap for the same column; the left pair
            // is tried first, so the first match wins.
            for (int[] ids : new int[][]{{R.id.title1, R.id.view1}, {R.id.title2, R.id.view2}}) {
                TextView shown = item.findViewById(ids[0]);
                if (shown != null && shown.getText().toString().equals(title)) {
                    item.findViewById(ids[1]).performClick();
                    return TestSupport.follow(menu, section);
                }
            }
        }
        // Failing with the title in the message makes a missing section fail the test with a
        // readable reason.
        throw new AssertionError("the menu shows no " + title);
    }
}
