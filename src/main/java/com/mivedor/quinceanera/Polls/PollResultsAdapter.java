/*
 * Lists poll results as question rows followed by answer rows that show each answer's text and its
 * rating. It only reads the row maps it is given and sets no listeners. The list is replaced as a
 * whole through setItems.
 */
package com.mivedor.quinceanera.Polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Map;

public class PollResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each row needs "question", or else both "answer" and "rating", because a missing key throws
     * NullPointerException on bind.
     */
    private List<Map<String, Object>> items = null;
	
	UiHelper utils = new UiHelper();
    Context context;
    
    public PollResultsAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;

        
        this.items = items;
        LayoutInflater.from(context);
        
    }
    
	/**
	 * Swaps in the new list reference without copying it before calling notifyDataSetChanged(), so later changes to
	 * the caller's list show up here.
	 */
	public void setItems(List<Map<String, Object>> items){
		this.items = items;

		notifyDataSetChanged();
	}

    @Override
    public int getItemCount() {
        return items.size();
    }
    
    // 1 = question, 2 = answer with its rating
    @Override
    public int getItemViewType(int position) {
			// Any row without a non-null "question" is an answer row, so there is no free-text or
			// placeholder type here.
			if(items.get(position).get("question") != null){
					return 1;
			}else{
					return 2;
			}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i){
			View view;
			switch(i){
					case 1:
							view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_answers_item_question, parent, false);
							return new QuestionHolder(view);
					default:
							view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_answers_item_answer, parent, false);
							return new AnswerHolder(view);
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
                AnswerHolder answerHolder = (AnswerHolder) holder;

                answerHolder.answerText.setText(items.get(position).get("answer").toString());
                // The rating goes through toString, so a number or a string both display as
                // stored.
                answerHolder.ratingText.setText(items.get(position).get("rating").toString());
                // Styles the rating's background with a size value and the same RGB values the
                // guest view uses for its answered tint.
                utils.styleTextBackground(answerHolder.ratingText, 12.5F, 76, 218, 100);
               
		utils.applyFont(answerHolder.answerText, "regular", context);
                utils.applyFont(answerHolder.ratingText, "bold", context);
        }
    }

    public class QuestionHolder extends RecyclerView.ViewHolder{
        TextView questionText;

        public QuestionHolder (View view) {
            super(view);
            
            questionText = (TextView) view.findViewById(R.id.question);
        }
    }

    public class AnswerHolder extends RecyclerView.ViewHolder{
        TextView answerText, ratingText;
        
        public AnswerHolder (View view) {
            super(view);    

            answerText = (TextView) view.findViewById(R.id.answerText);
            ratingText = (TextView) view.findViewById(R.id.answerRating);

        }
    }
}
