/*
 * Resolves a typed host with getHostByNameFrom114DNS and then fetches the URL through
 * HttpClientTest or HttpUrlConnectionTest against the first resolved address. Each button posts a
 * command code to a handler on a background HandlerThread, which does the network work and posts a
 * text result back through mainHandler for display. The query command stores url, host and address
 * in fields that both fetch commands read later, so a query must succeed before a fetch has an
 * address to use. Those fields are touched only on the background thread, in the order the
 * commands are queued.
 */
package com.example.dns;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.util.Common;
import com.brileno.sns.app.R;
import com.tencent.dns.HttpClientTest;
import com.tencent.dns.HttpUrlConnectionTest;
import com.tencent.dns.Tencent;

import java.net.InetAddress;

/**
 * 域名解析
 */
public class QueryTestActivity extends Activity {
	/**
	 * These values serve as the what code both for commands sent to dnsHandler and for results
	 * sent back to mainHandler.
	 */
	public static final int COMMAND_CODE_DNS_QUERY = 0;
	public static final int COMMAND_CODE_HTTP_CLIENT_TEST = 1;
	public static final int COMMAND_CODE_HTTP_URL_CONNECTION_TEST = 2;
	
	private HandlerThread dnsThread = new HandlerThread("114dns");
	private Handler dnsHandler;
	private Handler mainHandler;
	private TextView simCardSp = null;
	private TextView htmlViewer = null;
	/**
	 * url, host and address hold the last query's result and are written and read only on
	 * dnsThread.
	 */
	private String url = "";
	private String host = "";
	private InetAddress[] address = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dns_query_test);
		final TextView ipListView = (TextView) findViewById(R.style.AviaryWidget_SymbolMinus);
		final TextView domainTextView = (TextView) findViewById(R.style.AlertDialog);
		simCardSp = (TextView) findViewById(R.style.AviaryWidget_SymbolPlus);
		htmlViewer = (TextView) findViewById(R.style.AviaryWidget_AviaryWheel);
		
		// Built without a looper argument on the main thread, so it binds to the main looper and
		// may update views.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case COMMAND_CODE_DNS_QUERY:
					ipListView.setText((String) msg.obj);
					break;
				case COMMAND_CODE_HTTP_CLIENT_TEST:
				case COMMAND_CODE_HTTP_URL_CONNECTION_TEST:
					// Both fetch commands send back an already built Spanned, so they share this
					// branch.
					htmlViewer.setText((Spanned) msg.obj);
					break;
				}
			}
		};
		
		dnsThread.start();
		dnsHandler = new Handler(dnsThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String msgString = null;				
				Message m = mainHandler.obtainMessage();
				switch (msg.what) {
				case COMMAND_CODE_DNS_QUERY:
					// The input text was read on the main thread when the button was clicked.
					url = ((String) msg.obj).trim();
	    			urlAppendPrefix();
					// The host is taken after the prefix is added, so Common.getHostName sees a
					// URL that has a scheme.
					host = Common.getHostName(url);
					long startTime = System.currentTimeMillis();
					Log.e("dnstest", "###开始解析：" + startTime);
            		// 做域名解析,用腾讯的域名解析库
            		address = Tencent.getHostByNameFrom114DNS(QueryTestActivity.this, host);
            		long endTime = System.currentTimeMillis();
            		Log.e("dnstest", "###解析完毕：" + endTime + ", 耗时:" + (endTime-startTime));
            		// 通知主线程
            		if (null != address && address.length > 0) {
            			StringBuilder sb = new StringBuilder();
            			for (int i = 0; i < address.length; ++i) {
            				sb.append(address[i].getHostAddress());
            				sb.append("\n");
            			}
            			msgString = sb.toString();
            		} else {
            			msgString = "查询失败";
            		}
            		m.what = COMMAND_CODE_DNS_QUERY;
					m.obj = msgString;
					break;
				case COMMAND_CODE_HTTP_CLIENT_TEST: {
					// If no query has succeeded yet, address is null or empty and the error text
					// is shown instead of making a request.
					if (null != address && address.length > 0) {
						String urlOpted = url.replace(host, address[0].getHostAddress());
						msgString = "请求链接:" + urlOpted+"<br/><br/>";
						
						msgString += HttpClientTest.testUrl(urlOpted, host);
					} else {
						msgString = "请求失败：IP列表为空";
					}
					m.what = COMMAND_CODE_HTTP_CLIENT_TEST;
					m.obj = Common.getSpanned(msgString);
					break;
				}
				case COMMAND_CODE_HTTP_URL_CONNECTION_TEST:{
					if (null != address && address.length > 0) {
						String urlOpted = url.replace(host, address[0].getHostAddress());
						msgString = "请求链接:" + urlOpted+"<br/><br/>";
						
						msgString += HttpUrlConnectionTest.testUrl(urlOpted, host);
					} else {
						msgString = "请求失败：IP列表为空";
					}
					m.what = COMMAND_CODE_HTTP_URL_CONNECTION_TEST;
					m.obj = Common.getSpanned(msgString);
					break;
				}
				}
				// Each handled branch fills in what and obj, so a single send returns the result
				// to the main thread.
				m.sendToTarget();
			}
		};
		
		findViewById(R.style.AviaryWidget_TiltShiftView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 设置sim卡运营商
				setSpName();
				ipListView.setText("查询中...");
				Message m = dnsHandler.obtainMessage();
				m.what = COMMAND_CODE_DNS_QUERY;
				// The input text is read here on the main thread and passed as obj, so the
				// background thread never touches the view.
				m.obj = domainTextView.getText().toString();
				m.sendToTarget();
			}
		});

		// httpurlconnection方式
		findViewById(R.style.AviaryWidget_BottomBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 设置sim卡运营商
				setSpName();
				htmlViewer.setText("请求中[HttpUrlConnection]...");
				Message m = dnsHandler.obtainMessage();
				m.what = COMMAND_CODE_HTTP_URL_CONNECTION_TEST;
				// No obj is sent, because the fetch uses url, host and address from the last
				// query.
				m.sendToTarget();
			}
		});
		
		// httpclient方式
		findViewById(R.style.AviaryWidget_BottomBar_GalleryItem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 设置sim卡运营商
				setSpName();
				htmlViewer.setText("请求中[HttpClient]...");
				Message m = dnsHandler.obtainMessage();
				m.what = COMMAND_CODE_HTTP_CLIENT_TEST;
				m.sendToTarget();
			}
		});
		
		// Shows the carrier and local IP once at start; each button click refreshes them.
		setSpName();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quit stops dnsThread's looper and discards any commands still queued.
		dnsThread.quit();
	}

	private void setSpName() {
		String info = "sim卡运营商:" + Common.getSPName(this);
		info += "\n手机IP：" + Common.getLocalIPAddress();
		simCardSp.setText(info);
	}
	
	/**
	 * url没有http、https前缀时添加http://前缀
	 */
	private void urlAppendPrefix() {
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			url = "http://" + url;
		}
	}
}
