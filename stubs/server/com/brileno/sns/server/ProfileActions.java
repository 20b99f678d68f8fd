/*
 * The replacement server's actions of editing the own profile, photos, daily sign-in, blacklist, issues and upgrades.
 */
package com.brileno.sns.server;

class ProfileActions {

	static void install(AppServer s, final Data d) {
	}
}
