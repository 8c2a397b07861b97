/*
 * Takes the request and allocation from the chain, which must be a t5.g_2, gets allocation.i with
 * a flag for non-GET methods, and passes everything to realChain.j.
 */
package s5;

import okhttp3.a0_2;
import okhttp3.t_2;
import okhttp3.v_2;
import okhttp3.y_2;

public final class a_2 implements t_2 {
    public final v_2 a;

    public a_2(v_2 client) {
        this.a = client;
    }

    @Override
    public a0_2 a(t_2.a_2 chain) {
        t5.g_2 realChain = (t5.g_2) chain;
        y_2 request = realChain.a();
        g_2 allocation = realChain.k();

        // Anything other than GET gets the stricter connection check
        boolean nonGetRequest = !request.f().equals("GET");
        return realChain.j(request, allocation, allocation.i(this.a, chain, nonGetRequest), allocation.d());
    }
}
