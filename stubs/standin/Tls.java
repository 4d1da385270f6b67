// Stand-in infrastructure: TLS for the loopback stand-in servers. The build makes a self-signed
// certificate for the loopback addresses (target/standin/server.p12) and a trust store that holds it
// (target/standin/trust.p12); runs and tests trust it through javax.net.ssl.trustStore.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
    private static SSLContext context;

    private Tls() {
    }

    /** The server side SSLContext of every HTTPS stand-in. */
    public static synchronized SSLContext serverContext() throws Exception {
        if (context == null) {
            char[] pass = System.getProperty("standin.keystorePassword", "standin").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            context = ctx;
        }
        return context;
    }
}
