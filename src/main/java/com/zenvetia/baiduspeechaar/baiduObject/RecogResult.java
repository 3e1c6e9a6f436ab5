/*
 * parseJson is the only place the fields are set; the getters and type checks only read them. A
 * reply without result_type matches none of the three type checks.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply of the speech SDK, parsed from the JSON of its asr.partial or asr.finish event:
 * the recognised candidates, the result type, and the error, sub-error and description.
 */
public class RecogResult {
    private static final String RESULT_TYPE_PARTIAL = "partial_result";
    private static final String RESULT_TYPE_FINAL = "final_result";
    private static final String RESULT_TYPE_NLU = "nlu_result";

    private String mOrigalJson;
    private String[] mResultsRecognition;
    private String mResultType;
    private String mDesc;
    /**
     * Stays -1 only when parsing fails; a parsed reply with no error key gets 0.
     */
    private int mError = -1;
    /**
     * Stays -1 when the reply is not JSON at all.
     */
    private int mSubError = -1;

    /**
     * A reply that is not JSON gives a result with error -1 and no candidates.
     */
    public static RecogResult parseJson(String jsonStr) {
        RecogResult result = new RecogResult();
        result.mOrigalJson = jsonStr;
        try {
            JSONObject json = new JSONObject(jsonStr);
            result.mError = json.optInt("error", 0);
            result.mSubError = json.optInt("sub_error", 0);
            result.mDesc = json.optString("desc", null);
            result.mResultType = json.optString("result_type", null);
            JSONArray arr = json.optJSONArray("results_recognition");
            if (arr != null) {
                // Left null when results_recognition is absent, so callers get null rather than an
                // empty array. For example ["a","b"] gives two candidates.
                result.mResultsRecognition = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++)
                    result.mResultsRecognition[i] = arr.getString(i);
            }
        } catch (JSONException | NullPointerException e) {
            // Fields already set before the failure keep their values; only the error code is
            // forced to -1.
            result.mError = -1;
        }
        return result;
    }

    public boolean hasError() {
        // The -1 of an unparseable reply also counts as an error here.
        return mError != 0;
    }

    public boolean isPartialResult() {
        return RESULT_TYPE_PARTIAL.equals(mResultType);
    }

    public boolean isFinalResult() {
        return RESULT_TYPE_FINAL.equals(mResultType);
    }

    public boolean isNluResult() {
        return RESULT_TYPE_NLU.equals(mResultType);
    }

    public String getOrigalJson() {
        return mOrigalJson;
    }

    public String[] getResultsRecognition() {
        return mResultsRecognition;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getError() {
        return mError;
    }

    public int getSubError() {
        return mSubError;
    }
}
