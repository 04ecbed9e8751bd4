package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.api.StdBasicApi;
import app.api.TuitionApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.StdFavoriteStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StdFavorite;
import app.model.StudentInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class stdClassListActivity extends NetworkStatusActivity  implements ApiCallback, ActionListener, TagSelectListener {
    private final String S = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp T;
    private AccountData U;
    private StdListAdapter V;
    private ConstraintLayout W,X,Y;
    private AlleTextView Z,a0,b0,c0,d0,e0;
    private EditText f0;
    private ImageView g0,h0;
    private RecyclerView i0;
    private LinearLayout j0,k0;
    ConstraintLayout l0;
    AlleTextView m0;
    private ArrayList<JSONObject> n0 = new ArrayList<>();
    private JSONArray o0 = new JSONArray();
    private int p0 = 0;
    private int q0 = 0;
    private boolean r0 = false;
    private boolean s0;
    private String t0;
    private String u0;
    private String v0;
    List<StdFavorite> w0;
    ArrayList<String> z0;
    private HashMap<String,String> x0 = new HashMap<>(); //verify data
    private boolean y0 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        T = SchoolApp.getInstance();
        T.registerActivity(this);
        setContentView(R.layout.activity_std_class_list);
        t1();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held back key repeats; only the first press is handled, so one press cannot both leave
        // search mode and close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.onCancel();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, including from the refund list opened with request 1111, reloads the
        // refund states so the counts and row flags stay current.
        if (resultCode == Activity.RESULT_OK) {
            F1();
        }
    }

    private void t1() {
        U = AccountRepository.getInstance(this).getCity();
        V = new StdListAdapter(this);
        y1();
        z1();
        o1();
        n1();
        u1();
    }
    private void u1() {
        y0 = SchoolApp.getInstance().getPermissions().containsKey("stdbasicmgt_position");
    }

    private void n1() {
        // Refund states are fetched only when the module key is present and the "payeasy" setting
        // is anything other than "0".
        if(SchoolApp.getInstance().getPermissions().containsKey("stdbasicmgt_refund") && !ModuleAuthStore.getInstance(this).getAuth("payeasy").equals("0"))
        {
            F1();
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        v1();
        x1();
        // The class list is refetched on every resume unless a search is showing, so a search
        // result survives returning from a detail screen.
        if (!r0) {
            C1(u0);
        }
        // The binding-approval list is fetched only in this package and only for a class teacher.
        if(getPackageName().equals("tw.com.ischool.ntpc")) {
            if (s0) {
                D1();
            }
        }
    }

    private void o1() {
        Intent intent = getIntent();
        t0 = intent.getStringExtra("modelName");
        u0 = intent.getStringExtra("classid");
        v0 = intent.getStringExtra("classname");
        s0 = intent.getBooleanExtra("isClsTeacher",false);
        B1(String.format("%s %s", t0, v0), 4);
    }

    private void v1() {
        // Month as two digits, e.g. "03" in March; it is passed to the store and parsed back to 3
        // to look up the count map.
        String bir = new SimpleDateFormat("MM").format(new Date());
        // classid is split into its first character and the next two, so it must have at least
        // three characters or substring throws.
        JSONObject jsonObject = StudentStore.getInstance(this).getMonthlyReportFor(bir, u0.substring(0, 1), u0.substring(1, 3));
        HashMap<Integer, Integer> countMap = new HashMap<>();
        try {
            // If the lookup fails, countMap stays empty and both birthday counts show 0.
            countMap = (HashMap<Integer, Integer>) jsonObject.get("countMap");
            List<Long> list = (List<Long>) jsonObject.get("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int currentMonth = Integer.parseInt(bir);
        int currentBirCount = 0;
        int nextBirCount = 0;
        if (countMap.containsKey(currentMonth)) {
            currentBirCount = countMap.get(currentMonth);
        }
        // December wraps to January: 12 + 1 = 13, minus 12 gives 1.
        int nextMonth = currentMonth + 1;
        if (nextMonth > 12) {
            nextMonth-=12;
        }
        if (countMap.containsKey(nextMonth)) {
            nextBirCount = countMap.get(nextMonth);
        }
        d0.setText(String.format("本月壽星 %d人 下月壽星%d人", currentBirCount, nextBirCount));
        W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p1();

            }
        });
    }

    private void w1(JSONArray jsonArray) throws JSONException {
        p0 = 0;
        q0 = 0;
        // Both lists are replaced rather than cleared, so each call rebuilds them from scratch;
        // the adapter reads n0 by position and is then notified.
        n0 = new ArrayList<>();
        z0 = new ArrayList<>();

        int allowed = 0;
        int unauthorized = 0;
        int check1 = 0;
        int unapproved = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            String stdno = json.optString("stdno");
            String classno = json.optString("idno");
            z0.add(classno);

            // Students with no refund-account record get an empty verify value, which falls to the
            // default branch and counts as not filled in.
            String verify = x0.containsKey(stdno) ? x0.get(stdno) : "";

            // The verify state is written into the roster object itself, so n0 and o0 share it,
            // and the refund list screen and the executive settings screen receive it.
            json.put("verify", verify); //put verify data in origin data.
            // The index ranks rows by refund state: 1 returned, 2 not filled in, 3 for verify "2",
            // 4 for verify "1", 5 pending. States "1" and "2" both count as passed.
            int value = 5;
            switch (verify) {
                case "0":
                    unapproved++;
                    value = 5;
                    break;
                case "1":
                    allowed++;
                    value = 4;
                    break;
                case "2":
                    allowed++;
                    value = 3;
                    break;
                case "3":
                    check1++;                             //退回
                    value = 1;
                    break;
                default:
                    unauthorized++;
                    value = 2;
                    break;

            }
            json.put("index", value);
            n0.add(json);


            if (json.optString("app").equals("1")) {
                p0++;          //家長已註冊APP 人數
            } else {
                q0++;          //未註冊  人數
            }

        }


        b0.setText(String.format("家長已註冊APP%d人", p0)); //已註冊APP 人數
        c0.setText(String.format("未註冊%d人", q0));          //未註冊  人數

        String tmp = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人/退回%d人", allowed, unapproved, unauthorized, check1);
        // The returned count is shown only when at least one student was returned, so the common
        // case keeps the label shorter.
        if (check1 < 1) {
            tmp = String.format("學生退費帳戶登記 已通過%d人/待審%d人/未填%d人", allowed, unapproved, unauthorized);
        }
        m0.setText(tmp);
        // With an empty roster the no-data text is shown instead of the list.
        if (n0.size() == 0) {
            Z.setVisibility(View.VISIBLE);
        } else {
            Z.setVisibility(View.GONE);
        }
        V.notifyDataSetChanged();
    }

    private void x1() {
        w0 = StdFavoriteStore.getInstance(this).findByUserId(U.getUserid());
        if (w0 == null) {
            a0.setText("0");
        } else {
            a0.setText(String.valueOf(w0.size()));
        }
    }

    private void y1() {
        Z = (AlleTextView) findViewById(R.id.nodata);
        i0 = (RecyclerView) findViewById(R.id.std_basicRecyclerView1);
        i0.setLayoutManager(new LinearLayoutManager(this));
        i0.setAdapter(V);
        Z = (AlleTextView) findViewById(R.id.nodata);
        a0 = (AlleTextView) findViewById(R.id.std_basicText1);
        f0 = (EditText) findViewById(R.id.std_basicEdit1);
        g0 = (ImageView) findViewById(R.id.std_basicImgBtn1);
        j0 = (LinearLayout) findViewById(R.id.linear_verify);
        e0 = (AlleTextView)(findViewById(R.id.tv_verify));   //綁定
        b0 = (AlleTextView) findViewById(R.id.std_basicAppText1);
        c0 = (AlleTextView) findViewById(R.id.std_basicAppText2);
        d0 = (AlleTextView) findViewById(R.id.std_basicBirText1);
        X = (ConstraintLayout) findViewById(R.id.std_basicLayout2);
        W = (ConstraintLayout) findViewById(R.id.std_basicLayout3);
        m0 = (AlleTextView) findViewById(R.id.refundText);
        l0 = (ConstraintLayout) findViewById(R.id.refundLayout);
        Y = (ConstraintLayout) findViewById(R.id.std_basicLayout4);
        k0 = (LinearLayout)findViewById(R.id.std_basicLayout1);
        h0 = (ImageView)findViewById(R.id.btn_search);
    }

    private void z1() {
        g0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 搜尋
                if (f0.getText().toString().length() > 0) {
                    E1(f0.getText().toString());
                } else if (f0.getText().toString().length() == 0 && r0 == true) {
                    C1(u0);
                }
            }
        });

        a0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                q1();
            }
        });

        X.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                s1();
            }
        });

        j0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(stdClassListActivity.this, PSRegListActivity.class);
                startActivity(intent);
            }
        });
        Y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(stdClassListActivity.this, StdExecutiveSettingActivity.class);
                intent.putExtra("classname", v0);
                intent.putExtra("classid", u0);
                intent.putExtra("clsData", n0.toString());
                startActivity(intent);
            }
        });
        h0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon toggles the search bar between shown and gone.
                if(k0.getVisibility()==View.GONE){
                    k0.setVisibility(View.VISIBLE);
                }else{
                    k0.setVisibility(View.GONE);
                }
            }
        });
    }

    private void p1() {
        Intent intent = new Intent(this,StdBirActivity.class);
        intent.putExtra("modelName","壽星統計");
        intent.putExtra("classid", u0);
        startActivity(intent);
    }

    private void q1() {
        Intent intent = new Intent(this, stdFavoriteActivity.class);
        intent.putExtra("modelName", "關注學生列表");
        startActivity(intent);
    }

    private void s1() {
        Intent intent = new Intent(this, StdInstall2Activity.class);
        intent.putExtra("modelName", getString(R.string.stdmgt_title).concat("-APP安裝統計"));
        intent.putExtra("classid", u0);
        intent.putExtra("classname", v0);
        startActivity(intent);

    }

    ////// call api

    // 搜尋學生
    protected void E1(String keyword) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "keySearch");
            jsonObject.put("keyword", keyword);
            jsonObject.put("clsno", u0);
            jsonObject.put("app", "true");
            StdBasicApi stdBasicApi = new StdBasicApi(this);
            stdBasicApi.queryStd(T.getPendingToken(), jsonObject, T.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得班級學生列表
    protected void C1(String clsno) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clsno", clsno);
            jsonObject.put("app", "true");
            StdBasicApi stdBasicApi = new StdBasicApi(this);
            stdBasicApi.fetchClassStdList(T.getPendingToken(), jsonObject, T.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得綁定狀態列表 (針對新北市)
    protected void D1() {

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("method","getVerifyList");
            jsonObject.put("schno",U.getSchno());
            jsonObject.put("classid",u0);
            StdBasicApi stdBasicApi = new StdBasicApi(this);
            stdBasicApi.fetchVerifyList(T.getPendingToken(), jsonObject, T.getPushToken());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 取得退費帳戶登記狀態
    public void F1() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clsno", u0);
            TuitionApi api = new TuitionApi(this);
            api.getRefundAccount(T.getPendingToken(), jsonObject, T.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailure(JSONObject jsonResult, String apiName) {
        try {
            String strMsg = jsonResult.has("message") ? jsonResult.getString("message") : getString(R.string.unkoown_error);
            // Only the text after the first colon is shown; a message with no colon is shown
            // whole, since indexOf returns -1 and the substring starts at 0.
            strMsg = strMsg.substring(strMsg.indexOf(":") + 1);
            // A failure of the refund-state call gives no dialog; the refund panel simply stays as
            // it was.
            if(apiName.equals("refund_account")) return;
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(strMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject json) throws JSONException {
        AppLog.a(S, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {

            case "getClassStdList":
                o0 = response;
                w1(o0);     //取得  學生總數
                // The class list resets the title to model plus class name, which leaves search
                // mode and shows the panels again.
                B1(String.format("%s %s", t0, v0), 4);
                break;

            case "queryStd":
                o0 = response;
                w1(o0);

                // Search results set the title to the bare model name, which switches on search
                // mode in B1.
                B1(t0, 4);
                break;

            case "getVerifyList":
                // The banner shows the number of pending binding requests and hides when none are
                // pending.
                if(response.length() > 0){
                    j0.setVisibility(View.VISIBLE);

                    e0.setText(String.format("您有%s筆親師生平台帳號綁定申請待審核",response.length()));
                }else{
                    j0.setVisibility(View.GONE);
                }

                break;

            case "refund_account":
                A1(response);
                break;
        }
    }

    private void A1(JSONArray jsonArray) throws JSONException {
        l0.setVisibility(View.VISIBLE);
        if(jsonArray.length() > 0){
            // 依學號記下登記狀態，再重新整理列表
            x0 = new HashMap<>();
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject json = jsonArray.getJSONObject(i);
                String stdno = json.optString("stdno");
                String verify = json.optString("verify");
                x0.put(stdno, verify);
            }
            w1(o0);
        }
        l0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current rows, including their verify states, are handed over through the app
                // object before the refund list opens.
                SchoolApp.getInstance().setPendingItems(n0);
                Intent intent = new Intent(stdClassListActivity.this, StdRefundListActivity.class);
                intent.putExtra("classname",v0);
                intent.putExtra("classid",u0);
                startActivityForResult(intent,1111);
            }
        });
    }

    @Override
    public void onTagSelected(int type) {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onConfirm() {

    }

    private void B1(String title, int iconType) {
        // The title equals the bare model name only for keyword-search results (queryStd), so r0
        // marks search mode; in that mode the birthday, install, settings and refund panels are
        // hidden.
        if(title.equals(t0)){
            r0 = true;
            X.setVisibility(View.GONE);
            W.setVisibility(View.GONE);
            Y.setVisibility(View.GONE);
            l0.setVisibility(View.GONE);
        }else{
            r0 = false;
            X.setVisibility(View.VISIBLE);
            W.setVisibility(View.VISIBLE);
            // The refund panel comes back only if the refund states were loaded (A1 set its listener).
            if(l0.hasOnClickListeners()){
                l0.setVisibility(View.VISIBLE);
            }
            // The settings panel shows only when the "stdbasicmgt_position" key was present at
            // startup (u1); u1 runs after o1 in t1, so the first call here always sees false.
            if(y0){
                Y.setVisibility(View.VISIBLE);
            }else{
                Y.setVisibility(View.GONE);
            }
        }
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The toolbar fragment is added the first time and replaced on later title changes, so
            // only one toolbar sits in the container.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,iconType));
                ft.commit();
            } else {
                ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,iconType));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCancel() {
        AppLog.a(S, "isquery = " + r0);
        // Outside search mode, back closes the screen; in search mode it reloads the full class
        // list and clears the keyword, so a second back is needed to leave.
        if (!r0) {
            AppLog.a(S, "flag = " + r0);
            finish();
        } else {
            C1(u0);         //執行查詢班級StdList
            f0.setText("");
        }
    }

    public class StdListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public StdListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
            StdListAdapter.StdViewHolder holder = new StdListAdapter.StdViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, @SuppressLint("RecyclerView") final int position) {
            final StdViewHolder holder = (StdViewHolder) holder1;
            try {
                final JSONObject obj = n0.get(position);
                String Day1 = obj.optString("birthday");
                final String stdno = obj.optString("no");
                final String stdengno = obj.optString("ename");
                final String sex = obj.optString("sex");
                final String stdname = obj.optString("name");
                final String stdid = obj.optString("id");
                final String stdno2 = obj.optString("stdno");
                final String app = obj.optString("app");
                final String studentno = obj.optString("year");
                final String classno = obj.optString("classno");
                final String acc = obj.optString("acc");                      //設定帳號
                final String classname = obj.optString("classname");

                StudentInfo stdin = StudentStore.getInstance(stdClassListActivity.this).findByRawKey(stdno2);
                if (stdin == null) {
                    stdin = new StudentInfo();
                }
                // In search mode the ID number comes from the locally stored student, found by
                // stdno; otherwise it comes from the row. A missing stored student gives an empty
                // StudentInfo.
                String idno = r0 ? stdin.getIdno() : obj.optString("idno");
                final String flagIdno = idno;

                String info = String.format(" %s %s號 %s ", classname, stdno, stdname);
                holder.nameText.setText(info);

                String tmp = sex;
                holder.sexText.setText(sex);
                // Anything other than "男" gets the second color.
                if (tmp.equals("男"))
                    holder.sexText.setTextColor(Color.parseColor("#4c7fe0"));
                else
                    holder.sexText.setTextColor(Color.parseColor("#ff769b"));
                PersonalPhotoLoader.showStudentPhoto(holder.photoImage, U.getSchno(), stdin.getStdId());
                // The icon is reset first because recycled holders keep the previous row's image.
                holder.favoriteImage.setImageResource(R.drawable.icon_unfavorite);

                if (app.equals("1")) {
                    holder.appImage.setVisibility(View.VISIBLE);
                } else {
                    holder.appImage.setVisibility(View.GONE);
                }

                StdFavorite stdFav = StdFavoriteStore.getInstance(stdClassListActivity.this).findByUserAndIdno(U.getUserid(), flagIdno);        //啟用/關注列表
                if (stdFav != null)
                    holder.favoriteImage.setImageResource(R.drawable.icon_favorite);

                if (acc.equals("1")) {
                    holder.accText.setVisibility(View.VISIBLE);
                } else {
                    holder.accText.setVisibility(View.GONE);
                }
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {           ////學生詳細頁面
                        try {
                            r1(flagIdno, classname, stdno, stdname);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The store is checked again at click time rather than using the value
                        // from binding, so repeated taps toggle correctly.
                        StdFavorite stdFav = StdFavoriteStore.getInstance(stdClassListActivity.this).findByUserAndIdno(U.getUserid(), flagIdno);
                        if (stdFav != null) {
                            holder.favoriteImage.setImageResource(R.drawable.icon_unfavorite);
                            StdFavoriteStore.getInstance(stdClassListActivity.this).deleteById(stdFav.getId());
                        } else {
                            holder.favoriteImage.setImageResource(R.drawable.icon_favorite);
                            StdFavoriteStore.getInstance(stdClassListActivity.this).add(U.getUserid(), stdno2, flagIdno, String.format(" %s %s號 %s ", classname, stdno, stdname), n0.get(position).optString("sex"), app);
                        }
                        // The favorite count in the header is refreshed after each toggle.
                        x1();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return n0.size();
        }

        class StdViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText, sexText;
            RoundedImageView photoImage;
            ImageView favoriteImage, appImage;
            LinearLayout itemLayout;
            AlleTextView accText;

            StdViewHolder(View parent) {
                super(parent);
                itemLayout = (LinearLayout) parent.findViewById(R.id.search_itemLayout1);
                nameText = (AlleTextView) parent.findViewById(R.id.search_itemText1);
                sexText = (AlleTextView) parent.findViewById(R.id.search_itemText2);
                photoImage = parent.findViewById(R.id.search_itemImg1);
                favoriteImage = (ImageView) parent.findViewById(R.id.search_itemImg2);
                appImage = (ImageView) parent.findViewById(R.id.search_itemImg3);
                accText = parent.findViewById(R.id.tv_acc);

            }
        }
    }
    private void r1(String idNo, String classname, String stdno, String detail) {
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno", idNo);
        intent.putExtra("classname", classname);
        intent.putExtra("no", stdno);
        intent.putExtra("name", detail);
        startActivity(intent);
    }


}
