package example.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the HTTPS stand-ins: a certificate for the server's host name, made by the JDK's
 * keytool, in an SSLContext that serves it and trusts it (clients use the same context).
 * trustingAll() is one client context that trusts every certificate made so far.
 */
public class LocalTls {
    public static final String PASS = "standin";
    private static final KeyStore made = emptyStore();

    /**
     * A new PKCS12 key store file (password PASS) with a certificate for name, whose subject
     * alternative name is san ("dns:host" or "ip:address").
     */
    public static File keyStore(String name, String san) throws Exception {
        File ks = File.createTempFile("standin", ".p12");
        ks.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=" + name, "-ext", "SAN=" + san).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return ks;
    }

    public static SSLContext context(String host) throws Exception {
        File ks = keyStore(host, "dns:" + host);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, PASS.toCharArray());
        }
        ks.delete();
        synchronized (made) {
            made.setCertificateEntry(host, store.getCertificate("standin"));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** A client context that trusts the certificate of each stand-in started so far. */
    public static SSLContext trustingAll() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        synchronized (made) {
            tmf.init(made);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static KeyStore emptyStore() {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            return store;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
