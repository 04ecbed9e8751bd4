/*
 * Lists inventory orders, showing each one's name, a formatted date range, its account item and a
 * red badge with the number of unsynced offline entries. The hosting Context must also implement
 * OrderItemListener, because taps on a row's sync area are passed to it as a position. The order
 * list is used as passed in, and count, item and id are all read from it on each call. Child views
 * are cached on each row through id-keyed tags so that recycled rows skip lookups.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import app.util.DateTools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.model.LInventoryOrder;
import app.offline.OfflineDataReader;

public class OrderListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final OrderItemListener listener;
    private final List<Object> items = new ArrayList<>();

    private final Context context;


    private final List<LInventoryOrder> orders;

    /**
     * The cast throws ClassCastException if the context does not implement OrderItemListener.
     */
    public OrderListAdapter(Context context, List<LInventoryOrder> orders) {
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        listener = (OrderItemListener) context;
        this.context = context;
    }


    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return orders.get(position).getId();
    }

    /**
     * Each child view is stored on the row under its own resource id. The reuse branch reads them
     * back under the same ids.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView dateText, orderName;
        TextView accitem, count;
        RelativeLayout syncItemView;
        LinearLayout countView;
        ImageView icon;

        if (view == null) {
            view = inflater.inflate(R.layout.models_national_lib_orderitem2, parent, false);

            orderName = (AlleTextView) view.findViewById(R.id.OrderName);
            dateText = (AlleTextView) view.findViewById(R.id.dateRange);
            accitem = (AlleTextView) view.findViewById(R.id.Accitem);
            syncItemView = view.findViewById(R.id.SyncItemView);
            countView = view.findViewById(R.id.countView);
            count = (AlleTextView) view.findViewById(R.id.Count);
            icon = view.findViewById(R.id.countIcon);


            view.setTag(R.id.OrderName, orderName);
            view.setTag(R.id.dateRange, dateText);
            view.setTag(R.id.Accitem, accitem);
            view.setTag(R.id.SyncItemView, syncItemView);
            view.setTag(R.id.countView, countView);
            view.setTag(R.id.Count, count);
            view.setTag(R.id.countIcon, icon);
        } else {
            orderName = (AlleTextView) view.getTag(R.id.OrderName);
            dateText = (AlleTextView) view.getTag(R.id.dateRange);
            count = (AlleTextView) view.getTag(R.id.Count);
            accitem = (AlleTextView) view.getTag(R.id.Accitem);
            syncItemView = (RelativeLayout) view.getTag(R.id.SyncItemView);
            countView = (LinearLayout) view.getTag(R.id.countView);
            icon = (ImageView) view.getTag(R.id.countIcon);
        }

        // Hidden first, because a recycled row may still show the badge from an earlier order.
        countView.setVisibility(View.GONE);

        LInventoryOrder order = orders.get(position);
        // The unsynced count is looked up by the order's check number. The badge appears only when
        // the count is above zero.
        long syncCount = OfflineDataReader.getUnsyncedCount(context, order.getCheckno());
        if (syncCount > 0) {
            countView.setVisibility(View.VISIBLE);
            count.setText(String.valueOf(syncCount));
        }

        orderName.setText(order.getName());

        String start = order.getDates();
        String end = order.getDatee();
        dateText.setText(String.format("%s ~ %s", DateTools.formatWithPattern(start, false, "3"), DateTools.formatWithPattern(end, false, "3"))); //轉換日期格式

        // mutate() gives this icon its own drawable state, so the red tint does not leak to other
        // views sharing the same drawable.
        Drawable drawable = icon.getDrawable();
        drawable.mutate();
        drawable.setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_ATOP);

        accitem.setText(order.getAccitem());

        // The listener is replaced on every bind, so a recycled row reports its current position.
        syncItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });

        return view;
    }
}
