/*
 * Handles a rating that clears the dialog's threshold. It marks the app as pre-rated, passes the
 * score to Menu.submitRating, closes the dialog and stores the rounded score. A score of 4 or more
 * sets session to 1 and shows a non-cancelable prompt whose buttons use DismissClickListener or
 * OpenStoreClickListener. A lower score sets appRated to 1 at once.
 */
package com.mivedor.quinceanera.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.codemybrainsout.ratingdialog.RatingDialog;

import com.mivedor.quinceanera.R;

class RatingSubmitHandler implements RatingDialog.Builder.RatingThresholdClearedListener {
	
	Menu menu;
	
	RatingSubmitHandler(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onThresholdCleared(RatingDialog dialog, float rating, boolean onBegin) {
        menu.helper.saveInt("appPreRated", 1, menu.getBaseContext());
		menu.submitRating(rating, null);
		dialog.dismiss();

		// Math.round turns a slider value of 3.5 into 4, so the stored appRating can be 4 while
		// the branch below, which tests the unrounded value, still takes the low-score path.
		menu.helper.saveInt("appRating", Math.round(rating), menu.getBaseContext());
		// High ratings are asked to rate on Google Play
		if (rating >= 4) {
			menu.helper.saveInt("session", 1, menu.getBaseContext());
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(menu, R.style.AlertDialogCustom));
			builder.setTitle(menu.helper.localize("Valorar", "Rate", "Classificar", menu.getBaseContext()));
			builder.setMessage(menu.helper.localize("Si te gusta la aplicación, estaremos agradecidos por tu reseña en Google Play", "If you like the app, we'll appreciate your rating on Google Play", "Se você gostar do aplicativo, agradecemos sua classificação no Google Play", menu.getBaseContext()));
			builder.setCancelable(false);
			builder.setNegativeButton(menu.helper.localize("Cancelar", "Cancel", "Cancelar", menu.getBaseContext()), new DismissClickListener(menu));
			builder.setPositiveButton(menu.helper.localize("Valorar", "Rate", "Classificar", menu.getBaseContext()), new OpenStoreClickListener(menu));
			builder.create().show();
		}
		else {
			menu.helper.saveInt("appRated", 1, menu.getBaseContext());
		}
     }
}
