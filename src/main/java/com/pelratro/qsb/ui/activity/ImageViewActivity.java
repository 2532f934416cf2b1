/*
 * Pages through a list of image URLs from the intent with a ViewPager and shows a current/total
 * counter. onCreate hands the "urls" extra to ImageViewerPagerAdapter, opens at the "position"
 * extra and keeps the counter in step through a page listener. The counter row is hidden when
 * there is only one image. The back key closes the screen with a zoom exit animation.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ImageViewerPagerAdapter;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.ZoomOutPageTransformer;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.ArrayList;

public class ImageViewActivity extends BaseActivity {

    // 指定显示的图片
    private ArrayList<String> urls = new ArrayList<String>();

    /**
     * Image size passed to the adapter; onCreate ends up setting PICTURE_MEDIUM, which replaces
     * the value read from the "imagetype" extra.
     */
    private ImageDownloader.ImageType mType;

    private ViewPager pager;

    private ImageViewerPagerAdapter mPagerAdapter;

    private BrandTextView position;

    private LinearLayout position_layout;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imageviewer);

        position = (BrandTextView) findViewById(R.id.position);
        position_layout = (LinearLayout) findViewById(R.id.position_layout);

        BrandTextView sum = (BrandTextView) findViewById(R.id.sum);

        // Replaces the empty default list; when the extra is missing the value is null, and
        // onCreate then leaves the pager without an adapter or listener.
        urls = getIntent().getStringArrayListExtra("urls");

        mType = (ImageDownloader.ImageType) getIntent().getSerializableExtra("imagetype");
        mType = ImageDownloader.ImageType.PICTURE_MEDIUM;
        if (urls != null) {
            sum.setText(String.valueOf(urls.size()));
            if (urls.size() == 1)
                position_layout.setVisibility(View.GONE);

            mPagerAdapter = new ImageViewerPagerAdapter(mType, urls, this);
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(mPagerAdapter);
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Pages are zero-based and the counter is one-based, so selecting page 0 shows
                    // 1, and the last of 5 pages shows 5.
                    ImageViewActivity.this.position.setText(String.valueOf((position + 1)));
                }
            });
            // Opens at the index from the "position" extra, default 0; the listener is attached
            // first so that a page change here can update the counter.
            pager.setCurrentItem(getIntent().getIntExtra("position", 0));
            // Keeps one page on each side of the current one built, so the neighbouring images are
            // ready when the user swipes.
            pager.setOffscreenPageLimit(1);
            // ZoomOutPageTransformer animates pages during swipes; true draws the pages in reverse
            // order.
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool = false;
        // Key code 4 is Android's KEYCODE_BACK, handled as in the single-image viewer: the screen
        // finishes, then the zoom exit animation plays.
        if (keyCode == 4) {
            defaultFinish();
            overridePendingTransition(0, R.anim.zoom_exit);
            bool = true;
        } else {
            bool = super.onKeyDown(keyCode, event);
        }
        return bool;
    }

}
