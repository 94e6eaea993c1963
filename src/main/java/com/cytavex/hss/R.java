package com.cytavex.hss;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int audioDrawable = 2130968622;
        public static final int captionsDrawable = 2130968673;
        public static final int closeDrawable = 2130968737;
        public static final int controlsBackground = 2130968782;
        public static final int controlsLayout = 2130968783;
        public static final int fullscreenDrawable = 2130968853;
        public static final int hssPlayerViewStyle = 2130968872;
        public static final int nextDrawable = 2130969009;
        public static final int pauseDrawable = 2130969025;
        public static final int playDrawable = 2130969026;
        public static final int previousDrawable = 2130969034;
        public static final int ratioDrawable = 2130969043;
        public static final int seekBackground = 2130969059;
        public static final int seekThumbDrawable = 2130969061;
        public static final int trackSelectionBackground = 2130969185;
        public static final int trackSelectionItemLayout = 2130969186;
        public static final int trackSelectionTextColor = 2130969187;
        public static final int windowedDrawable = 2130969208;

        private attr() {
        }
    }

    public static final class color {
        public static final int default_track_selection_color = 2131099724;

        private color() {
        }
    }

    public static final class drawable {
        public static final int cursor = 2131230891;
        public static final int cursor_active = 2131230892;
        public static final int default_audio = 2131230893;
        public static final int default_captions = 2131230894;
        public static final int default_close = 2131230895;
        public static final int default_fullscreen = 2131230896;
        public static final int default_next = 2131230897;
        public static final int default_pause = 2131230898;
        public static final int default_play = 2131230899;
        public static final int default_previous = 2131230900;
        public static final int default_ratio = 2131230901;
        public static final int default_seek_background = 2131230902;
        public static final int default_seek_thumb = 2131230903;
        public static final int default_windowed = 2131230904;
        public static final int icon_close = 2131231196;
        public static final int icon_close_active = 2131231197;
        public static final int icon_fullscreen = 2131231198;
        public static final int icon_fullscreen_active = 2131231199;
        public static final int icon_language = 2131231200;
        public static final int icon_language_active = 2131231201;
        public static final int icon_language_disabled = 2131231202;
        public static final int icon_next = 2131231203;
        public static final int icon_next_active = 2131231204;
        public static final int icon_next_disabled = 2131231205;
        public static final int icon_pause = 2131231206;
        public static final int icon_pause_active = 2131231207;
        public static final int icon_play = 2131231208;
        public static final int icon_play_active = 2131231209;
        public static final int icon_playlist = 2131231210;
        public static final int icon_playlist_active = 2131231211;
        public static final int icon_playlist_disabled = 2131231212;
        public static final int icon_previous = 2131231213;
        public static final int icon_previous_active = 2131231214;
        public static final int icon_previous_disabled = 2131231215;
        public static final int icon_ratio = 2131231216;
        public static final int icon_ratio_active = 2131231217;
        public static final int icon_ratio_disabled = 2131231218;
        public static final int icon_subtitles = 2131231219;
        public static final int icon_subtitles_active = 2131231220;
        public static final int icon_subtitles_disabled = 2131231221;
        public static final int icon_windowed = 2131231222;
        public static final int icon_windowed_active = 2131231223;
        public static final int progress_bg = 2131231260;
        public static final int progress_primary = 2131231261;
        public static final int progress_secondary = 2131231262;

        private drawable() {
        }
    }

    public static final class id {
        public static final int audioButton = 2131296315;
        public static final int bufferingIndicator = 2131296326;
        public static final int captionsButton = 2131296393;
        public static final int closeButton = 2131296417;
        public static final int controlsContainer = 2131296425;
        public static final int durationView = 2131296449;
        public static final int fullscreenButton = 2131296508;
        public static final int nextButton = 2131296646;
        public static final int playPauseButton = 2131296664;
        public static final int positionSlider = 2131296665;
        public static final int positionView = 2131296666;
        public static final int previousButton = 2131296667;
        public static final int ratioButton = 2131296702;
        public static final int statusView = 2131296776;
        public static final int subtitlesContainer = 2131296783;
        public static final int surfaceView = 2131296784;

        private id() {
        }
    }

    public static final class layout {
        public static final int default_track_item = 2131492921;
        public static final int player_layout_default = 2131493038;

        private layout() {
        }
    }

    public static final class string {
        public static final int hss_sdk_name = 2131689725;
        public static final int player_error_drm = 2131689812;
        public static final int player_error_generic = 2131689813;
        public static final int player_error_rooted = 2131689814;
        public static final int player_error_tv_output = 2131689815;
        public static final int player_error_update_components = 2131689816;
        public static final int player_track_unselected = 2131689819;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_HSS = 2131755377;
        public static final int hssPlayerViewStyleDefault = 2131755547;

        private style() {
        }
    }

    public static final class styleable {
        public static final int HSSPlayerView_audioDrawable = 0;
        public static final int HSSPlayerView_captionsDrawable = 1;
        public static final int HSSPlayerView_closeDrawable = 2;
        public static final int HSSPlayerView_controlsBackground = 3;
        public static final int HSSPlayerView_controlsLayout = 4;
        public static final int HSSPlayerView_fullscreenDrawable = 5;
        public static final int HSSPlayerView_nextDrawable = 6;
        public static final int HSSPlayerView_pauseDrawable = 7;
        public static final int HSSPlayerView_playDrawable = 8;
        public static final int HSSPlayerView_previousDrawable = 9;
        public static final int HSSPlayerView_ratioDrawable = 10;
        public static final int HSSPlayerView_seekBackground = 11;
        public static final int HSSPlayerView_seekThumbDrawable = 12;
        public static final int HSSPlayerView_trackSelectionBackground = 13;
        public static final int HSSPlayerView_trackSelectionItemLayout = 14;
        public static final int HSSPlayerView_trackSelectionTextColor = 15;
        public static final int HSSPlayerView_windowedDrawable = 16;
        public static final int[] HSSPlayerView = {2130968622, 2130968673, 2130968737, 2130968782, 2130968783, 2130968853, 2130969009, 2130969025, 2130969026, 2130969034, 2130969043, 2130969059, 2130969061, 2130969185, 2130969186, 2130969187, 2130969208};

        private styleable() {
        }
    }
}
