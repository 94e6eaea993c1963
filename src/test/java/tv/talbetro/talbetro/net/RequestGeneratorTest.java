package tv.talbetro.talbetro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.LocalBackend;
import c.a.a.q;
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
    private Object send(q request) throws InterruptedException {
        result = null;
        RequestQueueHolder.getInstance(context).add(request);
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    private JSONObject login(String username, String password) throws Exception {
        return new JSONObject((String) send(RequestGenerator.loginRequest(context, username, password,
                body -> result = body, error -> result = error)));
    }

    private JSONObject call(RequestHandler handler) throws Exception {
        return new JSONObject((String) send(handler.getRequest()));
    }

    private final RequestHandler.ErrorListener bodies = (code, body) -> result = body;
    private final RequestHandler.ResponseListener errors = (code, error) -> result = error;

    @Test
    public void loginAcceptsTheRightPasswordOnly() throws Exception {
        JSONObject ok = login("demo", "demo1234");
        assertEquals(1, ok.getInt("customer_login_state"));
        assertNotNull(ok.getString("cus_id"));
        assertEquals(512, login("demo", "wrong").getInt("customer_login_state"));
    }

    @Test
    public void unpaidAccountIsExpiredWithRenewOfferUntilPaid() throws Exception {
        LocalBackend.createAccount("viewer", "secret12", "7700900123");
        JSONObject expired = login("viewer", "secret12");
        assertEquals(22, expired.getInt("customer_login_state"));
        assertEquals(1, expired.getInt("renew_status"));
        LocalBackend.markPaid("viewer");
        assertEquals(1, login("viewer", "secret12").getInt("customer_login_state"));
    }

    @Test
    public void oneTimeCodeMustMatchTheTextedOne() throws Exception {
        String mobile = "7700900555";
        assertEquals("success", call(RequestGenerator.requestOtp(context, "44", mobile, bodies, errors, 324))
                .getString("status"));
        assertEquals("error", call(RequestGenerator.verifyOtp(context, mobile, "000000x", bodies, errors, 323))
                .getString("status"));
        assertEquals("success", call(RequestGenerator.verifyOtp(context, mobile, LocalBackend.lastOtp(mobile),
                bodies, errors, 323)).getString("status"));
    }

    @Test
    public void requestToAStoppedServerReachesTheErrorListener() throws Exception {
        LocalBackend.stop();
        assertTrue(send(RequestGenerator.getChannelList(context, bodies, errors, 0).getRequest()) instanceof c.a.a.y);
    }
}
