/*
 * Checks, under Robolectric, how Activation.execute chooses between a stored sign-in answer and a
 * new sign-in over HTTP. Stored answers are built as JSON, encrypted with Util.encrypt and written
 * to the activation data file. The host URL is static state, so each test sets it first, pointing
 * either at a closed loopback port or at a local HttpServer. The execute helper turns each outcome
 * into an int, so success and every JBCPException code can be compared with one assertEquals.
 */
package com.galdelia.aws;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazonaws.util.DateUtils;
import com.galdelia.JBCPException;
import com.galdelia.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /** A stored sign-in answer whose AWS credentials expire in the given number of hours. */
    private static void store(Context context, String version, int hours) throws Exception {
        // Quotes are written as ' and swapped for " at the end to keep the JSON readable in Java
        // source; hours * 3600_000L is computed as a long, so the expiry in milliseconds cannot
        // overflow an int.
        String stored = ("{'version':'" + version + "','access_token':{'value':'t','created_at':1},'user':{'identifier':'stored-user'},"
                + "'aws':{'access_key_id':'k','secret_access_key':'s','session_token':'x','expired_at':'"
                + DateUtils.formatISO8601Date(new Date(System.currentTimeMillis() + hours * 3600_000L)) + "',"
                + "'dynamo':{'control':{'table_name':'c','hash_key':{'column_name':'h','value':'v'},'secondary_key':{'column_name':'r','value':'w'}}},"
                + "'kinesis':{'stream':'s','hash':'h'}}}").replace('\'', '"');
        // The answer is stored encrypted because the test expects plain text in the same file to
        // count as no stored answer at all.
        Util.writeFile(context, Util.encrypt(stored), "jbcp_activation_data");
    }

    /**
     * Returns 0 on success and the exception's code otherwise.
     */
    private static int execute(Context context) {
        try {
            Activation.execute(context, "token", "secret");
            return 0;
        } catch (JBCPException e) {
            return e.getCode();
        }
    }

    @Test
    public void storedAnswerIsReusedUntilTwelveHoursBeforeExpiry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // nothing listens there, so any sign-in fails with a network error
        Activation.setHostUrl("http://127.0.0.1:1/api/");
        // With 13 hours left the stored answer is accepted without any network call, which would
        // fail here, and its user identifier and control table name fill the singleton.
        store(context, "1.0", 13);
        assertEquals(0, execute(context));
        assertEquals("stored-user", Activation.getInstance().user_id);
        assertEquals("c", Activation.getInstance().dynamo_table_name);

        // With 11 hours left the answer counts as stale, so execute tries to sign in and meets the
        // network error.
        store(context, "1.0", 11);
        assertEquals(JBCPException.NETWORK_ERROR, execute(context));

        // A stored version other than 1.0 is expected to give INVALID_ACTIVATION_KEY even though
        // the credentials still have 13 hours left.
        store(context, "2.0", 13);
        assertEquals(JBCPException.INVALID_ACTIVATION_KEY, execute(context));

        Util.writeFile(context, "not encrypted", "jbcp_activation_data");
        assertEquals("unreadable data means none", JBCPException.NETWORK_ERROR, execute(context));
    }

    @Test
    public void conflictOnEveryAttemptFails() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/authenticate", exchange -> {
            attempts.incrementAndGet();
            // Each request is answered 409 with no body (length -1), and the counter records how
            // many sign-in requests arrived.
            exchange.sendResponseHeaders(409, -1);
            exchange.close();
        });
        server.start();
        try {
            Activation.setHostUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
            assertEquals(JBCPException.SYSTEM_ERROR, execute(RuntimeEnvironment.getApplication()));
            // Exactly five requests arrive: a conflict is retried, and after the fifth the call
            // gives up with SYSTEM_ERROR.
            assertEquals(5, attempts.get());
        } finally {
            server.stop(0);
        }
    }
}
