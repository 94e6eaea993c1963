/*
 * Checks that the application's own startup already failed to start the HSSAgent SDK with no
 * application key. A made-up key is then rejected, and the download manager throws
 * IllegalStateException.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.talbetro.talbetro.TalbeTroApplication;

/** Without an application.key the SDK does not start, and the app knows it. */
@RunWith(RobolectricTestRunner.class)
public class HSSAgentTest {

	@Test
	public void withoutAKeyTheAgentRefusesAndTheAppRecordsIt() {
		TalbeTroApplication app = (TalbeTroApplication) RuntimeEnvironment.getApplication();
		// The app's startup has already tried to initialize and recorded the failure.
		assertTrue(app.initFailed);
		assertFalse(HSSAgent.isInitialized());
		assertEquals(-1, HSSAgent.getInitializeFailedReason());

		// Arbitrary bytes used as the key are refused, and the agent stays uninitialized.
		assertFalse(HSSAgent.initialize(app, new HSSParams(), app, "not a key".getBytes()));
		assertFalse(HSSAgent.isInitialized());
		try {
			// Without an initialized agent, the download manager is refused with
			// IllegalStateException.
			HSSAgent.getDownloadManager();
			fail("download manager without a licence");
		} catch (IllegalStateException expected) {
		}
	}
}
