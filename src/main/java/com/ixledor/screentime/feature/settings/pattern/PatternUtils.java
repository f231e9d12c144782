/*
 * Turns a drawn pattern into the string used to store and compare it: a hex SHA-1 of the cells in
 * order.
 */
package com.ixledor.screentime.feature.settings.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class PatternUtils {

    private PatternUtils() {
    }

    /**
     * SHA-1 of the cells' positions (row * 3 + column, one byte each, in drawing order), as
     * lower-case hex.
     */
    public static String patternToSha1String(List<PatternView.Cell> pattern) {
        byte[] positions = new byte[pattern.size()];
        for (int i = 0; i < positions.length; i++) {
            // Row 1, column 2 gives 5, so the diagonal from top left to bottom right becomes the
            // bytes 0, 4, 8.
            positions[i] = (byte) (pattern.get(i).getRow() * 3 + pattern.get(i).getColumn());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(positions)) {
                // %02x keeps the leading zero, so each byte adds two characters and the result is
                // always 40 long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on Java platforms, so this is turned into an unchecked
            // error rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
