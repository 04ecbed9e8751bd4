/*
 * Shows one pushed announcement with its read and sign counts, plus a per-recipient list of read
 * and signed status. onCreate takes the app session and then runs initData. initData parses the
 * "data" and "para" intent extras, fills the header views, and requests the detail rows through
 * HomeBookApi. The rows come back in onSuccess under the name "getHomeBook". They replace the
 * items list, and DetailAdapter is told to redraw. DetailAdapter reads the activity's items, type
 * and msgLib fields directly, so those fields drive both the request and how each row is labelled.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.HomeBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AnnpushStatDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    /**
     * Keeps only the text after the last dot of the class name, e.g. "AnnpushStatDetailActivity",
     * and uses it as the log tag.
     */
    private final String tagName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    private AccountData userInfo;
    private SchoolApp session;
    private ProgressDialog pd;
    private ImageView expandBtn;
    private RecyclerView recyclerView;
    private AlleTextView titleText, totalText, readText, writeText, contentText;
    /**
     * Both start as empty objects, so later optString and optInt calls still work if parsing the
     * extras fails.
     */
    private JSONObject dataJson = new JSONObject(), paraJson = new JSONObject();
    private DetailAdapter adapter;
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * type comes from para and decides whether school rows show a class name. msgLib "02" switches
     * the request method and the fields each row is read from.
     */
    private String type = "", msgLib = "";

    /**
     * dataJson is parsed before paraJson. If para fails to parse, dataJson is already replaced,
     * but type and msgLib keep their empty defaults.
     */
    private void readIntentExtras() {
        String dataJsonString = getIntent().getStringExtra("data");
        String paraJsonString = getIntent().getStringExtra("para");
        try {
            dataJson = new JSONObject(dataJsonString);
            paraJson = new JSONObject(paraJsonString);
            type = paraJson.optString("type");
            msgLib = dataJson.optString("msglib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters here. The extras are parsed before bindContent and loadDetail read them.
     * The views are found before the expand button and content are wired. The adapter exists
     * before bindContent attaches it to the RecyclerView.
     */
    private void initData() {
        userInfo = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        adapter = new DetailAdapter(this);
        readIntentExtras();
        setupTitleBar("公告推播");
        bindViews();
        setupExpandButton();
        bindContent();
        loadDetail();
    }

    /**
     * The dialog is dismissed before the empty check, so it closes even when no rows come back. An
     * empty result keeps the current list.
     */
    private void onHomeBookLoaded(JSONArray result) throws JSONException {
        pd.dismiss();
        if (result.length() < 1) return;
        // A new list replaces the old one instead of being cleared. This works because the adapter
        // reads the items field on every call.
        items = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject item = result.getJSONObject(i);
            items.add(item);
        }
        adapter.refresh();
    }
    private void bindViews() {
        expandBtn = findViewById(R.id.expandBtn);
        contentText = findViewById(R.id.contentText);
        recyclerView = findViewById(R.id.recyclerView);
        titleText = findViewById(R.id.titleText);
        totalText = findViewById(R.id.totalText);
        readText = findViewById(R.id.readText);
        writeText = findViewById(R.id.writeText);
    }

    /**
     * A tap lifts any ellipsis and line cap on the content, then hides the button because there is
     * nothing left to expand.
     */
    private void setupExpandButton() {
        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentText.setEllipsize(null);
                contentText.setMaxLines(Integer.MAX_VALUE);
                expandBtn.setVisibility(View.GONE);
            }
        });
    }


    /** 設定toolbarFragment的參數 */
    private void setupTitleBar(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The first call adds the toolbar and any later call replaces it, so the container holds
        // only one toolbar fragment.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            ft.commit();
        }
    }

    private void bindContent() {
        contentText.setText(dataJson.optString("content"));
        // On every layout pass, the whole content is measured as one line against the view's
        // width. If it fits, e.g. 300px of text in a 600px view, the expand button is hidden.
        // After it is hidden, the VISIBLE check makes later passes do nothing.
        contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Paint textPaint = contentText.getPaint();
                textPaint.setTextSize(contentText.getTextSize());
                int textWidth = (int) textPaint.measureText(contentText.getText().toString());
                int screenWidth = contentText.getWidth();
                if (textWidth <= screenWidth && expandBtn.getVisibility() == View.VISIBLE) {
                    expandBtn.setVisibility(View.GONE);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        titleText.setText(paraJson.optString("value"));
        // optInt returns 0 for a missing key, so a missing count shows as "0人".
        int total = paraJson.optInt("total");
        int read = paraJson.optInt("read");
        int write = paraJson.optInt("write");
        totalText.setText(String.format("%d人", total));
        readText.setText(String.format("%d人", read));
        writeText.setText(String.format("%d人", write));
    }
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * The message is cut after its first colon, e.g. "E01:Timeout" shows "Timeout". With no colon,
     * indexOf gives -1 and the whole text stays.
     */
    @Override
    public void onFailure(JSONObject error, String ApiName) {
        pd.dismiss();
        try {
            String err = "";
            if (error.has("message")) {
                err = error.getString("message");
            } else {
                err = getString(R.string.unkoown_error);
            }
            err = err.substring(err.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(err)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get() throws when id, type or key is missing. The catch then skips the request, and no rows
     * arrive.
     */
    protected  void loadDetail() {
        pd.show();
        JSONObject reqData = new JSONObject();
        try {
            reqData.put("method", "getAnnpushStat");
            reqData.put("id", dataJson.get("id"));
            reqData.put("returnType", "getDetail");
            reqData.put("type", paraJson.get("type"));
            reqData.put("key", paraJson.get("key"));
            // The method is first set to the default and is overwritten for msgLib "02", so the
            // two requests differ only in method name.
            if (msgLib.equals("02")) {
                reqData.put("method", "getAnnpushClubStat");
            }
            HomeBookApi homeBookApi = new HomeBookApi(this);
            // The reply comes back through onSuccess or onFailure on this activity, which is
            // passed in as the callback.
            homeBookApi.getHomeBook(session.getTargetUrlBase(), reqData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session must be set before initData, because loadDetail reads its base URL and token.
        session  = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_annpush_stat_detail);
        initData();
    }

    /**
     * Only the first press of Back is handled, and it closes the screen through onCancel. Repeated
     * key events fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the "getHomeBook" reply is handled. Any other API name is logged and ignored.
     */
    @Override
    public void onSuccess(JSONArray result, String ApiName, JSONObject params) throws JSONException {
        AppLog.log(tagName, "ApiName = " + ApiName + " para = " + result);
        switch (ApiName) {
            case "getHomeBook":
                onHomeBookLoaded(result);
                break;
        }
    }

    /**
     * Row count and row data are read from the outer activity's items field. refresh() redraws the
     * whole list after items is replaced.
     */
    class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;

        public DetailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            JSONObject object = items.get(position);
            AppLog.log(tagName, "object = " + object);
            String classname = "", number = "", name = "";
            // This local type shadows the activity field of the same name, which is why the field
            // is reached through AnnpushStatDetailActivity.this.
            String type = object.optString("type");
            name = object.optString("username");
            try {
                if (type.contains("P")) {
                    if (object.has("no")) {
                        number = object.getString("no") + "號 ";
                    }
                    if (AnnpushStatDetailActivity.this.type.equals("sch") && object.has("classname")) {
                        classname = object.getString("classname") + " ";
                    }
                } else if (msgLib.equals("02")) {
                    if (object.has("seatno")) {
                        number = object.getString("seatno") + "號 ";
                    }
                    if (object.has("classname")) {
                        classname = object.getString("classname") + " ";
                    }
                    name = object.optString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            name = String.format("%s%s%s", classname, number, name);
            itemHolder.nameText.setText(name);
            // Only whether the key exists is checked here, not its value. A present "readtime"
            // marks the row read, and a present "hmrply" marks it signed.
            if (object.has("readtime")) {
                itemHolder.readStatus.setText("已讀");
                itemHolder.readStatus.setBackgroundResource(R.drawable.pub_btn_green_press8);
            } else {
                itemHolder.readStatus.setText("未讀");
                itemHolder.readStatus.setBackgroundResource(R.drawable.pub_btn_grey6);
            }
            if (object.has("hmrply")) {
                itemHolder.signStatus.setText("已簽");
                itemHolder.signStatus.setBackgroundResource(R.drawable.pub_btn_blue_press14);
            } else {
                itemHolder.signStatus.setText("未簽");
                itemHolder.signStatus.setBackgroundResource(R.drawable.pub_btn_grey6);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_annpush_stat_detail_list_item, parent, false);
            return new ItemHolder(view);
        }

        /**
         * The row layout reuses the ids readText and writeText for its own read and sign badges.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, readStatus, signStatus;
            ItemHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
                readStatus = itemView.findViewById(R.id.readText);
                signStatus = itemView.findViewById(R.id.writeText);
            }
        }
    }
}
