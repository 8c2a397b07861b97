/*
 * Checks whether a TLS peer's own certificate covers the host the client asked for, using only
 * Subject Alternative Names. verify takes the first peer certificate, and matchesCertificate picks
 * IP or DNS matching through HostAddress.isIpAddress. Both paths read SANs through
 * subjectAltNamesOfType, which filters by the X.509 general-name type: 2 for DNS names and 7 for
 * IP addresses. DNS names go through matchesDomain, which ignores case and a trailing dot and
 * allows a single leftmost wildcard label. The class keeps no state and is used through INSTANCE.
 */
package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import app.util.HostAddress;

/**
 * ssl 证书主机名校验
 */
public final class CertHostnameVerifier implements HostnameVerifier {
    /**
     * The private constructor makes this the only instance.
     */
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();

    private CertHostnameVerifier() {
    }

    /**
     * @return a list of IP and DNS subjectAltNames of the server certificate:
     *
     * <ul>
     *   <li>X.509 Subject Alternative Names (SANs) of {@code IP} are included first
     *   <li>X.509 Subject Alternative Names (SANs) of {@code DNS} are included after them
     * </ul>
     */

    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        // IP entries come first and DNS entries follow; the list is sized for both at once.
        List<String> altIpNames = subjectAltNamesOfType(certificate, 7);
        List<String> altDnsNames = subjectAltNamesOfType(certificate, 2);
        List<String> result = new ArrayList(altIpNames.size() + altDnsNames.size());
        result.addAll(altIpNames);
        result.addAll(altDnsNames);
        return result;
    }

    private static List<String> subjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> result = new ArrayList();

        try {
            // The JDK returns each SAN as a list of [Integer type, value], with a String value for
            // types 2 and 7, and returns null when the extension is absent; null maps to an empty
            // list.
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            } else {
                for (Object entry : subjectAltNames) {
                    List<?> altName = (List) entry;
                    // Malformed or short entries are skipped rather than failing the whole lookup.
                    if (altName == null || altName.size() < 2) {
                        continue;
                    }

                    Integer altNameType = (Integer) altName.get(0);
                    if (altNameType == null || altNameType != type) {
                        continue;
                    }

                    String altNameSuffix = (String) altName.get(1);
                    if (altNameSuffix != null) {
                        result.add(altNameSuffix);
                    }
                }
                return result;
            }
        } catch (CertificateParsingException e) {
            // A SAN extension that cannot be parsed yields no names, so every match against it
            // fails.
            return Collections.emptyList();
        }
    }

    private boolean verifyDnsName(String dnsName, X509Certificate certificate) {
        // The host is lowercased here and matchesDomain lowercases the pattern, so case never
        // matters; Locale.US avoids locale-specific rules such as the Turkish dotless i.
        dnsName = dnsName.toLowerCase(Locale.US);
        List<String> altNames = subjectAltNamesOfType(certificate, 2);

        for (String altName : altNames) {
            if (this.matchesDomain(dnsName, altName)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        List<String> altNames = subjectAltNamesOfType(certificate, 7);

        // The match is plain text, so the host must be written the same way as the SAN string;
        // equalsIgnoreCase lets hex letters in IPv6 text differ in case.
        for (int i = 0; i < altNames.size(); ++i) {
            String altName = altNames.get(i);
            if (ipAddress.equalsIgnoreCase(altName)) {
                return true;
            }
        }

        return false;
    }

    public boolean matchesCertificate(String host, X509Certificate certificate) {
        return HostAddress.isIpAddress(host) ? this.verifyIpAddress(host, certificate) : this.verifyDnsName(host, certificate);
    }

    public boolean matchesDomain(String host, String pattern) {
        // Rejects an empty host or pattern, a leading dot, or a trailing double dot in either.
        if (host != null && host.length() != 0 && !host.startsWith(".") && !host.endsWith("..")) {
            if (pattern != null && pattern.length() != 0 && !pattern.startsWith(".") && !pattern.endsWith("..")) {
                // Both sides get a trailing dot, so "a.b" and "a.b." compare as the same absolute
                // name.
                if (!host.endsWith(".")) {
                    host = host + '.';
                }

                if (!pattern.endsWith(".")) {
                    pattern = pattern + '.';
                }

                pattern = pattern.toLowerCase(Locale.US);
                // Without a wildcard, the names must be equal after normalization.
                if (!pattern.contains("*")) {
                    return host.equals(pattern);
                } else if (pattern.startsWith("*.") && pattern.indexOf(42, 1) == -1) {
                    // The host must be at least as long as the pattern, so the wildcard stands for
                    // at least one character.
                    if (host.length() < pattern.length()) {
                        return false;
                    } else if ("*.".equals(pattern)) {
                        return false;
                    } else {
                        // The suffix keeps its leading dot; for example, pattern "*.b.c." gives
                        // ".b.c.".
                        String suffix = pattern.substring(1);
                        if (!host.endsWith(suffix)) {
                            return false;
                        } else {
                            // The wildcard covers exactly one label. For host "a.b.c." and suffix
                            // ".b.c.", the index is 1 and "a" has no dot, so the result is true.
                            // For "x.a.b.c.", the prefix "x.a" has a dot, so the result is false.
                            int suffixStartIndexInHost = host.length() - suffix.length();
                            return suffixStartIndexInHost <= 0 || host.lastIndexOf('.', suffixStartIndexInHost - 1) == -1;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // Only the leaf certificate is checked here, and the chain's trust is not. An
            // SSLPeerUnverifiedException, a subclass of SSLException, makes the result false when
            // the peer was not authenticated.
            Certificate[] certificates = session.getPeerCertificates();
            return this.matchesCertificate(host, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
