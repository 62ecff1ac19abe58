package com.mivedor.quinceanera.Menu;

/**
 * Feedback text is submitted with a rating of 0, and the app is marked pre-rated.
 */
class FeedbackHandler implements c.b.a.g_2.c_2.a_2 {
	
	Menu menu;
	
	FeedbackHandler(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void a(String feedback) {
		menu.helper.saveInt("appPreRated", 1, menu.getBaseContext());
		menu.submitRating(0, feedback);
	}
}
