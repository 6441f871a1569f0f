/*
 * Checks that an exception thrown on a thread while a party screen is open ends up posted to the
 * server's crash log, with the package name and the exception line inside the stacktrace field.
 */
package com.talrerio.happypics;

import static com.talrerio.happypics.TestFlows.await;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtExceptionOnAScreenIsPostedToTheCrashLog() throws Exception {
		TestFlows.startServers();
		HappypicsActivity launcher = TestFlows.signedIn("100001");
		launcher.findViewById(R.id.joinTheParty).performClick();
		TestFlows.next(launcher, PartyListActivty.class);
		// The exception is never caught on this thread, so it reaches the default uncaught
		// handler. The post is asynchronous, which is why the test polls the crash log.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("party crashed");
		});
		crashing.start();
		crashing.join();
		await(() -> TestFlows.api.crashReports().stream().anyMatch(r -> r.contains("package_name=com.talrerio.happypics")
				&& r.contains("java.lang.IllegalStateException: party crashed")));
		assertTrue(TestFlows.api.crashReports().get(0).contains("stacktrace="));
	}
}
