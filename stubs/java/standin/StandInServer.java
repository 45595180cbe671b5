/*
 * Serves this app's API calls and Qiniu form uploads and downloads from one in-memory JSON state,
 * with all state access under one lock; for Qiniu it keeps the request and reply shapes but leaves
 * out the service's checks, as noted below.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the school's API server (every ApiService call under /api/) and for Qiniu storage
 * (form upload: POST / multipart/form-data; downloads: GET /file/{key}), on 127.0.0.1. All answers
 * come from one in-memory JSON state loaded from a seed file (stubs/seed.json); writes change it.
 * Unknown token: calls answering RequestResult get {"code":-1,"success":false}, the others HTTP 401.
 * <p>
 * Seed placeholders, replaced in every string (values and keys) at load time, relative to today:
 * "@TODAY" and "@DAYS+n" / "@DAYS-n" become the date yyyy-MM-dd (so "@DAYS-30 08:00:00" is a full
 * server date); "@DATE+n" becomes yyyy/MM/dd (curriculum days); "@MONTH+n/dd" becomes day dd of the
 * month n months from now as yyyy/MM/dd (dd clamped to the month's length); "@MONTH+n" alone
 * becomes that month as yyyyMM (curriculum month keys). Unset review times are "1900-01-01 00:00:00".
 * <p>
 * The seed's lists: users (full User JSON, found by apiToken.token), children {userId, name,
 * parentId}, quests (Quest JSON plus votes [{userId, questItemIds, remk}]), books (BookRecord plus
 * userId; no returnDate = not returned), curriculum {userId: {yyyyMM: [DateItem]}}, commBookStructs,
 * contactBooks, commBooks, msgs (MsgSubject) and files {key: Base64 bytes}.
 */
public class StandInServer {
    private static final Pattern PLACEHOLDER = Pattern.compile("@(TODAY|DAYS([+-]\\d+)|DATE([+-]\\d+)|MONTH([+-]\\d+)(/(\\d{1,2}))?)");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject mState;
    private final HttpServer mServer;

    private StandInServer(JsonObject state, HttpServer server) {
        mState = state;
        mServer = server;
    }

    /**
     * Loads the seed and serves on 127.0.0.1:port (0 picks a free port).
     */
    public static StandInServer start(int port, String seedPath) throws IOException {
        JsonObject state = resolve(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8))).getAsJsonObject();
        for (JsonElement struct : state.getAsJsonArray("commBookStructs")) fillLists(struct.getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer standIn = new StandInServer(state, server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The live state; synchronize on it while reading it from another thread.
     */
    public JsonObject state() {
        return mState;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("StandInServer: http://127.0.0.1:" + s.port() + "/api/ and /file/");
    }

    // ---- seed loading

    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                o.add(resolve(en.getKey()), resolve(en.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(resolve(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(resolve(e.getAsString()));
        return e;
    }

    private static String resolve(String s) {
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuffer sb = new StringBuffer();
        LocalDate today = LocalDate.now();
        while (m.find()) {
            String r;
            if (m.group(1).equals("TODAY")) r = today.toString();
            else if (m.group(2) != null) r = today.plusDays(Long.parseLong(m.group(2))).toString();
            else if (m.group(3) != null) r = today.plusDays(Long.parseLong(m.group(3))).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            else {
                YearMonth month = YearMonth.now().plusMonths(Long.parseLong(m.group(4)));
                r = m.group(6) == null ? month.format(DateTimeFormatter.ofPattern("yyyyMM"))
                        : month.atDay(Math.min(Integer.parseInt(m.group(6)), month.lengthOfMonth())).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            }
            m.appendReplacement(sb, r);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The form code walks childList and commonList of every node: give each node both, empty when absent.
     */
    private static void fillLists(JsonObject node) {
        for (String name : new String[]{"childList", "commonList"}) {
            if (!node.has(name)) node.add(name, new JsonArray());
            for (JsonElement child : node.getAsJsonArray(name)) fillLists(child.getAsJsonObject());
        }
    }

    // ---- HTTP

    private static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, GSON.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status) {
        return new Reply(status, ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply result(int code, Object content) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("success", code > 0);
        if (content instanceof JsonElement) r.add("content", (JsonElement) content);
        else if (content != null) r.addProperty("content", content.toString());
        return json(r);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (mState) {
                if (path.startsWith("/file/") && ex.getRequestMethod().equals("GET")) reply = download(path.substring(6));
                else if (path.equals("/") && ex.getRequestMethod().equals("POST")) reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                else if (path.startsWith("/api/")) reply = api(ex.getRequestMethod() + " " + path.substring(5), q, body);
                else reply = error(404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // Qiniu sets X-Reqid to a request id that differs for every request; this stub sends the
        // same fixed text on every reply.
        ex.getResponseHeaders().set("X-Reqid", "standin");
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private Reply api(String route, Map<String, String> q, byte[] body) {
        JsonObject b = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        JsonObject user = null;
        String token = q.containsKey("apiToken") ? q.get("apiToken") : str(b, "apiToken");
        for (JsonElement u : mState.getAsJsonArray("users"))
            if (u.getAsJsonObject().getAsJsonObject("apiToken").get("token").getAsString().equals(token)) user = u.getAsJsonObject();
        boolean answersResult = route.endsWith("/review") || route.equals("POST msg") || route.equals("POST quest/vote")
                || route.startsWith("GET curriculum") || route.equals("GET upload/token");
        if (user == null) return answersResult ? result(-1, null) : error(401);

        switch (route) {
            case "GET contactBook/list": return json(records("contactBooks", user));
            case "GET commBook/list": return json(records("commBooks", user));
            case "PUT contactBook/review":
            case "PUT commBook/review": return review(b, user);
            case "GET msg/detail": {
                JsonObject msg = find("msgs", "msgId", num(q, "msgId"));
                return json(msg == null ? JsonNull.INSTANCE : msg);
            }
            case "POST msg": return addMsg(b, user);
            case "GET quest/detail":
            case "GET quest/result": {
                JsonObject quest = find("quests", "questId", num(q, "questId"));
                return quest == null ? error(404) : json(quest(quest, user, route.endsWith("result")));
            }
            case "POST quest/vote": return vote(b, user);
            case "GET msg/target": {
                JsonArray targets = new JsonArray();
                if (num(q, "targetType") == 8)
                    for (JsonElement c : mState.getAsJsonArray("children"))
                        if (num(c.getAsJsonObject(), "parentId") == user.get("userId").getAsLong()) {
                            JsonObject t = new JsonObject();
                            t.add("targetId", c.getAsJsonObject().get("userId"));
                            t.add("targetName", c.getAsJsonObject().get("name"));
                            targets.add(t);
                        }
                return json(targets);
            }
            case "GET curriculum": {
                JsonObject model = new JsonObject();
                JsonObject months = mState.getAsJsonObject("curriculum").getAsJsonObject(q.get("userId"));
                JsonElement days = months == null ? null : months.get(q.get("yyyyMM"));
                model.add("date_list", days == null ? new JsonArray() : days);
                return result(1, model);
            }
            case "GET curriculum/detail": {
                JsonObject months = mState.getAsJsonObject("curriculum").getAsJsonObject(q.get("userId"));
                if (months != null)
                    for (Map.Entry<String, JsonElement> month : months.entrySet())
                        for (JsonElement day : month.getValue().getAsJsonArray())
                            for (JsonElement c : day.getAsJsonObject().getAsJsonArray("class_list"))
                                if (str(c.getAsJsonObject(), "class_no").equals(q.get("classNo")) && str(c.getAsJsonObject(), "lesn_id").equals(q.get("lessonId")))
                                    return result(1, c);
                return result(-2, null);
            }
            case "GET bookRecord": return json(books(num(q, "userId"), (int) num(q, "type"), (int) num(q, "start"), (int) num(q, "count")));
            case "GET upload/token": {
                String policy = "{\"scope\":\"appbabyschool\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
                // A Qiniu upload token is the access key, a URL-safe Base64 HMAC-SHA1 signature
                // made with the secret key, and the encoded put policy; here the first two parts
                // are fixed text, and nothing is signed.
                return result(1, "ak:sign:" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8)));
            }
        }
        String[] parts = route.split("[ /]");
        if (parts.length == 3 && parts[0].equals("GET") && parts[2].matches("\\d+")) {
            long id = Long.parseLong(parts[2]);
            JsonObject found = null;
            if (parts[1].equals("contactBook")) found = find("contactBooks", "schoolRecord_id", id);
            else if (parts[1].equals("commBook")) found = find("commBooks", "schoolRecord_id", id);
            else if (parts[1].equals("commBookStruct")) found = find("commBookStructs", "commBookStruct_id", id);
            if (found != null) return json(found);
        }
        return error(404);
    }

    // ---- routes

    /**
     * A parent gets the records of their children, a teacher or director all the school's records.
     * A parent's records come disabled: the parent reviews them, the teacher edits them.
     */
    private JsonArray records(String list, JsonObject user) {
        JsonArray out = new JsonArray();
        int level = user.get("userLevel").getAsInt();
        for (JsonElement e : mState.getAsJsonArray(list)) {
            JsonObject r = e.getAsJsonObject();
            if (level == 2) (r = r.deepCopy()).addProperty("disabled", true);
            if (level == 2 ? num(r, "parent_id") == num(user, "userId") : level >= 3 && num(r, "school_id") == num(user, "schoolId")) out.add(r);
        }
        return out;
    }

    private Reply review(JsonObject b, JsonObject user) {
        JsonArray ids = b.getAsJsonArray("schoolRecordIdList");
        if (ids == null || ids.size() == 0) return result(-3, null);
        for (JsonElement id : ids) {
            boolean comm = find("commBooks", "schoolRecord_id", id.getAsLong()) != null;
            JsonObject rec = find(comm ? "commBooks" : "contactBooks", "schoolRecord_id", id.getAsLong());
            if (rec == null) return result(-2, null);
            // A contact book keeps the note and reply in its data object, a communication book on the record.
            JsonObject target = comm ? rec : rec.getAsJsonObject("data");
            if (num(b, "isParentReview") == 1) {
                if (b.has("parentComment") && !b.get("parentComment").isJsonNull()) {
                    target.addProperty("parentNote", str(b, "parentComment"));
                    rec.addProperty("parentReviewTime", now());
                } else if (rec.get("parentReviewTime").getAsString().compareTo("1970") < 0) {
                    rec.addProperty("parentReviewTime", now());
                }
            }
            if (num(b, "isTeacherReview") == 1) {
                target.addProperty("teacherReply", str(b, "teacherReply"));
                target.addProperty(comm ? "teacherTelReply" : "teacherReplyTel", num(b, "teacherReplyTel"));
                target.add("teacherReplyUser", user.get("name"));
                rec.addProperty("teacherReviewTime", now());
            }
            if (comm && b.has("commBookValue") && b.get("commBookValue").isJsonObject()) rec.add("data", b.get("commBookValue").deepCopy());
            if (comm && !str(b, "parentReplyMsg").isEmpty()) rec.addProperty("parentReplyMsg", str(b, "parentReplyMsg"));
            if (comm && b.has("replyFileList") && b.get("replyFileList").isJsonArray() && b.getAsJsonArray("replyFileList").size() > 0) {
                JsonArray files = b.getAsJsonArray("replyFileList").deepCopy();
                for (JsonElement f : files) {
                    f.getAsJsonObject().addProperty("schoolRecordFile_id", nextId());
                    f.getAsJsonObject().addProperty("schoolRecord_id", id.getAsLong());
                }
                rec.add("parentReplyFileList", files);
            }
        }
        return result(1, "");
    }

    private Reply addMsg(JsonObject b, JsonObject user) {
        long id = 0;
        for (JsonElement m : mState.getAsJsonArray("msgs")) id = Math.max(id, num(m.getAsJsonObject(), "msgId"));
        JsonObject msg = new JsonObject();
        msg.addProperty("msgId", ++id);
        msg.addProperty("title", str(b, "title"));
        msg.addProperty("content", str(b, "content"));
        msg.add("issuerName", user.get("name"));
        msg.add("issueUserId", user.get("userId"));
        msg.add("issueUserLevel", user.get("userLevel"));
        msg.addProperty("issueTime", now());
        msg.addProperty("bulletinType", num(b, "subjectType"));
        msg.addProperty("replyCount", 0);
        mState.getAsJsonArray("msgs").add(msg);
        long recordId = num(b, "schoolRecordId");
        JsonObject rec = find("contactBooks", "schoolRecord_id", recordId);
        if (rec == null) rec = find("commBooks", "schoolRecord_id", recordId);
        if (rec != null) rec.addProperty("msg_id", id);
        return result(1, String.valueOf(id));
    }

    /**
     * The quest as this user sees it: their choices checked, their remark, voteDone and the number of
     * voters; with withResult, one questResult per voter per item, then each non-voting parent of the
     * school with questItemId 0.
     */
    private JsonObject quest(JsonObject quest, JsonObject user, boolean withResult) {
        JsonObject out = quest.deepCopy();
        JsonArray votes = out.getAsJsonArray("votes");
        out.remove("votes");
        JsonObject mine = vote(votes, num(user, "userId"));
        for (JsonElement item : out.getAsJsonArray("voteList"))
            item.getAsJsonObject().addProperty("checked", mine != null && mine.getAsJsonArray("questItemIds").contains(item.getAsJsonObject().get("questItemId")));
        out.addProperty("remk", mine == null ? "" : str(mine, "remk"));
        out.addProperty("voteDone", mine == null ? 0 : 1);
        out.addProperty("voteCount", votes.size());
        out.add("userId", user.get("userId"));
        if (withResult) {
            JsonArray results = new JsonArray();
            for (JsonElement item : out.getAsJsonArray("voteList"))
                for (JsonElement v : votes)
                    if (v.getAsJsonObject().getAsJsonArray("questItemIds").contains(item.getAsJsonObject().get("questItemId")))
                        results.add(questResult(num(item.getAsJsonObject(), "questItemId"), find("users", "userId", num(v.getAsJsonObject(), "userId"))));
            for (JsonElement u : mState.getAsJsonArray("users"))
                if (num(u.getAsJsonObject(), "userLevel") == 2 && num(u.getAsJsonObject(), "schoolId") == num(user, "schoolId")
                        && vote(votes, num(u.getAsJsonObject(), "userId")) == null)
                    results.add(questResult(0, u.getAsJsonObject()));
            out.add("questResult", results);
        }
        return out;
    }

    private static JsonObject questResult(long itemId, JsonObject user) {
        JsonObject r = new JsonObject();
        r.addProperty("questItemId", itemId);
        r.addProperty("nickname", str(user, "nickname").isEmpty() ? str(user, "name") : str(user, "nickname"));
        r.add("userId", user.get("userId"));
        return r;
    }

    private static JsonObject vote(JsonArray votes, long userId) {
        for (JsonElement v : votes) if (num(v.getAsJsonObject(), "userId") == userId) return v.getAsJsonObject();
        return null;
    }

    private Reply vote(JsonObject b, JsonObject user) {
        JsonObject quest = find("quests", "questId", num(b, "questId"));
        if (quest == null) return result(-2, null);
        JsonArray items = b.has("questItemIds") ? b.getAsJsonArray("questItemIds") : new JsonArray();
        JsonArray votes = quest.getAsJsonArray("votes");
        JsonObject old = vote(votes, num(user, "userId"));
        boolean known = true;
        for (JsonElement i : items) {
            boolean found = false;
            for (JsonElement item : quest.getAsJsonArray("voteList")) found |= item.getAsJsonObject().get("questItemId").getAsLong() == i.getAsLong();
            known &= found;
        }
        if (str(quest, "endTime").compareTo(now()) < 0 || items.size() == 0 || !known
                || (num(quest, "multiSel") != 1 && items.size() > 1) || (old != null && num(quest, "isChange") != 1))
            return result(-3, null);
        votes.remove(old);
        JsonObject v = new JsonObject();
        v.add("userId", user.get("userId"));
        v.add("questItemIds", items);
        v.addProperty("remk", str(b, "remk"));
        votes.add(v);
        return result(1, "");
    }

    /**
     * Type 1: every book not returned; type 2: the returned loans, newest first, from start (count 0: all).
     * A parent's id stands for their children.
     */
    private JsonArray books(long userId, int type, int start, int count) {
        List<Long> ids = new ArrayList<>();
        ids.add(userId);
        for (JsonElement c : mState.getAsJsonArray("children"))
            if (num(c.getAsJsonObject(), "parentId") == userId) ids.add(num(c.getAsJsonObject(), "userId"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : mState.getAsJsonArray("books"))
            if (ids.contains(num(e.getAsJsonObject(), "userId")) && e.getAsJsonObject().has("returnDate") == (type == 2)) list.add(e.getAsJsonObject());
        list.sort((x, y) -> str(y, "borrowDate").compareTo(str(x, "borrowDate")));
        JsonArray out = new JsonArray();
        int end = type == 2 && count > 0 ? Math.min(list.size(), start + count) : list.size();
        for (int i = type == 2 ? start : 0; i < end; i++) out.add(list.get(i));
        return out;
    }

    // ---- Qiniu

    private Reply download(String key) {
        JsonElement f = mState.getAsJsonObject("files").get(key);
        if (f == null) return error(404);
        String type = URLConnection.guessContentTypeFromName(key);
        // The content type is guessed here from the key's name when the file is downloaded; Qiniu
        // serves the MIME type it recorded when the file was uploaded.
        return new Reply(200, Base64.getDecoder().decode(f.getAsString()), type == null ? "application/octet-stream" : type);
    }

    /**
     * Qiniu's form upload: parts file, crc32, key and token; keeps the bytes under the key.
     */
    private Reply upload(String contentType, byte[] body) throws Exception {
        if (contentType == null || !contentType.contains("boundary=")) return error(400);
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headerEnd - start, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            at = next;
        }
        // Only the token's prefix is checked. Qiniu verifies the signature, the bucket scope and
        // the deadline, and rejects a bad or expired token.
        if (!parts.containsKey("token") || !new String(parts.get("token"), StandardCharsets.UTF_8).startsWith("ak:sign:")) return error(401);
        // Any crc32 part is read but never compared with the file. Qiniu rejects an upload whose
        // crc32 does not match the uploaded bytes.
        if (!parts.containsKey("file")) return error(400);
        StringBuilder hash = new StringBuilder();
        // This hash is the plain hex SHA-1 of the file. Qiniu returns its own etag form instead, a
        // URL-safe Base64 value built from SHA-1 over 4 MB blocks, and uses that value as the key
        // when no key is given.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(parts.get("file"))) hash.append(String.format("%02x", x));
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash.toString();
        // An existing key is silently overwritten. With a scope that names only the bucket, as
        // this token's does, Qiniu refuses to replace an existing key with different content.
        mState.getAsJsonObject("files").addProperty(key, Base64.getEncoder().encodeToString(parts.get("file")));
        JsonObject r = new JsonObject();
        r.addProperty("hash", hash.toString());
        r.addProperty("key", key);
        return json(r);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- helpers

    private JsonObject find(String list, String idName, long id) {
        for (JsonElement e : mState.getAsJsonArray(list))
            if (num(e.getAsJsonObject(), idName) == id) return e.getAsJsonObject();
        return null;
    }

    /**
     * A fresh id for a stored file entry.
     */
    private long nextId() {
        long id = mState.has("nextFileId") ? mState.get("nextFileId").getAsLong() : 1000;
        mState.addProperty("nextFileId", id + 1);
        return id;
    }

    private static long num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static long num(Map<String, String> q, String name) {
        return q.containsKey(name) ? Long.parseLong(q.get(name)) : 0;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
