package com.bridelio.videosaver;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131034145;
        public static int field_stroke = 2131034204;
        public static int ic_launcher_background = 2131034209;
        public static int on_primary = 2131034866;
        public static int outline = 2131034867;
        public static int pill = 2131034868;
        public static int primary = 2131034869;
        public static int primary_soft = 2131034874;
        public static int surface = 2131034885;
        public static int surface_high = 2131034886;
        public static int text_primary = 2131034893;
        public static int text_secondary = 2131034894;
        public static int track = 2131034897;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_pill = 2131165305;
        public static int ic_app = 2131165319;
        public static int ic_delete = 2131165329;
        public static int ic_launcher_art = 2131165331;
        public static int ic_open = 2131165339;
        public static int ic_share = 2131165341;
        public static int ic_stat_download = 2131165342;
    }

    public static final class id {
        private id() {}

        public static int btnCancel = 2131230821;
        public static int btnDelete = 2131230822;
        public static int btnDownload = 2131230823;
        public static int btnOpen = 2131230824;
        public static int btnPaste = 2131230825;
        public static int btnShare = 2131230826;
        public static int btnUpdateEngine = 2131230827;
        public static int cardProgress = 2131230832;
        public static int emptyState = 2131230906;
        public static int engineStatus = 2131230909;
        public static int fileMeta = 2131230917;
        public static int fileName = 2131230918;
        public static int headerTitle = 2131230943;
        public static int inputUrl = 2131230962;
        public static int layoutUrl = 2131230972;
        public static int list = 2131230979;
        public static int platformBadge = 2131231092;
        public static int progressIndicator = 2131231097;
        public static int progressNumbers = 2131231098;
        public static int progressStatus = 2131231099;
        public static int progressTitle = 2131231100;
        public static int sectionLabel = 2131231134;
        public static int supportedSites = 2131231176;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int item_download = 2131427375;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {}

        public static int ytdlp = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int bad_url = 2131755038;
        public static int cancel = 2131755052;
        public static int canceled = 2131755053;
        public static int clipboard_empty = 2131755058;
        public static int delete_failed = 2131755059;
        public static int delete_file = 2131755060;
        public static int download = 2131755061;
        public static int download_failed = 2131755062;
        public static int empty_state = 2131755063;
        public static int engine_failed = 2131755064;
        public static int engine_preparing = 2131755065;
        public static int engine_ready = 2131755066;
        public static int engine_updating = 2131755067;
        public static int file_meta = 2131755073;
        public static int hint_paste_link = 2131755075;
        public static int no_url = 2131755178;
        public static int notif_channel_desc = 2131755179;
        public static int notif_channel_name = 2131755180;
        public static int notif_title = 2131755181;
        public static int notif_waiting = 2131755182;
        public static int open_failed = 2131755183;
        public static int open_file = 2131755184;
        public static int paste = 2131755186;
        public static int saved_toast = 2131755191;
        public static int section_saved = 2131755196;
        public static int share_failed = 2131755197;
        public static int share_title = 2131755198;
        public static int status_downloading = 2131755202;
        public static int status_fetching = 2131755203;
        public static int status_preparing = 2131755204;
        public static int status_queued = 2131755205;
        public static int status_saving = 2131755206;
        public static int supported_sites = 2131755207;
        public static int unknown_error = 2131755208;
        public static int update_engine = 2131755209;
    }

    public static final class style {
        private style() {}

        public static int Theme_VideoSaver = 2131821172;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
    }
}
