/*
 * Sits in package com.parse so tests can call Parse's package-level destroy() and
 * getEventuallyQueue().
 */
package com.parse;

/** Undoes the app's Parse.initialize, which Robolectric runs again for each test's Application. */
public class ParseTestHelper {
	public static void destroy() {
		Parse.destroy();
	}

	/** Tells Parse's saveEventually queue of a network change, as the broadcast Robolectric does not send would. */
	public static void setConnected(boolean online) {
		Parse.getEventuallyQueue().setConnected(online);
	}
}
