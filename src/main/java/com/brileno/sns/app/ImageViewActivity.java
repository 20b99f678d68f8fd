/*
 * Shows a swipeable full-screen gallery of images whose URLs arrive in the EXTRA_IMAGES intent
 * extra, starting at the page given by EXTRA_INDEX. onCreate builds one inflated page per URL and
 * a matching row of indicator dots, then hands the pages to a ViewPager. Image downloads are lazy:
 * startLoadIfNeed runs for the starting page and again from onPageSelected for each page the user
 * lands on. mFlags records which pages have already started loading, so each page is fetched at
 * most once per activity instance.
 */
package com.brileno.sns.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brileno.sns.app.adapter.DefaultPagerAdapter;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
  
  private ViewPager viewPager;

  public static final String EXTRA_IMAGES = "images";
  public static final String EXTRA_INDEX = "index";

  /**
   * Pages in pager order; index i holds the layout for mUrls[i], and the list size equals
   * mUrls.length.
   */
  private List<View> views = new ArrayList<View>();
  /**
   * Per-page flag, set as soon as a load starts for that page and never cleared.
   */
  private boolean mFlags[];
  private String mUrls[];
  /**
   * Indicator dots, one per URL; only the dot at the current page shows the selected drawable.
   */
  private ImageView imageViews[];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.gallery_view);

    mUrls = getIntent().getStringArrayExtra(EXTRA_IMAGES);
    if (mUrls == null) {
      // image list not passed
      finish();
      return;
    }

    LayoutInflater mLayoutInflater = getLayoutInflater();
    mFlags = new boolean[mUrls.length];
    
    views = new ArrayList<View>();
    
    // Counts down, but every inflated page is identical, so the order of creation does not matter;
    // only the count has to match mUrls.length.
    for (int i = mUrls.length; i > 0; i--) {
      View item = mLayoutInflater.inflate(R.layout.image_item, null);
      views.add(item);
    }

    //默认选中的页数  
    int cur_page = getIntent().getIntExtra(EXTRA_INDEX, 0);
    
    // EXTRA_INDEX must lie in 0..mUrls.length-1, because startLoadIfNeed indexes mFlags, views and
    // mUrls with it directly.
    imageViews = new ImageView[mUrls.length];
    //页数提示框
    ViewGroup guide_line = (ViewGroup) findViewById(R.id.viewGroup);
    for (int i = 0; i < imageViews.length; i++) {
      imageViews[i] = new ImageView(this);
      imageViews[i].setLayoutParams(new LinearLayout.LayoutParams(20, 20));   
      if (cur_page == i) {  
        imageViews[i].setImageResource(R.drawable.denglu_jindu_1);  
      } else {  
        imageViews[i].setImageResource(R.drawable.denglu_jindu_2);  
      }          
      guide_line.addView(imageViews[i]);                     
    }   
    
    viewPager = (ViewPager) findViewById(R.id.viewpager);    
    
    viewPager.setAdapter(new DefaultPagerAdapter(views));
    viewPager.setOnPageChangeListener(this);
    // Loads the starting page explicitly instead of relying on a page-change callback; if
    // onPageSelected does fire for it, the flag in mFlags turns that second call into a no-op.
    startLoadIfNeed(cur_page);
    viewPager.setCurrentItem(cur_page);
  }

  /**
   * Marks the page before any work, so repeated selections of the same page return early even
   * while its download is still running or after it failed.
   */
  private void startLoadIfNeed(final int page) {
    if (!mFlags[page]) {
      mFlags[page] = true;
    } else {
      return;
    }

    final View item = views.get(page); 
    final String pic = mUrls[page];
    final ImageView headView = (ImageView) item.findViewById(R.id.guide_view);
    final ImageView progressView = (ImageView) item.findViewById(R.id.progress);

    progressView.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);

    // A null entry in the URL array shows an empty page with no spinner and no network request.
    if (pic == null) {
      // no image url for this page
      progressView.setVisibility(View.GONE);
      headView.setImageResource(0);
      headView.setVisibility(View.VISIBLE);
      return;
    }
    
    IconLoader loader = new IconLoader(BitmapUtils.getBigIconByMid(pic)) {          
      @Override
      public void onLoaded(byte[] content_buf) {
        progressView.setVisibility(View.GONE);             
        if (content_buf != null) {
          Bitmap bitmap = BitmapUtils.decodeByteArray(content_buf, 800);
          if (bitmap != null) {
            mBitmapCleaner.loopBitmap(bitmap);
            headView.setImageBitmap(bitmap);
          } else {
            headView.setImageResource(0);
          }
        } else {
          headView.setImageResource(0);
        }
        
        headView.setVisibility(View.VISIBLE);

      }
    };
    
    loader.load();
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {        
    // Starts the selected page's load first, then repaints every dot so that only the dot at
    // position uses the selected drawable.
    startLoadIfNeed(position);
    
    for (int i = 0; i < imageViews.length; i++) {  
      if (position == i) {  
        imageViews[i].setImageResource(R.drawable.denglu_jindu_1);  
      } else {  
        imageViews[i].setImageResource(R.drawable.denglu_jindu_2);  
      }            
    }  
  }

}
