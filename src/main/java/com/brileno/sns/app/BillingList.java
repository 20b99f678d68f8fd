/*
 * Shows the current user's profile header, with VIP and certification badges, above a refreshable
 * list of services requested with the "service.do" action. The list starts from services cached
 * under "cache_vip_services". Each refresh writes the returned JSON back under that key, so the
 * next launch starts from the latest list. Header fields are re-read from UserInfoSettings on
 * every resume, and the screen closes itself when an ORDER_PAID broadcast arrives.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.VipServiceAdapter;
import com.brileno.sns.app.data.ServiceInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.utils.BitmapUtils;

import org.json.JSONObject;

public class BillingList extends BaseListActivity
{

	private ImageView headerView;
	private ImageView vipView;
	private ImageView certView;
	private TextView nameView;
	private TextView vipStatusView;
	private VipServiceAdapter mServiceAdapter;
	private RefreshListView mRefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_list);
		headerView = (ImageView) findViewById(R.id.header_icon);
		vipView = (ImageView) findViewById(R.id.vip_icon);
		certView = (ImageView) findViewById(R.id.cert_icon);
		nameView = (TextView) findViewById(R.id.name);
		vipStatusView = (TextView) findViewById(R.id.vip_info);

		mServiceAdapter = new VipServiceAdapter(this);
		mServiceAdapter.restoreCache(UserInfoSettings.getCurrentUserInfo("cache_vip_services"));

		mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
		mRefreshListView.setAdapter(mServiceAdapter);
		mRefreshListView.setRequestAction("service.do");
		mRefreshListView.setEventHandler(new AbsRefreshView.EventHandler() {
			@Override
			public void onRefresh(JSONObject ret)
			{
				if (null != ret)
					UserInfoSettings.setCurrentUserInfo("cache_vip_services", ret.toString());
			}

			@Override
			public void onLoadMore(JSONObject ret)
			{
			}
		});
		// If nothing was restored from the cache, refresh() is called; otherwise doRefresh() is
		// called. The choice depends only on whether the restored cache produced any rows.
		if (mServiceAdapter.getCount() == 0)
		{
			mRefreshListView.refresh();
		} else
		{
			mRefreshListView.doRefresh();
		}

		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(paidReceiver, new IntentFilter("com.brileno.sns.app.ORDER_PAID"));
	}

	// Closes this screen once an order has been paid
	private BroadcastReceiver paidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.brileno.sns.app.ORDER_PAID".equals(intent.getAction()))
			{
				finish();
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(paidReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads the header on each resume, so header values changed while another screen was in
		// front show up when returning here.
		updateUserInfo();
	}

	private void updateUserInfo()
	{
		String iconUrl = UserInfoSettings.getCurrentUserInfo("figureurl");
		String name = UserInfoSettings.getCurrentUserInfo("nickname");
		boolean vip = UserInfoSettings.getBooleanInfoForCurrentUser("isVip", false);
		boolean cert = UserInfoSettings.getBooleanInfoForCurrentUser("isCert", false);

		// With no stored icon URL, the bundled default image is shown. Otherwise the image comes
		// through IconLoader and only replaces the current one when data arrives and decodes to a
		// non-null Bitmap.
		if (iconUrl == null)
		{
			headerView.setImageResource(R.drawable.morentouxiang);
		} else
		{
			new IconLoader(iconUrl) {

				@Override
				public void onLoaded(byte[] data)
				{
					if (data != null)
					{
						Bitmap b = BitmapUtils.decodeByteArray(data, 150.0F, 5.0F);
						if (b != null)
						{
							headerView.setImageBitmap(b);
						}
					}
				}
			}.load();
		}

		vipView.setVisibility(vip ? View.VISIBLE : View.GONE);
		certView.setVisibility(cert ? View.VISIBLE : View.GONE);
		nameView.setText(name);
		if (!vip)
		{
			vipStatusView.setText(R.string.label_not_vip);
		} else
		{
			vipStatusView.setText(R.string.label_already_vip);
		}
	}

	public void onClick(View v)
	{
		// Dispatches button clicks by view id; any id not listed here is ignored.
		switch (v.getId())
		{
		case R.id.buy_vip:
			startActivity(new Intent("com.brileno.sns.app.VIP_SEVICE"));
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.my_service:
			startActivity(new Intent(this, ServicePaidList.class));
			break;
		case R.id.buy_service:
			startActivity(new Intent("com.brileno.sns.app.SINGLE_SEVICE"));
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Expects each row view's tag to be a ServiceInfo; a row carrying another tag type would
		// throw ClassCastException here.
		ServiceInfo si = (ServiceInfo) v.getTag();
		ServiceActivity.viewService(this, si);
	}

}
