// Stand-in for the operator's tariff and profile endpoints: plan and bundle catalogues with their descriptions,
// the account's plan and bundles and their (de)activation, profile details and edit, password change.
package ch.lordaro.mtel.stub;

import static ch.lordaro.mtel.stub.Backend.str;

import ch.lordaro.mtel.stub.Backend.Reply;
import ch.lordaro.mtel.stub.Backend.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Serves, from seed.json's "tariff_plans" and "tariff_bundles" and each account's "plan", "bundles" (one code per
 * active instance), "puk" and "profile": the tariff screen's nine calls on tariff-api.example, the profile details
 * and edit on api.example and the password change on carrier.example. A missing catalogue or profile is answered
 * ERR_CODE_SYSTEM_ERROR, an unknown token ERR_CODE_INVALID_TOKEN.
 */
final class TariffProfileRoutes {

    private static final String TARIFF = "tariff-api.example", API = "/selfcare/api/";
    private static final String[] PROFILE_KEYS = {"firstname", "lastname", "birth_date", "sex", "street", "bezirk",
            "city", "postal_code", "email", "phone", "mobile"};

    private TariffProfileRoutes() {}

    static void register(Backend b) {
        b.route("GET", TARIFF, API + "profile/tariff/", req -> currentPlan(b, req));
        b.route("GET", TARIFF, API + "profile/tariff/plans/", req -> planCatalogue(b, req));
        b.route("GET", TARIFF, API + "tariff/bundles/", req -> bundleCatalogue(b, req));
        b.route("GET", TARIFF, API + "profile/bundles/", req -> activeBundles(b, req));
        b.route("POST", TARIFF, API + "tariff/desc", req -> descriptions(b, req, "tariff_plans", "id", "tariff_ids"));
        b.route("POST", TARIFF, API + "bundle/desc", req -> descriptions(b, req, "tariff_bundles", "bundleCode", "bundle_codes"));
        b.route("POST", TARIFF, API + "profile/tariff/plan/activate", req -> changePlan(b, req, true));
        b.route("POST", TARIFF, API + "profile/tariff/plan/deactivate", req -> changePlan(b, req, false));
        b.route("POST", TARIFF, API + "profile/bundle/activate", req -> activateBundle(b, req));
        b.route("GET", "api.example", API + "profile/details/", req -> profileDetails(b, req));
        b.route("POST", "api.example", API + "profile/edit", req -> profileEdit(b, req));
        b.route("POST", "carrier.example", API + "profile/changepwd", req -> changePassword(b, req));
    }

    // _____________TARIFF_____________

    /** details: the account's plan as {id, name}, or {} when it has none. */
    private static Reply currentPlan(Backend b, Request req) {
        JsonObject account = b.accountByToken(req.rest);
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        JsonObject details = new JsonObject();
        String id = str(account, "plan");
        if (id != null) {
            JsonObject plan = find(b, "tariff_plans", "id", id);
            if (plan == null) return Reply.error("ERR_CODE_SYSTEM_ERROR");
            details.addProperty("id", id);
            details.addProperty("name", str(plan, "name"));
        }
        return ok(details);
    }

    private static Reply planCatalogue(Backend b, Request req) {
        if (b.accountByToken(req.rest) == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        JsonArray plans = b.state().getAsJsonArray("tariff_plans");
        if (plans == null) return Reply.error("ERR_CODE_SYSTEM_ERROR");
        return ok(select(plans, null, "id", "name", "charges", "periodicCharges"));
    }

    /** The bundles whose "plans" name the tariff id after the token. */
    private static Reply bundleCatalogue(Backend b, Request req) {
        String[] parts = req.rest.split("/");
        if (b.accountByToken(parts[0]) == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        JsonArray bundles = b.state().getAsJsonArray("tariff_bundles");
        if (bundles == null) return Reply.error("ERR_CODE_SYSTEM_ERROR");
        if (parts.length < 2) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        return ok(select(bundles, parts[1], "bundleCode", "name", "description", "initialCharge"));
    }

    /** One row {bundleCode, name} per active instance. */
    private static Reply activeBundles(Backend b, Request req) {
        JsonObject account = b.accountByToken(req.rest);
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        JsonArray details = new JsonArray();
        for (JsonElement code : bundlesOf(account)) {
            JsonObject bundle = find(b, "tariff_bundles", "bundleCode", code.getAsString());
            if (bundle == null) return Reply.error("ERR_CODE_SYSTEM_ERROR");
            JsonObject row = new JsonObject();
            row.addProperty("bundleCode", code.getAsString());
            row.addProperty("name", str(bundle, "name"));
            details.add(row);
        }
        return ok(details);
    }

    /** {id, enabled, description, activation_price, mtelTitle} per known id, texts in "lang" ("de", else "mtel"). */
    private static Reply descriptions(Backend b, Request req, String catalogue, String idKey, String idsKey) {
        JsonObject body = req.json();
        if (b.accountByToken(str(body, "token")) == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        if (b.state().getAsJsonArray(catalogue) == null) return Reply.error("ERR_CODE_SYSTEM_ERROR");
        if (!body.has(idsKey) || !body.get(idsKey).isJsonArray()) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        String lang = "de".equals(str(body, "lang")) ? "de" : "mtel";
        JsonArray details = new JsonArray();
        for (JsonElement id : body.getAsJsonArray(idsKey)) {
            JsonObject item = find(b, catalogue, idKey, id.getAsString());
            if (item == null) continue;
            JsonObject text = item.getAsJsonObject("text").getAsJsonObject(lang);
            JsonObject row = new JsonObject();
            row.addProperty("id", id.getAsString());
            row.addProperty("enabled", item.get("enabled").getAsBoolean());
            row.addProperty("description", str(text, "description"));
            row.addProperty("activation_price", str(item, "activation_price"));
            row.addProperty("mtelTitle", str(text, "title"));
            details.add(row);
        }
        return ok(details);
    }

    /** Activation makes an enabled plan the account's plan; deactivation drops the account's current plan. */
    private static Reply changePlan(Backend b, Request req, boolean activate) {
        JsonObject body = req.json();
        JsonObject account = b.accountByToken(str(body, "token"));
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        String id = str(body, "tariff_plan_id");
        JsonObject plan = id == null ? null : find(b, "tariff_plans", "id", id);
        if (activate) {
            if (plan == null || !plan.get("enabled").getAsBoolean()) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
            account.addProperty("plan", id);
        } else {
            if (id == null || !id.equals(str(account, "plan"))) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
            account.remove("plan");
        }
        return Reply.ok();
    }

    /** Adds one instance of an enabled bundle that the account's plan offers. */
    private static Reply activateBundle(Backend b, Request req) {
        JsonObject body = req.json();
        JsonObject account = b.accountByToken(str(body, "token"));
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        String code = str(body, "bundle_code");
        JsonObject bundle = code == null ? null : find(b, "tariff_bundles", "bundleCode", code);
        if (bundle == null || !bundle.get("enabled").getAsBoolean()) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonArray active = bundlesOf(account);
        active.add(code);
        account.add("bundles", active);
        return Reply.ok();
    }

    // _____________PROFILE_____________

    private static Reply profileDetails(Backend b, Request req) {
        JsonObject account = b.accountByToken(req.rest);
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        if (!account.has("profile")) return Reply.error("ERR_CODE_SYSTEM_ERROR");
        return details(account.getAsJsonObject("profile"));
    }

    /** Checks the fields in the order of the screen's error codes, stores them and answers the stored profile. */
    private static Reply profileEdit(Backend b, Request req) {
        JsonObject body = req.json();
        JsonObject account = b.accountByToken(str(body, "token"));
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        if (!account.has("profile")) return Reply.error("ERR_CODE_SYSTEM_ERROR");
        String sex = text(body, "sex"), email = text(body, "email");
        if (text(body, "firstname").isEmpty()) return Reply.error("ERR_CODE_FIRST_NAME_EMPTY");
        if (text(body, "lastname").isEmpty()) return Reply.error("ERR_CODE_LAST_NAME_EMPTY");
        if (!validDate(text(body, "birth_date"))) return Reply.error("ERR_CODE_BIRTH_DATE_INVALID");
        if (sex.isEmpty()) return Reply.error("ERR_CODE_SEX_EMPTY");
        if (!sex.equals("M") && !sex.equals("F")) return Reply.error("ERR_CODE_SEX_INVALID");
        if (text(body, "street").isEmpty()) return Reply.error("ERR_CODE_STREET_EMPTY");
        if (text(body, "bezirk").isEmpty()) return Reply.error("ERR_CODE_BEZIRK_EMPTY");
        if (text(body, "city").isEmpty()) return Reply.error("ERR_CODE_CITY_EMPTY");
        if (text(body, "postal_code").isEmpty()) return Reply.error("ERR_CODE_POSTAL_CODE_EMPTY");
        if (email.isEmpty()) return Reply.error("ERR_CODE_EMAIL_EMPTY");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error("ERR_CODE_EMAIL_INVALID");
        for (JsonElement other : b.state().getAsJsonArray("accounts")) {
            JsonObject profile = other.getAsJsonObject().getAsJsonObject("profile");
            if (other != account && profile != null && email.equalsIgnoreCase(str(profile, "email"))) {
                return Reply.error("ERR_CODE_EMAIL_EXISTS");
            }
        }
        JsonObject profile = new JsonObject();
        for (String key : PROFILE_KEYS) profile.addProperty(key, text(body, key));
        account.add("profile", profile);
        return details(profile);
    }

    /** "msisdn-puk" needs the account's own number and PUK, "old-pass" its password; then the new one is stored. */
    private static Reply changePassword(Backend b, Request req) {
        JsonObject body = req.json();
        JsonObject account = b.accountByToken(str(body, "token"));
        if (account == null) return Reply.error("ERR_CODE_INVALID_TOKEN");
        String type = text(body, "type"), password = text(body, "new_pwd");
        if (!type.equals("msisdn-puk") && !type.equals("old-pass")) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        if (password.isEmpty() || text(body, "repeat_pwd").isEmpty()) return Reply.error("ERR_CODE_CHANGEPWD_MISSING_DATA");
        if (!password.equals(text(body, "repeat_pwd"))) return Reply.error("ERR_CODE_CHANGEPWD_RETYPE_MISMATCH");
        if (type.equals("msisdn-puk")) {
            String msisdn = text(body, "msisdn").replaceAll("\\D", "").replaceFirst("^0+", "");
            if (!msisdn.startsWith("43")) msisdn = "43" + msisdn;
            if (!msisdn.equals(str(account, "msisdn")) || !text(body, "puk1").equals(str(account, "puk"))) {
                return Reply.error("ERR_CODE_CHANGEPWD_WRONG_MSISDN_PUK1");
            }
        } else if (!text(body, "old_pwd").equals(str(account, "password"))) {
            return Reply.error("ERR_CODE_CHANGEPWD_WRONG_PASS");
        }
        account.addProperty("password", password);
        return Reply.ok();
    }

    // _____________HELPERS_____________

    private static Reply ok(JsonElement details) {
        return Reply.ok("details", details);
    }

    private static Reply details(JsonObject profile) {
        return ok(profile.deepCopy());
    }

    /** The catalogue entry whose idKey is id, or null. */
    private static JsonObject find(Backend b, String catalogue, String idKey, String id) {
        JsonArray items = b.state().getAsJsonArray(catalogue);
        if (items == null) return null;
        for (JsonElement e : items) {
            if (id.equals(str(e.getAsJsonObject(), idKey))) return e.getAsJsonObject();
        }
        return null;
    }

    /** Copies of the items with only the given keys; with a plan id, only the items whose "plans" hold it. */
    private static JsonArray select(JsonArray items, String plan, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (plan != null && !item.getAsJsonArray("plans").contains(new JsonPrimitive(plan))) continue;
            JsonObject row = new JsonObject();
            for (String key : keys) {
                if (item.has(key)) row.add(key, item.get(key).deepCopy());
            }
            out.add(row);
        }
        return out;
    }

    private static JsonArray bundlesOf(JsonObject account) {
        return account.has("bundles") ? account.getAsJsonArray("bundles") : new JsonArray();
    }

    /** The trimmed string at key, "" when missing. */
    private static String text(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? "" : s.trim();
    }

    /** A real past date written dd.MM.yyyy. */
    private static boolean validDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        format.setLenient(false);
        try {
            return date.matches("\\d\\d\\.\\d\\d\\.\\d{4}") && format.parse(date).getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}
