package stubs.dropbox;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Dropbox's API server (HTTP API v2 on api.dropboxapi.com and content.dropboxapi.com),
 * which this machine cannot reach. The unchanged dropbox-core-sdk talks HTTPS to those hosts through
 * StandardHttpRequestor (URL.openConnection); install() sets a URLStreamHandlerFactory, once per JVM,
 * whose https handler answers Dropbox's hosts in-process (DropboxConnection) and hands every other
 * host to the JDK's own handler.
 *
 * Served: /2/files/upload, /2/files/upload_session/start, /2/files/upload_session/append_v2 and
 * /2/files/upload_session/finish. The account's files are kept in <account folder>/Dropbox, open
 * upload sessions in <account folder>/sessions. Arguments come from the Dropbox-API-Arg header, the
 * data from the body; answers are the JSON the SDK parses (FileMetadata, UploadSessionStartResult,
 * or an error wrapper with status 409). Any bearer token is accepted: sign-in is the SDK's own
 * AuthActivity and is not served here.
 *
 * State lives on disk and in system properties, so every Robolectric sandbox (each with its own class
 * loader) reaches the same account, whichever sandbox installed the handler.
 */
public final class DropboxServer {
    private static final String ROOT_PROPERTY = "stubs.dropbox.root";
    private static final String QUOTA_PROPERTY = "stubs.dropbox.quota";
    private static final String INSTALLED_PROPERTY = "stubs.dropbox.installed";
    /** Space of a Dropbox Basic account. */
    private static final long DEFAULT_QUOTA = 2L * 1024 * 1024 * 1024;
    // An interned string: one lock for the copies of this class in every sandbox class loader.
    private static final Object LOCK = DropboxServer.class.getName().intern();

    private DropboxServer() {
    }

    /** Points the server at an account folder (made if missing) and installs the https handler. */
    public static void install(File accountFolder) {
        synchronized (LOCK) {
            new File(accountFolder, "Dropbox").mkdirs();
            new File(accountFolder, "sessions").mkdirs();
            System.setProperty(ROOT_PROPERTY, accountFolder.getAbsolutePath());
            System.clearProperty(QUOTA_PROPERTY);
            if (System.getProperty(INSTALLED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(new HandlerFactory());
                System.setProperty(INSTALLED_PROPERTY, "true");
            }
        }
    }

    /** The account's space in bytes; an upload past it fails with insufficient_space. */
    public static void setQuota(long bytes) {
        System.setProperty(QUOTA_PROPERTY, Long.toString(bytes));
    }

    /** The folder holding the account's files (Dropbox path "/a.wav" is filesFolder()/a.wav). */
    public static File filesFolder() {
        return new File(System.getProperty(ROOT_PROPERTY), "Dropbox");
    }

    private static File sessionsFolder() {
        return new File(System.getProperty(ROOT_PROPERTY), "sessions");
    }

    static boolean isDropboxHost(String host) {
        return host.equalsIgnoreCase("api.dropboxapi.com")
                || host.equalsIgnoreCase("content.dropboxapi.com")
                || host.equalsIgnoreCase("notify.dropboxapi.com");
    }

    private static final class HandlerFactory implements URLStreamHandlerFactory {
        // Made before the factory is set, so it keeps the JDK's own https handler.
        private final URL jdkHttps;

        HandlerFactory() {
            try {
                jdkHttps = new URL("https://localhost/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"https".equalsIgnoreCase(protocol))
                return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (isDropboxHost(url.getHost()))
                        return new DropboxConnection(url);
                    URL other = new URL(jdkHttps, url.toExternalForm());
                    return proxy == null ? other.openConnection() : other.openConnection(proxy);
                }
            };
        }
    }

    /** An answer: HTTP status, content type and body. */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    static Answer handle(String host, String path, Map<String, String> headers, byte[] body) {
        synchronized (LOCK) {
            String auth = headers.get("authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
                return new Answer(401, "application/json", new JSONObject(wrap(tag("invalid_access_token"),
                        "invalid_access_token")).toString());
            if (!host.equalsIgnoreCase("content.dropboxapi.com") || !path.startsWith("/2/files/upload"))
                return badInput("Unknown API function: \"" + path + "\"");
            JSONObject arg;
            try {
                arg = new JSONObject(headers.containsKey("dropbox-api-arg") ? headers.get("dropbox-api-arg") : "{}");
                switch (path) {
                    case "/2/files/upload":
                        return upload(arg, body);
                    case "/2/files/upload_session/start":
                        return start(arg, body);
                    case "/2/files/upload_session/append_v2":
                        return append(arg.getJSONObject("cursor"), arg.optBoolean("close"), body);
                    case "/2/files/upload_session/finish":
                        return finish(arg.getJSONObject("cursor"), arg.getJSONObject("commit"), body);
                    default:
                        return badInput("Unknown API function: \"" + path + "\"");
                }
            } catch (JSONException | ParseException e) {
                return badInput("Error in call to API function \"" + path + "\": " + e.getMessage());
            } catch (IOException e) {
                return new Answer(500, "text/plain", "Internal server error: " + e);
            }
        }
    }

    private static Answer upload(JSONObject commit, byte[] body) throws JSONException, IOException, ParseException {
        File data = File.createTempFile("upload", ".part", sessionsFolder());
        try {
            Files.write(data.toPath(), body);
            JSONObject writeError = new JSONObject();
            JSONObject meta = commit(commit, data, writeError);
            if (meta != null)
                return ok(meta);
            // UploadError.path is an UploadWriteFailed: its fields sit beside the tag.
            JSONObject error = tag("path").put("reason", writeError).put("upload_session_id", "");
            return conflict(error, "path/" + writeError.getString(".tag"));
        } finally {
            data.delete();
        }
    }

    private static Answer start(JSONObject arg, byte[] body) throws JSONException, IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Files.write(new File(sessionsFolder(), id).toPath(), body);
        if (arg.optBoolean("close"))
            new File(sessionsFolder(), id + ".closed").createNewFile();
        return ok(new JSONObject().put("session_id", id));
    }

    /** Null when the cursor fits the session, else the UploadSessionLookupError. */
    private static JSONObject lookup(JSONObject cursor) throws JSONException {
        File data = new File(sessionsFolder(), cursor.getString("session_id"));
        if (cursor.getString("session_id").contains(File.separator) || !data.isFile())
            return tag("not_found");
        if (new File(sessionsFolder(), data.getName() + ".closed").exists())
            return tag("closed");
        if (cursor.getLong("offset") != data.length())
            return tag("incorrect_offset").put("correct_offset", data.length());
        return null;
    }

    private static Answer append(JSONObject cursor, boolean close, byte[] body) throws JSONException, IOException {
        JSONObject error = lookup(cursor);
        if (error != null)
            return conflict(error, error.getString(".tag"));
        File data = new File(sessionsFolder(), cursor.getString("session_id"));
        try (OutputStream out = new FileOutputStream(data, true)) {
            out.write(body);
        }
        if (close)
            new File(sessionsFolder(), data.getName() + ".closed").createNewFile();
        return new Answer(200, "application/json", "null");
    }

    private static Answer finish(JSONObject cursor, JSONObject commit, byte[] body)
            throws JSONException, IOException, ParseException {
        JSONObject error = lookup(cursor);
        if (error != null)
            return conflict(tag("lookup_failed").put("lookup_failed", error),
                    "lookup_failed/" + error.getString(".tag"));
        File data = new File(sessionsFolder(), cursor.getString("session_id"));
        try (OutputStream out = new FileOutputStream(data, true)) {
            out.write(body);
        }
        JSONObject writeError = new JSONObject();
        JSONObject meta = commit(commit, data, writeError);
        data.delete();
        new File(sessionsFolder(), data.getName() + ".closed").delete();
        if (meta != null)
            return ok(meta);
        return conflict(tag("path").put("path", writeError), "path/" + writeError.getString(".tag"));
    }

    /**
     * Moves the uploaded data to commit.path by the write mode. Returns the FileMetadata, or null
     * with the WriteError's fields put into writeError.
     */
    private static JSONObject commit(JSONObject commit, File data, JSONObject writeError)
            throws JSONException, IOException, ParseException {
        String path = commit.getString("path");
        if (!path.startsWith("/") || path.endsWith("/") || ("/" + path + "/").contains("/../")
                || ("/" + path + "/").contains("/./") || path.contains("//")) {
            writeError.put(".tag", "malformed_path");
            return null;
        }
        Object modeArg = commit.opt("mode");
        String mode = modeArg instanceof JSONObject ? ((JSONObject) modeArg).getString(".tag")
                : modeArg == null ? "add" : modeArg.toString();
        if (!mode.equals("add") && !mode.equals("overwrite")) {
            writeError.put(".tag", "other");
            return null;
        }
        File target = existing(path);
        if (target != null && target.isDirectory()) {
            writeError.put(".tag", "conflict").put("conflict", tag("folder"));
            return null;
        }
        if (target != null && mode.equals("add") && !sameBytes(target, data)) {
            if (!commit.optBoolean("autorename")) {
                writeError.put(".tag", "conflict").put("conflict", tag("file"));
                return null;
            }
            target = renamed(path);
        }
        if (target == null)
            target = new File(filesFolder(), path.substring(1));
        long replaced = target.isFile() ? target.length() : 0;
        if (used(filesFolder()) - replaced + data.length() > quota()) {
            writeError.put(".tag", "insufficient_space");
            return null;
        }
        target.getParentFile().mkdirs();
        Files.copy(data.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        Date clientModified = commit.has("client_modified")
                ? format.parse(commit.getString("client_modified")) : now;
        target.setLastModified(clientModified.getTime());
        String display = target.getAbsolutePath().substring(filesFolder().getAbsolutePath().length());
        return new JSONObject()
                .put(".tag", "file")
                .put("name", target.getName())
                .put("id", "id:" + digest(display.toLowerCase(Locale.ROOT)).substring(0, 22))
                .put("client_modified", format.format(clientModified))
                .put("server_modified", format.format(now))
                .put("rev", String.format("%016x", System.nanoTime()))
                .put("size", target.length())
                .put("path_lower", display.toLowerCase(Locale.ROOT))
                .put("path_display", display);
    }

    /** The file or folder at path, matched without regard to case as Dropbox does; null if none. */
    private static File existing(String path) {
        File at = filesFolder();
        for (String name : path.substring(1).split("/")) {
            File found = null;
            String[] names = at.isDirectory() ? at.list() : null;
            for (int i = 0; names != null && i < names.length && found == null; i++)
                if (names[i].equalsIgnoreCase(name))
                    found = new File(at, names[i]);
            if (found == null)
                return null;
            at = found;
        }
        return at;
    }

    /** "a.wav" -> "a (1).wav", "a (2).wav", ... the first name not taken. */
    private static File renamed(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash + 1)
            dot = path.length();
        for (int n = 1; ; n++) {
            String candidate = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
            if (existing(candidate) == null)
                return new File(filesFolder(), candidate.substring(1));
        }
    }

    private static boolean sameBytes(File a, File b) throws IOException {
        return a.isFile() && a.length() == b.length()
                && java.util.Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    }

    private static long used(File folder) {
        long total = 0;
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            total += files[i].isDirectory() ? used(files[i]) : files[i].length();
        return total;
    }

    private static long quota() {
        String value = System.getProperty(QUOTA_PROPERTY);
        return value == null ? DEFAULT_QUOTA : Long.parseLong(value);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject tag(String tag) {
        try {
            return new JSONObject().put(".tag", tag);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> wrap(JSONObject error, String summary) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("error_summary", summary + "/");
        map.put("error", error);
        return map;
    }

    private static Answer ok(JSONObject result) {
        return new Answer(200, "application/json", result.toString());
    }

    private static Answer conflict(JSONObject error, String summary) {
        return new Answer(409, "application/json", new JSONObject(wrap(error, summary)).toString());
    }

    private static Answer badInput(String message) {
        return new Answer(400, "text/plain; charset=utf-8", message);
    }
}
