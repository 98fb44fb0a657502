/*
 * main makes an SM2 key pair, gives the private key to start, finds the chosen port with port, and
 * sends three calls with the shared KEYS: a plain GET, a plain POST and a POST encrypted with the
 * public key. Within the filter chain, EncryptFilter runs first, then the sign filter, then
 * EchoServlet, which answers every path. On the way back the order reverses, so EncryptFilter
 * handles the answer last.
 */
package com.alipay.sofa.example.api;

import com.alipay.sofa.gateway.api.client.DefaultApiClient;
import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.domain.request.DefaultSdkApiRequest;
import com.alipay.sofa.gateway.api.domain.response.DefaultSdkApiResponse;
import com.alipay.sofa.gateway.api.filter.http.ApiServletSignFilter;
import com.alipay.sofa.gateway.api.filter.http.RepeatableWriteHttpServletResponse;
import com.alipay.sofa.gateway.api.internal.encrypt.CryptoUtil;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptClient;
import com.alipay.sofa.gateway.api.internal.encrypt.EncryptEnum;
import com.alipay.sofa.gateway.api.internal.encrypt.SM2SM4;
import com.alipay.sofa.gateway.api.internal.util.io.IOUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.HttpClients;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.util.BigIntegers;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The gateway API client against a servlet guarded by ApiServletSignFilter, on Jetty 6 on
 * loopback. Paths under /api/ are signed; /open/ is not. A body encrypted with the SM2 public key
 * is decrypted with the private key and the answer encrypted back, in the client's order: the
 * request's signature covers its ciphertext and the answer's its plaintext, so the answer is
 * encrypted outside the sign filter (EncryptFilter) and the request decrypted inside it.
 */
public class ApiExample {

    /**
     * Handed both to the sign filter and to each client, so the two sides use the same key list.
     */
    public static final List<ApiSecretKey> KEYS = Collections.singletonList(new ApiSecretKey(
                                                    "key1", "example-secret"));

    /** {private key PEM, public key PEM} on sm2p256v1 */
    public static String[] newSm2KeyPair() {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        // The private scalar d is drawn uniformly from [1, n-1], the valid range for a key on a
        // curve of order n.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE,
            curve.getN().subtract(BigInteger.ONE), new SecureRandom());
        // Q = d·G, normalized to affine coordinates and compressed: 33 bytes, a prefix byte plus
        // the 32-byte x coordinate.
        byte[] q = curve.getG().multiply(d).normalize().getEncoded(true);
        // d is left-padded to exactly 32 bytes, so a small scalar still gives a fixed-length key;
        // index 0 is private and index 1 public, as main relies on.
        return new String[] { pem("PRIVATE", BigIntegers.asUnsignedByteArray(32, d)),
                pem("PUBLIC", q) };
    }

    /**
     * The body is the raw bytes as given, on a single base64 line, not a DER structure.
     */
    private static String pem(String type, byte[] raw) {
        return "-----BEGIN " + type + " KEY-----\n" + Base64.getEncoder().encodeToString(raw)
               + "\n-----END " + type + " KEY-----";
    }

    /** Starts Jetty on 127.0.0.1 on a free port. */
    public static Server start(String privateKeyPem) throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS choose, and port reads the real number after server.start.
        connector.setPort(0);
        server.addConnector(connector);
        Context context = new Context(server, "/");
        ApiServletSignFilter filter = new ApiServletSignFilter();
        filter.setApiSecretKeys(KEYS);
        filter.setSignUriRegex("/api/.*");
        filter.setCheckSign(true);
        // Added before the sign filter for the same mapping, so it runs first on requests and
        // finishes last on answers.
        context.addFilter(new FilterHolder(new EncryptFilter(privateKeyPem)), "/*", Handler.DEFAULT);
        context.addFilter(new FilterHolder(filter), "/*", Handler.DEFAULT);
        context.addServlet(new ServletHolder(new EchoServlet()), "/*");
        server.start();
        return server;
    }

    public static int port(Server server) {
        // Valid only after start; start adds a single connector.
        return server.getConnectors()[0].getLocalPort();
    }

    /**
     * The gateway's part before the sign filter: takes the call's SM4 key and IV from the
     * encrypt-key header (SM2 with the private key) for the servlet, and encrypts the answer the
     * sign filter has signed.
     */
    static class EncryptFilter implements Filter {

        /**
         * Request attribute under which the decrypted two-element key array reaches EchoServlet.
         */
        static final String KEY_IV = "sm4KeyIv";

        private final String privateKeyPem;

        EncryptFilter(String privateKeyPem) {
            this.privateKeyPem = privateKeyPem;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response,
                             FilterChain chain) throws IOException, ServletException {
            String encryptKey = ((HttpServletRequest) request)
                .getHeader(EncryptClient.ENCRYPT_KEY_HEADER);
            // Without the header, both the request and the answer pass through unencrypted.
            if (encryptKey == null) {
                chain.doFilter(request, response);
                return;
            }
            // Yields a two-element array whose elements are passed, in this order, to encode here
            // and to sm4_decrypt in the servlet.
            byte[][] keyIv = SM2SM4.sm2_decrypt(Base64.getDecoder().decode(encryptKey),
                privateKeyPem);
            request.setAttribute(KEY_IV, keyIv);
            // Buffers what the chain writes, so the whole answer can be encrypted at once.
            RepeatableWriteHttpServletResponse plain = new RepeatableWriteHttpServletResponse(
                (HttpServletResponse) response);
            // If the chain throws, the encryption below is skipped and the exception reaches
            // Jetty.
            chain.doFilter(request, plain);
            // Only the body is encrypted, and it reaches the real response only after the whole
            // chain has returned.
            response.getOutputStream().write(
                SM2SM4.encode(plain.getContentAsBytes(), keyIv[0], keyIv[1]));
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    static class EchoServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("application/json;charset=UTF-8");
            // A missing name parameter puts the text null into the message.
            resp.getWriter().write("{\"message\":\"hello " + req.getParameter("name") + "\"}");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The stream is read once, in full, before deciding whether to decrypt it.
            byte[] body = IOUtils.toByteArray(req.getInputStream());
            byte[][] keyIv = (byte[][]) req.getAttribute(EncryptFilter.KEY_IV);
            if (keyIv != null) {
                // Strips PKCS#7 padding after the SM4 decrypt: a 6-byte body padded to a 16-byte
                // block ends in ten bytes of value 10, and all of them are removed.
                body = CryptoUtil.unpaddingPKCS7(SM2SM4.sm4_decrypt(body, keyIv[0], keyIv[1]));
            }
            resp.setContentType("application/json;charset=UTF-8");
            resp.getOutputStream().write(echo(body));
        }

        private static byte[] echo(byte[] body) throws IOException {
            // Wraps the body unchanged as the value of echo, e.g. {"amount":42} becomes
            // {"echo":{"amount":42}}.
            return ("{\"echo\":" + new String(body, "UTF-8") + "}").getBytes("UTF-8");
        }
    }

    public static void main(String[] args) throws Exception {
        String[] keyPair = newSm2KeyPair();
        Server server = start(keyPair[0]);
        try {
            String gatewayUrl = "http://127.0.0.1:" + port(server) + "/";
            DefaultApiClient client = new DefaultApiClient(gatewayUrl, KEYS);

            DefaultSdkApiRequest get = new DefaultSdkApiRequest();
            get.setPath("/api/hello");
            // EchoServlet's doGet reads this as the name parameter.
            get.getBizParams().put("name", "gateway");
            System.out.println("GET  (HttpURLConnection): " + client.execute(get).getBody());

            // Switches this client's transport for the POST that follows.
            client.setHttpClient(HttpClients.createDefault());
            DefaultSdkApiRequest post = new DefaultSdkApiRequest();
            post.setPath("/api/echo");
            post.setRequestType("POST");
            ((Map<String, Object>) post.getBizParamObj()).put("amount", 42);
            System.out.println("POST (HttpClient):        " + client.execute(post).getBody());

            DefaultApiClient encrypting = new DefaultApiClient(gatewayUrl, KEYS,
                EncryptEnum.SM2SM4, keyPair[1]);
            // The same request object is reused; only the flag and the client change, so the
            // servlet echoes the same JSON once it has decrypted it.
            post.setNeedEncrypt(true);
            DefaultSdkApiResponse encrypted = encrypting.execute(post);
            System.out.println("POST (SM2/SM4):           " + encrypted.getBody());
        } finally {
            // Stops Jetty even when a call throws.
            server.stop();
        }
    }
}
