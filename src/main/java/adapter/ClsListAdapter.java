/*
 * A three-row navigation list for a side drawer. Each row pairs a title in TITLES with the
 * activity class at the same position in SCREENS, so the two arrays must keep the same length and
 * order. The host screen creates the adapter with itself and calls setSelectedIndex, or one of its
 * aliases, with its own row. Binding then bolds and colours that row. A tap on any other row
 * starts that row's screen with an "index" extra and finishes the host.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.gartavan.app.scss12.schapp.models.edu_point.EduPointSelfActivity;
import tw.com.gartavan.app.scss12.schapp.models.edu_point.EduPointStatEventActivity;
import tw.com.gartavan.app.scss12.schapp.models.edu_point.EduPointTradeActivity;

/**
 * The menu in the side drawer of the edu-point screens: one row per top-level screen of the
 * module (the drill-down screens keep the row of the screen they were opened from), the current
 * one highlighted. Each screen reads its row from the "index" extra and passes it to
 * {@link #setSelectedIndex}; tapping another row opens that screen with its index and closes the
 * current one.
 */
public class ClsListAdapter extends RecyclerView.Adapter<ClsListAdapter.ItemHolder> {
    /**
     * Position i here and in SCREENS describe the same screen. getItemCount counts this array
     * alone, so adding a title without a matching class would make a tap on that row fail.
     */
    private static final String[] TITLES = {"我的揪i點", "活動積點統計", "活動兌點管理"};
    private static final Class<?>[] SCREENS = {EduPointSelfActivity.class, EduPointStatEventActivity.class,
            EduPointTradeActivity.class};

    /**
     * The host screen: its class decides whether a tap on the selected row is ignored, and it
     * starts the next screen and is finished.
     */
    private final Activity activity;
    /**
     * Any value outside 0..2 highlights no row, since no position equals it.
     */
    private int selectedIndex = 0;

    public ClsListAdapter(Activity activity) {
        this.activity = activity;
    }

    /** Highlights the row of the screen that is showing. */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Redraws every row, so the old highlight is cleared and the new one applied in one pass.
        notifyDataSetChanged();
    }

    public void selectIndex(int index) {
        setSelectedIndex(index);
    }

    public void setSelectedPosition(int index) {
        setSelectedIndex(index);
    }

    public void onTagSelected(int index) {
        setSelectedIndex(index);
    }

    @Override
    public int getItemCount() {
        return TITLES.length;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built in code with no layout resource. The TextView is the whole row and
        // becomes ItemHolder.titleText.
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 14dp converted to pixels for this display and truncated to an int, e.g. 42 px at density
        // 3.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, parent.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new ItemHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // Copied to a final local so the click listener can use the row's position as it was at
        // bind time.
        final int index = position;
        boolean selected = index == selectedIndex;
        holder.titleText.setText(TITLES[index]);
        holder.titleText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleText.setTextColor(selected ? Color.parseColor("#007ba0") : Color.parseColor("#333333"));
        holder.titleText.setBackgroundColor(selected ? Color.parseColor("#e6f2f6") : Color.TRANSPARENT);
        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored only when it is on the highlighted row and the host already is
                // an instance of that row's class. A drill-down screen that highlights its
                // parent's row is not such an instance, so the tap reopens the parent.
                if (index == selectedIndex && SCREENS[index].isInstance(activity)) {
                    return;
                }
                Intent intent = new Intent(activity, SCREENS[index]);
                intent.putExtra("index", index);
                activity.startActivity(intent);
                // The host is finished right after the start, so switching rows replaces the
                // current screen instead of stacking a new one on top of it.
                activity.finish();
            }
        });
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView titleText;

        ItemHolder(TextView view) {
            super(view);
            titleText = view;
        }
    }
}
