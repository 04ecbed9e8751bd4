/*
 * Lists a school's overdue library books as nested class, student and book rows, and sends overdue
 * notices to class teachers or parents after a confirmation. init reads the optional "clsno" and
 * "title" extras, installs the toolbar and calls requestOverdue, whose reply arrives in onSuccess
 * under "getOverdue" (or in onFailure). onSuccess resets the id lists clsNos and stdIdNos before
 * renderOverdue walks the nested arrays, adding a row per level through addRow and appending each
 * class number and student id. The two top cards send to everything in those lists, while row
 * buttons send to one class or student; every send passes through confirmNotify before
 * sendTeaNotice or sendParNotice builds the request.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LibOverdueActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private AlleTextView titleView, totalView, noDataView;
    private CardView teaNotiCard, parNotiCard;
    private LinearLayout listLayout;

    /**
     * Comma-joined id lists that start with a comma, e.g. ",701,702", filled only by
     * renderOverdue. They stay null until data arrives. jsoup's isBlank treats null as blank, so
     * the top cards do nothing before then.
     */
    private String clsNos, stdIdNos;
    /**
     * Simple class name used as the log tag, e.g. "LibOverdueActivity", taken from the text after
     * the last dot of the full name.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_overdue);
        SchoolApp.getInstance().registerActivity(this);
        init();
    }

    private void init() {
        session     = SchoolApp.getInstance();
        userInfo    = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        inflater    = LayoutInflater.from(this);

        findViews();
        setClickListeners();

        // 設定 toolbar 與標題(左邊帶入年級或班級)
        showTopBar();
        // Without a "title" extra the placeholder gets an empty string, leaving just the fixed
        // suffix as the title.
        titleView.setText(String.format("%s書籍逾期列表",
                getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : ""));

        // 查詢書籍逾期資料
        String clsno = getIntent().hasExtra("clsno")
                ? getIntent().getStringExtra("clsno") : null;
        // clsno is null when the extra is absent, which asks for all classes of the school rather
        // than one.
        requestOverdue(clsno);

        // 如果點進來的是特定班級, 只能傳家長
        if (getIntent().hasExtra("clsno")) {
            teaNotiCard.setVisibility(View.GONE);
            parNotiCard.setVisibility(View.GONE);
        } else {
            teaNotiCard.setVisibility(View.VISIBLE);
            parNotiCard.setVisibility(View.VISIBLE);
        }
    }

    private void findViews() {
        titleView   = findViewById(R.id.tv_title);
        totalView   = findViewById(R.id.tv_total);
        teaNotiCard = findViewById(R.id.cardview_noti_tea);
        parNotiCard = findViewById(R.id.cardview_noti_par);
        noDataView  = findViewById(R.id.nodata);
        listLayout  = findViewById(R.id.linear);
    }

    private void setClickListeners() {
        teaNotiCard.setOnClickListener(view -> {
            // substring(1) drops the leading comma, so ",701,702" is sent as "701,702".
            if (!StringUtil.isBlank(clsNos))
                confirmNotify("tea", clsNos.substring(1), "確定要發送書籍逾期通知給全部導師?");
        });
        parNotiCard.setOnClickListener(view -> {
            if (!StringUtil.isBlank(stdIdNos))
                confirmNotify("par", stdIdNos.substring(1), "確定要發送書籍逾期通知給全部家長?");
        });
    }

    private void showTopBar(){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Adds the toolbar fragment on first creation and replaces it if one already occupies
            // the container, so there is never more than one. commitAllowingStateLoss lets the
            // commit go through even after state has been saved.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("書籍逾期通知", 4));
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("書籍逾期通知", 4));
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依班級、學生、書籍依序加入逾期資料
     */
    private void renderOverdue(JSONArray jsaLib) {

        // Clears earlier rows so a second successful reply does not stack a duplicate list under
        // the old one.
        listLayout.removeAllViews();

        for (int i=0; i<jsaLib.length(); i++) {

            JSONObject jsoClass = jsaLib.optJSONObject(i);
            String clsno = jsoClass.optString("clsno");
            JSONArray jsaStdList = jsoClass.optJSONArray("std_list");
            // A class without "std_list" gets an empty array, so it still shows its class row but
            // no students.
            if (jsaStdList == null) jsaStdList = new JSONArray();

            // 1. 加入班級資訊
            addRow(1, jsoClass);
            // Relies on onSuccess having set clsNos to "" first; concat on null would throw. A
            // missing "clsno" yields "" and adds an empty entry.
            clsNos = clsNos.concat(",").concat(clsno);

            for (int j=0; j<jsaStdList.length(); j++) {

                JSONObject jsoStd = jsaStdList.optJSONObject(j);
                String idno = jsoStd.optString("idno");
                JSONArray jsaBookList = jsoStd.optJSONArray("book_list");
                // Same fallback as for classes: a student without "book_list" shows only the
                // student row.
                if (jsaBookList == null) jsaBookList = new JSONArray();

                // 2. 加入學生資訊
                addRow(2, jsoStd);
                stdIdNos = stdIdNos.concat(",").concat(idno);

                for (int k=0; k<jsaBookList.length(); k++) {

                    JSONObject jsoBook = jsaBookList.optJSONObject(k);

                    // 3. 加入書籍資訊
                    addRow(3, jsoBook);
                }
            }
        }
    }

    /**
     * 動態新增內容畫面
     *
     * @param mode 1 班級, 2 學生, 3 書籍
     * @param jso  該列資料
     */
    private void addRow(int mode, JSONObject jso) {

        // Every row inflates the same item layout, which holds all three sections; the mode
        // decides which one stays visible.
        View view = inflater.inflate(R.layout.item_lib_overdue, null);

        LinearLayout linearClass = view.findViewById(R.id.linear_cls);
        TextView tvClassName     = view.findViewById(R.id.tv_clsname);
        TextView tvCount         = view.findViewById(R.id.tv_count);
        TextView tvTeaNotifyThis = view.findViewById(R.id.tv_cls_noti_tea);
        TextView tvParNotifyAll  = view.findViewById(R.id.tv_cls_noti_par);

        LinearLayout linearStudent = view.findViewById(R.id.linear_std);
        TextView tvStuName         = view.findViewById(R.id.tv_stdname);
        TextView tvParNotifyThis   = view.findViewById(R.id.tv_std_noti_par);

        LinearLayout linearBookInfo = view.findViewById(R.id.linear_book);
        TextView tvBookName         = view.findViewById(R.id.tv_bookname);

        // The per-class teacher button is shown only in the all-classes view, matching the hidden
        // top cards in init.
        if (getIntent().hasExtra("clsno"))
            tvTeaNotifyThis.setVisibility(View.GONE);
        else
            tvTeaNotifyThis.setVisibility(View.VISIBLE);

        // All sections start hidden so that exactly one, chosen by mode, is shown below; an
        // unknown mode adds an empty row.
        linearClass.setVisibility(View.GONE);
        linearStudent.setVisibility(View.GONE);
        linearBookInfo.setVisibility(View.GONE);

        // Fields for every level are read regardless of mode. optString gives "" and optInt gives
        // 0 for absent keys, so a missing count shows as 0.
        String clsno = jso.optString("clsno");
        String clsname = jso.optString("clsname");
        int std_count = jso.optInt("std_count");
        int book_count = jso.optInt("book_count");
        JSONArray jsaStdList = jso.optJSONArray("std_list");
        String no = jso.optString("no");
        String name = jso.optString("name");
        String idno = jso.optString("idno");

        switch (mode) {
            case 1:
                try {
                    // 班級
                    linearClass.setVisibility(View.VISIBLE);
                    tvClassName.setText(clsname);
                    tvCount.setText(String.format("逾期%s人/%s本", std_count, book_count));

                    // 點擊班級老師通知
                    tvTeaNotifyThis.setOnClickListener(view1 -> {
                        String message = String.format("確定要發送書籍逾期通知給%s的導師?", clsname);
                        confirmNotify("tea", clsno, message);
                    });

                    // 點擊班級家長通知, 通知班上所有學生的家長
                    tvParNotifyAll.setOnClickListener(view1 -> {
                        // Ids are collected at click time from this class's std_list, e.g.
                        // students A and B give ",A,B", which is sent as "A,B". An empty list
                        // leaves stdIds "" and nothing is sent.
                        if (jsaStdList != null) {
                            String message = String.format("確定要發送書籍逾期通知給%s的全部家長?", clsname);
                            int index = 0;
                            String stdIds = "";
                            for (; index < jsaStdList.length(); index++) {
                                String student_id = jsaStdList.optJSONObject(index).optString("idno");
                                stdIds = stdIds.concat(",").concat(student_id);
                            }
                            if (!StringUtil.isBlank(stdIds))
                                confirmNotify("par", stdIds.substring(1), message);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    // 學生
                    linearStudent.setVisibility(View.VISIBLE);
                    tvStuName.setText(String.format("%s號 %s", no, name));

                    // 通知學生家長
                    tvParNotifyThis.setOnClickListener(view1 -> {
                        String message = String.format("確定要發送書籍逾期通知給%s號%s的家長?", no, name);
                        confirmNotify("par", idno, message);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    // 書籍
                    linearBookInfo.setVisibility(View.VISIBLE);
                    String bookname = jso.optString("bkname");
                    String date_shd = jso.optString("date_shd");

                    // With no due date, only the book name is shown, without a day count.
                    if (StringUtil.isBlank(date_shd)) {
                        tvBookName.setText(bookname);
                    } else {
                        // 應還日期接著字串顯示顯示目前逾期天數
                        String text = String.format("%s(已逾期%s日)", bookname,
                                DateTools.daysBetween(date_shd.substring(0, 8), // substring 把多的時分秒去掉
                                        DateTools.currentTimestamp(8)));
                        // The colour span runs from the end of the book name to the end of the
                        // text. For "ABC(已逾期5日)" it starts at index 3, covering the whole
                        // bracketed day count.
                        SpannableString spanString = new SpannableString(text);
                        // 給逾期天數上色(▼A▼)
                        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#eb8b1b")),
                                bookname.length(),
                                text.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

                        tvBookName.setText(spanString);
                    }
                } catch (Exception e) {
                    // If date_shd has fewer than eight characters, substring throws and lands
                    // here. The row is still added, with its book section visible but no text set.
                    e.printStackTrace();
                }
                break;
        }

        // Rows are appended in call order, so the layout mirrors the class, student, book nesting
        // built by renderOverdue.
        listLayout.addView(view);
    }

    private void confirmNotify (String mode, String ids, String message) {
        // The dialog cannot be dismissed by tapping outside. Only the positive button sends, and a
        // mode other than "tea" or "par" sends nothing.
        new AlertDialog.Builder(LibOverdueActivity.this)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if ("tea".equals(mode)) {
                            sendTeaNotice(ids);
                        } else if ("par".equals(mode)){
                            sendParNotice(ids);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onCancel() {
        // Cancel from the action listener closes this screen.
        finish();
    }

    @Override
    public void onConfirm() {}

    @Override
    public void onReset2() {}

    @Override
    public void onFailure(JSONObject jsonObject, String apiName) {
        try {
            // Dismisses the shared progress dialog before reporting the error.
            progressDialog.dismiss();
            // Falls back to a generic error text when the reply has no "message" field.
            String message = jsonObject.has("message")
                    ? jsonObject.getString("message")
                    : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "Error: timeout" becomes " timeout". With
            // no colon, indexOf returns -1, so substring(0) keeps the whole message.
            message = message.substring( message.indexOf(":")+1 );
            showMessage(getString(R.string.error), message );
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsaResult, String apiName, JSONObject extraData) {
        AppLog.log(tag, "ApiName = " + apiName + ", para = " + jsaResult + ", extra = " + extraData);
        switch (apiName) {
            case "getOverdue":
                // 回傳 學生, 書籍 數量

                int total_std_count = extraData.optInt("total_std_count");
                int total_book_count = extraData.optInt("total_book_count");

                // The totals come from extraData, not from counting jsaResult, so they show even
                // when the list is empty.
                totalView.setText(String.format("(共%s人/%s本逾期)", total_std_count, total_book_count));

                // On an empty result the no-data view stays visible, no rows are drawn and the id
                // lists keep their earlier values.
                if (jsaResult.length() > 0 ) {
                    // Both lists must be reset to "" here, because renderOverdue only appends to
                    // them and would otherwise throw on null or repeat old ids.
                    clsNos = "";
                    stdIdNos = "";
                    noDataView.setVisibility(View.GONE);
                    // 排列書籍逾期資料
                    renderOverdue(jsaResult);
                }

                break;
            case "notification":
                // 回傳 [{ value: ... }]
                JSONObject jso = jsaResult.optJSONObject(0);
                int value = jso.optInt("value");
                Toast.makeText(LibOverdueActivity.this, "發送成功", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /* ------------------------------------------
                        WEB API
     ------------------------------------------ */

    /**
     * 查詢書籍逾期資料
     *
     * @param clsno 班級, 可為 null
     */
    protected void requestOverdue(String clsno){
        // The path and method fields select the overdue query on the server side; the result comes
        // back to onSuccess as "getOverdue".
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("path", "oauth_data/service/web-library/overdue/select");
            jobject.put("method", "get_overdue");
            jobject.put("schno", userInfo.getSchno());
            // org.json's put with a null value removes the key, so an absent class number is left
            // out of the request rather than sent as null.
            jobject.put("clsno", clsno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(LibOverdueActivity.this).queryOrUpdateAppPath("getOverdue",
                session.getTargetUrlBase(), jobject, session.getAccessToken());
    }

    /**
     * 發送家長通知
     *
     * @param stdnos 學號
     */
    protected void sendParNotice(String stdnos){
        // stdnos is either one student idno or a comma-separated list built from the loaded data.
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("method", "sendNotificationToPar");
            jobject.put("stdidnos", stdnos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(LibOverdueActivity.this).insertOverdueNotification(session.getTargetUrlBase(), jobject, session.getAccessToken());
    }

    /**
     * 發送老師通知
     *
     * @param target 班級, 通知班級導師
     */
    protected void sendTeaNotice(String target){
        // The "class" type marks target as class numbers, one or several joined by commas, whose
        // teachers are notified.
        JSONObject jobject = new JSONObject();
        try {
            jobject.put("method", "notification");
            jobject.put("type", "class");
            jobject.put("target", target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new LibraryApi(LibOverdueActivity.this).insertOverdueNotification(session.getTargetUrlBase(), jobject, session.getAccessToken());
    }
}
