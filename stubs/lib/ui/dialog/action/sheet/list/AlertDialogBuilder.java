// Stand-in for the iOS-style action sheet library (not served here): a dialog listing the options
// and a cancel button; a tapped option calls back with its text and index.
package lib.ui.dialog.action.sheet.list;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

/**
 * Builds a plain Dialog holding a white vertical sheet of centred text rows: the title and message
 * when set, one row per item, and a cancel row. An item row dismisses the dialog, then passes its
 * text and index to a non-null listener. The cancel row cancels without calling the listener, and
 * the window sits at the bottom of the screen.
 */
public class AlertDialogBuilder {
    private final Context context;
    private final List<String> items;
    private String title;
    private String message;
    private String cancelText = "Cancel";
    private int titleColor = Color.GRAY;
    private int messageColor = Color.GRAY;
    private int itemColor = Color.rgb(21, 125, 249);
    private int cancelColor = Color.rgb(21, 125, 249);

    public AlertDialogBuilder(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public AlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public AlertDialogBuilder setTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    public AlertDialogBuilder setMessageColor(int color) {
        this.messageColor = color;
        return this;
    }

    public AlertDialogBuilder setItemColor(int color) {
        this.itemColor = color;
        return this;
    }

    public AlertDialogBuilder setCancelColor(int color) {
        this.cancelColor = color;
        return this;
    }

    public Dialog show(final OnDialogClickListener listener) {
        final Dialog dialog = new Dialog(context);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        if (title != null) sheet.addView(row(title, titleColor, 14));
        if (message != null) sheet.addView(row(message, messageColor, 13));
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView item = row(items.get(i), itemColor, 18);
            item.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.onClick(items.get(index), index);
            });
            sheet.addView(item);
        }
        TextView cancel = row(cancelText, cancelColor, 18);
        cancel.setOnClickListener(v -> dialog.cancel());
        sheet.addView(cancel);
        dialog.setContentView(sheet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (dialog.getWindow() != null) dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        return dialog;
    }

    private TextView row(String text, int color, int size) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(size);
        row.setGravity(Gravity.CENTER);
        int padding = Math.round(14 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }
}
