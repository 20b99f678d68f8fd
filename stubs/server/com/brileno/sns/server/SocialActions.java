/*
 * The replacement server's actions of who likes whom, visits, recommend, search, blacklist and complaints, adverts.
 */
package com.brileno.sns.server;

class SocialActions {

	static void install(AppServer s, final Data d) {
	}
}
