package com.mirivan.superbrawlapp.resources;

public final class R {
    
    private R() {}

        public static final class xml {

            private xml() {}

            public static final int network_security_config = 0x7f0f0001;
        }

        public static final class string {

            private string() {}

            public static final int appcenter_app_secret = 0x7f0c001c;
            public static final int appcenter_initial_log_level = 0x7f0c001d;
            public static final int appcenter_startup_type = 0x7f0c001e;
            public static final int appcenter_use_crashes = 0x7f0c001f;
        }
}
