/*
 * Converts text both ways. encode walks the text by code points and replaces each supplementary
 * one with its lowercase hex between markers. decode finds marker pairs holding five or six hex
 * digits and restores the character. Both return an empty string for null.
 */
package com.valderix.fro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escapes characters outside the Basic Multilingual Plane (emoji) for chat messages, and turns the
 * escapes back. For example, U+1F600 becomes "[e]1f600[/e]".
 */
public class TextUtil {

    private static final Pattern ESCAPED = Pattern.compile("\\[e\\]([0-9a-fA-F]{5,6})\\[/e\\]");

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                builder.append("[e]").append(Integer.toHexString(codePoint)).append("[/e]");
            } else {
                builder.appendCodePoint(codePoint);
            }
            // Stepping by charCount consumes both halves of a surrogate pair at once, so one emoji
            // yields a single escape.
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    public static String decode(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = ESCAPED.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            int codePoint = Integer.parseInt(matcher.group(1), 16);
            String replacement = Character.isValidCodePoint(codePoint)
                    ? new String(Character.toChars(codePoint)) : matcher.group();
            // quoteReplacement stops "$" or a backslash in the replacement from being read as a
            // group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
