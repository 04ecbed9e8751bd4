/*
 * Shows a swipeable tutorial built from a JSON string passed in the launching intent's "data"
 * extra, with one full-screen image page per entry and a row of dots marking the current page.
 * onCreate binds the views first. It then calls loadImages, which parses the JSON, builds the
 * pages and dots, and installs the adapter, and finally calls setupListeners to wire page changes
 * and the start button. currentPage is shared between the initial dot setup and the page listener,
 * which moves the enabled state from the old dot to the new one. Pressing start stores a
 * completion flag in default shared preferences and finishes with RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;

import app.base.NetworkStatusActivity;

public class TutorialActivity extends NetworkStatusActivity {
    private ViewPager viewPager;
    private LinearLayout pointsLayout;
    private AlleTextView startButton;

    private SchoolApp session;

    /**
     * Index of the page whose dot is enabled; it starts at 0 to match the ViewPager's first page.
     */
    private int currentPage = 0;
    /**
     * Holds one view per JSON entry, in order. The adapter shares this list, so its size is the
     * page count and its last index decides when start appears.
     */
    private final ArrayList<ImageView> imageViews = new ArrayList<>();

    /**
     * The "data" extra must be a JSON object with a "data" array whose items each have an "image"
     * string; any missing key throws JSONException out to onCreate.
     */
    private void loadImages() throws JSONException {
        session = SchoolApp.getInstance();

        String data = getIntent().getExtras().getString("data");

        JSONObject obj = new JSONObject(data);
        JSONArray content = obj.getJSONArray("data");

        for(int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            String url = item.getString("image");
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // URLs containing "http" load as given, and URLs containing "central" get the base URL
            // prepended; both are resized to the session's image size. A URL containing neither
            // leaves its page as an empty ImageView.
            if (url.contains("http")) {
                Glide.with(this)
                        .load(url)
                        .apply(new RequestOptions()
                        .override(session.getImageWidth(), session.getImageHeight()))
                        .into(imageView);
            } else if (url.contains("central")) {
                // relative path: prefix with the server address
                Glide.with(this)
                        .load(session.getBaseUrl() + url)
                        .apply(new RequestOptions()
                        .override(session.getImageWidth(), session.getImageHeight()))
                        .into(imageView);
            }

            imageViews.add(imageView);
            // 底部原点
            View view = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            params.leftMargin = 15;
            view.setBackgroundResource(R.drawable.circle_background);
            view.setLayoutParams(params);
            // Dots start disabled; the enabled state marks the current page's dot.
            view.setEnabled(false);
            pointsLayout.addView(view);
        }

        // onPageSelected does not fire for the initial page, so start must be shown here for a
        // single entry: with 1 entry it is visible at once, while with 3 it stays hidden until
        // page 2 is selected.
        if (content.length() < 2) {
            startButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.GONE);
        }

        pointsLayout.getChildAt(currentPage).setEnabled(true);
        TutorialPagerAdapter mVpAdapter = new TutorialPagerAdapter(imageViews);
        viewPager.setAdapter(mVpAdapter);
    }

    /**
     * Serves the prebuilt ImageViews directly, adding one to the container when it is paged in and
     * removing it when it is paged out; the view itself is the page key.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        private final List<ImageView> mViews;

        private TutorialPagerAdapter(List<ImageView> views) {
            this.mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The identity check works because instantiateItem returns the very view it added.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(mViews.get(position));
            return mViews.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(mViews.get(position));
        }
    }

    private void setupListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Enables the new dot before disabling the one at the old currentPage, then
                // records the new page.
                pointsLayout.getChildAt(position).setEnabled(true);
                pointsLayout.getChildAt(currentPage).setEnabled(false);
                currentPage = position;

                // Only the last page shows start, for example position 3 when there are 4 images.
                if (position == imageViews.size() - 1) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores "1" under TutorialActivityCheck; apply writes asynchronously, so
                // finishing right afterwards does not wait on disk.
                SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this);
                SharedPreferences.Editor editor = defSharedPreferences.edit();
                editor.putString("TutorialActivityCheck", "1");
                editor.apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void bindViews() {
        viewPager = findViewById(R.id.container);
        pointsLayout = findViewById(R.id.points);
        startButton = findViewById(R.id.startbtn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        bindViews();
        // A parse failure is only logged. The listeners are still attached, but the pager is then
        // left without an adapter.
        try {
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupListeners();
    }
}
