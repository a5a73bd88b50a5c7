package com.bravano.vvportal.network;

import com.bravano.vvportal.database.core.session.DatabaseConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Reads the company answer of the server and stores it in the company table.
 */
public class CompanyInfoParser {

    /**
     * {name, logo, tel, mail}, or null when the answer is not a success.
     */
    public static String[] parseCompanyInfo(DatabaseConnection conn, String json, Map<String, String> params) {
        try {
            JSONObject o = new JSONObject(json);
            if (o.optInt("code", -1) != 1) return null;
            JSONObject d = o.optJSONObject("data");
            if (d == null) return null;
            String[] info = {JsonParser.str(d, "name"), JsonParser.str(d, "logo"), JsonParser.str(d, "tel"),
                    JsonParser.str(d, "mail")};
            conn.db.execSQL("INSERT OR REPLACE INTO company (id, name, logo, tel, mail) VALUES (1, ?, ?, ?, ?)", info);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
