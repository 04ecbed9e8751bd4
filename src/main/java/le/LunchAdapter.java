/*
 * Displays lunch menu entries, parsed from a JSON array, as ListView rows. Each row shows the dish
 * texts, nutrition values with their units, up to two thumbnails with a "+n" count, and action
 * buttons. Parsed items live in itemMap, keyed by id. setFilter builds the sorted, filtered items
 * list that the ListView reads. Row clicks copy the chosen item's clpfid, id, date and picture
 * name into selection fields. The hosting activity reads these through the getters after
 * onTaskAction, and deletePhoto reads them for its request body. The photo dialog's nested
 * PhotoAdapter edits that item's photo lists in place and closes the dialog once none are left.
 */
package le;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.LunchApi;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;
import lunch.LunchAdapterListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.lunchmgt.LunchmgtActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LunchAdapter extends BaseAdapter {
    private final AccountRepository accountRepository;
    private final LunchmgtActivity activity;
    private final LayoutInflater inflater;
    /**
     * Filtered, sorted view of itemMap that getCount, getItem and getView read. setFilter either
     * replaces it or clears it and refills it.
     */
    private List<LunchItem> items = new ArrayList<>();
    /**
     * Source of truth for all parsed items, keyed by the JSON "id" (0 when absent). A later entry
     * with the same id replaces the earlier one. PhotoAdapter looks items up here by that id.
     */
    private final Map<Integer, LunchItem> itemMap;
    private final int maxPhotos = 10;
    /**
     * Selection fields stay at these initial values until applySelection runs for some row. Until
     * then the getters and deletePhoto return or send these defaults.
     */
    private int selectedId = 0;
    private int selectedClpfid = 0;
    private String selectedPic = null;
    private String selectedDate = null;
    /**
     * Kept so that loadItems can reapply the current filter after adding new entries.
     */
    private String filterName = null;
    /**
     * Holds the most recently shown photo dialog, so DeleteConfirmListener can dismiss it after
     * the last photo is removed.
     */
    private AlertDialog dialog;
    private final LunchAdapterListener callback;
    private final Context context;
    private AccountData userInfo;
    /**
     * Module auth value for the current program. The click handlers compare it against "3" and "4"
     * to allow or refuse actions.
     */
    private String progName;

    /**
     * Caches the view lookups for one inflated row. It is stored as the row view's tag, so
     * recycled rows skip findViewById.
     */
    private class ViewHolder {
        LinearLayout contentLayout;
        LinearLayout photoLayout;
        LinearLayout takePhotoLayout;
        LinearLayout selectPhotoLayout;
        LinearLayout sendNotiButton;
        LinearLayout editButton;
        ImageView photo1;
        ImageView photo2;
        FlexboxLayout uploadLayout;
        AlleTextView orderName;
        AlleTextView orderDate;
        AlleTextView morePhoto;
        AlleTextView mainText;
        AlleTextView soupText;
        AlleTextView dish1Text;
        AlleTextView dish2Text;
        AlleTextView dish3Text;
        AlleTextView dish4Text;
        AlleTextView dish5Text;
        AlleTextView fruitText;
        AlleTextView itemAText;
        AlleTextView itemBText;
        AlleTextView itemCText;
        AlleTextView itemDText;
        AlleTextView itemEText;
        AlleTextView itemFText;
        AlleTextView itemGText;
        AlleTextView itemHText;
        AlleTextView itemIText;
        AlleTextView itemJText;
        AlleTextView memoText;
        AlleTextView webButton;
        LinearLayout main2Layout;
        AlleTextView main2Text;
        LinearLayout fruit2Layout;
        AlleTextView fruit2Text;
    }

    /**
     * 食育資訊物件
     */
    public class LunchItem {
        int id;
        int clpfid;

        String name;
        String date;
        String lvDate;
        String picName;

        String weekday;

        String mainDish;             //主食
        String main2Dish;
        String dish1;
        String dish2;
        String dish3;
        String dish4;
        String dish5;
        String soup;                 //湯品
        String fruit;                //水果
        String fruit2;

        String memo;                 //備註

        String itemA;
        String itemB;
        String itemC;
        String itemD;
        String itemE;
        String itemF;
        String itemG;
        String itemH;
        String itemI;
        String itemJ;

        boolean span;

        ArrayList<String> photos;
        ArrayList<String> photoUuids;

        JSONObject json;

        /**
         * Every plain string field falls back to "" when its key is missing, so stripWhitespace in
         * getView never receives null. Main2 and Fruit2 use optString, which also gives "" when
         * the key is absent.
         */
        LunchItem(JSONObject json) throws JSONException {
            this.id = json.has("id") ? json.getInt("id") : 0;
            this.clpfid = json.has("clpfid") ? json.getInt("clpfid") : 0;

            this.lvDate = json.has("c_lvdate") ? json.getString("c_lvdate") : "";
            this.name = json.has("Name") ? json.getString("Name") : "";
            this.picName = json.has("c_lvpic") ? json.getString("c_lvpic") : "";

            this.date = json.has("Date") ? json.getString("Date") : "";
            // The weekday comes from the c_lvdate value, not from Date, even though getView prints
            // it next to Date.
            this.weekday = DateTools.wrapWeekday(this.lvDate, "星期", "");

            this.mainDish = json.has("Main") ? json.getString("Main") : "";
            this.main2Dish = json.optString("Main2");

            this.dish1 = json.has("Dish1") ? json.getString("Dish1") : "";
            this.dish2 = json.has("Dish2") ? json.getString("Dish2") : "";
            this.dish3 = json.has("Dish3") ? json.getString("Dish3") : "";
            this.dish4 = json.has("Dish4") ? json.getString("Dish4") : "";
            this.dish5 = json.has("Dish5") ? json.getString("Dish5") : "";

            this.soup = json.has("Soup") ? json.getString("Soup") : "";
            this.fruit = json.has("Fruit") ? json.getString("Fruit") : "";
            this.fruit2 = json.optString("Fruit2");
            this.memo = json.has("c_lvmomo") ? json.getString("c_lvmomo") : "";

            this.itemA = json.has("c_lvitema") ? json.getString("c_lvitema") : "";
            this.itemB = json.has("c_lvitemb") ? json.getString("c_lvitemb") : "";
            this.itemC = json.has("c_lvitemc") ? json.getString("c_lvitemc") : "";
            this.itemD = json.has("c_lvitemd") ? json.getString("c_lvitemd") : "";
            this.itemE = json.has("c_lviteme") ? json.getString("c_lviteme") : "";
            this.itemF = json.has("c_lvitemf") ? json.getString("c_lvitemf") : "";
            this.itemG = json.has("c_lvitemg") ? json.getString("c_lvitemg") : "";
            this.itemH = json.has("c_lvitemh") ? json.getString("c_lvitemh") : "";
            this.itemI = json.has("c_lvitemi") ? json.getString("c_lvitemi") : "";
            this.itemJ = json.has("c_lvitemj") ? json.getString("c_lvitemj") : "";

            // span is true only when the key exists and its value reads as boolean true.
            this.span = json.has("span") && json.getBoolean("span");

            this.photos = new ArrayList<>();
            this.photoUuids = new ArrayList<>();
            // Each pic_list entry must have both "photo" and "uuid", or getString throws and
            // loadItems drops the whole item. The two lists stay parallel: index i in photos
            // belongs with index i in photoUuids.
            JSONArray picList = json.has("pic_list") ? json.getJSONArray("pic_list") : new JSONArray();
            for (int i = 0; i < picList.length(); i++) {
                JSONObject pic = picList.getJSONObject(i);
                this.photos.add(pic.getString("photo"));
                this.photoUuids.add(pic.getString("uuid"));
            }

            // The raw object is kept so the edit button can hand it to the listener unchanged.
            this.json = json;
        }
    }

    /**
     * Removes every whitespace character, interior ones included. For example, "白 飯\n" becomes
     * "白飯". A null argument would throw, which is why LunchItem defaults its fields to "".
     */
    private String stripWhitespace(String _str){
        return _str.replaceAll("\\s", "").replaceAll("\\n", "");
    }

    /**
     * The context must be a LunchmgtActivity that also implements LunchAdapterListener, or the casts
     * throw. If the lookups in the try block fail, userInfo and progName stay null.
     */
    public LunchAdapter(Context context, JSONArray jsonObjects) {
        // The context is used three ways: as the activity, as the listener, and for inflating and
        // Glide. All three must be the same object.
        this.context = context;
        this.activity = (LunchmgtActivity) context;
        this.itemMap = new HashMap<>();
        this.inflater = LayoutInflater.from(context);
        this.accountRepository = AccountRepository.getInstance(context);
        this.callback = (LunchAdapterListener)context;
        try {
            this.userInfo = AccountRepository.getInstance(context).getAccount();

            // The intent extra "prog_name_en" selects which module's auth value ModuleAuthStore
            // returns into progName.
            String prog_name_en = this.activity.getIntent().getStringExtra("prog_name_en");
            this.progName = ModuleAuthStore.getInstance(context).getAuth(prog_name_en);
        }catch (Exception e){
            e.printStackTrace();
        }

        // loadItems fills itemMap and then calls setFilter(null), so items is built and sorted
        // before the ListView first asks for rows.
        loadItems(jsonObjects);
    }
    /**
     * Copies the identifying fields of the touched item. Callers run it before the activity
     * callback or before opening the photo dialog. This lets later getter reads and deletePhoto
     * refer to that item and not to a previously touched one.
     */
    private void applySelection(LunchItem item) {
        this.selectedClpfid = item.clpfid;
        this.selectedId = item.id;
        this.selectedDate = item.lvDate;
        this.selectedPic = item.picName;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is only the position, not LunchItem.id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with attachToRoot false lets the layout params from the XML apply
            // without adding the view to the list twice.
            convertView = inflater.inflate(R.layout.models_lunchmgt_list_item, parent, false);

            holder.orderName = convertView.findViewById(R.id.orderName);
            holder.orderDate = convertView.findViewById(R.id.orderDate);
            holder.memoText = convertView.findViewById(R.id.memoText);

            holder.mainText = convertView.findViewById(R.id.mainText);
            holder.soupText = convertView.findViewById(R.id.soupText);

            holder.dish1Text = convertView.findViewById(R.id.dish1Text);
            holder.dish2Text = convertView.findViewById(R.id.dish2Text);
            holder.dish3Text = convertView.findViewById(R.id.dish3Text);
            holder.dish4Text = convertView.findViewById(R.id.dish4Text);
            holder.dish5Text = convertView.findViewById(R.id.dish5Text);
            holder.fruitText = convertView.findViewById(R.id.fruitText);

            holder.itemAText = convertView.findViewById(R.id.itemAText);
            holder.itemBText = convertView.findViewById(R.id.itemBText);
            holder.itemCText = convertView.findViewById(R.id.itemCText);
            holder.itemDText = convertView.findViewById(R.id.itemDText);
            holder.itemEText = convertView.findViewById(R.id.itemEText);
            holder.itemFText = convertView.findViewById(R.id.itemFText);
            holder.itemGText = convertView.findViewById(R.id.itemGText);
            holder.itemHText = convertView.findViewById(R.id.itemHText);
            holder.itemIText = convertView.findViewById(R.id.itemIText);
            holder.itemJText = convertView.findViewById(R.id.itemJText);

            holder.memoText = convertView.findViewById(R.id.memoText);

            holder.morePhoto = convertView.findViewById(R.id.morePhoto);
            holder.contentLayout = convertView.findViewById(R.id.content_layout);
            holder.photoLayout = convertView.findViewById(R.id.photo_layout);
            holder.takePhotoLayout = convertView.findViewById(R.id.take_photo);
            holder.selectPhotoLayout = convertView.findViewById(R.id.select_photo);
            holder.sendNotiButton = convertView.findViewById(R.id.send_noti);
            holder.photo1 = convertView.findViewById(R.id.photo1);
            holder.photo2 = convertView.findViewById(R.id.photo2);
            holder.uploadLayout = convertView.findViewById(R.id.uploadLayout);
            holder.editButton = convertView.findViewById(R.id.editBtn);
            holder.webButton = convertView.findViewById(R.id.webBtn);

            holder.main2Layout = convertView.findViewById(R.id.main2Layout);
            holder.main2Text = convertView.findViewById(R.id.main2Text);
            holder.fruit2Layout = convertView.findViewById(R.id.fruit2Layout);
            holder.fruit2Text = convertView.findViewById(R.id.fruit2Text);

            convertView.setTag(holder);

            // Push-button visibility depends only on the app package, not on the item. It is
            // therefore set once, when the row view is first created.
            if(context.getPackageName().equals("tw.com.ischool.ntpc")){
                holder.sendNotiButton.setVisibility(View.VISIBLE);
            } else {
                holder.sendNotiButton.setVisibility(View.GONE);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LunchItem item = (LunchItem) getItem(position);
        holder.photoLayout.setOrientation(LinearLayout.HORIZONTAL);

        //照片
        if (item.photos.size() == 1) { //只有一張照片
            Glide
                    .with(context)
                    .load(item.photos.get(0))
                    .into(holder.photo1);
            holder.photo1.setVisibility(View.VISIBLE);
            holder.photo2.setVisibility(View.GONE);
            holder.morePhoto.setVisibility(View.GONE);
        } else if (item.photos.size() > 1) { //有兩張以上的照片
            Glide
                    .with(context)
                    .load(item.photos.get(0))
                    .into(holder.photo1);
            Glide
                    .with(context)
                    .load(item.photos.get(1))
                    .into(holder.photo2);
            holder.photo1.setVisibility(View.VISIBLE);
            holder.photo2.setVisibility(View.VISIBLE);

            if (item.photos.size() > 2) {
                String more = "+" + (item.photos.size() - 2);
                holder.morePhoto.setText(more);
                holder.morePhoto.setVisibility(View.VISIBLE);
            } else {
                holder.morePhoto.setVisibility(View.GONE);
            }
        } else { //沒有照片
            holder.photo1.setVisibility(View.GONE);
            holder.photo2.setVisibility(View.GONE);
            holder.morePhoto.setVisibility(View.GONE);
        }

        holder.orderName.setText(item.name);
        // Row date text is Date, a space, then the weekday derived from c_lvdate.
        holder.orderDate.setText(String.format("%s %s", item.date, item.weekday));
        holder.mainText.setText(stripWhitespace(item.mainDish));
        holder.soupText.setText(stripWhitespace(item.soup));
        holder.fruitText.setText(stripWhitespace(item.fruit));
        holder.dish1Text.setText(stripWhitespace(item.dish1));
        holder.dish2Text.setText(stripWhitespace(item.dish2));
        holder.dish3Text.setText(stripWhitespace(item.dish3));
        holder.dish4Text.setText(stripWhitespace(item.dish4));
        holder.dish5Text.setText(stripWhitespace(item.dish5));

        // The second main dish row appears only when something is left after removing whitespace.
        // A whitespace-only value counts as empty and hides the row.
        if(stripWhitespace(item.main2Dish).length() > 0){
            holder.main2Layout.setVisibility(View.VISIBLE);
            holder.main2Text.setText(stripWhitespace(item.main2Dish));
        } else {
            holder.main2Layout.setVisibility(View.GONE);
        }

        if(stripWhitespace(item.fruit2).length() > 0){
            holder.fruit2Layout.setVisibility(View.VISIBLE);
            holder.fruit2Text.setText(stripWhitespace(item.fruit2));
        } else {
            holder.fruit2Layout.setVisibility(View.GONE);
        }

        // The memo line gets its prefix only when shown. An empty stripped memo hides the view
        // instead of showing just the prefix.
        String memoStr = stripWhitespace(item.memo);
        String memoText = String.format("備註：%s", memoStr);
        if (memoStr.length() > 0) {
            holder.memoText.setText(memoText);
            holder.memoText.setVisibility(View.VISIBLE);
        } else {
            holder.memoText.setVisibility(View.GONE);
        }

        // Units are appended even when the value is empty, so a missing value shows as just the
        // unit, for example " 公克".
        holder.itemAText.setText(stripWhitespace(item.itemA) + " 公克");
        holder.itemBText.setText(stripWhitespace(item.itemB) + " 公克");
        holder.itemCText.setText(stripWhitespace(item.itemC) + " 公克");
        holder.itemDText.setText(stripWhitespace(item.itemD) + " 大卡");
        holder.itemEText.setText(stripWhitespace(item.itemE) + " 份");
        holder.itemFText.setText(stripWhitespace(item.itemF) + " 份");
        holder.itemGText.setText(stripWhitespace(item.itemG) + " 份");
        holder.itemHText.setText(stripWhitespace(item.itemH) + " 份");
        holder.itemIText.setText(stripWhitespace(item.itemI) + " 份");
        holder.itemJText.setText(stripWhitespace(item.itemJ) + " 份");

        // Tapping the photo area selects the item first, so a delete in the dialog sends this
        // item's clpfid, date and picture name. PhotoAdapter receives the item's own lists, so
        // removals change the item directly.
        holder.photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelection(item);
                View view = inflater.inflate(R.layout.models_lunchmgt_photo_show, null);
                ListView list = view.findViewById(R.id.photo_listview);
                PhotoAdapter adapter = new PhotoAdapter(item.id, item.photos, item.photoUuids);
                list.setAdapter(adapter);

                // AlertDialog.setView needs a view without a parent, so the ListView is detached
                // from the layout it was inflated into.
                ViewParent listParent;
                if((listParent = list.getParent()) != null){
                    ((ViewGroup)listParent).removeView(list);
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setView(list);
                dialogBuilder.setTitle(item.name + " " + item.date + context.getString(R.string.lunchmgt_lunch_pic));
                // Pressing the button also dismisses the dialog, so onDismiss runs too and the
                // main list refreshes again.
                dialogBuilder.setPositiveButton(R.string.lunchmgt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //更新照片
                        notifyDataSetChanged();
                    }
                });

                // Any dismissal, including the one triggered after the last photo is deleted,
                // refreshes the main list so the thumbnails match the edited photo lists.
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    /**
                     * This method will be invoked when the dialog is dismissed.
                     *
                     * @param dialog The dialog that was dismissed will be passed into the method.
                     */
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //更新照片
                        notifyDataSetChanged();
                    }
                });

                // Stored in the field rather than a local, so DeleteConfirmListener can close this
                // dialog.
                dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        holder.takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Only auth values "3" or "4" pass. The selection is recorded before the callback,
                // so the activity can read the getters when handling "takePhoto".
                if(progName.equals("3") || progName.equals("4")){
                    applySelection(item);
                    callback.onTaskAction("", "takePhoto");
                } else {
                    Toast.makeText(context, "本功能開放對象：午餐管理之管理權、編輯權，謝謝", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.selectPhotoLayout.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Same permission check and selection order as take-photo, but the callback action
                // is "selectPhoto".
                if(progName.equals("3") || progName.equals("4")){
                    applySelection(item);
                    callback.onTaskAction("", "selectPhoto");
                } else {
                    Toast.makeText(context, "本功能開放對象：午餐管理之管理權、編輯權，謝謝", Toast.LENGTH_SHORT).show();
                }

            }
        });

        holder.sendNotiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Push requires auth "4" exactly. The user must confirm in a non-cancelable dialog
                // before sendNotice runs.
                if (progName.equals("4")) {
                    new AlertDialog.Builder(context).setTitle(R.string.notice).setMessage("確定發送推播?").setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendNotice();
                        }
                    }).setNeutralButton("取消", null).show();
                } else {
                    Toast.makeText(context, "本功能開放對象：午餐管理之管理權，謝謝", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit does not call applySelection. The activity gets the item's raw JSON as the
                // first callback argument instead.
                if (progName.equals("3") || progName.equals("4")) {
                    callback.onTaskAction(item.json, "editBtn");
                } else {
                    Toast.makeText(context, "本功能開放對象：午餐管理之管理權、編輯權，謝謝", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Upload controls (take and select photo) are shown only when the account role is "sch".
        if(this.userInfo.getRole().equals("sch")){
            holder.uploadLayout.setVisibility(View.VISIBLE);
        } else {
            holder.uploadLayout.setVisibility(View.GONE);
        }

        holder.webButton.setMovementMethod(LinkMovementMethod.getInstance());
        holder.webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an external search URL from the account's school number and the item's
                // c_lvdate, formatted through DateTools with pattern "7". One specific school
                // number is replaced by a different fixed value. The URL is then opened with
                // ACTION_VIEW.
                String schno = userInfo.getSchno();
                String url = String.format("https://fatraceschool.k12ea.gov.tw/frontend/search.html?school=%s&period=%s" , "191302".equals(schno) ? "64742559" : schno, DateTools.formatWithPattern(item.lvDate, false, "7"));
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Lists the photos of one LunchItem in the dialog. index is that item's id and serves as the
     * key into itemMap.
     */
    class PhotoAdapter extends BaseAdapter {
        ArrayList<String> photoPaths, photoUuids;
        private final int index;

        /**
         * The lists are stored by reference, not copied. When called from getView they are the
         * item's own photos and photoUuids.
         */
        PhotoAdapter(int index, ArrayList<String> photoPaths, ArrayList<String> photoUuids) {
            this.index = index;
            this.photoPaths = photoPaths;
            this.photoUuids = photoUuids;
        }

        /**
         * Removes the first element equal to each value from the two parallel lists. It then
         * points the map's item at these lists, so getView's thumbnails and counts follow the
         * deletion.
         */
        private void removePhotoEntry(String photoPath, String photoUuid) { //將 photoAdapter 移除圖片資訊
            photoPaths.remove(photoPath);
            this.photoUuids.remove(photoUuid);

            final LunchItem item = itemMap.get(this.index);
            item.photos = photoPaths;
            item.photoUuids = this.photoUuids;
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return photoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoHolder holder;
            if (convertView == null) {
                holder = new PhotoHolder();
                convertView = inflater.inflate(R.layout.models_lunchmgt_pic_item, parent, false);

                holder.picView = convertView.findViewById(R.id.picView);
                holder.delButton = convertView.findViewById(R.id.delBtn);

                convertView.setTag(holder);
            } else {
                holder = (PhotoHolder) convertView.getTag();
            }

            // Path and uuid are read at the same position, which relies on the two lists staying
            // parallel.
            String photoPath = photoPaths.get(position);
            String photoUuid = this.photoUuids.get(position);
            holder.picView.setAdjustViewBounds(true);

            // Glide is asked to size each picture to the full screen width and height.
            int screenHeight = SchoolApp.getInstance().getScreenHeight();
            int screenWidth = SchoolApp.getInstance().getScreenWidth();

            // The requested size uses the screen width as the width and the screen
            // height as the height.
            Glide
                .with(context)
                .load(photoPath)
                .apply(
                    new RequestOptions()
                        .override(screenWidth, screenHeight))
                .into(holder.picView);

            // The listener captures this row's uuid and path at bind time, so a later tap deletes
            // the photo that was shown when the row was bound.
            holder.delButton.setOnClickListener(new PhotoDeleteListener(this, photoUuid, photoPath));

            return convertView;
        }

        class PhotoHolder {
            ImageView picView;
            ImageView delButton;
        }

        /**
         * Handles a tap on a photo's delete icon. It checks the permission, then asks for
         * confirmation through DeleteConfirmListener.
         */
        class PhotoDeleteListener implements View.OnClickListener {
            final PhotoAdapter photoAdapter;
            final String photoUuid, photoPath;

            PhotoDeleteListener(final PhotoAdapter photoAdapter, final String photoUuid, final String photoPath) {
                this.photoAdapter = photoAdapter;
                this.photoUuid = photoUuid;
                this.photoPath = photoPath;
            }

            @Override
            public void onClick(View v) {
                // Deleting requires auth "3" or "4". Otherwise only a toast appears and nothing is
                // removed.
                if (progName.equals("3") || progName.equals("4")) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setMessage(R.string.lunchmgr_delete_check);
                    dialogBuilder.setNeutralButton("取消", null);
                    dialogBuilder.setPositiveButton(R.string.confirm, new DeleteConfirmListener(this)).show();
                }else{
                    Toast.makeText(context, "本功能開放對象：午餐管理之管理權、編輯權，謝謝", Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Runs on confirmation. It sends the delete request, then updates the local lists and
             * the dialog list.
             */
            class DeleteConfirmListener implements DialogInterface.OnClickListener {
                final PhotoDeleteListener deleteListener;

                DeleteConfirmListener(PhotoDeleteListener deleteListener) {
                    this.deleteListener = deleteListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any exception from deletePhoto is printed and swallowed. Execution then
                    // continues to the local removal and refresh below.
                    try {
                        deletePhoto(deleteListener.photoUuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    deleteListener.photoAdapter.removePhotoEntry(deleteListener.photoPath, deleteListener.photoUuid);
                    deleteListener.photoAdapter.notifyDataSetChanged();

                    // 照片全部刪除後關閉照片視窗
                    if(deleteListener.photoAdapter.photoPaths.size() == 0) {
                        // Dismissing triggers the builder's onDismiss, which refreshes the main
                        // list so the row's thumbnails disappear.
                        LunchAdapter.this.dialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * A null filter shows every item. Any other value keeps only items whose name equals it
     * exactly. Either way, items are sorted by c_lvdate and then by name, both compared as plain
     * strings. The order is therefore chronological only when the date strings share one
     * fixed-width format.
     */
    public void setFilter(String str) {
        filterName = str;
        if(str == null) {
            items = new ArrayList<>(itemMap.values());
        }else{
            // With a non-null filter the existing list object is cleared and refilled, not
            // replaced.
            items.clear();
            for(Map.Entry<Integer, LunchItem> item : itemMap.entrySet()) {
                if(item.getValue().name.equals(str)){
                    this.items.add(item.getValue());
                }
            }
        }
        Collections.sort(items, new Comparator<LunchItem>() {
            @Override
            public int compare(LunchItem i1, LunchItem i2) {
                int dateCompare = i1.lvDate.compareTo(i2.lvDate);

                if(dateCompare == 0){
                    return i1.name.compareTo(i2.name);
                }

                return dateCompare;
            }
        });
        LunchAdapter.this.notifyDataSetChanged();
    }
    
    /**
     * Returns the position of the first item whose c_lvdate contains the
     * DateTools.currentTimestamp(8) string. It returns 0 when no item matches or the list is
     * empty, so the caller cannot tell "first row is today" from "not found".
     */
    public int getTodayPosition(){
        String today = DateTools.currentTimestamp(8);

        for(int i = 0; i < items.size();i ++){
            if (items.get(i).lvDate.contains(today)) {
                return i;
            }
        }

        return 0;
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    public String getSelectedPic() {
        return selectedPic;
    }

    public int getSelectedClpfid() {
        return selectedClpfid;
    }

    public int getSelectedId(){
        return selectedId;
    }

    /**
     * Adds to itemMap without clearing it, so repeated calls accumulate items and let later ones
     * replace earlier ones with the same id. An entry that fails to parse is printed and skipped.
     * The stored filter is then reapplied, which rebuilds, sorts and refreshes items.
     */
    public void loadItems(JSONArray items){
        for(int i = 0; i < items.length(); i++){
            try {
               JSONObject item = items.getJSONObject(i);
               this.itemMap.put(item.optInt("id"), new LunchItem(item));
            } catch (JSONException e) {
               e.printStackTrace();
            }
        }

        this.setFilter(this.filterName);
    }

    /**
     * Only uuid comes from the argument. Company, date and path come from the selection fields, so
     * applySelection must already have run for the item whose photo is deleted. Without a network
     * connection it shows a toast and sends nothing, without throwing.
     */
    protected void deletePhoto(String uuid) throws Exception {
        if (SchoolApp.getInstance().isNetworkAvailable(this.context)) {
            LunchApi lunchApi = new LunchApi(this.activity);
            JSONObject postBody = new JSONObject();
            postBody.put("company", this.getSelectedClpfid());
            postBody.put("c_lvdate", this.getSelectedDate());
            postBody.put("path", this.getSelectedPic());
            postBody.put("uuid", uuid);

            lunchApi.deletePhoto(SchoolApp.getInstance().getTargetUrlBase(), postBody, SchoolApp.getInstance().getAccessToken());
        }
        else {
            Toast.makeText(this.context,R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the notification request with an empty JSON body. As with deletePhoto, it shows a
     * toast instead when no network is available.
     */
    protected void sendNotice() {
        if (SchoolApp.getInstance().isNetworkAvailable(this.context)) {
            LunchApi lunchApi = new LunchApi(this.activity);
            JSONObject postBody = new JSONObject();
            lunchApi.notification(SchoolApp.getInstance().getTargetUrlBase(), postBody, SchoolApp.getInstance().getAccessToken());
        }
        else {
            Toast.makeText(this.context,R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }
}
