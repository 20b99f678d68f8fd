/*
 * Shows a vertical list of labelled values with one blank row at the top and one at the bottom, so
 * the entry at index p sits one row below the first visible row. Entries come from XML (android
 * entries and entryValues arrays, or min and max integers) or from setRange and
 * setRangeByResource. An optional empty_text is prepended as entry 0. Scrolling snaps when idle
 * based on touch direction, the arrows and taps move the selection, and each change is posted to
 * the listener. A setValue call made before attachment is held until onAttachedToWindow.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brileno.sns.app.R;

public class ScrollerPicker extends LinearLayout implements AbsListView.OnScrollListener,View.OnTouchListener,View.OnClickListener,AdapterView.OnItemClickListener {
		
	
	/**
	 * Receives the picked value string, or null when there are no entries.
	 */
	public interface ScollerPickerListener{
		public void onValuePicked(String selectedValue);
	}
	
	/**
	 * Namespace used to read the standard entries and entryValues attributes.
	 */
	private static final String NAME_SPACE = "http://schemas.android.com/apk/res/android";

	/**
	 * Parallel arrays of display text and stored value; enforceValueValid requires equal lengths.
	 */
	private String[] mEntries;
	private String[] mEntriesValues;
	/**
	 * Value requested before the view was attached, replayed on attach.
	 */
	private String mValue;
	private boolean attached;
	private String emptyText;
	
	private ListView valuesView;
	private ScollerPickerListener mScollerPickerListener;
	private BaseAdapter dataAdapter;
	private ImageView preBtn;
	private ImageView nextBtn;
	
	public ScrollerPicker(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mEntries = new String[0];
		mEntriesValues = new String[0];
		addView(LayoutInflater.from(context).inflate(R.layout.scroller_pick, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		valuesView = (ListView)findViewById(R.id.scroller_view);
		dataAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// The two extra rows are the blank padding rows at the top and bottom.
				return mEntries.length + 2;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.scroller_item, null);
				}
				
				TextView valueView = (TextView) convertView.findViewById(R.id.value_view);
				// Padding rows are set to blank explicitly so a recycled view shows no stale text.
				if (position == 0 || position > mEntries.length){
					valueView.setText(null);
					valueView.setTag(null);
				}else{
					valueView.setText(mEntries[position - 1]);
					valueView.setTag(mEntriesValues[position - 1]);
				}

				return convertView;
			}
			
		};
		valuesView.setAdapter(dataAdapter);
		valuesView.setOnScrollListener(this);
		valuesView.setOnTouchListener(this);
		int entries = attrs.getAttributeResourceValue(NAME_SPACE, "entries", 0);
		int entriesValues = attrs.getAttributeResourceValue(NAME_SPACE, "entryValues", 0);
		// The min and max sentinels make the range check below fail when either attribute is
		// missing.
		int min = attrs.getAttributeIntValue(null, "min", Integer.MAX_VALUE);
		int max = attrs.getAttributeIntValue(null, "max", Integer.MIN_VALUE);
		// empty_text is read before the ranges so they can prepend it.
		int emp = attrs.getAttributeResourceValue(null, "empty_text", 0);
		if (emp>0) {
			emptyText = getContext().getString(emp);
		}
		// Resource arrays take precedence over min and max.
		if (entries!=0 && entriesValues!=0) {
			setRangeByResource(entries,entriesValues);
		}else{
			if (Integer.MIN_VALUE!=max && min!=Integer.MAX_VALUE && max > min) {
				setRange(min, max);
			}
		}
		
		 preBtn  = (ImageView)findViewById(R.id.prev_icon);
		 
		 nextBtn = (ImageView)findViewById(R.id.next_icon);
		 
		 valuesView.setOnItemClickListener(this);
		 preBtn.setOnClickListener(this);
		 nextBtn.setOnClickListener(this);
	}

	public void setRangeByResource(final int entries,final int entriesValues) {
		if (entries <= 0 || entriesValues <= 0) {
			return;
		}
		String[] texts = getContext().getResources().getStringArray(entries);
		String[] values = getContext().getResources().getStringArray(entriesValues);
		// With empty text, entry 0 shows that text and its value stays null.
		if (TextUtils.isEmpty(emptyText)) {
			mEntries = texts;
			mEntriesValues = values;
		}else{
			mEntries = new String[texts.length + 1];
			mEntries[0] = emptyText;
			System.arraycopy(texts, 0, mEntries, 1, texts.length);
			mEntriesValues = new String[values.length + 1];
			// Copies texts.length items, so the two arrays must be the same length.
			System.arraycopy(values, 0, mEntriesValues, 1, texts.length);
		}
		
		enforceValueValid();
		dataAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Leaves only the two padding rows and does not notify the listener.
	 */
	public void clear(){
		mEntries = new String[0];
		mEntriesValues = new String[0];
		dataAdapter.notifyDataSetChanged();
	}

	/**
	 * Inclusive range. Example: min 1 and max 3 give "1","2","3", or with empty text
	 * [empty,"1","2","3"] with a null value at 0. Nothing changes when max <= min.
	 */
	public void setRange(int min, int max) {
		if (max > min) {
			if (TextUtils.isEmpty(emptyText)) {
				mEntries = new String[max - min + 1];
				mEntriesValues = new String[max - min + 1];
				for (int i = 0; i <= max - min; i++) {
					mEntries[i] = mEntriesValues[i] = String.valueOf(min + i);
				}
			}else{
				mEntries = new String[max - min + 2];
				mEntriesValues = new String[max - min + 2];
				mEntries[0] = emptyText;

				for (int i = 1; i <= max - min + 1; i++) {
					mEntries[i] = mEntriesValues[i] = String.valueOf(min + i -1);
				}
			}
			enforceValueValid();
			dataAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Throws when either array is null or their lengths differ.
	 */
	private void enforceValueValid(){
		if (mEntriesValues == null || mEntries == null
				|| mEntriesValues.length != mEntries.length) {
			throw new RuntimeException(
					"can not create value adapter, entries:"
							+ (mEntries == null ? 0 : mEntries.length)
							+ ", entriesValues:"
							+ (mEntriesValues == null ? 0
									: mEntriesValues.length));
		}
	}

	/**
	 * Raw screen Y at touch down (lastY) and touch up (currentY), compared when scrolling stops.
	 */
	private int currentY = 0;
	private int lastY = 0;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A finger that ended at or below its start snaps to the first visible position; a finger
		// that moved up snaps one row further. Example: lastY 500 and currentY 420 select
		// firstVisible + 1.
		if (scrollState==SCROLL_STATE_IDLE) {
			if (currentY >= lastY) {
				valuesView
						.setSelection(valuesView.getFirstVisiblePosition());
				notifyValueChanged();
			} else if (currentY < lastY) {
				valuesView.setSelection(valuesView
						.getFirstVisiblePosition() + 1);
				notifyValueChanged();
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int top = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = top;
			break;
		case MotionEvent.ACTION_UP:
			currentY = top;
			break;
		}
		
		// Returning false lets the list still scroll.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev_icon:
			valuesView.setSelection(valuesView.getFirstVisiblePosition() - 1);
			notifyValueChanged();
			break;

		case R.id.next_icon:
			valuesView.setSelection(valuesView.getFirstVisiblePosition() + 1);
			notifyValueChanged();
			break;
		}
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// Replays the deferred value now that the view is attached.
		if (mValue != null) {
			setValue(mValue);
			mValue = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapped row p holds entry p-1, so selecting p-1 brings that entry into the picked slot.
		valuesView.setSelection(position - 1);
		notifyValueChanged();
	}

	private void notifyValueChanged() {
		if (mScollerPickerListener != null) {
			// Reads the first visible position in a later message on this thread's looper, not
			// directly after setSelection.
			new Handler().post(new Runnable() {
				public void run() {
					int pos = valuesView.getFirstVisiblePosition();
					// Past the end reports the last value; with no entries it reports null.
					if (mEntriesValues.length > pos) {
						mScollerPickerListener.onValuePicked(mEntriesValues[pos]);
					} else if(mEntriesValues.length > 0){
						mScollerPickerListener.onValuePicked(mEntriesValues[mEntriesValues.length - 1]);
					} else{
						mScollerPickerListener.onValuePicked(null);
					}
				}
			});
		}
	}

	public void setScollerPickerListener(ScollerPickerListener scollerPickerListener) {
		this.mScollerPickerListener = scollerPickerListener;
	}

	/**
	 * A null or unknown value selects index 0.
	 */
	public void setValue(String selectedValue) {
		if (attached) {
			 int index = findValueIndex(selectedValue);
			 valuesView.setSelection(index);
			 notifyValueChanged();
		}else{
			mValue = selectedValue;
		}
	}
	
	private int findValueIndex(String value){
		if (value != null) {
			int size = mEntriesValues.length;
			for (int i = 0; i < size; i++) {
				if (value.equals(mEntriesValues[i])) {
					return i;
				}
			}
			return 0;
		} else {
			return 0;
		}
	}
	
	/**
	 * Uses the same clamping as getValue, but returns display text instead of the value.
	 */
	public String getValueText(){
		int pos = valuesView.getFirstVisiblePosition();
		String text = null;
		if (mEntries.length > 0){
			if (pos < mEntries.length) {
				text = mEntries[pos];
			}else{
				text = mEntries[mEntries.length - 1];
			}
			return text;
		}else{
			return null;
		}
	}
	
	public String getValue() {
		int pos = valuesView.getFirstVisiblePosition();
		String value;
		if (mEntriesValues.length > 0) {
			if (pos < mEntriesValues.length) {
				value = mEntriesValues[pos];
			} else {
				value = mEntriesValues[mEntriesValues.length - 1];
			}

		} else {
			value = null;
		}

		return value;
	}
	
}
