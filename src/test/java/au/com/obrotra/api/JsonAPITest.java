package au.com.obrotra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.com.obrotra.AppTestSupport;
import au.com.obrotra.HomeActivity;

import com.google.gson.JsonParseException;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A server's replies that are not what a call expects reach the screen's handler as an error. */
@RunWith(RobolectricTestRunner.class)
public class JsonAPITest
{
    /** The error that a call hands its screen when the server answers with the status and the body. */
    private static Throwable error(int replyStatus, String replyBody) throws IOException
    {
        // Port 0 takes a free port; every request gets the same status and body.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0)
        {
            @Override
            public Response serve(IHTTPSession session)
            {
                return newFixedLengthResponse(Response.Status.lookup(replyStatus), "text/html", replyBody);
            }
        };
        // Daemon threads, so the server cannot keep the JVM running.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try
        {
            HomeActivity home = AppTestSupport.startHome();
            RedAntAPI redant = home.getRedAntAPI();
            // Points this screen's API object at the server above.
            redant.baseUrl = new URL("http://127.0.0.1:" + server.getListeningPort() + "/api/");
            AtomicReference<Object[]> reply = new AtomicReference<>();
            redant.getPicks((activity, picks, error) -> reply.set(new Object[] {picks, error}));
            AppTestSupport.waitFor(() -> reply.get() != null);
            // On an error no picks are handed over.
            assertNull(reply.get()[0]);
            return (Throwable) reply.get()[1];
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void aBodyThatIsNotTheReplysJsonOrAnEmptyErrorGivesAnError() throws IOException
    {
        // a network's sign-in page in place of the reply
        assertTrue(error(200, "<html><body>Sign in to use this network</body></html>") instanceof JsonParseException);
        // An empty error body gives the placeholder message, for client and server errors alike.
        assertEquals("<no message>", error(400, "").getMessage());
        assertEquals("<no message>", error(500, "").getMessage());
    }
}
