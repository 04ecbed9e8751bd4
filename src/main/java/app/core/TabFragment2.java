/*
 * Draws a row of tabs from JSON strings passed as arguments and reports the selected tab to the
 * hosting activity. newInstance packs the strings, the starting index and the tab type into the
 * arguments. onAttach requires the host to be a TabSelectListener, and onCreate parses each
 * string, dropping any that fail. onCreateView then calls renderTabs, which rebuilds every tab
 * view. selectedIndex holds the selection; each render calls onTabSelected for it, and tapping a
 * different tab calls selectTab, which renders again.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Activities that contain this fragment must implement the
 * {@link TabSelectListener} interface
 * to handle interaction events.
 * Use the {@link TabFragment2#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class TabFragment2 extends Fragment {

    /**
     * Keeps the text after the last dot, e.g. "app.core.TabFragment2" gives "TabFragment2". With
     * no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private TabSelectListener listener;
    private LinearLayout tabLayout;

    private List<JSONObject> jsonItems;
    /**
     * Position in jsonItems of the highlighted tab. A value outside 0 to size-1 highlights nothing
     * and never fires onTabSelected.
     */
    private int selectedIndex;
    private Activity activity;
    private SchoolApp session;
    /**
     * Badge numbers by tab position. renderTabs uses entry i only when the list has more than i
     * entries.
     */
    private List<Integer> counts = new ArrayList<>();
    /**
     * Chooses the item layout and colours in renderTabs; only 1 is handled there.
     */
    private int tabType;

    public TabFragment2() {
        // Required empty public constructor
    }

    /**
     * create an instance of this fragment.
     */

    public static TabFragment2 newInstance(String[] jsons, int selectedIndex, int tabType) {
        TabFragment2 fragment = new TabFragment2();

        Bundle args = new Bundle();
        // jsons may be null; onCreate turns that into an empty array, which gives no tabs.
        args.putStringArray("jsons", jsons);
        args.putInt("index", selectedIndex);
        args.putInt("type", tabType);
        // Stores the arguments; onCreate later reads the keys "jsons", "index" and "type" back from
        // them.
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TabSelectListener) {
            this.listener = (TabSelectListener) context;
            // The host must also be an Activity or this cast throws. The stored activity later
            // supplies the LayoutInflater in renderTabs.
            this.activity = (Activity) context;
            session = SchoolApp.getInstance();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.jsonItems = new ArrayList<>();
        String[] strings = new String[]{};
        if (getArguments() != null)
            strings = getArguments().getStringArray("jsons");
        // getStringArray returns null when the key is absent, so this keeps the loop below from
        // failing.
        if (strings == null) strings = new String[]{};

        for (String item : strings) {
            try {
                JSONObject object = new JSONObject(item);
                jsonItems.add(object);
            } catch (JSONException e) {
                // A malformed string is logged and dropped, so later tabs shift down one place.
                // For example, strings [valid, bad, valid] with index 2 give two tabs and no
                // selected tab.
                e.printStackTrace();
            }
        }
        AppLog.log(tag, "para = " + this.jsonItems);
        // getArguments() is not null-checked here, unlike above, so missing arguments fail at this point.
        this.selectedIndex = getArguments().getInt("index");
        // getInt returns 0 for a missing key, and type 0 makes renderTabs throw as soon as there
        // is at least one tab.
        this.tabType = getArguments().getInt("type");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab2, container, false);


        this.tabLayout = view.findViewById(R.id.tabLayout);
        renderTabs();
        return view;
    }

    private void renderTabs() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Weight 1 on every item makes the tabs split the row's spare width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Clearing first makes each render replace the tabs instead of appending a second set.
        tabLayout.removeAllViews();
        for (int i = 0;i < jsonItems.size(); i++) {

            View view;
            switch (tabType) {
                case 1:
                    // Inflating with a null root drops the item's own layout params, which is why
                    // setLayoutParams is applied before addView.
                    view = (LinearLayout) inflater.inflate(R.layout.fragment_tab_item3, null);
                    break;
                default:
                    // Any tabType other than 1 throws here. With an empty list the loop never
                    // runs, so nothing is thrown.
                    throw new IllegalStateException("Unexpected value: " + tabType);
            }
            ImageView icon = view.findViewById(com.youth.banner.R.id.icon);
            AlleTextView title = view.findViewById(com.youth.banner.R.id.title);
            AlleTextView count = view.findViewById(R.id.count);
            View bar = view.findViewById(R.id.barView);

            count.setVisibility(View.GONE);

            JSONObject json;
            if (jsonItems.get(i) == null) {
                // optString then gives "" and optInt gives 0 for an empty object.
                json = new JSONObject();
            } else {
                json = jsonItems.get(i);
            }

            title.setText(json.optString("title"));
            if (i < this.counts.size()) {
                count.setText(String.valueOf(this.counts.get(i)));
            }
            // A final copy of i for the click listener, since i keeps changing in the loop.
            final int position = i;
            if (selectedIndex == i) {
                icon.setImageResource(json.optInt("icon_select"));

                switch (tabType) {
                    case 1:
                        title.setTextColor(Color.parseColor("#ffa700"));
                        bar.setBackgroundColor(Color.parseColor("#ffa700"));
                        break;
                }


                // This fires on every render, both the first one and each one from selectTab. The
                // listener is cleared in onDetach, so a render after detaching throws
                // NullPointerException.
                listener.onTabSelected(position);
            } else {
                icon.setImageResource(json.optInt("icon"));
                switch (tabType) {
                    case 1:
                        title.setTextColor(Color.parseColor("#575757"));
                        bar.setBackgroundColor(Color.parseColor("#ffffff"));
                        break;
                }
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 只在選中之tab有變化才更新tabs和通知父元件
                    if (selectedIndex != position) {
                        selectTab(position);
                    }
                }
            });
            view.setLayoutParams(layoutParams);
            tabLayout.addView(view);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void selectTab(int position) {
        // This re-renders even when the index is unchanged, and so calls onTabSelected again.
        // tabLayout exists only after onCreateView, so an earlier call throws.
        this.selectedIndex = position;
        renderTabs();
    }

}
