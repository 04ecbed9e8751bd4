/*
 * Lets a parent write a message to a school staff member. On creation it requests the staff list
 * for the current student (getStcTea), and the response fills a tag flow whose chips set the
 * shared recipient object when tapped. The toolbar's onSubmit checks that a recipient and content
 * exist, builds the payload from the recipient and the student fields looked up by the user's seq,
 * and sends it as updateMsg. One loading dialog covers both requests, and a successful updateMsg
 * response closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassBookApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.weldalor.ui.WeldaLorCards;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import toolbar.TabCallback;
import toolbar.ToolbarFragment;

public class CommMsgAddActivity extends NetworkStatusActivity implements ApiCallback, TabCallback {
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final File attachment = null;
    private SchoolApp session;
    private AccountData accountData;
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;
    private TagFlowLayout tagFlow;
    private AlleTextView titleCount;
    private EditText contentInput;
    /**
     * Holds the chosen staff member's rec_name, rec_idno and rec_role. It is written on chip
     * selection and read when drawing chips and when submitting. It starts empty, so optString
     * returns an empty string until a chip is picked.
     */
    private final JSONObject recipient = new JSONObject();

    private void submitMessage() {
        // Both checks stop before any request is sent. An empty staff response means no chip can
        // be chosen, so submission stays blocked here.
        if (StringUtil.isBlank(recipient.optString("rec_idno"))) {
            showAlert(getString(R.string.notice), "請選擇留言對象");
            return;
        }
        if (StringUtil.isBlank(contentInput.getText().toString())) {
            showAlert(getString(R.string.notice), "請輸入留言內容");
            return;
        }
        try {
            JSONObject object = new JSONObject();
            // The user's seq, parsed as a number, picks which student's code, name and seat number
            // go into the payload.
            int seq = Integer.parseInt(WeldaLorCards.getUserSeq(this));
            object.put("rec_idno", recipient.optString("rec_idno"));
            object.put("rec_name", recipient.optString("rec_name"));
            object.put("rec_role", recipient.optString("rec_role"));
            object.put("cnt", contentInput.getText().toString());
            object.put("clsno", WeldaLorCards.getStudentCode(this, seq));
            object.put("clsname", WeldaLorCards.getHashedStudentCode(this, seq));
            object.put("stdname", WeldaLorCards.getStudentName(this, seq));
            object.put("seat_no", WeldaLorCards.getStudentNo(this, seq));
            // sendMessage adds the method name and posts the request; only JSONException is caught
            // around this block.
            sendMessage(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(CommMsgAddActivity.this).getAccount();
        loadingDialog = new ProgressDialog(CommMsgAddActivity.this);
        inflater = LayoutInflater.from(CommMsgAddActivity.this);
        bindViews();
        setupToolbar();
        fetchStaff();
    }

    private void bindViews() {
        tagFlow = findViewById(R.id.tagflow);
        titleCount = findViewById(R.id.tv_title_cnt);
        contentInput = findViewById(R.id.edit_cnt);
        WeldaLorCards.bindCharCounter(titleCount, contentInput, "內容", 300);
    }

    /**
     * The adapter callbacks capture the same list, so the position from onSelected indexes the
     * same staff entries that getView draws.
     */
    private void setupTagFlow(List<JSONObject> list) {
        tagFlow.setAdapter(new TagAdapter<JSONObject>(list) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                try {
                    JSONObject target = list.get(position);
                    recipient.put("rec_name", target.optString("name"));
                    recipient.put("rec_idno", target.optString("idno"));
                    // Every recipient picked here gets the role "sch".
                    recipient.put("rec_role", "sch");
                    // Redraws all chips so getView recomputes which one matches the new rec_idno.
                    notifyDataChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View getView(FlowLayout parent, int pos, JSONObject obj) {
                View view = inflater.inflate(R.layout.item_type4, parent, false);
                CardView cardView = view.findViewById(R.id.cardview);
                ImageView imageView = view.findViewById(R.id.img_left);
                AlleTextView textView = view.findViewById(R.id.tv_cnt);
                imageView.setVisibility(View.GONE);
                // Chips are matched to the recipient by idno, not by position. After tapping a
                // chip whose idno is A, every chip with idno A gets the highlighted style and the
                // rest stay plain.
                String name = obj.optString("name");
                String idno = obj.optString("idno");
                textView.setText(name);
                // Highlight the currently chosen recipient
                if (idno.equals(recipient.optString("rec_idno"))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    cardView.setCardBackgroundColor(Color.parseColor("#8aa3f3"));
                } else {
                    textView.setTextColor(Color.parseColor("#323232"));
                    cardView.setCardBackgroundColor(Color.WHITE);
                }
                return view;
            }
        });
    }

    private void setupToolbar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment toolbar = fm.findFragmentById(R.id.modeltopLayout);
            ToolbarFragment fragment = new ToolbarFragment(this);
            // Adds the toolbar fragment on a fresh layout and replaces an existing one otherwise,
            // committing even after state is saved.
            if (toolbar == null) {
                ft.add(R.id.modeltopLayout, fragment);
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.modeltopLayout, fragment);
                ft.commitAllowingStateLoss();
            }
            // Sets the title and a right-side send button; onSubmit below leads to submitMessage.
            fragment.setLeftIcon(R.drawable.icon_chevron_left)
                    .setTitle("建立留言")
                    .setRightButton("送出");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String msg) {
        new android.app.AlertDialog.Builder(CommMsgAddActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void fetchStaff() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject object = new JSONObject();
        try {
            object.put("method", "getStcTea");
            // If the seq is not a number, parseInt throws, the exception is printed, and the
            // request still goes out without stdidno.
            object.put("stdidno", WeldaLorCards.getStudentIdno(this, Integer.parseInt(WeldaLorCards.getUserSeq(this))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply arrives in onSuccess as "getStcTea" and fills the tag flow.
        new ClassBookApi(CommMsgAddActivity.this).selectClassStc("getStcTea", session.getTargetUrlBase(), object, session.getAccessToken());
    }

    private void sendMessage(JSONObject object) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            // Adds the method name to the caller's payload itself before posting it.
            object.put("method", "updateMsg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ClassBookApi(CommMsgAddActivity.this).updateClassMessage("updateMsg", SchoolApp.getInstance().getTargetUrlBase(), object, SchoolApp.getInstance().getAccessToken());
    }

    @Override
    public void onFailure(JSONObject json, String apiName) {
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_msg_add);
        SchoolApp.getInstance().registerActivity(this);
        init();
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onSubmit() {
        submitMessage();
    }

    @Override
    public void onTabSelected(String text, int pos) {

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject result) {
        AppLog.log(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + result);
        loadingDialog.dismiss();
        switch (apiName) {
            case "updateMsg":
                JSONObject obj = para.optJSONObject(0);
                // A missing first object, or a value of 0 or less, shows an error alert and leaves
                // the screen open for another try.
                if ((obj != null) && (obj.optInt("value") > 0)) {
                    Toast.makeText(CommMsgAddActivity.this, "新增成功", Toast.LENGTH_SHORT).show();
                    onClose();
                } else {
                    showAlert(getString(R.string.error), "新增失敗");
                }
                break;
            case "getStcTea":
                // An empty staff list leaves the tag flow without an adapter. Otherwise each
                // element is copied into a List, because TagAdapter takes a list.
                if (para.length() > 0) {
                    List<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < para.length(); i++) {
                        list.add(para.optJSONObject(i));
                    }
                    setupTagFlow(list);
                }
                break;
            default:
                break;
        }
    }
}
