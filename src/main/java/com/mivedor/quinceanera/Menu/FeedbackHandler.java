/*
 * Runs when the rating dialog's feedback form is submitted: it saves appPreRated as 1, then passes
 * the text to Menu.submitRating with a rating of 0.
 */
package com.mivedor.quinceanera.Menu;

import com.codemybrainsout.ratingdialog.RatingDialog;

class FeedbackHandler implements RatingDialog.Builder.RatingDialogFormListener {
	
	Menu menu;
	
	FeedbackHandler(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onFormSubmitted(String feedback) {
		menu.helper.saveInt("appPreRated", 1, menu.getBaseContext());
		menu.submitRating(0, feedback);
	}
}
