/*
 * Base type for chain cleaning: get asks the current Platform for a cleaner suited to the given
 * trust manager, and subclasses implement clean to return the ordered chain or throw
 * SSLPeerUnverifiedException.
 */
package app.tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import app.platform.Platform;

/**
 * Sorts and cleans a certificate path to a validated chain from trust anchor to root certificate.
 * A chain cleaner accepts a certificate chain and returns a list that can be verified linearly with each
 * certificate validating the preceeding one.
 */
public abstract class CertificateChainCleaner {
    public static CertificateChainCleaner get(X509TrustManager trustManager) {
        return Platform.get().buildCertificateChainCleaner(trustManager);
    }

    public CertificateChainCleaner() {
    }

    /**
     * BasicChainCleaner, for one, ignores hostname and orders the chain from end-entity toward the
     * anchor.
     */
    public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;
}
