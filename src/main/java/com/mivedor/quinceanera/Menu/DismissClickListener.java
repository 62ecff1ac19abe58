/*
 * Dialog button handler that holds a Menu but takes no action when clicked; the alert closes
 * itself.
 */
package com.mivedor.quinceanera.Menu;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	
	Menu menu;
	
	DismissClickListener(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
