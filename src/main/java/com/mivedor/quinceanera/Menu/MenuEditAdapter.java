/*
 * Binds editable menu-section rows to an icon, a title EditText and a remove button, using a list
 * of maps, and sends user edits back to the hosting MenuEdit activity. Each holder installs its
 * listeners once, in its constructor. The remove button calls hideSection with the row's current
 * adapter position. Typing, the editor's Done action and focus loss call renameSection. Titles are
 * capped at 20 characters while the field has focus, and an empty title is refused with a warning
 * and a rebind of the row. The context given to the constructor must be a MenuEdit, since every
 * listener casts it to that type.
 */
package com.mivedor.quinceanera.Menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class MenuEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Map<String,Object>> items = null;

    String tag = "MenuEditAdapter";

    Context context;

    UiHelper helper = new UiHelper();

    public MenuEditAdapter(Context context, List<Map<String,Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }
    /**
     * Swaps in the new list and passes the index of its last item to notifyItemInserted; an empty list passes -1.
     */
    public void addItems(List<Map<String,Object>> items){
        this.items = items;
        notifyItemInserted(items.size()-1);
    }
    /**
     * Unlike addItems, this tells the RecyclerView that any row may have changed, so all visible
     * rows are rebound from the new list.
     */
    public void replaceItems(List<Map<String,Object>> items){
        this.items = items;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Returns 2 only for the last row of an odd-length list, and 1 otherwise. With 3 items,
        // position 2 gives size 3 == 2 + 1, and 3 is odd, so the result is 2. A 4-item list never
        // yields 2.
        if (items.size() == position + 1 && items.size() % 2 != 0) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuEditViewHolder vh = (MenuEditViewHolder) holder;
        // A non-empty stored title wins and is shown uppercased. An empty one falls back to the
        // titleEs, titleEn or titlePt value chosen by helper.localize. Every map needs these keys
        // with non-null values, since toString is called on them directly.
        if(items.get(position).get("title").toString().length() > 0){
            vh.titleEdit.setText(items.get(position).get("title").toString().toUpperCase());
        } else {
            //Change language for default items
            vh.titleEdit.setText(helper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), context).toUpperCase());
        }

        // The icon entry holds a drawable name, which helper.getDrawableId resolves to a resource
        // id.
        vh.iconButton.setImageResource(helper.getDrawableId(items.get(position).get("icon").toString(),context));

        helper.applyFont(vh.titleEdit,"demi",context);
        helper.applyFont(vh.removeButton,"bold",context);
        //Black icon
        vh.iconButton.getDrawable().setColorFilter(Color.argb(255,0,0,0), PorterDuff.Mode.SRC_ATOP);

        //Localize

        vh.titleEdit.setHint(helper.localize("Título","Title","Nome",context));
        vh.removeButton.setText(helper.localize("OCULTAR","REMOVE","EXCLUIR",context));


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_edit_item, parent, false);
        MenuEditViewHolder vh = new MenuEditViewHolder(v);
        return vh;
    }

    /**
     * Holders are recycled across rows, so the listeners read getAdapterPosition when an event
     * fires instead of capturing a position when they are created.
     */
    public class MenuEditViewHolder extends RecyclerView.ViewHolder {

        ImageButton iconButton;
        EditText titleEdit;
        Button removeButton;

        public MenuEditViewHolder(View v) {
            super(v);
            iconButton = (ImageButton) v.findViewById(R.id.icon);
            titleEdit = (EditText) v.findViewById(R.id.title);
            removeButton = (Button) v.findViewById(R.id.removeButton);
            removeButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // NO_POSITION occurs while the row is being removed or the adapter data is
                   // changing. In that case the click is dropped rather than passing -1 to
                   // hideSection.
                   if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                   MenuEdit menuEdit = (MenuEdit) context;
                   menuEdit.hideSection(getAdapterPosition());
               }
            });
            titleEdit.setPrivateImeOptions("nm");
            titleEdit.setPrivateImeOptions("com.google.android.inputmethod.latin.noMicrophoneKey");
            titleEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // setText in onBindViewHolder also fires this watcher. The focus check keeps
                    // those programmatic changes from being sent as renames, so only typing in the
                    // focused field calls renameSection and sets the activity's hasUnsavedChanges
                    // flag to 1. This happens on every change, including one that leaves the field
                    // empty.
                    if(titleEdit.hasFocus()){
                        ((MenuEdit) context).renameSection(titleEdit.getText().toString(),getAdapterPosition());
                        ((MenuEdit) context).hasUnsavedChanges = 1;
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20){
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // LengthFilter returns null when the whole edit fits. Otherwise it keeps 20
                    // minus the length of dest outside the replaced range. For example, if dest
                    // holds 18 characters, nothing is selected and 5 characters are pasted, keep
                    // is 2 and the first 2 pasted characters come back. When keep is 0 or less it
                    // returns an empty string.
                    CharSequence filter = super.filter(source, start, end, dest, dstart, dend);
                    AppLog.debug(tag,"dest: " + dest + " dstart: " + dstart + " dend: "+ dend);

                    // The cut result is used whenever the edit does not fit in a focused field;
                    // otherwise the input passes through as typed. For example,
                    // with 20 characters and the cursor at the end, one more keystroke has dend
                    // 20: the trimmed result is returned and a warning is shown.
                    if(filter != null && titleEdit.hasFocus()){
                        helper.showWarningToast("La longitud permitida es hasta 20 caracteres", "The maximum allowed length is 20 characters", "O tamanho máximo permitido é de 20 caracteres", context);
                        return filter;
                    }else {

                        return source;
                    }
                }
            };
            // setFilters replaces any filters set on the field by the layout with this single
            // length filter.
            titleEdit.setFilters(FilterArray);

            titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // 6 is the value of EditorInfo.IME_ACTION_DONE. Pressing Done on an empty
                    // title warns the user and asks the adapter to rebind this row from its list.
                    // Returning false leaves the action unconsumed, so the editor's default Done
                    // handling still runs.
                    if(actionId == 6 && v.getText().toString().length() == 0){
                        helper.showWarningToast("No se puede eliminar el título de la sección","You cannot delete a section name","Não é possível excluir o nome da seção",context);
                        // notifyItemChanged throws IllegalStateException when called while
                        // RecyclerView is computing a layout or scrolling. Any such exception is
                        // only logged.
                        try{MenuEditAdapter.this.notifyItemChanged(getAdapterPosition());}catch (Exception e){AppLog.debug(tag,e+"");}
                    }

                    return false;
                }
            });
            titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus loss an empty title is refused the same way as on Done. A non-empty
                    // title is sent to renameSection once more, without setting hasUnsavedChanges
                    // here.
                    if(!hasFocus && titleEdit.getText().toString().length() == 0){
                        helper.showWarningToast("No se puede eliminar el título de la sección","You cannot delete a section title","Não é possível excluir o nome da seção",context);
                        try{MenuEditAdapter.this.notifyItemChanged(getAdapterPosition());}catch (Exception e){AppLog.debug(tag,e+"");}
                    }else if(!hasFocus && titleEdit.getText().toString().length() > 0){
                        ((MenuEdit) context).renameSection(titleEdit.getText().toString(),getAdapterPosition());
                    }
                }
            });

        }

    }



}
