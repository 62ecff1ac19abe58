/*
 * Lets the host edit a poll. Question rows and option rows are EditTexts whose typed text is
 * copied straight into the PollEdit context, and a text-answer row can be deleted through a
 * confirmation sheet. Options are located by their distance from the question row above them.
 * Writes happen only while a field has focus, and typed edits set PollEdit's modified and
 * titleChanged flags to 1. The adapter is rebound in full only when the keyboard's done action
 * fires. Insertions and removals change the shared list first and are then announced through
 * updateItems or removeItem.
 */
package com.mivedor.quinceanera.Polls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

/**
 * Editor for a poll's questions and options. Every edit updates two places in the PollEdit
 * context: questions, indexed by the row's "number", and rows, indexed by adapter position, which
 * items mirrors. Both must stay in step.
 */
public class PollEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Map<String, Object>> items = null;
	
	UiHelper utils = new UiHelper();
    /**
     * Must be a PollEdit, since every listener casts it to reach questions, rows and the change
     * flags.
     */
    Context context;

    public PollEditAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;

	this.items = items;
        LayoutInflater.from(context);
    }
    
    /**
     * Index into PollEdit.questions. It fails like a missing or non-numeric "number" would.
     */
    public int getNumber(int position) {
        return Integer.parseInt(items.get(position).get("number").toString());
    }

	// Index of the option at position among the options following its question
	public int countOptions(int position){
		int questionPosition;

		// Walks back to the nearest question row. For example, a question at position 4 and an
		// option at 6 give 6-4-1 = 1, the second option. With no question row before it the result
		// is 0, and a question row's own position gives -1.
		for(questionPosition=position;questionPosition >= 0;questionPosition--){
			if(items.get(questionPosition).get("question") != null){
				return position-questionPosition-1;
			}
		}

		return 0;
	}

	
	/**
	 * Expects items to already contain the new row at position. Only that insertion is announced,
	 * so the rows after it are shifted by RecyclerView rather than rebound.
	 */
	public void updateItems(List<Map<String, Object>> items, int position){
		this.items = items;

		notifyItemInserted(position);
	}

	/**
	 * Only notifies: the row must already be gone from items, or the adapter's count and
	 * RecyclerView's record of it disagree.
	 */
	public void removeItem(int position){
		notifyItemRemoved(position);
	}

    @Override
    public int getItemCount() {
        return items.size();
    }
    
    // 1 = question, 2 = free text answer field, 3 = answer option
    @Override
    public int getItemViewType(int position) {
			// Same classification as the guest view, but here the "[text answer]" marker row
			// becomes a deletable placeholder instead of an input.
			if(items.get(position).get("question") != null){
					return 1;
			}else{
					if(items.get(position).get("answer").toString().equals("[text answer]")){
							return 2;
					}else{
							return 3;
					}
			}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i){
			View view;
			switch(i){
					case 1:
							view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_edit_item_question, parent, false);
							return new QuestionHolder(view);
					case 2:
							view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_edit_item_text, parent, false);
							return new DeleteOptionHolder(view);
					default:
							view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_edit_item_option, parent, false);
							return new OptionHolder(view);
			}
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        switch(holder.getItemViewType()){
            case 1:
                QuestionHolder questionHolder = (QuestionHolder) holder;
                
                questionHolder.questionField.setText(items.get(position).get("question").toString());
				questionHolder.questionField.setHint(utils.localize("Pregunta", "Question", "Pergunta", context));
		utils.applyFont(questionHolder.questionField, "demi", context);
                break;
            case 2:
                DeleteOptionHolder deleteOptionHolder = (DeleteOptionHolder) holder;
                
                // The placeholder shows a fixed localized label rather than the stored marker, so
                // it needs no text watcher.
                deleteOptionHolder.answerText.setText(utils.localize("Texto de respuesta", "Text field for the guest's answer", "Texto de resposta do convidado", context));
                deleteOptionHolder.deleteButton.setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_IN);
                utils.applyFont(deleteOptionHolder.answerText, "demi", context);
                
                break;
                
            case 3:
                OptionHolder optionHolder = (OptionHolder) holder;
                
                // The watcher fires on this setText too; its focus check is what keeps binding an
                // unfocused field from rewriting questions and the change flags.
                optionHolder.answerField.setText(items.get(position).get("answer").toString());
				optionHolder.answerField.setHint(utils.localize("A\u00f1ade la opci\u00f3n", "Enter the answer option", "Insira sua op\u00e7\u00e3o de resposta", context));
                
                utils.applyFont(optionHolder.answerField, "regular", context);
                
        }
    }

    public class QuestionHolder extends RecyclerView.ViewHolder{
        EditText questionField;

        public QuestionHolder (View view) {
            super(view);    
            
            questionField = (EditText) view.findViewById(R.id.question);

            // 6 is the "done" IME action, 16385 a capitalized multi-line-free text input
            questionField.setImeOptions(6);
            questionField.setRawInputType(16385);
            // With horizontal scrolling off and no line cap, the text wraps onto as many lines as
            // it needs while the keyboard keeps its done key.
            questionField.setHorizontallyScrolling(false);
            questionField.setMaxLines(java.lang.Integer.MAX_VALUE);
            
            questionField.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged (Editable p1){
						if(questionField.hasFocus()){
							// The question map is changed in place, so the set call below stores
							// the same map object back.
							HashMap<String, Object> pollData = (HashMap<String, Object>)((PollEdit)context).questions.get(getNumber(getAdapterPosition()));

							pollData.put("question", questionField.getText().toString());
							
							((PollEdit)context).questions.set(getNumber(getAdapterPosition()), pollData);

							// A fresh map replaces the row in rows, holding only number and
							// question, so any other keys the old row had are dropped.
							HashMap<String, Object> item = new HashMap<String, Object>();

							item.put("number", getNumber(getAdapterPosition()));
							item.put("question", questionField.getText().toString());
							
							((PollEdit)context).rows.set(getAdapterPosition(), item);
							
							((PollEdit)context).modified = 1;
							((PollEdit)context).titleChanged = 1;
						}
                    }
                    @Override
                    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4){}
                    @Override
                    public void onTextChanged(CharSequence p1, int p2, int p3, int p4){}
            });

            questionField.setOnEditorActionListener(new TextView.OnEditorActionListener (){
                    @Override
                    public boolean onEditorAction (TextView v, int p2, KeyEvent p3){
			if(p2 == 6){
			// Other rows pick up typed changes only on this full rebind after the done action,
			// because typing never notifies.
			PollEditAdapter.this.notifyDataSetChanged();
			}
                        return false;
                    }
            });
        }
    }

    public class DeleteOptionHolder extends RecyclerView.ViewHolder{
        TextView answerText;
        ImageButton deleteButton;
        
        public DeleteOptionHolder (View view) {
            super(view);    
            
            answerText = (TextView) view.findViewById(R.id.answer);
            deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
            
            deleteButton.setOnClickListener(new View.OnClickListener (){
                    @Override
                    public void onClick (View p1){
			// The sheet offers a single choice, so rid 0 is the only value that triggers deletion.
			ArrayList<String> choices = new ArrayList<>();
			choices.add(utils.localize("Eliminar", "Delete", "Excluir", context));
			new AlertDialogBuilder(context, choices).setMessage(utils.localize("Eliminar el campo de texto\n\n\u00bfSeguro que quieres eliminar el campo de texto?", "Delete the text field\n\nAre you sure you want to delete the text field?", "Excluir a op\u00e7\u00e3o\n\nTem certeza que deseja excluir a op\u00e7\u00e3o?", context)).setCancelText(utils.localize("Cancelar", "Cancel", "Cancelar", context)).setMessageColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 251, 0, 73)).show(new OnDialogClickListener(){
					@Override
					public void onClick(String id, int rid){
						if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
						switch(rid){
							case 0:
							// Both the map and its options list are read before the row is
							// removed, because getNumber(getAdapterPosition()) reads the row at that position.
							HashMap<String, Object> pollData = ((HashMap<String, Object>)((PollEdit)context).questions.get(getNumber(getAdapterPosition())));
							List<String> options = ((ArrayList<String>)((PollEdit)context).questions.get(getNumber(getAdapterPosition())).get("options"));

							// the text answer field is the last entry of the options
							options.remove(options.size()-1);
							
							// options is the same list object held in pollData, so the removal has
							// already taken effect, and the put and set store the same references
							// again.
							pollData.put("options", options);
							
							((PollEdit)context).questions.set(getNumber(getAdapterPosition()), pollData);

							((PollEdit)context).rows.remove(getAdapterPosition());
							// items is pointed at rows, the list just shortened, so getItemCount
							// already reflects the removal when the notification goes out, as
							// RecyclerView requires.
							items = ((PollEdit)context).rows;
							
							// getAdapterPosition still returns the removed row's index here,
							// because RecyclerView has not yet been told of the change.
							removeItem(getAdapterPosition());
													
							break;
						}
					}
						
				});
                    }
            });
            
            
        }
    }

    public class OptionHolder extends RecyclerView.ViewHolder{
        EditText answerField;
        
        public OptionHolder (View view) {
            super(view);    

			answerField = (EditText) view.findViewById(R.id.answer);

            answerField.setImeOptions(6);
            answerField.setRawInputType(16385);
            answerField.setHorizontallyScrolling(false);
            answerField.setMaxLines(java.lang.Integer.MAX_VALUE);

			answerField.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged (Editable p1){
						if(answerField.hasFocus()){
							
							// Same in-place update as for question text, except the option text is
							// written into the options list.
							HashMap<String, Object> pollData = (HashMap<String, Object>)((PollEdit)context).questions.get(getNumber(getAdapterPosition()));
							List<String> options = ((ArrayList<String>)((PollEdit)context).questions.get(getNumber(getAdapterPosition())).get("options"));

							// countOptions turns the row position into an options index. For
							// example, with the question at row 2, the row at 4 rewrites
							// options[1]; this holds only while options keep the order of the rows
							// below their question.
							options.set(countOptions(getAdapterPosition()), answerField.getText().toString());

							pollData.put("options", options);

							((PollEdit)context).questions.set(getNumber(getAdapterPosition()), pollData);

							// The row is rebuilt with number and answer only. Typing the exact
							// marker "[text answer]" would make getItemViewType treat this row as
							// the placeholder on the next bind.
							HashMap<String, Object> item = new HashMap<String, Object>();

							item.put("number", getNumber(getAdapterPosition()));
							item.put("answer", answerField.getText().toString());
							
							((PollEdit)context).rows.set(getAdapterPosition(), item);
							
							((PollEdit)context).modified = 1;
							((PollEdit)context).titleChanged = 1;
						}
                    }
                    @Override
                    public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4){}
                    @Override
                    public void onTextChanged(CharSequence p1, int p2, int p3, int p4){}
            });

			answerField.setOnEditorActionListener(new TextView.OnEditorActionListener (){
                    @Override
                    public boolean onEditorAction (TextView v, int p2, KeyEvent p3){
			if(p2 == 6){
				// Full rebind on the done action, as for the question field.
				PollEditAdapter.this.notifyDataSetChanged();
			}
                        return false;
                    }
            });

        }
    }
    
}
