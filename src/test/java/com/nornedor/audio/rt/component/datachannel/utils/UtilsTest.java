/*
 * Checks that Utils.decode returns an empty string for empty input.
 */
package com.nornedor.audio.rt.component.datachannel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void decodeOfNothingIsEmpty() {
        assertEquals("", Utils.decode(""));
    }
}
