/*
 * Fills a RecyclerView menu from JSON entries, each showing an icon resource and a title. Taps on
 * a row go to the host context as an ItemActionListener callback with that row's position.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

class MoreMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ItemActionListener listener;
    private final LayoutInflater inflater;
    private final List<JSONObject> items;

    public MoreMenuAdapter(final Context context, List<JSONObject> items){

        inflater = LayoutInflater.from(context);
        this.context = context;
        // The context must implement ItemActionListener or this cast throws ClassCastException, so
        // the adapter can only be built from such a host.
        listener = (ItemActionListener) context;
        // Keeps the caller's list reference rather than a copy, so changes made to that list
        // appear only after the caller notifies this adapter.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONObject obj = items.get(position);
        MoreItemViewHolder viewHolder = (MoreItemViewHolder)holder;
        // optInt gives 0 when "icon" is absent, and setImageResource(0) shows no image, so each
        // entry is expected to carry a drawable resource id.
        int icon = obj.optInt("icon");
        String name = obj.optString("title");
        viewHolder.icon.setImageResource(icon);
        viewHolder.nameText.setText(name);
        // Titles containing 刪除 (delete) get a red text color. Every other title is set back to
        // dark gray here, because a recycled holder may still carry the red from an earlier row.
        if(name.contains("刪除")){
            viewHolder.nameText.setTextColor(Color.parseColor("#ff7b7b"));
        }else{
            viewHolder.nameText.setTextColor(Color.parseColor("#383838"));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.models_photo_list_more_item,parent,false);
        return new MoreItemViewHolder(itemView);
    }

    class MoreItemViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        RelativeLayout layout;
        AlleTextView nameText;
        MoreItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.icon);
            layout = (RelativeLayout)itemView.findViewById(R.id.layout);
            nameText = (AlleTextView)itemView.findViewById(R.id.nameText);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Every row reports the same "dialog" label, so the listener tells rows apart
                    // only by position. RecyclerView gives NO_POSITION (-1) if the row is no
                    // longer bound, and the listener must handle that.
                    listener.onItemAction(position,"dialog");
                }
            });
        }
    }
}
