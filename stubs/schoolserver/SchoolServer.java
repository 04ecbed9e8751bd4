/*
 * Stand-in for the school's server and its sign-in service, which cannot be had here: a generic
 * table store over HTTP (the JDK's own HttpServer, 127.0.0.1 only) that answers the app's calls
 * the way the app reads them. Not the real service: it keeps no schema and runs no module logic.
 *
 * Data: a folder of <table>.json files, each a JSON array of row objects or an object
 * {"list": [rows], "extra": {...}} whose extra goes out with every select, insert and update of
 * that table (the app reads some results of a write there, e.g. a message to show; a list of
 * extras sends the first that the request matches as a row would); "save": true
 * makes an update that names no row store a new one (a service's save call); "update_id": true
 * makes an update answer the id of the row it saved, new or edited, as its "value" in place of
 * its row count (the app reads a save call's value as the record's id); "insert_id": true makes
 * an insert answer the id of the row it saved as its "value" in place of its row count (the app
 * reads a new record's id there); "saved_match": {M: {...}} gives each row that an insert whose
 * para "method" is M stores the fields of M's object, match-only ones such as the "=method" of
 * the select that lists such rows (a stored row keeps no method, so without one any select whose
 * other fields it matches lists it); "after": {"para": P,
 * "row": R, "when": {...}} makes a select whose para holds every field of the (optional) when with
 * its value and a P keep the rows whose R is a number above that P, which is then not compared as
 * a value (a call for the rows after the last id the app holds); "saved_at": {"field": F, "format":
 * T} gives each new row that the table stores without an F the time of the save as its F, in
 * the SimpleDateFormat pattern T (e.g. "yyyyMMddHHmmss"). A file
 * <area>.<table>.json (e.g. web-ipoint.announce.json) serves <table> for that area only. The
 * `users` table holds the accounts: "username" and "password" are checked by the exchange call,
 * and userinfo answers with the user's row without its password. A row field "=<name>" is
 * match-only: a select compares it with the para's <name> (in place of the row's own <name>, which
 * is then plain data) but does not send it back; a list value there matches any of its
 * elements; "==<name>" also needs the para to carry <name> with that value. Insert and update
 * never store the para's "method", nor a "path" that names a route (a text ending in /select,
 * /insert, /update or /delete, as some callers send theirs). A select's search
 * text (para "keyword" or "search_text") keeps the rows with a value that contains it, where the
 * row has no field of that name.
 *
 * Paths (after the base URL, "//" collapsed, query apart):
 *  - .../<table>/<select|insert|update|delete>: the service/oauth_data, oauth_data/service/<area>
 *    and scss-server|scss-client/service/scss/webapi shapes; JSON envelope in (its para is the
 *    request), {"result": {"list": rows, "extra": {...}}} or {"result": {"value": n[, "id"][, "extra"]}} out;
 *    select/update/delete name rows as TableStore says (update keys on "id", else "uuid"); a call
 *    to .../app_path/<op> whose para "path" names a route (e.g. web-national_lib/service/oauth_data/
 *    l_photo/delete, as LibraryApi sends every call) acts on that route's table and op instead;
 *  - <svc>/<rest|res|service>/<service|oauth_data>/<resource>[/<action>][/by][/k=v,..][/<key>]: the
 *    REST shapes; table <resource> or <resource>.<action> (jtable/<t>/...: table <t>); k=v parts,
 *    query fields and a trailing key name the rows. With an envelope body (or a ?params= Base64
 *    JSON query) it is a select answered as above; else the HTTP method picks the op and the reply
 *    is raw JSON: GET -> the rows (jtable with a key: the row); POST -> insert on a bare resource
 *    (jtable: the stored rows), else a select {"list", "extra"}; PUT/DELETE -> update/delete
 *    ({"value": n}; jtable PUT: the changed rows); a raw write's count also goes out as "result"
 *    and "count";
 *  - .../<table>/save|parse (multipart "json" + "file"): upload; the file is then served at its
 *    filesavepath (/central/webapi/upload/...) and at oauth_download/service/binary/<uuid>, and
 *    with para db="true" also stored as a row of <table>; a file of the data folder's files/
 *    (e.g. files/central/074601/photoes/announce/42/a.pdf) is served at its path the same way;
 *  - oauth_auth/service/{exchange, token_exchange (access_token for a secret), oauth2/authorize, oauth2/token, token/oauth_userinfo/select},
 *    any .../session.jsp, and GET / (reachability).
 * A first segment of digits only is a school's base path and is dropped: the school list points
 * each school at http://127.0.0.1:18080/<schno>/, because the app also sends <base> + "/path" and
 * the JDK server refuses a request target that starts with "//".
 * A call carrying a bearer token that this server did not issue, or that has expired, is refused
 * (HTTP 500, body {"status":"error","message":AUTH_EXPIRED + " :"}); calls without one are served.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SchoolServer {
    public static final int DEFAULT_PORT = 18080;
    /** The text of R.string.scss_api_auth_expired_exception, which the app looks for. */
    public static final String AUTH_EXPIRED = "0x1600: 在db中找不到有效且未過期的 accessToken";
    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    private static final List<String> OPS = Arrays.asList("select", "insert", "update", "delete");
    /** The route through which some callers (LibraryApi) send every call, naming the real one in the para's "path". */
    private static final String APP_PATH = "app_path";
    private static final List<String> UPLOAD_OPTIONS = Arrays.asList("max_size", "db", "file", "parse", "scope", "overwrite", "folder_name");

    /** One request as received: HTTP method, path (no base, query or leading "/"), envelope name, para. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String name;
        public final JSONObject para;

        Request(String method, String path, String name, JSONObject para) {
            this.method = method;
            this.path = path;
            this.name = name;
            this.para = para;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + para;
        }
    }

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private static final class StoredFile {
        final String name;
        final byte[] bytes;

        StoredFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final TableStore store = new TableStore();
    private final List<Request> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** secret -> username, code -> username, preauth token -> username: each used once. */
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> preauthTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final File dataFiles;

    private SchoolServer(int port, File dataDir) throws IOException {
        store.load(dataDir);
        dataFiles = dataDir == null ? null : new File(dataDir, "files");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "SchoolServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the tables of dataDir. */
    public static SchoolServer start(int port, File dataDir) throws IOException {
        return new SchoolServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the base URL to give the app. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Copies of the current rows of a table. */
    public List<JSONObject> rows(String table) {
        return store.rows(table);
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Issues tokens for a user of the users table as a finished sign-in would:
     * {"access_token", "preauth_token"}, or null for an unknown username.
     */
    public synchronized JSONObject signIn(String username) {
        return store.find("users", "username", username) == null ? null : issueTokens(username);
    }

    /** Makes every access token issued so far expired (preauth tokens stay valid). */
    public synchronized void expireAccessTokens() {
        accessExpiry.replaceAll((token, time) -> 0L);
    }

    /** Arguments: [port (18080)] [data folder (stubs/schoolserver/data)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/schoolserver/data");
        SchoolServer server = start(port, data);
        System.out.println("SchoolServer: " + server.getBaseUrl() + " (data " + data.getAbsolutePath() + ")");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Exception e) {
            reply = json(500, message("error", e.toString()));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        List<String> segs = new ArrayList<>();
        for (String seg : exchange.getRequestURI().getRawPath().split("/")) {
            if (!seg.isEmpty()) {
                segs.add(URLDecoder.decode(seg, "UTF-8"));
            }
        }
        if (!segs.isEmpty() && segs.get(0).matches("[0-9]+")) {
            segs.remove(0);
        }
        String path = String.join("/", segs);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";

        if (segs.isEmpty()) {
            record(method, path, null, new JSONObject());
            return text(200, "text/plain; charset=utf-8", "SchoolServer");
        }
        String last = segs.get(segs.size() - 1);
        if (last.equals("session.jsp")) {
            record(method, path, null, new JSONObject());
            Reply reply = text(200, "text/html; charset=utf-8", "<html><body>session</body></html>");
            reply.headers.put("Set-Cookie", "JSESSIONID=" + newToken() + "; Path=/");
            return reply;
        }
        if (path.startsWith("oauth_auth/service/")) {
            Map<String, String> params = new LinkedHashMap<>(query);
            if (contentType.contains("x-www-form-urlencoded")) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            return signInCall(method, path, params, body);
        }
        if (method.equals("GET") && (path.startsWith("oauth_download/service/binary/") || segs.get(0).equals("central"))) {
            record(method, path, null, new JSONObject());
            return download(segs.get(0).equals("central") ? "/" + path : last);
        }
        boolean upload = contentType.startsWith("multipart/form-data") && (last.equals("save") || last.equals("parse"));
        if (!bearer.isEmpty() && !tokenValid(bearer)) {
            record(method, path, null, new JSONObject());
            JSONObject refusal = message("error", AUTH_EXPIRED + " :");
            return json(500, refusal);
        }
        if (upload) {
            return upload(exchange, method, segs, contentType, body);
        }
        return table(method, segs, query, body);
    }

    // ------------------------------------------------------------------ tables

    private Reply table(String method, List<String> segs, Map<String, String> query, byte[] body) throws JSONException {
        String path = String.join("/", segs);
        Object json = body.length == 0 ? null : new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
        JSONObject bodyObject = json instanceof JSONObject ? (JSONObject) json : null;
        boolean envelope = bodyObject != null && (bodyObject.has("para") || "request".equals(bodyObject.optString("type")));
        String name = envelope ? bodyObject.optString("name", null) : null;
        JSONObject para = envelope ? bodyObject.optJSONObject("para") : bodyObject;
        para = para == null ? new JSONObject() : para;
        if (query.containsKey("params")) {
            // the Base64 text up to its padding: the app may append "?" and "=key&" parts to it
            Matcher base64 = Pattern.compile("[A-Za-z0-9_-]+=*").matcher(query.remove("params").replaceAll("\\s", ""));
            String encoded = base64.lookingAt() ? base64.group() : "";
            JSONObject decoded = new JSONObject(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8));
            for (Iterator<String> it = decoded.keys(); it.hasNext(); ) {
                String key = it.next();
                TableStore.put(para, key, decoded.opt(key));
            }
            envelope = true;
        }

        String area = segs.get(0).equals("oauth_data") && segs.size() > 2 ? segs.get(2) : segs.get(0);
        String last = segs.get(segs.size() - 1);
        String table;
        String op;
        JSONObject filters = new JSONObject();
        List<String> keys = new ArrayList<>();
        boolean jtable = false;
        boolean crud = OPS.contains(last) && segs.size() >= 2;
        if (crud) {
            table = segs.get(segs.size() - 2);
            op = last;
            envelope = true;
            if (table.equals(APP_PATH) && TableStore.route(TableStore.PATH, para.opt(TableStore.PATH))) {
                // the call acts on the route that its para's "path" names
                List<String> route = new ArrayList<>();
                for (String seg : para.getString(TableStore.PATH).split("/")) {
                    if (!seg.isEmpty()) {
                        route.add(seg);
                    }
                }
                if (route.size() >= 2) {
                    area = route.get(0).equals("oauth_data") && route.size() > 2 ? route.get(2) : route.get(0);
                    table = route.get(route.size() - 2);
                    op = route.get(route.size() - 1);
                }
            }
        } else if (segs.size() > 3 && Arrays.asList("rest", "res", "service").contains(segs.get(1))) {
            List<String> names = new ArrayList<>();
            for (String seg : segs.subList(3, segs.size())) {
                if (seg.contains("=")) {
                    for (String pair : seg.split(",")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            TableStore.put(filters, pair.substring(0, eq), pair.substring(eq + 1));
                        }
                    }
                } else if (!seg.equals("by") && !seg.equals("data")) {
                    names.add(seg);
                }
            }
            jtable = names.size() > 1 && names.get(0).equals("jtable");
            if (jtable) {
                names.remove(0);
            }
            int nameCount = jtable ? 1 : Math.min(2, names.size());
            table = String.join(".", names.subList(0, nameCount));
            keys.addAll(names.subList(nameCount, names.size()));
            if (envelope) {
                op = "select";
            } else if (method.equals("PUT")) {
                op = "update";
            } else if (method.equals("DELETE")) {
                op = "delete";
            } else if (method.equals("POST") && (jtable || nameCount == 1) && keys.isEmpty() && filters.length() == 0) {
                op = "insert";
            } else {
                op = "select";
            }
        } else {
            record(method, path, name, para);
            return json(404, message("error", "no such service: " + path));
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().isEmpty()) {
                TableStore.put(filters, entry.getKey(), entry.getValue());
            }
        }
        if (op.equals("select") || op.equals("insert")) {
            for (Iterator<String> it = filters.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!para.has(key)) {
                    TableStore.put(para, key, filters.opt(key));
                }
            }
        }
        record(method, path, name, para);
        table = store.resolve(area, table);
        JSONObject where = !crud && (filters.length() > 0 || !keys.isEmpty()) ? filters : null;

        JSONObject extra = store.extra(table, para);
        JSONObject result = new JSONObject();
        if (extra != null && (op.equals("insert") || op.equals("update"))) {
            result.put("extra", extra);
        }
        switch (op) {
            case "select": {
                List<JSONObject> rows = store.select(table, para, keys);
                if (!envelope && method.equals("GET")) {
                    return jtable && where != null ? json(200, rows.isEmpty() ? new JSONObject() : rows.get(0)) : json(200, new JSONArray(rows));
                }
                result.put("list", new JSONArray(rows));
                result.put("extra", extra == null ? new JSONObject() : extra);
                break;
            }
            case "insert": {
                List<JSONObject> rows = store.insert(table, para);
                if (jtable) {
                    return json(200, new JSONArray(rows));
                }
                result.put("value", store.insertAnswersId(table) ? rows.get(rows.size() - 1).opt("id") : rows.size());
                result.put("id", rows.get(rows.size() - 1).opt("id"));
                if (!envelope) {
                    result.put("list", new JSONArray(rows));
                }
                break;
            }
            case "update": {
                List<JSONObject> rows = store.update(table, para, where, keys);
                if (jtable) {
                    return json(200, new JSONArray(rows));
                }
                if ("disableAccessToken".equals(para.optString(TableStore.METHOD))) {
                    revoke(para.optString("access_token"));
                }
                result.put("value", store.updateAnswersId(table) && !rows.isEmpty() ? rows.get(0).opt("id") : rows.size());
                break;
            }
            default:
                result.put("value", store.delete(table, para, where, keys));
                break;
        }
        if (!envelope && result.has("value")) {
            // a raw write also gives its row count under the names REST callers read it by
            result.put("result", result.get("value")).put("count", result.get("value"));
        }
        return json(200, envelope ? new JSONObject().put("result", result) : result);
    }

    // ------------------------------------------------------------------ sign-in

    private Reply signInCall(String method, String path, Map<String, String> params, byte[] body) throws JSONException {
        switch (path) {
            case "oauth_auth/service/exchange": {
                record(method, path, null, new JSONObject(params));
                String username = params.get("username");
                JSONObject user = store.find("users", "username", username);
                if (user == null || !user.optString("password").equals(params.get("password"))) {
                    return json(401, message("error", "使用者名稱或密碼不配對!"));
                }
                String secret = newToken();
                synchronized (this) {
                    secrets.put(secret, username);
                }
                return text(200, "text/plain; charset=utf-8", secret);
            }
            case "oauth_auth/service/token_exchange": {
                // a signed-in user's access token for a one-time secret (as exchange gives for a password)
                record(method, path, null, new JSONObject(params));
                String username;
                synchronized (this) {
                    username = tokenValid(String.valueOf(params.get("access_token"))) ? accessTokens.get(params.get("access_token")) : null;
                    if (username != null) {
                        String secret = newToken();
                        secrets.put(secret, username);
                        return text(200, "text/plain; charset=utf-8", secret);
                    }
                }
                return json(401, message("error", AUTH_EXPIRED + " :"));
            }
            case "oauth_auth/service/oauth2/authorize": {
                record(method, path, null, new JSONObject(params));
                String redirect = params.get("redirect_uri");
                if (redirect == null || redirect.isEmpty() || !"code".equals(params.get("response_type"))) {
                    return text(400, "text/html; charset=utf-8", "<html><body>redirect_uri or response_type is not valid!</body></html>");
                }
                String username;
                synchronized (this) {
                    username = secrets.remove(String.valueOf(params.get("secret")));
                }
                String target = redirect + (redirect.contains("?") ? "&" : "?");
                if (username == null) {
                    String msg = Base64.getUrlEncoder().encodeToString("登入資訊已失效，請重新登入".getBytes(StandardCharsets.UTF_8));
                    target += "code=error&msg=" + msg;
                } else {
                    String code = newToken();
                    synchronized (this) {
                        codes.put(code, username);
                    }
                    target += "code=" + code;
                }
                Reply reply = text(302, "text/html; charset=utf-8", "");
                reply.headers.put("Location", target);
                return reply;
            }
            case "oauth_auth/service/oauth2/token": {
                record(method, path, null, new JSONObject(params));
                String grant = String.valueOf(params.get("grant_type"));
                String username;
                synchronized (this) {
                    if (grant.equals("authorization_code")) {
                        username = codes.remove(String.valueOf(params.get("code")));
                    } else if (grant.equals("preauth_token")) {
                        username = preauthTokens.remove(String.valueOf(params.get("preauth_token")));
                    } else {
                        username = null;
                    }
                    if (username != null) {
                        return json(200, issueTokens(username));
                    }
                }
                JSONObject error = new JSONObject().put("error", "invalid_grant").put("error_description", grant + " is not valid");
                return json(400, error);
            }
            case "oauth_auth/service/token/oauth_userinfo/select": {
                JSONObject envelope = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject para = envelope.optJSONObject("para") == null ? new JSONObject() : envelope.optJSONObject("para");
                record(method, path, envelope.optString("name", null), para);
                String token = para.optString("access_token");
                JSONObject result = new JSONObject();
                JSONObject user = null;
                synchronized (this) {
                    if (tokenValid(token)) {
                        user = store.find("users", "username", accessTokens.get(token));
                    }
                }
                if (user != null) {
                    user.remove("password");
                    result.put("list", new JSONArray().put(user));
                }
                return json(200, new JSONObject().put("result", result));
            }
            default:
                record(method, path, null, new JSONObject(params));
                return json(404, message("error", "no such service: " + path));
        }
    }

    private synchronized JSONObject issueTokens(String username) {
        String access = newToken();
        String preauth = newToken();
        accessTokens.put(access, username);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        preauthTokens.put(preauth, username);
        try {
            return new JSONObject().put("access_token", access).put("preauth_token", preauth);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized boolean tokenValid(String token) {
        Long expiry = accessExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private synchronized void revoke(String accessToken) {
        accessTokens.remove(accessToken);
        accessExpiry.remove(accessToken);
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------ files

    /** Stores the "file" part and answers {"status":"success","result":{"save"|"parse":{...}}}. */
    private Reply upload(HttpExchange exchange, String method, List<String> segs, String contentType, byte[] body) throws JSONException {
        String path = String.join("/", segs);
        String header = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = header.substring(contentType.indexOf("boundary=") + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        JSONObject envelope = new JSONObject();
        String fileName = null;
        byte[] fileBytes = null;
        for (Map.Entry<String, Object[]> part : multipart(body, boundary).entrySet()) {
            byte[] bytes = (byte[]) part.getValue()[1];
            if (part.getKey().equals("json")) {
                envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } else if (part.getKey().equals("file")) {
                fileName = (String) part.getValue()[0];
                fileBytes = bytes;
            }
        }
        JSONObject para = envelope.optJSONObject("para") == null ? new JSONObject() : envelope.optJSONObject("para");
        record(method, path, envelope.optString("name", null), para);
        if (fileBytes == null) {
            return json(400, message("error", "no file part"));
        }
        String area = segs.get(0).equals("oauth_upload") && segs.size() > 2 ? segs.get(2) : segs.get(0);
        String table = segs.get(segs.size() - 2);
        String folder = para.optString("folder_name", table).replaceAll("[^A-Za-z0-9_-]", "_");
        String uuid = newToken();
        String ext = fileName != null && fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : "";
        String savePath = "/central/webapi/upload/" + area + "/" + folder + "/" + uuid + ext;
        StoredFile stored = new StoredFile(fileName == null ? uuid + ext : fileName, fileBytes);
        synchronized (this) {
            files.put(uuid, stored);
            files.put(savePath, stored);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        JSONObject info = new JSONObject()
                .put("filename", stored.name)
                .put("filesavepath", savePath)
                .put("filefullpath", "http://" + (host == null ? "127.0.0.1:" + getPort() : host) + savePath)
                .put("filesize", fileBytes.length)
                .put("uuid", uuid);
        JSONObject saved = new JSONObject().put("uuid", uuid).put("file_list", new JSONArray().put(info));
        if ("true".equals(para.optString("db"))) {
            JSONObject row = TableStore.copy(para);
            for (String option : UPLOAD_OPTIONS) {
                row.remove(option);
            }
            for (Iterator<String> it = info.keys(); it.hasNext(); ) {
                String key = it.next();
                row.put(key, info.opt(key));
            }
            List<JSONObject> rows = store.insert(store.resolve(area, table), row);
            saved.put("id", rows.get(0).opt("id"));
        }
        JSONObject result = new JSONObject().put(segs.get(segs.size() - 1), saved);
        return json(200, new JSONObject().put("status", "success").put("result", result));
    }

    private Reply download(String key) {
        StoredFile file;
        synchronized (this) {
            file = files.get(key);
        }
        File onDisk = dataFiles == null ? null : new File(dataFiles, key);
        try {
            if (file == null && onDisk.isFile() && onDisk.getCanonicalPath().startsWith(dataFiles.getCanonicalPath() + File.separator)) {
                file = new StoredFile(onDisk.getName(), java.nio.file.Files.readAllBytes(onDisk.toPath()));
            }
        } catch (IOException e) {
            return json(500, message("error", e.toString()));
        }
        if (file == null) {
            return json(404, message("error", "no such file"));
        }
        String type = URLConnection.guessContentTypeFromName(file.name);
        Reply reply = new Reply();
        reply.type = type == null ? "application/octet-stream" : type;
        reply.body = file.bytes;
        try {
            reply.headers.put("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    /** Parts of a multipart/form-data body: name -> {file name or null, bytes}. */
    private static Map<String, Object[]> multipart(byte[] body, String boundary) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                parts.put(name, new Object[]{attribute(headers, "filename"), content});
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    private synchronized void record(String method, String path, String name, JSONObject para) {
        requests.add(new Request(method, path, name, TableStore.copy(para)));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out, as a form parser would
            }
        }
        return map;
    }

    private static JSONObject message(String status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(int status, Object value) {
        return text(status, "application/json; charset=utf-8", value.toString());
    }

    private static Reply text(int status, String type, String body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.type = type;
        reply.body = body.getBytes(StandardCharsets.UTF_8);
        return reply;
    }
}
