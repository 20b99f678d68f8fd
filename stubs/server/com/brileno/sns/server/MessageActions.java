/*
 * The replacement server's actions of chat messages, quick phrases, poll times, chat backgrounds, new gifts for the sync.
 */
package com.brileno.sns.server;

class MessageActions {

	static void install(AppServer s, final Data d) {
	}
}
