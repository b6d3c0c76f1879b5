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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Dropbox's API server (HTTP API v2 on content.dropboxapi.com), which this machine
 * cannot reach. The unchanged dropbox-core-sdk talks HTTPS to that host through
 * StandardHttpRequestor (URL.openConnection); install() sets a URLStreamHandlerFactory, once per JVM,
 * whose https handler answers that host in-process (DropboxConnection) and hands every other host
 * to the JDK's own handler.
 *
 * Served: /2/files/upload, /2/files/upload_session/start, /2/files/upload_session/append_v2 and
 * /2/files/upload_session/finish. The account's files are kept in <account folder>/Dropbox, open
 * upload sessions in <account folder>/sessions. Arguments come from the Dropbox-API-Arg header, the
 * data from the body; answers are the JSON the SDK parses (FileMetadata, UploadSessionStartResult,
 * or an error wrapper with status 409). Any bearer token is accepted and kept as the last one
 * received: sign-in is the SDK's own AuthActivity and is not served here.
 *
 * State lives on disk and in system properties, so every Robolectric sandbox (each with its own class
 * loader) reaches the same account, whichever sandbox installed the handler.
 */
public final class DropboxServer {
    private static final String ROOT_PROPERTY = "stubs.dropbox.root";
    private static final String AUTHORIZATION_PROPERTY = "stubs.dropbox.authorization";
    private static final String INSTALLED_PROPERTY = "stubs.dropbox.installed";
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
            if (System.getProperty(INSTALLED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(new HandlerFactory());
                System.setProperty(INSTALLED_PROPERTY, "true");
            }
        }
    }

    /** The folder holding the account's files (Dropbox path "/a.wav" is filesFolder()/a.wav). */
    public static File filesFolder() {
        return new File(System.getProperty(ROOT_PROPERTY), "Dropbox");
    }

    private static File sessionsFolder() {
        return new File(System.getProperty(ROOT_PROPERTY), "sessions");
    }

    /** The Authorization header of the last request ("Bearer " and the access token). */
    public static String lastAuthorization() {
        return System.getProperty(AUTHORIZATION_PROPERTY);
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
                    return openConnection(url, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (url.getHost().equalsIgnoreCase("content.dropboxapi.com"))
                        return new DropboxConnection(url);
                    return new URL(jdkHttps, url.toExternalForm()).openConnection(proxy);
                }
            };
        }
    }

    /** An answer: HTTP status and body. */
    static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    static Answer handle(String path, String authorization, String argument, byte[] body) {
        synchronized (LOCK) {
            System.setProperty(AUTHORIZATION_PROPERTY, String.valueOf(authorization));
            try {
                JSONObject arg = new JSONObject(argument == null ? "{}" : argument);
                switch (path) {
                    case "/2/files/upload":
                        File target = new File(filesFolder(), arg.getString("path").substring(1));
                        Files.write(target.toPath(), body);
                        return ok(metadata(target));
                    case "/2/files/upload_session/start":
                        String id = UUID.randomUUID().toString();
                        Files.write(new File(sessionsFolder(), id).toPath(), body);
                        return ok(new JSONObject().put("session_id", id));
                    case "/2/files/upload_session/append_v2":
                        return append(arg.getJSONObject("cursor"), body, null);
                    case "/2/files/upload_session/finish":
                        return append(arg.getJSONObject("cursor"), body, arg.getJSONObject("commit"));
                    default:
                        return new Answer(400, "Unknown API function: \"" + path + "\"");
                }
            } catch (JSONException | IOException e) {
                return new Answer(500, e.toString());
            }
        }
    }

    /**
     * Adds the data to the session at the cursor's offset; with a commit, moves the session's data
     * to commit.path (mode "add" keeps a file already there and answers a conflict).
     */
    private static Answer append(JSONObject cursor, byte[] body, JSONObject commit)
            throws JSONException, IOException {
        File data = new File(sessionsFolder(), cursor.getString("session_id"));
        JSONObject error = null;
        if (!data.isFile())
            error = tag("not_found");
        else if (cursor.getLong("offset") != data.length())
            error = tag("incorrect_offset").put("correct_offset", data.length());
        if (error != null)
            return conflict(commit == null ? error : tag("lookup_failed").put("lookup_failed", error));
        try (OutputStream out = new FileOutputStream(data, true)) {
            out.write(body);
        }
        if (commit == null)
            return new Answer(200, "null");
        File target = new File(filesFolder(), commit.getString("path").substring(1));
        if ("add".equals(commit.optString("mode", "add")) && target.exists())
            return conflict(tag("path").put("path", tag("conflict").put("conflict", tag("file"))));
        Files.move(data.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return ok(metadata(target));
    }

    /** The FileMetadata of a stored file. */
    private static JSONObject metadata(File target) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        String path = "/" + target.getName();
        return new JSONObject()
                .put("name", target.getName())
                .put("id", "id:" + target.getName())
                .put("client_modified", now)
                .put("server_modified", now)
                .put("rev", String.format("%016x", System.nanoTime()))
                .put("size", target.length())
                .put("path_lower", path.toLowerCase(Locale.ROOT))
                .put("path_display", path);
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    private static Answer ok(JSONObject result) {
        return new Answer(200, result.toString());
    }

    private static Answer conflict(JSONObject error) throws JSONException {
        return new Answer(409, new JSONObject().put("error", error).toString());
    }
}
