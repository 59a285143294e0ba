package com.belvaren.funtag;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int grass=0x7f020000;
        public static final int iconv3=0x7f020001;
        public static final int map=0x7f020002;
        public static final int myicon=0x7f020003;
    }
    public static final class raw {
        public static final int game=0x7f030000;
        public static final int menu=0x7f030001;
        public static final int snd_atack_fail=0x7f030002;
        public static final int snd_bonus=0x7f030003;
        public static final int snd_btn=0x7f030004;
        public static final int snd_catch=0x7f030005;
        public static final int snd_ferromon=0x7f030006;
        public static final int snd_hypno=0x7f030007;
        public static final int snd_lose=0x7f030008;
        public static final int snd_more_money=0x7f030009;
        public static final int snd_protect=0x7f03000a;
        public static final int snd_sethypno=0x7f03000b;
        public static final int snd_speed=0x7f03000c;
        public static final int snd_spend_money=0x7f03000d;
        public static final int snd_win=0x7f03000e;
    }
    public static final class string {
        public static final int label=0x7f040000;
    }
}
