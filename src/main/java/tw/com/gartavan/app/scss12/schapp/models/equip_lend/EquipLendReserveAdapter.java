/*
 * Lists the reservations made on one piece of equipment, one row per record with the reserving
 * user's name and formatted start and end dates. Rows have no click handling; setItems swaps the
 * list and redraws it.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.util.DateTools;

class EquipLendReserveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<JSONObject> items;

    public EquipLendReserveAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        EquipLendReserveViewHolder holder = (EquipLendReserveViewHolder) viewHolder;

        // Missing fields give empty strings through optString, so a row can show a blank name or
        // date.
        JSONObject item = items.get(position);
        String name = item.optString("reserve_username");
        String sDate = item.optString("e_lend_time");
        String eDate = item.optString("e_return_time");

        // Dates are formatted with false as the second argument, where EquipLendChildAdapter
        // passes true. An end time of "0000" shows the end-of-term text; the start date has no
        // such substitution.
        String eDateString = DateTools.formatWithPattern(eDate, false, "8");
        if (eDate.equals("0000")) eDateString = "學期末";

        holder.nameText.setText(name);
        holder.startDateText.setText(DateTools.formatWithPattern(sDate, false, "8"));
        holder.endDateText.setText(eDateString);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = this.inflater.inflate(R.layout.models_equip_lend_reserve_item, viewGroup, false);
        return new EquipLendReserveViewHolder(view);
    }

    class EquipLendReserveViewHolder extends RecyclerView.ViewHolder {

        TextView indexText;
        TextView nameText;
        TextView startDateText;
        TextView endDateText;

        EquipLendReserveViewHolder(@NonNull View itemView) {
            super(itemView);

            indexText = (TextView) itemView.findViewById(R.id.indexText);
            nameText = (TextView) itemView.findViewById(R.id.nameText);
            startDateText = (TextView) itemView.findViewById(R.id.sdateText);
            endDateText = (TextView) itemView.findViewById(R.id.edateText);
        }
    }
}
