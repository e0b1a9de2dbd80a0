/*
 * A full-screen image browser. A ViewPager creates one ImageView per page, and each page starts a
 * thread that downloads and decodes its image, then posts the bitmap back to the UI thread. A text
 * indicator shows the 1-based position and the total count. The image_urls extra is required,
 * because the page count comes straight from that list.
 */
package app.telvono.com.yunjieapp.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvono.com.yunjieapp.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * 图片浏览: pages through image_urls from image_index, each image loaded off the UI thread.
 */
public class ImagePagerActivity extends AppCompatActivity {

    private ArrayList<String> urls;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);
        urls = getIntent().getStringArrayListExtra("image_urls");
        int index = getIntent().getIntExtra("image_index", 0);
        indicator = findViewById(R.id.indicator);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, so an identity comparison is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImagePagerActivity.this);
                // Added to the pager at once and filled in when the download finishes; until then
                // the page is blank.
                container.addView(imageView);
                loadImage(imageView, urls.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A page that the pager drops and later shows again is built anew and downloads
                // its image again, because nothing is cached.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // For a nonzero index this also fires onPageSelected. For index 0 no page change happens,
        // so the indicator is set explicitly below.
        pager.setCurrentItem(index);
        showIndicator(index);
    }

    private void showIndicator(int position) {
        // Position 0 of 3 images reads "1/3".
        indicator.setText((position + 1) + "/" + urls.size());
    }

    private void loadImage(final ImageView imageView, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = new URL(url).openStream();
                    // An undecodable stream gives a null bitmap, which leaves the view empty.
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Any failure is only logged, and the page stays blank.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
