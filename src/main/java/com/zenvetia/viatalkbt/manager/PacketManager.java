package com.zenvetia.viatalkbt.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * PacketManager is only for creating all kinds of packets which the transfer protocol defines.
 *
 */
public class PacketManager {
    /**
     * Debug Tag
     */
    private static final String TAG = "PacketManager";

    /**
     * Create data packet
     *
     * @param data data to pack
     * @return data packet
     */
    public static byte [] createDataPacket(String data){
        // UTF-16LE gives two bytes per UTF-16 code unit with no byte-order mark, so "Hi" becomes
        // the 4 bytes 48 00 69 00 and the header length field reads 04 00.
        byte [] data_array = data.getBytes(Charset.forName("UTF-16LE"));
        // Every framed packet is a 5-byte header (0x02, type, sub type, length low, length high),
        // then the data, then a 7-byte tail from getTransferTailer.
        byte [] header = getTransferHeader(Define.Protocol.Category.TextData, Define.Protocol.EncodingType.Unicode, data_array.length);
        byte [] tail = getTransferTailer(header, data_array);
        // The order header, data, tail is the wire order. For "Hi" the packet is 16 bytes: 02 04
        // 01 04 00, 48 00 69 00, checksum, 0A 00, FE FE FE FE.
        byte [] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data_array), tail);
        log("createDataPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    /**
     * Create diagnosis packet
     *
     * @return diagnosis packet
     */
    public static byte [] createDiagnosisPacket(){
        // The header declares a zero-length data part.
        byte[] header = new byte[]{ 0x02, 0x06, 0x00, 0x00, 0x00};
        // The checksum 0x04 is 02 ^ 06 over the header. The total length 0x06 is 5 header bytes +
        // 0 data bytes + 1 checksum byte.
        byte[] tail = new byte[]{ 0x04, 0x06, 0x00, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};

        return CommonUtility.concatByteArray(header, tail);
    }

    /**
     * Create language packet
     *
     * @param speechLang speech language locale string
     * @return language packet
     */
    public static byte [] createLanguagePacket(String speechLang){
        byte soc_language_value = (byte) getLanguageEnum(speechLang);
        // getLanguageEnum returns -1 for null or unmatched input, and -1 survives the byte cast.
        // Callers must handle the null that comes back here. Valid ids run 0..38, so they fit in
        // one byte without changing sign.
        if(soc_language_value == -1){
            return null;
        }

        // The length field is 1 because the data is exactly the one language byte.
        byte[] header = new byte[]{0x02, 0x03, 0x00, 0x01, 0x00};
        byte[] data = new byte[]{ soc_language_value };
        // XOR of the header bytes is 0x00
        byte checksum =(byte)(data[0] ^ 0x00);
        // The total length 0x07 is 5 header + 1 data + 1 checksum. If the header changes, the
        // checksum constant above must change with it.
        byte[] tail = new byte[]{ checksum, 0x07, 0x00, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};

        return CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data), tail);
    }

    /**
     * Create application verson information packet
     *
     * @param context will use to get version name
     * @return application verson information packet
     */
    public static byte [] createAppInfoPacket(final Context context) {
        // The version name is sent as UTF-16LE text. Its byte length, not its character count,
        // goes into the header.
        String vaiatalkbt_app_version = CommonUtility.getVersionName(context);
        byte[] data_array = vaiatalkbt_app_version.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.ApplicationInfo, Define.Protocol.EncodingType.Unicode, data_array.length);
        byte[] tail = getTransferTailer(header, data_array);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data_array), tail);
        log("createAppInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    /**
     * Create device info with data format:
     *
     * <model > android build version > Android
     *
     * @return device information data packet
     */
    public static byte [] createDeviceInfoPacket() {
        // Fields are separated by ';'. Model and release come from the device, so the packet
        // length varies from phone to phone.
        String deviceInfo = Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + "Android";
        byte[] data_array = deviceInfo.getBytes(Charset.forName("UTF-16LE"));
        byte[] header = getTransferHeader(Define.Protocol.Category.DeviceInfo, Define.Protocol.EncodingType.Unicode, data_array.length);
        byte[] tail = getTransferTailer(header, data_array);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data_array), tail);

        log("createDeviceInfoPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    /**
     * Create present mode packet
     *
     * @param current_player current player mode index
     * @param total_player total player number
     * @return present mode packet
     */
    public static byte [] createPresentModePacket(int current_player, int total_player){
        // The data length is fixed at 4: two 16-bit little-endian values, current then total.
        // Values above 0xFFFF are truncated by the short casts below.
        byte[] header = getTransferHeader(Define.Protocol.Category.PresentMode, (byte) 0x00, 4);
        byte[] data_array = CommonUtility.concatByteArray(shortToByteArray((short)current_player), shortToByteArray((short)total_player));
        byte[] tail = getTransferTailer(header, data_array);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data_array), tail);

        log("createPresentModePacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    /**
     * Create present mode packet new version 20 bytes
     *
     * @param current_player current player mode index
     * @param total_player total player number
     * @return present mode packet
     */
    public static byte [] createPresentModePacketV2(int current_player, int total_player){
        // The frame is always 20 bytes. Byte 0 is 0x01, bytes 1..16 hold the 16-byte packet, and
        // bytes 17..19 keep the 0xFF fill.
        byte[] packet = new byte[20];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = (byte) 0x01;

        byte[] tmp = new byte[16];
        //Original data packet.
        tmp[0] = (byte) 0x02;
        tmp[1] = (byte) 0x08;
        tmp[2] = (byte) 0x00;
        tmp[3] = (byte) 0x04;
        tmp[4] = (byte) 0x00;
        // The bytes are written little-endian to match shortToByteArray, so the device reads the
        // same layout as createPresentModePacket. For current 1 and total 3 the data is 01 00 03
        // 00.
        tmp[5] = (byte) (current_player & 0xFF);
        tmp[6] = (byte) ((current_player >> 8) & 0xFF);
        tmp[7] = (byte) (total_player & 0xFF);
        tmp[8] = (byte) ((total_player >> 8) & 0xFF);
        // This covers header bytes 02 ^ 08 ^ 04 = 0x0E plus the four data bytes; the zero header
        // bytes are left out because they do not change an XOR. For current 1 and total 3 the
        // checksum is 0x0E ^ 01 ^ 03 = 0x0C.
        tmp[9] = (byte) (tmp[5] ^ tmp[6] ^ tmp[7] ^ tmp[8] ^ tmp[0] ^ tmp[1] ^ tmp[3] ^ 0x00 ^ 0x00); //Checksum field.
        // The total length 0x0A is 5 header + 4 data + 1 checksum, the same value
        // getTransferTailer would compute.
        tmp[10] = (byte) 0x0A;
        tmp[11] = (byte) 0x00;
        tmp[12] = (byte) 0xFE;
        tmp[13] = (byte) 0xFE;
        tmp[14] = (byte) 0xFE;
        tmp[15] = (byte) 0xFE;

        System.arraycopy(tmp, 0, packet, 1, tmp.length);

        return packet;
    }

    /**
     * Create present mode switch packet
     *
     * @param current_player current player mode index
     * @param total_player total player number
     * @return present mode switch packet
     */
    public static byte [] createPresentModeSwitchPacket(int current_player, int total_player){
        // This has the same layout as the present mode packet but uses type 0x09. The hard-coded 4
        // must match the size of data_array.
        byte[] header = getTransferHeader(Define.Protocol.Category.PresentModeSwitch, (byte) 0x00, 4);
        byte[] data_array = CommonUtility.concatByteArray(shortToByteArray((short)current_player), shortToByteArray((short)total_player));
        byte[] tail = getTransferTailer(header, data_array);
        byte[] packet = CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data_array), tail);

        log("createPresentModeSwitchPacket packet = " + CommonUtility.getReadableHexValue(packet));

        return packet;
    }

    /**
     * Create media control key
     *
     * @param commandId media command byte
     * @return The media control key packet
     */
    public static byte [] createMediaCommandPacket(byte commandId) {
        // The command is always one data byte, so the length field is 1 and the checksum can be
        // precomputed from the header.
        byte[] header = new byte[] { 0x02, 0x07, 0x00, 0x01, 0x00};
        byte[] data = new byte[]{ commandId };
        // XOR of the header bytes is 0x04
        byte checksum =(byte)(data[0] ^ 0x04);
        // The total length 0x07 is 5 header + 1 data + 1 checksum.
        byte[] tail = new byte[]{ checksum, 0x07, 0x00, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};

        return CommonUtility.concatByteArray(CommonUtility.concatByteArray(header, data), tail);
    }

    /**
     * Get transfer header byte array value.
     *
     * @param type packet type
     * @param sub_type packet sub type
     * @param data_length length of the data part
     * @return packet header
     */
    public static byte[] getTransferHeader(byte type, byte sub_type, int data_length){
        byte [] resultHeader = new byte[]{Define.Protocol.VERSION, type, sub_type};
        // A length above 32767 wraps when cast to short, but both bytes still carry the low 16
        // bits. Data longer than 65535 bytes cannot be described by this field.
        resultHeader = CommonUtility.concatByteArray(resultHeader, shortToByteArray((short) data_length));

        return resultHeader;
    }

    /**
     * Calculate the header and data array bitwise XOR
     *
     * @param packetHeader : packet header byte array
     * @param dataArray : dataArray byte array
     * @return packet tail with checksum, total length and end marker
     */
    public static byte[] getTransferTailer(byte[] packetHeader, byte[] dataArray){
        // XOR does not depend on order, so hashing the data before the header gives the same
        // checksum. The 0xFE marker bytes and the length bytes are not part of the checksum.
        byte checksum = 0x00;
        // data
        for (byte item : dataArray) {
            checksum ^= item;
        }

        // Header
        for (byte item : packetHeader) {
            checksum ^= item;
        }

        // Total length = Header + Data + checksum
        int len = packetHeader.length + dataArray.length + 1;
        byte [] len_array = shortToByteArray((short)len);
        log("check sum array = " + CommonUtility.getReadableHexValue(dataArray) + CommonUtility.getReadableHexValue(packetHeader));
        log("check sum value = " + CommonUtility.toHexString(new byte[] {checksum}));

        // The layout is checksum, length low, length high, then the four-byte 0xFE end marker. The
        // result is always 7 bytes.
        return new byte[] {checksum, len_array[0], len_array[1], (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};
    }

    /**
     * brief A function to find what language locale string matched.
     * param [in] The speech language locale string
     * @return The value of the SocLanguage.
     */
    public static int getLanguageEnum(String speech_recognize_lang_str) {
        // A null input returns -1, the same value as an unmatched string.
        if(speech_recognize_lang_str == null){
            return -1;
        }
        int soc_language_id = -1;
        // The branches are tested in order with contains, so the first match wins. Adding or
        // moving a branch can change which id an existing locale string gets.
        if (speech_recognize_lang_str.contains("af-")){
            soc_language_id = Define.Protocol.Language.Afrikaans;  //af-ZA, Afrikaans
        } else if (speech_recognize_lang_str.contains("id-")) {
            soc_language_id = Define.Protocol.Language.Indonesian;  //id-ID, Bahasa-Indonesia
        } else if (speech_recognize_lang_str.contains("ms-")) {
            soc_language_id = Define.Protocol.Language.Malay;  //ms-MY, Bahasa-Melayu
        } else if (speech_recognize_lang_str.contains("ca-")) {
            soc_language_id = Define.Protocol.Language.Catalan;  //ca-ES, Catala
        } else if (speech_recognize_lang_str.contains("cs-")) {
            soc_language_id = Define.Protocol.Language.Czech;  //cs-CZ, Cestina
        } else if (speech_recognize_lang_str.contains("de-")) {
            soc_language_id = Define.Protocol.Language.German;  //de-DE, Deutsch
        } else if (speech_recognize_lang_str.contains("en-")) {
            soc_language_id = Define.Protocol.Language.English;  //en-US, English-America
        } else if (speech_recognize_lang_str.contains("es-")) {
            soc_language_id = Define.Protocol.Language.Spanish;  //es-ES, Espanol-Espana
        } else if (speech_recognize_lang_str.contains("eu-")) {
            soc_language_id = Define.Protocol.Language.Basque;  //eu-ES, Euskara
        } else if (speech_recognize_lang_str.contains("fil-")) {
            soc_language_id = Define.Protocol.Language.Filipino;  //fil-PH, Filipino
        } else if (speech_recognize_lang_str.contains("fr-")) {
            soc_language_id = Define.Protocol.Language.French; //fr-FR, Francais
        } else if (speech_recognize_lang_str.contains("gl-")) {
            soc_language_id = Define.Protocol.Language.Galician; //gl-ES, Galego
        } else if (speech_recognize_lang_str.contains("hr-")) {
            soc_language_id = Define.Protocol.Language.Croatian; //hr-HR, Hrvatski
        } else if (speech_recognize_lang_str.contains("zu-")) {
            soc_language_id = Define.Protocol.Language.Zulu; //zu-ZA, isiZulu
        } else if (speech_recognize_lang_str.contains("is-")) {
            soc_language_id = Define.Protocol.Language.Icelandic; //is-IS, Islenska
        } else if (speech_recognize_lang_str.contains("it-")) {
            soc_language_id = Define.Protocol.Language.Italian; //it-IT, Italiano-Italia
        } else if (speech_recognize_lang_str.contains("hu-")) {
            soc_language_id = Define.Protocol.Language.Hungarian; //hu-HU, Magyar
        } else if (speech_recognize_lang_str.contains("nl-")) {
            soc_language_id = Define.Protocol.Language.Dutch; //nl-NL, Nederlands-Nederland
        } else if (speech_recognize_lang_str.contains("nb-")) {
            soc_language_id = Define.Protocol.Language.Norwegian; //nb-NO, Norsk-Bokmal
        } else if (speech_recognize_lang_str.contains("pl-")) {
            soc_language_id = Define.Protocol.Language.Polish; //pl-PL, Polski
        } else if (speech_recognize_lang_str.contains("pt-")) {
            soc_language_id = Define.Protocol.Language.Portuguese;  //pt-PT, Portugues-Portugal
        } else if (speech_recognize_lang_str.contains("ro-")) {
            soc_language_id = Define.Protocol.Language.Romanian;  //ro-RO, Romana
        } else if (speech_recognize_lang_str.contains("sk-")) {
            soc_language_id = Define.Protocol.Language.Slovak;  //sk-SK, Slovencina
        } else if (speech_recognize_lang_str.contains("fi-")) {
            // The ids are not in branch order: Finnish and Swedish have the last two, and each id
            // must stay tied to its locale.
            soc_language_id = Define.Protocol.Language.Finnish;  //fi-FI, Suomi
        } else if (speech_recognize_lang_str.contains("sv-")) {
            soc_language_id = Define.Protocol.Language.Swedish;  //sv-SE, Svenska
        }else if (speech_recognize_lang_str.contains("vi-")) {
            soc_language_id = Define.Protocol.Language.Vietnamese;  //vi-VN, Tieng-Viet
        } else if (speech_recognize_lang_str.contains("tr-")) {
            soc_language_id = Define.Protocol.Language.Turkish;  //tr-TR, Turkce
        } else if (speech_recognize_lang_str.contains("bg-")) {
            soc_language_id = Define.Protocol.Language.Bulgarian;  //bg-BG, Bulgarian
        } else if (speech_recognize_lang_str.contains("ru-")) {
            soc_language_id = Define.Protocol.Language.Russian;  //ru-RU, Russian
        } else if (speech_recognize_lang_str.contains("sr-")) {
            soc_language_id = Define.Protocol.Language.Serbian;  //sr-RS, Serbian
        } else if (speech_recognize_lang_str.contains("uk-")) {
            soc_language_id = Define.Protocol.Language.Ukrainian;  //uk-UA, Ukrainian
        } else if (speech_recognize_lang_str.contains("he-")) {
            soc_language_id = Define.Protocol.Language.Hebrew;  //he-IL, Hebrew
        } else if (speech_recognize_lang_str.contains("ar-")) {
            soc_language_id = Define.Protocol.Language.Arabic;  //ar-SA, Arabic
        } else if (speech_recognize_lang_str.contains("ko-")) {
            soc_language_id = Define.Protocol.Language.Korean;  //ko-KR, Korean
        } else if ((speech_recognize_lang_str.contains("-CN") && !speech_recognize_lang_str.contains("yue-Hans-CN"))
                || speech_recognize_lang_str.contains("cmn-Hans-HK")) {
            soc_language_id = Define.Protocol.Language.Chinese_CN;  //zh-CN
        } else if (speech_recognize_lang_str.contains("-HK") || speech_recognize_lang_str.contains("yue-Hans-CN")) {
            soc_language_id = Define.Protocol.Language.Chinese_HK;  //zh-HK
        } else if (speech_recognize_lang_str.contains("-TW")) {
            soc_language_id = Define.Protocol.Language.Chinese_TW;  //zh-TW
        } else if (speech_recognize_lang_str.contains("ja-")) {
            soc_language_id = Define.Protocol.Language.Japanese;  //ja-JP, Japanese
        } else if (speech_recognize_lang_str.contains("la")) {
            soc_language_id = Define.Protocol.Language.Lao_Alphabet;
        }

        // The result is -1 when nothing matched, otherwise 0..38.
        return soc_language_id;
    }

    /**
     * Convert short value to byte array.
     *
     * @param num value to convert
     * @return two bytes, low byte first
     */
    private static byte[] shortToByteArray(short num){
        byte[] data = new byte[2];
        // The low byte comes first. For 0x0102 the result is 02 01.
        data[0] = (byte) (num & 0xFF);
        data[1] = (byte) ((num >> 8) & 0xFF);

        return data;
    }

    /**
     * For debug
     *
     * @param msg message to log
     */
    private static void log(String msg){
        // Nothing is logged when the CN build flag is set. Packets are still built the same way.
        if(!Global.mIsCNVersion) {
            Log.d(TAG, msg);
        }
    }
}
