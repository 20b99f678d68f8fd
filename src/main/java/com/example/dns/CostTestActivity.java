/*
 * Measures how long it takes to resolve the host in a typed URL and then fetch that URL, comparing
 * the system resolver with getHostByNameFrom114DNS. A click on either button builds a TestEntity
 * stamped with a start time and posts it to a handler on a background HandlerThread. That handler
 * times the lookup, swaps the host in the URL for the first returned address, runs
 * HttpUrlConnectionTest.testUrl, stamps the end time and sends the same entity to the main-thread
 * handler. The main handler prints the timings into the result view for the method used, shows the
 * response, and re-enables both buttons, which the click had disabled.
 */
package com.example.dns;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.util.Common;
import com.brileno.sns.app.R;
import com.tencent.dns.HttpUrlConnectionTest;
import com.tencent.dns.Tencent;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CostTestActivity extends Activity {
	
	/**
	 * Created along with the activity but only started in onCreate and quit in onDestroy; its
	 * looper backs httpRequestHandler.
	 */
	private HandlerThread httpRequestThread = new HandlerThread("httpRequest");
	private Handler httpRequestHandler;
	private Handler mainHandler;
	private TextView ldnsTestResult = null;
	private TextView dns114TestResult = null;
	private TextView htmlViewer = null;
	private EditText hostInput = null;
	private Button ldnsButton = null;
	private Button dns114Button = null;
	
	/**
	 * Message codes read by both handlers, so each result lands in the view that matches the
	 * button pressed.
	 */
	private final int TEST_VIA_LDNS = 0;
	private final int TEST_VIA_114DNS = 1;
	
	/**
	 * Only written on the main thread by the click listener and urlAppendPrefix; the background
	 * thread works on the copy held in TestEntity.
	 */
	private String url = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dns_cost_test);
        
        ldnsTestResult = (TextView) findViewById(R.style.AviaryWidget);
        dns114TestResult = (TextView) findViewById(R.style.AviaryWidget_AviarySeekBar);
        htmlViewer = (TextView) findViewById(R.style.AviaryWidget_AviaryWheel);
        hostInput = (EditText) findViewById(R.style.AlertDialog);
        
        // The thread must be started first, because getLooper returns null for a thread that is
        // not running.
        httpRequestThread.start();
        
        httpRequestHandler = new Handler(httpRequestThread.getLooper()) {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
				InetAddress[] address = null;
        		// 耗时统计在这里进行
        		TestEntity te = (TestEntity) msg.obj;
        		// mainHandler is read only when a message is handled, which follows a click, so it
        		// has been assigned by then even though it is created below.
        		Message m = mainHandler.obtainMessage();
        		m.obj = msg.obj;
        		m.what = msg.what;
        		// Resolve timing starts after the message has waited in the queue, so queue time
        		// counts in the total but not in the resolve duration.
        		te.rslStartTime = System.currentTimeMillis();
        		// ========1.域名解析==========
        		switch (msg.what) {
        		case TEST_VIA_LDNS:{
    				try {
    					// On UnknownHostException, address stays null and the fetch below falls
    					// back to the unchanged URL.
    					address = InetAddress.getAllByName(te.host);
    				} catch (UnknownHostException e) {						
    					e.printStackTrace();
    				}
        			break;
        		}
    			case TEST_VIA_114DNS:
    				address = Tencent.getHostByNameFrom114DNS(CostTestActivity.this, te.host);
    				break;
    			}
        		te.rslEndTime = System.currentTimeMillis();
        		// 替换host为ip
        		if (null != address && address.length > 0) {
        			te.url = te.url.replace(te.host, address[0].getHostAddress());
        			te.resultVaule = HttpUrlConnectionTest.testUrl(te.url, te.host);
        		} else {
        			// With no address, the URL keeps its host name and null is passed in place of
        			// the host.
        			te.resultVaule = HttpUrlConnectionTest.testUrl(te.url, null);
        		}        		
        		// endTime therefore covers the queue wait, the resolution and the HTTP request.
        		te.endTime = System.currentTimeMillis();
        		// 这里发送所有数据，在uithread统一打印
        		m.sendToTarget();
        	}
        }; 
        
        mainHandler = new Handler(Looper.getMainLooper()) {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);  
        		
        		// Re-enabling here pairs with the disabling in the click listener, so the buttons
        		// stay off until a result comes back.
        		dns114Button.setClickable(true);
        		ldnsButton.setClickable(true);
        		
        		TestEntity te = (TestEntity) msg.obj;
        		String result = "URL:" + te.url + "\n";
        		result += "开始时间:" + te.startTime + "\n";
        		result += "  >>开始解析时间:" + te.rslStartTime + "\n";
        		result += "  >>解析结束时间:" + te.rslEndTime + "\n";
        		// e.g. rslStartTime 1000 and rslEndTime 1045 print a resolve time of 45.
        		result += "  >>解析耗时:" + te.getResolveDuration() + "\n";
        		result += "结束时间:" + te.endTime + "\n";
        		result += "总耗时:" + te.getDuration() + " 毫秒";
        		switch (msg.what) {
        		case TEST_VIA_LDNS:
        			ldnsTestResult.setText(result);        			
        			break;
        		case TEST_VIA_114DNS:        			
        			dns114TestResult.setText(result);
        			break;
        		}
        		htmlViewer.setText(Common.getSpanned(te.resultVaule));
        	}
        };
        
        // Listeners are attached only after both handlers exist, so no test can be posted before
        // the handlers are ready.
        ldnsButton = (Button) findViewById(R.style.AppBaseTheme);
        dns114Button = (Button) findViewById(R.style.AppTheme);
        ldnsButton.setOnClickListener(clickListener);
        dns114Button.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quit stops the looper and discards queued messages; a request that is already running
		// still completes and posts to mainHandler.
		httpRequestThread.quit();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabling both buttons keeps a second test from being queued while one is still
			// running.
			dns114Button.setClickable(false);
    		ldnsButton.setClickable(false);
			// 准备一个test entity，在mainhander里面打印
        	// 开始的时候打印时间
			url = hostInput.getText().toString().trim();
			urlAppendPrefix();
        	TestEntity te = new TestEntity();	        	
        	te.url = url;
        	te.startTime = System.currentTimeMillis();
        	te.host = Common.getHostName(url);
        	
			// 耗时统计在这里进行
			Message m = httpRequestHandler.obtainMessage();			
        	switch (v.getId()) {
        	case R.style.AppBaseTheme:        		
        		ldnsTestResult.setText("开始时间:" + te.startTime);        		
        		m.what = TEST_VIA_LDNS;        		
    			break;
        	case R.style.AppTheme:
        		dns114TestResult.setText("开始时间:" + te.startTime);
        		m.what = TEST_VIA_114DNS;        		
        		break;
        	}
        	m.obj = te;
        	m.sendToTarget();
		}
	};
	
	/**
	 * url没有http、https前缀时添加http://前缀
	 */
	private void urlAppendPrefix() {
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			url = "http://" + url;
		}
	}
	
	/**
	 * Carries one test's host, URL, System.currentTimeMillis timestamps and response from the
	 * click, through the background thread, to the main handler; each click creates a new
	 * instance.
	 */
	private class TestEntity{
		// 耗时统计
		public long startTime;
		public long rslStartTime;// 域名解析
		public long rslEndTime;// 域名解析
		public long endTime;
		/**
		 * e.g. startTime 1000 and endTime 1300 give a total of 300 ms.
		 */
		public long getDuration() {
			return endTime - startTime;
		}
		public long getResolveDuration() {
			return rslEndTime - rslStartTime;
		}

		public String host;
		public String url;
		public String resultVaule;
	}
}
