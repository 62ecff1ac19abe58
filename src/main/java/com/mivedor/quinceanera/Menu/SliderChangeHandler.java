/*
 * Rating-dialog listener called with each selected slider value; its body is empty, so selection
 * changes have no effect.
 */
package com.mivedor.quinceanera.Menu;

import com.codemybrainsout.ratingdialog.RatingDialog;

class SliderChangeHandler implements RatingDialog.Builder.RatingDialogListener {
	
	Menu menu;
	
	SliderChangeHandler(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onRatingSelected(float sliderValue, boolean onBegin) {
	}
}
