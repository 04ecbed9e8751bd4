/*
 * A list adapter for point records held as JSONObjects. It keeps its own list of the rows, and
 * each bind reads date, reason, give_name, classname and point from one row into a row of four
 * texts built in code. setItems and updateItems replace the whole list and redraw. The
 * constructor's list is copied too, so adding to or removing from the caller's list later is not
 * seen until setItems runs again.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.util.DateTools;

/**
 * The point records of an ipoint activity (the "getPointRecord" rows): per row the date, the
 * reason, who gave the points and the points given ("+5點" / "-3點"). A null row shows empty.
 */
public class PointRecordAdapter extends RecyclerView.Adapter<PointRecordAdapter.RecordHolder> {
    private final Context context;
    /**
     * The adapter's own list. Null rows may sit in it and bind as blank rows.
     */
    private final List<JSONObject> items = new ArrayList<>();

    public PointRecordAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        // A null list leaves the adapter empty instead of failing.
        if (items != null) this.items.addAll(items);
    }

    public void setItems(List<JSONObject> records) {
        items.clear();
        if (records != null) items.addAll(records);
        notifyDataSetChanged();
    }

    public void updateItems(ArrayList<JSONObject> records) {
        setItems(records);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecordHolder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
        JSONObject record = items.get(position);
        if (record == null) {
            holder.dateText.setText("");
            holder.reasonText.setText("");
            holder.giverText.setText("");
            holder.pointText.setText("");
            return;
        }
        // optString gives an empty string for a missing key, so date is never null here.
        String date = record.optString("date");
        // Only dates of 8 or more characters go through DateTools.formatWithPattern with the
        // pattern "7". A shorter or empty date is shown as it came.
        holder.dateText.setText(date.length() >= 8 ? DateTools.formatWithPattern(date, true, "7") : date);
        holder.reasonText.setText(record.optString("reason"));
        String giver = record.optString("give_name");
        String classname = record.optString("classname");
        // With a classname the giver shows as classname, a space, then give_name. With an empty
        // classname only give_name is shown.
        holder.giverText.setText(classname.isEmpty() ? giver : String.format("%s %s", classname, giver));
        // optInt gives 0 for a missing or non-numeric point.
        int point = record.optInt("point");
        // Positive points get an explicit plus: 5 shows "+5點", -3 shows "-3點" with its own minus,
        // and 0 shows "0點".
        holder.pointText.setText(String.format("%s點", point > 0 ? "+" + point : String.valueOf(point)));
        // Only negative points take the first colour; zero shares the colour of positive points.
        holder.pointText.setTextColor(Color.parseColor(point < 0 ? "#f79801" : "#04ba58"));
    }

    static class RecordHolder extends RecyclerView.ViewHolder {
        final TextView dateText;
        final TextView reasonText;
        final TextView giverText;
        final TextView pointText;

        RecordHolder(Context context) {
            // The row is a horizontal LinearLayout built here: the date, reason and giver are
            // stacked in a column, and the points sit on the right.
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            dateText = new TextView(context);
            dateText.setTextColor(Color.GRAY);
            reasonText = new TextView(context);
            reasonText.setTextColor(Color.BLACK);
            reasonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            giverText = new TextView(context);
            giverText.setTextColor(Color.DKGRAY);
            texts.addView(dateText);
            texts.addView(reasonText);
            texts.addView(giverText);
            // Width 0 with weight 1 lets the text column take all the width that the points text
            // leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            pointText = new TextView(context);
            pointText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.addView(pointText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
