package ru.ok.tracer.lite;

public final class R {

    private R() { }

    public static final class raw {
        private raw() { }

        public static int rootca_ssl_rsa2022 = 2131623940;
        public static int ru_ok_tracer_keep = 2131623941;
    }
}
