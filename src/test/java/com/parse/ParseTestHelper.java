package com.parse;

/** Undoes the app's Parse.initialize, which Robolectric runs again for each test's Application. */
public class ParseTestHelper {
	public static void destroy() {
		Parse.destroy();
	}
}
