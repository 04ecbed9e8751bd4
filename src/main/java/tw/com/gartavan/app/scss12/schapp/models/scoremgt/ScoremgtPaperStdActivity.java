/*
 * Lists the students of one class, identified by the "classid" extra from
 * `ScoremgtPaperClsActivity`, with how often and when each student's report card was downloaded.
 * Setup, toolbar and error handling follow the class screen: `initialize` prepares the views and
 * adapter and then sends a "getScoreStat" request of type "getstds". `onSuccess` hands the
 * "stdlist" entries to `StdAdapter`. Each row resolves its class name and student details from
 * `CourseCache` and `StudentStore`.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ScoreMgtApi2;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ScoremgtPaperStdActivity extends NetworkStatusActivity implements ApiCallback,ActionListener {
    private SchoolApp session;
    private AccountData account;
    private ProgressDialog progressDialog;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;

    private StdAdapter adapter;
    /**
     * Log tag taken from the part of the class name after the last dot.
     */
    private final String simpleName =this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scoremgt_paper_std);
        SchoolApp.getInstance().registerActivity(this);

        initialize();
    }

    /**
     * The adapter must be attached before `loadStudentStat` runs so the reply has somewhere to go.
     */
    private void initialize(){
        this.session = SchoolApp.getInstance();
        this.account = AccountRepository.getInstance(this).getAccount();

        this.progressDialog = new ProgressDialog(this);

        findViews();

        setupToolbar();

        this.adapter = new StdAdapter(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);

        loadStudentStat("getstds");

    }
    private void findViews(){
        this.noDataView =findViewById(R.id.noData);
        this.recyclerView= findViewById(R.id.recyclerView);
    }

    /**
     * Reuses the class screen's toolbar title; add versus replace keeps a single toolbar fragment
     * after restoration.
     */
    private void setupToolbar(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft =fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout)==null){
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("成績單統計",4));
            ft.commitAllowingStateLoss();
        }else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("成績單統計",4));
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }
    /**
     * Same API name as the class screen; the server tells the two apart by "type" and by the extra
     * "targe_cls" block holding the chosen class.
     */
    protected void loadStudentStat(String type){
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        try{
            JSONObject targetSesem =new JSONObject();
            targetSesem.put("seyear",this.account.getSeyear());
            targetSesem.put("sesem",this.account.getSesem());
            targetSesem.put("value",String.format("%s%s",this.account.getSeyear(),this.account.getSesem()));

            JSONObject targeCls = new JSONObject();
            // The class id comes from the launching intent.
            targeCls.put("classid",getIntent().getStringExtra("classid"));

            JSONObject rawObject =new JSONObject();
            rawObject.put("type",type);
            rawObject.put("targe_sesem",targetSesem);
            rawObject.put("targe_cls",targeCls);
            new ScoreMgtApi2(this).fetchOnlinePaper("getScoreStat",this.session.getTargetUrlBase(),rawObject,this.session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onFailure(JSONObject result, String apiName) {
        try{
            String messages;
            this.progressDialog.dismiss();
            if (result.has("message")){
                messages=result.getString("message");
            }else{
                messages = getString(R.string.unkoown_error);
            }
            String action =messages.substring(messages.indexOf(":")+1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(action)
                    .setPositiveButton(R.string.confirm,null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) {
        AppLog.log(this.simpleName,"ApiName = " + apiName + " para = " + response);
        this.progressDialog.dismiss();
        switch(apiName){
            case "getScoreStat":{
                if (response.length()>0){
                    JSONObject stdObject = response.optJSONObject(0);
                    JSONArray stdlist;
                    if (stdObject.has("stdlist"))
                        stdlist = stdObject.optJSONArray("stdlist");
                    else
                        stdlist = new JSONArray();
                    List<JSONObject> stdclslist= new ArrayList<>();
                    // Copies each entry in server order without filtering.
                    for(int i=0;i<stdlist.length();i++){
                        JSONObject std = stdlist.optJSONObject(i);
                        stdclslist.add(std);
                    }
                    this.adapter.setItems(stdclslist);
                }
            }
        }

    }
    /**
     * Binds one student per row. Names are looked up locally, so the server rows only need class
     * number and student id.
     */
    public class StdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;

        private final LayoutInflater inflater;

        /**
         * Resolves a class number to its display name.
         */
        private final CourseCache clsNameResolver;

        /**
         * Finds a student's details by numeric id.
         */
        private final StudentStore stdResolver;

        public StdAdapter(Context context){
            this.items = new ArrayList<>();
            this.inflater = LayoutInflater.from(context);
            this.clsNameResolver = CourseCache.getInstance(ScoremgtPaperStdActivity.this);
            this.stdResolver = StudentStore.getInstance(ScoremgtPaperStdActivity.this);
        }
        /**
         * Replaces the rows, refreshes the list and shows the no-data view only for an empty list.
         */
        public void setItems(List<JSONObject> items){
            this.items = items;
            notifyDataSetChanged();
            if(items.size()>0)
                ScoremgtPaperStdActivity.this.noDataView.setVisibility(View.GONE);
            else
                ScoremgtPaperStdActivity.this.noDataView.setVisibility(View.VISIBLE);
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Safe to cast because `onCreateViewHolder` only builds `StdViewHolder`s.
            final StdAdapter.StdViewHolder viewHolder = (StdAdapter.StdViewHolder) holder;
            try{
                JSONObject item = this.items.get(position);
                final String clsno = item.optString("clsno");
                // `optInt` yields 0 when "stdid" is missing or not numeric.
                final int studentId = item.optInt("stdid");
                JSONObject sop;
                // A missing "sop" block becomes an empty object, so `download_times` reads 0 and
                // the row says not yet downloaded.
                if (item.has("sop"))
                    sop = item.optJSONObject("sop");
                else
                    sop = new JSONObject();
                int download_times = sop.optInt("download_times");
                String download_name = sop.optString("download_name");
                String download_time = DateTools.formatPattern(sop.optString("download_time"),true,"yyyy-MM-dd HH:mm");

                final String clsname = clsNameResolver.getClassName(clsno);
                StudentInfo stdinfo = stdResolver.findById(studentId);

                String content="";
                // For example, 2 downloads give "下載2次" followed by the parent's name and the last
                // download time; 0 or a negative count shows the not-downloaded text.
                if (download_times>0)
                    content=String.format("下載%s次 家長%s 最後下載 %s",download_times,download_name,download_time);
                else
                    content="尚未下載";
                // The span text is fixed here; reusing `content` for the title below does not
                // change it.
                SpannableString spannableString = new SpannableString(content);
                // Colours the whole status text blue, whichever branch produced it.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5786C9")),0,content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The full title is set only when the student is found locally. Otherwise the row
                // shows only the class name.
                if (stdinfo!=null) {
                    content=String.format("%s %s號 %s",clsname,stdinfo.getSeatNo(),stdinfo.getName());
                    viewHolder.titleView.setText(content);
                } else {
                    viewHolder.titleView.setText(clsname);
                }
                viewHolder.contentView.setText(spannableString);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Shares the row layout with the class screen.
            View view = this.inflater.inflate(R.layout.item_std_score_cls,parent,false);
            return new StdAdapter.StdViewHolder(view);
        }
        class StdViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleView;
            AlleTextView contentView;
            ImageView imageView;
            /**
             * Caches the row's views.
             */
            StdViewHolder(View itemView){
                super(itemView);
                this.layout=itemView.findViewById(R.id.layout);
                this.titleView = itemView.findViewById(R.id.tv_title);
                this.contentView = itemView.findViewById(R.id.tv_content);
                this.imageView = itemView.findViewById(R.id.img);
                // The arrow image is hidden once at creation, since student rows never get a click
                // listener.
                this.imageView.setVisibility(View.GONE);
            }
        }
    }
}
