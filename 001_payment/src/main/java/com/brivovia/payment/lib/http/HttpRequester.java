package com.brivovia.payment.lib.http;

import com.brivovia.payment.lib.logger.Logs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form to the payment server and returns the reply body.
 *
 * <p>The one setting is the system property {@value #SERVER_PROPERTY} (e.g.
 * {@code http://127.0.0.1:8123}): when set, the scheme, host and port of every request URL are
 * replaced by it while path and query stay; unset, URLs are used as they are.
 */
public class HttpRequester {

    public static final String SERVER_PROPERTY = "payment.server";

    private static final String TAG = "HttpRequester";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Posts form (UTF-8, application/x-www-form-urlencoded) to url.
     *
     * @return the reply body; null when there is none (no entity, or a status other than 2xx)
     * @throws IOException when the server cannot be reached or the exchange fails (an
     *                     org.apache.http.client.ClientProtocolException for protocol errors)
     */
    public byte[] request(String url, Map<String, String> form) throws IOException {
        // Done first, so a bad payment.server setting fails before any connection is made.
        String target = applyServerSetting(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // A null form posts an empty body.
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        HttpPost post = new HttpPost(target);
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        Logs.d(TAG, "POST " + target);

        // A new client is made for every request, and the finally below closes it together with
        // its single connection.
        CloseableHttpClient client = newClient();
        try {
            CloseableHttpResponse response = client.execute(post);
            try {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // Any non-2xx status returns null, just like a missing entity, so callers cannot
                // tell the two apart.
                if (status < 200 || status >= 300) {
                    Logs.e(TAG, "POST " + target + " answered HTTP " + status);
                    // The body is read off so that the connection can be released.
                    EntityUtils.consumeQuietly(entity);
                    return null;
                }
                return entity == null ? null : EntityUtils.toByteArray(entity);
            } finally {
                // The response is closed before the client.
                response.close();
            }
        } catch (NoSuchMethodError e) {
            // The Android platform jar carries older copies of a few org.apache.http classes
            // (ConnectTimeoutException among them); when they come first on the class path, the
            // client's report of a connect timeout fails to link. It is still a network failure.
            throw new IOException("Connection to " + target + " failed", e);
        } finally {
            client.close();
        }
    }

    /** Replaces scheme, host and port of url by the {@value #SERVER_PROPERTY} setting, if set. */
    static String applyServerSetting(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        // A blank setting counts as unset.
        if (server == null || server.trim().length() == 0) {
            return url;
        }
        try {
            URI base = new URI(server.trim());
            URI original = new URI(url);
            // Both scheme and authority are required. For example, "localhost:8123" parses as
            // scheme "localhost" with no authority and is refused.
            if (base.getScheme() == null || base.getRawAuthority() == null) {
                throw new IOException(SERVER_PROPERTY + " is not a server address: " + server);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(base.getScheme()).append("://").append(base.getRawAuthority());
            if (original.getRawPath() != null) {
                sb.append(original.getRawPath());
            }
            if (original.getRawQuery() != null) {
                sb.append('?').append(original.getRawQuery());
            }
            return sb.toString();
        } catch (URISyntaxException e) {
            throw new IOException("Bad address: " + e.getMessage(), e);
        }
    }

    /**
     * A client with its own connection sockets: the client's default TLS factory is not used,
     * because it needs org.apache.http.conn.ssl classes that the Android platform jar also
     * carries in an older form.
     */
    private static CloseableHttpClient newClient() {
        // "https" goes through TlsSocketFactory. A scheme other than these two has no factory.
        Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        // Connecting may take up to 15 s. The 30 s socket timeout bounds each wait for data, not
        // the whole reply.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(READ_TIMEOUT_MS)
                .build();
        return HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(sockets))
                .setDefaultRequestConfig(config)
                .build();
    }

    /** TLS over the platform's default SSL socket factory, with the host name checked. */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            // An unconnected plain socket. TLS is layered on only after it connects.
            return SocketFactory.getDefault().createSocket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                // If connect throws, the socket is closed here so it does not leak.
                sock.connect(remoteAddress, connectTimeout);
            } catch (IOException e) {
                sock.close();
                throw e;
            }
            // The host name, not the resolved address, is passed on, so the certificate is checked
            // against the name.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // With autoClose true, closing the TLS socket also closes the plain socket under it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // Has to be set before the handshake. "HTTPS" makes the handshake fail when the
            // certificate does not match target.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            try {
                // The handshake starts here so that its failures surface from connectSocket, where
                // the socket is then closed.
                ssl.startHandshake();
            } catch (IOException e) {
                ssl.close();
                throw e;
            }
            return ssl;
        }
    }
}
