/*
 * Lists question-and-answer pairs taken from JSON objects and reports taps back to the host
 * context through ItemActionListener. setItems swaps in the data and redraws the list. Two flags
 * decide whether each row shows its icon and its action bar with delete, edit and top buttons. A
 * tap on the row body or on a button sends the row position with one of the labels "QA", "del",
 * "edit" or "top".
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

class QaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final Context context;
    private final ItemActionListener listener;
    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private boolean topVisible;
    /**
     * This setter triggers no rebind, so rows already on screen keep their old action-bar state
     * until setItems or another notify call redraws them; call it before setting items.
     */
    public void setTopVisible(boolean topVisible) {
        this.topVisible = topVisible;
    }
    private boolean iconVisible;
    /**
     * Same rule as setTopVisible: only rows bound after the change pick up the new icon
     * visibility.
     */
    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

    public QaListAdapter(final Context context){
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The context must implement ItemActionListener; otherwise this cast throws
        // ClassCastException when the adapter is constructed.
        listener = (ItemActionListener) context;
    }

    public void setItems(ArrayList<JSONObject> para){
        // Stores the caller's list itself, not a copy, then redraws every row. Passing null would
        // make getItemCount throw on its next call.
        items = para;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        QaViewHolder viewHolder = (QaViewHolder)holder;
        JSONObject obj = items.get(position);
        String question = obj.optString("question");
        String answer = obj.optString("answer");
        viewHolder.titleText.setText(question);
        viewHolder.contentText.setText(answer);
        // Both branches set visibility explicitly, because recycled holders would otherwise keep
        // the previous row's state.
        if (iconVisible){
            viewHolder.icon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.icon.setVisibility(View.GONE);
        }
        if(topVisible ){
            String top = obj.optString("top");
            viewHolder.actionLayout.setVisibility(View.VISIBLE);
            // A "top" value of "1" shows the filled yellow star. Any other value, including a
            // missing key (optString gives ""), shows the outline star.
            if(top.equals("1")){
                viewHolder.topBtn.setImageResource(R.drawable.icon_star_yellow);
            }else{
                viewHolder.topBtn.setImageResource(R.drawable.icon_star_outline);
            }
        }else{
            viewHolder.actionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.models_suggest_qa_list_item,parent,false);
        return new QaViewHolder(itemView);
    }

    class QaViewHolder extends RecyclerView.ViewHolder{
        AlleTextView titleText;
        AlleTextView contentText;
        LinearLayout layout;
        ImageView delBtn;
        ImageView editBtn;
        ImageView topBtn;
        ImageView icon;
        LinearLayout actionLayout;
        QaViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout)itemView.findViewById(R.id.layout);
            contentText = (AlleTextView)itemView.findViewById(R.id.contentText);
            titleText = (AlleTextView)itemView.findViewById(R.id.titleText);
            icon = (ImageView)itemView.findViewById(R.id.icon);
            actionLayout = (LinearLayout)itemView.findViewById(R.id.actionLayout);
            delBtn = (ImageView)itemView.findViewById(R.id.delBtn);
            editBtn = (ImageView)itemView.findViewById(R.id.editBtn);
            topBtn = (ImageView)itemView.findViewById(R.id.topBtn);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Taps on the row body report "QA". The position is NO_POSITION (-1) if the
                    // row was just removed, which the listener has to tolerate.
                    listener.onItemAction(position,"QA");
                }
            });

            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    listener.onItemAction(position,"del");
                }
            });

            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    listener.onItemAction(position,"edit");
                }
            });

            topBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    listener.onItemAction(position,"top");
                }
            });
        }
    }
}
