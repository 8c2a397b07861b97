/*
 * Indexes trusted CA certificates by subject name, so a certificate's issuer can be found without
 * scanning every anchor. The constructor groups certificates under their subject X500Principal,
 * keeping insertion order and dropping duplicates within a subject. findIssuer narrows the search
 * to anchors whose subject equals the certificate's issuer name. It then returns the first anchor
 * whose public key verifies the signature. Because several anchors can share one subject, each
 * name maps to a set.
 */
package app.tls;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * 按证书主题（X500Principal）索引受信任的证书，
 * 生成 Map<X500Principal, Set<X509Certificate>>，
 * 校验时根据证书的颁发者名称找到能验证其签名的证书。
 */
public final class MapTrustRootIndex implements TrustRootIndex {
    /**
     * Insertion-ordered map and sets make findIssuer try same-named anchors in the order they were
     * passed to the constructor.
     */
    private final Map<X500Principal, Set<X509Certificate>> certsBySubject = new LinkedHashMap();

    public MapTrustRootIndex(X509Certificate... caCerts) {
        X509Certificate[] certs = caCerts;
        int count = caCerts.length;

        for (int i = 0; i < count; ++i) {
            X509Certificate caCert = certs[i];
            X500Principal subject = caCert.getSubjectX500Principal();
            Set<X509Certificate> subjectCerts = (Set) this.certsBySubject.get(subject);
            if (subjectCerts == null) {
                subjectCerts = new LinkedHashSet(1);
                this.certsBySubject.put(subject, subjectCerts);
            }

            ((Set) subjectCerts).add(caCert);
        }

    }

    public X509Certificate findIssuer(X509Certificate cert) {
        X500Principal reference = cert.getIssuerX500Principal();
        Set<X509Certificate> subjectCerts = (Set) this.certsBySubject.get(reference);
        if (subjectCerts == null) {
            return null;
        } else {
            Iterator iterator = subjectCerts.iterator();

            X509Certificate rootCert;
            PublicKey publicKey;
            // Each candidate is tried in turn; a verification failure of any kind moves to the
            // next, and running out of candidates returns null.
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                rootCert = (X509Certificate) iterator.next();
                publicKey = rootCert.getPublicKey();

                try {
                    cert.verify(publicKey);
                    break;
                } catch (Exception e) {
                }
            } while (true);

            return rootCert;
        }
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            // Map and set equality ignore order, so indexes built from the same certificates in
            // any order compare equal.
            return obj instanceof MapTrustRootIndex && ((MapTrustRootIndex) obj).certsBySubject.equals(this.certsBySubject);
        }
    }

    public int hashCode() {
        return this.certsBySubject.hashCode();
    }
}
