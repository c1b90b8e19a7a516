/*
 * Checks that a colour survives toString and parseColor, and that an out-of-range component yields
 * the default colour.
 */
package com.weltelix.utils;

import java.awt.Color;

import org.junit.Test;

import static org.junit.Assert.*;

public class StringUtilsTest {

    @Test
    public void colorTextRoundTripsAndOutOfRangeGivesTheDefault() {
        Color orange = new Color(255, 128, 0);
        assertEquals(orange, StringUtils.parseColor(StringUtils.toString(orange), Color.BLACK));
        // A red component of 300 lies outside 0 to 255, so BLUE comes back.
        assertEquals(Color.BLUE, StringUtils.parseColor("(300, 0, 0)", Color.BLUE));
    }
}
