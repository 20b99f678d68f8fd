/*
 * The replacement server's actions of the activity square: posts, comments, praise.
 */
package com.brileno.sns.server;

class ActivityActions {

	static void install(AppServer s, final Data d) {
	}
}
