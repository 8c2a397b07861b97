/*
 * Rebuilds a peer's certificate chain into an ordered path that starts at the end-entity
 * certificate and climbs to a trusted anchor. A TrustRootIndex supplies trusted issuers, and the
 * peer's own certificates supply intermediates. clean adds one issuer per step and checks each
 * link by name and signature through isSignedBy. It stops at a self-signed trusted certificate or
 * when no further issuer exists. It throws SSLPeerUnverifiedException if no trusted certificate
 * was reached or the walk runs past nine steps. equals and hashCode depend only on the index.
 */
package app.tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Algorithm: - start with chain as [End Certificate]
 *  - lookup issuer of the chain's tail in the trusted roots
 *  - if present, append it to the chain; if it is self-signed return the chain
 *  - otherwise, lookup issuer of the chain's tail in the remaining certificates
 *  - if not present, return the chain if a trusted cert was found, else fail
 *  - if present, append it to the chain and repeat (at most 9 steps)
 */
public final class BasicChainCleaner extends CertificateChainCleaner {
    private final TrustRootIndex trustRootIndex;

    public BasicChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    /**
     * The name check runs first, so the signature check runs only for a plausible issuer; any
     * GeneralSecurityException from verify counts as not signed rather than propagating.
     */
    private boolean isSignedBy(X509Certificate certificate, X509Certificate signingCert) {
        if (!certificate.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        } else {
            try {
                certificate.verify(signingCert.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
        // A working copy is consumed as issuers are taken, so the caller's list is never modified;
        // removeFirst throws NoSuchElementException on an empty chain, and element 0 is taken as
        // the end-entity certificate.
        Deque<Certificate> queue = new ArrayDeque(chain);
        List<Certificate> result = new ArrayList();
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;

        followIssuerChain:
        for (int i = 0; i < 9; ++i) {
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
            Certificate trustedCert = (Certificate) this.trustRootIndex.findIssuer(toVerify);
            if (trustedCert != null) {
                // When the chain is still just the leaf and the leaf itself is the trusted
                // certificate, it is not appended a second time.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }

                // A self-signed trusted certificate completes the path; a trusted but not
                // self-signed one only marks success, and the next pass looks for its issuer.
                if (this.isSignedBy((X509Certificate) trustedCert, (X509Certificate) trustedCert)) {
                    return result;
                }

                foundTrustedCertificate = true;
            } else {
                // The first remaining peer certificate that signs the tail wins; removing it means
                // no certificate can be used twice, so a cycle cannot grow the chain.
                Iterator iterator = queue.iterator();

                while (iterator.hasNext()) {
                    Certificate candidate = (Certificate) iterator.next();
                    if (this.isSignedBy(toVerify, (X509Certificate) candidate)) {
                        iterator.remove();
                        result.add(candidate);
                        continue followIssuerChain;
                    }
                }

                // No issuer exists among the trusted roots or the peer's certificates, so the
                // result is accepted only if a trusted certificate was appended on an earlier
                // pass.
                if (!foundTrustedCertificate) {
                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
                }

                return result;
            }
        }

        // Reached only after nine passes that each appended a certificate without reaching a
        // self-signed trusted root or a dead end.
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            return other instanceof BasicChainCleaner && ((BasicChainCleaner) other).trustRootIndex.equals(this.trustRootIndex);
        }
    }

    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }
}
