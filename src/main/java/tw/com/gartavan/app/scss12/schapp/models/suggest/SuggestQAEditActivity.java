/*
 * Shows a form for creating or editing a question-and-answer entry, made up of a category tag, a
 * question, an answer and a pin-to-top switch. onCreate runs initPage, which reads the intent
 * flags, binds the views, attaches the length counters and the tag adapter, prefills the fields
 * and then asks the server for the category list. Server replies come back through onSuccess,
 * which sends the category list to parseSuggestTypes and handles the insert or update results. The
 * tag adapter, the parser and onConfirm all share selectedTypeId. onConfirm checks the input and
 * sends either an insertQA or an updateQA request, chosen by isEdit.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.SuggestApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SuggestQAEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private SchoolApp session;
    private AccountData accountData;
    /**
     * Holds the text after the last dot of the runtime class name, for example
     * "a.b.SuggestQAEditActivity" gives "SuggestQAEditActivity". onSuccess uses it as the log tag.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);


    private LayoutInflater inflater;
    TagFlowLayout flowLayout;
    AlleTextView questionEmsText;
    AlleTextView answerEmsText;
    EditText questionEdit;
    EditText answerEdit;
    Switch topSwitch;

    /**
     * When isEdit is true, editData holds the entry being edited; its id and suggest_type_id are
     * used when parsing categories and when building the update request.
     */
    private boolean isEdit;
    private JSONObject editData;

    /**
     * The TagAdapter is built on this same list instance, so parseSuggestTypes refills it in place
     * instead of replacing it.
     */
    private final ArrayList<JSONObject> typeList = new ArrayList<>();
    /**
     * A value of 0 means no category is chosen, and onConfirm refuses to submit while it stays 0.
     */
    private int selectedTypeId = 0;

    /**
     * When true, fillFields fills the two text boxes from the "qstr" and "astr" extras.
     */
    private boolean isNew = false;

    /**
     * Parses the "data" extra only in edit mode; a JSON error is printed and not rethrown.
     */
    private void readIntent(){
        isEdit = getIntent().getBooleanExtra("isEdit",false);
        isNew = getIntent().getBooleanExtra("isNew",false);

        if(isEdit){
            String data = getIntent().getStringExtra("data");

            try{
                editData = new JSONObject(data);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters: the flags must be read before fillFields uses them, the views must be
     * bound before watchers and the adapter attach to them, and the adapter must exist before
     * loadData's reply refreshes the flow layout.
     */
    private void initPage(){
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        showTitle("意見受理", 17);
        readIntent();
        bindViews();
        addTextWatchers();
        setupTypeAdapter();
        fillFields();
        loadData();
    }

    private void loadData(){
        loadSuggestTypes();
    }

    /**
     * The top flag is stored as a string, so only "1" turns the switch on. If both flags are set,
     * the isNew values are applied last and overwrite the edit text.
     */
    private void fillFields(){
        if(isEdit){
            String question = editData.optString("question");
            String answer = editData.optString("answer");
            String top = editData.optString("top");
            questionEdit.setText(question);
            answerEdit.setText(answer);
            topSwitch.setChecked(top.equals("1"));
        }

        if(isNew){
            String qstr = getIntent().getStringExtra("qstr");
            String astr = getIntent().getStringExtra("astr");
            questionEdit.setText(qstr);
            answerEdit.setText(astr);
        }
    }

    private void bindViews(){
        flowLayout = (TagFlowLayout) findViewById(R.id.flowLayout);
        questionEdit = (EditText) findViewById(R.id.questionEdit);
        answerEdit = (EditText) findViewById(R.id.answerEdit);
        topSwitch = (Switch) findViewById(R.id.topswitch);
        answerEmsText = (AlleTextView) findViewById(R.id.answerEmsText);
        questionEmsText = (AlleTextView)findViewById(R.id.questionEmsText);
    }

    /**
     * The counters only show the current length against 150, so 12 typed characters show "12/150";
     * the limit itself is enforced in onConfirm.
     */
    private void addTextWatchers(){
        questionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                questionEmsText.setText(String.format("%d/150",charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        answerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                answerEmsText.setText(String.format("%d/150",charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * In edit mode, the item whose id matches the entry's suggest_type_id is marked selected.
     * Otherwise the first item is marked. For example, ids [3,5,8] with suggest_type_id 5 select
     * index 1 and set selectedTypeId to 5. If nothing matches, or the array is empty,
     * selectedTypeId keeps its previous value.
     */
    private void parseSuggestTypes(JSONArray response,JSONObject extra)
    throws JSONException{
        typeList.clear();
        for(int i=0; i<response.length(); i++){
            JSONObject originItem = response.getJSONObject(i);
            if(isEdit){
                int originId = originItem.optInt("id");
                int targetId = editData.optInt("suggest_type_id");

                if(originId == targetId){
                    originItem.put("selected",true);
                    selectedTypeId = originItem.optInt("id");
                }
            }else{
                if(i == 0){
                    originItem.put("selected",true);
                    selectedTypeId = originItem.optInt("id");
                }
            }
            typeList.add(originItem);
        }
        // Redraws the tags from the refilled typeList, so the preselected tag shows as
        // highlighted.
        flowLayout.onChanged();
    }

    /**
     * Puts a toolbar fragment into modeltopLayout, adding it when the container is empty and
     * replacing the existing fragment otherwise.
     */
    private void showTitle(String title,int titleTextSize)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        ToolbarFragment toolbarFragment = ToolbarFragment.newInstance(title,titleTextSize);
        if (fragment == null)
        {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        }
        else
        {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        }
    }

    private void setupTypeAdapter(){
        flowLayout.setAdapter(new TagAdapter<JSONObject>(typeList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                // The "selected" key in each JSON item is the only selection state, and getView
                // reads it to decide the styling.
                JSONObject selectedItem = typeList.get(position);

                try{
                    // only one type may be selected at a time
                    for(int i=0; i<typeList.size(); i++){
                        JSONObject item = typeList.get(i);
                        item.put("selected",false);
                    }
                    // The loop above has already cleared the tapped item, so isSelect is false
                    // here and the tapped item always ends up selected.
                    boolean isSelect = selectedItem.has("selected") && selectedItem.getBoolean("selected");
                    selectedItem.put("selected",!isSelect);
                    // Redraws every tag so the previously highlighted one loses its styling.
                    notifyDataChanged();

                    selectedTypeId = selectedItem.optInt("id");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject o) {
                View v = inflater.inflate(R.layout.models_suggest_qa_list_type_item, parent, false);
                LinearLayout layout = v.findViewById(R.id.layout);
                ImageView icon = v.findViewById(R.id.icon);
                AlleTextView textView = v.findViewById(R.id.titleText);

                // Reads the item from typeList by position rather than using the item passed in.
                JSONObject data = typeList.get(position);
                String name = data.optString("name");
                boolean isSelected = data.optBoolean("selected");

                textView.setText(name);
                if(isSelected){
                    layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
                    icon.setVisibility(View.VISIBLE);
                    textView.setTextColor(Color.parseColor("#19ad80"));
                    textView.setInputType(InputType.TYPE_CLASS_TEXT);
                }else{
                    layout.setBackgroundResource(R.drawable.pub_bg_white_selected_white);
                    icon.setVisibility(View.GONE);
                    textView.setTextColor(Color.parseColor("#868686"));
                    textView.setInputType(InputType.TYPE_NULL);
                }

                return v;
            }
        });
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The checks run in order, and the first failure shows a toast and stops: a category must be
     * chosen, then the question and the answer must each be 1 to 150 characters long. For example,
     * a 151-character question is rejected before the answer is checked.
     */
    @Override
    public void onConfirm() {
        if(selectedTypeId == 0){
            Toast.makeText(this,"請選擇問題類別",Toast.LENGTH_LONG).show();
            return;
        }

        if(questionEdit.length() < 1){
            Toast.makeText(this,"請輸入問題描述",Toast.LENGTH_LONG).show();
            return;
        }
        if(questionEdit.length() > 150){
            Toast.makeText(this,"問題字數超過150字",Toast.LENGTH_LONG).show();
            return;
        }

        if(answerEdit.length() < 1){
            Toast.makeText(this,"請輸入答案",Toast.LENGTH_LONG).show();
            return;
        }
        if(answerEdit.length() > 150){
            Toast.makeText(this,"答案字數超過150字",Toast.LENGTH_LONG).show();
            return;
        }

        // The "method" value also serves as the API name passed to SuggestApi, so it must match
        // the case labels in onSuccess.
        JSONObject para = new JSONObject();

        try{
            if(isEdit){
                para.put("method","updateQA");
                para.put("id",editData.optInt("id"));
            }else{
                para.put("method","insertQA");
            }
            para.put("suggest_type_id",selectedTypeId);
            para.put("question",questionEdit.getText().toString());
            para.put("answer",answerEdit.getText().toString());
            // Sends the top flag in the same "1"/"0" string form that fillFields reads.
            para.put("top",topSwitch.isChecked() ? "1" : "0");
        }catch (JSONException e){
            e.printStackTrace();
        }

        if(isEdit){
            updateQA(para);
        }else{
            insertQA(para);
        }
    }

    @Override
    public void onReset2() {

    }

    /**
     * Falls back to the unknown-error text when the reply has no "message". It then keeps only the
     * text after the first colon: "Error: bad input" becomes " bad input", and a message without a
     * colon stays whole because indexOf returns -1.
     */
    @Override
    public void onFailure(JSONObject errorResponse, String apiName) {
        try {
            String title = getString(R.string.error);
            String message = getString(R.string.unkoown_error);

            if(errorResponse.has("message")){
                message = errorResponse.getString("message");
            }
            message = message.substring(message.indexOf(":")+1);
            new AlertDialog.Builder(SuggestQAEditActivity.this).setTitle(title)
                    .setMessage(message).setPositiveButton(getString(R.string.confirm),null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses "getSuggestType" as the API name, which onSuccess routes to parseSuggestTypes.
     */
    protected void loadSuggestTypes(){
        try{
            JSONObject para = new JSONObject();
            para.put("method","getSuggestType");
            new SuggestApi(this).selectSuggestSetting("getSuggestType",
                    session.getTargetUrlBase(), para, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the method from para ("insertQA") as the API name, so the reply reaches the matching
     * case in onSuccess.
     */
    protected void insertQA(JSONObject para){
        try{
            new SuggestApi(this)
                    .insertSuggestSetting(para.optString("method"), session.getTargetUrlBase(), para, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_suggest_qa_edit);
        initPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen; repeat events from a held key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Passes "updateQA" from para as the API name; the request carries the id that onConfirm took
     * from editData.
     */
    protected void updateQA(JSONObject para){
        try{
            new SuggestApi(this)
                    .updateSuggestSetting(para.optString("method"), session.getTargetUrlBase(), para, session.getAccessToken());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra)
    throws JSONException{
        // Logs the API name with both the response array and the extra object before the reply is
        // handled.
        AppLog.log(className, "ApiName = " + apiName + " para = " + response);
        AppLog.log(className, "ApiName = " + apiName + " extra = " + extra);
        switch(apiName){
            case "getSuggestType":
                parseSuggestTypes(response,extra);
                break;
            case "insertQA":
                // RESULT_OK tells the caller the data changed. The screen closes only
                // after the dialog is confirmed.
                setResult(RESULT_OK);
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage("新增成功").setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
                break;
            // Handled the same way as an insert: RESULT_OK is set first, and the screen closes
            // only when the dialog button is pressed.
            case "updateQA":
                setResult(RESULT_OK);
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage("儲存成功").setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCancel();
                            }
                        })
                        .show();
                break;
        }
    }
}
