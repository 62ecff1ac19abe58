/*
 * Dialog button handler that opens app rating through the Menu's helper.rateApp, using the Menu's
 * base context.
 */
package com.mivedor.quinceanera.Menu;

import android.content.DialogInterface;

class OpenStoreClickListener implements DialogInterface.OnClickListener {
	
	Menu menu;
	
	OpenStoreClickListener(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		menu.helper.rateApp(menu.getBaseContext());
	}
}
