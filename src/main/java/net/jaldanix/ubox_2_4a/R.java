package net.jaldanix.ubox_2_4a;

public final class R {

	/**
	 * attr 리소스와 관련된 자원
	 */
	public static final class attr {
	}

	/**
	 * Dimension 리소스와 관련된 자원
	 */
	public static final class dimen {
		public static final int padding_large = 0x7f040002;
		public static final int padding_medium = 0x7f040001;
		public static final int padding_small = 0x7f040000;
	}

	/**
	 * Drawable 리소스와 관련된 자원
	 */
	public static final class drawable {
		public static final int ic_action_search = 0x7f020000;
		public static final int ic_connect = 0x7f020001;
		public static final int ic_connect_focus = 0x7f020002;
		public static final int ic_di_gray = 0x7f020003;
		public static final int ic_di_green = 0x7f020004;
		public static final int ic_di_orange = 0x7f020005;
		public static final int ic_disconnect = 0x7f020006;
		public static final int ic_disconnect_focus = 0x7f020007;
		public static final int ic_launcher = 0x7f020008;
		public static final int ic_pb_gray = 0x7f020009;
		public static final int ic_pb_green = 0x7f02000a;
		public static final int ic_pb_green_focus = 0x7f02000b;
		public static final int ic_pb_orange = 0x7f02000c;
		public static final int ic_pb_orange_focus = 0x7f02000d;
	}

	/**
	 * ID 리소스와 관련된 자원
	 */
	public static final class id {
		public static final int editIPaddress = 0x7f080002;
		public static final int menu_about = 0x7f080011;
		public static final int pbConnect = 0x7f080004;
		public static final int pbDI1 = 0x7f080006;
		public static final int pbDI2 = 0x7f080007;
		public static final int pbDI3 = 0x7f080008;
		public static final int pbDI4 = 0x7f080009;
		public static final int pbDI5 = 0x7f08000a;
		public static final int pbDI6 = 0x7f08000b;
		public static final int pbDI7 = 0x7f08000c;
		public static final int pbDI8 = 0x7f08000d;
		public static final int pbDO1 = 0x7f080001;
		public static final int pbDO2 = 0x7f08000f;
		public static final int pbDO3 = 0x7f080010;
		public static final int pbSearch = 0x7f080003;
		public static final int textView1 = 0x7f080005;
		public static final int textView2 = 0x7f08000e;
		public static final int uboxipspinner = 0x7f080000;
	}

	/**
	 * Layout 리소스와 관련된 자원
	 */
	public static final class layout {
		public static final int activity_main = 0x7f030000;
	}

	/**
	 * Menu 자원과 관련된 자원
	 */
	public static final class menu {
		public static final int activity_main = 0x7f070000;
	}

	/**
	 * String 자원과 관련된 자원
	 */
	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int diIndicator = 0x7f05000a;
		public static final int doSwitchHint = 0x7f050009;
		public static final int hello_world = 0x7f050001;
		public static final int ip_address = 0x7f050005;
		public static final int ip_address_hint = 0x7f050006;
		public static final int ip_search = 0x7f05000d;
		public static final int ip_spinner = 0x7f05000c;
		public static final int menu_about = 0x7f050003;
		public static final int menu_settings = 0x7f050002;
		public static final int pbConnect = 0x7f050007;
		public static final int pbExit = 0x7f050008;
		public static final int title_activity_main = 0x7f050004;
		public static final int udpSearch = 0x7f05000b;
	}

	/**
	 * Style 자원과 관련된 자원
	 */
	public static final class style {
		public static final int AppTheme = 0x7f060000;
	}
}
