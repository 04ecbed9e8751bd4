/*
 * Shows, for the account's current school year and semester, one row per class with that class's
 * report-card status. `initialize` wires the views and adapter and then asks `ScoreMgtApi2` for
 * the "getScoreStat" data. The server answers through `onSuccess` or `onFailure`, and both close
 * the shared progress dialog. `onSuccess` flattens the classes of every year entry into one list
 * for `ClassAdapter`. A tap on a class whose report cards were generated opens
 * `ScoremgtPaperStdActivity` with that class id.
 */
package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ScoremgtPaperClsActivity extends NetworkStatusActivity implements ApiCallback,ActionListener {
    private SchoolApp session;
    private AccountData account;
    private ProgressDialog progressDialog;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;

    private ClassAdapter adapter;
    /**
     * Class name without its package, used as the log tag; for example
     * "x.y.ScoremgtPaperClsActivity" gives "ScoremgtPaperClsActivity".
     */
    private final String simpleName =this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scoremgt_paper_cls);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    /**
     * Order matters here: the views must be found before the adapter is attached to
     * `recyclerView`, and the request runs last. By then the progress dialog and adapter exist for
     * the callbacks that use them.
     */
    private void initialize(){
        this.session = SchoolApp.getInstance();
        this.account = AccountRepository.getInstance(this).getAccount();

        this.progressDialog = new ProgressDialog(this);

        findViews();

        setupToolbar();

        this.adapter = new ClassAdapter(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(adapter);

        // Requests the class-level statistics; the student screen uses the same API name with a
        // different type.
        loadScoreStat("sesemstat");
    }
    private void findViews(){
        this.noDataView = findViewById(R.id.noData);
        this.recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar when the container is empty and replaces it otherwise, so a fragment that
     * the fragment manager restored is not stacked under a new one. `commitAllowingStateLoss` lets
     * the commit go through even if the activity state was already saved.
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

    /**
     * The cancel action from `ActionListener` closes this screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    /**
     * Shows the progress dialog, builds the request body and starts the call. The reply comes back
     * asynchronously through `onSuccess` or `onFailure`, tagged with the API name "getScoreStat".
     */
    protected void loadScoreStat(String type){
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();
        try{
            JSONObject targetSesem =new JSONObject();
            targetSesem.put("seyear",this.account.getSeyear());
            targetSesem.put("sesem",this.account.getSesem());
            // Joins year and semester as text, e.g. seyear 112 and sesem 1 give "1121".
            targetSesem.put("value",String.format("%s%s",this.account.getSeyear(),this.account.getSesem()));

            JSONObject rawObject =new JSONObject();
            rawObject.put("type",type);
            rawObject.put("targe_sesem",targetSesem);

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
            // Keeps only the text after the first colon, so "E01:timeout" shows "timeout". Without
            // a colon `indexOf` returns -1, the start becomes 0 and the whole message is shown.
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
                // An empty response leaves the adapter and the no-data view as they were.
                if (response.length()>0){
                    JSONObject yearobject = response.optJSONObject(0);
                    JSONArray yearlist;
                    if (yearobject.has("yearlist"))
                        yearlist = yearobject.optJSONArray("yearlist");
                    else
                        yearlist = new JSONArray();
                    List<JSONObject> yearclslist= new ArrayList<>();
                    // Flattens every year's "basclslist" into one list, keeping order; e.g. two
                    // years with 3 and 2 classes give 5 rows. A year without "basclslist"
                    // contributes nothing.
                    for(int i=0;i<yearlist.length();i++) {
                        JSONObject cls = yearlist.optJSONObject(i);
                        JSONArray clslist;
                        if (cls.has("basclslist"))
                            clslist = cls.optJSONArray("basclslist");
                        else
                            clslist = new JSONArray();
                        for (int j = 0; j < clslist.length(); j++)
                            yearclslist.add(clslist.optJSONObject(j));
                    }
                    this.adapter.setItems(yearclslist);
                }
            }
        }
    }

    /**
     * Binds class rows from raw `JSONObject`s. It also toggles the activity's no-data view, so it
     * depends on `findViews` having run.
     */
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;

        private final LayoutInflater inflater;
        public ClassAdapter(Context context){
            this.items = new ArrayList<>();
            this.inflater = LayoutInflater.from(context);

        }
        /**
         * Keeps the caller's list as given, redraws all rows, and shows the no-data view only when
         * the list is empty.
         */
        public void setItems(List<JSONObject> items){
            this.items = items;
            notifyDataSetChanged();
            if(items.size()>0)
                ScoremgtPaperClsActivity.this.noDataView.setVisibility(View.GONE);
            else
                ScoremgtPaperClsActivity.this.noDataView.setVisibility(View.VISIBLE);
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because `onCreateViewHolder` only creates `ClassViewHolder`s.
            final ClassViewHolder viewHolder = (ClassViewHolder) holder;
            try{
                JSONObject item = this.items.get(position);
                final String classid = item.optString("classid");
                final String classname = item.optString("classname");
                int student_count = item.optInt("student_count");
                int download_count = item.optInt("download_count");
                double download_rate = item.optDouble("download_rate");
                String onlinesubmit = item.optString("online_submit0");
                String online_submit_time = DateTools.formatPattern(item.optString("online_submit_time0"),true,"yyyy-MM-dd HH:mm");

                // Students who have not downloaded, e.g. 30 students with 25 downloads give 5.
                int count  = student_count - download_count;

                // Only the value "1" counts as generated; a missing field reads as an empty string
                // and takes the else branch.
                if(onlinesubmit.equals("1")){
                    // "%%" prints a literal percent sign after the rate, so a rate of 83.3 shows
                    // as "83.3%".
                    String str=String.format("%s 已產生成績單\n已下載人數%s人 未下載人數%s人\n下載率%s%%",
                            online_submit_time,download_count,count,download_rate);
                    String str1=String.format("%s 已產生成績單",online_submit_time);
                    String str2=String.format("未下載人數%s人",count);

                    // The first line starts the text, so `index1` is 0 and the green span covers
                    // the time plus the status phrase. The red span covers the first occurrence of
                    // the not-downloaded phrase on the second line.
                    int index1=str.indexOf(str1);
                    int endindex1=str.indexOf(str1)+str1.length();

                    int index2=str.indexOf(str2);
                    int endindex2=str.indexOf(str2)+str2.length();

                    // Highlight the submission line and the not-downloaded count
                    SpannableString spannableString = new SpannableString(str);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#65BFA0")),index1,endindex1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5d5d")),index2,endindex2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    viewHolder.contentView.setText(spannableString);
                    // Visibility and click listener are set on every bind because row views are
                    // recycled; a reused row must not keep another class's arrow or tap target.
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The class id travels as an extra that the student screen reads to
                            // build its own request.
                            Intent intent=new Intent(ScoremgtPaperClsActivity.this,ScoremgtPaperStdActivity.class);
                            intent.putExtra("classid",classid);
                            startActivity(intent);
                        }
                    });
                }else{
                    String content="成績輸入中，尚未產生成績單";
                    SpannableString spannableString = new SpannableString(content);
                    // 13 is the length of this fixed text, so the blue span covers all of it.
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5786C9")),0,13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    viewHolder.contentView.setText(spannableString);
                    viewHolder.imageView.setVisibility(View.GONE);
                    // Clearing the listener stops a recycled row from still opening the previous
                    // class.
                    viewHolder.layout.setOnClickListener(null);
                }
                viewHolder.titleView.setText(classname);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching lets RecyclerView apply the parent's
            // layout params and add the view itself.
            View view = this.inflater.inflate(R.layout.item_std_score_cls,parent,false);
            return new ClassViewHolder(view);
        }
        /**
         * Caches the row's views so binding does not look them up again.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleView;
            AlleTextView contentView;
            ImageView imageView;
            ClassViewHolder(View itemView){
                super(itemView);
                this.layout=itemView.findViewById(R.id.layout);
                this.titleView = itemView.findViewById(R.id.tv_title);
                this.contentView = itemView.findViewById(R.id.tv_content);
                this.imageView = itemView.findViewById(R.id.img);
            }
        }
    }
}
