/*
 * Builds an order message for a store server and posts it over HTTP. getEncodeData turns a
 * PPMarketOrder into newline-separated "key:value" lines, with keys from JNISDK_SUPERMARKET, and
 * passes their bytes through the native UrlEasyEncodeEx_Bin encoder. executeCommand writes such
 * bytes as the POST body when the command is Command_Send_Data. Command_Check adds "&cc=1" to the
 * URL and writes no body. Either way, success means the server's reply is exactly "ok:1".
 */
package com.zenvetia.viatalkbt.utility;

import android.util.Log;

import com.zenvetia.supermarket.JNISDK_SUPERMARKET;
import com.zenvetia.viatalkbt.advertisement.PPMarketOrder;
import com.zenvetia.viatalkbt.main.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SuperStoreUtility {
    private static String TAG = "SuperStoreUtility";
    /**
     * Both command codes are mutable statics; Command_Check is never assigned here, so it holds 0,
     * and while they keep these values any other command posts with neither the check flag nor a
     * body.
     */
    public static int Command_Send_Data = 1;
    public static int Command_Check;

    /**
     * Every field is read from the order, and a null getter result becomes the text "null", except
     * getNote(), which must not be null because replaceAll is called on it.
     */
    public static byte[] getEncodeData(PPMarketOrder order) {
        String urlData = "";

        urlData += JNISDK_SUPERMARKET.PP_INFO_CMD + ":" +
                JNISDK_SUPERMARKET.PP_CMD_order + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_ProductName + ":" +
                order.getProductName() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_Price + ":" +
                order.getProductTotalPrice() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_BuyCount + ":" +
                order.getProductCount() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_UserName + ":" +
                order.getCustomerName() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_UserMobile + ":" +
                order.getCustomerPhone() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_Need_UN + ":" +
                order.getIsNeedBusinessNumber() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_UN + ":" +
                order.getBusinessNumber() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_UN_Title + ":" +
                order.getBusinessTitle() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_StoreNo + ":" +
                order.getFamilyStoreNumber() + "\n";

        urlData += JNISDK_SUPERMARKET.PP_INFO_Info + ":" +
                order.getInfo() + "\n";

        // Newlines in the note become a backslash followed by n, so the note stays on one line and
        // cannot break the one-field-per-line layout; e.g. "a\nb" is sent as a, backslash, n, b.
        urlData += JNISDK_SUPERMARKET.PP_INFO_UserMemo + ":" +
                order.getNote().replaceAll("\n", "\\\\n") + "\n";

        log("urlData = " + urlData);
        // getBytes() uses the platform default charset, which is UTF-8 on Android, so a multibyte
        // character adds several bytes.
        byte[] byteDate = urlData.getBytes();

        // Sized from the byte count: an encoded byte takes at most three, so multibyte
        // characters fit too.
        byte[] outBuffer = new byte[byteDate.length*3 + 10];
        log("getEncodeData urlData: " + urlData);
        log("getEncodeData byteDate: " + byteDate);
        int retCode = JNISDK_SUPERMARKET.UrlEasyEncodeEx_Bin(
                byteDate, byteDate.length, outBuffer);
        log("getEncodeData retCode: " + retCode);
        // retCode is taken as the encoded length; zero or a negative value yields null, otherwise
        // only the first retCode bytes of the oversized buffer are copied out.
        if (retCode > 0) {
            byte[] outputBuf = new byte[retCode];
            for (int i=0; i<retCode; i++) {
                outputBuf[i] = outBuffer[i];
            }
            return outputBuf;
        }
        return null;
    }

    /**
     * Returns false on any IOException, on a null or empty body for Command_Send_Data, or on any
     * reply other than "ok:1".
     */
    public static boolean executeCommand(int command, byte[] data) {
        boolean result  = false;
        // Check server url
        String urlString = JNISDK_SUPERMARKET.SERVER_URL_EZ;
        if (Command_Check == command) {
            urlString += "&cc=1";
        }

        log("urlString = " + urlString);
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection)
                    url.openConnection();
            if (null != urlConnection) {
                int contectLenth = 0;
                if (data != null) {
                    contectLenth = data.length;
                    log("executeCommand data.length: " + data.length);
                }

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Content-Length",
                        String.valueOf(contectLenth));
                // A send with an empty body returns false before anything is written;
                // HttpURLConnection connects lazily, so no request goes out then.
                if (command == Command_Send_Data) {
                    if (data == null || data.length == 0) {
                        return false;
                    }
                    DataOutputStream outStream = new DataOutputStream(
                            urlConnection.getOutputStream());
                    outStream.write(data);
                }

                // getResponseCode sends the request; the status is only logged, and an error
                // status makes getInputStream throw IOException, which ends in false.
                int statusCode = urlConnection.getResponseCode();
                log("status = " + statusCode);
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(), "UTF8"));
                String getReceiveData = "";
                String temp = null;
                // readLine drops line endings and the lines are joined with nothing between them,
                // so "ok:1" followed by a newline still matches.
                while (null != ((temp = br.readLine()))) {
                    getReceiveData += temp;
                }
                br.close();

                log("getReceiveData = " + getReceiveData);
                if (getReceiveData.equals("ok:1")) {
                    result = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void log(String message) {
        if (!Global.mIsCNVersion) {
            Log.d(TAG, message);
        }
    }
}
