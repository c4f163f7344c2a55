package com.download.library;

public final class R {
	private R() { }
	
	public static final class string {
		private string() { }
		
	    public static final int download_current_downloaded_length = 2131820582;
	    public static final int download_current_downloading_progress = 2131820583;
	    public static final int download_click_open = 2131820580;
	    public static final int download_coming_soon_download = 2131820581;
	    public static final int download_download_fail = 2131820584;
	    public static final int download_file_download = 2131820585;
	    public static final int download_paused = 2131820586;
	    public static final int download_tips = 2131820587;
	    public static final int download_trickter = 2131820588;
	}
	
	public static final class xml {
		private xml() { }

		public static final int download_files_public = 2132082688;
	}
}
