package org.galvivo.iap.googleplay;

public final class R {
    public static final class xml {
        public static final int shared_paths = 0x7f060000;
    }

    public static final class string {
        public static final int cancel = 0x7f070042;
        public static final int no = 0x7f070043;
        public static final int ok = 0x7f070044;
        public static final int yes = 0x7f070045;

        public static final int app_name = 0x7f070057;

    }
}
