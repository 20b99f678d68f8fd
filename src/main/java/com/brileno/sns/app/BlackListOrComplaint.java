/*
 * Presents a two-step menu and hands the choice back to the calling activity as a result.
 * Blacklisting returns OPERATION_BLACKLIST. The complaint button swaps the first menu for six
 * complaint options, each returning its own code from 1 to 6. The code travels in EXTRA_OPERATION
 * with RESULT_OK and the screen then finishes. Leaving without a choice sets no result, so the
 * caller receives RESULT_CANCELED.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class BlackListOrComplaint extends BaseActivity {

	public static final String EXTRA_OPERATION = "operation";
	
	public static final int OPERATION_BLACKLIST = 0;
	public static final int OPERATION_COMPLAINT1 = 1;
	public static final int OPERATION_COMPLAINT2 = 2;
	public static final int OPERATION_COMPLAINT3 = 3;
	public static final int OPERATION_COMPLAINT4 = 4;
	public static final int OPERATION_COMPLAINT5 = 5;
	public static final int OPERATION_COMPLAINT6 = 6;

	private LinearLayout operationMenu;
	private LinearLayout complaintMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blacklist_complaint_menu);
		operationMenu = (LinearLayout) findViewById(R.id.action_blacklist_container);
		complaintMenu = (LinearLayout) findViewById(R.id.action_complaints_container);
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.action_blacklist:
			addBlackList();
			break;
		case R.id.action_complaint:
			showComplaintsMenu();
			break;
		case R.id.complaint_1:
			complaint(OPERATION_COMPLAINT1);
			break;
		case R.id.complaint_2:
			complaint(OPERATION_COMPLAINT2);
			break;
		case R.id.complaint_3:
			complaint(OPERATION_COMPLAINT3);
			break;
		case R.id.complaint_4:
			complaint(OPERATION_COMPLAINT4);
			break;
		case R.id.complaint_5:
			complaint(OPERATION_COMPLAINT5);
			break;
		case R.id.complaint_6:
			complaint(OPERATION_COMPLAINT6);
			break;
		}
	}

	/**
	 * Builds the same result shape as addBlackList, so callers read one int extra whatever was
	 * picked.
	 */
	private void complaint(int type) {
		Intent i = new Intent();
		i.putExtra(EXTRA_OPERATION, type);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Only swaps which container is visible; nothing is returned until a complaint option is
	 * clicked.
	 */
	private void showComplaintsMenu() {
		operationMenu.setVisibility(View.GONE);
		complaintMenu.setVisibility(View.VISIBLE);
	}

	private void addBlackList() {
		Intent i = new Intent();
		i.putExtra(EXTRA_OPERATION, OPERATION_BLACKLIST);
		setResult(RESULT_OK, i);
		finish();
	}

}
