package tv.talbetro.talbetro.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.LocalBackend;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import tv.talbetro.talbetro.R;

/**
 * The request classes against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestGeneratorTest {

    private Context context;
    private Object result;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LocalBackend.start(context.getString(R.string.server_base_url));
    }

    @After
    public void tearDown() {
        LocalBackend.stop();
    }

    /** Sends the request and waits for what reaches a listener. */
    private Object send(Request request) throws InterruptedException {
        result = null;
        RequestQueueHolder.getInstance(context).add(request);
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    private final RequestHandler.ErrorListener bodies = (code, body) -> result = body;
    private final RequestHandler.ResponseListener errors = (code, error) -> result = error;

    @Test
    public void requestToAStoppedServerReachesTheErrorListener() throws Exception {
        LocalBackend.stop();
        assertTrue(send(RequestGenerator.getChannelList(context, bodies, errors, 0).getRequest()) instanceof VolleyError);
    }
}
