/*
 * Maps server JSON objects onto the user, book, message, purchase and service beans field by
 * field, and writes users and books back to JSON for local storage. The readers take strings
 * through str, so a missing or JSON-null string member becomes "", while missing numbers fall back
 * to the optInt/optLong/optBoolean defaults of 0 or false. Books round-trip: bookJson and bookText
 * write them, and bookFromText reads them back through parseBook. List answers enter through
 * successData, which checks the code and returns the data array that callers walk with the parse
 * methods.
 */
package com.bravano.vvportal.network;

import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.bean.ItemWrapper;
import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.model.ServiceItem;
import com.bravano.vvportal.model.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the server's JSON objects to the app's beans and back.
 */
public class JsonParser {

    /**
     * The string member k, or "" when missing or null.
     */
    public static String str(JSONObject o, String k) {
        // isNull is true both for an absent key and for a JSON null, so checking it first keeps a
        // null member from coming back as the text "null" that optString would give.
        return o.isNull(k) ? "" : o.optString(k, "");
    }

    /**
     * Every member is optional: absent ints become 0, birthday 0, studentInfoHidden false and
     * strings "". The keys match the ones userJson writes, so a user saved by AppPrefs and loaded
     * again keeps its values.
     */
    public static UserData parseUser(JSONObject o) {
        UserData u = new UserData();
        u.id = o.optInt("id");
        u.token = str(o, "token");
        u.loginType = o.optInt("loginType");
        u.accountStatus = o.optInt("accountStatus");
        u.nickName = str(o, "nickName");
        u.birthday = o.optLong("birthday");
        u.province = o.optInt("province");
        u.gender = o.optInt("gender");
        u.studentNumber = str(o, "studentNumber");
        u.studentName = str(o, "studentName");
        u.primaryAccount = str(o, "primaryAccount");
        u.secondaryAccount = str(o, "secondaryAccount");
        u.accountName = str(o, "accountName");
        u.studyGroupId = o.optInt("studyGroupId");
        u.studentInfoHidden = o.optBoolean("studentInfoHidden");
        u.head = str(o, "head");
        return u;
    }

    public static JSONObject userJson(UserData u) {
        try {
            // The keys mirror parseUser exactly, and renaming one on only one side loses that
            // field when the saved user is reloaded. A null string is left out of the object by
            // put, and parseUser later reads it back as "".
            return new JSONObject().put("id", u.id).put("token", u.token).put("loginType", u.loginType)
                    .put("accountStatus", u.accountStatus).put("nickName", u.nickName).put("birthday", u.birthday)
                    .put("province", u.province).put("gender", u.gender).put("studentNumber", u.studentNumber)
                    .put("studentName", u.studentName).put("primaryAccount", u.primaryAccount)
                    .put("secondaryAccount", u.secondaryAccount).put("accountName", u.accountName)
                    .put("studyGroupId", u.studyGroupId).put("studentInfoHidden", u.studentInfoHidden)
                    .put("head", u.head);
        } catch (JSONException e) {
            // JSONException is a checked exception, so it is rethrown unchecked, and
            // AppPrefs.saveUser does not catch it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Book from its JSON object, null for null.
     */
    public static Book parseBook(JSONObject o) {
        // Null in gives null out, so parseMessage and parsePurchase can pass optJSONObject("book")
        // straight through when a record has no book.
        if (o == null) return null;
        Book b = new Book();
        b.id = o.optInt("id");
        b.companyId = o.optInt("companyId");
        b.companyIdentifier = str(o, "companyIdentifier");
        b.itemIdentifier = str(o, "itemIdentifier");
        b.identifier = str(o, "identifier");
        b.name = str(o, "name");
        b.author = str(o, "author");
        b.type = o.optInt("type");
        b.mediaType = o.optInt("mediaType");
        b.status = o.optInt("status");
        return b;
    }

    public static JSONObject bookJson(BookItem b) {
        try {
            JSONObject o = new JSONObject().put("id", b.id).put("companyId", b.companyId)
                    .put("companyIdentifier", b.companyIdentifier).put("itemIdentifier", b.itemIdentifier)
                    .put("identifier", b.identifier).put("name", b.name).put("author", b.author).put("type", b.type);
            // mediaType and status exist only on Book, so they are written only for that subclass;
            // a plain BookItem read back by parseBook gets 0 for both.
            if (b instanceof Book) o.put("mediaType", ((Book) b).mediaType).put("status", ((Book) b).status);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The book as stored in a TEXT column, null for null.
     */
    public static String bookText(BookItem b) {
        // PurchaseWorker stores this text in the purchase table's book column.
        return b == null ? null : bookJson(b).toString();
    }

    public static Book bookFromText(String s) {
        if (s == null) return null;
        try {
            // A Book is returned even when the text came from a plain BookItem, and malformed text
            // gives null instead of an exception.
            return parseBook(new JSONObject(s));
        } catch (JSONException e) {
            return null;
        }
    }

    public static ItemWrapper parseMessage(JSONObject o) {
        ItemWrapper m = new ItemWrapper();
        m.id = o.optInt("id");
        m.type = o.optInt("type");
        // Unlike the other ints, status defaults to 1 when it is absent.
        m.status = o.optInt("status", 1);
        m.title = str(o, "title");
        m.value = str(o, "value");
        m.params = str(o, "params");
        m.time = o.optLong("time");
        // book stays null when the member is absent or is not an object.
        m.book = parseBook(o.optJSONObject("book"));
        return m;
    }

    public static PurchaseItem parsePurchase(JSONObject o) {
        PurchaseItem p = new PurchaseItem();
        p.id = o.optInt("id");
        p.type = o.optInt("type");
        p.category = str(o, "category");
        p.name = str(o, "name");
        p.identifier = str(o, "identifier");
        p.companyId = o.optInt("companyId");
        p.companyIdentifier = str(o, "companyIdentifier");
        p.libraryId = o.optInt("libraryId");
        p.detailType = o.optInt("detailType");
        p.detailCompanyId = o.optInt("detailCompanyId");
        p.detailIdentifier = str(o, "detailIdentifier");
        p.time = o.optLong("time");
        p.bookItem = parseBook(o.optJSONObject("book"));
        return p;
    }

    public static ServiceItem parseService(JSONObject o) {
        ServiceItem s = new ServiceItem();
        s.id = o.optInt("id");
        s.name = str(o, "name");
        s.type = o.optInt("type");
        return s;
    }

    /**
     * The "data" array of a code 1 answer; JSONException for anything else.
     */
    public static JSONArray successData(String response) throws JSONException {
        // A null answer fails the same way as bad JSON, so callers have a single catch path for
        // both.
        if (response == null) throw new JSONException("no answer");
        JSONObject o = new JSONObject(response);
        // For example {"code":0} throws with "code 0", and an answer without a code throws with
        // "code -1".
        if (o.optInt("code", -1) != 1) throw new JSONException("code " + o.optInt("code", -1));
        JSONArray a = o.optJSONArray("data");
        // A success whose data is absent or not an array yields an empty array, so callers store
        // an empty list instead of failing.
        return a != null ? a : new JSONArray();
    }
}
