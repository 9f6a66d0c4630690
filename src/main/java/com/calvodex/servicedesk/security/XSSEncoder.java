/*
 * Escapes text for HTML attribute values: each of the five characters & < > " ' is replaced by its
 * character reference, all other characters pass through, and null returns null. One shared
 * instance is created when the class loads.
 */
package com.calvodex.servicedesk.security;

public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    public String encodeHTMLAttribute(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            encoded.append(switch (c) {
                case '&' -> "&amp;";
                case '<' -> "&lt;";
                case '>' -> "&gt;";
                case '"' -> "&quot;";
                case '\'' -> "&#x27;";
                default -> String.valueOf(c);
            });
        }
        return encoded.toString();
    }
}
