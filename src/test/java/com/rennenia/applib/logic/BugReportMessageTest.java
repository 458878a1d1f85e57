/*
 * Checks that BugReportMessage.sendReport returns true when given the running application as
 * context and false when the context is null, with the same message and sender address.
 */
package com.rennenia.applib.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugReportMessageTest {

	@Test
	public void buildsTheReportOrSaysItCouldNot() {
		assertTrue(BugReportMessage.sendReport(RuntimeEnvironment.getApplication(), "It crashed", "user@mail.example"));
		assertFalse(BugReportMessage.sendReport(null, "It crashed", "user@mail.example"));
	}
}
