package com.brileno.sns.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.brileno.sns.app.data.OrderInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the billing and gift tests: the screens on the way to a payment, and the pay pages. */
public abstract class PayTestCase extends AppTestCase {
	static final int[] METHODS = { R.id.alipay_action, R.id.tencent_action, R.id.shenzhou_action,
			R.id.huafubao_action };

	/** The own profile tab, once it has synced the profile. */
	static Activity settingsTab(MainTabActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.btn_setting)).setChecked(true);
		Activity settings = tab(main);
		runFor(2100); // the tab syncs the profile (set.do) 2 s after it shows
		// The nickname appears once that sync has stored the profile.
		waitUntil(() -> UserInfoSettings.getCurrentUserInfo("nickname") != null);
		skipTip(settings);
		return settings;
	}

	/** The VIP centre, opened from the profile tab's VIP button. */
	static BillingList billingList(MainTabActivity main) throws Exception {
		Activity settings = settingsTab(main);
		settings.findViewById(R.id.vip_btn).performClick();
		return (BillingList) next(settings);
	}

	/** Another user's profile, loaded. */
	static Activity profileOf(String userid, String name) {
		Activity profile = launch(UserInfoActivity.class, new Intent().putExtra("user", new UserInfo(userid, name)));
		waitUntil(() -> profile.findViewById(R.id.root_view).getVisibility() == View.VISIBLE);
		skipTip(profile);
		return profile;
	}

	/** Drops the first-run tip that a screen opens. */
	static void skipTip(Activity screen) {
		// Every started activity is discarded, not only the tip, so call this before expecting
		// next(screen) to find anything else.
		while (shadowOf(screen).getNextStartedActivity() != null) {
			// the tip
		}
	}

	/** A list of services to buy, opened by the buy_vip or buy_service button of a screen, loaded. */
	static ServiceList serviceList(Activity from, int button, String firstRow) throws Exception {
		from.findViewById(button).performClick();
		ServiceList list = (ServiceList) next(from);
		waitUntil(() -> texts(list).contains(firstRow));
		return list;
	}

	/** Presses submit_order and returns the order screen that the server's order opens. */
	static OrderDetailActivity submit(Activity from) throws Exception {
		from.findViewById(R.id.submit_order).performClick();
		return (OrderDetailActivity) awaitNext(from);
	}

	/** Taps a row of a list or grid as the user would. */
	static void clickRow(AbsListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(position, null, list);
		// Builds the row from the adapter and passes the same position and id that a real tap
		// would.
		list.performItemClick(row, position, adapter.getItemId(position));
	}

	/** The order number of an order screen. */
	static String orderNum(OrderDetailActivity order) {
		return String.valueOf(((OrderInfo) order.getIntent().getSerializableExtra("order")).getOrderId());
	}

	/** Pays by a method of the order screen; returns the toast that answers. */
	static String pay(OrderDetailActivity order, int method) throws Exception {
		// Counted before the tap, so a toast shown earlier is not taken as the answer.
		int shown = ShadowToast.shownToastCount();
		order.findViewById(method).performClick();
		// Huafubao answers without a PayActivity page, while every other method goes through one.
		if (method != R.id.huafubao_action) {
			browse((PayActivity) awaitNext(order));
		}
		waitUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Plays the browser of a PayActivity: fetches the page it loaded and follows the page's
	 * result link, as the page's own script does.
	 */
	static void browse(PayActivity pay) throws Exception {
		WebView web = (WebView) pay.findViewById(R.id.web_view);
		String page;
		// The page is fetched over HTTP from the URL the WebView loaded, and the stream closes
		// with the block.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// Matches only an id="result" attribute directly followed by href.
		Matcher m = Pattern.compile("id=\"result\" href=\"([^\"]+)\"").matcher(page);
		// Without a match, group(1) throws IllegalStateException.
		m.find();
		// Handing the link to the WebViewClient stands in for the page's script navigating.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
	}

	/** Presses a button (yes_btn, no_btn) of the dialog on screen; returns the dialog's message. */
	static String answer(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message is read before the press, while the dialog still holds it.
		String message = texts(dialog.findViewById(R.id.message_view)).get(0);
		dialog.findViewById(button).performClick();
		return message;
	}

	static String string(int id, Object... args) {
		return app().getString(id, args);
	}
}
