/*
 * Shows the gift catalogue for sending a gift to the user whose id arrives in the launch intent.
 * onCreate connects a refreshable grid to the gift-library request. It shows a cached copy of the
 * last result first and stores each fresh result back into that cache. Tapping a gift opens a
 * preview dialog. Its buy button passes the gift and recipient to the OrderHandler, whose reply
 * message closes this screen and opens the sent-gift list.
 */
package com.brileno.sns.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.GiftAdapter;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshGridView;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.bean.GiftBean;
import com.brileno.sns.app.utils.BitmapUtils;

import org.json.JSONObject;

public class GiftCenter extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String EXTRA_USER = "userid";
	private RefreshGridView mRefreshGridView;
	private GiftAdapter mGiftAdapter;
	private OrderHandler mOrderHandler;
	private String mUserId;

	/**
	 * Launch with the recipient's id; without one, onCreate creates no grid, adapter or order
	 * handler.
	 */
	public static void start(Context context, String uid) {
		Intent intent = new Intent(context, GiftCenter.class);
		intent.putExtra(EXTRA_USER, uid);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_center);
		mUserId = getIntent().getStringExtra(EXTRA_USER);
		// mGiftAdapter, mOrderHandler and the grid wiring below exist only when a recipient id was
		// supplied.
		if (!TextUtils.isEmpty(mUserId)) {
			mOrderHandler = new OrderHandler(this);
			mGiftAdapter = new GiftAdapter(this);
			// The last cached catalogue appears at once, before refresh() below replaces it from
			// the server.
			mGiftAdapter.restoreCache(UserInfoSettings
					.getCurrentUserInfo("cache_gift_list"));
			mRefreshGridView = (RefreshGridView) findViewById(R.id.refresh_root);
			mRefreshGridView.getGridView().setOnItemClickListener(this);
			mRefreshGridView.setAdapter(mGiftAdapter);
			mRefreshGridView.setRequestAction("gift.do?getGiftLib");
			mRefreshGridView.setEventHandler(new AbsRefreshView.EventHandler() {
				@Override
				public void onRefresh(JSONObject result) {
					// Only non-null results are cached, so a failed refresh leaves the previous
					// catalogue for the next restoreCache.
					if (result != null) {
						UserInfoSettings.setCurrentUserInfo(
								"cache_gift_list", result);
					}
				}

				@Override
				public void onLoadMore(JSONObject result) {
				}
			});
			mRefreshGridView.refresh();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final GiftBean gift = (GiftBean) mGiftAdapter.getItem(position);
		if (gift != null) {
			previewGift(gift);
		}
	}

	private void previewGift(final GiftBean gift) {
		final View giftView = LayoutInflater.from(this).inflate(
				R.layout.gift_info_send_view, null);
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(giftView);
		dialog.setCanceledOnTouchOutside(false);

		// The buy button and the close icon share this listener. Only the buy button submits an
		// order, but a click on either dismisses the dialog.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_buy:
					submitGiftOrder(gift);
					break;
				}
				dialog.dismiss();
			}
		};

		TextView nameView = (TextView) giftView.findViewById(R.id.name_view);
		nameView.setText(gift.getName());

		final ImageView imageView = (ImageView) giftView
				.findViewById(R.id.gift_image);
		// The image loads asynchronously, and the decoded bitmap goes to mBitmapCleaner before it
		// is shown. A null download or a failed decode leaves the view empty.
		new IconLoader(gift.getImage()) {
			public void onLoaded(byte[] data) {
				if (data != null) {
					Bitmap bitmap = BitmapUtils.decodeByteArray(data, 150);
					if (bitmap != null) {
						mBitmapCleaner.loopBitmap(bitmap);
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}.load();

		TextView priceView = (TextView) giftView.findViewById(R.id.price_view);
		priceView.setText(getString(R.string.label_price, gift.getPrice()));

		TextView descView = (TextView) giftView.findViewById(R.id.desc_view);
		descView.setText(getString(R.string.label_charm, gift.getValue()));

		giftView.findViewById(R.id.btn_buy).setOnClickListener(listener);
		giftView.findViewById(R.id.close_icon).setOnClickListener(listener);
		dialog.show();
	}

	protected void submitGiftOrder(GiftBean gift) {
		if (gift != null) {
			mOrderHandler.orderGift(gift.getId(), mUserId,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							finish();
							GiftList.listSent(GiftCenter.this);
						}
					}.obtainMessage());
		}
	}

	/**
	 * Back closes this screen. The sent-gift entry also closes it and opens GiftList with no user
	 * id, which is that screen's sent-gifts mode.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.list_sent_gift:
			finish();
			GiftList.listSent(this);
			break;
		}
	}

}
