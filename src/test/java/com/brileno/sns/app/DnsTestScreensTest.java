/*
 * Exercises the DNS test screens against a small HTTP server that the test starts on loopback
 * before each test and stops after it. The query screen looks a host up and fetches the page two
 * ways, and the cost screen times lookup and fetch; both report into text views. The click helper
 * waits for a result view to leave its pending text ending in "...", so each action has answered
 * before the next check.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.dns.CostTestActivity;
import com.example.dns.MainActivity;
import com.example.dns.QueryTestActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The DNS test screens of com.example.dns, against a page served on loopback by the test. */
public class DnsTestScreensTest extends AppTestCase {
	/**
	 * Loopback server on a port chosen by the system, so tests need no fixed port.
	 */
	private HttpServer page;
	/**
	 * Host, port and path without a scheme, as typed into the screens.
	 */
	private String url;
	/**
	 * The form the screens report for a fetch: the resolved address with the http scheme added.
	 */
	private String ipUrl;

	@Before
	public void servePage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build both urls.
		page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/page", exchange -> {
			byte[] body = "<b>DNS test page</b>".getBytes("UTF-8");
			// The length is sent before the body so the response carries an exact Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		url = "localhost:" + page.getAddress().getPort() + "/page";
		ipUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/page";
	}

	@After
	public void stopPage() {
		// A delay of 0 stops the server at once so its port is freed before the next test.
		page.stop(0);
	}

	@Test
	public void tabScreenIsALauncherEntryWithTheQueryTestFirst() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		List<ResolveInfo> entries = app().getPackageManager().queryIntentActivities(launcher, 0);
		// Welcome is the first launcher entry and the DNS main screen the second, labelled
		// "DNS测试".
		assertEquals(Welcome.class.getName(), entries.get(0).activityInfo.name);
		assertEquals(MainActivity.class.getName(), entries.get(1).activityInfo.name);
		assertEquals("DNS测试", entries.get(1).loadLabel(app().getPackageManager()).toString());

		MainActivity main = launch(MainActivity.class);
		// Tabs are checked by tag: the query test is current at launch and the cost test after
		// switching to tab 1.
		ShadowTabHost tabs = Shadow.extract(main.getTabHost());
		assertEquals(app().getString(R.string.tab_query_test), label(tabs, "QUERYTEST"));
		assertEquals(app().getString(R.string.tab_cost_test), label(tabs, "COSTTEST"));
		assertTrue(tab(main) instanceof QueryTestActivity);
		main.getTabHost().setCurrentTab(1);
		assertTrue(tab(main) instanceof CostTestActivity);

		// The PopupMenu only supplies a Menu to fill; the screen adds one item and returns true.
		PopupMenu menu = new PopupMenu(main, main.getTabHost());
		assertTrue(main.onCreateOptionsMenu(menu.getMenu()));
		assertEquals(1, menu.getMenu().size());
	}

	@Test
	public void queryTestListsTheAddressesAndFetchesThePageBothWays() throws Exception {
		Activity query = queryTest();
		// The info view shows the SIM operator and the phone IP on two lines.
		assertTrue(text(query, R.style.AviaryWidget_SymbolPlus).matches("sim卡运营商:.*\n手机IP：.*"));
		lookUp(query, url);
		assertTrue(text(query, R.style.AviaryWidget_SymbolMinus).startsWith("127.0.0.1\n"));
		int[] fetches = { R.style.AviaryWidget_BottomBar, R.style.AviaryWidget_BottomBar_GalleryItem };
		// Both fetch buttons request the page by the resolved IP, answer 200 and end with the page
		// text without its bold tags.
		for (int fetch : fetches) {
			String html = click(query, fetch, R.style.AviaryWidget_AviaryWheel);
			assertTrue(html, html.startsWith("请求链接:" + ipUrl + "\n\n200"));
			assertTrue(html, html.endsWith("DNS test page"));
		}
	}

	@Test
	public void costTestTimesTheLookupAndFetchOfEachButton() throws Exception {
		Activity cost = costTest();
		((TextView) cost.findViewById(R.style.AlertDialog)).setText(url);
		int[][] buttons = { { R.style.AppBaseTheme, R.style.AviaryWidget },
				{ R.style.AppTheme, R.style.AviaryWidget_AviarySeekBar } };
		// Each pair is a button and the view it reports into; during a run both buttons are
		// disabled, and they become clickable again once the total time appears.
		for (int[] button : buttons) {
			cost.findViewById(button[0]).performClick();
			assertFalse(cost.findViewById(R.style.AppBaseTheme).isClickable());
			assertFalse(cost.findViewById(R.style.AppTheme).isClickable());
			assertTrue(text(cost, button[1]).startsWith("开始时间:"));
			waitUntil(() -> text(cost, button[1]).contains("总耗时:"));
			assertTrue(cost.findViewById(R.style.AppBaseTheme).isClickable());
			assertTrue(cost.findViewById(R.style.AppTheme).isClickable());

			// The report gives the url and then start, lookup start, lookup end, lookup time, end
			// and total time, the last in milliseconds.
			Matcher m = Pattern.compile("URL:(.*)\n开始时间:(\\d+)\n  >>开始解析时间:(\\d+)\n  >>解析结束时间:(\\d+)\n"
					+ "  >>解析耗时:(\\d+)\n结束时间:(\\d+)\n总耗时:(\\d+) 毫秒").matcher(text(cost, button[1]));
			assertTrue(text(cost, button[1]), m.matches());
			assertEquals(ipUrl, m.group(1));
			// t is indexed from 1 so that t[i - 1] takes group i: t[1] start, t[2] lookup start,
			// t[3] lookup end, t[4] lookup time, t[5] end, t[6] total; a lookup from 100 to 130
			// must report 30.
			long[] t = new long[7];
			for (int i = 2; i <= 7; i++) {
				t[i - 1] = Long.parseLong(m.group(i));
			}
			assertTrue(t[1] <= t[2] && t[2] <= t[3] && t[3] <= t[5]);
			assertEquals(t[3] - t[2], t[4]);
			assertEquals(t[5] - t[1], t[6]);
			// The fetch result view holds status and body on one line.
			assertEquals("200 DNS test page", text(cost, R.style.AviaryWidget_AviaryWheel));
		}
	}

	@Test
	public void aNameThatDoesNotResolveIsReportedAsFailed() throws Exception {
		Activity query = queryTest();
		// The .invalid top-level name never resolves, so the lookup reports failure and a fetch
		// has no address to use.
		lookUp(query, "no-such-host.invalid");
		assertEquals("查询失败", text(query, R.style.AviaryWidget_SymbolMinus));
		assertEquals("请求失败：IP列表为空", click(query, R.style.AviaryWidget_BottomBar, R.style.AviaryWidget_AviaryWheel));
	}

	@Test
	public void aFetchBeforeAnyLookupMakesNoRequest() throws Exception {
		Activity query = queryTest();
		((TextView) query.findViewById(R.style.AlertDialog)).setText(url);
		// Without a lookup the address list is empty even with a url typed, so neither fetch sends
		// a request.
		for (int fetch : new int[] { R.style.AviaryWidget_BottomBar, R.style.AviaryWidget_BottomBar_GalleryItem }) {
			assertEquals("请求失败：IP列表为空", click(query, fetch, R.style.AviaryWidget_AviaryWheel));
		}
	}

	@Test
	public void theHttpPrefixIsAddedOnlyWhenMissing() throws Exception {
		Activity query = queryTest();
		for (String typed : new String[] { url, "http://" + url }) {
			lookUp(query, typed);
			String html = click(query, R.style.AviaryWidget_BottomBar, R.style.AviaryWidget_AviaryWheel);
			assertTrue(html, html.startsWith("请求链接:" + ipUrl + "\n"));
		}
	}

	/**
	 * The query test is the first tab, current on launch.
	 */
	private Activity queryTest() throws Exception {
		return tab(launch(MainActivity.class));
	}

	private Activity costTest() throws Exception {
		MainActivity main = launch(MainActivity.class);
		main.getTabHost().setCurrentTab(1);
		return tab(main);
	}

	private static String label(ShadowTabHost tabs, String tag) {
		// The indicator label of the tab spec with that tag.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tag));
		return spec.getIndicatorLabel();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types into the query test and runs the lookup, waiting for its answer. */
	private static void lookUp(Activity query, String typed) {
		((TextView) query.findViewById(R.style.AlertDialog)).setText(typed);
		click(query, R.style.AviaryWidget_TiltShiftView, R.style.AviaryWidget_SymbolMinus);
	}

	/** Clicks a button and waits until the result view no longer shows the pending text. */
	private static String click(Activity activity, int button, int result) {
		activity.findViewById(button).performClick();
		// The pending text is read right after the click and must end with "...", showing the work
		// finishes after the click returns; the wait ends when any other text replaces it.
		String pending = text(activity, result);
		assertTrue(pending, pending.endsWith("..."));
		waitUntil(() -> !text(activity, result).equals(pending));
		return text(activity, result);
	}
}
