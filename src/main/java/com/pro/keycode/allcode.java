package com.pro.keycode;

/**
 * Banner and interstitial AdMob unit IDs are fixed strings, never null.
 */
public class allcode {

    public static String getadmobkey()
    {

        String startmob="";

        startmob="YOUR_ADMOB_BANNER_AD_UNIT_ID";

        return startmob;
    }

    public static   String getadmobinterstitialkey(){


        String  startad="";

        startad="YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

        return startad;
    }
}
