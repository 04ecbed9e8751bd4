/*
 * Static helpers turn counseling JSON records into inflated Android item views: a count tile, a
 * case card and a sign-off timeline row. Colour lookups map stage and sign-status codes to fixed
 * colours, and gradeName turns year codes into labels through gradeNames. userInfo is shared
 * mutable state that greeting reads, with the stored account as the fallback. Text fields are read
 * with optString, so absent keys become empty strings instead of exceptions.
 */
package app.counseling;

import app.util.DateTools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.SchoolApp;

import app.model.AccountData;

import app.data.AccountRepository;

public class CounselingViews {

    /**
     * Shared by all callers and empty at start, so greeting uses the account fallback until
     * teaname and serv_desc are put here.
     */
    public static JSONObject userInfo = new JSONObject();

    /**
     * Indexed by grade number: slot 0 is blank, so grades 1 to 12 line up with their own index.
     */
    public static String[] gradeNames = new String[] {
            "", "一年級", "二年級", "三年級",
            "四年級", "五年級", "六年級",
            "七年級", "八年級", "九年級",
            "十年級", "十一年級", "十二年級"};

    /**
     * TUT, APPLY and SCH share one green, SOL gets blue, and any other code, including an empty
     * one, falls to grey.
     */
    public static int stageColor(String value) {

        int color = 0;

        String type = value;

        switch (type) {

            case "TUT":
                color =  Color.parseColor("#32c3a5");
                break;
            case "APPLY":
                color = Color.parseColor("#32c3a5");
                break;
            case "SOL":
                color = Color.parseColor("#0982eb");
                break;
            case "SCH":
                color =  Color.parseColor("#32c3a5");
                break;
            default:
                color =  Color.parseColor("#9E9E9E");
        }

        return color;
    }

    /**
     * Codes that are not listed keep the starting orange, the same colour as "all"; "0" gives
     * teal, "1" indigo and "signwait" red.
     */
    public static int signStatusColor(String value) {

        int color = Color.parseColor("#f29335");

        switch (value) {
            case "all":
                color = Color.parseColor("#f29335");
                break;
            case "0":
                color = Color.parseColor("#44a095");
                break;
            case "1":
                color = Color.parseColor("#4456a0");
                break;
            case "signwait":
                color = Color.parseColor("#fa6060");
                break;
        }

        return color;
    }


    /**
     * Letters a, b and c, in either case, stand for grades 10 to 12, and digits are parsed as they
     * are. Example: "B" becomes "b", then "11", which gives gradeNames[11]. Non-numeric text, an
     * index outside 0 to 12 or a null input throws inside the try, is printed, and leaves the
     * empty name.
     */
    public static String gradeName(String teaLvl) {
        String name = "";
        try {
            String grade = teaLvl.toLowerCase();
            switch (grade) {
                case "a":
                    grade = "10";
                    break;
                case "b":
                    grade = "11";
                    break;
                case "c":
                    grade = "12";
                    break;
            }
            int idx = Integer.parseInt(grade);
            name = gradeNames[idx];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    public static View createCountItemView(Context context, JSONObject item) {

        // Inflating with a null root drops the layout parameters of the XML root, which is why
        // they are set by hand on the next line.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_counseling1, null);
        // Width 0 with weight 1 makes the tiles share the parent LinearLayout's width equally.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        AlleTextView countView = (AlleTextView) itemView.findViewById(R.id.tv_count);
        TextView nameView = (AlleTextView) itemView.findViewById(R.id.tv_name);

        String stage = item.optString("csl_stage");
        String stageDesc = item.optString("csl_stage_desc");
        int count = item.optInt("count"); //數量
        // The count colour is keyed by csl_stage through signStatusColor, not stageColor, so
        // unlisted stages come out orange.
        countView.setTextColor(signStatusColor(stage));
        nameView.setText(stageDesc);
        countView.setText(String.valueOf(count));

        return itemView;
    }

    /**
     * Fills a case card: a student photo, a type tag coloured by csl_type, the bold student name
     * line, the stage, the last-change date, the counselor line and the case-opening date.
     */
    public static View createCaseItemView(Context context, JSONObject item) {

        View itemView = LayoutInflater.from(context).inflate(R.layout.item_counseling3, null);
        RoundedImageView photoImage = itemView.findViewById(R.id.img_pic);
        CardView tagCard = itemView.findViewById(R.id.cardview_tag);
        TextView tagText = itemView.findViewById(R.id.tv_tag);
        TextView statusText = itemView.findViewById(R.id.tv_status);
        TextView nameText = itemView.findViewById(R.id.tv_name);
        TextView dateText = itemView.findViewById(R.id.tv_date);
        TextView introText = itemView.findViewById(R.id.tv_intro);
        AlleTextView date2Text = itemView.findViewById(R.id.tv_date2);

        String conTime = item.optString("con_time");
        String openDate = item.optString("csl_open_date"); //開案時間
        String cslStageDesc = item.optString("csl_stage_desc");

        String teaname = item.optString("csl_tea_name"); //承辦人姓名
        String cslType = item.optString("csl_type");//類型：TUT,SOL,APPLY,SCH
        String cslTypeDesc = item.optString("csl_type_desc"); //顯示在標籤上的類型名稱
        String modTime = item.optString("mod_time"); //修改時間

        String stuName = item.optString("name"); //學生姓名
        String stdSchname = item.optString("schsname"); //學校名稱
        String stdYear = item.optString("std_year"); //年級
        String cslimg = item.optString("stdpic");


        String service_times = item.optString("service_times");
        // Falls back to the full school name when the short name is blank.
        if (StringUtil.isBlank(stdSchname))
            stdSchname = item.optString("schname");

        // Example: name "Lin", school "East" and std_year "b" give "Lin East 十一年級"; an unreadable
        // year leaves a trailing space.
        String stuMesssageText = String.format("%s %s %s", stuName, stdSchname, gradeName(stdYear));

        SpannableString spannableString = new SpannableString(stuMesssageText);
        // The bold span covers only the name's characters, from 0 to its length; an empty name
        // gives a zero-length span.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, stuName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // The photo URL is the server base URL with the stdpic value appended; the default account
        // icon is passed through g.
        Glide.with(context).load(SchoolApp.getInstance().getTargetUrlBase().concat(cslimg))
                .error(R.drawable.icon_account_default)
                .into(photoImage);
        // The tag colour and text come from csl_type, while the status text shows csl_stage_desc.
        tagCard.setCardBackgroundColor(stageColor(cslType));
        tagText.setText(cslTypeDesc);
        nameText.setText(spannableString);
        statusText.setText(cslStageDesc);
        // Shows mod_time when it is present and con_time otherwise, both cut to the date.
        if (modTime.isEmpty())
            dateText.setText(DateTools.formatPattern(conTime, true, "yyyy-MM-dd"));
        else
            dateText.setText(DateTools.formatPattern(modTime, true, "yyyy-MM-dd"));

        // With an assigned counselor the line shows their name and service count; otherwise it
        // says no one is assigned yet.
        if (!teaname.isEmpty())
            introText.setText(String.format(("%s專輔，服務次數%s"), teaname, service_times));
        else
            introText.setText(("尚未指派人員"));

        // Without an opening date the second date view is removed from layout entirely, not just
        // left blank.
        if (!openDate.isEmpty())
            date2Text.setText(String.format("接案日%s", DateTools.formatPattern(openDate, true, "yyyy-MM-dd")));
        else
            date2Text.setVisibility(View.GONE);
        return itemView;
    }

    // position = 0 時，不顯示線段
    // isABoolean = true 時，尚未簽核的項目顯示為"簽核中"
    public static View createSignItemView(Context context, JSONObject item, int position, boolean isABoolean) {

        // Builds one row of the sign-off timeline; colours and text depend on sign_status, and the
        // connecting bar is hidden only for the first row.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_counseling8, null);

        View view_bar = itemView.findViewById(R.id.view_bar);
        CardView cardView = itemView.findViewById(R.id.cardview);
        RoundedImageView photoImage = itemView.findViewById(R.id.img_pic);
        AlleTextView nameText = itemView.findViewById(R.id.tv_name);
        AlleTextView contentText = itemView.findViewById(R.id.tv_content);

        String signPosname = item.optString("sign_posname");  // 行政單位
        String signTeaname = item.optString("sign_teaname");  // 承辦人名字
        String signTime = item.optString("sign_time");  // 簽核時間
        String signTeaidno = item.optString("sign_teaidno");  // 簽核人ID號碼 - 未知用途
        String signStatus = item.optString("sign_status");  // 簽核狀態
        String signStatusDesc = item.optString("sign_status_desc");  // 簽核狀態描述

        // 是否為第一筆資料，若為第一筆不顯示上方的線段
        if (position == 0) {
            view_bar.setVisibility(View.GONE);
        } else {
            view_bar.setVisibility(View.VISIBLE);
        }

        // 依簽核狀態設定內容與顏色
        switch (signStatus) {
            case "0": // 已否決
                contentText.setText(String.format("%s %s", DateTools.formatPattern(signTime, true, "yyyy-MM-dd HH:mm"), "已退回"));
                contentText.setText(StringUtil.isBlank(signStatusDesc) ? "已退回" : signStatusDesc);
                // Finished items get a grey card and bar, and red content text marks a return.
                cardView.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                view_bar.setBackgroundColor(Color.parseColor("#f5f5f5"));

                nameText.setTextColor(Color.parseColor("#646464"));
                contentText.setTextColor(Color.parseColor("#fa6060"));
                break;
            // A signed item shows the time as "yyyy-MM-dd HH:mm", then the description, or 已簽核
            // when the description is blank, in green.
            case "1": // 已簽核
                String content = StringUtil.isBlank(signStatusDesc) ? "已簽核" : signStatusDesc;
                contentText.setText(String.format("%s %s", DateTools.formatPattern(signTime, true, "yyyy-MM-dd HH:mm"), content));
                cardView.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                view_bar.setBackgroundColor(Color.parseColor("#f5f5f5"));

                nameText.setTextColor(Color.parseColor("#646464"));
                contentText.setTextColor(Color.parseColor("#129f7e"));
                break;
            // An empty status is pending: isABoolean picks the orange in-progress style over the
            // blue waiting style. Any status other than "0", "1" or empty leaves the layout's
            // default text and colours.
            case "": // 尚未簽核
                if (isABoolean) {
                    // 簽核中
                    contentText.setText(StringUtil.isBlank(signStatusDesc) ? "簽核中" : signStatusDesc);
                    cardView.setCardBackgroundColor(Color.parseColor("#ffefd9"));
                    view_bar.setBackgroundColor(Color.parseColor("#ffefd9"));
                    nameText.setTextColor(Color.parseColor("#361803"));
                    contentText.setTextColor(Color.parseColor("#fc6b00"));
                } else {
                    // 尚未簽核
                    contentText.setText("尚未簽核");
                    contentText.setText(StringUtil.isBlank(signStatusDesc) ? "尚未簽核" : signStatusDesc);
                    cardView.setCardBackgroundColor(Color.parseColor("#e2f7ff"));
                    view_bar.setBackgroundColor(Color.parseColor("#e2f7ff"));
                    nameText.setTextColor(Color.parseColor("#361803"));
                    contentText.setTextColor(Color.parseColor("#727a88"));
                }
                break;
        }

        // Set after the switch, so every status shows the signer's name followed by the unit.
        nameText.setText(String.format("%s %s", signTeaname, signPosname));

        return itemView;
    }

    /**
     * Uses userInfo only when both teaname and serv_desc are non-blank, otherwise the stored
     * account's name and position. Example: "Lin" and "專輔" give "Lin專輔 您好".
     */
    public static String greeting(Context context) {
        String teaName = userInfo.optString("teaname");
        String servDesc = userInfo.optString("serv_desc");

        if (!StringUtil.isBlank(teaName) && !StringUtil.isBlank(servDesc)) {
            return teaName.concat(servDesc).concat(" 您好");
        } else {
            AccountRepository accountRepository = AccountRepository.getInstance(context);
            AccountData accountData = accountRepository.getAccount();
            return accountData.getName().concat(accountData.getPosname()).concat(" 您好");
        }
    }
}
