/*
 * Shows a single row of selectable tags built from a JSON array and reports taps to the host,
 * which must implement TagSelectListener. A factory method stores the array as text with a
 * starting index and an optional style type; onCreate parses them, and onCreateView gives each tag
 * an equal share of the screen width before populateGrid builds the adapter. A tap moves the
 * selection first and then calls onTagSelected, unless it hits the current tag while reselection
 * is off. setSelectedIndex, updateTagName and setItemWidth use the adapter, so they work only
 * after onCreateView.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class TagListFragment extends Fragment {

    /**
     * Parsed from the jsons argument in onCreate. populateGrid writes index and selected into
     * these same objects and puts them in items, so both lists share the instances.
     */
    private JSONArray jsonTags = new JSONArray();
    /**
     * Position of the highlighted tag, with no range check. A value outside 0 to length-1 leaves
     * every tag unhighlighted.
     */
    private int selectedIndex;
    private GridView gridView;
    /**
     * Rows the adapter reads by position. Each object holds its tagName plus the index and
     * selected keys added by populateGrid.
     */
    private List<JSONObject> items = new ArrayList<>();
    private TagAdapter adapter;
    private TagSelectListener listener;
    private Context context;
    /**
     * When false, tapping the already selected tag does nothing. When true, the tap runs the
     * selection again and fires onTagSelected again.
     */
    private boolean allowReselect = false;
    /**
     * 5 picks the underbar tab layout and 0 to 4 pick colour schemes of the standard layout. Any
     * other value shows the standard layout with only its text set.
     */
    private int tagType = 0;
    /**
     * Pixel width applied to each cell: the screen width divided by columns, unless setItemWidth
     * replaces it.
     */
    private int itemWidth;
    /**
     * One column per tag keeps all tags on one row. It is at least 1, so an empty array never
     * causes a division by zero.
     */
    private int columns;

    public TagListFragment() {
    }

    /**
     * The array travels as JSON text, so onCreate parses a separate copy rather than using the
     * caller's JSONArray. No type is stored, so tagType defaults to 0.
     */
    public static TagListFragment newInstance(JSONArray jsons,int index) {

        Bundle args = new Bundle();
        args.putString("jsons",jsons.toString());
        args.putInt("index",index);
        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstance, but also stores the style type read into tagType.
     */
    public static TagListFragment newInstanceWithType(JSONArray jsons,int index,int type) {

        Bundle args = new Bundle();
        args.putString("jsons",jsons.toString());
        args.putInt("index",index);
        args.putInt("type",type);
        TagListFragment fragment = new TagListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds items from jsonTags and flags only the object at selectedIndex as selected. An
     * entry that is not a JSON object is logged and left out, so later rows move up one position
     * while their stored index keeps the original i.
     */
    private void populateGrid() {

        items = new ArrayList<>();
        for(int i = 0;i<jsonTags.length();i++){
            try {
                JSONObject jsonObject = jsonTags.getJSONObject(i);
                jsonObject.put("index",i);
                jsonObject.put("selected",selectedIndex == i);
                items.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Needs the context stored in onAttach and the gridView found in onCreateView, which is
        // why it runs from there.
        if(context == null) return;
        adapter = new TagAdapter(context);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement TagSelectListener fails at once with a
        // RuntimeException.
        if(context instanceof TagSelectListener){
            listener = (TagSelectListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        // Kept so that populateGrid can build the adapter.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jsons = (new JSONArray()).toString();
        // With no arguments, the text of an empty array is parsed instead.
        jsons = getArguments() != null ? getArguments().getString("jsons") : jsons;
        try {
            jsonTags = new JSONArray(jsons);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonTags = new JSONArray();
        }
        // Arguments must be present here, since getArguments() is used without a check; both
        // factory methods set them.
        selectedIndex = getArguments().getInt("index",0);
        tagType = getArguments().getInt("type", 0);
        // Example: three tags give three columns, and an empty array gives one column so the width
        // division in onCreateView stays valid.
        columns = jsonTags.length();
        if(columns < 1)columns = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pub_function_tag, container, false);
        gridView = view.findViewById(R.id.tagListView);
        // Split the available width evenly across all tags
        itemWidth = SchoolApp.getInstance().getScreenWidth();
        // Integer division drops the remainder. For example, 1080 px over 7 tags gives 154 px
        // each, leaving 2 px unused.
        itemWidth = itemWidth / columns;
        gridView.setNumColumns(columns);
        // Must follow the gridView lookup and the column setup, because it attaches the new
        // adapter to gridView.
        populateGrid();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, taps still move the selection, but the click handlers skip the null
        // listener, so no one is notified.
        listener = null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Rewrites every item's selected flag and redraws the grid. Before onCreateView the adapter is
     * null and this throws. It never calls the listener, so a selection set from code stays
     * silent.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        for(int i=0; i<items.size();i++){
            JSONObject jsonObject = items.get(i);
            try {
                jsonObject.put("selected",this.selectedIndex == i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Changes the label in place. An index outside items throws IndexOutOfBoundsException, which
     * the JSONException catch does not handle.
     */
    public void updateTagName(int index,String tagName){
        try {
            JSONObject jsonObject = items.get(index);
            jsonObject.put("tagName",tagName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    public void setAllowReselect(boolean allowReselect) {
        this.allowReselect = allowReselect;
    }

    /**
     * The width set here lasts until onCreateView computes it again, for example when the view is
     * recreated.
     */
    public void setItemWidth(int width) {
        this.itemWidth = width;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reads the fragment's items, tagType, itemWidth, selectedIndex and listener directly, so any
     * change to them shows on the next notifyDataSetChanged.
     */
    public class TagAdapter extends BaseAdapter{

        private final LayoutInflater inflater;

        public TagAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Callers get null here and 0 from getItemId; rows are read straight from items by
            // position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // A new row view and holder are built on every call; the passed-in view is not reused.
            TagViewHolder holder = new TagViewHolder();
            if(tagType == 5) {
                view = inflater.inflate(R.layout.fragment_tab_item18, parent, false);
                holder.layout = view.findViewById(R.id.layout);
                holder.titleView = view.findViewById(R.id.titleText);
                holder.underBar = view.findViewById(R.id.underBar);
                view.setTag(holder);
            } else {
                view = inflater.inflate(R.layout.pub_function_tagitem, parent, false);
                holder.tagNameView = view.findViewById(R.id.tagName);
                holder.tagItemView = view.findViewById(R.id.tagItemView);
                view.setTag(holder);
            }

            // Type 5 colours the title and underbar by selection, then returns early and skips the
            // standard styling below.
            if(tagType == 5) {
                try {
                    JSONObject jsonObject = items.get(position);
                    String tagName = jsonObject.has("tagName") ?
                            jsonObject.getString("tagName") : "";
                    boolean selected = jsonObject.has("selected") &&
                            jsonObject.getBoolean("selected");

                    holder.titleView.setText(tagName);
                    if(selected) {
                        holder.titleView.setTextColor(Color.parseColor("#3283bd"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#3283bd"));
                        holder.titleView.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.titleView.setTextColor(Color.parseColor("#3e3e3e"));
                        holder.underBar.setBackgroundColor(Color.parseColor("#c1c1c1"));
                        holder.titleView.setTypeface(null, Typeface.NORMAL);
                    }
                    // Setting the layout params width fixes each cell at itemWidth.
                    holder.layout.getLayoutParams().width = itemWidth;
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is compared with selectedIndex at tap time, not when
                            // the row was drawn.
                            if (position == selectedIndex && !allowReselect)
                                return;
                            setSelectedIndex(position);
                            if (listener == null) return;
                            listener.onTagSelected(position);
                        }
                    });
                } catch (Exception e){}
                return view;
            }

            try {
                JSONObject jsonObject = items.get(position);
                String tagName = jsonObject.has("tagName") ?
                        jsonObject.getString("tagName") : "";
                boolean selected = jsonObject.has("selected")
                        && jsonObject.getBoolean("selected");
                holder.tagNameView.setText(tagName);

                // Types 0, 1, 3 and 4 set both the selected state and the text colour by
                // selection. Type 2 keeps one text colour, and only setSelected changes with
                // selection.
                switch (tagType) {
                    case 0:
                        holder.tagNameView.setBackgroundResource(R.drawable.pub_bg_selected_purple_grey);
                        if (selected) {
                            holder.tagNameView.setSelected(true);
                            holder.tagNameView.setTextColor(Color.parseColor("#6e71a8"));
                        } else {
                            holder.tagNameView.setSelected(false);
                            holder.tagNameView.setTextColor(getResources().getColor(R.color.md_grey_700));
                        }
                        break;
                    case 1:
                        holder.tagNameView.setBackgroundResource(R.drawable.pub_bg_selected_white_grey);
                        if (selected) {
                            holder.tagNameView.setSelected(true);
                            holder.tagNameView.setTextColor(Color.parseColor("#13b5bc"));
                        } else {
                            holder.tagNameView.setSelected(false);
                            holder.tagNameView.setTextColor(Color.parseColor("#afaeaf"));
                        }
                        break;
                    case 2:
                        holder.tagNameView.setBackgroundResource(R.drawable.pub_btn_lightblue_underline_deepblue);
                        holder.tagNameView.setTextColor(Color.parseColor("#565eba"));
                        holder.tagNameView.setSelected(selected);

                        break;
                    case 3:
                        holder.tagNameView.setBackgroundResource(R.drawable.pub_bg_selected_white);
                        if (selected) {
                            holder.tagNameView.setSelected(true);
                            holder.tagNameView.setTextColor(Color.parseColor("#5470bc"));
                        } else {
                            holder.tagNameView.setSelected(false);
                            holder.tagNameView.setTextColor(Color.parseColor("#7e7e7e"));
                        }
                        break;
                    case 4:
                        // Resource 0 removes any background.
                        holder.tagNameView.setBackgroundResource(0);
                        if(selected){
                            holder.tagNameView.setSelected(true);
                            holder.tagNameView.setTextColor(Color.parseColor("#007ba0"));
                        } else {
                            holder.tagNameView.setSelected(false);
                            holder.tagNameView.setTextColor(Color.parseColor("#cbcbcb"));
                        }
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Width and click handling here apply to every type except 5.
            holder.tagItemView.getLayoutParams().width = itemWidth;
            holder.tagItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selection is updated before the listener is called, so inside
                    // onTagSelected getSelectedIndex() already equals position.
                    if(position == selectedIndex && !allowReselect)
                        return;
                    setSelectedIndex(position);
                    if(listener == null) return;
                    listener.onTagSelected(position);
                }
            });
            return view;
        }

        /**
         * Holds the views of both layouts. Type 5 fills layout, titleView and underBar; other
         * types fill tagNameView and tagItemView, and the rest stay null.
         */
        class TagViewHolder {
            AlleTextView tagNameView;
            RelativeLayout tagItemView;
            LinearLayout layout;
            AlleTextView titleView;
            View underBar;
        }
    }
}
