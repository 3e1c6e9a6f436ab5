/*
 * Checks CommonUtility's helpers with worked inputs. It covers cutting byte arrays into pieces of
 * at most n, turning ASCII and the Define.Keyboard codes into modifier/usage pairs for a US
 * keyboard, cutting strings into 128-character parts, and turning time zone IDs into two-letter
 * region codes. Each helper is also tested on its empty, null or unknown input.
 */
package com.zenvetia.viatalkbt.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvetia.viatalkbt.main.Define;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The rules the sending jobs rest on: packet splitting, the HID table, string splitting and the
 * region code.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilityTest {
    @Test
    public void splitDataCutsConsecutivePiecesOfAtMostN() {
        // Each byte equals its index, so a piece's values reveal where it was cut.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ArrayList<byte[]> pieces = CommonUtility.splitData(data, 19);
        // 45 bytes with n = 19 give pieces of 19, 19 and 7 bytes.
        assertEquals(3, pieces.size());
        assertEquals(19, pieces.get(0).length);
        assertEquals(7, pieces.get(2).length);
        // The second piece starts at index 19, and the last byte, 44, sits at index 6 of the third
        // piece (38 + 6).
        assertEquals(19, pieces.get(1)[0]);
        assertEquals(44, pieces.get(2)[6]);
        // Exactly n bytes give one piece, with no empty piece after it.
        assertEquals(1, CommonUtility.splitData(new byte[19], 19).size());
        // Null yields an empty list rather than an exception.
        assertTrue("a missing packet queues nothing", CommonUtility.splitData(null, 19).isEmpty());
    }

    @Test
    public void hidTableTypesAUsKeyboard() {
        // Each result is {modifier, usage}. Letters count up from usage 4, so 'Z' is 4 + 25 = 29
        // with left shift. Digits run 1 to 9 from 30, with 0 last at 39.
        assertArrayEquals(new byte[]{0, 4}, CommonUtility.convertAsciiToHidCode((byte) 'a'));
        assertArrayEquals(new byte[]{Define.Modifier.KEY_MODIFIER_LSHIFT, 29}, CommonUtility.convertAsciiToHidCode((byte) 'Z'));
        assertArrayEquals(new byte[]{0, 39}, CommonUtility.convertAsciiToHidCode((byte) '0'));
        assertArrayEquals(new byte[]{0, 30}, CommonUtility.convertAsciiToHidCode((byte) '1'));
        // Shifted symbols reuse the key of their unshifted character: '!' shares 30 with '1', and
        // ':' shares 51.
        assertArrayEquals(new byte[]{2, 30}, CommonUtility.convertAsciiToHidCode((byte) '!'));
        assertArrayEquals(new byte[]{0, 44}, CommonUtility.convertAsciiToHidCode((byte) ' '));
        assertArrayEquals(new byte[]{2, 51}, CommonUtility.convertAsciiToHidCode((byte) ':'));
        assertArrayEquals(new byte[]{0, 56}, CommonUtility.convertAsciiToHidCode((byte) '/'));
        assertArrayEquals(new byte[]{0, 55}, CommonUtility.convertAsciiToHidCode((byte) '.'));
        assertArrayEquals(new byte[]{2, 45}, CommonUtility.convertAsciiToHidCode((byte) '_'));
        assertArrayEquals(new byte[]{2, 53}, CommonUtility.convertAsciiToHidCode((byte) '~'));
    }

    @Test
    public void specialCodesAndKeylessBytes() {
        assertArrayEquals(new byte[]{0, 40}, CommonUtility.convertAsciiToHidCode((byte) '\n'));
        assertArrayEquals(new byte[]{0, 40}, CommonUtility.convertAsciiToHidCode(Define.Keyboard.ENTER));
        assertArrayEquals("delete is Backspace", new byte[]{0, 42}, CommonUtility.convertAsciiToHidCode(Define.Keyboard.DELETE));
        assertArrayEquals(new byte[]{0, 41}, CommonUtility.convertAsciiToHidCode(Define.Keyboard.ESC));
        // Unknown codes and bytes with no key, such as 7, give {0, 0}.
        assertArrayEquals(new byte[]{0, 0}, CommonUtility.convertAsciiToHidCode(Define.Keyboard.UNKNOWN));
        assertArrayEquals(new byte[]{0, 0}, CommonUtility.convertAsciiToHidCode((byte) 7));
    }

    @Test
    public void splitStringWith128() {
        StringBuilder sb = new StringBuilder();
        // 300 characters cut at 128 give 128 + 128 + 44.
        for (int i = 0; i < 300; i++)
            sb.append((char) ('a' + i % 26));
        String[] parts = CommonUtility.splitStringWith128(sb.toString(), 128);
        assertEquals(3, parts.length);
        assertEquals(44, parts[2].length());
        assertEquals(sb.toString(), parts[0] + parts[1] + parts[2]);
        // Empty and null input give an empty array, not one empty string.
        assertEquals(0, CommonUtility.splitStringWith128("", 128).length);
        assertEquals(0, CommonUtility.splitStringWith128(null, 128).length);
    }

    @Test
    public void regionCodeOfATimeZone() {
        assertEquals("TW", CommonUtility.convertIDToCode("Asia/Taipei"));
        assertEquals("US", CommonUtility.convertIDToCode("America/New_York"));
        // A zone with no country, and a name that is not a zone, both give an empty string rather
        // than an exception.
        assertEquals("", CommonUtility.convertIDToCode("UTC"));
        assertEquals("", CommonUtility.convertIDToCode("Not/AZone"));
    }
}
