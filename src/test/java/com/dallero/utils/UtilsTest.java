/*
 * Pins two Utils helpers to fixed outputs: sha256 as Base64 text for a short string and for empty
 * input, and toClockTime for 610, which splits as 10 × 60 + 10.
 */
package com.dallero.utils;

import com.dallero.host.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class UtilsTest {
    @Test
    public void sha256IsTheBase64OfTheDigest() {
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", Utils.sha256("abc"));
        assertEquals("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", Utils.sha256(""));
    }

    @Test
    public void clockTimeKeepsWholeMinutes() {
        assertEquals("10:10", Utils.toClockTime(610));
    }
}
