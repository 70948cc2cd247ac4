package ru.pelvitra.zvezdatv.common;

public final class R {
    private R() {
    }

    public static final class array {
        public static int days_of_week = 2130903040;
        public static int months_of_year_for_date = 2130903043;

        private array() {
        }
    }

    public static final class plurals {
        public static int plurals_1 = 2131755009;
        public static int plurals_days = 2131755010;
        public static int plurals_hours = 2131755011;
        public static int plurals_minutes = 2131755012;

        private plurals() {
        }
    }

    public static final class string {
        public static int check_connection = 2131886146;
        public static int exit = 2131886187;
        public static int no_connection = 2131886374;
        public static int retry = 2131886418;
        public static int settings = 2131886434;

        private string() {
        }
    }

}
