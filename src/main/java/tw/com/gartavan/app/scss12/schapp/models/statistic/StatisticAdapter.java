/*
 * Shows a list of JSON statistic rows, each with up to four text columns. setItems swaps in the
 * data and redraws everything. onBindViewHolder fills a row: the first column is plain text and
 * the other three are formatted as grouped integers. A row that carries a "link" object gets a ▶
 * marker, and tapping its first column opens StatisticBarListActivity with that object passed
 * along as a JSON string.
 */
package tw.com.gartavan.app.scss12.schapp.models.statistic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts as an empty list so getItemCount returns 0 and nothing is bound before setItems is
     * first called.
     */
    private List<JSONObject> items = new ArrayList<>();
    private final Context context;

    StatisticAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Keeps the given list and calls notifyDataSetChanged, so every visible row is rebound.
     */
    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
        JSONObject item = items.get(position);

        // Only the string forms of value3 and value4 are used for the empty checks below; the text
        // shown comes from optInt further down.
        String v1 = item.optString("value1");
        String v2 = item.optString("value2");
        String v3 = item.optString("value3");
        String v4 = item.optString("value4");

        // Rows are recycled, so both optional columns are made visible again first; otherwise a
        // row that hid a column stays hidden after it is reused for a row that has data.
        itemViewHolder.value3View.setVisibility(View.VISIBLE);

        itemViewHolder.value4View.setVisibility(View.VISIBLE);

        if(v3.length()<1){
            itemViewHolder.value3View.setVisibility(View.GONE);
        }

        if(v4.length()<1){
            itemViewHolder.value4View.setVisibility(View.GONE);
        }

        // The marker shows the user which rows react to a tap in the click listener.
        if(item.has("link")){
            v1 += "▶";
        }

        itemViewHolder.value1View.setText(v1);
        // optInt yields 0 when the value cannot be read as a number, and %,d groups the digits by
        // locale, e.g. 1234567 becomes "1,234,567".
        itemViewHolder.value2View.setText(String.format("%,d", item.optInt("value2")));
        itemViewHolder.value3View.setText(String.format("%,d", item.optInt("value3")));
        itemViewHolder.value4View.setText(String.format("%,d", item.optInt("value4")));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.models_statistic_recycle_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        AlleTextView value1View, value2View, value3View, value4View;

        ItemViewHolder(View itemView) {
            super(itemView);
            value1View = itemView.findViewById(R.id.value1Text);
            value2View = itemView.findViewById(R.id.value2Text);
            value3View = itemView.findViewById(R.id.value3Text);
            value4View = itemView.findViewById(R.id.value4Text);


            value1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative (NO_POSITION) while the row is being removed
                    // or laid out, and indexing items with it would throw.
                    if(getAdapterPosition() < 0)
                        return;

                    JSONObject item = items.get(getAdapterPosition());

                    if(item.has("link")){
                        Intent intent = new Intent(context, StatisticBarListActivity.class);
                        // optJSONObject returns the nested object, which is sent to the next
                        // screen as a JSON string under the "data" extra.
                        intent.putExtra("data", item.optJSONObject("link").toString());

                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
