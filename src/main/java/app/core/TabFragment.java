/*
 * Shows a horizontally scrolling strip of tabs built from JSON objects, in one of many visual
 * styles picked by an integer item type. The factory methods pack the JSON strings, starting
 * index, tabs-per-screen count and type into arguments. onCreate parses these into items, and
 * onCreateView inflates the strip and calls setupLayout to size the tabs and create the adapter.
 * The adapter reads the shared items, index, itemWidth and itemType fields on every bind to choose
 * a row layout and styling, and it highlights the row whose position equals index. A tap reports
 * the position to the host's TabSelectListener, then setSelectedIndex rebinds all rows.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DensityUtil;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.VerticalLinePic;
import tw.com.gartavan.app.scss12.schapp.pub.VerticalLinePic2;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class TabFragment extends Fragment {

    /**
     * Host activity, cast in onAttach and cleared in onDetach; it receives the position of each
     * tapped tab and, for type 1, the initial position 0.
     */
    private TabSelectListener listener;
    private RecyclerView recyclerView;
    /**
     * Created in setupLayout; setItems and setSelectedIndex call it directly, so they need
     * onCreateView to have run first.
     */
    private TabAdapter adapter;
    /**
     * Parsed tab data; rows read it by adapter position, and getItemCount reports its size.
     */
    private List<JSONObject> items;
    /**
     * Position of the highlighted tab; each bind compares it with the row position, and a negative
     * value makes the default row tap handler ignore every tap.
     */
    private int index;
    /**
     * Number of tabs that share one screen width; setupLayout divides by it, so it must not be
     * zero.
     */
    private int numPerView;
    /**
     * Minimum row width in pixels computed in setupLayout, e.g. a 1080 px screen with numPerView 4
     * gives 270.
     */
    private int itemWidth;
    private int itemCount;
    /**
     * True when exactly one item existed at setup time; only the type 20 bind branch reads it, to
     * force the full-width minimum.
     */
    private boolean singleItem = false;
    /**
     * Style selector read from the item_type argument; it picks the row layout, the bind branch
     * and the container tweaks in setupLayout and onCreateView.
     */
    private int itemType = 1;
    private RelativeLayout tabLayout;
    /**
     * Attached activity, used as context for the layout manager, the adapter and dp conversions.
     */
    private Activity activity;
    private int screenWidth;
    /**
     * App-wide singleton fetched in onAttach; it supplies the screen width that tab sizing is
     * based on.
     */
    private SchoolApp session;

    private final int[] pressBackgrounds = {
            R.drawable.pub_btn_blue_press2,
            R.drawable.pub_btn_green_press,
            R.drawable.pub_btn_lightgreen_press
    };

    /**
     * Builds the fragment with the default style 1; the argument keys set here are the ones
     * onCreate reads back, and keeping them in the Bundle lets the framework recreate the fragment
     * with the same data.
     */
    public static TabFragment newInstance(String[] jsonArray, int index, int numPerView) {
        TabFragment fragement = new TabFragment();
        Bundle args = new Bundle();
        args.putStringArray("jsons", jsonArray);
        args.putInt("index", index);
        args.putInt("numPerView", numPerView);
        //預設為1
        args.putInt("item_type", 1);
        fragement.setArguments(args);
        return fragement;
    }

    /**
     * Same as newInstance but with an explicit style type, which selects the row layout in
     * onCreateViewHolder and the styling branch in onBindViewHolder.
     */
    public static TabFragment newInstanceWithType(String[] jsonArray, int index, int numPerView, int type) {
        TabFragment fragement = new TabFragment();
        Bundle args = new Bundle();
        args.putStringArray("jsons", jsonArray);
        args.putInt("index", index);
        args.putInt("numPerView", numPerView);
        args.putInt("item_type", type);
        fragement.setArguments(args);
        return fragement;
    }

    /**
     * Sizes tabs and installs the horizontal adapter, then applies per-type container tweaks; it
     * needs bindViews to have set both views and onAttach to have set activity and session.
     */
    private void setupLayout() {
        screenWidth = session.getScreenWidth();
        itemCount = items.size();
        // Integer division: a 1080 px screen with numPerView 3 gives 360, and numPerView 0 throws
        // ArithmeticException.
        itemWidth = screenWidth / numPerView;
        // A lone tab takes the full screen width, but types 13, 10 and 11 below recompute
        // itemWidth afterwards and so replace this full width.
        if (itemCount == 1) {
            itemWidth = screenWidth;
            singleItem = true;
        }
        RecyclerView.LayoutManager layoutmanager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutmanager);
        adapter = new TabAdapter(activity);
        recyclerView.setAdapter(adapter);
        // Only the listed types change anything here; other types keep the plain width and the
        // list layout from the XML.
        switch (itemType) {
            case 9:
                // Type 9 always starts at the first tab, overriding the index argument; the
                // adapter was set just above, so the rebind inside is valid.
                setSelectedIndex(0);
                // Types 9, 10, 3 and 4 also recolor the whole strip background behind the rows.
                tabLayout.setBackgroundColor(Color.parseColor("#2d4e7c"));
                break;
            case 13:
                // dpToPx converts 8 dp to pixels; at density 3 that is 24, so a 1080 px screen
                // with numPerView 4 gives (1080 - 96) / 4 = 246.
                float dppadding = DensityUtil.dpToPx(8f, activity);
                itemWidth = (int) ((screenWidth - (4 * dppadding)) / numPerView);
                // The cast assumes the RecyclerView's parent in fragment_tab is a RelativeLayout;
                // editing the existing params keeps the rules from the XML.
                RelativeLayout.LayoutParams layoutParams13 = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                layoutParams13.setMargins((int) dppadding, (int) dppadding, 0, (int) dppadding);
                recyclerView.setLayoutParams(layoutParams13);
                break;
            case 10:
                RelativeLayout.LayoutParams layoutParams10 = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                // At density 3, 24 dp is 72 px; a 1080 px screen with numPerView 4 then gives
                // (1080 - 216) / 4 = 216.
                float dppadding10 = DensityUtil.dpToPx(24f, activity);
                itemWidth = (int) ((screenWidth - (3 * dppadding10)) / numPerView);
                layoutParams10.setMargins((int) dppadding10, 0, (int) dppadding10, 0);
                recyclerView.setLayoutParams(layoutParams10);
                recyclerView.setPadding(0, 0, 0, (int) dppadding10);
                tabLayout.setBackgroundColor(Color.parseColor("#007ba0"));
                break;
            case 11:
                // Only the width is set here; the 8 dp margins for type 11 are applied later in
                // onCreateView.
                float dp = DensityUtil.dpToPx(8f, activity);
                itemWidth = (int) ((screenWidth - (3 * dp)) / numPerView);
                break;
            case 5:
                // A fresh params object replaces the XML one, so any RelativeLayout rules from the
                // layout file are dropped and the list wraps its content.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                recyclerView.setLayoutParams(layoutParams);
                break;
            case 3:
                tabLayout.setBackgroundColor(Color.parseColor("#1c1c1c"));
                break;
            case 4:
                tabLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
                break;
        }
    }


    /**
     * Must run before setupLayout, which dereferences both views without a null check.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        tabLayout = (RelativeLayout) view.findViewById(R.id.tabLayout);
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement TabSelectListener, since
     * taps and the type 1 setup call it directly. It also caches the activity and app session
     * before onCreate and onCreateView use them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TabSelectListener) {
            listener = (TabSelectListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        activity = (Activity) context;
        session = SchoolApp.getInstance();
    }

    /**
     * Parses each JSON string argument into items; a string that fails to parse is logged and
     * skipped, so later entries shift down one position. Missing arguments or a null array leave
     * items empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        // Starting from an empty array lets a missing arguments Bundle still yield an empty list.
        String[] jsonStrs = new String[0];
        if (getArguments() != null) {
            jsonStrs = getArguments().getStringArray("jsons");
        }
        if (jsonStrs == null) {
            jsonStrs = new String[0];
        }

        for (String jsonstr : jsonStrs) {
            try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                items.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // These reads assume a factory method set the arguments; getInt returns 0 for an absent
        // key.
        index = getArguments().getInt("index");
        numPerView = getArguments().getInt("numPerView");
        itemType = getArguments().getInt("item_type");
    }

    /**
     * Inflates the strip, binds views, sizes it, then runs per-type setup that needs the adapter,
     * so the call order below matters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        bindViews(view);
        setupLayout();
        switch (itemType) {
            case 1:
                // Type 1 tells the host that tab 0 is selected as soon as the view is built and
                // resets index to 0, whatever index was passed in.
                listener.onTabSelected(0);
                setSelectedIndex(0);
                break;
            case 6:
            case 8:
            case 9:
            case 19:
                // These types clear the list's XML margins entirely.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                recyclerView.setLayoutParams(layoutParams);
                break;
            case 11:
                // Uses the same 8 dp value as setupLayout's type 11 width formula, here as left,
                // top and right margins.
                float dp = DensityUtil.dpToPx(8f, activity);
                RelativeLayout.LayoutParams layoutParams11 = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                layoutParams11.setMargins((int) dp, (int) dp, (int) dp, 0);
                recyclerView.setLayoutParams(layoutParams11);
                break;
        }
        return view;
    }

    /**
     * Releases the host reference set in onAttach; onAttach sets it again on the next attach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Current highlighted position, as updated by taps and setSelectedIndex.
     */
    public int getIndex() {
        return index;
    }


    /**
     * Replaces the tab data from a JSONArray and rebinds; entries that are not JSON objects are
     * logged and skipped. The adapter must exist, so call it only after onCreateView. index,
     * itemWidth and singleItem are kept as they were, not recomputed for the new size.
     */
    public void setItems(JSONArray newitems) {
        items = new ArrayList<>();
        for (int i = 0; i < newitems.length(); i++) {
            try {
                JSONObject data = newitems.getJSONObject(i);
                items.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Moves the highlight and rebinds every row, because both the previously selected row and the
     * new one must restyle. Any value is accepted; a negative one leaves no row highlighted and
     * makes the default tap handler ignore taps.
     */
    public void setSelectedIndex(int index) {
        this.index = index;
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds items to rows, reading the fragment's itemType, index and itemWidth on every call, so
     * a selection or data change needs only a rebind.
     */
    public class TabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        TabAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Reads the current list field, so after setItems swaps it and calls
            // notifyDataSetChanged the new size is reported.
            return items.size();
        }

        /**
         * Styles one row for the current itemType. Rows are recycled, so each branch sets both its
         * selected and its unselected look rather than only the differences. Types with no case
         * here, such as 7, leave a recycled row as it was.
         */
        @Override
        @SuppressLint("ResourceType")
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // onCreateViewHolder always returns a TabViewHolder, so this cast holds for every row.
            TabViewHolder holder = (TabViewHolder) viewHolder;
            JSONObject item = items.get(position);

            switch (itemType) {
                case 2: {
                    String value = item.optString("value");
                    holder.titleText.setText(value);
                    // Type 2 swaps both the text color and the background drawable with selection.
                    if (index == position) {
                        holder.titleText.setTextColor(Color.WHITE);
                        holder.titleText.setBackgroundResource(R.drawable.pub_btn_green_press8);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#525252"));
                        holder.titleText.setBackgroundResource(R.drawable.pub_btn_white_press_4);
                    }
                    break;
                }
                case 3: {
                    holder.titleText.setText(item.optString("group_name"));
                    // Rows can grow past itemWidth when the text is long but never shrink below
                    // it.
                    holder.layout.setMinimumWidth(itemWidth);
                    // Weight 1 lets the title fill the row's remaining width.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    holder.titleText.setLayoutParams(layoutParams);
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // Type 3 keeps the same text color in both states; only the background marks
                    // selection, a drawable when selected and a flat color otherwise.
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#e8e8e8"));
                        holder.titleText.setBackgroundResource(R.drawable.pub_bg_grey7);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#e8e8e8"));
                        holder.titleText.setBackgroundColor(Color.parseColor("#1c1c1c"));
                    }
                }
                break;
                case 4: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#3c4386"));
                        // Icons are drawable resource IDs stored as ints in the JSON; optInt gives
                        // 0 when the key is absent.
                        int iconSrc = item.optInt("icon_select");
                        holder.icon.setImageResource(iconSrc);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#909090"));
                        int iconSrc = item.optInt("icon");
                        holder.icon.setImageResource(iconSrc);
                    }
                    break;
                }
                case 5: {
                    String name = item.optString("name");
                    String value = item.optString("value");
                    holder.titleText.setText(name);
                    holder.valueText.setText(value);

                    // Type 5 shows the icon and underline only on the selected row; INVISIBLE
                    // rather than GONE keeps the underline's space, so rows keep the same height
                    // in both states.
                    if (index == position) {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.titleText.setTextColor(Color.parseColor("#0aa88a"));
                        holder.valueText.setTextColor(Color.parseColor("#0aa88a"));
                        holder.underBar.setVisibility(View.VISIBLE);
                    } else {

                        holder.icon.setVisibility(View.GONE);
                        holder.titleText.setTextColor(Color.parseColor("#767676"));
                        holder.valueText.setTextColor(Color.parseColor("#767676"));
                        holder.underBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case 6: {
                    holder.titleText.setText(item.optString("group_name"));
                    holder.layout.setMinimumWidth(itemWidth);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    holder.titleText.setLayoutParams(layoutParams);
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    if (index == position) {
                        // Type 6 marks selection through the view's selected state as well as
                        // through the text color.
                        holder.titleText.setSelected(true);
                        holder.titleText.setTextColor(Color.parseColor("#007698"));
                    } else {
                        holder.titleText.setSelected(false);
                        holder.titleText.setTextColor(Color.parseColor("#808080"));

                    }
                }
                break;
                case 1: {
                    // unread_count defaults to 0 when absent; a count of 150 shows as 99, and 0 or
                    // less hides the badge.
                    int hasUnread = item.optInt("unread_count");
                    holder.titleText.setText(item.optString("name"));
                    holder.layout.setMinimumWidth(itemWidth);
                    if (hasUnread > 0) {
                        if (hasUnread > 99) {
                            hasUnread = 99;
                        }
                        holder.unreadText.setText(String.valueOf(hasUnread));
                        holder.unreadText.setVisibility(View.VISIBLE);
                    } else {
                        holder.unreadText.setVisibility(View.GONE);
                    }
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#3c4386"));

                        int iconSrc = item.optInt("icon_select");
                        holder.icon.setImageResource(iconSrc);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#707070"));

                        int iconSrc = item.optInt("icon");
                        holder.icon.setImageResource(iconSrc);
                    }
                }
                break;
                case 8: {
                    String title = item.optString("title");
                    String value = item.optString("value");
                    holder.titleText.setText(title);
                    holder.countText.setText(value);
                    holder.layout.setMinimumWidth(itemWidth);
                    // Type 8 picks colors from two fixed title strings, not from selection; any
                    // other title gets the neutral grey scheme.
                    if (title.equals("上架中")) {
                        holder.titleText.setTextColor(Color.parseColor("#442e81"));
                        holder.countText.setBackgroundColor(Color.parseColor("#442e81"));
                        holder.countText.setTextColor(Color.WHITE);
                    } else if (title.equals("待審核")) {
                        holder.titleText.setTextColor(Color.parseColor("#f84e47"));
                        holder.countText.setBackgroundColor(Color.parseColor("#d95d5d"));
                        holder.countText.setTextColor(Color.WHITE);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#707070"));
                        holder.countText.setBackgroundColor(Color.parseColor("#efefef"));
                        holder.countText.setTextColor(Color.parseColor("#6a6a6a"));
                    }
                    // optString returns an empty string for a missing key, so an absent value
                    // hides the count.
                    if (value == null || "".equals(value)) {
                        holder.countText.setVisibility(View.GONE);
                    } else {
                        holder.countText.setVisibility(View.VISIBLE);
                    }
                    // For type 8, selection is shown only through the layout's selected state, not
                    // through any color set here.
                    if (index == position) {
                        holder.layout.setSelected(true);
                    } else {
                        holder.layout.setSelected(false);
                    }
                    break;
                }
                case 9: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    // Type 9 colors the underline as well as the title, giving the selected tab a
                    // light bar and the others a grey one.
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.WHITE);
                        holder.underBar.setBackgroundColor(Color.WHITE);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#feffed"));
                        holder.underBar.setBackgroundColor(Color.GRAY);
                    }
                    break;
                }
                case 10: {
                    String name = item.optString("name");
                    // Position 2 with name X gives "3" as the plain title and "3. X" in the card;
                    // the selected row shows the card and hides the bare number.
                    String no = String.format("%d. %s", position + 1, name);
                    holder.titleText.setText(String.valueOf((position + 1)));
                    holder.layout.setMinimumWidth(itemWidth);
                    holder.valueText.setText(no);
                    if (index == position) {
                        holder.titleText.setVisibility(View.GONE);
                        holder.contentCard.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.contentCard.setVisibility(View.GONE);
                    }
                    // The first row hides the left connector and the last hides the right, so
                    // lines only join neighbouring steps; a one-item list takes the first branch
                    // and keeps its right line.
                    if (position == 0) {
                        holder.linePic.setShowLeft(false);
                        holder.linePic.setShowright(true);
                    } else if (position == items.size() - 1) {
                        holder.linePic.setShowLeft(true);
                        holder.linePic.setShowright(false);
                    } else {
                        holder.linePic.setShowLeft(true);
                        holder.linePic.setShowright(true);
                    }
                    // Clearing the listener set in TabViewHolder makes type 10 rows ignore taps,
                    // so the selection changes only through setSelectedIndex.
                    holder.layout.setOnClickListener(null);
                    break;
                }
                case 11: {
                    String title = item.optString("title");
                    String value = item.optString("value");
                    holder.titleText.setText(title);
                    holder.countText.setText(value);
                    // Type 11 applies the minimum width to the card rather than to the row layout.
                    holder.contentCard.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.contentCard.setCardBackgroundColor(Color.parseColor("#037286"));
                        holder.titleText.setTextColor(Color.WHITE);
                        holder.countText.setBackgroundColor(Color.WHITE);
                        holder.countText.setTextColor(Color.parseColor("#037286"));
                    } else {
                        holder.contentCard.setCardBackgroundColor(Color.parseColor("#d8d8d8"));
                        holder.titleText.setTextColor(Color.BLACK);
                        holder.countText.setBackgroundColor(Color.parseColor("#696969"));
                        holder.countText.setTextColor(Color.WHITE);
                    }

                    break;
                }
                case 12: {
                    String name = item.optString("name");
                    holder.layout.setMinimumWidth(itemWidth);
                    holder.valueText.setText(name);
                    // Type 12 is step-like: every step up to and including index gets the
                    // highlight color, later steps are grey. With index 2, steps 0 and 1 have both
                    // connector halves highlighted, step 2 only its left half, and steps 3 onward
                    // none.
                    if (index >= position) {
                        holder.contentCard.setCardBackgroundColor(Color.parseColor("#1b81cb"));
                    } else {
                        holder.contentCard.setCardBackgroundColor(Color.parseColor("#898989"));
                    }
                    if (index > position) {
                        holder.linePic2.setRightLineColor("#1b81cb");
                        holder.linePic2.setLeftLineColor("#1b81cb");
                    } else if (index == position) {
                        holder.linePic2.setRightLineColor("#898989");
                        holder.linePic2.setLeftLineColor("#1b81cb");
                    } else {
                        holder.linePic2.setRightLineColor("#898989");
                        holder.linePic2.setLeftLineColor("#898989");
                    }
                    if (position == 0) {
                        holder.linePic2.setShowLeft(false);
                        holder.linePic2.setShowright(true);
                    } else if (position == items.size() - 1) {
                        holder.linePic2.setShowLeft(true);
                        holder.linePic2.setShowright(false);
                    } else {
                        holder.linePic2.setShowLeft(true);
                        holder.linePic2.setShowright(true);
                    }
                    // As with type 10, taps on type 12 rows do nothing; progress moves only
                    // through setSelectedIndex.
                    holder.layout.setOnClickListener(null);
                    break;
                }
                case 13: {//圖文
                    String title = item.optString("name");
                    // A positive count is appended, e.g. name A with count 3 gives A(3); zero or a
                    // missing count shows the name alone.
                    int count = item.optInt("count");
                    if (count > 0) {
                        title = String.format("%s(%d)", title, count);
                    }
                    // Both icon IDs are drawable resource ints from the JSON; the selected row
                    // shows the first and other rows the second.
                    int iconsrcID_selecter = item.optInt("selectedIcon");
                    int iconsrcID_PRESS = item.optInt("unselectedIcon");
                    holder.titleText.setText(title);
                    if (index == position) {
                        holder.layout.setSelected(true);
                    } else {
                        holder.layout.setSelected(false);
                    }
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.WHITE);
                        holder.icon.setImageResource(iconsrcID_selecter);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#248eae"));
                        holder.icon.setImageResource(iconsrcID_PRESS);
                    }
                    break;
                }
                // Types 14 to 19 share one pattern: the title and underline take an accent color
                // when selected and muted colors otherwise, and 17 and 19 also bold the selected
                // title.
                case 14: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#409bc1"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#409bc1"));
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#909090"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#eaeaea"));
                    }
                    break;
                }
                case 15: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#439cc2"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#439cc2"));
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#393939"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    }
                    break;
                }
                case 16: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#409bc1"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#409bc1"));
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#909090"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#eaeaea"));
                    }
                    break;
                }
                case 17: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#3283bd"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#3283bd"));
                        holder.titleText.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#3e3e3e"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#c1c1c1"));
                        holder.titleText.setTypeface(null, Typeface.NORMAL);
                    }
                    break;
                }
                case 18: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#23a79c"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#23a79c"));
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#868686"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    }
                    break;
                }
                case 19: {
                    String name = item.optString("name");
                    holder.titleText.setText(name);
                    holder.layout.setMinimumWidth(itemWidth);
                    if (index == position) {
                        holder.titleText.setTextColor(Color.parseColor("#415072"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#465e8d"));
                        holder.titleText.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.titleText.setTextColor(Color.parseColor("#727272"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.titleText.setTypeface(null, Typeface.NORMAL);
                    }
                    break;
                }
                case 20: {
                    // Type 20 styles by the status text in v, not by selection; a missing v gives
                    // an empty status that falls to the default style, and a missing c shows 0.
                    String status = item.has("v") ? item.optString("v") : "";
                    int num = 0;
                    if (item.has("c")) {
                        num = item.optInt("c");
                    }
                    holder.titleText.setText(status);
                    holder.countText.setText(String.valueOf(num));

                    ColorStateList colorStateList;
                    // Each of the four fixed statuses gets its own button drawable and count text
                    // color with a white-tinted badge; every other status uses the white button
                    // with a grey-tinted badge.
                    switch (status) {
                        case "申訴": {
                            holder.layout.setBackgroundResource(R.drawable.pub_btn_purple_press16);
                            holder.countText.setBackgroundResource(R.drawable.pub_bg_grey11);
                            ColorStateList trackColor = ColorStateList.valueOf(Color.parseColor("#ffffff"));
                            holder.countText.setBackgroundTintList(trackColor);
                            holder.countText.setTextColor(Color.parseColor("#b2007b"));
                            holder.titleText.setTextColor(Color.WHITE);
                            break;
                        }
                        case "已逾期":
                            holder.layout.setBackgroundResource(R.drawable.pub_btn_red_press13);
                            holder.countText.setBackgroundResource(R.drawable.pub_bg_grey11);
                            colorStateList = ColorStateList.valueOf(Color.parseColor("#ffffff"));
                            holder.countText.setBackgroundTintList(colorStateList);
                            holder.countText.setTextColor(Color.parseColor("#dd5353"));
                            holder.titleText.setTextColor(Color.WHITE);
                            break;
                        case "處理中":
                            holder.layout.setBackgroundResource(R.drawable.pub_btn_blue_press41);
                            holder.countText.setBackgroundResource(R.drawable.pub_bg_grey11);
                            colorStateList = ColorStateList.valueOf(Color.parseColor("#ffffff"));
                            holder.countText.setBackgroundTintList(colorStateList);
                            holder.countText.setTextColor(Color.parseColor("#0088b1"));
                            holder.titleText.setTextColor(Color.WHITE);
                            break;
                        case "已完修":
                            holder.layout.setBackgroundResource(R.drawable.pub_btn_green_press29);
                            holder.countText.setBackgroundResource(R.drawable.pub_bg_grey11);
                            colorStateList = ColorStateList.valueOf(Color.parseColor("#ffffff"));
                            holder.countText.setBackgroundTintList(colorStateList);
                            holder.countText.setTextColor(Color.parseColor("#0ac4a0"));
                            holder.titleText.setTextColor(Color.WHITE);
                            break;
                        default:
                            holder.layout.setBackgroundResource(R.drawable.pub_btn_white_press7);
                            holder.countText.setBackgroundResource(R.drawable.pub_bg_grey11);
                            colorStateList = ColorStateList.valueOf(Color.parseColor("#707070"));
                            holder.countText.setBackgroundTintList(colorStateList);
                            holder.titleText.setTextColor(Color.parseColor("#707070"));
                            holder.countText.setTextColor(Color.WHITE);
                            break;
                    }


                    // Only a one-item strip forces the full-screen minimum width; otherwise rows
                    // size to their content.
                    if (singleItem) {
                        holder.layout.setMinimumWidth(itemWidth);
                    }

                    // The new params wrap content and replace whatever the layout file set; the 8
                    // side margins are raw pixels, not dp.
                    ViewGroup.MarginLayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    margins.setMargins(8,0,8,0);
                    holder.layout.setLayoutParams(margins);
                    // This replaces the holder's listener, so type 20 taps skip its guards and
                    // tapping the selected tab notifies the host again. The captured position is
                    // the bind-time one, and every data change here calls notifyDataSetChanged,
                    // which rebinds and recaptures it.
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onTabSelected(position);
                            setSelectedIndex(position);
                        }
                    });
                    break;
                }

            }
        }

        /**
         * Picks the row layout for itemType: the default is inflated first and replaced for listed
         * types. Types 14 and 15 share one layout, as do 17 and 18, and types 1, 7 and any
         * unlisted type keep the default.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item, parent, false);
            if (itemType == 2 || itemType == 3) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item2, parent, false);
            } else if (itemType == 4) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item5, parent, false);
            } else if (itemType == 5) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item6, parent, false);
            } else if (itemType == 6) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item7, parent, false);
            } else if (itemType == 8) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item8, parent, false);
            } else if (itemType == 9) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item9, parent, false);
            } else if (itemType == 10) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item10, parent, false);
            } else if (itemType == 11) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item11, parent, false);
            } else if (itemType == 12) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item12, parent, false);
            } else if (itemType == 13) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item13, parent, false);
            } else if (itemType == 14) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item14, parent, false);
            } else if (itemType == 15) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item14, parent, false);
            } else if (itemType == 16) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item16, parent, false);
            } else if (itemType == 17) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item17, parent, false);
            } else if (itemType == 18) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item17, parent, false);
            } else if (itemType == 19) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item19, parent, false);
            } else if (itemType == 20) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item20, parent, false);
            }
            return new TabViewHolder(view);
        }

        /**
         * Looks up every view any style might use; ids absent from the inflated layout leave null
         * fields, so each bind branch may only touch views its layout contains. R.id.layout must
         * exist in every row layout, because a listener is attached to it unconditionally.
         */
        class TabViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView titleText;
            LinearLayout layout;
            AlleTextView valueText;
            View underBar;
            AlleTextView countText;
            CardView contentCard;
            VerticalLinePic linePic;
            VerticalLinePic2 linePic2;
            AlleTextView unreadText;

            TabViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                valueText = (AlleTextView) itemView.findViewById(R.id.value);
                underBar = itemView.findViewById(R.id.underBar);
                countText = (AlleTextView) itemView.findViewById(R.id.countText);
                contentCard = (CardView) itemView.findViewById(R.id.contentCardview);
                linePic = (VerticalLinePic) itemView.findViewById(R.id.linepic);
                linePic2 = (VerticalLinePic2) itemView.findViewById(R.id.linepic2);
                unreadText = (AlleTextView) itemView.findViewById(R.id.unreadText);
                // Default tap handling for every style; types 10, 12 and 20 replace it in
                // onBindViewHolder.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps on the already selected row and all taps while index is
                        // negative, so the host hears only real changes.
                        if (index == getAdapterPosition()) return;
                        if (index < 0) return;
                        // getAdapterPosition gives the row's current position rather than its
                        // position at creation; the host is told before the highlight moves.
                        listener.onTabSelected(getAdapterPosition());
                        setSelectedIndex(getAdapterPosition());
                    }
                });
            }
        }
    }

}
