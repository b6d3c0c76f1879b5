package stubs.dropbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for an HTTPS connection to Dropbox's content host (see DropboxServer): the request body
 * is kept in memory and answered in-process by DropboxServer when the response is first asked for.
 * TLS settings the SDK makes (socket factory, timeouts) are kept by HttpsURLConnection and have
 * nothing to act on.
 */
class DropboxConnection extends HttpsURLConnection {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private DropboxServer.Answer answer;

    DropboxConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    private DropboxServer.Answer answer() {
        if (answer == null)
            answer = DropboxServer.handle(url.getPath(), getRequestProperty("Authorization"),
                    getRequestProperty("Dropbox-API-Arg"), body.toByteArray());
        return answer;
    }

    @Override
    public int getResponseCode() {
        return answer().status;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(answer().body);
    }

    @Override
    public InputStream getErrorStream() {
        return getInputStream();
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
    public Certificate[] getServerCertificates() {
        return null;
    }
}
