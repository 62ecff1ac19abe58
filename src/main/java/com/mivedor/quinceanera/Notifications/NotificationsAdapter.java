/*
 * Binds a list of Firestore notification maps to list rows that show an uppercased day-and-month
 * date and the notification text, using the app's fonts and theme colours. getView formats each
 * row, and when the hosting Notifications activity has a userId of 2 it also shows a tinted delete
 * button. Tapping that button opens a confirmation sheet. Confirming deletes the matching document
 * under events/event<eventNumber>/notifications, using the id at the same index in the ids list,
 * so ids must stay parallel to items. The outcome is reported only by toast, and items is not
 * changed here.
 */
package com.mivedor.quinceanera.Notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

public class NotificationsAdapter extends BaseAdapter {
    /**
     * Each map needs a non-null "notification" value, while "date" may be absent, a "dd.MM" string
     * or a Timestamp.
     */
    private List<Map<String, Object>> items = null;
    /**
     * Holds document ids indexed like items; the delete handler reads the entry at the row's
     * position.
     */
    List<String> ids = null;
    UiHelper helper = new UiHelper();
    LayoutInflater inflater;
    Context context;
    FirebaseFirestore db;

    public NotificationsAdapter(Context context, List<Map<String, Object>> items, List ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;
        inflater = LayoutInflater.from(context);
        db = FirebaseFirestore.getInstance();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem (int position) {
        return items.get(position);
    }

    @Override
    public long getItemId (int position) {
        return (long)position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A recycled row brings its holder back through the view tag, while a new row is inflated
        // with a null parent, so the layout root's params are not applied.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.notifications_item, null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            view = convertView;
        }
        holder.dateView = (TextView) view.findViewById(R.id.dateTextView);
        holder.deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        holder.notificationView = (TextView) view.findViewById(R.id.notificationTextView);

        // Stored strings like "05.03" parse with no year and are reformatted as "d MMMM", giving
        // "5 March" in the default locale, then "5 MARCH" after uppercasing.
        SimpleDateFormat inFormat = new SimpleDateFormat("dd.MM");
        // Stays empty when the map has no date, which leaves the date view blank.
        String dateText = "";
        if (items.get(position).get("date") != null) {
            try {
                Date oldDate = inFormat.parse(items.get(position).get("date").toString());
                dateText = new SimpleDateFormat("d MMMM").format(oldDate);
            } catch (ParseException e) {
                // The date is not a "dd.MM" string, so it is read as a Timestamp
                e.printStackTrace();
                Calendar calendar = Calendar.getInstance();
                // Timestamp seconds become milliseconds, so 90 s gives 90000 ms; nanoseconds are
                // dropped.
                calendar.setTimeInMillis(((Timestamp)items.get(position).get("date")).getSeconds() * 1000);
                // This branch formats with the configuration locale and the device time zone,
                // unlike the string branch, which uses the default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", context.getResources().getConfiguration().locale);
                dateFormat.setTimeZone(TimeZone.getDefault());
                dateText = dateFormat.format(calendar.getTime());
            }
        }

        holder.dateView.setText(dateText.toUpperCase());
        // Calling toString on the value requires every map to carry a "notification" entry.
        holder.notificationView.setText(items.get(position).get("notification").toString());

        helper.applyFont(holder.dateView, "bold", context);
        helper.applyFont(holder.notificationView, "regular", context);

        helper.applyThemeTextColor(holder.dateView, context);
        helper.applyThemeTextColor(holder.notificationView, context);

        // Casting the context means the adapter works only inside the Notifications activity;
        // because rows are recycled, visibility is set in both branches.
        if (((Notifications)context).userId != 2) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Tints the button icon with the theme text colour so it matches the row text.
            holder.deleteButton.getDrawable().setColorFilter(helper.getTextColor(context), PorterDuff.Mode.SRC_ATOP);
            // A new listener on each bind captures this row's position for the delete.
            holder.deleteButton.setOnClickListener(new DeleteClickListener(position));
        }

        return view;
    }

    /**
     * Caches the row's views and is stored as the row view's tag.
     */
    public class ViewHolder {
        TextView dateView;
        ImageButton deleteButton;
        TextView notificationView;
    }

    /**
     * Keeps the row index from bind time and opens the confirmation sheet when tapped.
     */
    class DeleteClickListener implements View.OnClickListener {
        final int position;

        DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            ArrayList<String> listString = new ArrayList<>();
            listString.add(helper.localize("Eliminar", "Delete", "Excluir", context));
            // The sheet has one item, the localized "Delete", at index 0, plus a separate cancel
            // action.
            AlertDialogBuilder builder = new AlertDialogBuilder(context, listString);
            builder
                    .setTitle(helper.localize("Eliminar notificación\n\n¿Estás segura de que quieres eliminar la notificación?",
                            "Delete notification\n\nAre you sure you want to delete this notification?",
                            "Excluir a notificação\n\nTem certeza de que deseja excluir a notificação?", context))
                    .setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", context))
                    .setTitleColor(Color.argb(255, 170, 170, 170))
                    .setCancelColor(Color.argb(255, 21, 125, 249))
                    .setItemColor(Color.argb(255, 251, 0, 73))
                    .show(new DeleteDialogListener());
        }

        class DeleteDialogListener implements OnDialogClickListener {
            @Override
            public void onClick(String tag, int position) {
                // Only index 0, the single delete entry, goes on to delete; any other index
                // returns.
                if (position != 0) {
                    return;
                }

                // The event number saved in the "profile" preferences selects the event document.
                SharedPreferences preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
                final String eventNumber = preferences.getString("eventNumber", "");
                // This uses the outer listener's row index, because the parameter named position
                // here is the index of the tapped sheet item.
                final String idsstring = ids.get(DeleteClickListener.this.position);
                AppLog.debug("Notifications","idsstring: " + idsstring + " idslist " + ids);
                final DocumentReference eventRef = db.collection("events")
                        .document("event" + eventNumber)
                        .collection("notifications")
                        .document(idsstring);

                // The delete runs asynchronously; the success and failure listeners report back
                // only by toast and log.
                eventRef
                        .delete()
                        .addOnSuccessListener(new DeleteSuccessListener())
                        .addOnFailureListener(new DeleteFailureListener());
            }

            class DeleteSuccessListener implements OnSuccessListener<Void> {
                @Override
                public void onSuccess(Void aVoid) {
                    helper.showSuccessToast("Has eliminado la notificación","You have deleted the notification","Você excluiu a notificação", context);
                }
            }

            class DeleteFailureListener implements OnFailureListener {
                @Override
                public void onFailure(Exception e) {
                    helper.showErrorToast("Error al eliminar la notificación","Notification deleting error","Erro ao excluir a notificação", context);
                    AppLog.error("Notifications", "Error updating document", e);
                }
            }
        }
    }
}
