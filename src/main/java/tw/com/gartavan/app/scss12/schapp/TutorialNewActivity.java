/*
 * Shows a three-page tutorial built from fixed drawables, with a row of tappable dots, a skip
 * button and a start button. Each page is paired with a full-screen background that changes as the
 * user swipes. onCreate binds the views, then loadImages reads the intent's "data" JSON only to
 * choose the initial button visibility and builds the pages, dots and adapter. setupListeners then
 * wires page changes and both buttons. currentPage tracks which dot is enabled across the initial
 * setup and the page listener. Start and skip both record a completion flag in default shared
 * preferences and finish with RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp;

import app.util.DensityUtil;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;

import app.base.NetworkStatusActivity;

public class TutorialNewActivity extends NetworkStatusActivity {
    private ViewPager viewPager;
    private LinearLayout pointsLayout;
    private AlleTextView startButton;
    private AlleTextView skipButton;
    private RelativeLayout backgroundLayout;

    private SchoolApp session;

    private int currentPage = 0;
    private final ArrayList<ImageView> imageViews = new ArrayList<>();

    /**
     * Holds the background for each page index, parallel to imageResIds. Both arrays hold three
     * entries, so onPageSelected can index backgrounds by page position.
     */
    private final int[] backgroundResIds = {R.drawable.new_taipei_tu_bg_1, R.drawable.new_taipei_tu_bg_2, R.drawable.new_taipei_tu_bg_3};
    private final int[] imageResIds = {R.drawable.new_taipei_tu_1, R.drawable.new_taipei_tu_2, R.drawable.new_taipei_tu_3};

    /**
     * The JSON must still parse as an object with a "data" array, or JSONException reaches
     * onCreate before any page exists. The array's length affects only which button shows first,
     * while the page count always comes from imageResIds.
     */
    private void loadImages() throws JSONException {
        session = SchoolApp.getInstance();

        String data = getIntent().getExtras().getString("data");

        JSONObject obj = new JSONObject(data);
        JSONArray content = obj.getJSONArray("data");

        // With fewer than two entries, start shows instead of skip right away, because
        // onPageSelected does not run for the initial page.
        if (content.length() < 2) {
            startButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
        }

        for(int i = 0; i < imageResIds.length; i++) {
            int picRes = imageResIds[i];
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The drawable is set as the background, so it is stretched to the view's bounds.
            imageView.setBackgroundResource(picRes);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            imageViews.add(imageView);
            // 底部原点
            View view = new View(this);
            // Each dot is 18 dp square with 8 dp on each side, converted to pixels for the current
            // screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DensityUtil.dpToPx(18.0F, this), (int) DensityUtil.dpToPx(18.0F, this));
            params.leftMargin = (int) DensityUtil.dpToPx(8.0F, this);
            params.rightMargin = (int) DensityUtil.dpToPx(8.0F, this);
            view.setBackgroundResource(R.drawable.circle_background_new);
            view.setLayoutParams(params);
            view.setEnabled(false);
            // Copies the loop index into a final local so each dot's click listener animates to
            // its own page. That jump then reaches onPageSelected just as a swipe does.
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position, true);
                }
            });
            pointsLayout.addView(view);
        }

        pointsLayout.getChildAt(currentPage).setEnabled(true);
        TutorialNewPagerAdapter mVpAdapter = new TutorialNewPagerAdapter(imageViews);
        viewPager.setAdapter(mVpAdapter);
    }

    /**
     * Serves each prebuilt ImageView directly, adding it when it is paged in and removing it when
     * it is paged out; the view itself is the page key.
     */
    private class TutorialNewPagerAdapter extends PagerAdapter {

        private final List<ImageView> mViews;

        private TutorialNewPagerAdapter(List<ImageView> views) {
            this.mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The identity comparison holds because instantiateItem returns the added view.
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
                // Moves the enabled state from the old dot to the new one, then records the
                // position.
                pointsLayout.getChildAt(position).setEnabled(true);
                pointsLayout.getChildAt(currentPage).setEnabled(false);
                currentPage = position;

                // On the last page, index 2 of three, start replaces skip; every other page shows
                // skip.
                if (position == imageViews.size() - 1) {
                    startButton.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.GONE);
                } else {
                    startButton.setVisibility(View.GONE);
                    skipButton.setVisibility(View.VISIBLE);
                }

                // Swaps the full-screen background to the one for this page; for example, position
                // 1 uses the second entry of backgroundResIds.
                backgroundLayout.setBackgroundResource(backgroundResIds[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persists "1" under TutorialActivityCheck asynchronously via apply, then returns
                // RESULT_OK.
                SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(TutorialNewActivity.this);
                SharedPreferences.Editor editor = defSharedPreferences.edit();
                editor.putString("TutorialActivityCheck", "1");
                editor.apply();
                setResult(RESULT_OK);
                finish();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the start listener so that skipping records the same flag and result;
                // performClick runs it even while start is hidden.
                startButton.performClick();
            }
        });
    }

    private void bindViews() {
        viewPager = findViewById(R.id.container);
        pointsLayout = findViewById(R.id.points);
        startButton = findViewById(R.id.startbtn);
        skipButton = findViewById(R.id.skipBtn);
        backgroundLayout = findViewById(R.id.bgLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_new);

        bindViews();
        // A parse failure is only logged. The listeners are still attached, but the pager then has
        // no adapter and no dots.
        try {
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupListeners();
    }
}
