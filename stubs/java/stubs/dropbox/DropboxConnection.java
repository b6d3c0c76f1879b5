package stubs.dropbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Stand-in for an HTTPS connection to Dropbox's API hosts (see DropboxServer): the request (method,
 * headers, body) is kept in memory and answered in-process by DropboxServer when the response is
 * first asked for. TLS settings the SDK makes (socket factory, hostname verifier, timeouts) are kept
 * by HttpsURLConnection and have nothing to act on.
 */
class DropboxConnection extends HttpsURLConnection {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private Map<String, String> headers;
    private DropboxServer.Answer answer;

    DropboxConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
        if (headers == null) {
            headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
                if (e.getKey() != null && !e.getValue().isEmpty())
                    headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
        }
        connected = true;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!getDoOutput())
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false");
        if (answer != null)
            throw new ProtocolException("Cannot write output after reading input.");
        connect();
        return body;
    }

    private DropboxServer.Answer answer() {
        connect();
        if (answer == null)
            answer = DropboxServer.handle(url.getHost(), url.getPath(), headers, body.toByteArray());
        return answer;
    }

    @Override
    public int getResponseCode() {
        return answer().status;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (answer().status >= 400)
            throw new FileNotFoundException(url.toString() + " answered " + answer.status);
        return new ByteArrayInputStream(answer.body);
    }

    @Override
    public InputStream getErrorStream() {
        return answer != null && answer.status >= 400 ? new ByteArrayInputStream(answer.body) : null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        fields.put("Content-Type", Collections.singletonList(answer().contentType));
        fields.put("Content-Length", Collections.singletonList(Integer.toString(answer.body.length)));
        return fields;
    }

    @Override
    public String getHeaderField(String name) {
        List<String> values = getHeaderFields().get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public String getCipherSuite() {
        return null;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return null;
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("in-process stand-in: no server certificate");
    }
}
