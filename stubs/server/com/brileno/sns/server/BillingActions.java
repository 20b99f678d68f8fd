/*
 * The replacement server's actions of services, orders, payment pages and gifts.
 */
package com.brileno.sns.server;

class BillingActions {

	static void install(AppServer s, final Data d) {
	}
}
