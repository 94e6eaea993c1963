package tv.talbetro.talbetro.encript;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashesTest {

    /** The request signature is a lower-case hex HMAC-SHA1 (RFC 2202 test case 2). */
    @Test
    public void hmacSha1HexSignsAsRfc2202() throws Exception {
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                Hashes.hmacSha1Hex("Jefe", "what do ya want for nothing?"));
    }
}
