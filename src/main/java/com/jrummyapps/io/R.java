package com.jrummyapps.io;

public final class R {

    public static final class string {
        public static final int androidio__storage_permission_error = 2131624013;
        public static final int androidio__storage_permission_message = 2131624014;
        public static final int androidio__storage_permission_title = 2131624015;
        public static final int root_check__not_rooted = 2131625428;
        public static final int root_check__rooted_and_denied = 2131625429;
        public static final int root_check__rooted_and_disabled = 2131625430;
        public static final int root_check__rooted_and_granted = 2131625431;
        public static final int root_check__rooted_only_adb = 2131625432;
        public static final int root_check__rooted_only_apps = 2131625433;
    }
}
