package com.fenvara.live360.util;

import java.util.Locale;

public class FeatureGate {
    /**
     * The China edition is chosen by the default locale's country.
     */
    public static boolean isChinaEdition() {
        return "CN".equals(Locale.getDefault().getCountry());
    }
}
