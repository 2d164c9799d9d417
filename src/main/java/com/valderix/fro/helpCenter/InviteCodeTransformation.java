package com.valderix.fro.helpCenter;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the invite code in capitals. Only the display changes: getText still returns what was
 * typed.
 */
public class InviteCodeTransformation extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
