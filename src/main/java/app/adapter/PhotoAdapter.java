/*
 * Binds one grid of photo or album cells from JSON objects, with each cell's layout chosen by a
 * string view mode. Thumbnails load through Glide from the app's target URL base joined with the
 * item's thumbnail path. Taps on a cell's views become action strings passed with the item to the
 * context, which is cast to PhotoActionListener. Some taps also change the item in place. The mode
 * and select setters do not notify, so they take effect on the next bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.photomgt.PhotoListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Simple class name used as log tag: "app.adapter.PhotoAdapter" gives "PhotoAdapter".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final PhotoActionListener listener;
    private final LayoutInflater inflater;
    private final Context context;
    private final AccountData accountData;
    private List<JSONObject> items = new ArrayList<>();
    private String viewMode = "1";
    private boolean selectMode = false;

    public PhotoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Throws ClassCastException here if the context does not implement PhotoActionListener.
        this.listener = (PhotoActionListener) context;
        // The account is read once here, so a later account change is not seen by an adapter that
        // already exists.
        accountData = AccountRepository.getInstance(context).getAccount();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelectMode(boolean mode) {
        selectMode = mode;
    }

    public void setItems(List<JSONObject> newItems) {
        // Kept by reference: the mode 3 and 4 "selected" flags and the addTag "index" are written
        // into these objects.
        items = newItems;
        notifyDataSetChanged();
    }

    public void setViewMode(String mode) {
        viewMode = mode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        JSONObject item = items.get(pos);
        // Only the values "1" to "5" bind anything. Any other value leaves the image and texts as
        // they were, and only the delete button is set.
        switch (viewMode) {
            case "1":
                String filePath = item.optString("thumbnail_file_path");
                filePath = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);
                Glide.with(context).load(filePath).into(viewHolder.image);
                // The badge appears only on the ninth cell, the one GroupAdapter gives the
                // hidden-photo count. A missing count reads as 0 and hides the badge.
                int count = item.optInt("count");
                if (pos == 8 && count > 0) {
                    viewHolder.countText.setText(String.format("+%d", count));
                    viewHolder.countLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.countLayout.setVisibility(View.GONE);
                }
                // tag_cls is a comma list. A tag shorter than 7 characters throws inside substring
                // and is printed and skipped, so one bad tag does not stop the others. Any tag
                // whose id is among the current user's cached courses marks the photo as a class
                // photo.
                String classIds = item.optString("tag_cls");
                boolean isClassPhoto = false;
                if (!classIds.equals("")) {

                    String[] classids = classIds.split(",");
                    for(String classid:classids){
                        try{
                            // the class id sits at characters 4..7 of each tag
                            String comClassid = classid.substring(4,7);
                            AppLog.log(logTag,"classid = "+comClassid);
                            try{
                                if(CourseCache.getInstance(context).containsId(accountData.getUserid(), comClassid)){
                                    isClassPhoto = true;
                                }
                            }catch (Exception e){e.printStackTrace();}
                        }catch (Exception e){e.printStackTrace();}
                    }
                }
                // Any one of the three conditions shows the person tag. Its icon is yellow when
                // tag_person is non-empty and white otherwise.
                if(PhotoListActivity.authCode.equals("4")||accountData.getIdentity().equals(item.optString("uploader"))||isClassPhoto) {
                    viewHolder.personTag.setVisibility(View.VISIBLE);
                    String tagPersons = item.optString("tag_person");
                    if (tagPersons.length() > 0)
                        viewHolder.personTag.setImageResource(R.drawable.icon_account_yellow);
                    else
                        viewHolder.personTag.setImageResource(R.drawable.icon_account_white2);
                }else{
                    viewHolder.personTag.setVisibility(View.GONE);
                }
                break;
            // Album cell: the count layout shows the title and photo count with its number text
            // hidden. Tapping it reports album_more.
            case "2":
                filePath = item.optString("thumbnail_file_path");
                filePath = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);
                Glide.with(context).load(filePath).into(viewHolder.image);
                viewHolder.countLayout.setVisibility(View.VISIBLE);
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.tagText.setVisibility(View.VISIBLE);
                viewHolder.albumCountText.setVisibility(View.VISIBLE);
                String title = item.optString("title");
                String photoCount = String.format("照片%d", item.optInt("count"));
                viewHolder.tagText.setText(title);
                viewHolder.albumCountText.setText(photoCount);
                break;
            // Same as mode 2 plus a checkbox that mirrors the item's selected flag, which a tap on
            // the count layout toggles.
            case "3":
                filePath = item.optString("thumbnail_file_path");
                filePath = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);
                Glide.with(context).load(filePath).into(viewHolder.image);
                viewHolder.countLayout.setVisibility(View.VISIBLE);
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.tagText.setVisibility(View.VISIBLE);
                viewHolder.albumCountText.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                title = item.optString("title");
                photoCount = String.format("照片%d", item.optInt("count"));
                viewHolder.tagText.setText(title);
                viewHolder.albumCountText.setText(photoCount);
                viewHolder.checkBox.setChecked(item.optBoolean("selected"));
                break;
            // Checkbox only, with no title or count text. A tap reports selection by item id
            // rather than by position.
            case "4":
                filePath = item.optString("thumbnail_file_path");
                filePath = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);
                Glide.with(context).load(filePath).into(viewHolder.image);
                viewHolder.countLayout.setVisibility(View.VISIBLE);
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.tagText.setVisibility(View.GONE);
                viewHolder.albumCountText.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(item.optBoolean("selected"));
                break;
            // Same as mode 2 plus the add-picture icon. A tap on the count layout reports
            // album_upload.
            case "5":
                filePath = item.optString("thumbnail_file_path");
                filePath = SchoolApp.getInstance().getTargetUrlBase().concat(filePath);
                Glide.with(context).load(filePath).into(viewHolder.image);
                viewHolder.countLayout.setVisibility(View.VISIBLE);
                viewHolder.countText.setVisibility(View.GONE);
                viewHolder.tagText.setVisibility(View.VISIBLE);
                viewHolder.albumCountText.setVisibility(View.VISIBLE);
                viewHolder.addPic.setVisibility(View.VISIBLE);
                title = item.optString("title");
                photoCount = String.format("照片%d", item.optInt("count"));
                viewHolder.tagText.setText(title);
                viewHolder.albumCountText.setText(photoCount);
                break;
            default:
                break;
        }
        // The delete click also checks selectMode, so the button does nothing if the mode is
        // turned off before the next bind.
        if (selectMode)
            viewHolder.delBtn.setVisibility(View.VISIBLE);
        else
            viewHolder.delBtn.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = inflater.inflate(R.layout.models_photo_list_item_item, parent, false);
        return new PhotoViewHolder(view);
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout countLayout;
        ImageView image, delBtn, personTag,addPic;
        AlleTextView countText, tagText, albumCountText;
        CheckBox checkBox;

        PhotoViewHolder(View itemView) {
            super(itemView);
            countLayout = itemView.findViewById(R.id.countLayout);
            image = itemView.findViewById(R.id.image);
            countText = itemView.findViewById(R.id.countText);
            tagText = itemView.findViewById(R.id.tagText);
            albumCountText = itemView.findViewById(R.id.albumCountText);
            checkBox = itemView.findViewById(R.id.checkBox);
            delBtn = itemView.findViewById(R.id.delBtn);
            personTag = itemView.findViewById(R.id.personTag);
            addPic = itemView.findViewById(R.id.addPic);
            // Listeners are set once per holder and read the position, items and modes at tap
            // time, so they follow rebinding and mode changes.
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // getAdapterPosition is negative while the holder is detached or its data is
                    // pending an update, so the tap is dropped rather than indexing the list.
                    if (pos < 0) return;
                    if (selectMode) {
                        JSONObject item = items.get(getAdapterPosition());
                        listener.onItemAction("delete", item); // 呼叫 Activity 上的方法
                    }
                }
            });
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that SchoolApp reports as rapid are dropped before anything else is
                    // done.
                    if(SchoolApp.getInstance().isRapidClick())return;
                    int pos = getAdapterPosition();
                    if (pos < 0) return;
                    JSONObject item = items.get(getAdapterPosition());
                    listener.onItemAction("detail", item);
                }
            });
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos < 0) return false;
                    JSONObject item = items.get(getAdapterPosition());
                    // Returning true consumes the long press, so the short-tap detail action is
                    // not also fired.
                    listener.onItemAction("download", item);
                    return true;
                }
            });
            countLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(SchoolApp.getInstance().isRapidClick())return;
                    int pos = getAdapterPosition();
                    if (pos < 0) return;
                    // In mode 1 only the ninth cell, the one that can carry the "+n" badge,
                    // reports "more". Taps on other cells are ignored.
                    if (viewMode.equals("1")) {
                        if (getAdapterPosition() == 8) {
                            JSONObject item = items.get(getAdapterPosition());
                            listener.onItemAction("more", item); // 呼叫 Activity 上的方法
                        }
                    } else if (viewMode.equals("2")) {
                        JSONObject item = items.get(getAdapterPosition());
                        listener.onItemAction("album_more", item); // 呼叫 Activity 上的方法
                    } else if (viewMode.equals("3")) {
                        JSONObject item = items.get(getAdapterPosition());
                        try {
                            // Flips the flag on the shared item, rebinds the row so the checkbox
                            // updates, then reports the position.
                            item.put("selected", !item.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                        listener.onSelectionChanged(getAdapterPosition());

                    } else if (viewMode.equals("4")) {
                        JSONObject item = items.get(getAdapterPosition());
                        try {
                            item.put("selected", !item.optBoolean("selected"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyItemChanged(getAdapterPosition());
                        // optInt yields 0 when the item has no id.
                        listener.onSelectionChanged(item.optInt("id"));
                    }
                    else if (viewMode.equals("5")) {
                        JSONObject item = items.get(getAdapterPosition());
                        listener.onItemAction("album_upload", item);
                    }
                }
            });
            personTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(SchoolApp.getInstance().isRapidClick())return;
                    int pos = getAdapterPosition();
                    if (pos < 0) return;
                    JSONObject item = items.get(getAdapterPosition());
                    try {
                        // The position travels inside the item to the receiver. If the put fails,
                        // addTag is still sent without it.
                        item.put("index", getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onItemAction("addTag", item); // 呼叫 Activity 上的方法
                }
            });
        }
    }

}
