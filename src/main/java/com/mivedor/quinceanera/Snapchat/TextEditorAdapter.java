/*
 * Binds a list of text-layer maps to RecyclerView rows for the text editor screen, with an extra
 * row for adding a layer. Each item is a string-keyed map: a "text" value of "[add]" selects the
 * add-row layout, and every other item gets a full editor row whose controls are filled from keys
 * such as text, color, invisible, fontSize and position. The adapter never writes to the maps.
 * Each button and the keyboard's Done action pass the row's adapter position to a method on the
 * hosting SnapchatEditor, which is expected to update the data and hand a list back through
 * updateItems or replaceItems. The context given to the constructor must be that SnapchatEditor,
 * because it is cast to it throughout.
 */
package com.mivedor.quinceanera.Snapchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.UiHelper;
import com.mivedor.quinceanera.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextEditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemCount, getItemViewType and onBindViewHolder all read this list by position, so it
     * must be non-null once the adapter is attached.
     */
    private List<Map<String,Object>> items = null;

    /**
     * Binding and every click handler cast this to SnapchatEditor to reach the editor's views and
     * actions.
     */
    Context context;
    UiHelper helper = new UiHelper();

    public TextEditorAdapter (Context context, List<Map<String,Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Swaps the list but notifies only position 1, so only that row is rebound right away. Other
     * rows keep their earlier content until RecyclerView rebinds them, whereas replaceItems
     * rebinds every row.
     */
    public void updateItems(List<Map<String,Object>> items) {
        this.items = items;
        this.notifyItemChanged(1);
    }

    public void replaceItems(List<Map<String,Object>> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the editor row and type 1 the add row. onCreateViewHolder and onBindViewHolder
        // rely on the same "[add]" test, so all three must stay in step.
        int viewType = 0;

        if(this.items.get(position).get("text") != null && this.items.get(position).get("text").toString().equals("[add]")) {
            viewType = 1;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This repeats the "[add]" test from getItemViewType, which is what makes the holder cast
        // below match the layout that was created for this position.
        if(this.items.get(position).get("text") != null && this.items.get(position).get("text").toString().equals("[add]")) {
            AddTextViewHolder addTextViewHolder = (AddTextViewHolder) holder;
            addTextViewHolder.addButton.setText(helper.localize("+TEXTO", "+TEXT", "+TEXTO", this.context));
            addTextViewHolder.titleText.setText(helper.localize("Evita añadir demasiados textos", "Avoid adding too many texts", "Evite acrescentar muitos textos", this.context));

            helper.styleButtonWithColor(addTextViewHolder.addButton, 0, 0, 0);
            helper.applyFont(addTextViewHolder.addButton, "bold", this.context);
            helper.applyFont(addTextViewHolder.titleText, "regular", this.context);
        }
        else {
            TextViewHolder textViewHolder = (TextViewHolder) holder;

            textViewHolder.fontButton.setText(helper.localize("Elegir la fuente", "Choose a font", "Escolher fonte", this.context));
            textViewHolder.positionTitle.setText(helper.localize("Ubicación", "Position", "Posição", this.context));
            textViewHolder.sizeTitle.setText(helper.localize("Tamaño", "Size", "Tamanho", this.context));
            textViewHolder.textInput.setHint(helper.localize("Texto", "Text", "Texto", this.context));

            // A non-empty "text" wins, and the "[empty]" marker shows a blank field. A null or
            // empty text falls back to the localized textEs/textEn/textPt defaults, so all three
            // keys must then be present, or toString throws.
            if(this.items.get(position).get("text") != null && this.items.get(position).get("text").toString().length() > 0) {
                if(this.items.get(position).get("text").toString().equals("[empty]")) {
                    textViewHolder.textInput.setText("");
                }
                else {
                    textViewHolder.textInput.setText(this.items.get(position).get("text").toString());
                }
            }
            else {
                textViewHolder.textInput.setText(helper.localize(this.items.get(position).get("textEs").toString(), this.items.get(position).get("textEn").toString(), this.items.get(position).get("textPt").toString(), this.context));
            }

            // Gives the keyboard a Done key, which the listener in TextViewHolder turns into an
            // editTextContent call, and capitalizes the start of sentences.
            textViewHolder.textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textViewHolder.textInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            // The color map must hold red, green and blue entries. The editor's parseColor turns
            // it into the swatch fill, and the 15 dp corner radius uses the system display
            // density.
            HashMap color = (HashMap) items.get(position).get("color");
            GradientDrawable background = new GradientDrawable();
            background.setColor(((SnapchatEditor) this.context).parseColor(color));
            background.setCornerRadius(android.content.res.Resources.getSystem().getDisplayMetrics().density * 15);

            // Very light colors get a thin grey border so the swatch stays visible
            float brightnessColor = (Float.parseFloat(color.get("red").toString()) * 255) + (Float.parseFloat(color.get("green").toString()) * 255) + (Float.parseFloat(color.get("blue").toString()) * 255);
            // For example, components of 0.95 give 3 × 242.25 = 726.75, which is above 690 and
            // gets the border, while 0.9 each gives 688.5 and gets none. The cutoff works out to
            // an average above 230 out of 255.
            if(brightnessColor > 690) {
                background.setStroke((int) (android.content.res.Resources.getSystem().getDisplayMetrics().density * 1), Color.argb(255, 235, 235, 235));
            }
            textViewHolder.colorButton.setBackgroundDrawable(background);

            // A missing "invisible" key counts as visible; hidden layers get the greyed invisible
            // icon.
            if(this.items.get(position).get("invisible") != null && Boolean.parseBoolean(this.items.get(position).get("invisible").toString())) {
                textViewHolder.showButton.setImageResource(R.drawable.invisible);
                textViewHolder.showButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }
            else {
                textViewHolder.showButton.setImageResource(R.drawable.visible);
                textViewHolder.showButton.setColorFilter(Color.argb(255, 0, 0, 0));
            }

            // Both size buttons are reset to black first because holders are recycled, and a grey
            // tint left from another row would otherwise stick.
            textViewHolder.minusButton.setColorFilter(Color.argb(255, 0, 0, 0));
            textViewHolder.plusButton.setColorFilter(Color.argb(255, 0, 0, 0));

            // At the 20 and 300 limits the matching button is only tinted grey; its click still
            // calls changeFontSize.
            if(Integer.parseInt(this.items.get(position).get("fontSize").toString()) <= 20) {
                textViewHolder.minusButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }

            if(Integer.parseInt(this.items.get(position).get("fontSize").toString()) >= 300) {
                textViewHolder.plusButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }

            // Trace: position 0.5 with a 1080 px topView and density 3 gives xPosition 540 and
            // xPixel 540 / 3 / 1080 ≈ 0.167. A textsView 600 px high gives getYPixel 300, which is
            // 100 after dividing by density.
            float xPosition = Float.parseFloat(this.items.get(position).get("position").toString()) * ((SnapchatEditor) this.context).topView.getWidth();
            float xPixel = ((xPosition / ((SnapchatEditor) this.context).density) / 1080);
            float getYPixel = ((SnapchatEditor) this.context).textsView.getHeight() * 0.5f;

            // In that trace 0.167 ≤ 100, so the button reads top section; any larger xPixel picks
            // bottom.
            if(xPixel <= getYPixel / ((SnapchatEditor) this.context).density) {
                textViewHolder.sectionButton.setText(helper.localize("Parte superior", "Top section", "Metade superior", this.context));
            }
            else {
                textViewHolder.sectionButton.setText(helper.localize("Parte inferior", "Bottom section", "Metade inferior", this.context));
            }

            // Fonts are reapplied on every bind, so a recycled holder always shows this row's
            // styling.
            helper.applyFont(textViewHolder.textInput, "demi", this.context);
            helper.applyFont(textViewHolder.fontButton, "bold", this.context);
            helper.applyFont(textViewHolder.sectionButton, "bold", this.context);
            helper.applyFont(textViewHolder.positionTitle, "regular", this.context);
            helper.applyFont(textViewHolder.sizeTitle, "regular", this.context);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 1 gets the editor layout, matching the default 0 from
        // getItemViewType.
        if(viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_editor_item_text, parent, false);
            return new TextViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_editor_item_text_add, parent, false);
            return new AddTextViewHolder(view);
        }
    }

    /**
     * Looks up the editor row's views once and wires their listeners in the constructor, so
     * binding only has to set content.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        EditText textInput;
        ImageButton colorButton, upButton, downButton, minusButton, plusButton, showButton;
        Button fontButton, sectionButton;
        TextView positionTitle, sizeTitle;

        public TextViewHolder(View itemView) {
            super(itemView);

            textInput = itemView.findViewById(R.id.text);
            fontButton = itemView.findViewById(R.id.fontButton);
            sectionButton = itemView.findViewById(R.id.sectionButton);
            positionTitle = itemView.findViewById(R.id.positionTitle);
            downButton = itemView.findViewById(R.id.downButton);
            upButton = itemView.findViewById(R.id.upButton);
            colorButton = itemView.findViewById(R.id.colorButton);
            showButton = itemView.findViewById(R.id.showButton);
            sizeTitle = itemView.findViewById(R.id.sizeTitle);
            minusButton = itemView.findViewById(R.id.minusButton);
            plusButton = itemView.findViewById(R.id.plusButton);

            // Only the Done action commits the edited text. Returning false leaves the event
            // unconsumed, so the keyboard's default handling still runs.
            this.textInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // NO_POSITION means the holder is no longer tied to a data position, for
                    // example during removal, so the event is dropped instead of sending -1 to the
                    // editor.
                    if(actionId == EditorInfo.IME_ACTION_DONE && getAdapterPosition() != RecyclerView.NO_POSITION){
                        ((SnapchatEditor) getOuter().context).editTextContent(getAdapterPosition(), textView.getText().toString());
                    }

                    return false;
                }
            });

            // This and the following listeners read the adapter position at click time instead of
            // keeping a bound index, so after moves or removals the editor receives the row's
            // current position.
            this.sectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).anchorTextToBottom(getAdapterPosition());
                }
            });

            this.fontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).showFontPicker(getAdapterPosition());
                }
            });

            this.colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the color swatch selects this layer in the "texts" group instead of
                    // opening a color control here.
                    if(getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).selectLayer(getAdapterPosition(), "texts");
                }
            });

            this.showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).toggleVisibility(getAdapterPosition(), "texts");
                }
            });

            // downButton passes true and upButton passes false to moveText.
            this.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).moveText(getAdapterPosition(), true);
                }
            });

            this.upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).moveText(getAdapterPosition(), false);
                }
            });

            // minusButton passes true and plusButton passes false to changeFontSize.
            this.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).changeFontSize(getAdapterPosition(), true);
                }
            });

            this.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((SnapchatEditor) getOuter().context).changeFontSize(getAdapterPosition(), false);
                }
            });
        }

        /**
         * Lets the anonymous listeners above reach the enclosing adapter, and through it the
         * editor context.
         */
        final TextEditorAdapter getOuter() {
            return TextEditorAdapter.this;
        }
    }

    /**
     * Holder for the single "[add]" row: a localized button and a hint, styled in
     * onBindViewHolder.
     */
    public class AddTextViewHolder extends RecyclerView.ViewHolder {
        Button addButton;
        TextView titleText;

        public AddTextViewHolder(View itemView) {
            super(itemView);

            addButton = itemView.findViewById(R.id.addTextButton);
            titleText = itemView.findViewById(R.id.addTextTitle);

            // Unlike the editor row, this click has no position check, because addTextLayer takes
            // no row index.
            this.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SnapchatEditor) context).addTextLayer();
                }
            });
        }
    }
}
