package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;

public class LoginJobTest extends JobTest {

    /** A paid account logs in from the launcher and reaches the main screen with Home. */
    @Test
    public void paidAccountReachesHome() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.layoutContent));
    }
}
