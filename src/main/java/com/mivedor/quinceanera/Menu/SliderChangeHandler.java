package com.mivedor.quinceanera.Menu;

/**
 * Slider changes are received and ignored; the body is empty.
 */
class SliderChangeHandler implements c.b.a.g_2.c_2.b_2 {
	
	Menu menu;
	
	SliderChangeHandler(Menu menu) {
		this.menu = menu;
	}
	
	@Override
	public void a(float sliderValue, boolean onBegin) {
	}
}
