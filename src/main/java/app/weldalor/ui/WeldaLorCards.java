/*
 * Binds server JSON records onto card views for replies, announcements, resources, homework,
 * lessons and messages, and wires their clicks to activities, dialogs, file downloads and API
 * posts. The card binders read fields with optString and optInt, so a missing key becomes an empty
 * string or zero. Several binders branch on the account role from getUserType, where sch marks a
 * teacher, par a parent and std a student. The lesson delete and the reply post show a
 * ProgressDialog and pass a wrapping ApiCallback to ClassBookApi, so the calling Context must
 * implement ApiCallback. Static state is shared process-wide: lookup tables filled in the static
 * initializer, ptyItems rebuilt by buildPtyList, and the download index used by lesson cards.
 */
package app.weldalor.ui;

import app.util.DateTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.makeramen.roundedimageview.RoundedImageView;

import files.FileDownloader;

import app.callback.ApiCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.ClassBookApi;

import app.data.StudentStore;
import app.data.AccountRepository;
import app.data.CourseCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommAnnActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkAddActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkClsActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommHwkWriteActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnListActivity;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMsgActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;

import app.model.StudentInfo;

/**
 * Helpers for rendering WeldaLor cards and common WeldaLor actions.
 */
public class WeldaLorCards {
    /**
     * Replaced by a new list on each buildPtyList call, so a caller still holding the old list
     * keeps the stale contents.
     */
    public static List<JSONObject> ptyItems = new ArrayList<>();
    public static List<JSONObject> extraItems = new ArrayList<>();
    /**
     * Five entries filled once in the static initializer, each a JSON object holding a hwk_type
     * code and its display label, in code order 01 to 05.
     */
    public static List<JSONObject> hwkTypes = new ArrayList<>();
    /**
     * bindLessonCard checks containsKey before reading it, so a lesson type with no entry here
     * shows an empty type label.
     */
    public static HashMap<String, String> lsnTypeNames = new HashMap<String, String>();
    /**
     * Maps homework status codes to labels; bindHwkCard reads it for teacher cards, and an unknown
     * code gives null from get.
     */
    public static HashMap<String, String> hwkStatusNames = new HashMap<String, String>();
    /**
     * Maps submission type codes to labels, using the same codes and labels as hwkTypes.
     */
    public static HashMap<String, String> hwkSubmitNames = new HashMap<String, String>();

    static {
        hwkStatusNames.put("00", "草稿");
        hwkStatusNames.put("01", "已派發");
        hwkStatusNames.put("02", "全部完成");
        hwkStatusNames.put("99", "刪除");

        hwkSubmitNames.put("01", "拍照上傳");
        hwkSubmitNames.put("02", "檔案上傳");
        hwkSubmitNames.put("03", "註記完成");
        hwkSubmitNames.put("04", "簡易問答");
        hwkSubmitNames.put("05", "電子問卷");

        // put is declared to throw JSONException, hence the catch; a failure here would leave
        // hwkTypes only partly filled.
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("hwk_type", "01");
            jsonObject1.put("hwk_type_str", "拍照上傳");
            hwkTypes.add(jsonObject1);

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("hwk_type", "02");
            jsonObject2.put("hwk_type_str", "檔案上傳");
            hwkTypes.add(jsonObject2);

            JSONObject jsonObject3 = new JSONObject();
            jsonObject3.put("hwk_type", "03");
            jsonObject3.put("hwk_type_str", "註記完成");
            hwkTypes.add(jsonObject3);

            JSONObject jsonObject4 = new JSONObject();
            jsonObject4.put("hwk_type", "04");
            jsonObject4.put("hwk_type_str", "簡易問答");
            hwkTypes.add(jsonObject4);

            JSONObject jsonObject5 = new JSONObject();
            jsonObject5.put("hwk_type", "05");
            jsonObject5.put("hwk_type_str", "電子問卷");
            hwkTypes.add(jsonObject5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a message card and then picks one of three footer states: the first reply, a reply box
     * for the recipient, or a not-replied notice naming the recipient.
     */
    public static View bindReplyCard(final Context context, View view, final JSONObject object) {
        CardView cardView = (CardView) view.findViewById(R.id.cardview);
        RoundedImageView imgPic = (RoundedImageView) view.findViewById(R.id.img_pic);
        TextView tvNameStd = (AlleTextView) view.findViewById(R.id.tv_name_std);
        TextView tvTime = (AlleTextView) view.findViewById(R.id.tv_time);
        TextView tvNamePar = (AlleTextView) view.findViewById(R.id.tv_name_par);
        TextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt);
        AlleTextView tvReStatus = (AlleTextView) view.findViewById(R.id.tv_re_status);
        CardView cardViewRe = (CardView) view.findViewById(R.id.cardview_re);
        TextView tvReName = (AlleTextView) view.findViewById(R.id.tv_re_name);
        TextView tvReTime = (AlleTextView) view.findViewById(R.id.tv_re_time);
        TextView tvReCnt = (AlleTextView) view.findViewById(R.id.tv_re_cnt);
        LinearLayout linearRe = (LinearLayout) view.findViewById(R.id.linear_re);
        final EditText edit_re_cnt = (EditText) view.findViewById(R.id.edit_re_cnt);
        ImageView imgSend = (ImageView) view.findViewById(R.id.img_send);
        AlleTextView tvReCntLimit = (AlleTextView) view.findViewById(R.id.tv_re_cnt_limit);

        // All three footer views are hidden first, so a reused view does not keep the footer state
        // of an earlier record.
        tvReStatus.setVisibility(View.GONE);
        cardViewRe.setVisibility(View.GONE);
        linearRe.setVisibility(View.GONE);

        // The counter shows the typed length against a limit of 300 with no suffix; it only
        // recolors the count and does not stop typing.
        bindCharCounter(tvReCntLimit, edit_re_cnt, "", 300);

        // A missing uuid becomes an empty string and is sent unchanged as msg_uuid in the reply
        // post.
        final String uuid = object.optString("uuid");

        String cdate = object.optString("cdate");
        String clsname = object.optString("clsname");
        String clsno = object.optString("clsno");
        String cnt = object.optString("cnt");
        String ctime = object.optString("ctime");
        String msg_idno = object.optString("msg_idno");
        String msg_name = object.optString("msg_name");
        String msg_role = object.optString("msg_role");
        String rec_idno = object.optString("rec_idno");
        String rec_name = object.optString("rec_name");
        String rec_role = object.optString("rec_role");

        JSONArray reply_list;
        // has() guards the lookup, but optJSONArray still returns null when the key holds a
        // non-array, which is why the null test below is needed.
        if (object.has("reply_list")) {
            reply_list = object.optJSONArray("reply_list");
        } else {
            reply_list = new JSONArray();
        }

        // Header is class, seat number and student name; for example clsname 301, seat_no 7 and
        // stdname S give "301 7號 S".
        tvNameStd.setText(String.format("%s %s號 %s", clsname, object.optString("seat_no"), object.optString("stdname")));
        // Date and time strings are joined with no separator before DateTools formats them as
        // month, day, hour and minute.
        tvTime.setText(DateTools.formatPattern(cdate.concat(ctime), true, "MM/dd HH:mm"));
        tvNamePar.setText(msg_name);
        tvCnt.setText(cnt);

        final String msg_uuid = uuid;

        // Only the first reply is shown, even when reply_list holds more than one.
        if (reply_list != null && reply_list.length() > 0) {
            //已回覆
            cardViewRe.setVisibility(View.VISIBLE);

            //回覆內容
            JSONObject jsonObject = reply_list.optJSONObject(0);

            String cdate_re = jsonObject.optString("cdate");
            String cnt_re = jsonObject.optString("cnt");
            String ctime_re = jsonObject.optString("ctime");
            String pic_re = jsonObject.optString("pic");
            String reply_name = jsonObject.optString("reply_name");

            tvReName.setText(String.format("%s老師", reply_name));
            tvReTime.setText(DateTools.formatPattern(cdate_re.concat(ctime_re), true, "MM/dd HH:mm"));
            tvReCnt.setText(cnt_re);

        } else if (rec_idno.equals(sha256Hex(getUserId(context)).toUpperCase()) && rec_role.equals(getUserType(context))) {
            //可回覆
            linearRe.setVisibility(View.VISIBLE);

            // This branch runs only when the user's identity, hashed with sha256Hex and
            // uppercased, equals rec_idno and the account role equals rec_role; anyone else sees
            // the not-replied notice.
            imgSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is read at click time, not bind time, so the latest typed content
                    // is sent.
                    String edit_text = edit_re_cnt.getText().toString();
                    // Blank or whitespace-only input is ignored without any feedback.
                    if (!StringUtil.isBlank(edit_text)) {
                        // sendReply casts the context to ApiCallback, so this card must sit in an
                        // activity that implements it.
                        sendReply(context, msg_uuid, edit_text);
                    }
                }
            });
        } else {
            //未回覆
            tvReStatus.setVisibility(View.VISIBLE);

            tvReStatus.setText(String.format("%s 未回覆", rec_name));
        }

        // Returns the same view it was given, ready for adapter use.
        return view;
    }

    /**
     * Rebuilds ptyItems from a server list. Entry 01 is not added itself; its extra_pty_list
     * children are flattened in, with icons for 011 and 012. Other entries get an icon by pty_no
     * and are added, and an unknown pty_no is added with no icon. Icons are written into the
     * caller's own JSON objects as img_res_side. Example: [01 with children 011 and 012, then 03]
     * gives [011, 012, 03].
     */
    public static void buildPtyList(JSONArray pty_list) {
        ptyItems = new ArrayList<>();
        for (int i = 0; i < pty_list.length(); i++) {
            // Each item has its own try, so a null or malformed entry is logged and skipped while
            // the remaining entries are still processed.
            try {
                JSONObject jsonObject = pty_list.optJSONObject(i);
                String pty_no = jsonObject.optString("pty_no");
                JSONArray extra_pty_list;
                if (jsonObject.has("extra_pty_list")) {
                    extra_pty_list = jsonObject.optJSONArray("extra_pty_list");
                } else {
                    extra_pty_list = new JSONArray();
                }

                if (pty_no.equals("01")) {
                    for (int j=0;j<extra_pty_list.length();j++) {
                        // A null child throws inside the try, which drops the rest of this entry's
                        // children; children already added stay in ptyItems.
                        JSONObject obj = extra_pty_list.optJSONObject(j);
                        if (obj.optString("pty_no").equals("011")) {
                            obj.put("img_res_side", R.drawable.icon_course);
                        } else if (obj.optString("pty_no").equals("012")) {
                            obj.put("img_res_side", R.drawable.icon_course2);
                        }
                        ptyItems.add(obj);
                    }

                    // Skips adding the 01 parent itself, so only its children appear in ptyItems.
                    continue;
                }

                switch (pty_no) {
                    case "02":
                        jsonObject.put("img_res_side", R.drawable.icon_hwk2); break;
                    case "03":
                        jsonObject.put("img_res_side", R.drawable.icon_ann2); break;
                    case "04":
                        jsonObject.put("img_res_side", R.drawable.icon_msg2); break;
                    case "05":
                        jsonObject.put("img_res_side", R.drawable.icon_pen_blue6); break;
                }

                ptyItems.add(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by every lesson card's download dialog: a tap on card_res resets it to -1, and each
     * radio pick overwrites it.
     */
    private static int selectedIndex = -1;

    static int getSelectedIndex() {
        return selectedIndex;
    }

    static void setSelectedIndex(int selectedIndex) {
        WeldaLorCards.selectedIndex = selectedIndex;
    }

    /**
     * Indexed by digit value 1 to 9; toChineseNumeral handles ten to twelve separately through the
     * codes a, b and c.
     */
    public static final String[] chineseDigits = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    /**
     * Delete entry point used by the lesson more-menu; it only delegates to deleteLesson.
     */
    static void removeLesson(Context context, String uuid) {
        deleteLesson(context, uuid);
    }

    /**
     * Shows a progress dialog and posts deleteLsn. The context must implement ApiCallback, or the
     * cast throws ClassCastException. The dialog is dismissed when the answer comes, before it is
     * passed on to the context.
     */
    private static void deleteLesson(Context context, String uuid) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.loading));
        pd.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "deleteLsn");
            jsonObject.put("uuid", uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dismissing wrapper sits in front of the context's callback, so the spinner closes on
        // both success and failure before the context sees the answer.
        ClassBookApi api = new ClassBookApi(dismissOnAnswer(pd, (ApiCallback) context));
        // Reads the server base URL and access token from the app singleton at call time, not at
        // bind time.
        api.updateClassLesson("deleteLsn", SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
    }

    /**
     * Reply entry point used by the reply card's send button; it only delegates to updateReplyMsg.
     */
    static void sendReply(Context context, String uuid, String content) {
        updateReplyMsg(context, uuid, content);
    }

    /**
     * Posts a reply with method updateReplyMsg, the text as cnt and the message uuid as msg_uuid;
     * it needs the same ApiCallback context as deleteLesson.
     */
    private static void updateReplyMsg(Context context, String uuid, String content) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.loading));
        pd.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "updateReplyMsg");
            jsonObject.put("cnt", content);
            jsonObject.put("msg_uuid", uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClassBookApi api = new ClassBookApi(dismissOnAnswer(pd, (ApiCallback) context));
        api.updateClassMessage("updateReplyMsg", SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAccessToken());
    }

    /** Dismisses PD when the answer comes, then passes it on to CALLBACK. */
    private static ApiCallback dismissOnAnswer(final ProgressDialog pd, final ApiCallback callback) {
        // Each path dismisses before forwarding, so the dialog is already closed even if the
        // wrapped callback then throws.
        return new ApiCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extraPara) throws JSONException {
                pd.dismiss();
                callback.onSuccess(jsonArray, apiName, extraPara);
            }

            @Override
            public void onFailure(JSONObject error, String apiName) {
                pd.dismiss();
                callback.onFailure(error, apiName);
            }
        };
    }

    /**
     * Attaches a watcher that rewrites counter after each edit as the suffix followed by
     * (length/limit). The length is the character count of the EditText, compared with byteGroups;
     * at or above the limit the count turns red. Example: suffix empty and limit 300, 300
     * characters show （300/300） in red and 299 show it in black. The counter stays as the layout
     * set it until the first edit, and each call adds another watcher.
     */
    public static void bindCharCounter(final TextView counter, final EditText editText, final String suffix, final int byteGroups) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editText.getText().length(); //現在文字數
                int x = byteGroups; //字數限制
                String text = String.format("%s（%s/%s）", suffix, length, x);
                String color = length >= x ? "#AA0000" : "#000000";

                SpannableString ss = new SpannableString(text);
                ForegroundColorSpan fcsBlack = new ForegroundColorSpan(Color.parseColor(color));
                // The span starts right after the suffix, so only the count part is colored.
                ss.setSpan(fcsBlack, suffix.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                counter.setText(ss);
            }
        });
    }

    /**
     * Produces lower-case hex, two characters per byte; a 32-byte SHA-256 digest gives 64
     * characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        for (byte b : bytes) { // for each byte
            // convert to unsigned
            String part = Integer.toHexString(b & 0xFF);
            // After masking with 0xFF a byte reads 0 to 255, so -1 becomes ff; the padding makes
            // byte 10 give 0a rather than a, which keeps every byte two characters wide.
            if (part.length() == 1) ret.append("0");
            ret.append(part);
        }
        return ret.toString();
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; FileDownloader does
     * the transfer.
     */
    public static void openFile(Context context, String filepath, String filename) {
        FileDownloader.download((Activity) context, filepath, filename);
    }

    /**
     * Fills an announcement card with poster name, time range, title and text; a tap opens
     * CommAnnActivity with the record id, which is 0 if missing.
     */
    public static View bindAnnouncementCard(final Context context, View view, JSONObject jsonObject) {
        CardView cardview = (CardView) view.findViewById(R.id.cardview);
        RoundedImageView imgPic = (RoundedImageView) view.findViewById(R.id.img_pic);
        TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name);
        TextView tvTime = (AlleTextView) view.findViewById(R.id.tv_time);
        TextView tvTitle = (AlleTextView) view.findViewById(R.id.tv_title);
        TextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt);

        final int id = jsonObject.optInt("id");
        String name = jsonObject.optString("name");
        String sdate = jsonObject.optString("sdate");
        String stime = jsonObject.optString("stime");
        String edate = jsonObject.optString("edate");
        String etime = jsonObject.optString("etime");
        String title = jsonObject.optString("title");
        String cnt = jsonObject.optString("cnt");

        // The range is start-end, each side a date joined to its time and formatted as yyyy/MM/dd
        // HH:mm.
        String typeTime = String.format("%s-%s", DateTools.formatPattern(sdate.concat(stime), true, "yyyy/MM/dd HH:mm"), DateTools.formatPattern(edate.concat(etime), true, "yyyy/MM/dd HH:mm"));

        tvName.setText(name);
        tvTime.setText(typeTime);
        tvTitle.setText(title);
        tvCnt.setText(cnt);

        cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CommAnnActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Fills a resource card with teacher, target class, title, text and time range, then appends
     * one download row per res_list entry into linear_file.
     */
    public static View bindResourceCard(final Context context, View view, JSONObject jsonObject) {
        CardView cardview = (CardView) view.findViewById(R.id.cardview);
        RoundedImageView imgPic = (RoundedImageView) view.findViewById(R.id.img_pic);
        TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name);
        TextView tvCls = (AlleTextView) view.findViewById(R.id.tv_cls);
        TextView tvTitle = (AlleTextView) view.findViewById(R.id.tv_title);
        TextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt);
        TextView tvTime = (AlleTextView) view.findViewById(R.id.tv_time);
        LinearLayout linearFile = (LinearLayout) view.findViewById(R.id.linear_file);

        int id = jsonObject.optInt("id");
        String name = jsonObject.optString("name");
        String sdate = jsonObject.optString("sdate");
        String stime = jsonObject.optString("stime");
        String edate = jsonObject.optString("edate");
        String etime = jsonObject.optString("etime");
        String title = jsonObject.optString("title");
        String cnt = jsonObject.optString("cnt");
        String clsname = jsonObject.optString("clsname");

        JSONArray res_list;
        if (jsonObject.has("res_list")) {
            res_list = jsonObject.optJSONArray("res_list");
        } else {
            res_list = new JSONArray();
        }

        // Same range as announcements, but the date part uses dashes.
        String typeTime = String.format("%s-%s", DateTools.formatPattern(sdate.concat(stime), true, "yyyy-MM-dd HH:mm"), DateTools.formatPattern(edate.concat(etime), true, "yyyy-MM-dd HH:mm"));

        tvName.setText(name.concat("老師"));
        tvCls.setText("發佈對象：".concat(clsname));
        tvTitle.setText(title);
        tvCnt.setText(cnt);
        tvTime.setText(typeTime);

        Resources r = context.getResources();
        // getDimension returns pixels as a float, and the cast truncates it.
        int px = (int) r.getDimension(R.dimen.margin);

        // This one LayoutParams object is set on every row, so each row gets the same margin on
        // all four sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(px, px, px, px);

        if (res_list != null) {
            for (int i=0;i<res_list.length();i++) {
                // Inflated with a null parent, so the row gets its layout params only from the
                // setLayoutParams call below.
                final View view_type2 = LayoutInflater.from(context).inflate(R.layout.item_type2, null);
                LinearLayout linearLayout = (LinearLayout) view_type2.findViewById(R.id.layout);
                ImageView imageView = (ImageView) view_type2.findViewById(R.id.img);
                // The text view id comes from the banner library's R class, as used by item_type2.
                TextView textView = (AlleTextView) view_type2.findViewById(com.youth.banner.R.id.text);

                JSONObject resource = res_list.optJSONObject(i);

                final String source_cnt = resource.optString("sou_cnt");
                // Split once at bind time; the click handler takes the last segment as the file
                // name source.
                final String[] item_name = source_cnt.split("/");

                view_type2.setLayoutParams(layoutParams);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setBackgroundResource(R.drawable.pub_blue_stroke5);
                imageView.setImageResource(R.drawable.icon_download_blue);
                textView.setTextColor(Color.parseColor("#7a98f9"));
                textView.setText(resource.optString("title"));

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
                        // The file location is built by prefixing the server base URL to sou_cnt.
                        String path = baseUrl.concat(source_cnt);

                        String[] strs = item_name;
                        // Drops the first 18 characters of the last path segment to get the saved
                        // name, so 18 prefix characters followed by report.pdf leave report.pdf; a
                        // segment shorter than 18 throws StringIndexOutOfBoundsException.
                        String filename = strs[strs.length - 1].substring(18);

                        WeldaLorCards.openFile(context, path, filename);
                    }
                });

                linearFile.addView(view_type2);
            }
        }

        return view;
    }

    /**
     * Fills a homework summary card. Teachers with role sch see class, deadline, status label,
     * name and text; other roles get only the subject and a cleared class name. A tap opens
     * CommHwkListActivity with the record id.
     */
    public static View bindHwkCard(final Context context, View view, JSONObject jsonObject) {
        final CardView cardview = (CardView) view.findViewById(R.id.cardview); //外層card
        TextView tvStc = (AlleTextView) view.findViewById(R.id.tv_stc);
        TextView tvClsName = (AlleTextView) view.findViewById(R.id.tv_clsname);
        TextView tvDeadline = (AlleTextView) view.findViewById(R.id.tv_deadline);
        TextView tvStatus = (AlleTextView) view.findViewById(R.id.tv_status);
        TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name);
        TextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt);

        String assign_date = jsonObject.optString("assign_date");
        String assign_time = jsonObject.optString("assign_time");
        String clsname = jsonObject.optString("clsname");
        String clsno = jsonObject.optString("clsno");
        String deadline_date = jsonObject.optString("deadline_date");
        String deadline_time = jsonObject.optString("deadline_time");
        String hwk_cnt = jsonObject.optString("hwk_cnt");
        String hwk_name = jsonObject.optString("hwk_name");
        String hwk_type = jsonObject.optString("hwk_type");
        String lcname = jsonObject.optString("lcname");
        int proc_count = jsonObject.optInt("proc_count");
        int remain_days = jsonObject.optInt("remain_days");

        JSONArray res_list;
        if (jsonObject.has("res_list")) {
            res_list = jsonObject.optJSONArray("res_list");
        } else {
            res_list = new JSONArray();
        }

        String scname = jsonObject.optString("scname");
        String status = jsonObject.optString("status");
        String stc_uuid = jsonObject.optString("stc_uuid");
        int std_count = jsonObject.optInt("std_count");
        String uuid = jsonObject.optString("uuid"); //作業
        final int id = jsonObject.optInt("id");

        tvStc.setText(lcname);

        if (getUserType(context).equals("sch")) { //老師
            tvClsName.setText(clsname);
            tvDeadline.setText(String.format("截止日 %s", DateTools.formatPattern(deadline_date.concat(deadline_time), true, "MM/dd HH:mm")));
            // The label comes from hwkStatusNames, so a status code outside 00, 01, 02 and 99 has
            // no label.
            tvStatus.setText(hwkStatusNames.get(status));
            tvName.setText(hwk_name);
            tvCnt.setText(hwk_cnt);
        } else { //家長、學生
            tvClsName.setText("");
        }

        cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CommHwkListActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Fills a homework action card with deadline flag, assign and deadline times, counts, and a
     * main button whose label and target depend on role and status. Teachers get the more-menu and
     * the counts; students and parents have both hidden.
     */
    public static View bindHwkActionCard(Context context, View view, JSONObject jsonObject) {
        TextView tvTime = (AlleTextView) view.findViewById(R.id.tv_time); //作業起迄時間
        AlleTextView tvStatus = (AlleTextView) view.findViewById(R.id.tv_status); //作業狀態(已逾期、已截止)
        TextView tvClsName = (AlleTextView) view.findViewById(R.id.tv_clsname); //班級名稱
        TextView tvStc = (AlleTextView) view.findViewById(R.id.tv_stc); //作業 科目;
        CardView cardMore = (CardView) view.findViewById(R.id.card_more); //更多

        TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name); //作業名稱
        TextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt); //作業內容
        LinearLayout linearCount = (LinearLayout) view.findViewById(R.id.linear_count); //需繳交人數
        TextView tvCountAll = (AlleTextView) view.findViewById(R.id.tv_count_all); //總繳交人數
        TextView tvCountDone = (AlleTextView) view.findViewById(R.id.tv_count_done); //已完成人數
        TextView tvCountUndone = (AlleTextView) view.findViewById(R.id.tv_count_undone); //未完成人數
        CardView cardCorrect = (CardView) view.findViewById(R.id.card_correct); //作業批改
        TextView tvCorrect = (AlleTextView) view.findViewById(R.id.tv_correct); //作業狀態文字

        String assign_date = jsonObject.optString("assign_date");
        String assign_time = jsonObject.optString("assign_time");
        String clsname = jsonObject.optString("clsname");
        String clsno = jsonObject.optString("clsno");
        String deadline_date = jsonObject.optString("deadline_date");
        String deadline_time = jsonObject.optString("deadline_time");
        String hwk_cnt = jsonObject.optString("hwk_cnt");
        String hwk_name = jsonObject.optString("hwk_name");
        String hwk_type = jsonObject.optString("hwk_type");
        String lcname = jsonObject.optString("lcname");
        int proc_count = jsonObject.optInt("proc_count");
        int remain_days = jsonObject.optInt("remain_days");

        String res_list = jsonObject.optString("res_list");
        String scname = jsonObject.optString("scname");
        String status = jsonObject.optString("status"); //00=草稿，01=已派發，02=全部完成，99=刪除
        String stc_uuid = jsonObject.optString("stc_uuid");
        int std_count = jsonObject.optInt("std_count");
        String uuid = jsonObject.optString("uuid");

        // A missing overdue key reads as false, which hides the flag.
        boolean overdue = jsonObject.optBoolean("overdue"); //true=已截止；false=未截止

        //作業起迄時間
        String assignTime = DateTools.formatPattern(assign_date.concat(assign_time), true, "MM/dd HH:mm");
        String deadlineTime = DateTools.formatPattern(deadline_date.concat(deadline_time), true, "MM/dd HH:mm");

        // The same flag is worded per role, a closed label for teachers and an overdue label for
        // parents and students.
        if (overdue) {
            tvStatus.setVisibility(View.VISIBLE);

            if (getUserType(context).equals("sch")) { //老師
                tvStatus.setText("已截止");
            } else { //家長、學生
                tvStatus.setText("已逾期");
            }
        } else {
            tvStatus.setVisibility(View.GONE);
        }

        tvTime.setText(String.format("派發時間 %s\n截止時間 %s", assignTime, deadlineTime));
        tvClsName.setText(clsname);
        tvStc.setText(lcname);

        tvName.setText(hwk_name);
        tvCnt.setText(hwk_cnt);

        tvCountAll.setText(String.valueOf(std_count));
        tvCountDone.setText(String.valueOf(proc_count));
        // The undone count is derived, so std_count 30 and proc_count 12 show 18; missing fields
        // read as 0.
        tvCountUndone.setText(String.valueOf(std_count - proc_count));

        // One listener serves the main button for every handled role; it carries the full record
        // as obj and the homework uuid as hwk_uuid.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("obj", jsonObject.toString());
                intent.putExtra("hwk_uuid", uuid);

                String userType = getUserType(context);
                // Teachers go to CommHwkClsActivity; parents go to CommHwkWriteActivity with the
                // child's idno, found by parsing getUserSeq as the student seq.
                switch (userType) {
                    case "sch": //老師
                        intent.setClass(context, CommHwkClsActivity.class);
                        break;
                    case "par": //家長
                        intent.setClass(context, CommHwkWriteActivity.class);
                        // Integer.parseInt throws NumberFormatException if getUserSeq is not a
                        // number.
                        intent.putExtra("std_idno", getStudentIdno(context, Integer.parseInt(getUserSeq(context))));
                        break;
                }

                context.startActivity(intent);
            }
        };

        // Roles other than sch, std and par leave the more card, the counts and the button label
        // as the layout has them and attach no button click.
        switch (getUserType(context)) {
            case "sch": //老師
                cardMore.setVisibility(View.VISIBLE);
                linearCount.setVisibility(View.VISIBLE);

                tvCorrect.setText("我要批改");
                cardCorrect.setOnClickListener(onClickListener);
                break;
            case "std": case "par": //學生、家長
                cardMore.setVisibility(View.GONE);
                linearCount.setVisibility(View.GONE);

                // The button label follows status: 00, 01 and 02 each have their own label, 03 and
                // 04 share one, and any other code, including a missing status, gets the default
                // submit label.
                switch (status) {
                    case "00": //草稿
                        tvCorrect.setText("編輯作業");
                        break;
                    case "01": //已派發
                        tvCorrect.setText("訂正作業");
                        break;
                    case "02": //全部完成
                        tvCorrect.setText("待批改");
                        break;
                    case "03":
                    case "04":
                        tvCorrect.setText("已完成");
                        break;
                    default:
                        tvCorrect.setText("繳交作業");
                        break;
                }

                cardCorrect.setOnClickListener(onClickListener);
                break;
        }

        // Set for every role, but std and par cannot reach it because the card is hidden for them
        // above.
        cardMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] items = {"編輯作業", "複製作業", "刪除作業"};
                new AlertDialog.Builder(context)
                        .setTitle("更多")
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissed before acting, so the menu is gone when the editor
                                // activity starts.
                                dialogInterface.dismiss();
                                switch (which) {
                                    case 0: { //編輯
                                        // Edit and copy open the same editor with the record as
                                        // obj; only the type extra differs.
                                        Intent intent = new Intent(context, CommHwkAddActivity.class);
                                        intent.putExtra("obj", jsonObject.toString());
                                        intent.putExtra("type", "edit");
                                        context.startActivity(intent);
                                        break;
                                    }
                                    case 1: { //複製
                                        Intent intent = new Intent(context, CommHwkAddActivity.class);
                                        intent.putExtra("obj", jsonObject.toString());
                                        intent.putExtra("type", "copy");
                                        context.startActivity(intent);
                                        break;
                                    }
                                    case 2: { //刪除
                                        break;
                                    }
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        return view;
    }

    /**
     * Fills a lesson card with time, type, class, subject, teachers, title and description, plus
     * link, download and more buttons. from 1 is the compact list mode; any other value keeps the
     * layout's description lines and more button and sets no card click.
     */
    public static View bindLessonCard(final Context context, View view, final JSONObject jsonObject, int from) {
        CardView cardview = (CardView) view.findViewById(R.id.cardview); //外層card
        TextView tvTime = (AlleTextView) view.findViewById(R.id.tv_time); //時間
        AlleTextView tvType = (AlleTextView) view.findViewById(R.id.tv_type); //課程類型

        CardView cardLink = (CardView) view.findViewById(R.id.card_link); //課程連結
        CardView cardRes = (CardView) view.findViewById(R.id.card_res); //教材下載
        CardView cardMore = (CardView) view.findViewById(R.id.card_more); //更多

        TextView tvClsName = (AlleTextView) view.findViewById(R.id.tv_clsname); //班級名稱
        TextView tvLsnName = (AlleTextView) view.findViewById(R.id.tv_lsn_name); //科目名稱
        TextView tvTeaname = (AlleTextView) view.findViewById(R.id.tv_teaname); //任課老師+助教
        TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name); //課程名稱
        TextView tvDesc = (AlleTextView) view.findViewById(R.id.tv_desc); //課程描述

        final int id = jsonObject.optInt("id");
        String uuid = jsonObject.optString("uuid");

        String lsn_stime = jsonObject.optString("lsn_stime");
        String lsn_etime = jsonObject.optString("lsn_etime");
        String lsn_type = jsonObject.optString("lsn_type");

        String clsname = jsonObject.optString("clsname");
        String lcname = jsonObject.optString("lcname");
        String lsn_name = jsonObject.optString("lsn_name");
        String lsn_desc = jsonObject.optString("lsn_desc");

        String course_title = jsonObject.optString("course_title");
        String course_link = jsonObject.optString("course_link");

        String tea1_name = jsonObject.optString("tea1_name");
        String tea2_name = jsonObject.optString("tea2_name");
        String tatea1_name = jsonObject.optString("tatea1_name");
        String tatea2_name = jsonObject.optString("tatea2_name");

        String tea1_idno = jsonObject.optString("tea1_idno");
        String tea2_idno = jsonObject.optString("tea2_idno");
        String tatea1_idno = jsonObject.optString("tatea1_idno");
        String tatea2_idno = jsonObject.optString("tatea2_idno");

        JSONArray res_list;
        if (jsonObject.has("res_list")) {
            res_list = jsonObject.optJSONArray("res_list");
        } else {
            res_list = new JSONArray();
        }

        // Stays empty when lsnTypeNames has no entry for the code.
        String type = "";
        if (lsnTypeNames.containsKey(lsn_type)) {
            type = lsnTypeNames.get(lsn_type);
        }

        //課程時間
        tvTime.setText(String.format("%s ~ %s", DateTools.formatTime(lsn_stime), DateTools.formatTime(lsn_etime)));
        tvType.setText(type);
        tvClsName.setText(clsname);
        tvLsnName.setText(lcname);
        tvName.setText(lsn_name);
        tvDesc.setText(lsn_desc);

        // sha256Hex already returns upper case, so this compares directly with the idno fields.
        String user_id = sha256Hex(getUserId(context));
        // Teacher names are filled only when the user matches none of the four teacher and
        // assistant idnos; otherwise the field keeps what the layout or an earlier bind left.
        if (!tea1_idno.equals(user_id) && !tea2_idno.equals(user_id) && !tatea1_idno.equals(user_id) && !tatea2_idno.equals(user_id)) { //非任課老師、助教
            // Names are joined with 、 in the order tea1, tea2, tatea1, tatea2, skipping blank
            // ones; A, B, blank and C give A、B、C.
            if (!StringUtil.isBlank(tea2_name)) { //有兩位老師
                tea1_name = tea1_name.concat("、" + tea2_name);
            }

            if (!StringUtil.isBlank(tatea1_name)) { //有助教
                tea1_name = tea1_name.concat("、" + tatea1_name);
            }

            if (!StringUtil.isBlank(tatea2_name)) {//有兩位助教
                tea1_name = tea1_name.concat("、" + tatea2_name);
            }

            tvTeaname.setText(tea1_name);
        }

        //課程類型字顏色
        switch (lsn_type) {
            case "01":
                tvType.setTextColor(Color.parseColor("#38c7b6"));
                break;
            case "02":
                tvType.setTextColor(Color.parseColor("#efc178"));
                break;
            case "03":
                tvType.setTextColor(Color.parseColor("#de8375"));
                break;
        }

        if (!StringUtil.isBlank(course_link)) { //課程連結
            cardLink.setVisibility(View.VISIBLE);

            cardLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // course_link goes to ACTION_VIEW as given; startActivity throws
                    // ActivityNotFoundException when no app handles the URI.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(course_link));
                    context.startActivity(it);
                }
            });
        } else {
            cardLink.setVisibility(View.GONE);
        }

        if (res_list.length() > 0) { //教材下載
            cardRes.setVisibility(View.VISIBLE);

            // Item labels are the resource titles in res_list order, so dialog position i maps
            // back to res_list entry i.
            String[] items = new String[res_list.length()];
            for (int i=0;i<res_list.length();i++) {
                JSONObject resource = res_list.optJSONObject(i);
                items[i] = resource.optString("title");
            }

            // The builder is made once per bind and shown on every tap, each show creating a new
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("教材下載");
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Picking an item only records the index; the download starts from the confirm
                    // button.
                    WeldaLorCards.setSelectedIndex(which);
                }
            });
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        // With no pick the index is -1, optJSONObject returns null, and the
                        // resulting exception is caught and printed, so confirm then does nothing.
                        int selected = WeldaLorCards.getSelectedIndex();
                        JSONObject resource = res_list.optJSONObject(selected);
                        String source_cnt = resource.optString("sou_cnt");
                        String[] item_name = source_cnt.split("/");
                        // Same naming rule as the resource card: the server base URL is prefixed,
                        // and the first 18 chars of the last segment are dropped.
                        WeldaLorCards.openFile(context, SchoolApp.getInstance().getTargetUrlBase().concat(source_cnt), item_name[item_name.length - 1].substring(18));
                        dialogInterface.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            cardRes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset before showing, so a pick made in another card's dialog or an earlier
                    // dialog is not reused.
                    WeldaLorCards.setSelectedIndex(-1);
                    builder.show();
                }
            });
        } else {
            cardRes.setVisibility(View.GONE);
        }

        // The more-menu gets the record and the uuid, used for edit, copy and delete.
        cardMore.setOnClickListener(new LessonMoreClickListener(context, jsonObject, uuid));

        switch (from) {
            case 1: //描述單行、隱藏更多
                tvDesc.setSingleLine();
                cardMore.setVisibility(View.GONE);

                cardview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, CommLsnListActivity.class);
                        intent.putExtra("id", id);
                        context.startActivity(intent);
                    }
                });
                break;
        }

        return view;
    }

    /**
     * Fills a message card: teachers see the sender with class, seat number and student name,
     * other roles only the sender. A tap opens CommMsgActivity with the record id.
     */
    public static View bindMessageCard(final Context context, View view, JSONObject jsonObject) {
        CardView cardview = (CardView) view.findViewById(R.id.cardview);
        TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name);
        TextView tvCnt = (AlleTextView) view.findViewById(R.id.tv_cnt);

        final int id = jsonObject.optInt("id");
        String clsname = jsonObject.optString("clsname");
        String seat_no = jsonObject.optString("seat_no");
        String stdname = jsonObject.optString("stdname");
        String msg_name = jsonObject.optString("msg_name");
        String cnt = jsonObject.optString("cnt");

        if (getUserType(context).equals("sch")) {
            // msg_name P, clsname 301, seat_no 7 and stdname S give P(301 7號 S).
            tvName.setText(String.format("%s(%s %s號 %s)", msg_name, clsname, seat_no, stdname));
        } else {
            tvName.setText(msg_name);
        }

        tvCnt.setText(cnt);

        cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CommMsgActivity.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Returns the account's class number from getClsno.
     */
    public static String getUserToken(Context context) {
        return AccountRepository.getInstance(context).getAccount().getClsno();
    }

    /**
     * Each student getter looks up the seq in StudentStore and reads one field of the record it
     * returns.
     */
    public static String getStudentNo(Context context, int seq) {
        return StudentStore.getInstance(context).findById(seq).getStdNo();
    }

    public static String getStudentIdno(Context context, int seq) {
        return StudentStore.getInstance(context).findById(seq).getIdno();
    }

    public static String getStudentName(Context context, int seq) {
        return StudentStore.getInstance(context).findById(seq).getName();
    }

    public static String getUserSchoolId(Context context) {
        return AccountRepository.getInstance(context).getAccount().getSchno();
    }

    /**
     * Hashes the UTF-8 bytes of str and returns 64 upper-case hex characters; if SHA-256 is
     * unavailable the exception is printed and an empty string is returned.
     */
    public static String sha256Hex(String str) {
        String text = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(str.getBytes(StandardCharsets.UTF_8));
            text = toHex(digest.digest()).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String getUserType(Context context) {
        return AccountRepository.getInstance(context).getAccount().getRole();
    }

    /**
     * Returns the account's par_stdid as text; bindHwkActionCard parses it as a student seq.
     */
    public static String getUserSeq(Context context) {
        return AccountRepository.getInstance(context).getAccount().getParStdid();
    }

    /**
     * Returns the account name from getName.
     */
    public static String getUserNo(Context context) {
        return AccountRepository.getInstance(context).getAccount().getName();
    }

    /**
     * Returns the identity unhashed; callers hash it with sha256Hex before comparing it with
     * server idno fields.
     */
    public static String getUserId(Context context) {
        return AccountRepository.getInstance(context).getAccount().getIdentity();
    }

    /**
     * Maps 1 to 9 to single-digit numerals and the codes a, b and c to ten, eleven and twelve. Any
     * other input, such as 10, -1 or x, ends in the catch, matches no case and returns an empty
     * result. Example: 3 gives 三 and b gives 十一.
     */
    public static String toChineseNumeral(String str) {
        try {
            int number = Integer.parseInt(str);
            // An out-of-range number throws ArrayIndexOutOfBoundsException here, which the catch
            // handles the same way as a non-number.
            return chineseDigits[number];
        } catch (Exception e) {
            String returnStr = "";

            switch (str) {
                case "a": returnStr = "十"; break;
                case "b": returnStr = "十一"; break;
                case "c": returnStr = "十二"; break;
            }

            return returnStr;
        }
    }

    /**
     * Reads the student's grade and class number, then the course entry stored under that key, and
     * returns its class id; grade 3 and class 05 give the key 305.
     */
    public static String getStudentCode(Context context, int seq) {
        StudentInfo student = StudentStore.getInstance(context).findById(seq);
        // The course key is the grade joined directly to the class number, with no
        // separator.
        return CourseCache.getInstance(context).findByName(student.getGrade().concat(student.getClassNo())).getClassId();
    }

    /**
     * Uses the same grade and class key as getStudentCode but returns the course entry's class
     * name.
     */
    public static String getHashedStudentCode(Context context, int seq) {
        StudentInfo student = StudentStore.getInstance(context).findById(seq);
        return CourseCache.getInstance(context).findByName(student.getGrade().concat(student.getClassNo())).getClassName();
    }
}
