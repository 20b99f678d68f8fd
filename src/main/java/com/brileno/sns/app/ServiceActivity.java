/*
 * Shows one ServiceInfo passed in through an intent extra: its title, its HTML description, an
 * image fetched asynchronously, and buy actions when the service is enabled. viewService is the
 * entry point that builds that intent. While open, the screen listens for an order-paid broadcast
 * and closes itself when one arrives. The buttons start other screens by implicit action strings.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.data.ServiceInfo;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.utils.BitmapUtils;

public class ServiceActivity extends BaseActivity {

    /**
     * Extra key shared by viewService, which writes it, and onCreate, which reads it.
     */
    private static final String EXTRA_SERVICE = "service";

    private ServiceInfo service;

    private ImageView imageView;
    private TextView titleView;
    private TextView descView;
    private View buyAction;

    public static void viewService(Context context, ServiceInfo service) {
        Intent intent = new Intent(context, ServiceActivity.class);
        intent.putExtra(EXTRA_SERVICE, service);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_info);
        service = (ServiceInfo) getIntent().getSerializableExtra(EXTRA_SERVICE);
        // Without a service the screen closes before the receiver is registered, which is why
        // onDestroy checks for null.
        if (service == null) {
            finish();
            return;
        }

        imageView = (ImageView) findViewById(R.id.service_image);
        titleView = (TextView) findViewById(R.id.service_title);
        descView = (TextView) findViewById(R.id.service_detail);
        buyAction = findViewById(R.id.buy_container);
        if (service.isEnabled()) {
            buyAction.setVisibility(View.VISIBLE);
        } else {
            buyAction.setVisibility(View.GONE);
        }
        titleView.setText(service.getTitle());
        descView.setText(Html.fromHtml(service.getDescription()));
        // If the bytes are null or fail to decode, the image view keeps its layout default. 800.0F
        // is passed through to BitmapUtils.decodeByteArray.
        new IconLoader(service.getImageUrl()) {
            @Override
            public void onLoaded(byte[] icon) {
                if (icon != null) {
                    Bitmap bitmap = BitmapUtils.decodeByteArray(icon,
                            800.0F);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }.load();
        // Stays registered until onDestroy, so a payment completed on another screen still closes
        // this one.
        registerReceiver(paidReceiver, new IntentFilter(
                "com.brileno.sns.app.ORDER_PAID"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver is only registered when a service was passed in
        if (service != null) {
            unregisterReceiver(paidReceiver);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn:
            finish();
            break;
        case R.id.buy_vip:
            // Both buy buttons use action strings instead of class names, so the target activities
            // are resolved by the system.
            startActivity(new Intent("com.brileno.sns.app.VIP_SEVICE"));
            break;
        case R.id.buy_service:
            startActivity(new Intent("com.brileno.sns.app.SINGLE_SEVICE"));
            break;
        default:
            break;
        }
    }

    /**
     * Checks the action again before finishing, so any other action delivered here is ignored.
     */
    private BroadcastReceiver paidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brileno.sns.app.ORDER_PAID".equals(intent.getAction())) {
                finish();
            }
        }
    };
}
