// Stand-in for the operator's self-care endpoints (credit, bills and their PDFs, usage history), computed from
// the accounts in seed.json.
package ch.lordaro.mtel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static ch.lordaro.mtel.stub.Backend.str;

final class SelfcareRoutes {

    private static final String API = "/selfcare/api/";

    private SelfcareRoutes() {}

    static void register(Backend b) {
        b.route("GET", "selfcare.example", API + "status/details/", req -> statusDetails(b, req));
        b.route("GET", "selfcare.example", API + "profile/documents/", req -> documents(b, req));
        b.route("GET", "selfcare.example", API + "profile/download/", req -> download(b, req));
        b.route("POST", "selfcare.example", API + "profile/history/page", req -> historyPage(b, req));
    }

    /** {token}/{lang}: number, credit, loyalty credit, prepaid flag and the usage items, described in lang. */
    private static Backend.Reply statusDetails(Backend b, Backend.Request req) {
        String[] parts = req.rest.split("/");
        if (parts.length != 2) return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonObject account = b.accountByToken(parts[0]);
        if (account == null) return Backend.Reply.error("ERR_CODE_INVALID_TOKEN");
        if (!account.has("credit") || !account.has("items")) return Backend.Reply.error("ERR_CODE_SYSTEM_ERROR");
        JsonObject details = new JsonObject();
        details.addProperty("msisdn", str(account, "msisdn"));
        details.add("credit", account.get("credit"));
        if (account.has("loyaltyCredit")) {
            details.add("loyaltyCredit", account.get("loyaltyCredit"));
            details.add("loyaltyCreditUnit", account.get("loyaltyCreditUnit"));
        }
        details.addProperty("isPrepaid", account.has("isPrepaid") && account.get("isPrepaid").getAsBoolean());
        JsonArray items = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject texts = item.getAsJsonObject("description");
            item.add("description", texts.has(parts[1]) ? texts.get(parts[1]) : texts.get("mtel"));
            items.add(item);
        }
        details.add("items", items);
        return Backend.Reply.ok("details", details);
    }

    /** {token}/{from}/{to} (dd.MM.yyyy): the account's documents dated from..to, both included. */
    private static Backend.Reply documents(Backend b, Backend.Request req) {
        String[] parts = req.rest.split("/");
        if (parts.length != 3) return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonObject account = b.accountByToken(parts[0]);
        if (account == null) return Backend.Reply.error("ERR_CODE_INVALID_TOKEN");
        Date from = parse("dd.MM.yyyy", parts[1]), to = parse("dd.MM.yyyy", parts[2]);
        if (from == null || to == null) return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        if (to.before(from)) return Backend.Reply.error("ERR_CODE_INVALID_PERIOD");
        JsonArray documents = new JsonArray();
        for (JsonElement e : list(account, "documents")) {
            Date date = parse("dd.MM.yyyy", str(e.getAsJsonObject(), "date"));
            if (date != null && !date.before(from) && !date.after(to)) documents.add(e);
        }
        return Backend.Reply.ok("documents", documents);
    }

    /** {token}/{ref}: the document as a one-page PDF that names it. */
    private static Backend.Reply download(Backend b, Backend.Request req) {
        String[] parts = req.rest.split("/");
        if (parts.length != 2) return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonObject account = b.accountByToken(parts[0]);
        if (account == null) return Backend.Reply.error("ERR_CODE_INVALID_TOKEN");
        for (JsonElement e : list(account, "documents")) {
            JsonObject doc = e.getAsJsonObject();
            if (parts[1].equals(str(doc, "ref"))) {
                return new Backend.Reply(200, "application/pdf", pdf(str(doc, "name") + " " + str(doc, "date")));
            }
        }
        return Backend.Reply.error("ERR_CODE_DOWNLOAD_ERROR");
    }

    /** The account's history records whose timestamp's day is from start_date to before end_date, newest first, one page. */
    private static Backend.Reply historyPage(Backend b, Backend.Request req) {
        JsonObject body = req.json();
        if (body == null) return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonObject account = b.accountByToken(str(body, "token"));
        if (account == null) return Backend.Reply.error("ERR_CODE_INVALID_TOKEN");
        Date start = parse("yyyy-MM-dd", str(body, "start_date")), end = parse("yyyy-MM-dd", str(body, "end_date"));
        if (start == null || end == null || !body.has("offset") || !body.has("page_size")
                || body.get("offset").getAsInt() < 0 || body.get("page_size").getAsInt() <= 0) {
            return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        }
        if (!end.after(start)) return Backend.Reply.error("ERR_CODE_INVALID_PERIOD");
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement e : list(account, "history")) {
            Date ts = parse("yyyy-MM-dd", str(e.getAsJsonObject(), "timestamp"));
            if (ts != null && !ts.before(start) && ts.before(end)) records.add(e.getAsJsonObject());
        }
        // the timestamp format sorts as text
        records.sort((x, y) -> str(y, "timestamp").compareTo(str(x, "timestamp")));
        int offset = body.get("offset").getAsInt(), size = body.get("page_size").getAsInt();
        JsonArray page = new JsonArray();
        for (int i = offset; i < records.size() && i < offset + size; i++) page.add(records.get(i));
        return Backend.Reply.ok("details", page);
    }

    private static JsonArray list(JsonObject account, String key) {
        return account.has(key) ? account.getAsJsonArray(key) : new JsonArray();
    }

    private static Date parse(String pattern, String text) {
        if (text == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A minimal one-page PDF showing the text. */
    private static byte[] pdf(String text) {
        String stream = "BT /F1 14 Tf 50 780 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream
                        + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.toString().getBytes(StandardCharsets.ISO_8859_1).length));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
