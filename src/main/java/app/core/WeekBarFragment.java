/*
 * Week bar fragment that shows five consecutive days of one week in a horizontal list between
 * previous and next arrows, highlights the selected day and reports selections to the host as a
 * KeyInputListener. setupRecycler() derives the starting week from yearMonth and selectedDate and
 * calls fillWeek(), which rebuilds weekItems for a week number and year and redraws the adapter.
 * The arrows move weekOfYear by one and refill, also moving the selection to the last or first
 * shown day, while tapping a day selects it directly. Each selection is passed to
 * listener.onKeyInput as a yyyyMMdd string.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateTools;
import app.util.DensityUtil;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class WeekBarFragment extends Fragment {
    private final Calendar calendar = Calendar.getInstance();
    WeekAdapter adapter;
    private RelativeLayout rootLayout;
    private RecyclerView recyclerView;
    private ImageView rightButton;
    private ImageView leftButton;
    private KeyInputListener listener;
    private Context context;
    private ArrayList<JSONObject> weekItems = new ArrayList<>();
    private String yearMonth = "";
    private String selectedDate = "";
    /**
     * Week number and year of the shown week; the arrows change only weekOfYear, and the lenient
     * Calendar in fillWeek resolves numbers past either end of weekYear into the neighbouring
     * year.
     */
    int weekOfYear = 0, weekYear = 0;

    public WeekBarFragment() {
        super();
    }
    public WeekBarFragment(final String yearMonth, final String date) {
        super();
        this.yearMonth = yearMonth;
        selectedDate = date;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The check is against KeyInputListener, the interface the cast below relies on.
        if (!(context instanceof KeyInputListener)) {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        } else {
            // context and listener are only taken here, so even the argument constructor relies on
            // attachment before onCreateView uses them.
            this.context = context;
            listener = (KeyInputListener) context;
        }
    }

    private void setupRecycler() {

        // Any value shorter than six characters, empty included, is replaced; longer values are
        // read only through their first six characters.
        if (yearMonth.isEmpty() || yearMonth.length() < 6) {
            yearMonth = DateTools.currentTimestamp(6);
        }

        if (selectedDate.isEmpty() || selectedDate.length() < 8) {
            selectedDate = DateTools.currentTimestamp(8);
        }

        adapter = new WeekAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        recyclerView.setAdapter(adapter);

        final Calendar calendar = Calendar.getInstance();
        // Year and month come from yearMonth, but the day comes from characters 6-8 of
        // selectedDate, so month "03" with a selectedDate ending in "15" uses day 15 of month 3.
        calendar.set(Calendar.YEAR, Integer.parseInt(yearMonth.substring(0, 4)));
        calendar.set(Calendar.MONTH, Integer.parseInt(yearMonth.substring(4, 6)) - 1);
        calendar.set(Calendar.DATE, Integer.parseInt(selectedDate.substring(6, 8)));

        weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        // late December can fall into week 1 of the next year
        if (weekOfYear == 1) {
            // Tests characters 4-5 of yearMonth, the month digits, for "12"; counting the week as
            // 53 keeps it paired with the December year held in weekYear.
            if (yearMonth.startsWith("12",4)) {
                weekOfYear += 52;
            }
        }
        weekYear = calendar.get(Calendar.YEAR);

        fillWeek(weekOfYear, weekYear);
    }
    /**
     * 0 until the first arrow tap, then 1 after left and 2 after right; fillWeek uses it to move
     * the selection to the fifth or first shown day, and it is never reset, so it keeps the last
     * arrow's value.
     */
    int navDirection = 0;
    private boolean fillWeek(int weekOfYear, int weekYear) {

        int idx = 0;

        weekItems = new ArrayList<>();

        // yyyyMMdd matches the form of selectedDate, so the equality checks and the adapter's
        // substring(6, 8) work on these strings.
        java.text.DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String tempSelectedDate = selectedDate;

        // Adds 1 to 5 days to the week's first day as Calendar resolves it; where weeks start on
        // Sunday these are Monday to Friday.
        for (int day = 1; day < 6; day++) {
            JSONObject date = new JSONObject();

            Calendar week = Calendar.getInstance();
            // Clearing drops the current time's fields, so the day of week defaults to the week's
            // first day and only week and year decide the date.
            week.clear();
            week.set(Calendar.WEEK_OF_YEAR, weekOfYear);
            week.set(Calendar.YEAR, weekYear);
            week.add(Calendar.DATE, day);

            String datetime = null;
            try {
                datetime = dateFormat.format(week.getTime());
                idx++;

                date.put("date", datetime);
                if (navDirection == 1) {
                    if (day == 5) {
                        selectedDate = datetime;
                    }
                } else if (navDirection == 2) {
                    if (day == 1) {
                        selectedDate = datetime;
                    }
                }
                weekItems.add(date);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The adapter reads the weekItems field directly, so replacing the list above is seen once
        // it is notified.
        adapter.notifyDataSetChanged();

        // Reports only when the selection moved; a first fill with navDirection 0 keeps
        // selectedDate and sends nothing.
        if (!tempSelectedDate.equals(selectedDate)) {
            listener.onKeyInput(selectedDate);
        }
        // True when at least one day was built; the arrow handlers step the week number back when
        // this is false.
        return idx > 0;
    }

    private void bindViews(final View view) {
        rootLayout = view.findViewById(R.id.layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        rightButton = (ImageView) view.findViewById(R.id.rightBtn);
        leftButton = (ImageView) view.findViewById(R.id.leftBtn);
    }

    private void bindListeners() {

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                navDirection = 1;
                // Steps one week back; when fillWeek returns false, the second call restores the
                // previous week number and refills it.
                if (!fillWeek(--weekOfYear, weekYear)) {
                    fillWeek(++weekOfYear, weekYear);
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                navDirection = 2;
                if (!fillWeek(++weekOfYear, weekYear)) {
                    fillWeek(--weekOfYear, weekYear);
                }
            }
        });
    }
    /**
     * Minimum width for each day cell, computed in onCreateView before setupRecycler() binds any
     * cells.
     */
    int itemWidth = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.model_weekbar, container, false);

        // Five items share the width left after subtracting 80dp of margins and buttons. The base
        // value here is the screen width.
        itemWidth = (int) ((SchoolApp.getInstance().getScreenWidth() - DensityUtil.dpToPx(16.0f, context)
                - DensityUtil.dpToPx(24.0f, context) - DensityUtil.dpToPx(16.0f, context)
                - DensityUtil.dpToPx(24.0f, context)) / 5f);
        bindViews(view);
        bindListeners();
        setupRecycler();

        return view;
    }

    class WeekAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public WeekAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        public class WeekViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            AlleTextView weekText;
            LinearLayout itemLayout;

            WeekViewHolder(View weekView) {
                super(weekView);
                dateText = (AlleTextView) weekView.findViewById(R.id.dateText);
                weekText = (AlleTextView) weekView.findViewById(R.id.weekText);
                itemLayout = (LinearLayout) weekView.findViewById(R.id.layout);
            }
        }

        @Override
        public int getItemCount() {
            return weekItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.model_weekbar_item, parent, false);
            return new WeekViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            WeekViewHolder item = (WeekViewHolder) holder;
            final JSONObject dateItem = weekItems.get(position);
            // optString gives an empty string for a missing "date", which takes the branch that
            // blanks both texts.
            final String date = dateItem.optString("date");
            if (date.isEmpty()) {
                item.weekText.setText("");
                item.dateText.setText("");
            } else {
                String week = DateTools.weekdayLabel(date);
                // Characters 6-8 of a yyyyMMdd string are the day of the month, such as "05".
                String day = date.substring(6, 8);
                item.weekText.setText(week);
                item.dateText.setText(day);
            }

            if (date.equals(selectedDate)) {
                item.weekText.setTextColor(Color.parseColor("#4e4d4d"));
                item.dateText.setTextColor(Color.parseColor("#4e4d4d"));
                item.itemLayout.setSelected(true);
            } else {
                item.weekText.setTextColor(Color.parseColor("#a1a0ac"));
                item.dateText.setTextColor(Color.parseColor("#a1a0ac"));
                item.itemLayout.setSelected(false);
            }
            // Gives every cell the same minimum width so five cells fill the row.
            item.itemLayout.setMinimumWidth(itemWidth);
            item.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Sets the selection and redraws every cell so only the tapped one is
                    // highlighted, then reports it even when it was already selected.
                    selectedDate = date;
                    notifyDataSetChanged();
                    listener.onKeyInput(selectedDate);
                }
            });
        }
    }
}
