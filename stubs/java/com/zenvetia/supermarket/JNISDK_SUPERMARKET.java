/*
 * Stand-in for the maker's order-service SDK (com.zenvetia.supermarket), which cannot be had
 * here. See the README, "Stand-ins". It holds the keys that SuperStoreUtility writes as
 * "key:value" lines, the form-body encoder, and the order server's address, read from the
 * system property "supermarket.server.url" (an address on this machine; stubs/server/.../OrderServer.java serves it).
 */
package com.zenvetia.supermarket;

public class JNISDK_SUPERMARKET {
    public static final String PP_INFO_CMD = "CMD";
    public static final String PP_CMD_order = "order";
    public static final String PP_INFO_ProductName = "ProductName";
    public static final String PP_INFO_Price = "Price";
    public static final String PP_INFO_BuyCount = "BuyCount";
    public static final String PP_INFO_UserName = "UserName";
    public static final String PP_INFO_UserMobile = "UserMobile";
    public static final String PP_INFO_Need_UN = "NeedUN";
    public static final String PP_INFO_UN = "UN";
    public static final String PP_INFO_UN_Title = "UNTitle";
    public static final String PP_INFO_StoreNo = "StoreNo";
    public static final String PP_INFO_Info = "Info";
    public static final String PP_INFO_UserMemo = "UserMemo";

    public static String SERVER_URL_EZ =
            System.getProperty("supermarket.server.url", "http://localhost:18080/order?app=viatalkbt");

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Form-encodes the first len bytes of in into out ("a b:c" gives "a+b%3Ac") and returns how
     * many bytes it wrote, or -1 when they do not fit in out.
     */
    public static int UrlEasyEncodeEx_Bin(byte[] in, int len, byte[] out) {
        int n = 0;
        for (int i = 0; i < len; i++) {
            int b = in[i] & 0xFF;
            boolean plain = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*';
            int need = plain || b == ' ' ? 1 : 3;
            if (n + need > out.length)
                return -1;
            if (plain) {
                out[n++] = (byte) b;
            } else if (b == ' ') {
                out[n++] = '+';
            } else {
                out[n++] = '%';
                out[n++] = (byte) HEX.charAt(b >> 4);
                out[n++] = (byte) HEX.charAt(b & 0xF);
            }
        }
        return n;
    }
}
