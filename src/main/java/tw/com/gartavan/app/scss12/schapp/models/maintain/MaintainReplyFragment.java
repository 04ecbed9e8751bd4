/*
 * Shows a reply form for one maintenance record and sends the reply. onAttach stores the host
 * MaintainActivity, the session, the image and file helpers and the account. onCreateView binds
 * the views and then calls loadMaintain with the record number held by MaintainListFragment;
 * loadMaintain sets the title and wires the click handlers. The status, method, factory and date
 * pickers fill the shared ReplyData. The send button validates it and posts it through
 * MaintainApi, and it also mails the requester for some statuses. Photos from the camera or the
 * gallery come back through onActivityResult into the static imagePath.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import app.api.MaintainApi;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.MaintainStore;
import app.data.TeacherCache;
import files.FilePicker;
import app.model.AccountData;
import app.model.MaintainRecord;
import app.model.PersonRecord;
import app.util.DateTools;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class MaintainReplyFragment extends Fragment {

    /**
     * Static, so it keeps the last loaded record's id across fragment instances; -1 until
     * loadMaintain finds a record.
     */
    public static long maintainId = -1;//回復的id
    /**
     * Set in onActivityResult from the picked file or the camera file.
     */
    public static String imagePath = "";//存圖片的路徑
    /**
     * Set to true in onActivityResult after any result.
     */
    public static boolean imageChanged;//判斷有無改變圖片
    /**
     * Simple class name: the text after the last dot of the full class name, used as the log tag.
     */
    final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Package access, because HandleChoiceListener and ModChoiceListener write their picks
     * straight into it.
     */
    final ReplyData replyData = new ReplyData();
    /**
     * Filled when the camera is started and read back when the camera result arrives.
     */
    private File photoFile = null;//使用相機拍攝的圖檔
    private LinearLayout statusLayout;
    private LinearLayout methodLayout;
    LinearLayout finishTimeLayout;
    LinearLayout factoryLayout;
    //關閉、送出&上傳照片按鈕
    private AlleTextView cancelButton, replyButton, pictureButton;
    EditText contentEdit, moneyEdit;
    private SchoolApp session;
    /**
     * Set in onAttach by casting the host, so this fragment only works inside a MaintainActivity.
     */
    MaintainActivity activity;
    private ImageView pictureView;// 照片元件
    private AccountData userInfo;
    private ImageTools imageCapture; // for take picture
    private FilePicker filePicker;            // 圖檔挑選器
    AlleTextView titleView, statusView, methodView, factoryView, finishTimeView;

    /**
     * 回到主fragment
     */
    private void openFragment() {
        //回到主fragment
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * 日期選擇器
     */
    private void showDatePicker() {
        // The picker opens on today's year, month and day.
        Calendar mDate = Calendar.getInstance();
        new DatePickerDialog(activity, onDateSetListener, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    //日期選擇器
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker months are zero-based, so one is added and single digits get a leading
            // zero; month 0 becomes "01", and day 5 becomes "05" on the next line.
            String m = (month + 1) < 10 ? "0" + (month + 1) : String.valueOf((month + 1));
            String d = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);

            // The eight-digit year-month-day string is kept raw in repairTime, while the view
            // shows the DateTools-formatted text.
            String getTime = year + m + d;
            //date string format
            String time = DateTools.formatWithPattern(getTime, false, "7");
            finishTimeView.setText(time);
            replyData.repairTime = getTime;
        }
    };

    /**
     * get this week color
     */
    int getWeekdayColor() throws JSONException {
        GregorianCalendar now = new GregorianCalendar();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weekday - 1 indexes the seven
        // theme entries from 0; Wednesday (4) reads entry 3.
        int weekday = now.get(Calendar.DAY_OF_WEEK);//get number 1~7 (星期日-星期六)
        String color = session.getThemes().getJSONObject((weekday - 1)).optString("background");
        return Color.parseColor(color);//get Color
    }

    /**
     * load maintain data
     */
    private void loadMaintain(String detailNo) {
        // The record is looked up locally by its number. When none is found, a toast shows and the
        // method returns before any handler is set, so cancel, send and the pickers stay inert;
        // only the back arrow set in onCreateView still works.
        MaintainRecord maintain = MaintainStore.getInstance(activity).findByNo(detailNo);
        if (maintain == null) {
            Toast.makeText(activity, "查無資料", Toast.LENGTH_LONG).show();
            return;
        }
        maintainId = maintain.getId();//get id
        titleView.setText(maintain.getItemName());//get ItemName
        //狀態map，key:中文值 value:代號
        Map<String, String> handleMap = activity.getStatusMap();
        //維修方式的map，key:中文值 value:代號
        Map<String, String> modMap = activity.getRepairTypeMap();
        // The dialog lists labels in the map's key-set order, which is also the order the listener
        // indexes into.
        String[] handleArr = handleMap.keySet().toArray(new String[]{});
        // The selector objects receive this fragment so that their listeners can update its views
        // and replyData.
        statusLayout.setOnClickListener(new HandleSelector(this, handleArr, handleMap));
        String[] modArr = modMap.keySet().toArray(new String[]{});
        methodLayout.setOnClickListener(new ModSelector(this, modArr, modMap));
        //set factory listener
        factoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Row 0 is shown as checked, but factoryId stays -1 until a row is actually
                // tapped. The names and the name-to-id JSON live statically on MaintainActivity,
                // and getInt throws JSONException for a name with no id.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.select)
                        .setSingleChoiceItems(MaintainActivity.factoryNames, 0, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ListView lw = ((AlertDialog) dialog).getListView();
                                Object checkedItem = lw.getCheckedItemPosition();
                                try {
                                    factoryView.setText(MaintainActivity.factoryNames[(int) checkedItem]);
                                    factoryView.setTextColor(getWeekdayColor());
                                    replyData.factoryId = MaintainActivity.factoryIdMap.getInt(MaintainActivity.factoryNames[(int) checkedItem]);
                                    AppLog.log(tag, "setFactory=" + replyData.factoryId);
                                } catch (JSONException jex) {
                                    jex.printStackTrace();
                                }
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        //set finish time listener
        finishTimeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the picker sets a date here; statuses 04, 05 and 06 hide this row and fill
                // the time themselves.
                showDatePicker();
            }
        });
        //關閉按鈕的動作
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFragment();
            }
        });
        //送出
        replyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in order: status, then factory (only while its row is visible), then
                // repair time. Only the first thing missing raises a toast.
                boolean checkReply = true;
                if (replyData.handle == null) {
                    Toast.makeText(activity, R.string.maintain_select_status, Toast.LENGTH_SHORT).show();
                    checkReply = false;
                } else if (factoryLayout.getVisibility() == View.VISIBLE && replyData.factoryId == -1) {
                    Toast.makeText(activity, R.string.maintain_select_factory, Toast.LENGTH_SHORT).show();
                    checkReply = false;
                } else if (replyData.repairTime == null) {
                    Toast.makeText(activity, R.string.maintain_select_estimated_date, Toast.LENGTH_SHORT).show();
                    checkReply = false;
                }
                if (checkReply) {
                    // The method is optional, so an unpicked method is sent as an empty string
                    // rather than null.
                    if (replyData.mod == null) replyData.mod = "";//可選，沒點選就是空值
                    // maintain is the record captured when loadMaintain ran, so id and number come
                    // from it, not from the static maintainId.
                    replyData.id = maintain.getId();
                    replyData.number = maintain.getNo();
                    replyData.memo = contentEdit.getText().toString().trim();
                    replyData.money = moneyEdit.getText().toString().trim();
                    replyData.fixName = userInfo.getUserid();
                    AppLog.log(tag, replyData.handle + "/" + replyData.mod + "/" + replyData.memo + "/"
                            + replyData.money + "/" + replyData.repairTime);
                    // The update request is issued first, and the mail goes out only after it, and
                    // only for codes 05 and 04 when the record has a non-empty mail address.
                    submitReply(replyData);//更新回覆
                    if ((replyData.handle.equals("05") || replyData.handle.equals("04")) && !maintain.getMailAddress().equals(""))
                        sendReplyMail(maintain, replyData);//寄送mail通知
                    activity.showLoading();
                }
            }
        });
        //上傳照片按鈕
        pictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] ways = new String[]{"相機", "圖片庫"};
                // which is the list index: 0 starts the camera, and 1 opens the gallery picker for
                // image types.
                new AlertDialog.Builder(activity).setTitle("請選擇照片來源").setSingleChoiceItems(ways, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                // The returned file is kept so that onActivityResult can fix its
                                // rotation and read its path.
                                photoFile = imageCapture.captureImage();
                                break;
                            case 1:
                                // 圖片來源產生選擇項目
                                filePicker.pickFile("image/*");
                                break;
                        }
                    }
                }).setNeutralButton("取消", null).show();
            }
        });

        //可以不用選，直接點圖片一樣能選圖片或拍照片
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the picture reuses the same source dialog as the button.
                pictureButton.performClick();
            }
        });
    }

    /**
     * 照片回傳(相機和相片集)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 檔案選取
        if (requestCode == 9973) {
            // In this branch the result goes to the file picker, which then supplies the chosen
            // files.
            filePicker.handleResult(requestCode, resultCode, data);
            File[] files = filePicker.getFiles();
            if (files == null) return;
            // Each pass overwrites imagePath, so with several files the last one's path is kept.
            for (int i = 0; i < files.length; i++) {
                imagePath = files[i].getAbsolutePath();
            }
        } else if (requestCode == 9981) {
            // 拍照存檔完畢
            if (resultCode == Activity.RESULT_OK) {
                // 取出拍好的相片
                if (photoFile != null) {
                    // 調整直向旋轉角度
                    imageCapture.fixOrientation(photoFile);
                    // imagePath changes only when the camera returned RESULT_OK and a capture file
                    // exists.
                    imagePath = photoFile.getAbsolutePath();
                }
            }
        }
        // These steps run after every result, including a cancelled shot: the flag is set, the
        // button is hidden, and Glide loads whatever imagePath holds at that point.
        imageChanged = true;
        //hide button
        pictureButton.setVisibility(View.GONE);
        pictureView.setVisibility(View.VISIBLE);
        Glide.with(this).load(imagePath).into(pictureView);

    }

    /**
     * 初始化
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MaintainActivity.
        this.activity = (MaintainActivity) activity;
        this.session = SchoolApp.getInstance();
        this.imageCapture = new ImageTools(activity);
        this.filePicker = new FilePicker(activity);
        try {
            // If the account lookup throws, userInfo stays null; the send handler reads its user
            // id later.
            userInfo = AccountRepository.getInstance(this.activity).getAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新回復
     */
    protected void submitReply(ReplyData replyData) {
        // The keys are the update request's field names. f_id stays -1 when no factory was chosen,
        // and mod is an empty string when no method was picked.
        JSONObject params = new JSONObject();
        try {
            params.put("id", replyData.id);
            params.put("no", replyData.number);
            params.put("mode", "reply");
            params.put("handle", replyData.handle);
            params.put("f_id", replyData.factoryId);
            params.put("mod", replyData.mod);
            params.put("memo", replyData.memo);
            params.put("money", replyData.money);
            params.put("repair_time", replyData.repairTime);
            params.put("fix_name", replyData.fixName);
            (new MaintainApi(activity)).updateMaintainDetail(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void sendReplyMail(MaintainRecord maintain, ReplyData data) {
        JSONObject params = new JSONObject();
        try {
            // The repairer's record is found by the user id stored in fixName, to give a display
            // name for the mail.
            PersonRecord teacher = TeacherCache.getInstance(activity).findByIdText(data.fixName);
            // The status and method codes are turned back into their labels through the activity.
            // The description line shows the reply memo only when the record's own content is
            // non-empty, and otherwise "無". The repairer line shows "-" when the name is null.
            String replyContent = String.format("您好，您的維修單已被回覆，詳情如下\n維修單號：%s\n維修類別：%s\n維修項目：%s\n維修狀態：%s\n維修方式：%s\n維修說明：%s\n維修人員：%s",
                    maintain.getNo(),
                    activity.getLibName(maintain.getLibNo()),
                    maintain.getItemName(),
                    activity.getStatusKeyByValue(data.handle),
                    activity.getRepairTypeKeyByValue(data.mod),
                    maintain.getContent().equals("") ? "無" : data.memo,
                    teacher.getName() == null ? "-" : teacher.getName());
            params.put("mode", "reply");
            params.put("teamail", maintain.getMailAddress());
            params.put("title", getString(R.string.maintain_mail_reply_title));
            params.put("content", replyContent);
            // Logs the full request, including the recipient address and the mail body.
            AppLog.log(tag, "params=" + params);
            (new MaintainApi(activity)).insertMail(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 一開始近ˇ來執行的
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself.
        View view = inflater.inflate(R.layout.models_maintain_reply_frg, container, false);
        //返回上一頁按鈕的RelativeLayout
        RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.maintainDetail_top);
        //返回上一頁
        ImageView backNextPage = (ImageView) view.findViewById(R.id.maintainDetail_back);
        statusLayout = (LinearLayout) view.findViewById(R.id.rm_status_layout);
        methodLayout = (LinearLayout) view.findViewById(R.id.rm_method_layout);
        finishTimeLayout = (LinearLayout) view.findViewById(R.id.rm_finishtime_layout);
        factoryLayout = (LinearLayout) view.findViewById(R.id.rm_factory_layout);
        contentEdit = (EditText) view.findViewById(R.id.rm_content);
        moneyEdit = (EditText) view.findViewById(R.id.rm_money);
        //綁定元件
        this.titleView = (AlleTextView) view.findViewById(R.id.rm_title);
        this.statusView = (AlleTextView) view.findViewById(R.id.rm_status);
        this.methodView = (AlleTextView) view.findViewById(R.id.rm_method);
        this.factoryView = (AlleTextView) view.findViewById(R.id.rm_factory);
        this.finishTimeView = (AlleTextView) view.findViewById(R.id.rm_finishtime);
        this.replyButton = (AlleTextView) view.findViewById(R.id.reply);
        this.cancelButton = (AlleTextView) view.findViewById(R.id.cancel);
        this.pictureButton = (AlleTextView) view.findViewById(R.id.btn_maintain_picture);
        this.pictureView = view.findViewById(R.id.maintain_picture);
        //loading main layout
        loadMaintain(MaintainListFragment.detailNo);

        //點擊返回，則跳回前一頁
        backNextPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFragment();
            }
        });

        return view;
    }

    /**
     * 填寫維修回復的資訊
     */
    class ReplyData {
        /**
         * The -1 and null defaults mean "not chosen"; the send check tests handle == null,
         * factoryId == -1 and repairTime == null.
         */
        long id = -1;
        int factoryId = -1;
        String number = null;
        String handle = null;
        String mod = null;
        String memo = null;
        String money = null;
        String repairTime = null;
        String fixName = null;
    }

}
