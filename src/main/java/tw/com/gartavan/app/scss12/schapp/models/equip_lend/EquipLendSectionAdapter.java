/*
 * Builds the sections of the equipment lending main screen: current loans, reservations and loan
 * history. Each section is a colored card with a title giving its total record count and a nested
 * RecyclerView of EquipLendChildAdapter rows. For each section it sets the section's datas_type on
 * every record it shows, so the child rows can pick their styling. When the host is
 * EquipLendListActivity it shows at most 3 records and a more button. That button places the whole
 * section in SchoolApp's user profile slot and opens EquipLendMainMoreActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.core.SchoolApp;

public class EquipLendSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as an Activity, not a plain Context, for the host type check and for starting
     * activities.
     */
    private final Activity activity;
    private final LayoutInflater inflater;
    private ArrayList<JSONObject> items;

    public EquipLendSectionAdapter(Activity activity, ArrayList<JSONObject> items) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Replaces the section list and rebinds every card, which also rebuilds each nested list.
     */
    public void setData(ArrayList<JSONObject> items) {
        this.items = items;

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        EquipLendSectionViewHolder sectionHolder = (EquipLendSectionViewHolder) holder;

        final JSONObject section = this.items.get(i);
        // A new preview list is built on every bind and handed to a new child adapter below.
        ArrayList<JSONObject> list = new ArrayList<>();
        String datasType = section.optString("datas_type");

        JSONArray datas;
        // optJSONArray gives null when "datas" is not an array. An empty array is used instead,
        // so the title code below counts 0 records.
        if (section.has("datas") && section.optJSONArray("datas") != null) {
            datas = section.optJSONArray("datas");
        } else {
            datas = new JSONArray();
        }

        if (datas != null) {
            int lengthNeedShowed = datas.length();
            // On the list screen a section previews at most 3 records, e.g. 7 records
            // show 3 plus "more". Elsewhere every record is shown and "more" is hidden.
            if (activity instanceof EquipLendListActivity) {
                if (lengthNeedShowed > 3) lengthNeedShowed = 3;
                sectionHolder.moreBtn.setVisibility(View.VISIBLE);

            } else {
                sectionHolder.moreBtn.setVisibility(View.GONE);
            }

            // An entry that is not a JSON object throws JSONException and is left out, so the
            // preview can hold fewer rows than lengthNeedShowed.
            for (int d = 0; d < lengthNeedShowed; d++) {
                JSONObject data = null;
                try {
                    data = datas.getJSONObject(d);
                    // The child adapter chooses its colors and time text from this datas_type, so
                    // it must be set before the rows are bound.
                    data.put("datas_type", datasType);
                    list.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The title counts every record in datas, not just the ones shown: 7 current loans read
        // "目前借用7筆" with 3 rows. Any other datas_type leaves the title empty and keeps the card
        // colors from the holder's last bind.
        String title = "";
        if (datasType.equals("lendingDatas")) {
            title = String.format("目前借用%d筆", datas.length());
            sectionHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#c7ead9"));
            sectionHolder.titleText.setTextColor(Color.parseColor("#3c7257"));
            sectionHolder.iconImage.setImageResource(R.drawable.icon_lend_green);
            sectionHolder.moreText.setText("更多");
            sectionHolder.moreText.setTextColor(Color.parseColor("#3c7257"));
            sectionHolder.moreIcon.setImageResource(R.drawable.icon_chevron_right);
            sectionHolder.moreIcon.setColorFilter(Color.parseColor("#3c7257"));
        } else if (datasType.equals("reserveDatas")) {
            title = String.format("預約清單%d筆", datas.length());
            sectionHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#b1dfea"));
            sectionHolder.titleText.setTextColor(Color.parseColor("#264d6f"));
            sectionHolder.iconImage.setImageResource(R.drawable.icon_cal_blue3);
            sectionHolder.moreText.setText("更多");
            sectionHolder.moreText.setTextColor(Color.parseColor("#264d6f"));
            sectionHolder.moreIcon.setImageResource(R.drawable.icon_chevron_right);
            sectionHolder.moreIcon.setColorFilter(Color.parseColor("#264d6f"));
        } else if (datasType.equals("lendedDatas")) {
            title = String.format("歷次借用%d筆", datas.length());
            sectionHolder.cardLayout.setCardBackgroundColor(Color.parseColor("#ced1f0"));
            sectionHolder.titleText.setTextColor(Color.parseColor("#503c69"));
            sectionHolder.iconImage.setImageResource(R.drawable.icon_history_purple);
            // History uses the label "查看" where the other two sections use "更多".
            sectionHolder.moreText.setText("查看");
            sectionHolder.moreText.setTextColor(Color.parseColor("#503c69"));
            sectionHolder.moreIcon.setImageResource(R.drawable.icon_chevron_right);
            sectionHolder.moreIcon.setColorFilter(Color.parseColor("#503c69"));
        }

        sectionHolder.titleText.setText(title);

        // The nested list gets a new layout manager and adapter on every bind, so a recycled card
        // never shows the previous section's rows.
        sectionHolder.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        sectionHolder.recyclerView.setHasFixedSize(true);

        EquipLendChildAdapter adapter = new EquipLendChildAdapter(this.activity, list);
        sectionHolder.recyclerView.setAdapter(adapter);

        sectionHolder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EquipLendMainMoreActivity.class);

                // The whole section, including all records rather than just the preview, goes
                // through the app-wide profile slot and must be set before the next screen starts.
                SchoolApp.getInstance().setUserProfile(section);

                activity.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself.
        View view = this.inflater.inflate(R.layout.models_equip_lend_main_item, parent, false);
        return new EquipLendSectionViewHolder(view);
    }

    /**
     * Holds each section card's header views and the nested list that EquipLendChildAdapter fills.
     */
    class EquipLendSectionViewHolder extends RecyclerView.ViewHolder {


        LinearLayout moreBtn;
        CardView cardLayout;
        TextView moreText;
        TextView titleText;
        ImageView iconImage;
        ImageView moreIcon;
        RecyclerView recyclerView;

        EquipLendSectionViewHolder(@NonNull View view) {
            super(view);

            cardLayout = (CardView) view.findViewById(R.id.layout);
            titleText = (TextView) view.findViewById(R.id.titleText);
            moreText = (TextView) view.findViewById(R.id.moreText);
            moreBtn = (LinearLayout) view.findViewById(R.id.moreBtn);
            iconImage = (ImageView) view.findViewById(com.youth.banner.R.id.icon);
            moreIcon = (ImageView) view.findViewById(R.id.moreIcon);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        }
    }
}
