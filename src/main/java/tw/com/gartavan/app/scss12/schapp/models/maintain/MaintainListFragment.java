/*
 * Shows maintenance records from a MaintainStore query in a ListView, newest first, and lets the
 * user switch the query through a group dialog, delete a record, view its reply, rate it, or open
 * a reply screen. The query and the adapter sit in static fields: onAttach builds the query before
 * the adapter, because the adapter's constructor reads that query to fill and sort its items.
 * updateList swaps in a new query, then tells the adapter to re-read, sort and redraw. getView
 * binds each row through a cached ViewHolder. Its click handlers open dialogs whose results go to
 * the server through MaintainApi.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.core.AppLog;
import app.core.SchoolApp;

import app.data.AccountRepository;
import app.data.MaintainStore;
import app.data.TeacherCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import maintain.MaintainSearchFragment;

import app.api.MaintainApi;

import org.json.JSONObject;

import org.greenrobot.greendao.query.QueryBuilder;

import app.model.AccountData;
import app.model.MaintainRecord;
import app.model.PersonRecord;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.DateTools;

public class MaintainListFragment extends Fragment {
    /**
     * Keeps only the simple class name by taking the text after the last dot, so
     * "a.b.MaintainListFragment" becomes "MaintainListFragment".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private MaintainActivity activity;
    /**
     * Static, so every instance shares one adapter. onAttach replaces it each time the fragment
     * attaches.
     */
    private static MaintainAdapter adapter;
    /**
     * The current query. MaintainAdapter.sortAndLocateSelected reads it through the class name, so
     * it must be assigned before the adapter is built or refreshed.
     */
    private static QueryBuilder<MaintainRecord> maintainList;
    private AccountData user;
    private ListView listView;
    private AlleTextView noDataView;
    /**
     * Filled in onCreateView from a string array. Index 0 to 3 of the array lines up with the
     * cases in selectGroup, and the chosen entry becomes the header text.
     */
    String[] groupTitles = null;
    /**
     * Set by sortAndLocateSelected to the row whose id matches activity.messageId. It keeps its
     * previous value when no row matches.
     */
    int selectedPosition = 0;
    /**
     * Holds the record number of the row whose reply screen was last opened from the give-reply
     * button.
     */
    static String detailNo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MaintainActivity) activity;
        session = SchoolApp.getInstance();
        maintainList = MaintainStore.getInstance(this.activity).queryAll();
        adapter = new MaintainAdapter(this.activity);
        // If getAccount throws, user stays null. selectGroup and getView both dereference user.
        try {
            user = AccountRepository.getInstance(this.activity).getAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view references are captured here. updateList uses them, so it can only run once
        // this view exists.
        View layout = inflater.inflate(R.layout.models_maintain_list_frg, container, false);
        listView = (ListView) layout.findViewById(R.id.listView_maintain_list);
        noDataView = (AlleTextView) layout.findViewById(R.id.noData);
        // The adapter is attached even to an empty list, so a later non-empty updateList can
        // show its data.
        listView.setAdapter(adapter);
        // list() runs the query just to count rows. With zero rows the list is hidden and the
        // no-data text is shown.
        if (maintainList.list().size() == 0) {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            AppLog.log(logTag, "noData");
        } else {
            // The fromMessage flag is consumed once: it is cleared, and the list jumps to
            // selectedPosition, which the adapter computed during construction.
            if (activity.fromMessage) {
                activity.fromMessage = false;
                listView.setSelection(selectedPosition);
            }
        }

        groupTitles = getResources().getStringArray(R.array.maintain_array2);

        // The header view belongs to the activity. Tapping it opens a dialog with no item
        // preselected (-1) that cannot be dismissed outside, only by picking an item or the
        // neutral button.
        activity.whereConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle("請選擇群組")
                        .setSingleChoiceItems(groupTitles, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The dialog is closed before the new query runs, so the switch
                                // happens with the dialog already gone.
                                dialogInterface.dismiss();
                                selectGroup(which);
                            }
                        }).setNeutralButton("取消", null)
                        .show();
            }
        });
        return layout;
    }

    /**
     * Maps the dialog index to a query. Cases 0 to 2 replace the list and set the header to the
     * chosen title. Case 3 opens a search screen and leaves the header as it is. Any other index
     * does nothing.
     */
    private void selectGroup(int which) {
        switch (which) {
            case 0:
                updateList(MaintainStore.getInstance(activity).queryAll());
                activity.whereConfigView.setText(groupTitles[which]);
                break;
            case 1:
                // Filters by the logged-in account's name, so this needs a non-null user.
                updateList(MaintainStore.getInstance(activity).queryByApName(user.getName()));
                activity.whereConfigView.setText(groupTitles[which]);
                break;
            case 2:
                // Case 2 keeps only statuses "01" and "03", limited to the ids listed for this
                // user.
                List<String> statusList = new ArrayList<>();
                statusList.add("01");
                statusList.add("03");
                // optString returns "" for a missing user id. Splitting "" yields one empty
                // string, so the filter then receives a one-element list holding "".
                String[] libTeacherIdArray = MaintainActivity.teacherLibIds.optString(user.getUserid()).split(",");
                List<String> libTeacherIdList = new ArrayList<>(Arrays.asList(libTeacherIdArray));
                updateList(MaintainStore.getInstance(activity).queryFiltered(libTeacherIdList, statusList, "", ""));
                activity.whereConfigView.setText(groupTitles[which]);
                break;
            case 3:
                // Case 3 adds the search screen over the full-screen container instead of changing
                // this list.
                MaintainSearchFragment searchFragment = new MaintainSearchFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_full, searchFragment);
                ft.commit();
                break;
        }
    }

    /**
     * Swaps the shared query, then re-sorts and notifies. It toggles the no-data view and the
     * ListView's own visibility.
     */
    public void updateList(QueryBuilder<MaintainRecord> queryBuilder) {
        // Runs the query once for the count. The adapter runs it again when it re-reads the items.
        // Both views are toggled on every call, so a list hidden by an earlier empty result comes
        // back when rows return.
        if (queryBuilder.list().size() > 0) {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // This must come before sortAndLocateSelected, which reads the static field rather than
        // taking the builder as an argument.
        maintainList = queryBuilder;
        adapter.sortAndLocateSelected();
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds a sorted snapshot of the current query in items. getCount and getView read only that
     * snapshot, so changes to the store appear only after sortAndLocateSelected runs again.
     */
    public class MaintainAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<MaintainRecord> items;

        public MaintainAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The constructor fills and sorts items straight away, so the adapter never exists
            // with a null list.
            sortAndLocateSelected(); // 在建構子中排序並定位選擇項
        }

        /**
         * Re-reads the static query into a new list and sorts it in place. When the activity was
         * opened from a message, it also finds the row to scroll to.
         */
        void sortAndLocateSelected() {
            items = MaintainListFragment.maintainList.list();
            Collections.sort(items, new Comparator<MaintainRecord>() {
                @Override
                public int compare(MaintainRecord lhs, MaintainRecord rhs) {
                    // Compares right to left, so the order is descending: createTime strings of
                    // the same fixed format compare character by character, and the later one
                    // sorts first.
                    return rhs.getCreateTime().compareTo(lhs.getCreateTime());
                }
            });
            // Only the first row with a matching id is taken, and the loop stops there. The id
            // compare uses == on the getter's result.
            if (activity.fromMessage) {
                for (int i = 0; i < items.size(); i++) {
                    MaintainRecord maintainRecord = items.get(i);
                    if (maintainRecord.getId() == activity.messageId) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row layout only when no recycled view is given, and caches its child views in
         * a ViewHolder stored as the tag. A recycled row still shows another record's state, so
         * every visibility and listener below is set in both branches.
         */
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.models_maintain_list_item, parent, false);
                viewHolder.setName(convertView.findViewById(R.id.name));
                viewHolder.setDate(convertView.findViewById(R.id.date));
                viewHolder.setTitle(convertView.findViewById(R.id.maintainList_title));
                viewHolder.setLocation(convertView.findViewById(R.id.maintainList_location));
                viewHolder.setStatus(convertView.findViewById(R.id.maintainList_status));
                viewHolder.setNumber(convertView.findViewById(R.id.maintainList_num));
                viewHolder.setType(convertView.findViewById(R.id.maintainList_type));
                viewHolder.setDamageCount(convertView.findViewById(R.id.maintainList_dmgcount));
                viewHolder.setNewingIcon(convertView.findViewById(R.id.newing));
                viewHolder.setPhoto(convertView.findViewById(R.id.photo));
                viewHolder.setDeleteButton(convertView.findViewById(R.id.delete_maintain));
                viewHolder.setWarning(convertView.findViewById(R.id.warning));
                viewHolder.setSeeReply(convertView.findViewById(R.id.see_reply));
                viewHolder.setGiveReply(convertView.findViewById(R.id.give_reply));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MaintainListFragment.ViewHolder) convertView.getTag();
            }

            // The final local is captured by the click listeners below, so each handler acts on
            // the record bound at this position.
            final MaintainRecord record = this.items.get(position);

            viewHolder.getName().setText(record.getName());
            viewHolder.getTitle().setText(record.getItemName());
            viewHolder.getLocation().setText(record.getLocation());
            // Joins value and unit with no separator, so "3" and "pcs" show as "3pcs".
            viewHolder.getDamageCount().setText(String.format("%s%s", record.getDamageValue(), record.getDamageUnit()));
            viewHolder.getNumber().setText(String.format("%s%s", getString(R.string.maintain_list_no), record.getNo()));
            // The status map holds label to code, so the label comes from a reverse lookup. An
            // unknown code shows "-".
            viewHolder.getStatus().setText(findKeyByValue(activity.getStatusMap(), record.getStatusNo()));
            // A null or empty photo path hides the image view, so a recycled row does not keep an
            // earlier photo visible.
            if (record.getPhoto() != null && !record.getPhoto().equals("")) {
                viewHolder.getPhoto().setVisibility(View.VISIBLE);
                // Image URLs are built by prefixing the session's server base URL to the stored
                // photo path.
                Glide.with(MaintainListFragment.this).load(session.getTargetUrlBase() + record.getPhoto())
                        .into(viewHolder.getPhoto());
            } else {
                viewHolder.getPhoto().setVisibility(View.GONE);
            }
//            NewingIcon & type & createTime
            try {
                // optString gives "" for an unknown library number, so the type text is then
                // blank. Any exception from the date text is caught here, leaving the rest of the
                // row to bind.
                viewHolder.getType().setText(MaintainActivity.libNameMap.optString(record.getLibNo()));
                viewHolder.getDate().setText(DateTools.timeAgo(record.getCreateTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Both values are the first 8 digits of a timestamp, read as yyyyMMdd dates, so the
                // difference is a day count across any month or year boundary.
                int dayCount = DateTools.daysBetween(record.getCreateTime().substring(0, 8), DateTools.currentTimestamp(8));

                // getJSONObject throws if "mt_hotday" is absent. The catch then skips both the
                // warning and the new-icon updates, so on a recycled row they keep their earlier
                // state. The warning is enabled only when text_content is exactly "1".
                if (MaintainActivity.settingMap.getJSONObject("mt_hotday").optString("text_content").equals("1")) {
                    // The threshold in days is parsed from text_content_1. A non-numeric value
                    // throws and lands in the same catch.
                    final int hotDay = Integer.parseInt(MaintainActivity.settingMap.getJSONObject("mt_hotday").optString("text_content_1"));
                    // The warning needs status "01" or "03" and an age strictly over the
                    // threshold. With hotDay 7, a record 8 days old shows the warning, and one 7
                    // days old does not.
                    if ((record.getStatusNo().equals("01") || record.getStatusNo().equals("03"))
                            && dayCount > hotDay) {
                        viewHolder.getWarning().setVisibility(View.VISIBLE);
                        viewHolder.getWarning().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String message = getString(R.string.maintain_expired_days, hotDay);
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // The listener is cleared in both hidden branches, because a recycled row
                        // could otherwise keep a listener bound to another record.
                        viewHolder.getWarning().setVisibility(View.GONE);
                        viewHolder.getWarning().setOnClickListener(null);
                    }
                } else {
                    viewHolder.getWarning().setVisibility(View.GONE);
                    viewHolder.getWarning().setOnClickListener(null);
                }

                // The new icon shows when the relative-time text contains the localized hour,
                // minute or just-recently word. It depends on the wording DateTools.timeAgo
                // produces.
                String timeAgo = DateTools.timeAgo(record.getCreateTime());
                if (timeAgo.contains(getString(R.string.hour)) ||
                        timeAgo.contains(getString(R.string.min)) ||
                        timeAgo.contains(getString(R.string.just_recently))) {
                    viewHolder.getNewingIcon().setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getNewingIcon().setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Delete is offered only to the record's owner while the status is "01". parseInt runs
            // outside any try, so a non-numeric user id throws out of getView.
            if (record.getOwnerId() == Integer.parseInt(user.getUserid()) && record.getStatusNo().equals("01")) {
                viewHolder.getDeleteButton().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getDeleteButton().setVisibility(View.GONE);
            }
            // The listener is attached even while the button is hidden. Deletion only happens
            // after the confirm button of the dialog.
            viewHolder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.maintain_delete_check)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteMaintain(record);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });
            // Builds a fresh reply layout on every tap, fills it from the captured record, and
            // shows it only when the status is not "01".
            viewHolder.getSeeReply().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View layout = LayoutInflater.from(activity)
                            .inflate(R.layout.models_maintain_list_reply_see, null);
                    AlleTextView status = (AlleTextView) layout.findViewById(R.id.m_status);
                    AlleTextView method = (AlleTextView) layout.findViewById(R.id.m_method);
                    AlleTextView factoryName = (AlleTextView) layout.findViewById(R.id.m_factory);
                    AlleTextView content = (AlleTextView) layout.findViewById(R.id.m_content);
                    AlleTextView fee = (AlleTextView) layout.findViewById(R.id.m_fee);
                    AlleTextView fixer = (AlleTextView) layout.findViewById(R.id.m_fixer);
                    AlleTextView replyer = (AlleTextView) layout.findViewById(R.id.m_replyer);
                    AlleTextView finishTime = (AlleTextView) layout.findViewById(R.id.m_finishtime);
                    AlleTextView replyTime = (AlleTextView) layout.findViewById(R.id.m_replytime);
                    AlleTextView feel = (AlleTextView) layout.findViewById(R.id.m_feel);
                    AlleTextView feelMemo = (AlleTextView) layout.findViewById(R.id.m_feelmemo);
                    AlleTextView giveFeel = (AlleTextView) layout.findViewById(R.id.give_feel);
                    ImageView m_photo = (ImageView) layout.findViewById(R.id.m_photo);
                    LinearLayout status_Layout = (LinearLayout) layout.findViewById(R.id.m_status_layout);
                    LinearLayout method_Layout = (LinearLayout) layout.findViewById(R.id.m_method_layout);
                    LinearLayout factory_Layout = (LinearLayout) layout.findViewById(R.id.m_factory_layout);
                    LinearLayout content_Layout = (LinearLayout) layout.findViewById(R.id.m_content_layout);
                    LinearLayout fee_Layout = (LinearLayout) layout.findViewById(R.id.m_fee_layout);
                    LinearLayout fixer_Layout = (LinearLayout) layout.findViewById(R.id.m_fixer_layout);
                    LinearLayout replyer_Layout = (LinearLayout) layout.findViewById(R.id.m_replyer_layout);
                    LinearLayout finishTime_Layout = (LinearLayout) layout.findViewById(R.id.m_finishtime_layout);
                    LinearLayout replyTime_Layout = (LinearLayout) layout.findViewById(R.id.m_replytime_layout);
                    LinearLayout feel_Layout = (LinearLayout) layout.findViewById(R.id.m_feel_layout);
                    LinearLayout feelMemo_Layout = (LinearLayout) layout.findViewById(R.id.m_feelmemo_layout);
                    LinearLayout noFeel_Layout = (LinearLayout) layout.findViewById(R.id.no_feel);
                    LinearLayout photo_Layout = (LinearLayout) layout.findViewById(R.id.m_photo_layout);

                    status.setText(findKeyByValue(activity.getStatusMap(), record.getStatusNo()));
                    // The method label comes from the same reverse lookup as the status, using the
                    // repair-type map.
                    method.setText(findKeyByValue(activity.getRepairTypeMap(), record.getMethodNo()));
                    factoryName.setText(activity.getFactoryName(record.getFactoryId()));
                    content.setText(record.getContent());
                    fee.setText(record.getFee());
                    replyer.setText(record.getReplyer());
                    // Turns the stored feel code into a label. Codes outside "1" to "5" show "-".
                    feel.setText(toFeelLabel(record.getFeel()));
                    feelMemo.setText(record.getFeelMemo());

                    // The fixer name is resolved only for a non-empty id. A cache miss, or a
                    // record whose name is null, shows the "not set" text instead.
                    if (record.getFixerId() != null && !record.getFixerId().equals("")) {
                        PersonRecord fixerRecord = TeacherCache.getInstance(activity).findByIdText(record.getFixerId());
                        if (fixerRecord == null || fixerRecord.getName() == null) {
                            fixer.setText(R.string.maintain_no_set_position);
                        } else {
                            fixer.setText(fixerRecord.getName());
                        }
                    }

                    //設定回修照片
                    if (record.getReplyPhoto() != null && !record.getReplyPhoto().equals("")) {
                        photo_Layout.setVisibility(View.VISIBLE);
                        Glide.with(MaintainListFragment.this).load(session.getTargetUrlBase() + record.getReplyPhoto()).into(m_photo);
                    }
                    //設定報修人有無給予心得
                    if (record.getFeel().equals("")) {
                        feel_Layout.setVisibility(View.GONE);
                        feelMemo_Layout.setVisibility(View.GONE);
                        noFeel_Layout.setVisibility(View.VISIBLE);
                    }
                    //設定日期格式並隱藏欄位
                    try {
                        // Both date fields are formatted in one try, so a parse failure in the
                        // first leaves the second unset too.
                        finishTime.setText(DateTools.toDisplayDate(record.getFinishTime()));
                        replyTime.setText(DateTools.toDisplayDate(record.getFinishTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each detail row is hidden when its value is the empty string.
                    status_Layout.setVisibility(record.getStatusNo().equals("") ? View.GONE : View.VISIBLE);
                    method_Layout.setVisibility(record.getMethodNo().equals("") ? View.GONE : View.VISIBLE);
                    // The factory row is shown only for method code "04".
                    factory_Layout.setVisibility(record.getMethodNo().equals("04") ? View.VISIBLE : View.GONE);
                    content_Layout.setVisibility(record.getContent().equals("") ? View.GONE : View.VISIBLE);
                    fee_Layout.setVisibility(record.getFee().equals("") ? View.GONE : View.VISIBLE);
                    fixer_Layout.setVisibility(record.getFixerId().equals("") ? View.GONE : View.VISIBLE);
                    replyer_Layout.setVisibility(record.getReplyer().equals("") ? View.GONE : View.VISIBLE);
                    feel.setVisibility(record.getFeel().equals("") ? View.GONE : View.VISIBLE);
                    feelMemo.setVisibility(record.getFeelMemo().equals("") ? View.GONE : View.VISIBLE);
                    // Statuses "04" and "05" show one time row and "03" shows the other. For any
                    // other status both rows keep their layout defaults.
                    if (record.getStatusNo().equals("04") || record.getStatusNo().equals("05")) {
                        replyTime_Layout.setVisibility(View.VISIBLE);
                        finishTime_Layout.setVisibility(View.GONE);
                    } else if (record.getStatusNo().equals("03")) {
                        finishTime_Layout.setVisibility(View.VISIBLE);
                        replyTime_Layout.setVisibility(View.GONE);
                    }
                    // For status "01" only a toast appears. The layout filled above is dropped
                    // without being shown.
                    if (record.getStatusNo().equals("01")) {
                        Toast.makeText(activity, R.string.maintain_no_reply, Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(layout);
                        builder.setTitle(R.string.maintain_reply_title);
                        builder.setPositiveButton(R.string.close, null).show();
                        // The listener is attached after show(). It still works, because giveFeel
                        // belongs to the layout the dialog displays.
                        giveFeel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the record's owner may rate. Anyone else gets a toast.
                                if (record.getOwnerId() == Integer.parseInt(user.getUserid())) {
                                    View layout = LayoutInflater.from(activity)
                                            .inflate(R.layout.models_maintain_list_give_feel, null);
                                    final RatingBar bar = (RatingBar) layout.findViewById(R.id.feel);
                                    final EditText text = (EditText) layout.findViewById(R.id.feelmemo);
                                    bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                                            // Forces a whole-star rating of at least 1. For
                                            // example, 2.5 rounds up to 3 and 0.5 becomes 1, so
                                            // the bar always holds 1 to 5.
                                            if (rating <= 1) {
                                                ratingBar.setRating(1);
                                            } else {
                                                ratingBar.setRating((int) Math.ceil(rating));
                                            }
                                        }
                                    });
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setView(layout);
                                    builder.setTitle(R.string.maintain_evaluate);
                                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Inverts the star count into the stored code: (stars
                                            // - 6) * -1 maps 5 stars to "1" and 1 star to "5".
                                            // toFeelLabel reads "1" as the most satisfied label.
                                            String rate = String.valueOf((int) ((bar.getRating() - 6) * -1));
                                            String feelMemo = text.getText().toString().trim();
                                            AppLog.log(logTag, "rating=" + rate + "/feelmemo=" + feelMemo);
                                            // Sends the record's id and number with the inverted
                                            // code and the trimmed memo.
                                            submitFeel(new FeelData(record.getId(), record.getNo(), rate, feelMemo));
                                        }
                                    }).setNegativeButton("取消", null).show();
                                } else {
                                    Toast.makeText(activity, R.string.maintain_no_auth_evaluation, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        AppLog.log(logTag, "see reply");
                    }
                }
            });
            viewHolder.getGiveReply().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A level of "4" allows replying to any record. Otherwise the user id must
                    // appear in the comma-separated list for this record's library.
                    String level = activity.webMaintainUrl;
                    String libTeacherIdList = MaintainActivity.libTeacherIds.optString(record.getLibNo());
                    if ((libTeacherIdList != null && activity.containsCsvValue(libTeacherIdList, user.getUserid()))
                            || level.equals("4")) {
                        // The new fragment is kept on the activity and added over the full-screen
                        // container. detailNo and tabMode are set right after the commit is
                        // queued.
                        activity.replyFragment = new MaintainReplyFragment();
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.fragment_full, activity.replyFragment);
                        ft.commit();
                        detailNo = String.valueOf(record.getNo());
                        AppLog.log("INFO", "detail_no=" + detailNo);
                        activity.tabMode = "reply";
                    } else {
                        Toast.makeText(activity, R.string.maintain_no_auth_reply, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Maps codes "1" to "5" to labels from most to least satisfied, and anything else to "-". The
     * stored codes come from the inversion in the rating dialog.
     */
    private String toFeelLabel(String feel) {
        if (feel.equals("1")) {
            return getString(R.string.maintain_very_satisfy);
        } else if (feel.equals("2")) {
            return getString(R.string.maintain_satisfy);
        } else if (feel.equals("3")) {
            return getString(R.string.maintain_normal);
        } else if (feel.equals("4")) {
            return getString(R.string.maintain_dissatisfied);
        } else if (feel.equals("5")) {
            return getString(R.string.maintain_very_dissatisfied);
        }
        return "-";
    }

    /**
     * Scans every entry in the map's iteration order and returns the key of the first one whose
     * value matches. When several keys share a value, that order decides which key is returned. No
     * match gives "-".
     */
    private String findKeyByValue(Map<String, String> map, String targetValue) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(targetValue)) {
                return entry.getKey();
            }
        }
        return "-";
    }

    /**
     * Sends the record's id and number to the delete endpoint with the session's base URL and
     * access token. A JSON or call exception is only printed, and the list is not refreshed here.
     */
    protected void deleteMaintain(MaintainRecord record) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", record.getId());
            data.put("no", record.getNo());
            new MaintainApi(activity).deleteMaintainDetail(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the rating with mode "feel" to the update endpoint, using the same JSON keys the
     * server call expects. Failures are printed, not reported to the user.
     */
    protected void submitFeel(FeelData feelData) {
        JSONObject data = new JSONObject();
        try {
            data.put("mode", "feel");
            data.put("id", feelData.id);
            data.put("no", feelData.no);
            data.put("feel", feelData.feel);
            data.put("feel_memo", feelData.feelMemo);
            new MaintainApi(activity).updateMaintainDetail(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries one rating from the dialog to submitFeel: the record id and number, the inverted
     * feel code and the memo.
     */
    class FeelData {
        long id;
        String no;
        String feel;
        String feelMemo;

        FeelData(long id, String no, String feel, String feelMemo) {
            this.id = id;
            this.no = no;
            this.feel = feel;
            this.feelMemo = feelMemo;
        }
    }

    /**
     * One instance per inflated row, stored as the row's tag so a recycled row skips the
     * findViewById lookups. getView fills every field once, when the row is first inflated.
     */
    public final class ViewHolder {
        private AlleTextView name, date, type, title, location, status, number, damageCount;
        private ImageView newingIcon, photo, deleteButton,warning;
        private LinearLayout seeReply, giveReply;

        public ViewHolder() {
        }

        public AlleTextView getName() {
            return this.name;
        }

        public void setName(AlleTextView name) {
            this.name = name;
        }

        public AlleTextView getDate() {
            return this.date;
        }

        public void setDate(AlleTextView date) {
            this.date = date;
        }

        public AlleTextView getTitle() {
            return this.title;
        }

        public void setTitle(AlleTextView title) {
            this.title = title;
        }

        public AlleTextView getLocation() {
            return this.location;
        }

        public void setLocation(AlleTextView location) {
            this.location = location;
        }

        public AlleTextView getStatus() {
            return this.status;
        }

        public void setStatus(AlleTextView status) {
            this.status = status;
        }

        public AlleTextView getNumber() {
            return this.number;
        }

        public void setNumber(AlleTextView number) {
            this.number = number;
        }

        public AlleTextView getType() {
            return this.type;
        }

        public void setType(AlleTextView type) {
            this.type = type;
        }

        public AlleTextView getDamageCount() {
            return this.damageCount;
        }

        public void setDamageCount(AlleTextView damageCount) {
            this.damageCount = damageCount;
        }

        public ImageView getNewingIcon() {
            return this.newingIcon;
        }

        public void setNewingIcon(ImageView newingIcon) {
            this.newingIcon = newingIcon;
        }

        public ImageView getPhoto() {
            return this.photo;
        }

        public void setPhoto(ImageView photo) {
            this.photo = photo;
        }

        public ImageView getDeleteButton() {
            return this.deleteButton;
        }

        public void setDeleteButton(ImageView deleteButton) {
            this.deleteButton = deleteButton;
        }

        public ImageView getWarning() {
            return this.warning;
        }

        public void setWarning(ImageView warning) {
            this.warning = warning;
        }

        public LinearLayout getSeeReply() {
            return this.seeReply;
        }

        public void setSeeReply(LinearLayout seeReply) {
            this.seeReply = seeReply;
        }

        public LinearLayout getGiveReply() {
            return this.giveReply;
        }

        public void setGiveReply(LinearLayout giveReply) {
            this.giveReply = giveReply;
        }
    }
}
