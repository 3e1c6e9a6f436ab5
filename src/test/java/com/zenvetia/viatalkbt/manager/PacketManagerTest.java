/*
 * Checks PacketManager's builders byte for byte against fixed hex strings for text, language,
 * diagnosis, media, present-mode switch and pointer packets, and checks that a language code it
 * does not know, or null, gives null instead of a packet.
 */
package com.zenvetia.viatalkbt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dongle's packets: header, UTF-16LE data, XOR checksum, length and end marker.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketManagerTest {
    /**
     * Packets are compared as readable hex strings, so a failed assertion shows which byte
     * differs.
     */
    private static String hex(byte[] b) {
        return CommonUtility.getReadableHexValue(b);
    }

    @Test
    public void dataPacketFramesUtf16Text() {
        // "Hi" appears as 48 00 69 00, each character as two bytes with the low byte first, as
        // UTF-16LE gives.
        assertEquals("02 04 01 04 00 48 00 69 00 22 0A 00 FE FE FE FE", hex(PacketManager.createDataPacket("Hi")));
    }

    @Test
    public void languagePacketKnowsItsLanguagesOnly() {
        assertEquals("02 03 00 01 00 06 06 07 00 FE FE FE FE", hex(PacketManager.createLanguagePacket("en-US")));
        assertEquals("Cantonese in simplified script", 34, PacketManager.getLanguageEnum("yue-Hans-CN"));
        assertNull(PacketManager.createLanguagePacket("xx-XX"));
        assertNull(PacketManager.createLanguagePacket(null));
    }

    @Test
    public void commandPackets() {
        assertEquals("02 06 00 00 00 04 06 00 FE FE FE FE", hex(PacketManager.createDiagnosisPacket()));
        assertEquals("02 07 00 01 00 01 05 07 00 FE FE FE FE", hex(PacketManager.createMediaCommandPacket((byte) 1)));
        assertEquals("02 09 00 04 00 00 00 00 00 0F 0A 00 FE FE FE FE", hex(PacketManager.createPresentModeSwitchPacket(0, 0)));
    }

    @Test
    public void pointerPacketIsTwentyBytes() {
        byte[] p = PacketManager.createPresentModePacketV2(0x0102, 0x0304);
        // 0x0102 is written as 02 01 and 0x0304 as 04 03, low byte first, and FF bytes fill the
        // packet out to twenty.
        assertEquals("01 02 08 00 04 00 02 01 04 03 0A 0A 00 FE FE FE FE FF FF FF", hex(p));
    }
}
