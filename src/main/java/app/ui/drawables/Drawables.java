/*
 * Holds a fixed table of named int identifiers whose names describe drawables, with no methods and
 * no mutable state. Most fields get their value on their own line; seven are blank finals that the
 * static initializer sets when the class is first initialized. In declaration order the values
 * rise strictly, from 2131165190 to 2131165529, with gaps, so no two names share a value. Callers
 * only read these fields, and nothing in the class computes or changes them.
 */
package app.ui.drawables;

/**
 * Declared final so it cannot be subclassed. It declares no constructor and has no instance
 * fields, so an instance of the default constructor carries no state and every use goes through
 * the static fields.
 */
public final class Drawables {
	/**
	 * A field with a constant initializer like this one is a compile-time constant, so the Java
	 * compiler copies its value into every class that references it. Changing a number here
	 * therefore reaches those classes only after they are recompiled too. The same holds for every
	 * field below that is initialized on its own line.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
	public static final int abc_action_bar_item_background_material = 2131165191;
	public static final int abc_btn_borderless_material = 2131165192;
	public static final int abc_btn_check_material = 2131165193;
	public static final int abc_btn_check_material_anim = 2131165194;
	public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
	public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
	public static final int abc_btn_colored_material = 2131165197;
	public static final int abc_btn_default_mtrl_shape = 2131165198;
	public static final int abc_btn_radio_material = 2131165199;
	public static final int abc_btn_radio_material_anim = 2131165200;
	public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
	public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
	public static final int abc_cab_background_internal_bg = 2131165205;
	public static final int abc_cab_background_top_material = 2131165206;
	public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
	public static final int abc_control_background_material = 2131165208;
	public static final int abc_dialog_material_background = 2131165209;
	public static final int abc_edit_text_material = 2131165210;
	public static final int abc_ic_ab_back_material = 2131165211;
	public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
	public static final int abc_ic_clear_material = 2131165213;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
	public static final int abc_ic_go_search_api_material = 2131165215;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
	public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
	public static final int abc_ic_menu_overflow_material = 2131165218;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
	public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
	public static final int abc_ic_search_api_material = 2131165222;
	public static final int abc_ic_voice_search_api_material = 2131165223;
	public static final int abc_item_background_holo_dark = 2131165224;
	public static final int abc_item_background_holo_light = 2131165225;
	public static final int abc_list_divider_material = 2131165226;
	public static final int abc_list_divider_mtrl_alpha = 2131165227;
	public static final int abc_list_focused_holo = 2131165228;
	public static final int abc_list_longpressed_holo = 2131165229;
	public static final int abc_list_pressed_holo_dark = 2131165230;
	public static final int abc_list_pressed_holo_light = 2131165231;
	public static final int abc_list_selector_background_transition_holo_dark = 2131165232;
	public static final int abc_list_selector_background_transition_holo_light = 2131165233;
	public static final int abc_list_selector_disabled_holo_dark = 2131165234;
	public static final int abc_list_selector_disabled_holo_light = 2131165235;
	public static final int abc_list_selector_holo_dark = 2131165236;
	public static final int abc_list_selector_holo_light = 2131165237;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;
	public static final int abc_popup_background_mtrl_mult = 2131165239;
	public static final int abc_ratingbar_indicator_material = 2131165240;
	public static final int abc_ratingbar_material = 2131165241;
	public static final int abc_ratingbar_small_material = 2131165242;
	public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;
	public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;
	public static final int abc_scrubber_track_mtrl_alpha = 2131165247;
	public static final int abc_seekbar_thumb_material = 2131165248;
	public static final int abc_seekbar_tick_mark_material = 2131165249;
	public static final int abc_seekbar_track_material = 2131165250;
	public static final int abc_spinner_mtrl_am_alpha = 2131165251;
	public static final int abc_spinner_textfield_background_material = 2131165252;
	/**
	 * Values skip from 2131165252 to 2131165255 here, so 2131165253 and 2131165254 belong to no
	 * name in this class and a reverse lookup by value finds nothing for them. Similar gaps
	 * follow, such as 2131165259 to 2131165263 and 2131165268 to 2131165274.
	 */
	public static final int abc_switch_thumb_material = 2131165255;
	public static final int abc_switch_track_mtrl_alpha = 2131165256;
	public static final int abc_tab_indicator_material = 2131165257;
	public static final int abc_tab_indicator_mtrl_alpha = 2131165258;
	public static final int abc_text_cursor_material = 2131165259;
	public static final int abc_textfield_activated_mtrl_alpha = 2131165263;
	public static final int abc_textfield_default_mtrl_alpha = 2131165264;
	public static final int abc_textfield_search_activated_mtrl_alpha = 2131165265;
	public static final int abc_textfield_search_default_mtrl_alpha = 2131165266;
	public static final int abc_textfield_search_material = 2131165267;
	public static final int abc_vector_test = 2131165268;
	public static final int avd_hide_password = 2131165274;
	public static final int avd_show_password = 2131165275;
	public static final int btn_checkbox_checked_mtrl = 2131165283;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165284;
	public static final int btn_checkbox_unchecked_mtrl = 2131165285;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165286;
	public static final int btn_radio_off_mtrl = 2131165287;
	public static final int btn_radio_off_to_on_mtrl_animation = 2131165288;
	public static final int btn_radio_on_mtrl = 2131165289;
	public static final int btn_radio_on_to_off_mtrl_animation = 2131165290;
	/**
	 * Values jump by 57 here, from 2131165290 to 2131165347, one of the two widest gaps in the
	 * table; the other lies between 2131165352 and 2131165409 just below.
	 */
	public static final int design_bottom_navigation_item_background = 2131165347;
	public static final int design_fab_background = 2131165348;
	public static final int design_ic_visibility = 2131165349;
	public static final int design_ic_visibility_off = 2131165350;
	/**
	 * This blank final has no initializer, so it is not a compile-time constant. Readers fetch it
	 * at run time from the initialized class, and it cannot serve as a switch case label. The
	 * static block gives it 2131165351, which fills the slot between its neighbours 2131165350 and
	 * 2131165352.
	 */
	public static final int design_password_eye;
	public static final int design_snackbar_background = 2131165352;
	public static final int ic_clock_black_24dp = 2131165409;
	public static final int ic_keyboard_black_24dp = 2131165410;
	public static final int ic_mtrl_checked_circle = 2131165411;
	public static final int ic_mtrl_chip_checked_black = 2131165412;
	public static final int ic_mtrl_chip_checked_circle = 2131165413;
	public static final int ic_mtrl_chip_close_circle = 2131165414;
	public static final int material_cursor_drawable = 2131165431;
	/**
	 * This is another blank final, set to 2131165432 in the static block, which fits between
	 * 2131165431 and 2131165433. The edit field two lines down works the same way with 2131165434.
	 */
	public static final int material_ic_calendar_black_24dp;
	public static final int material_ic_clear_black_24dp = 2131165433;
	public static final int material_ic_edit_black_24dp;
	public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165435;
	public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165436;
	public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165437;
	public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165438;
	public static final int material_ic_menu_arrow_down_black_24dp = 2131165439;
	public static final int material_ic_menu_arrow_up_black_24dp = 2131165440;
	public static final int mtrl_dialog_background = 2131165455;
	/**
	 * This field and mtrl_ic_arrow_drop_down get 2131165456 and 2131165457 from the static block.
	 * Together they continue the run that starts at 2131165455 and resumes at 2131165458.
	 */
	public static final int mtrl_dropdown_arrow;
	public static final int mtrl_ic_arrow_drop_down;
	public static final int mtrl_ic_arrow_drop_up = 2131165458;
	public static final int mtrl_ic_cancel;
	public static final int mtrl_ic_error = 2131165460;
	public static final int mtrl_popupmenu_background = 2131165461;
	public static final int mtrl_popupmenu_background_dark = 2131165462;
	public static final int mtrl_tabs_default_indicator = 2131165463;
	/**
	 * Set to 2131165465 in the static block, while 2131165464 and 2131165466 have no name here.
	 */
	public static final int navigation_empty_icon;
	public static final int notification_action_background = 2131165467;
	public static final int notification_bg = 2131165468;
	public static final int notification_bg_low = 2131165469;
	public static final int notification_bg_low_normal = 2131165470;
	public static final int notification_bg_low_pressed = 2131165471;
	public static final int notification_bg_normal = 2131165472;
	public static final int notification_bg_normal_pressed = 2131165473;
	public static final int notification_icon_background = 2131165474;
	public static final int notification_template_icon_bg = 2131165475;
	public static final int notification_template_icon_low_bg = 2131165476;
	public static final int notification_tile_bg = 2131165477;
	public static final int notify_panel_notification_icon_bg = 2131165479;
	/**
	 * Values jump by 42 before this entry, from 2131165479 to 2131165521.
	 */
	public static final int test_custom_background = 2131165521;
	public static final int tooltip_frame_dark = 2131165528;
	/**
	 * This last field holds the highest value in the table, so the whole range spans 2131165190 to
	 * 2131165529.
	 */
	public static final int tooltip_frame_light = 2131165529;

	static {
		// Java requires each blank final to be assigned exactly once by the end of this block, or
		// the class does not compile. These seven assignments run once, during class
		// initialization. Reading one of these fields from another class triggers that
		// initialization, whereas reading a compile-time constant field does not. The values
		// chosen keep the strict ascending order; for example, 2131165351 here sits between
		// 2131165350 and 2131165352.
		design_password_eye = 2131165351;
		material_ic_calendar_black_24dp = 2131165432;
		material_ic_edit_black_24dp = 2131165434;
		mtrl_dropdown_arrow = 2131165456;
		mtrl_ic_arrow_drop_down = 2131165457;
		mtrl_ic_cancel = 2131165459;
		navigation_empty_icon = 2131165465;
	}
}
