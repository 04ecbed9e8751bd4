/*
 * Holds shared static state and helpers for the library screens. It builds the role-dependent
 * library menu, picks the higher of two national-library permission levels, maps grade codes to
 * labels and opens the overdue list. It also fills a shared book row from a JSON record. The flags
 * schoolWide and bookCheckEnabled and the field baseUrl are read by these helpers, so they take
 * effect only if set (baseUrl through setBaseUrl) before getLibraryMenu, openOverdueList or
 * bindBookItem runs. bindBookItem first adjusts the row for its list type, then fills the SR line,
 * loan dates, cover image and text fields, and hides each view whose source field is blank.
 */
package app.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.AccountRepository;
import app.data.ModuleAuthStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.library.LibOverdueActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import app.core.SchoolApp;

import app.model.BaseClassInfo;
import app.model.AppPushConfig;
import app.util.DateTools;

/**
 * Every member is static, so the class is used without creating an instance, and the fields act as
 * process-wide settings shared by all callers.
 */
public class LibraryHelper {
    /**
     * When true, the menu offers the overdue push entry whether or not the user is a class
     * teacher, and openOverdueList opens the whole-school list instead of one class.
     */
    public static boolean schoolWide;
    /**
     * When true, getLibraryMenu adds the book-inventory entry.
     */
    public static boolean bookCheckEnabled;
    public static List<String> classNames = new ArrayList<>();
    public static HashMap<String, JSONArray> jsonCache = new HashMap<>();
    /**
     * Reading-level labels indexed by level, 14 entries: index 0 is empty, 1 means below second
     * grade, 2 to 12 name that grade, and 13 means above twelfth grade.
     */
    public final static String schoolSr[] = {"", "未滿二年級", "二年級", "三年級", "四年級", "五年級", "六年級", "七年級", "八年級", "九年級", "十年級", "十一年級", "十二年級","大於十二年級"};
    /**
     * Prefix joined directly with bk_photo_path and bk_photo_name in bindBookItem. It stays empty
     * until setBaseUrl runs, and then the cover URL is only the path plus the name.
     */
    public static String baseUrl = ""; // 圖書館取圖的url
    /**
     * Parallel to libraryUrls: the name at an index pairs with the link at the same index, so both
     * arrays must keep the same length (seven) and order.
     */
    public final static String[] libraryNames = {"FunPark童書夢工廠電子書", "新竹縣公共圖書館視界電影院公播放映室", "國立公共資訊圖書館電子書服務平台", "Hyread ebook電子書店", "台灣雲端書庫＠新竹縣", "Hami書城", "公共圖書館圖書-資源共享服務平台"};
    public final static String[] libraryUrls = {
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=9883&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=9788&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=8072&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=8070&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=8300&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/ct?xItem=8732&ctNode=4301&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=9759&mp=1&CPType="
    };

    /**
     * 取得個人圖書館功能選單.
     * @param context context
     */
    public static List<JSONObject> getLibraryMenu(Context context){
        // Builds entries in display order. The first four are always added, and up to four
        // conditional ones follow, so the list holds four to eight items.
        List<JSONObject> menu = new ArrayList<>();
        AccountRepository repository=AccountRepository.getInstance(context);
        // Assumes an account is loaded; the role here and the school number below are dereferenced
        // without null checks.
        String role = repository.getAccount().getRole();
        menu.add(buildMenuItem("書展活動", R.drawable.icon_hotest));
        menu.add(buildMenuItem("圖書館", R.drawable.icon_lib_book));
        menu.add(buildMenuItem("借閱統計", R.drawable.icon_lib_stat));
        menu.add(buildMenuItem("SR書目", R.drawable.icon_lib_search));
        if (LibraryHelper.schoolWide || repository.isClassTeacher())
            menu.add(buildMenuItem("逾期推播", R.drawable.icon_overdue));
        // Class borrowing records require role "sch" plus either the national level exactly "4" or
        // class-teacher status. The comparison is on the string, so a level such as "04" would not
        // match.
        if (role.equals("sch")&&("4".equals(getNationalLibLevel(context))||repository.isClassTeacher()))
            menu.add(buildMenuItem("班級借閱紀錄", R.drawable.icon_lib_rec));
        role.equals("sch");
        if (LibraryHelper.bookCheckEnabled)
            menu.add(buildMenuItem("書籍盤點", R.drawable.icon_lib_check));
        // The e-book resources entry is added only for school numbers beginning with "04".
        if(repository.getAccount().getSchno().startsWith("04"))
            menu.add(buildMenuItem("電子書資源", R.drawable.icon_lib_hsinchu));
        return menu;
    }

    /**
     * Each item is a JSONObject with keys name and icon, where icon is a drawable resource id. Any
     * exception is only logged, and the object is returned with whatever keys were already put.
     */
    private static JSONObject buildMenuItem(String name, int icon){
        JSONObject object=new JSONObject();
        try{
            object.put("name", name);
            object.put("icon", icon);
        }catch (Exception e){e.printStackTrace();}
        return object;
    }

    /**
     * 計算國圖與網路國圖較高開通組別
     *
     * @param context context
     * @return 較高的組別
     */
    public static String getNationalLibLevel(Context context) {
        // Both levels default to "0" when their module record is absent, so with neither module
        // configured the result is "0".
        String natLvLocal = "0";
        String natLvWeb = "0";
        AppPushConfig natLocal = ModuleAuthStore.getInstance(context).findByModule("national_lib");
        AppPushConfig natWeb = ModuleAuthStore.getInstance(context).findByModule("web-national_lib");
        if (natLocal != null) natLvLocal = natLocal.getAuth();
        if (natWeb != null) natLvWeb = natWeb.getAuth();

        // Assumes getAuth returns a decimal integer string. A non-numeric or null value makes
        // Integer.parseInt throw NumberFormatException out of this method.
        int int_natLvLocal = Integer.parseInt(natLvLocal);
        int int_natLvWeb = Integer.parseInt(natLvWeb);

        // The levels are compared as numbers, so "10" beats "9". On a tie the web value is
        // returned; for example, local "2" and web "2" yield the web string.
        if (int_natLvLocal > int_natLvWeb)
            return natLvLocal;
        else
            return natLvWeb;
    }

    /**
     * Digits 1 to 9 give a grade label, and the letters a, b, c act as aliases for 1 to 3. "all"
     * gives the whole-school label and any other code gives an empty string. A null argument
     * throws, because a switch on a String dereferences it.
     */
    public static String gradeName(String grade)
    {
        switch (grade)
        {
            case "1": case "a": return "一年級";
            case "2": case "b": return "二年級";
            case "3": case "c": return "三年級";
            case "4": return "四年級";
            case "5": return "五年級";
            case "6": return "六年級";
            case "7": return "七年級";
            case "8": return "八年級";
            case "9": return "九年級";
            case "all": return "全校";
            default: return "";
        }
    }

    /**
     * In school-wide mode the list opens with only a title. Otherwise the user must be a class
     * teacher with class info, and the class id goes in as clsno and the class name as title.
     * Non-teachers or missing class info return without starting anything, and any exception is
     * logged and swallowed.
     */
    public static void openOverdueList(Context context){
        try
        {
            Intent intent = new Intent(context, LibOverdueActivity.class);
            if (schoolWide)
                intent.putExtra("title", "全校");
            else
            {
                if (!AccountRepository.getInstance(context).isClassTeacher())
                    return;
                String userid = AccountRepository.getInstance(context).getAccount().getUserid();
                BaseClassInfo classInfo = AccountRepository.getInstance(context).getClassInfo(context);
                if (classInfo == null) return;

                intent.putExtra("clsno", classInfo.getClassId());
                intent.putExtra("title", classInfo.getClassName());
            }
            context.startActivity(intent);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * 顯示SR值說明dialog
     */
    public static void showSrInfoDialog(Context context)
    {
        // Reuses the shared library dialog layout, sets its title and makes the SR explanation
        // text visible. The dialog can be cancelled by back or outside touch, and the close card
        // dismisses it.
        View dialog_view = LayoutInflater.from(context).inflate(R.layout.dialog_lib, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(dialog_view);
        // The dialog is created before the close listener is attached so the listener can capture
        // this final reference.
        final AlertDialog dialog = builder.create();
        AlleTextView tv_title = dialog_view.findViewById(R.id.tv_title);
        AlleTextView tv_sr = dialog_view.findViewById(R.id.tv_sr);
        CardView card_close = dialog_view.findViewById(R.id.card_close);
        tv_title.setText("什麼是SR值");
        tv_sr.setVisibility(View.VISIBLE);
        card_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 數據綁定到書籍UI(共用)
     * @param view  要綁定的View
     * @param obj 欲綁定的Jsonobject
     * @param type  列表類型 (0~6), 決定各欄位的顯示方式
     * @param grade 年級代碼
     */
    public static void bindBookItem(Context context, View view, JSONObject obj, int type, String grade)
    {
        // Views are looked up by id on every call, so the passed view must contain every one of
        // these ids. Only ParseException is caught, so a missing view or another runtime error
        // propagates to the caller.
        try
        {
            LinearLayout layout = view.findViewById(R.id.layout);
            ImageView img_book = view.findViewById(R.id.img_book);
            AlleTextView tv_name = view.findViewById(R.id.tv_name);
            AlleTextView tv_auth = view.findViewById(R.id.tv_auth);
            AlleTextView tv_puba = view.findViewById(R.id.tv_puba);
            AlleTextView tv_isbn = view.findViewById(R.id.tv_isbn);
            AlleTextView tv_no_book = view.findViewById(R.id.tv_no_book);
            AlleTextView tv_sr = view.findViewById(R.id.tv_sr);
            AlleTextView tv_count = view.findViewById(R.id.tv_count);
            LinearLayout ll_hotest = view.findViewById(R.id.linear_hotest);
            AlleTextView tv_hotest = view.findViewById(R.id.tv_hotest);
            LinearLayout ll_memo = view.findViewById(R.id.linear_memo);
            AlleTextView tv_memo = view.findViewById(R.id.tv_memo);
            View view_line = view.findViewById(R.id.view_line);
            AlleTextView tv_more = view.findViewById(R.id.tv_more);
            AlleTextView tv_date = view.findViewById(R.id.tv_date);
            tv_more.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            String name_book = obj.optString("name_book");
            String name_auth = obj.optString("name_auth");
            String text_puba = obj.optString("text_puba");
            String bk_year = obj.optString("bk_year");
            // optInt returns 0 for a missing or non-numeric field, so an absent SR value counts as
            // no value in the check further down.
            int book_sr_value = obj.optInt("book_sr_value");
            String book_sr_desc = obj.optString("book_sr_desc");
            String no_book = obj.optString("no_book");
            String no_isbn = obj.optString("no_isbn");
            String memo = obj.optString("memo");
            String bk_memo = obj.optString("bk_memo");
            int count = obj.optInt("count");
            String bk_photo_path = obj.optString("bk_photo_path");
            String bk_photo_name = obj.optString("bk_photo_name");
            String photo_path = obj.optString("photo_path");
            // Cover URL derived from the ISBN. It is used only as the third fallback when neither
            // photo field is set.
            String photo_url = "https://read.moe.edu.tw/central/isbnlib/bookpic/" + no_isbn + ".jpg";
            String overdue = obj.optString("overdue");
            String status = obj.optString("status");
            // Dots are stripped from each date before formatting. A ParseException from DateTools
            // ends binding at that point, leaving the later fields, image and texts unset.
            String date_res = obj.optString("date_res").replaceAll("\\.", "");
            String date_out = obj.optString("date_out").replaceAll("\\.", "");
            String date_shd = obj.optString("date_shd").replaceAll("\\.", "");
            String date_ret = obj.optString("date_ret").replaceAll("\\.", "");
            String res_text = DateTools.formatPattern(date_res, true, "MM/dd");
            String out_text = DateTools.formatPattern(date_out, true, "MM/dd");
            String shd_text = DateTools.formatPattern(date_shd, true, "MM/dd");
            String ret_text = DateTools.formatPattern(date_ret, true, "MM/dd");

            // Each case only hides, shows, recolours or pads views and never restores them. A view
            // bound earlier with another type keeps those changes.
            switch (type)
            {
                case 0:
                    tv_name.setMaxLines(2);
                    tv_auth.setSingleLine();
                    tv_puba.setSingleLine();
                    tv_date.setVisibility(View.GONE);
                    tv_isbn.setVisibility(View.GONE);
                    tv_count.setVisibility(View.GONE);
                    tv_no_book.setVisibility(View.GONE);
                    layout.setPadding(0, (int) context.getResources().getDimension(R.dimen.margin), 0, 0);
                    break;
                case 1:
                    tv_name.setMaxLines(2);
                    view_line.setVisibility(View.VISIBLE);
                    tv_more.setVisibility(View.GONE);
                    tv_date.setVisibility(View.GONE);
                    tv_isbn.setVisibility(View.GONE);
                    ll_hotest.setVisibility(View.GONE);
                    tv_no_book.setVisibility(View.GONE);
                    break;
                case 2:
                    tv_more.setVisibility(View.GONE);
                    tv_date.setVisibility(View.GONE);
                    // Type 2 shows the plain memo field, while types 4 and 6 show bk_memo. The
                    // memo row appears only for non-blank text.
                    if (!StringUtil.isBlank(memo))
                    {
                        ll_memo.setVisibility(View.VISIBLE);
                        tv_memo.setText(memo);
                    }
                    break;
                case 3:
                    tv_auth.setTextColor(Color.parseColor("#575a6c"));
                    tv_sr.setTextColor(Color.parseColor("#575a6c"));
                    tv_more.setVisibility(View.GONE);
                    view_line.setVisibility(View.VISIBLE);
                    tv_isbn.setVisibility(View.GONE);
                    tv_count.setVisibility(View.GONE);
                    ll_hotest.setVisibility(View.GONE);
                    tv_no_book.setVisibility(View.GONE);
                    layout.setPadding(0, (int) context.getResources().getDimension(R.dimen.margin), 0, 0);
                    break;
                case 4:
                    tv_auth.setTextColor(Color.parseColor("#575a6c"));
                    tv_sr.setTextColor(Color.parseColor("#575a6c"));
                    tv_more.setVisibility(View.GONE);
                    ll_hotest.setVisibility(View.GONE);
                    if (!StringUtil.isBlank(bk_memo))
                    {
                        ll_memo.setVisibility(View.VISIBLE);
                        tv_memo.setText(bk_memo);
                    }
                    break;
                case 5:
                    tv_date.setVisibility(View.GONE);
                    tv_more.setVisibility(View.GONE);
                    ll_hotest.setVisibility(View.GONE);
                    tv_isbn.setVisibility(View.GONE);
                    tv_no_book.setVisibility(View.GONE);
                    tv_puba.setTextColor(Color.parseColor("#a57fe3"));
                    // Types 5 and 6 replace the SR description with the raw grade argument as
                    // passed, not its gradeName label. This makes the SR line appear whenever a
                    // grade is given.
                    book_sr_desc = grade;
                    break;
                case 6:
                    tv_date.setVisibility(View.GONE);
                    tv_more.setVisibility(View.GONE);
                    ll_hotest.setVisibility(View.GONE);
                    tv_isbn.setVisibility(View.GONE);
                    tv_puba.setTextColor(Color.parseColor("#a57fe3"));
                    if (!StringUtil.isBlank(bk_memo))
                    {
                        ll_memo.setVisibility(View.VISIBLE);
                        tv_memo.setText(bk_memo);
                    }
                    book_sr_desc = grade;
                    break;
            }

            // The SR line is shown when the value is positive or the description is non-blank. For
            // example, value 0 with description 三年級 gives "SR值：0（適讀年級：三年級） ".
            if (book_sr_value > 0 || !StringUtil.isBlank(book_sr_desc))
            {
                // The trailing space is deliberate: in types 2 and 4 the question icon replaces
                // that last character.
                String copywriting = String.format("SR值：%s（適讀年級：%s） ", book_sr_value, book_sr_desc);
                SpannableString spannableString = new SpannableString(copywriting);
                // indexOf finds the full-width opening parenthesis, which the format string always
                // contains. Text before it takes the label colour (grey for type 3, green
                // otherwise), and the rest is light grey.
                if(type==3) spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#575a6c")), 0, copywriting.indexOf("（"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                else spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#119c66")), 0, copywriting.indexOf("（"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#a2a2a2")), copywriting.indexOf("（"), copywriting.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                if (type == 2 || type == 4)
                {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_question_grey);
                    bitmap = ImageTools.scaleBitmap(bitmap, (int) context.getResources().getDimension(R.dimen.pic_size_half));
                    ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);
                    // The image span covers only the final character, the trailing space, so the
                    // icon sits after the closing parenthesis.
                    spannableString.setSpan(imageSpan, copywriting.length() - 1, copywriting.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Only types 2 and 4 make the SR line tappable to open the SR explanation
                    // dialog.
                    tv_sr.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showSrInfoDialog(context);
                        }
                    });
                }
                tv_sr.setMovementMethod(LinkMovementMethod.getInstance());
                tv_sr.setHighlightColor(context.getResources().getColor(R.color.colorPrimary));
                tv_sr.setText(spannableString);
            }
            else
                tv_sr.setVisibility(View.GONE);

            // Loan status is shown only for types 3 and 4, and only type 3 tints the row
            // background. The checks run in order: overdue flag, then no checkout date (a
            // reservation), then no return date (on loan), else returned.
            if (type == 3 || type == 4)
            {
                if ("1".equals(overdue))
                {
                    if (type == 3)
                        layout.setBackgroundColor(Color.parseColor("#fff0f0"));
                    tv_date.setTextColor(Color.parseColor("#db4c0c"));
                    // The overdue day count runs from the due date to the current timestamp
                    // returned by DateTools.
                    tv_date.setText(String.format("已逾期%s天(應於%s前歸還)", DateTools.daysBetween(date_shd, DateTools.currentTimestamp(8)), shd_text));

                }
                else if (StringUtil.isBlank(date_out))
                {
                    if (type == 3)
                        layout.setBackgroundColor(Color.parseColor("#f7faff"));
                    tv_date.setTextColor(Color.parseColor("#5985d9"));
                    String temp = "";
                    // Reservation status codes 1 to 5 add a note: awaiting pickup, picked up,
                    // cancelled by the user, not picked up in time, or reservation voided. Any
                    // other code adds nothing.
                    switch (status)
                    {
                        case "1": temp = "(書籍到館等待領取)"; break;
                        case "2": temp = "(已領書)"; break;
                        case "3": temp = "(個人取消)"; break;
                        case "4": temp = "(逾期未領)"; break;
                        case "5": temp = "(預約註銷)"; break;
                        default: temp = ""; break;
                    }
                    tv_date.setText(String.format("%s已預約%s", res_text, temp));

                }
                else if (StringUtil.isBlank(date_ret))
                {
                    if (type == 3)
                        layout.setBackgroundColor(Color.parseColor("#f5fffe"));
                    tv_date.setTextColor(Color.parseColor("#1caa9a"));
                    tv_date.setText(String.format("%s借閱，%s前歸還", out_text, shd_text));

                }
                else
                {
                    if (type == 3)
                        layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    tv_date.setTextColor(Color.parseColor("#8e8e8e"));
                    tv_date.setText(String.format("%s借閱，已於%s歸還", out_text, ret_text));
                }
            }

            // Cover sources are tried in priority order: photo_path, then baseUrl plus path plus
            // name, then the ISBN URL, else the default drawable. A failed Glide load also falls
            // back to the default icon.
            if (!StringUtil.isBlank(photo_path))
            {
                Glide.with(context).load(photo_path).error(R.drawable.icon_book_default).into(img_book);
            }
            else if (!StringUtil.isBlank(bk_photo_path) && !StringUtil.isBlank(bk_photo_name))
            {
                // Parts are joined with no separator, so bk_photo_path must carry its own slashes.
                String url = baseUrl.concat(bk_photo_path).concat(bk_photo_name);
                Glide.with(context).load(url).error(R.drawable.icon_book_default).into(img_book);
            }
            else if (!StringUtil.isBlank(no_isbn))
            {
                Glide.with(context).load(photo_url).error(R.drawable.icon_book_default).into(img_book);
            }
            else
            {
                img_book.setImageResource(R.drawable.icon_book_default);
            }

            if (!StringUtil.isBlank(name_book))
                tv_name.setText(name_book);
            else
                tv_name.setVisibility(View.GONE);

            if (!StringUtil.isBlank(name_auth))
                tv_auth.setText(String.format("作者：%s", name_auth));
            else
                tv_auth.setVisibility(View.GONE);

            if (!StringUtil.isBlank(no_isbn))
                tv_isbn.setText(String.format("ISBN：%s", no_isbn));

            if (!StringUtil.isBlank(no_book))
                tv_no_book.setText(String.format("登錄號：%s", no_book));
            else
                tv_no_book.setVisibility(View.GONE);

            // A count of 0, including a missing field, hides the view. For example, 5 gives
            // "已借出5次".
            if (count > 0)
                tv_count.setText(String.format("已借出%s次", count));
            else
                tv_count.setVisibility(View.GONE);

            // The popularity label is built from gradeName. For example, "3" gives "熱門三年級", while
            // "all" or an unknown code leaves just "熱門".
            if (!StringUtil.isBlank(grade))
            {
                grade = LibraryHelper.gradeName(grade);
                if (grade.equals("全校"))
                    grade = "";
                tv_hotest.setText(String.format("熱門%s", grade));
            }

            // The publisher line appends the year in parentheses only when bk_year is non-blank.
            // Without a publisher the line is hidden even if a year exists.
            if (!StringUtil.isBlank(text_puba))
            {
                String temp = String.format("出版社：%s", text_puba);
                if (!StringUtil.isBlank(bk_year))
                    temp = temp.concat("(" + bk_year + ")");
                tv_puba.setText(temp);
            }
            else
            {
                tv_puba.setVisibility(View.GONE);
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    // 設定不同初始化使用的圖書館baseurl
    public static void setBaseUrl(boolean isFirst){
        // On first initialisation covers come from the fixed read.moe.edu.tw host; later the base
        // is taken from the app's server base URL.
        if(isFirst) baseUrl="https://read.moe.edu.tw/";
        else baseUrl= SchoolApp.getInstance().getTargetUrlBase();
    }
}
