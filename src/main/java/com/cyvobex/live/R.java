package com.cyvobex.live;

public final class R {
	private R() {
	}

	public static final class color {
		public static int accent_cyan = 2131034137;
		public static int black = 2131034146;
		public static int dark_bg = 2131034159;
		public static int primary_indigo = 2131034863;
		public static int white = 2131034884;

		private color() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_background = 2131165322;
		public static int ic_launcher_foreground = 2131165323;
		public static int progress_drawable = 2131165403;

		private drawable() {
		}
	}

	public static final class id {
		public static int btn_retry = 2131230808;
		public static int error_layout = 2131230876;
		public static int fullscreen_container = 2131230895;
		public static int progress_bar = 2131231039;
		public static int root_container = 2131231051;
		public static int swipe_refresh = 2131231109;
		public static int web_view = 2131231168;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_main = 2131427356;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_round = 2131558401;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 2131689500;
		public static int error_network = 2131689514;
		public static int exit_prompt = 2131689515;
		public static int loading = 2131689522;
		public static int retry = 2131689628;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_VisionPlayer = 2131755633;

		private style() {
		}
	}
}
