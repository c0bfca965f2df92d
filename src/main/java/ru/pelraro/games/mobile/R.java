package ru.pelraro.games.mobile;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020029;
    }
    public static final class layout {
        public static final int main=0x7f03000f;
    }
    public static final class string {
        public static final int android_test_canceled=0x7f050050;
        public static final int android_test_item_unavailable=0x7f050052;
        public static final int android_test_purchased=0x7f050051;
        public static final int android_test_refunded=0x7f050053;
        public static final int app_name=0x7f05000a;
        public static final int billing_not_supported_message=0x7f05003f;
        public static final int billing_not_supported_title=0x7f05003e;
        public static final int buy=0x7f050045;
        public static final int cannot_connect_message=0x7f050041;
        public static final int cannot_connect_title=0x7f050040;
        public static final int edit_payload=0x7f050047;
        public static final int edit_payload_accept=0x7f050049;
        public static final int edit_payload_clear=0x7f05004a;
        public static final int edit_payload_title=0x7f050048;
        public static final int hello=0x7f050022;
        public static final int help_url=0x7f050044;
        public static final int items_for_sale=0x7f05004b;
        public static final int items_you_own=0x7f05004c;
        public static final int learn_more=0x7f050043;
        public static final int potions=0x7f05004f;
        public static final int recent_transactions=0x7f05004d;
        public static final int restoring_transactions=0x7f050042;
        public static final int ru_pelraro_games_inapptest_test=0x7f050054;
        public static final int select_item=0x7f050046;
        public static final int two_handed_sword=0x7f05004e;
        public static final int welcome=0x7f05003d;
    }
}
