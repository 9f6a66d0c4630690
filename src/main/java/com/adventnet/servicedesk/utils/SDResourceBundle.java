/*
 * Wraps one ApplicationResources bundle, fixed at construction for the request's preferred locale
 * or a given locale, and returns its strings by key.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SDResourceBundle {

    private static final String BASE_NAME = "resources/ApplicationResources";

    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        this(request.getLocale());
    }

    public SDResourceBundle(Locale locale) {
        bundle = ResourceBundle.getBundle(BASE_NAME, locale);
    }

    public String getString(String key) {
        // Throws MissingResourceException for an unknown key instead of returning null.
        return bundle.getString(key);
    }
}
