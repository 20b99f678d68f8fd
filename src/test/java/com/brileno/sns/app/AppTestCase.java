package com.brileno.sns.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brileno.sns.server.AppServer;
import com.brileno.sns.server.Data;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Runs the app under Robolectric against the replacement server, started once on loopback.
 * Starts activities and services the way the system would when the app asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/** The account that the sign-in stand-in signs in. */
	protected static final String ME = "local-openid-1";
	protected static AppServer server;
	protected static Data data;
	private static final Map<String, Activity> tabChildren = new HashMap<String, Activity>();
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per JVM. Later test classes reuse the same server.
		if (server == null) {
			// Port 0 picks a free port.
			server = AppServer.start(0);
			data = Data.install(server);
			// Must be set before the app's classes that read sns.server at class load are first
			// loaded.
			System.setProperty("sns.server", server.base());
			System.setProperty("sns.cos", server.root() + "cos");
		}
	}

	@Before
	public void clearServer() {
		// Each test starts with an empty server and with ME as the signed-in account.
		data.clear();
		System.setProperty("sns.openid", ME);
	}

	/**
	 * The app's singletons and the picture loads still queued outlive the Application that
	 * Robolectric makes for each test: clear them so that the next test starts as on a fresh start.
	 */
	@After
	public void resetSingletons() throws Exception {
		stopServices();
		resetStatics();
	}

	static void resetStatics() throws Exception {
		tabChildren.clear();
		// These queues and callbacks in Cache are static and would carry finished work into the
		// next test.
		for (String name : new String[] { "mCallbacks", "pendingTasks", "runningTasks" }) {
			Field f = com.brileno.sns.app.data.Cache.class.getDeclaredField(name);
			f.setAccessible(true);
			Object pending = f.get(null);
			if (pending instanceof Map) {
				// Maps are cleared under their own lock, lists under the Cache class lock.
				synchronized (pending) {
					((Map<?, ?>) pending).clear();
				}
			} else {
				synchronized (com.brileno.sns.app.data.Cache.class) {
					((List<?>) pending).clear();
				}
			}
		}
		// A null instance makes each of these singletons be built again on its next use.
		for (Class<?> c : new Class<?>[] { com.brileno.sns.app.mgr.ConnectionManager.class,
				com.brileno.sns.app.mgr.TencentManager.class, com.brileno.sns.app.mgr.SyncManager.class,
				com.brileno.sns.app.mgr.PayManager.class, com.brileno.sns.app.data.ContentProvider.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Starts the app again on the same data, as after the process was killed. */
	protected static void restartApp() throws Exception {
		resetStatics();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Posts an action to the replacement server as the given account, as the app does. */
	protected static JSONObject post(String openid, String action, String... keyValues) throws Exception {
		// openid is always sent first.
		StringBuilder body = new StringBuilder("openid=" + URLEncoder.encode(openid, "UTF-8"));
		// keyValues holds key, value pairs. An odd count throws on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append('&').append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// A reply that is not a JSON object throws here.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Makes a registered account through the server's own actions. */
	protected static void register(String openid, String nickname, int sex) throws Exception {
		post(openid, "login.do");
		// A fixed birth date and place, so only nickname and sex vary.
		post(openid, "register.do", "nickname", nickname, "sex", String.valueOf(sex), "year", "1990", "month",
				"1", "day", "1", "province", "11", "city", "1101");
	}

	/** The full profile (set.do) of an account, as another account sees it. */
	protected static JSONObject profile(String viewer, String userid) throws Exception {
		return post(viewer, "set.do", "userid", userid).getJSONObject("results").getJSONObject("result");
	}

	/**
	 * Registers the account ME in the server, signs the app in as it through the guide's login
	 * button, and returns the main tab screen that the app opens.
	 */
	protected static MainTabActivity signIn() throws Exception {
		register(ME, "我", 1);
		GuideActivity guide = launch(GuideActivity.class);
		guide.findViewById(R.id.login).performClick();
		return (MainTabActivity) awaitNext(guide);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, letting the app's threads work. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Fails after about 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs every queued main-thread task before each check. The sleep lets
			// background threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The base URL of a loopback port nobody listens on. */
	protected static String closedPort() throws Exception {
		// Binds a free loopback port and closes it, so connections there are refused unless
		// something takes the port meanwhile.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort() + "/";
	}

	/** Lets the app's clock run for the given time. */
	protected static void runFor(long millis) {
		// Advances the main looper's clock, running what becomes due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The activity of a TabActivity's current tab, started with the host as its parent the first
	 * time the tab is shown, as the host's LocalActivityManager would (Robolectric's TabHost only
	 * records the tabs).
	 */
	protected static Activity tab(TabActivity host) throws Exception {
		ShadowTabHost tabHost = Shadow.extract(host.getTabHost());
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabHost.getCurrentTabSpec());
		// Keyed by host instance and tab tag, so each tab of a host is built once.
		String key = System.identityHashCode(host) + "/" + host.getTabHost().getCurrentTabTag();
		Activity child = tabChildren.get(key);
		if (child == null) {
			Intent intent = spec.getContentAsIntent();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					target(intent).asSubclass(Activity.class), intent);
			// The parent is set before setup, so the child already has it during its onCreate.
			shadowOf(controller.get()).setParent(host);
			child = controller.setup().get();
			tabChildren.put(key, child);
		}
		((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(child);
		return child;
	}

	/** The component that an intent the app started goes to, resolved from the manifest. */
	protected static Class<?> target(Intent intent) throws ClassNotFoundException {
		ComponentName cn = intent.getComponent();
		// An intent without a component is resolved as an activity first, then as a service.
		if (cn == null) {
			ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
			if (ri == null) {
				ri = app().getPackageManager().resolveService(intent, 0);
				return Class.forName(ri.serviceInfo.name);
			}
			return Class.forName(ri.activityInfo.name);
		}
		return Class.forName(cn.getClassName());
	}

	/** The next activity the app started, built as the system would, or null. */
	@SuppressWarnings("unchecked")
	protected static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			// Starts made through the Application context are recorded there, not on the activity.
			intent = shadowOf(app()).getNextStartedActivity();
		}
		if (intent == null) {
			return null;
		}
		return launch((Class<Activity>) target(intent), intent);
	}

	/** Waits for the app to start an activity from this one, and builds it. */
	protected static Activity awaitNext(Activity from) throws Exception {
		Activity[] next = new Activity[1];
		waitUntil(() -> {
			try {
				// Builds the activity as soon as the start is seen; each intent is taken only
				// once.
				return (next[0] = next(from)) != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return next[0];
	}

	/**
	 * Delivers each start of a service that the app asked for so far to one running instance per
	 * service, created on its first start, as the system keeps them.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static List<Service> startServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ServiceController c = services.get(target(intent));
			if (c == null) {
				// One controller per service class, created on its first start and kept across
				// later starts.
				services.put(target(intent), c = Robolectric.buildService((Class<Service>) target(intent), intent)
						.create());
			}
			c.withIntent(intent).startCommand(0, services.size());
		}
		List<Service> running = new ArrayList<Service>();
		for (ServiceController<?> c : services.values()) {
			running.add((Service) c.get());
		}
		return running;
	}

	/** Stops the services and the app's own threads, whose queued work would run into the next test. */
	protected static void stopServices() throws Exception {
		for (ServiceController<?> c : services.values()) {
			c.destroy();
		}
		services.clear();
		Field manager = com.brileno.sns.app.mgr.SyncManager.class.getDeclaredField("instance");
		manager.setAccessible(true);
		// The manager runs work on its own looper. Quitting it ends that thread before the statics
		// are cleared.
		if (manager.get(null) != null) {
			Field looper = com.brileno.sns.app.mgr.SyncManager.class.getDeclaredField("mLooper");
			looper.setAccessible(true);
			((android.os.Looper) looper.get(manager.get(null))).quit();
		}
	}

	/** The texts shown under a view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collectTexts(view, out);
		return out;
	}

	private static void collectTexts(View view, List<String> out) {
		// Both INVISIBLE and GONE skip the whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are skipped.
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}

	protected static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
