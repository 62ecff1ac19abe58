/*
 * Lists the available fonts as previews of the text item currently being styled in the
 * InvitationEditor, and marks the font that item already uses. Every row reads the same editor
 * entry, textItems at fontItemIndex, so all rows show one sample text and differ only in the font
 * applied and the check mark. Tapping a row passes its position in the fonts list to the editor's
 * setFont.
 */
package com.mivedor.quinceanera.Invitations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;

// cell adapter for invitation fonts
public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// variables
	private List<String> fonts = null;
	UiHelper helper = new UiHelper();
	/**
	 * Must be an InvitationEditor, whose textItems and fontItemIndex are read on every bind.
	 */
	Context context;

	// initialize the adapter
	public FontAdapter (Context context, List<String> fonts) {
		this.context = context;
		this.fonts = fonts;
		LayoutInflater.from(context);
	}

	// set the items
	public void setFonts (List<String> fonts) {this.fonts = fonts; notifyDataSetChanged();}

	// return the number of items
	@Override
	public int getItemCount () {
		// fonts must be non-null by the time the list is laid out.
		return fonts.size();
	}

	// configure view holder
	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int p) {
		// The cast holds because onCreateViewHolder only creates FontViewHolder instances.
		FontViewHolder h = (FontViewHolder)holder;
		// set example text
		if (((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("text") != null && ((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("text").toString().length() > 0) {
			// A non-empty text equal to the "[empty]" placeholder is previewed as a localized
			// generic word. Any other typed text is shown as is.
			if (((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("text").toString().equals("[empty]")) {
				h.exampleTextView.setText(helper.localize("Texto", "Text", "Texto", context));
			} else {
				h.exampleTextView.setText(((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("text").toString());
			}
		} else {
			// With no typed text, the item's default localized text is used, and literal
			// backslash-n sequences stored in it become real line breaks.
			h.exampleTextView.setText(helper.localize(
				((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("textEs").toString(),
				((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("textEn").toString(),
				((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("textPt").toString(),
			context).replace("\\n", "\n").replace("\n", "\n"));
		}
		// set font 
		helper.applyFont(h.exampleTextView, fonts.get(p), context);
		// hide check mark
		h.choiceIcon.setVisibility(View.INVISIBLE);
		//  show check mark if font is selected
		if (((InvitationEditor)context).textItems.get(((InvitationEditor)context).fontItemIndex).get("font").toString().toLowerCase().equals(fonts.get(p).toLowerCase())) {
			// Names are compared case-insensitively, so "Regular" matches "regular". The reset to
			// INVISIBLE just before this is needed because a recycled holder may still show the
			// mark from another row.
			h.choiceIcon.setVisibility(View.VISIBLE);
		}
	}

	// inflate view
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_editor_item_font, parent, false);
		return new FontViewHolder(v);
	}

	// return view type
	@Override
	public int getItemViewType (int p) {return 1;}

	// view holder
	public class FontViewHolder extends RecyclerView.ViewHolder {
		// layout outlets
		TextView exampleTextView;
		ImageView choiceIcon;

		// initialize view holder
		public FontViewHolder (View itemView) {
			super(itemView);
			exampleTextView = (TextView)itemView.findViewById(R.id.exampleTextView);
			choiceIcon = (ImageView)itemView.findViewById(R.id.choiceIcon);
			// font button tap action
			itemView.setOnClickListener(new View.OnClickListener () {
				// The position is read at tap time, so it indexes the fonts list as currently
				// shown.
				@Override public void onClick (View view) {
					((InvitationEditor)adapter().context).setFont(getAdapterPosition());
				}
			});
		}

		// return adapter
		final FontAdapter adapter () {return FontAdapter.this;}
	}
}
