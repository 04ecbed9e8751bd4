/*
 * Shows a vertical list of photo groups, each bound from one JSON object holding a date, a class
 * name and a photo array. Every row owns a three-column PhotoAdapter grid. On each bind the
 * group's photos are capped or not, depending on showMore, and handed to that grid with the
 * current select and view modes. The mode setters only store values, so changes show only after
 * the next bind, for example after setItems.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.DividerItemDecoration;
import app.util.DateTools;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private List<JSONObject> items = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * When true, each grid is capped at nine cells. It is read only during binding.
     */
    private boolean showMore = true;
    private boolean selectMode = false;
    private String viewMode = "1";

    public GroupAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setSelectMode(boolean mode) {
        selectMode = mode;
    }

    public void setShowMore(boolean show) {
        showMore = show;
    }

    public void setItems(List<JSONObject> newItems) {
        // The list is kept by reference, and binding writes a "count" key into the photo objects
        // inside it, so the caller's JSON is changed in place.
        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setViewMode(String mode) {
        viewMode = mode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        JSONObject item = items.get(pos);
        String albumDate = item.optString("date");
        String dateStr = DateTools.formatWithPattern(albumDate, false, "71");
        // The part after the first underscore is the school year: a date "abc_112" with classname
        // "A" gives "A(112學年度)". A date without an underscore clears the text, so a recycled row
        // keeps no old label.
        String[] dataArr = albumDate.split("_");
        if (dataArr.length > 1) {
            try {
                String classDate = dataArr[1];
                String clsTxt = String.format("%s(%s學年度)", item.optString("classname"), classDate);
                viewHolder.classText.setText(clsTxt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            viewHolder.classText.setText("");
        }

        JSONArray photos;
        // A group without an "array" key gets an empty grid rather than a null.
        if (item.has("array"))
            photos = item.optJSONArray("array");
        else
            photos = new JSONArray();
        viewHolder.dateText.setText(dateStr);
        int len = photos.length();
        List<JSONObject> tmp = new ArrayList<>();
        // with showMore only nine photos are shown; the ninth carries the number of hidden ones
        for (int i = 0; i < len; i++) {
            JSONObject photo = photos.optJSONObject(i);
            if (photo == null) photo = new JSONObject();
            // With 12 photos and showMore, indices 0..7 are added unchanged, index 8 gets count
            // 12-9=3 and the loop stops at nine cells. With exactly 9 photos the count is 0, which
            // PhotoAdapter shows as no badge.
            if (showMore && i >= 8) {
                try {
                    photo.put("count", len - 9);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (i == 8) {
                photo.remove("count");
            }
            tmp.add(photo);
            if (!showMore || i < 8) continue;
            break;
        }
        // The grid binds on its next layout pass, so the modes set after setItems still apply to
        // these cells.
        viewHolder.photoAdapter.setItems(tmp);
        viewHolder.photoAdapter.setSelectMode(selectMode);
        viewHolder.photoAdapter.setViewMode(viewMode);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.models_photo_list_item, parent, false);
        return new GroupViewHolder(view);
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        PhotoAdapter photoAdapter;
        AlleTextView dateText, classText;

        GroupViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
            classText = itemView.findViewById(R.id.clsText);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            // Decoration, layout manager and adapter are created once per row and reused when the
            // row is recycled.
            recyclerView.addItemDecoration(new DividerItemDecoration(context));
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false; // 禁止 grid 內部滾動
                }
            });
            // PhotoAdapter casts the context to PhotoActionListener, so the context given here
            // must implement it.
            photoAdapter = new PhotoAdapter(context);
            recyclerView.setAdapter(photoAdapter);
        }
    }
}
