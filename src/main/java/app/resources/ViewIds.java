/*
 * Maps view names to fixed int values for code elsewhere to read. The four pager fields are blank
 * finals filled in by the static block, and every other field is a constant variable.
 */
package app.resources;

public final class ViewIds {

	/**
	 * These four have no initializer, so they are not constant expressions: each read goes to this
	 * class at run time, and none of them can be a switch case label.
	 */
	public static final int pagerBulletIndicator;
	public static final int pagerBulletIndicatorContainer;
	public static final int pagerBulletIndicatorText;
	public static final int viewPagerBullet;
	/**
	 * Literal-initialized finals are copied into each class that reads them, so a changed value
	 * shows up there only once that class is rebuilt.
	 */
	public static final int action_bar = 2131296270;
	public static final int action_bar_activity_content = 2131296271;
	public static final int action_bar_container = 2131296272;
	public static final int action_bar_root = 2131296273;
	public static final int action_bar_spinner = 2131296274;
	public static final int action_bar_subtitle = 2131296275;
	public static final int action_bar_title = 2131296276;
	public static final int action_context_bar = 2131296278;
	public static final int action_divider = 2131296279;
	public static final int action_menu_divider = 2131296281;
	public static final int action_menu_presenter = 2131296282;
	public static final int action_mode_bar = 2131296283;
	public static final int action_mode_bar_stub = 2131296284;
	public static final int action_mode_close_button = 2131296285;
	public static final int activity_chooser_view_content = 2131296290;
	public static final int alertTitle = 2131296310;
	public static final int always = 2131296312;
	public static final int beginning = 2131296322;
	public static final int buttonPanel = 2131296361;
	public static final int cancel_action = 2131296392;
	public static final int checkbox = 2131296413;
	public static final int chronometer = 2131296414;
	public static final int collapseActionView = 2131296418;
	public static final int contentPanel = 2131296423;
	public static final int custom = 2131296427;
	public static final int customPanel = 2131296428;
	public static final int decor_content_parent = 2131296430;
	public static final int default_activity_button = 2131296431;
	public static final int disableHome = 2131296439;
	public static final int edit_query = 2131296465;
	public static final int end = 2131296466;
	public static final int end_padder = 2131296467;
	public static final int expand_activities_button = 2131296492;
	public static final int expanded_menu = 2131296494;
	public static final int home = 2131296513;
	public static final int homeAsUp = 2131296514;
	public static final int icon = 2131296515;
	public static final int ifRoom = 2131296519;
	public static final int image = 2131296520;
	public static final int info = 2131296533;
	public static final int line1 = 2131296577;
	public static final int line3 = 2131296578;
	public static final int listMode = 2131296583;
	public static final int list_item = 2131296584;
	public static final int media_actions = 2131296589;
	public static final int middle = 2131296592;
	public static final int multiply = 2131296642;
	public static final int never = 2131296645;
	public static final int none = 2131296647;
	public static final int normal = 2131296648;
	public static final int parentPanel = 2131296659;
	public static final int progress_circular = 2131296683;
	public static final int progress_horizontal = 2131296684;
	public static final int radio = 2131296685;
	public static final int screen = 2131296723;
	public static final int scrollIndicatorDown = 2131296725;
	public static final int scrollIndicatorUp = 2131296726;
	public static final int scrollView = 2131296727;
	public static final int search_badge = 2131296729;
	public static final int search_bar = 2131296730;
	public static final int search_button = 2131296731;
	public static final int search_close_btn = 2131296732;
	public static final int search_edit_frame = 2131296733;
	public static final int search_go_btn = 2131296734;
	public static final int search_mag_icon = 2131296735;
	public static final int search_plate = 2131296736;
	public static final int search_src_text = 2131296737;
	public static final int search_voice_btn = 2131296738;
	public static final int select_dialog_listview = 2131296743;
	public static final int shortcut = 2131296745;
	public static final int showCustom = 2131296746;
	public static final int showHome = 2131296747;
	public static final int showTitle = 2131296748;
	public static final int spacer = 2131296754;
	public static final int split_action_bar = 2131296767;
	public static final int src_atop = 2131296770;
	public static final int src_in = 2131296771;
	public static final int src_over = 2131296772;
	public static final int status_bar_latest_event_content = 2131296777;
	public static final int submit_area = 2131296781;
	public static final int tabMode = 2131296789;
	public static final int text = 2131296796;
	public static final int text2 = 2131296797;
	public static final int textSpacerNoButtons = 2131296810;
	public static final int time = 2131296905;
	public static final int title = 2131296906;
	public static final int title_template = 2131296908;
	public static final int topPanel = 2131296915;
	public static final int up = 2131296924;
	public static final int useLogo = 2131296925;
	public static final int withText = 2131296941;
	public static final int wrap_content = 2131296943;
	/**
	 * Declared after fields with larger values; the shown code does not depend on declaration
	 * order.
	 */
	public static final int action0 = 2131296263;

	static {
		// Each blank final must be assigned exactly once in this block, which runs at the first
		// read of one of these four fields, never at a read of a literal-initialized one.
		pagerBulletIndicator = 2131296654;
		pagerBulletIndicatorContainer = 2131296655;
		pagerBulletIndicatorText = 2131296656;
		viewPagerBullet = 2131296929;
	}
}
