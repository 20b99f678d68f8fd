/*
 * Fills a profile header found under one root view: name, location and age text, VIP and
 * certification badges, and a paged grid of photo thumbnails with a row of page dots. Both
 * loadIcons overloads turn their source into a list of photo URLs padded with nulls and pass it to
 * layout. layout inflates one six-slot icons_grid per page, gives each entry a slot and a
 * placeholder, and starts a download through loadIcon. Page events update the dots and lock the
 * host ScrollView while the pager moves. Tapping a badge opens BillingList or a certification hint
 * dialog.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brileno.sns.app.adapter.DefaultPagerAdapter;
import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.LocationPicker;
import com.brileno.sns.app.editor.ScrollView;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.bean.PhotoArrayBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IconsViewHelper implements OnPageChangeListener, OnClickListener {
    private final View mRootView;
    private final ImageView mVipView;
    private final ImageView mCertView;
    private final ViewPager iconViewsPage;
    private final ViewGroup guideLine;
    private final List<View> iconViews = new ArrayList<View>();
    /**
     * Page dots. Left null until a layout produces more than one page, which updateIndex checks.
     */
    private ImageView[] imageViews;
    
    /**
     * Receives each downloaded thumbnail bitmap; supplied by whoever creates this helper.
     */
    private final BitmapCleaner mBitmapCleaner;
    private ScrollView mScrollView;
    private DefaultPagerAdapter mDefaultPagerAdapter;

    /**
     * The pager, dot row and badge views must exist under rootView. Listeners are attached once
     * here, while page contents are rebuilt on every layout call.
     */
    public IconsViewHelper(View rootView, ScrollView sv, BitmapCleaner bitmapCleaner) {
        mRootView = rootView;
        mScrollView = sv;
        
        guideLine = (ViewGroup) rootView.findViewById(R.id.icons_index);
        iconViewsPage = (ViewPager) rootView.findViewById(R.id.icon_views);
        iconViewsPage.setOnPageChangeListener(this);
        
        mBitmapCleaner = bitmapCleaner;
        mVipView = (ImageView) mRootView.findViewById(R.id.vip_icon);
        mCertView = (ImageView) mRootView.findViewById(R.id.cert_icon);
        
        mVipView.setOnClickListener(this);
        mCertView.setOnClickListener(this);
    }

    public void updateBaseInfo(String name, String[] location, int age,
            boolean vip, boolean cert) {
        final TextView nameView = (TextView) mRootView.findViewById(R.id.name_view);
        final TextView locationView = (TextView) mRootView.findViewById(R.id.location);
        final TextView ageView = (TextView) mRootView.findViewById(R.id.age);
        
        nameView.setText(name);
        
        // Location is shown only when exactly two parts are given, passed in order to
        // LocationPicker.getLocation; anything else clears the field.
        if (location != null && location.length == 2) {
            locationView.setText(LocationPicker.getLocation(mRootView.getContext(), location[0], location[1]));
        }else {
            locationView.setText(null);
        }
        
        // An age of zero or below clears the text instead of formatting it through age_text.
        if(age > 0)
            ageView.setText(mRootView.getContext().getString(R.string.age_text, age));
        else 
            ageView.setText(null);
        
        // GONE rather than INVISIBLE, so a missing badge takes no room.
        mVipView.setVisibility(vip ? View.VISIBLE : View.GONE);
        mCertView.setVisibility(cert ? View.VISIBLE : View.GONE);
    }
    
    /**
     * restrict chooses the placeholder used for empty slots and adds an extra slot after short
     * lists. An empty list hides both the pager and the dots.
     */
    private void layout(List<String> mImages , boolean restrict){  
        if(!mImages.isEmpty()) {
            iconViewsPage.setVisibility(View.VISIBLE);
            iconViews.clear();
            // six icons per grid page
            int pages = (mImages.size() - 1) / 6 + 1;
            // pages is size / 6 rounded up: 12 entries give 11 / 6 + 1 = 2 pages, 6 give 1, and 7
            // give 2. The loop inflates that many new grids.
            while (pages -- > 0) {
                iconViews.add(LayoutInflater.from(mRootView.getContext())
                        .inflate(R.layout.icons_grid, null));
            }
            // Keeps the page the user was on, clamped to the last page if the list got shorter:
            // being on page 1 when only one page remains gives index 0.
            int index = iconViewsPage.getCurrentItem();
            if (index >= iconViews.size())
                index = iconViews.size() - 1;
            
            // Dots are rebuilt only when there are two or more pages.
            if (iconViews.size() > 1) {
                guideLine.removeAllViews();
                imageViews = new ImageView[iconViews.size()];
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[i] = new ImageView(mRootView.getContext());
                    imageViews[i].setLayoutParams(new LayoutParams(20, 20));
                    guideLine.addView(imageViews[i]);
                }
                updateIndex(index);
                guideLine.setVisibility(View.VISIBLE);
            }else {
                // With a single page the dot row is hidden. It is GONE for three or fewer entries
                // and INVISIBLE, still taking space, for four to six.
                guideLine.setVisibility(mImages.size() <= 3 ? View.GONE : View.INVISIBLE);
            }
            
            for (int i = 0; i < mImages.size(); i++) {
                // Entry i goes to page i / 6 and slot i % 6, and its button is tagged i + 1. For
                // example, entry 7 lands on page 1 in icon_2 with tag 8.
                View view = iconViews.get(i / 6).findViewById(getImageViewId(i));
                view.setVisibility(View.VISIBLE);
                view.findViewById(R.id.icon_btn).setTag(i + 1);
                
                ImageView icon = (ImageView) view
                        .findViewById(R.id.icon_view);
                String imgae = mImages.get(i);
                // A null entry gets a static placeholder: photo_vip when restricted,
                // zhaopian_xiao_1 otherwise. loadIcon does nothing for null, so the placeholder
                // stays.
                if (imgae == null) {
                    if (restrict) {
                        icon.setImageBitmap(BitmapUtils.decodeResource(
                                mRootView.getContext(), R.drawable.photo_vip,
                                150f, -1f));   
                    } else {
                        icon.setImageResource(R.drawable.zhaopian_xiao_1);
                    }
                }
                loadIcon(imgae, icon);
            }
            
           // A restricted list shorter than three gets one extra slot on page 0, right after the
           // last entry and tagged like the next entry. With two entries that is icon_3 with tag
           // 3. It shows zhaopian_da_3 and starts no download.
           if(restrict && mImages.size() < 3){
               View view = iconViews.get(0).findViewById(getImageViewId(mImages.size()));
               
               view.setVisibility(View.VISIBLE);
               view.findViewById(R.id.icon_btn).setTag(mImages.size() + 1);
               
               ImageView icon = (ImageView) view
                       .findViewById(R.id.icon_view);
               icon.setImageBitmap(BitmapUtils.decodeResource(
                       mRootView.getContext(), R.drawable.zhaopian_da_3,
                       150f, -1f));
            }
           
           // A new adapter is needed because iconViews now holds newly inflated grids. The saved
           // index is applied after setAdapter so the pager can reach it.
           mDefaultPagerAdapter = new DefaultPagerAdapter(iconViews);
           
           iconViewsPage.setAdapter(mDefaultPagerAdapter);
           iconViewsPage.setCurrentItem(index);
        } else {
            iconViewsPage.setVisibility(View.GONE);
            guideLine.setVisibility(View.GONE);
        }
    }
    
    public void loadIcons(){
        BillingUtils.isEndued(
                UserInfoSettings.getIntInfoForCurrentUser(
                        "serviceflag", 0),
                16);
        boolean hasVip = true;
        
        int total = hasVip ? 12 : 4;
        Map<String, String> urls = UserInfoSettings
                .getMapInfoForCurrentUser("icons");

        // Produces exactly total entries: map values in key iteration order, then nulls. With 5
        // stored URLs and total 12, the list has 5 URLs and 7 nulls, which makes two pages; values
        // past total are dropped.
        Iterator<String> ids = urls.keySet().iterator();
        List<String> mImages = new ArrayList<String>();
        for (int i = 0; i < total; i++) {
            if(ids.hasNext()){
                mImages.add(urls.get(ids.next()));
                continue;
            }
            mImages.add(null);
        }
        
        layout(mImages, false);
    }
    
    /**
     * With null or empty urls the list stays empty and layout hides the pager. Otherwise the list
     * has exactly total entries, the first min(total, urls.length) photo URLs and then nulls. For
     * example, urls of length 2 with total 4 give two URLs and two empty slots.
     */
    public void loadIcons(PhotoArrayBean.PhotoBean[] urls, int total) {
        List<String> mImages = new ArrayList<String>();
        if (urls != null && urls.length > 0) {
            for (int i = 0; i < total; i++) {
                if (i < urls.length) {
                    mImages.add(urls[i].getPhotoUrl());
                    continue;
                }
                mImages.add(null);
            }

        }
        layout(mImages, true);
    }
    
    /**
     * Maps a list position to one of the six slot ids in icons_grid by position modulo 6; the
     * caller chooses the page separately.
     */
    private int getImageViewId(int index) {
        int viewId = 0;
        switch (index % 6) {
        case 0:
            viewId = R.id.icon_1;
            break;
        case 1:
            viewId = R.id.icon_2;
            break;
        case 2:
            viewId = R.id.icon_3;
            break;
        case 3:
            viewId = R.id.icon_4;
            break;
        case 4:
            viewId = R.id.icon_5;
            break;
        case 5:
            viewId = R.id.icon_6;
            break;
        }
        return viewId;
    }
    
    /**
     * A null url leaves the slot's current image. Otherwise the loading drawable shows until the
     * small version of the URL, from BitmapUtils.getSmallIconByBig, arrives. A null or undecodable
     * payload leaves the loading drawable in place.
     */
    protected void loadIcon(String url, final ImageView imageView) {
        if (url != null) {
            imageView.setImageResource(R.drawable.zhaopian_jiazai);

            IconLoader loader = new IconLoader(BitmapUtils.getSmallIconByBig(url)) {
                @Override
                public void onLoaded(byte[] icon) {
                    if (icon != null) {
                        Bitmap bmp = BitmapUtils.decodeByteArray(icon, 150f,
                                -1f);
                        if (bmp != null) {
                            // Registered with mBitmapCleaner before display, as the guide page
                            // bitmaps are.
                            mBitmapCleaner.loopBitmap(bmp);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                }
            };
            loader.load();
        }
   }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The host ScrollView can scroll only while the pager is idle, so it is locked during a
        // drag or settle and unlocked when the pager stops.
        mScrollView.setScrollable(ViewPager.SCROLL_STATE_IDLE ==  state);
    }
    
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // donothing
    }

    @Override
    public void onPageSelected(int position) {
        updateIndex(position);
    }
    
    private void updateIndex(int position){
        // imageViews stays null until a layout produces more than one page, so selections before
        // that do nothing.
        if(imageViews != null){
            for (int i = 0; i < imageViews.length; i++) {
                if(position == i){
                    imageViews[i].setImageResource(R.drawable.denglu_jindu_1);
                }else{
                    imageViews[i].setImageResource(R.drawable.denglu_jindu_2);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.vip_icon:
            mRootView.getContext().startActivity(new Intent(mRootView.getContext(), BillingList.class));
            break;
        case R.id.cert_icon:
            showCertDialog();
            break;
        }
    }
    
    private void showCertDialog() {
        // Shows the how-to-certify text, with the OK label set on its button.
        ConfirmDialog mConfirmDialog = new ConfirmDialog(
                mRootView.getContext(), 0, mRootView.getContext().getString(R.string.toast_how_to_cert) , null);
        mConfirmDialog.setChooseable(false);
        mConfirmDialog.setOkString(R.string.confirm_ok);
        mConfirmDialog.show();
    }
}
