/*
 * Shows one poll to a guest as a flat list of rows, each a map holding either a "question" or an
 * "answer" plus a "number" that indexes the hosting Poll's questions list. Answers are read from
 * and written to Poll.answers, keyed by that question's "questionNumber" string. Tapping an option
 * stores its text as the answer, and typing in the free-text row stores what was typed. Because
 * one key holds one answer, choosing an option replaces typed text and typing replaces a chosen
 * option. A full rebind then refreshes the tint of every row.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PollAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order, held by reference, so the caller's list must not change size or order
     * without the adapter being notified.
     */
    private List<Map<String, Object>> items = null;
	
	UiHelper utils = new UiHelper();
    /**
     * Cast to Poll whenever a text or option row is bound or used, so any other Context type fails
     * with a ClassCastException there.
     */
    Context context;
    
    public PollAnswerAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        
        this.items = items;
        LayoutInflater.from(context);
        
    }
    
    /**
     * Parses the row's "number" through toString, so an Integer 3 or a String "3" both yield 3. A
     * missing key throws NullPointerException, and non-digits throw NumberFormatException.
     */
    public int getNumber(int position) {
        return Integer.parseInt(items.get(position).get("number").toString());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    
    // 1 = question, 2 = free text answer, 3 = answer option
    @Override
    public int getItemViewType(int position) {
				// A non-null "question" wins. Otherwise the row must carry "answer", and only the
				// exact marker "[text answer]" makes it the free-text row; a row with neither key
				// throws.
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
								view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item_question, parent, false);
								return new QuestionHolder(view);
						case 2:
								view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item_answer_text, parent, false);
								return new TextAnswerHolder(view);
						default:
								view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item_answer_option, parent, false);
								return new OptionHolder(view);
				}
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        switch(holder.getItemViewType()){
            case 1:
                QuestionHolder questionHolder = (QuestionHolder) holder;
                
                questionHolder.questionText.setText(items.get(position).get("question").toString());
                utils.applyFont(questionHolder.questionText, "demi", context);
                break;

            case 2:
                TextAnswerHolder textAnswerHolder = (TextAnswerHolder) holder;
                
                textAnswerHolder.answerField.setHint(utils.localize("Escribe tu respuesta", "Enter your answer", "Insira sua resposta", context));
		// Start from the unanswered tint each time, since recycled holders keep the tint and text
		// of the row they showed before.
		textAnswerHolder.icon.setColorFilter(Color.argb(255, 239, 239, 244), PorterDuff.Mode.SRC_IN);
                
                // The stored answer belongs in the text field only when it is not one of the
                // question's options. For example, with options [Yes, No] a stored "No" leaves the
                // field empty, while a stored "Maybe" is shown and turns the icon to the answered
                // tint.
                if(((Poll)context).answers != null && ((Poll)context).answers.get(((Poll)context).questions.get(getNumber(position)).get("questionNumber").toString()) != null){
                    if(!((ArrayList<String>)((Poll)context).questions.get(getNumber(position)).get("options")).contains(((Poll)context).answers.get(((Poll)context).questions.get(getNumber(position)).get("questionNumber").toString()).toString())){
                        if(((Poll)context).answers.get(((Poll)context).questions.get(getNumber(position)).get("questionNumber").toString()) != null){
                            textAnswerHolder.answerField.setText(((Poll)context).answers.get(((Poll)context).questions.get(getNumber(position)).get("questionNumber").toString()).toString());
				textAnswerHolder.icon.setColorFilter(Color.argb(255, 76, 218, 100), PorterDuff.Mode.SRC_IN);
                        }else{
                            textAnswerHolder.answerField.setText("");
                        }
                    }else{
                        textAnswerHolder.answerField.setText("");
                    }
                }else{
                    // Every other path clears the field, so a recycled EditText never shows
                    // another question's text.
                    textAnswerHolder.answerField.setText("");
                }
                utils.applyFont(textAnswerHolder.answerField, "regular", context);
                
                break;
                
            case 3:
                OptionHolder optionHolder = (OptionHolder) holder;
        
		optionHolder.answerText.setText(items.get(position).get("answer").toString());
		// Reset to the unanswered tint first; below, only the option whose text equals the stored
		// answer gets the answered tint.
		optionHolder.icon.setColorFilter(Color.argb(255, 239, 239, 244), PorterDuff.Mode.SRC_IN);
        
		if(((Poll)context).answers != null && ((Poll)context).answers.get(((Poll)context).questions.get(getNumber(position)).get("questionNumber").toString()) != null){
			// Exact string match, so typing an option's exact text highlights that option and
			// leaves the text field empty on the next bind.
			if(((Poll)context).answers.get(((Poll)context).questions.get(getNumber(position)).get("questionNumber").toString()).toString().equals(items.get(position).get("answer").toString())){
				optionHolder.icon.setColorFilter(Color.argb(255, 76, 218, 100), PorterDuff.Mode.SRC_IN);
			}
		}
		
		utils.applyFont(optionHolder.answerText, "regular", context);
		
        }
    }

    public class QuestionHolder extends RecyclerView.ViewHolder{
        TextView questionText;

        public QuestionHolder (View view) {
            super(view);
            
            questionText = (TextView) view.findViewById(R.id.question);
        }
    }

    public class TextAnswerHolder extends RecyclerView.ViewHolder{
        EditText answerField;
		ImageView icon;
        
        public TextAnswerHolder (View view) {
            super(view);    
            
            answerField = (EditText) view.findViewById(R.id.answer);
			icon = (ImageView) view.findViewById(R.id.icon);
            
            answerField.addTextChangedListener(new TextWatcher(){
                    @Override
                    public void afterTextChanged (Editable p1){
						// Only edits made while the field has focus are stored, which keeps the
						// programmatic setText during binding from writing into answers.
						if(answerField.hasFocus()){
							// Clearing the field removes the key, so the question reads as
							// unanswered rather than holding a blank answer.
							if(answerField.getText().toString().length() > 0){
								((Poll)context).answers.put(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString(), answerField.getText().toString());
							}else{
								((Poll)context).answers.remove(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString());
							}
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
			// 6 is the "done" IME action
			if(p2 == 6){
				// Typing never notifies the adapter, so option tints stay stale until this full
				// rebind. Deferring it to the done key keeps the field from being rebound while it
				// is being edited.
				PollAnswerAdapter.this.notifyDataSetChanged();
			}
                        // Returning false leaves the event unconsumed, so the keyboard's default
                        // handling of the action still runs.
                        return false;
                    }
            });
        }
    }

    public class OptionHolder extends RecyclerView.ViewHolder{
        TextView answerText;
		RelativeLayout answerButton;
			ImageView icon;
        
        public OptionHolder (View view) {
            super(view);    

            answerText = (TextView) view.findViewById(R.id.answer);
			icon = (ImageView) view.findViewById(R.id.icon);
			answerButton = (RelativeLayout) view.findViewById(R.id.answerButton);

			answerButton.setOnClickListener(new View.OnClickListener ()  {
					@Override
					public void onClick (View p1) {
						if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
						// Tapping the option that is already stored does nothing, so an option
						// cannot be deselected. Any other tap overwrites the key, replacing a
						// previous option or typed text.
						if(((Poll)context).answers != null && ((Poll)context).answers.get(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString()) != null){
							if(!((Poll)context).answers.get(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString()).toString().equals(items.get(getAdapterPosition()).get("answer").toString())){
								((Poll)context).answers.put(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString(), items.get(getAdapterPosition()).get("answer").toString());
								// A full rebind is needed because the old option's tint and the
								// text row both depend on this one key.
								PollAnswerAdapter.this.notifyDataSetChanged();
							}
						}else{
							((Poll)context).answers.put(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString(), items.get(getAdapterPosition()).get("answer").toString());
							PollAnswerAdapter.this.notifyDataSetChanged();
						}
					}
				});
        }
    }

    
}
