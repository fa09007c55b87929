package com.qualarel.unity;

public final class R {
    private R() {
    }

    public static final class id {
        public static int native_share_app_icon = 2131034175;
        public static int native_share_app_name = 2131034176;
        public static int native_share_grid_view_holder = 2131034177;

        private id() {
        }
    }

    public static final class layout {
        public static int native_share_custom_dialog_holder = 2131165188;
        public static int native_share_grid_element = 2131165189;
        public static int native_share_grid_view = 2131165190;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_NativeShareTransparent = 2131427334;

        private style() {
        }
    }
}
