/*
 * Wraps org.json so that a body that is not a JSON object becomes a BillingException with code
 * ERROR, and key reads never throw. PayLogic and WalletSession call parse on the server's body,
 * then read fields through JsonNode; in both, the exception ends in their catch blocks and a
 * code-3 ERROR report.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.ResultCode;
import com.lanrevan.sdk.exception.BillingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's JSON answers.
 */
public class JsonParser {
    public static JsonNode parse(String text) throws BillingException {
        try {
            return new JsonNode(new JSONObject(text));
        } catch (JSONException e) {
            // The raw body is kept in the message, so it ends up in billing.desc when PayLogic or
            // WalletSession catch this.
            throw new BillingException(ResultCode.ERROR, "not a JSON answer: " + text, e);
        }
    }

    /** One JSON object. Missing keys read as 0 or "" (getValue: null). */
    public static class JsonNode {
        private final JSONObject object;

        JsonNode(JSONObject object) {
            this.object = object;
        }

        public int getInt(String key) {
            return object.optInt(key);
        }

        public String getString(String key) {
            return object.optString(key);
        }

        /**
         * Unlike getString, this tells an absent key (null) apart from an empty one; PayLogic
         * routes to the wallet whenever "msg" is present, even as "".
         */
        public String getValue(String key) {
            return object.has(key) ? object.optString(key) : null;
        }
    }
}
