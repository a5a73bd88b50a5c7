package com.bravano.vvportal.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The code and message of a server answer; code -1 when the answer was not valid JSON.
 */
public class ApiResponse implements Serializable {
    public int code;
    public String message;

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ApiResponse parse(String json) {
        if (json == null) return new ApiResponse(-1, "");
        try {
            JSONObject o = new JSONObject(json);
            return new ApiResponse(o.optInt("code", -1), JsonParser.str(o, "message"));
        } catch (JSONException e) {
            return new ApiResponse(-1, "");
        }
    }
}
