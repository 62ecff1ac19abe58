/*
 * Binds a list of text-layer maps to rows of an editor panel: a map whose "text" is "[add]"
 * becomes an add-button row, and every other map becomes a row of controls for one text layer. The
 * adapter only reads the maps. Each button passes the row's current adapter position to the
 * hosting InvitationEditor, which changes the data and hands a list back through setItemsUpdateOne
 * or setItemsRefresh. The context must be that InvitationEditor, because binding and every
 * listener cast it to that type. View type, holder creation and binding all depend on the same
 * "[add]" test, so they must stay in step.
 */
package com.mivedor.quinceanera.Invitations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map describes one row; the list reference is replaced wholesale by the setters, never
     * edited here, and getItemCount dereferences it, so it must not be null once the RecyclerView
     * asks for rows.
     */
    private List<Map<String, Object>> items = null;
    UiHelper textHelper = new UiHelper();
    /**
     * Kept so that binding and the click listeners can cast it to InvitationEditor; any other
     * Context makes those casts throw ClassCastException.
     */
    Context context;

    public TextItemAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.items = data;
        LayoutInflater.from(context);
    }

    /**
     * Swaps in the new list but tells RecyclerView that only the row at adapter position 1
     * changed, so other rows keep their bound values until they are rebound; use setItemsRefresh
     * when several rows or the row count change.
     */
    public void setItemsUpdateOne(List<Map<String, Object>> data) {
        this.items = data;
        notifyItemChanged(1);
    }

    /**
     * Swaps in the new list and rebinds every visible row, which also picks up rows that were
     * added or removed.
     */
    public void setItemsRefresh(List<Map<String, Object>> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
       if (items.get(position).get("text") != null && items.get(position).get("text").toString().equals("[add]")){
           return 1;
       }
       else{
           return 0;
       }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Repeats the sentinel test from getItemViewType instead of reading the view type; the
        // casts below only succeed while the two tests agree.
        if(items.get(position).get("text") != null && items.get(position).get("text").toString().equals("[add]")){
            AddTextHolder addHolder = (AddTextHolder) holder;
            // localize picks among the Spanish, English and Portuguese strings by the app
            // language.
            addHolder.addTextButton.setText(textHelper.localize("+TEXTO", "+TEXT", "+TEXTO", context));
            textHelper.styleButtonWithColor(addHolder.addTextButton,0,0,0);
            textHelper.applyFont(addHolder.addTextButton, "bold", context);
        }
        else {
            TextItemHolder itemHolder = (TextItemHolder) holder;
            itemHolder.alignmentTitle.setText(textHelper.localize("Alineación", "Alignment", "Alinhamento", context));
            itemHolder.fontButton.setText(textHelper.localize("Elegir la fuente", "Choose a font", "Escolher fonte", context));
            itemHolder.positionTitle.setText(textHelper.localize("Ubicación", "Position", "Posição", context));
            itemHolder.sizeTitle.setText(textHelper.localize("Tamaño", "Size", "Tamanho", context));
            itemHolder.textInput.setHint(textHelper.localize("Texto", "Text", "Texto", context));

            // A non-empty "text" wins; a null or empty one falls back to the localized default
            // text in textEs, textEn and textPt, which must then all be present, or toString
            // throws NullPointerException.
            if(items.get(position).get("text") != null && items.get(position).get("text").toString().length() > 0) {
                // "[empty]" marks text the user cleared on purpose, so the field shows blank
                // rather than the default text.
                if(items.get(position).get("text").toString().equals("[empty]")){
                    itemHolder.textInput.setText("");
                }
                else {
                    itemHolder.textInput.setText(items.get(position).get("text").toString());
                }
            }
            else{
                // Default text may hold a literal backslash followed by n; the first replace turns
                // it into a real line break.
                itemHolder.textInput.setText(textHelper.localize(items.get(position).get("textEs").toString(), items.get(position).get("textEn").toString(), items.get(position).get("textPt").toString(),context).replace("\\n", "\n").replace("\n", "\n"));
            }

            // The cast needs the "color" entry to be a HashMap holding "red", "green" and "blue";
            // colorFromMap in the editor turns it into the swatch colour.
            HashMap<String, Object> colorMap = (HashMap<String, Object>) items.get(position).get("color");

            GradientDrawable colorDrawable = new GradientDrawable();
            colorDrawable.setColor(((InvitationEditor) context).colorFromMap(colorMap));
            // 15 dp corner radius, converted with the system display density rather than the
            // context's resources.
            colorDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);

            // very light colors get a thin border so the swatch stays visible
            float brightness = (Float.parseFloat(colorMap.get("red").toString()) * 255) + (Float.parseFloat(colorMap.get("green").toString()) * 255) + (Float.parseFloat(colorMap.get("blue").toString()) * 255);
            if(brightness > 690){
                // A one-dp light grey stroke.
                colorDrawable.setStroke((int)(1 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255,235,235,235));
            }

            itemHolder.colorButton.setBackgroundDrawable(colorDrawable);


            // A missing "invisible" entry counts as visible; the grey tint shows a hidden layer.
            if(items.get(position).get("invisible") != null && Boolean.parseBoolean(items.get(position).get("invisible").toString())){
                itemHolder.visibilityButton.setImageResource(R.drawable.invisible);
                itemHolder.visibilityButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }
            else{
                itemHolder.visibilityButton.setImageResource(R.drawable.visible);
                itemHolder.visibilityButton.setColorFilter(Color.argb(255, 0,0,0));
            }

            // Both size buttons are reset to black first, because a recycled holder may still
            // carry the grey tint from another row.
            itemHolder.decreaseSizeButton.setColorFilter(Color.argb(255,0,0,0));
            itemHolder.increaseSizeButton.setColorFilter(Color.argb(255,0,0,0));

            // At the bounds the matching button is greyed: a size of 10 or less greys minus, 400
            // or more greys plus. The buttons stay clickable, so resizeText gets the clicks either
            // way.
            if(Integer.parseInt(items.get(position).get("fontSize").toString()) <= 10){itemHolder.decreaseSizeButton.setColorFilter(Color.argb(255,199,199,199));}
            if(Integer.parseInt(items.get(position).get("fontSize").toString()) >= 400){itemHolder.increaseSizeButton.setColorFilter(Color.argb(255,199,199,199));}

            // All four alignment buttons start grey and the matching one is then blackened, so a
            // missing or unknown alignment leaves all of them grey.
            itemHolder.alignLeftButton.setColorFilter(Color.argb(255,199,199,199));
            itemHolder.alignCenterButton.setColorFilter(Color.argb(255,199,199,199));
            itemHolder.alignRightButton.setColorFilter(Color.argb(255,199,199,199));
            itemHolder.alignJustifyButton.setColorFilter(Color.argb(255,199,199,199));

            if (items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("left")) {
                itemHolder.alignLeftButton.setColorFilter(Color.argb(255,0,0,0));
            }
            else if(items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("center")){
                itemHolder.alignCenterButton.setColorFilter(Color.argb(255,0,0,0));
            }
            else if(items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("right")){
                itemHolder.alignRightButton.setColorFilter(Color.argb(255,0,0,0));
            }
            else if(items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("justify")){
                itemHolder.alignJustifyButton.setColorFilter(Color.argb(255,0,0,0));
            }

            // Fonts are applied on every bind, so a reused holder always ends with these weights.
            textHelper.applyFont(itemHolder.textInput, "demi", context);
            textHelper.applyFont(itemHolder.alignmentTitle, "regular", context);
            textHelper.applyFont(itemHolder.fontButton, "bold", context);
            textHelper.applyFont(itemHolder.positionTitle, "regular", context);
            textHelper.applyFont(itemHolder.sizeTitle, "regular", context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 1 gets the full text-controls layout.
        if(viewType != 1){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invitation_editor_item_text, parent, false);
            return new TextItemAdapter.TextItemHolder(view);
        }
        else{
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invitation_editor_item_text_add, parent, false);
            return new TextItemAdapter.AddTextHolder(view);
        }
    }

    /**
     * Row holding only the button that asks the editor to append a new text layer; it passes no
     * position because the new item does not belong to this row.
     */
    public class AddTextHolder extends RecyclerView.ViewHolder {
        Button addTextButton;
        public AddTextHolder(@NonNull View itemView) {
            super(itemView);
            addTextButton = itemView.findViewById(R.id.addTextButton);
            addTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InvitationEditor)context).addNewText();
                }
            });
        }
    }

    /**
     * Holds the controls for one text layer. Views are looked up once here and listeners are
     * attached once per holder. Every listener reads getAdapterPosition when clicked, so a
     * recycled or moved holder always reports the row it is showing at that moment.
     */
    public class TextItemHolder extends RecyclerView.ViewHolder{
        EditText textInput;
        TextView alignmentTitle;
        ImageButton alignLeftButton;
        ImageButton alignCenterButton;
        ImageButton alignRightButton;
        ImageButton alignJustifyButton;
        Button fontButton;
        TextView positionTitle;
        ImageButton moveUpButton;
        ImageButton moveDownButton;
        ImageButton moveLeftButton;
        ImageButton moveRightButton;
        ImageButton colorButton;
        ImageButton visibilityButton;
        TextView sizeTitle;
        ImageButton decreaseSizeButton;
        ImageButton increaseSizeButton;

        /**
         * The touch listener below never calls performClick, which is why the accessibility lint
         * warning is suppressed.
         */
        @SuppressLint("ClickableViewAccessibility")
        public TextItemHolder(@NonNull View itemView) {
            super(itemView);

            textInput = itemView.findViewById(R.id.text);
            alignmentTitle = itemView.findViewById(R.id.alignmentTitle);
            alignLeftButton = itemView.findViewById(R.id.alignLeftButton);
            alignCenterButton = itemView.findViewById(R.id.alignCenterButton);
            alignRightButton = itemView.findViewById(R.id.alignRightButton);
            alignJustifyButton = itemView.findViewById(R.id.alignJustifyButton);
            fontButton = itemView.findViewById(R.id.fontButton);
            positionTitle = itemView.findViewById(R.id.positionTitle);
            moveLeftButton = itemView.findViewById(R.id.leftButton);
            moveRightButton = itemView.findViewById(R.id.rightButton);
            moveDownButton = itemView.findViewById(R.id.downButton);
            moveUpButton = itemView.findViewById(R.id.upButton);
            colorButton = itemView.findViewById(R.id.colorButton);
            visibilityButton = itemView.findViewById(R.id.showButton);
            sizeTitle = itemView.findViewById(R.id.sizeTitle);
            decreaseSizeButton = itemView.findViewById(R.id.minusButton);
            increaseSizeButton = itemView.findViewById(R.id.plusButton);

            // Before each edit the editor is told which row is being typed in. setText during
            // binding also fires this watcher, so binding updates selectedTextIndex as well.
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    ((InvitationEditor)context).selectedTextIndex = getAdapterPosition();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // keep the parent from stealing touches while the text field is being scrolled
            textInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asks the parent not to intercept on every touch event, so the field can
                    // scroll its own text; the request is lifted again on ACTION_UP.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false lets the EditText handle the touch normally (cursor
                    // placement, focus, scrolling).
                    return false;
                }
            });

            alignLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // NO_POSITION appears while the holder has no bound position, for example
                     // while its row is being removed or laid out again; a click then is ignored
                     // rather than passed on as index -1.
                     if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).setTextAlignment(getAdapterPosition(), "left");
                    }
                }
            });

            alignCenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).setTextAlignment(getAdapterPosition(), "center");
                    }
                }
            });

            alignRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).setTextAlignment(getAdapterPosition(), "right");
                    }
                }
            });

            alignJustifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).setTextAlignment(getAdapterPosition(), "justify");
                    }
                }
            });

            // Opens the editor's font list for this row's layer.
            fontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).showFonts(getAdapterPosition());
                    }
                }
            });

            // The swatch opens the editor's edit panel; the "texts" argument picks which kind of
            // layer the position refers to.
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) context).showEditPanel(getAdapterPosition(), "texts");
                    }
                }
            });

            // Uses the same "texts" argument so the editor flips the flag that the "invisible"
            // check in onBindViewHolder reads.
            visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).toggleVisibility(getAdapterPosition(), "texts");
                    }
                }
            });

            // The four move buttons differ only in the direction string passed to moveText.
            moveLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).moveText(getAdapterPosition(), "left");
                    }
                }
            });

            moveRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).moveText(getAdapterPosition(), "right");
                    }
                }
            });

            moveDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).moveText(getAdapterPosition(), "down");
                    }
                }
            });

            moveUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).moveText(getAdapterPosition(), "up");
                    }
                }
            });

            // The boolean tells resizeText which way to go: true shrinks and false grows, matching
            // the minus and plus buttons.
            decreaseSizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).resizeText(getAdapterPosition(), true);
                    }
                }
            });

            increaseSizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((InvitationEditor)context).resizeText(getAdapterPosition(), false);
                    }
                }
            });
        }
    }
}
