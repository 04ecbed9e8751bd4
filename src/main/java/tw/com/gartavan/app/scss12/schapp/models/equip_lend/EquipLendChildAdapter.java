/*
 * Binds the record rows shown inside one section card of the equipment lending main screen. Each
 * row shows the record's name, a library name looked up in EquipLendCache.objectMap, and a time
 * line whose wording and colors depend on the record's datas_type and lend_status.
 * EquipLendSectionAdapter sets datas_type on each record before building this adapter. Tapping a
 * row copies equip_bas_uuid into uuid, places the record in SchoolApp's user profile slot, and
 * opens EquipLendDetailActivity. The list is kept by reference and has no setter, so a section
 * change needs a new adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.util.DateTools;
import app.core.SchoolApp;

public class EquipLendChildAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Records for this section, each already carrying the datas_type of its section.
     */
    private ArrayList<JSONObject> items;

    public EquipLendChildAdapter(Context context, ArrayList<JSONObject> items) {

        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        EquipLendChildViewHolder mainHolder = (EquipLendChildViewHolder) holder;

        // The record is final so the click listener below can capture it; the listener is replaced
        // on every bind, so it always refers to the record now in this row.
        final JSONObject item = this.items.get(i);
        String type = item.optString("type");
        String name = item.optString("name");
        String equipLibUuid = item.optString("equip_lib_uuid");

        // With no cache entry the empty object makes libName "", which hides the type label below.
        JSONObject equipLib = new JSONObject();
        if (EquipLendCache.objectMap.containsKey(equipLibUuid)) {
            equipLib = EquipLendCache.objectMap.get(equipLibUuid);
        }

        String libName = equipLib.optString("lib_name");

        String lendStatus = item.optString("lend_status");
        String serverReturnTime = item.optString("s_return_time");
        String datasType = item.optString("datas_type");
        String serverLendTime = item.optString("e_lend_time");

        // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
        // switched back on by the next call.
        mainHolder.titleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mainHolder.titleText.getPaint().setAntiAlias(true);

        mainHolder.titleText.setText(name);
        mainHolder.typeText.setText(libName);

        // Group rows show the group badge and never the library name, even when libName is set.
        if (type.equals("group")) {
            mainHolder.groupText.setVisibility(View.VISIBLE);
            mainHolder.typeText.setVisibility(View.GONE);
        } else {
            mainHolder.groupText.setVisibility(View.GONE);
            if (libName.isEmpty()) {
                mainHolder.typeText.setVisibility(View.GONE);
            } else {
                mainHolder.typeText.setVisibility(View.VISIBLE);
            }
        }

        String returnTimeString = DateTools.formatWithPattern(serverReturnTime, true, "8");
        // "0000" replaces the formatted return time with the end-of-term text, e.g. an overdue
        // loan reads "學期末已逾期".
        if (serverReturnTime.equals("0000")) returnTimeString = "學期末";

        // Every branch sets both the background and the time text because holders are recycled. A
        // datas_type outside these three sets neither, so such a row keeps what the holder last
        // showed.
        if (datasType.equals("lendingDatas")) {
            // Status "11" gets a red background and the overdue suffix; any other status shows the
            // plain return time in green.
            if (lendStatus.equals("11")) {
                mainHolder.layout.setBackgroundColor(Color.parseColor("#ffe5e5"));
                mainHolder.timeText.setText(returnTimeString.concat("已逾期"));
                mainHolder.timeText.setTextColor(Color.parseColor("#e02424"));
            } else {
                mainHolder.layout.setBackgroundColor(Color.WHITE);
                mainHolder.timeText.setText(returnTimeString);
                mainHolder.timeText.setTextColor(Color.parseColor("#3c7257"));
            }
        } else if (datasType.equals("reserveDatas")) {
            mainHolder.layout.setBackgroundColor(Color.WHITE);
            String lendTimeString = DateTools.formatWithPattern(serverLendTime, true, "8");

            mainHolder.timeText.setText(lendTimeString);
            mainHolder.timeText.setTextColor(Color.parseColor("#264d6f"));
        } else if (datasType.equals("lendedDatas")) {
            if (lendStatus.equals("11")) {
                mainHolder.layout.setBackgroundColor(Color.parseColor("#ffe5e5"));
                mainHolder.timeText.setText(returnTimeString.concat("已逾期"));
                mainHolder.timeText.setTextColor(Color.parseColor("#e02424"));
            } else {
                // The span covers only the three characters of "已歸還". For "學期末已歸還" indexOf is 3,
                // so characters 3 to 6 are green while the date part keeps the grey text color set
                // below.
                String text = returnTimeString.concat("已歸還");
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#45a776")),
                        text.indexOf("已歸還"),
                        text.indexOf("已歸還") + 3,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                mainHolder.layout.setBackgroundColor(Color.WHITE);
                mainHolder.timeText.setText(spannableString);
                mainHolder.timeText.setTextColor(Color.parseColor("#838383"));
            }
        }

        // The last row hides its divider, so the card does not end with a line.
        if (i == (this.getItemCount() - 1)) {
            mainHolder.divider.setVisibility(View.GONE);
        } else {
            mainHolder.divider.setVisibility(View.VISIBLE);
        }

        mainHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // put with the value from opt gives the detail screen a uuid key. If
                // equip_bas_uuid is missing, opt returns null and put removes uuid. The record in
                // the list is changed in place.
                try {
                    item.put("uuid", item.opt("equip_bas_uuid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The record reaches the next screen through the app-wide profile slot, so it must
                // be set before the activity starts.
                SchoolApp.getInstance().setUserProfile(item);

                context.startActivity(new Intent(context, EquipLendDetailActivity.class));
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = this.inflater.inflate(R.layout.models_equip_lend_main_child_item, parent, false);
        return new EquipLendChildViewHolder(view);
    }

    /**
     * Looks up the row's views once per holder so each bind reuses them.
     */
    class EquipLendChildViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        CardView groupText;
        TextView titleText;
        TextView typeText;
        TextView timeText;
        TextView divider;

        EquipLendChildViewHolder(@NonNull View view) {
            super(view);

            layout = (LinearLayout) view.findViewById(R.id.layout);
            groupText = (CardView) view.findViewById(R.id.groupText);
            titleText = (TextView) view.findViewById(R.id.titleText);
            typeText = (TextView) view.findViewById(R.id.typeText);
            timeText = (TextView) view.findViewById(R.id.timeText);
            divider = (TextView) view.findViewById(R.id.divider);
        }
    }
}
