/*
 * Chooses specs for an SSL socket in list order and decides whether a failed attempt may retry
 * with a later one. a() returns the first spec from the saved position whose c(socket) passes and
 * moves the position past it. It also notes whether any later spec still fits. b() is called after
 * an IOException: it marks the next attempts as fallback and allows a retry only when a later spec
 * fits and the error is an SSL failure not tied to certificates, peer verification, protocol
 * errors or interruption.
 */
package s5;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.k_2;

public final class b_2 {
    private final List a;
    /**
     * Fallback flag: set by the first call to b() and never cleared. It is passed to q5.a_2.a.c
     * and shown in the failure message.
     */
    private boolean d;
    /**
     * Set by a() and read by b(): whether a spec after the chosen one also fits the socket.
     */
    private boolean c;
    /**
     * Index where the next search in a() starts.
     */
    private int b = 0;

    public b_2(List specs) {
        this.a = specs;
    }

    // Whether a later spec in the list still fits the socket
    private boolean c(SSLSocket socket) {
        for (int index = this.b; index < this.a.size(); index++) {
            if (((k_2) this.a.get(index)).c(socket)) {
                return true;
            }
        }
        return false;
    }

    public k_2 a(SSLSocket socket) throws UnknownServiceException {
        k_2 spec = null;
        int size = this.a.size();
        int index = this.b;
        while (true) {
            if (index >= size) {
                break;
            }
            k_2 candidate = (k_2) this.a.get(index);
            if (candidate.c(socket)) {
                int next = index + 1;
                // For specs [A, B, C] where A fails and B fits, b becomes 2, so a retry looks only
                // at C.
                this.b = next;
                spec = candidate;
                break;
            }
            index++;
        }
        if (spec != null) {
            // Runs after b has moved, so it checks only the specs after the chosen one.
            this.c = c(socket);
            q5.a_2.a.c(spec, socket, this.d);
            return spec;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Unable to find acceptable protocols. isFallback=");
        sb.append(this.d);
        sb.append(", modes=");
        sb.append(this.a);
        sb.append(", supported protocols=");
        sb.append(Arrays.toString(socket.getEnabledProtocols()));
        // Also reached when the earlier picks have used up the list.
        throw new UnknownServiceException(sb.toString());
    }

    public boolean b(IOException exception) {
        this.d = true;
        // With no later fitting spec, a retry could not pick anything new.
        if (!this.c) {
            return false;
        }
        if ((exception instanceof ProtocolException) || (exception instanceof InterruptedIOException)) {
            return false;
        }
        // Certificate problems and unverified peers are refused even though they are SSL errors.
        if (((exception instanceof SSLHandshakeException) && (exception.getCause() instanceof CertificateException)) || (exception instanceof SSLPeerUnverifiedException)) {
            return false;
        }
        // Every remaining SSLException, handshake and protocol ones included, allows a retry.
        if ((exception instanceof SSLHandshakeException) || (exception instanceof SSLProtocolException) || (exception instanceof SSLException)) {
            return true;
        }
        return false;
    }
}
