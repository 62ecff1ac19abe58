/*
 * Shows one row per invitation color: a localized title, a rounded swatch filled with the item's
 * color, and an eye button that reflects the item's visibility flag. Each item is a map read by
 * key (titleEs, titleEn, titlePt, color, invisible), and the nested color map's red, green and
 * blue entries drive both the swatch fill and its optional border. Taps on the swatch or the eye
 * go to the hosting InvitationEditor with the row position and the "colors" section name, so the
 * context given to the adapter must be that activity.
 */
package com.mivedor.quinceanera.Invitations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// cell adapter for invitation colors
public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// variables
	private List<Map<String, Object>> items = null;
	UiHelper helper = new UiHelper();
	/**
	 * Must be an InvitationEditor: binding and both tap handlers cast it to call back into the
	 * editor.
	 */
	Context context;

	// initialize the adapter
	public ColorAdapter (Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
		LayoutInflater.from(context);
	}

	// set the items
	public void setItems (List<Map<String, Object>> items) {this.items = items; notifyDataSetChanged();}

	// return the number of items
	@Override
	public int getItemCount () {
		// items must be non-null by the time the list is laid out, because its size is read
		// directly.
		return items.size();
	}

	// configure view holder
	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int p) {
		// The cast holds because onCreateViewHolder only ever creates ColorViewHolder instances.
		ColorViewHolder h = (ColorViewHolder)holder;
		// set title
		h.titleView.setText(helper.localize(
			items.get(p).get("titleEs").toString(),
			items.get(p).get("titleEn").toString(),
			items.get(p).get("titlePt").toString(),
		context));
		// get color
		HashMap<String, Object> colorMap = (HashMap<String, Object>)items.get(p).get("color");
		// create rounded button background
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(((InvitationEditor)context).colorFromMap(colorMap));
		// The radius is 15 dp converted to pixels, e.g. 30 px at density 2.0. The check that
		// follows scales each channel by 255 and adds a 1 dp light grey border when the sum
		// exceeds 690, an average above 230: 0.95, 0.95 and 0.9 give 242.25 + 242.25 + 229.5 =
		// 714, so that color gets a border.
		shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
		// if color is very light, add border around the button
		if (
			Float.parseFloat(colorMap.get("red").toString()) * 255 +
			Float.parseFloat(colorMap.get("green").toString()) * 255 +
			Float.parseFloat(colorMap.get("blue").toString()) * 255
		> 690) shape.setStroke((int)(1 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255,235,235,235));
		// set button background
		h.colorButton.setBackgroundDrawable(shape);
		// set eye image
		if (items.get(p).get("invisible") == null || ! Boolean.parseBoolean(items.get(p).get("invisible").toString())) {
			// A missing invisible entry counts as visible, and parseBoolean is true only for
			// "true" in any letter case, so any other value also shows the black open eye.
			h.showButton.setImageResource(R.drawable.visible);
			h.showButton.setColorFilter(Color.argb(255, 0, 0, 0));
		} else {
			// Hidden items get the closed-eye icon tinted light grey.
			h.showButton.setImageResource(R.drawable.invisible);
			h.showButton.setColorFilter(Color.argb(255, 199, 199, 199));
		}
		// set font
		helper.applyFont(h.titleView, "regular", context);
	}

	// inflate view
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_editor_item_color, parent, false);
		return new ColorViewHolder(v);
	}

	// return view type
	@Override
	public int getItemViewType (int p) {return 1;}

	// view holder
	public class ColorViewHolder extends RecyclerView.ViewHolder {
		// layout outlets
		TextView titleView;
		ImageButton colorButton;
		ImageButton showButton;

		// initialize view holder
		public ColorViewHolder (View itemView) {
			super(itemView);
			// Views are looked up once here and reused each time this holder is rebound to another
			// row.
			titleView = (TextView)itemView.findViewById(R.id.title);
			colorButton = (ImageButton)itemView.findViewById(R.id.colorButton);
			showButton = (ImageButton)itemView.findViewById(R.id.showButton);
			// color button tap action
			colorButton.setOnClickListener(new View.OnClickListener () {
				// The position is read at tap time, so the editor gets the row's current position
				// even if items moved after binding.
				@Override public void onClick (View view) {
					((InvitationEditor)adapter().context).showEditPanel(getAdapterPosition(), "colors");
				}
			});
			// eye button tap action
			showButton.setOnClickListener(new View.OnClickListener () {
				// The editor flips the flag; this row's eye icon shows the new state only after
				// the row is bound again.
				@Override public void onClick (View view) {
					((InvitationEditor)adapter().context).toggleVisibility(getAdapterPosition(), "colors");
				}
			});
		}

		// return adapter
		final ColorAdapter adapter () {return ColorAdapter.this;}
	}
}
