package com.solrolix.autorotatewidget;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background_active=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int preview=0x7f020003;
        public static final int rotation_icon=0x7f020004;
        public static final int widget_off=0x7f020005;
        public static final int widget_on=0x7f020006;
    }
    public static final class id {
        public static final int adView=0x7f080003;
        public static final int button1=0x7f080006;
        public static final int buttonClose=0x7f080005;
        public static final int buttonDonate=0x7f080004;
        public static final int widgetoffimage=0x7f080002;
        public static final int widgetonimage=0x7f080000;
        public static final int widgetontext=0x7f080001;
    }
    public static final class layout {
        public static final int activity_configure=0x7f030000;
        public static final int widget_main=0x7f030001;
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int auto_rotate_off=0x7f060002;
        public static final int auto_rotate_on=0x7f060003;
        public static final int get_donate_version=0x7f060004;
        public static final int maybe_later=0x7f060005;
        public static final int off=0x7f060006;
        public static final int on=0x7f060007;
        public static final int welcome=0x7f060008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
    }
    public static final class xml {
        public static final int appwidget_info=0x7f040000;
    }
}
