package com.pelvevan.gpuimage;

public final class R {
    public static final class drawable {
        public static final int icf_normal = 2130837843;
        public static final int if_1977 = 2130837844;
        public static final int if_amaro = 2130837845;
        public static final int if_brannan = 2130837846;
        public static final int if_earlybird = 2130837847;
        public static final int if_hefe = 2130837848;
        public static final int if_hudson = 2130837849;
        public static final int if_inkwell = 2130837850;
        public static final int if_lomofi = 2130837851;
        public static final int if_lordkelvin = 2130837852;
        public static final int if_nashville = 2130837853;
        public static final int if_normal = 2130837854;
        public static final int if_rise = 2130837855;
        public static final int if_sierra = 2130837856;
        public static final int if_sutro = 2130837857;
        public static final int if_toaster = 2130837858;
        public static final int if_valencia = 2130837859;
        public static final int if_walden = 2130837860;
        public static final int if_xproii = 2130837861;
        public static final int amaro_map = 2130837593;
        public static final int blackboard_1024 = 2130837620;
        public static final int blowout_1977 = 2130837621;
        public static final int brannan_blowout = 2130837625;
        public static final int brannan_contrast = 2130837626;
        public static final int brannan_luma = 2130837627;
        public static final int brannan_process = 2130837628;
        public static final int brannan_screen = 2130837629;
        public static final int early_bird_curves = 2130837785;
        public static final int earlybird_blowout = 2130837786;
        public static final int earlybird_map = 2130837787;
        public static final int earlybird_overlay_map = 2130837788;
        public static final int edge_burn = 2130837789;
        public static final int hefe_gradient_map = 2130837823;
        public static final int hefe_map = 2130837824;
        public static final int hefe_metal = 2130837825;
        public static final int hefe_soft_light = 2130837826;
        public static final int hudson_background = 2130837827;
        public static final int hudson_map = 2130837828;
        public static final int inkwell_map = 2130837864;
        public static final int kelvin_map = 2130837866;
        public static final int lomo_map = 2130837883;
        public static final int map_1977 = 2130837884;
        public static final int nashville_map = 2130837909;
        public static final int overlay_map = 2130837922;
        public static final int rise_map = 2130837966;
        public static final int sierra_map = 2130838021;
        public static final int sierra_vignette = 2130838022;
        public static final int soft_light = 2130838024;
        public static final int sutro_curves = 2130838026;
        public static final int sutro_edge_burn = 2130838027;
        public static final int sutro_metal = 2130838028;
        public static final int toaster_color_shift = 2130838036;
        public static final int toaster_curves = 2130838037;
        public static final int toaster_metal = 2130838038;
        public static final int toaster_overlay_map_warm = 2130838039;
        public static final int toaster_soft_light = 2130838040;
        public static final int valencia_gradient_map = 2130838047;
        public static final int valencia_map = 2130838048;
        public static final int vignette_map = 2130838052;
        public static final int walden_map = 2130838064;
        public static final int xpro_map = 2130838078;
    }

    public static final class raw {
        public static final int ambiguous = 2131099648;
        public static final int custom_tone_curve= 2131099653;
        public static final int film = 2131099654;
        public static final int fresh = 2131099655;
        public static final int highcold = 2131099656;
        public static final int lightblue = 2131099657;
        public static final int lomo = 2131099658;
        public static final int lovely = 2131099659;
        public static final int morenstrengthened = 2131099660;
        public static final int nostalgic = 2131099661;
        public static final int paleyellow = 2131099662;
        public static final int retro = 2131099663;
        public static final int rixi = 2131099664;
        public static final int stitch = 2131099665;
        public static final int tone_cuver_sample = 2131099666;
        public static final int warm = 2131099667;
        public static final int warmheart = 2131099668;

    }
}
