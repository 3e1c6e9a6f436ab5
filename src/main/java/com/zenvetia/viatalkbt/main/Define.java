/*
 * Groups the app's shared constants in nested classes. They cover Bluetooth LE service and
 * characteristic UUIDs, bit masks for keyboard modifiers and mouse buttons, special key bytes,
 * message codes, fragment and dialog indexes, protocol category, encoding, language and media
 * codes, preference key names, and three-byte key sequences for presentation tools. Nothing here
 * is computed at run time. The BriefFunction sequences reuse the Modifier bit values in their
 * first byte, so the two classes must stay in step.
 */
package com.zenvetia.viatalkbt.main;

import java.util.UUID;

public class Define {
    public final static int MAX_OF_SEARCH_TIME = 10000;
    public static class Eula {
        // Android's asset path for showing file
        public static final String ASSET_EULA_ENG = "EULA_ENG";
        public static final String ASSET_EULA_CHS = "EULA_CHS";
        public static final String ASSET_EULA_CHT = "EULA_CHT";
        public static final String ASSET_EULA_JAP = "EULA_JAP";
    }

    public static class BLE {
        public static final String BLE_DONGLE_NAME = "ViaTalk BT";

        /**
         * All five UUIDs are built on the Bluetooth base UUID with a 16-bit short value: 0xA000
         * for the service and 0xA001 to 0xA004 for the characteristics. They differ only in the
         * first group, so a new characteristic would take the next short value in that group.
         */
        public final static UUID UUID_SERVICE =
                UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
        public final static UUID UUID_KB_CHAR =
                UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
        public final static UUID UUID_MS_CHAR =
                UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
        public final static UUID UUID_CC_CHAR =
                UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");
        public final static UUID UUID_AU_CHAR =
                UUID.fromString("0000a004-0000-1000-8000-00805f9b34fb");

        public final static int BLE_BUFFER_SIZE = 19;

        /**
         * Four distinct modes numbered 0 to 3 with no gaps, so a mode value can index a
         * four-element array directly.
         */
        public static class Mode {
            public final static int MODE_KEYBOARD = 0;
            public final static int MODE_MOUSE = 1;
            public final static int MODE_CC = 2;
            public final static int MODE_AU = 3;
        }
    }

    /**
     * Each modifier owns exactly one bit of a byte, so several held keys are combined by OR-ing
     * them. For example, LCTRL | LSHIFT gives 0x03, and all eight together give 0xFF.
     */
    public static class Modifier {
        public static final byte KEY_MODIFIER_LCTRL = 0x01;
        public static final byte KEY_MODIFIER_LSHIFT = 0x02;
        public static final byte KEY_MODIFIER_LALT = 0x04;
        public static final byte KEY_MODIFIER_LGUI = 0x08;
        public static final byte KEY_MODIFIER_RCTRL = 0x10;
        public static final byte KEY_MODIFIER_RSHIFT = 0x20;
        public static final byte KEY_MODIFIER_RALT = 0x40;
        /**
         * 0x80 is above Java's signed byte maximum of 127, so the cast is required, and the stored
         * value is -128.
         */
        public static final byte KEY_MODIFIER_RGUI = (byte)0x80;
    }

    public static class Mouse {
        /**
         * Button bits combine the same way as modifiers: left and right pressed together give
         * 0x03.
         */
        public static final byte MOUSE_LEFT_BUTTON = 0x01;
        public static final byte MOUSE_RIGHT_BUTTON = 0x02;
        public static final byte MOUSE_MIDDLE_BUTTON = 0x04;
    }

    public static class Keyboard {
        /**
         * These codes sit at the top of the byte range, so as signed Java bytes they read as
         * negatives: 0xFE is -2, 0xFF is -1, 0xFD is -3, 0xFC is -4 and 0x81 is -127. Comparing a
         * byte against the int literal 0xFE is never true, so compare against these constants
         * instead.
         */
        public static final byte PLAY = (byte) 0xFE;
        public static final byte DELETE = (byte) 0xFF;
        public static final byte ESC = (byte) 0xFD;
        public static final byte ENTER = (byte) 0xFC;
        public static final byte UNKNOWN = (byte) 0x81;

        public static class Mode {
            public final static int INSTANT = 0;
            public final static int SENTENCE = 1;
        }
    }

    public static class Message {
        /**
         * Distinct codes from 1 to 5, so each message can be told apart by its value alone; a new
         * message needs a value outside this set.
         */
        public final static int MSG_SHOW_PICK_IME = 1;
        public final static int MSG_TIME_SET = 2;
        public final static int MSG_UPDATE_LIST = 3;
        public final static int MSG_UPDATE_CONNECTION = 4;
        public final static int MSG_AUTH_RESULT = 5;
    }

    public static class Fragment {
        public final static int MainFragment = 0;
        public final static int KeyboardFragment = 1;
        public final static int BaiduFragment = 0;
        public final static int MouseFragment = 2;
        public final static int BriefFragment = 3;
    }


    /**
     * The class is declared without static, yet its fields are compile-time constants, so they are
     * read as Define.Dialog.App_About without any Define instance.
     */
    public class Dialog {
        public final static int App_About = 0;
        public final static int App_Exit = 1;
        public final static int PP_Market_Product_Count = 2;
        public final static int PP_Market_Customer_Name_Empty = 3;
        public final static int PP_Market_Customer_Phone_Format_Error = 4;
        public final static int PP_Market_Business_Number_Format_Error = 5;
        public final static int PP_Market_Business_Title_Empty = 6;
        public final static int PP_Market_Family_Store_Number_Empty = 7;
        public final static int PP_Market_Is_Need_Business = 8;
        public final static int PP_Market_Send_Order_fail = 9;
        public final static int PP_Scan_BLE = 10;
        public final static int No_Ble = 11;
        public final static int Pick_Ime = 13;
        public final static int Warning_Recording = 14;
        public final static int Warning_Text_Not_empty = 15;
    }

    public static class Protocol {
        public final static byte VERSION = 0x02;

        public static class Category {
            /**
             * Category codes take the distinct values 0x01 to 0x09, though they are declared out
             * of numeric order. A new category must use a value outside that set, or two
             * categories would match the same byte.
             */
            public final static byte LanguageCommand = 0x03;
            public final static byte TextData = 0x04;
            public final static byte MediaCommand = 0x07;

            public final static byte PresentMode = 0x08;
            public final static byte PresentModeSwitch = 0x09;

            public final static byte Debug = 0x05;
            public final static byte ApplicationInfo = 0x01;
            public final static byte DeviceInfo = 0x02;

            public final static byte ConnectTest = 0x06;
        }

        public static class EncodingType {
            public final static byte Unicode = 0x01;
            public final static byte UTF_8 = 0x02;
            public final static byte UTF_16 = 0x03;
        }

        public static class Language {
            /**
             * Language codes run without gaps from 0x00 to 0x26, so every one fits in a single
             * unsigned byte even though the fields are int. Chinese_TW is listed before Chinese_CN
             * but holds the higher value, 0x21 against 0x20.
             */
            public final static int Afrikaans = 0x00;
            public final static int Indonesian = 0x01;
            public final static int Malay = 0x02;
            public final static int Catalan = 0x03;
            public final static int Czech = 0x04;
            public final static int German = 0x05;
            public final static int English = 0x06;
            public final static int Spanish = 0x07;
            public final static int Basque = 0x08;
            public final static int Filipino = 0x09;
            public final static int French = 0x0A;
            public final static int Galician = 0x0B;
            public final static int Croatian = 0x0C;
            public final static int Zulu = 0x0D;
            public final static int Icelandic = 0x0E;
            public final static int Italian = 0x0F;
            public final static int Hungarian = 0x10;
            public final static int Dutch = 0x11;
            public final static int Norwegian = 0x12;
            public final static int Polish = 0x13;
            public final static int Portuguese = 0x14;
            public final static int Romanian = 0x15;
            public final static int Slovak = 0x16;
            public final static int Vietnamese = 0x17;
            public final static int Turkish = 0x18;
            public final static int Bulgarian = 0x19;
            public final static int Russian = 0x1A;
            public final static int Serbian = 0x1B;
            public final static int Ukrainian = 0x1C;
            public final static int Hebrew = 0x1D;
            public final static int Arabic = 0x1E;
            public final static int Korean = 0x1F;
            public final static int Chinese_TW = 0x21;      //繁體中文
            public final static int Chinese_CN = 0x20;      //簡體中文
            public final static int Chinese_HK = 0x22;
            public final static int Japanese = 0x23;
            public final static int Lao_Alphabet = 0x24;
            public final static int Swedish = 0x25;
            public final static int Finnish = 0x26;
        }

        public static class MediaCommand {
            public final static byte Undo = 0x01;
            public final static byte PlaySlideShow = 0x02;
            public final static byte ExitSlideShow = 0x03;
        }
    }

    public static class SaveInstancePref {
        /**
         * Each key's value spells its own name. The fields are static but not final, so their
         * values are whatever was last assigned.
         */
        public static String CURRENT_FRAGMENT_ID = "CURRENT_FRAGMENT_ID";
        public static String DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE";
        public static String SHOW_POPUP_MENU = "SHOW_POPUP_MENU";
        public static String TIP_SHOW = "TIP_SHOW";
        public static String TIP_SHOW_INDEX = "TIP_SHOW_INDEX";
        public static String WHICH_SPEECH_ENGINE = "WHICH_SPEECH_ENGINE";
        public static String TEXT_TO_BE_SEND = "TEXT_TO_BE_SEND";
        public static String PHONE_SUPPORT_LANGUAGE = "PHONE_SUPPORT_LANGUAGE";
        public static String DIRECTORY_PATH = "DIRECTORY_PATH";
    }

    public class BriefTools {
        /**
         * Also declared without static, like Dialog. The five tools are numbered 0 to 4, in the
         * same order as the nested classes of BriefFunction below.
         */
        public final static int POWERPOINT_WIN = 0;
        public final static int POWERPOINT_MAC = 1;
        public final static int GOOGLE_PRESENTATION = 2;
        public final static int PDF_ADOBE_READER = 3;
        public final static int KEYNOTE = 4;
    }

    /**
     * Each sequence is three bytes: the first is a Modifier bit mask, the second is the key, and
     * the last is 0 in every entry. QUIT, NEXT and PREV are identical for all five tools; only
     * START and BLACK differ, and GooglePresentation and AdobeReader define no BLACK.
     */
    public static class BriefFunction {
        public static class PowerPointWin {
            /**
             * A first byte of 0 means no modifier is held, so this START sends the key alone.
             */
            final public static byte[] START = {0, 62, 0};
            final public static byte[] QUIT = {0, 41, 0};
            final public static byte[] BLACK = {0, 5, 0};
            final public static byte[] NEXT = {0, 79, 0};
            final public static byte[] PREV = {0, 80, 0};
        }

        public static class PowerPointMac {
            /**
             * 8 is KEY_MODIFIER_LGUI, the bit the comment calls command.
             */
            final public static byte[] START = {8, 40, 0}; //command+return
            final public static byte[] QUIT = {0, 41, 0};
            /**
             * 2 is KEY_MODIFIER_LSHIFT.
             */
            final public static byte[] BLACK = {2, 5, 0}; // shift+b
            final public static byte[] NEXT = {0, 79, 0};
            final public static byte[] PREV = {0, 80, 0};
        }

        public static class GooglePresentation {
            /**
             * 1 is KEY_MODIFIER_LCTRL.
             */
            final public static byte[] START = {1, 62, 0}; // control+F5
            final public static byte[] QUIT = {0, 41, 0};
            final public static byte[] NEXT = {0, 79, 0};
            final public static byte[] PREV = {0, 80, 0};
        }

        public static class AdobeReader {
            final public static byte[] START = {1, 15, 0}; // control+L
            final public static byte[] QUIT = {0, 41, 0};
            final public static byte[] NEXT = {0, 79, 0};
            final public static byte[] PREV = {0, 80, 0};
        }

        public static class Keynote {
            /**
             * 12 is LGUI (0x08) OR LALT (0x04), the command and option bits together.
             */
            final public static byte[] START = {12, 19, 0}; // command+option+p
            final public static byte[] QUIT = {0, 41, 0};
            final public static byte[] NEXT = {0, 79, 0};
            final public static byte[] PREV = {0, 80, 0};
            final public static byte[] BLACK = {2, 5, 0}; // shift+b
        }
    }

}
