package com.wellaren.helper;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public final class HttpLocale {

    private HttpLocale() {
    }

    /**
     * The Accept-Language value for the device's locale: "de-AT,de;q=0.8", or "de" for a locale
     * without a country.
     */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(locale.getCountry())) return language;
        return language + "-" + locale.getCountry() + "," + language + ";q=0.8";
    }
}
