/*
 * Shows one row per poll, tints each row's icon by whether the selected guest's answer is newer
 * than the poll's last update, and opens the Poll screen when a row is tapped. Rows come from two
 * parallel lists, poll maps and their ids, both read with the same position, and updateData swaps
 * them together. Guest and user state is read from the hosting context on every bind and click,
 * and that context must be a Polls activity. The bind path and the click path run the same
 * timestamp test, one to choose a tint and the other to choose the pollStatus extra.
 */
package com.mivedor.quinceanera.Polls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity, which every bind and click casts to Polls to read guest and user fields.
     */
    Context context;

    /**
     * Polls
     */
    private List<Map<String, Object>> items = null; // data source of the list adapter
    /**
     * Parallel to items: pollIds.get(i) is the id of items.get(i), and it is also the key under
     * which the selected guest's answer to that poll is stored.
     */
    List<String> pollIds; // data source of the list adapter

    UiHelper utils = new UiHelper();

    public PollListAdapter(Context context, List<Map<String, Object>> data, List<String> ids) {

        this.context = context;

        this.items = data;
        this.pollIds = ids;

        FirebaseFirestore.getInstance();

        LayoutInflater.from(context);
    }

    /**
     * Replaces both lists in one call so they stay parallel, then redraws every row, since no
     * finer change information is passed in.
     */
    public void updateData(List<Map<String, Object>> data, List<String> ids) {

        this.items = data;
        this.pollIds = ids;

        notifyDataSetChanged();
    }

    /**
     * Counts items only, so pollIds must be at least as long for every bound position to find its
     * id.
     */
    @Override
    public int getItemCount() {
        // Return the size of your dataset (invoked by the layout manager)
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PollListAdapter.PollViewHolder vh = (PollListAdapter.PollViewHolder) holder;

        // Resets to the neutral gray tint first because holders are recycled; a row whose guest
        // has no answer would otherwise keep the previous row's green or yellow tint.
        vh.icon.setColorFilter(Color.argb(255, 239, 239, 244), PorterDuff.Mode.SRC_IN);

        // Check if the selected guest has answered the poll
        if (((Polls) context).selectedGuestId != null && ((Polls) context).selectedGuestId.length() > 0) {
            // The selected guest map holds, under each answered poll's id, a nested map whose
            // "updated" entry is the time of the answer.
            if (((Polls) context).selectedGuest.get(pollIds.get(position)) != null) {
                // Both timestamps must match this pattern. A parse failure is only logged and
                // leaves a date null, so the tint step below is skipped and the row stays gray.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date pollDate = null;
                Date guestPollDate = null;
                try {
                    pollDate = dateFormat.parse(items.get(position).get("updated").toString());
                    guestPollDate = dateFormat.parse(((HashMap<String, Object>) ((Polls) context).selectedGuest.get(pollIds.get(position))).get("updated").toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (pollDate != null && guestPollDate != null) {
                    Calendar pollCalendar = Calendar.getInstance();
                    pollCalendar.setTimeInMillis(pollDate.getTime());
                    Calendar guestPollCalendar = Calendar.getInstance();
                    guestPollCalendar.setTimeInMillis(guestPollDate.getTime());

                    // If the guest answered after the poll's last update
                    if (guestPollCalendar.getTimeInMillis() - pollCalendar.getTimeInMillis() > 0) {
                        vh.icon.setColorFilter(Color.argb(255, 76, 218, 100), PorterDuff.Mode.SRC_IN);
                    }
                    // Otherwise, show that there are changes to be made in the answers
                    else {
                        vh.icon.setColorFilter(Color.argb(255, 254, 239, 116), PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        vh.title.setText(items.get(position).get("title").toString());
        
        utils.applyFont(vh.title, "demi", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.polls_item, parent, false );

        return new PollViewHolder(v);
    }

    // Provide a reference to the type of views you're using
    public class PollViewHolder extends RecyclerView.ViewHolder {
        CardView button;
        TextView title;
        ImageView icon;

        public PollViewHolder(View v) {
            super(v);

            button = v.findViewById(R.id.pollButton);
            icon = v.findViewById(R.id.pollIcon);
            title = v.findViewById(R.id.pollTitle);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is unavailable while the list is being re-laid out or after the
                    // row was removed, and the click is dropped then rather than indexing the
                    // lists with it.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(context, Poll.class);
                    // The guestId extra is selectedGuestId when guestId is non-empty, an empty
                    // string when userId is 2, and absent otherwise.
                    if (((Polls) context).guestId != null && ((Polls) context).guestId.length() > 0) {
                        intent.putExtra("guestId", ((Polls) context).selectedGuestId);
                    }
                    else if (((Polls) context).userId == 2) {
                        intent.putExtra("guestId", "");
                    }
                    // guestName falls back to an empty string when no guest is selected or the
                    // guest has no name.
                    if (((Polls) context).selectedGuest != null && ((Polls) context).selectedGuest.get("name") != null) {
                        intent.putExtra("guestName", ((Polls) context).selectedGuest.get("name").toString());
                    }
                    else {
                        intent.putExtra("guestName", "");
                    }
                    intent.putExtra("pollId", PollListAdapter.this.pollIds.get(getAdapterPosition()));
                    // Default status. It is replaced below only when the guest has an answer and
                    // both timestamps parse, using the same strictly-later test as
                    // onBindViewHolder, so the status passed on matches the row's tint.
                    intent.putExtra("pollStatus", "new");
                    if (((Polls) context).selectedGuestId != null && ((Polls) context).selectedGuestId.length() > 0) {
                        if (((Polls) context).selectedGuest.get(PollListAdapter.this.pollIds.get(getAdapterPosition())) != null) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date pollDate = null;
                            Date guestPollDate = null;
                            try {
                                pollDate = dateFormat.parse(items.get(getAdapterPosition()).get("updated").toString());
                                guestPollDate = dateFormat.parse(((HashMap<String, Object>) ((Polls) context).selectedGuest.get(pollIds.get(getAdapterPosition()))).get("updated").toString());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (pollDate != null && guestPollDate != null) {
                                Calendar pollCalendar = Calendar.getInstance();
                                pollCalendar.setTimeInMillis(pollDate.getTime());
                                Calendar guestPollCalendar = Calendar.getInstance();
                                guestPollCalendar.setTimeInMillis(guestPollDate.getTime());

                                // If the guest answered the poll with a date after the updated date, then the poll is answered
                                if (guestPollCalendar.getTimeInMillis() - pollCalendar.getTimeInMillis() > 0) {
                                    intent.putExtra("pollStatus", "answered");
                                }
                                // Otherwise, the poll is updated and needs the guest to submit their answers again
                                else {
                                    intent.putExtra("pollStatus", "updated");
                                }
                            }
                        }
                    }
                    context.startActivity(intent);
                }
            });
        }
    }
}
