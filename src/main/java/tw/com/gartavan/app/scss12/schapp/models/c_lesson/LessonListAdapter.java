/*
 * Binds a list of LessonInfo records to rows of models_c_lesson_list_item, turning each record
 * into formatted sign-up and lesson time ranges, a meal label, a like state and a set of action
 * buttons. The hosting Context must also be the LessonCallback. The row buttons forward the row
 * position and a short action code (M, C, N, SU, SD, SI, F, DF, E) to it, and the select area
 * calls onSelect. Which buttons show is decided in two passes per row. The first pass uses the
 * lesson's sign state, target unit, deadline and type, checked against the account read at
 * construction. The second pass is the adapter-wide mode from 0 to 4, which overrides the first.
 * The follow and signup click handlers read back the labels set during binding, so the label text
 * is the state they act on.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import app.core.AppLog;
import app.data.AccountRepository;
import app.data.FollowLessonStore;
import app.data.ModuleAuthStore;
import app.lesson.ui.LessonCallback;
import app.lesson.ui.LessonInfo;
import app.model.AccountData;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LessonListAdapter extends BaseAdapter {
    /**
     * Keeps only the simple class name for log lines: for a name ending in
     * ".c_lesson.LessonListAdapter", the part after the last dot is "LessonListAdapter".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private final LessonCallback listener;
    private List<LessonInfo> items;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Picks the button layout in getView. Values 0 to 4 have cases; any other value leaves only
     * the bindings made before the mode switch.
     */
    private final int mode;

    private final LessonUtil lessonUtil;
    /**
     * Module permission for c_lesson, read once at construction. The signup click acts only when
     * it is "3" or "4".
     */
    private final String lessonSetting;
    private AccountData userInfo;

    /**
     * The cast means the context must implement LessonCallback, or construction throws
     * ClassCastException. The permission and the account are snapshotted here, so later changes to
     * either are not seen by rows bound afterwards.
     */
    public LessonListAdapter(Context context, List<LessonInfo> items,int mode) {
        this.inflater = LayoutInflater.from(context);
        this.listener = (LessonCallback) context;
        this.context = context;
        this.items = items;
        this.mode = mode;

        this.lessonUtil = new LessonUtil(context);
        this.lessonSetting = ModuleAuthStore.getInstance(context).getAuth("c_lesson");
        // The account is read once here. If getAccount throws, userInfo stays null, and the binding
        // code below dereferences it for every row.
        try { this.userInfo = AccountRepository.getInstance(context).getAccount(); } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * True only when the c_lesson record's auth is exactly "4". Any exception from the lookup,
     * including one from a null record, yields false instead of failing the bind. It is queried
     * again for each row bound in modes 0 and 1.
     */
    private boolean isPrivilegedRole() {
        try {
            return ModuleAuthStore.getInstance(context).findByModule("c_lesson").getAuth().equals("4");
        } catch (Exception e) { return false; }
    }
    /**
     * Only swaps the reference. The caller must call notifyDataSetChanged for the list to redraw
     * with the new rows.
     */
    public void setItems(List<LessonInfo> items) {
        this.items = items;
    }
    @Override public int getCount() {
        return items.size();
    }
    @Override public Object getItem(int position) {
        return items.get(position);
    }
    /**
     * The lesson's own id serves as the row id, so ids follow the data rather than the position.
     */
    @Override public long getItemId(int position) {
        return items.get(position).id;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflates the row and caches its child views in a ViewHolder once per new row view;
        // recycled views reuse the holder kept in the tag. Because rows are recycled, the binding
        // below resets visibility and text instead of relying on layout defaults.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.models_c_lesson_list_item, parent, false);

            holder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.select);;
            holder.lessonName = (AlleTextView) convertView.findViewById(R.id.lessonName);
            holder.signDate = (AlleTextView) convertView.findViewById(R.id.signDate);
            holder.lessonDate = (AlleTextView) convertView.findViewById(R.id.lessonDate);
            holder.lessonHour = (AlleTextView) convertView.findViewById(R.id.lessonHour);
            holder.lessonPlace = (AlleTextView) convertView.findViewById(R.id.lessonPlace);
            holder.enrollNum = (AlleTextView) convertView.findViewById(R.id.EnrollNum);
            holder.food = (AlleTextView) convertView.findViewById(R.id.food);
            holder.signupText = (AlleTextView) convertView.findViewById(R.id.SignupText);
            holder.followText = (AlleTextView) convertView.findViewById(R.id.followText);
            holder.editText = (AlleTextView) convertView.findViewById(R.id.editText);

            holder.editLayout = (RelativeLayout) convertView.findViewById(R.id.EditLayout);
            holder.mapLayout = (RelativeLayout) convertView.findViewById(R.id.MapLayout);
            holder.calendarLayout = (RelativeLayout) convertView.findViewById(R.id.CalenderLayout);
            holder.notificationLayout = (RelativeLayout)convertView.findViewById(R.id.NatificationLayout);
            holder.signupLayout = (RelativeLayout) convertView.findViewById(R.id.SignupLayout);
            holder.signinLayout = (RelativeLayout) convertView.findViewById(R.id.SigninLayout);
            holder.followLayout = (RelativeLayout) convertView.findViewById(R.id.followLayout);
            holder.foodLayout = (LinearLayout) convertView.findViewById(R.id.foodLayout);
            holder.enrollNumLayout = (LinearLayout) convertView.findViewById(R.id.EnrollNumLayout);

            holder.followImage = (ImageView) convertView.findViewById(R.id.followimg);
            holder.signupImage = (ImageView) convertView.findViewById(R.id.Signupimg);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The fields signStartDate, signEndDate, startDate, endDate, lessonType, lessonType2 and
        // handleName must be non-null, since they are dereferenced below without checks.
        LessonInfo item = items.get(position);

        // sign time
        String fromDate = "";
        // Expects a digit timestamp such as "202403151330" and takes characters 4 to 11, giving
        // "03-15 13:30". A value shorter than 12 leaves that side empty, for example " ~ 03-20
        // 17:00" when only the end is long enough.
        if (item.signStartDate.length() >= 12){
            fromDate += item.signStartDate.substring(4,6) + "-"
                    +item.signStartDate.substring(6,8) +" "
                    +item.signStartDate.substring(8,10)+":"
                    +item.signStartDate.substring(10,12);
        }
        fromDate +=" ~ ";
        if (item.signEndDate.length() >= 12){
            fromDate += item.signEndDate.substring(4,6) + "-"
                    +item.signEndDate.substring(6,8) +" "
                    +item.signEndDate.substring(8,10)+":"
                    +item.signEndDate.substring(10,12);
        }

        // lesson time
        String toDate = "";
        // Same MM-dd HH:mm slicing for the lesson's own start and end. This range goes to
        // lessonDate, while the sign-up range goes to signDate.
        if (item.startDate.length() >= 12){
            toDate += item.startDate.substring(4,6) + "-"
                    +item.startDate.substring(6,8) +" "
                    +item.startDate.substring(8,10)+":"
                    +item.startDate.substring(10,12);
        }
        toDate +=" ~ ";
        if (item.endDate.length() >= 12){
            toDate += item.endDate.substring(4,6) + "-"
                    +item.endDate.substring(6,8) +" "
                    +item.endDate.substring(8,10)+":"
                    +item.endDate.substring(10,12);
        }

        // bind string value
        holder.lessonName.setText(item.name);
        holder.signDate.setText(fromDate);
        holder.lessonPlace.setText(item.place);
        holder.lessonDate.setText(toDate);
        holder.lessonHour.setText(item.newHours);

        // Reset before the mode switch because a recycled row may have shown the enroll count;
        // only modes 0, 3 and 4 turn it back on.
        holder.enrollNum.setVisibility(View.GONE);
        holder.food.setText("");

        // bind food
        holder.food.setText(item.food);
        // The lunch code picks the label and replaces the raw food value set just above. Lunch "0"
        // with food "0" gives c_lesson_vegetarian, and lunch "0" with any other food gives
        // c_lesson_no_vegetarian. Lunch "1" gives c_lesson_self_care; anything else, null
        // included, clears the text. Mode 1 overwrites this again.
        if ("0".equals(item.lunch)){
            if ("0".equals(item.food)){
                holder.food.setText(R.string.c_lesson_vegetarian);
            }else{
                holder.food.setText(R.string.c_lesson_no_vegetarian);
            }
        }else if ("1".equals(item.lunch)){
            holder.food.setText(R.string.c_lesson_self_care);
        }else{
            holder.food.setText("");
        }

        // field visible
        holder.foodLayout.setVisibility(View.GONE);
        holder.enrollNumLayout.setVisibility(View.GONE);
        holder.selectLayout.setVisibility(View.GONE);

        // color marks the cancel label; gray marks the register and deadline labels.
        int color = Color.parseColor("#03BBD3");
        int gray = Color.parseColor("#AAB4BE");

        //載入已按讚活動
        List<?> lessonList = FollowLessonStore.getInstance(context).getByIdnoAndTable(userInfo.getIdentity(), item.id);
        // A non-empty result means this identity has liked the lesson. The follow click later
        // reads the label chosen here to decide between "F" and "DF".
        if(lessonList.size() > 0){
            holder.followText.setText(R.string.c_lesson_liked);
            holder.followImage.setImageResource(R.drawable.c_lesson_followin);
        } else {
            holder.followText.setText(R.string.c_lesson_like);
            holder.followImage.setImageResource(R.drawable.c_lesson_followout);
        }

        // Hidden by default. It becomes visible only through the sign-state switch or the deadline
        // check below, and mode 0 hides it again.
        holder.signupLayout.setVisibility(View.GONE);
        // A signText of "1" or "2" keeps the button hidden and skips the target, state and
        // deadline checks entirely.
        if ("1".equals(item.signText)){
            holder.signupLayout.setVisibility(View.GONE);
        }else if ("2".equals(item.signText)) {
            holder.signupLayout.setVisibility(View.GONE);
        }else {
            // Nulls are replaced with "" because a switch on a null String and contains on null
            // both throw NullPointerException. The replacement is written back into the item
            // itself.
            if (item.signState == null) item.signState = "";
            if (item.targetUnit == null) item.targetUnit = "";
            // target is everyone or includes the user's position
            if (("all".equals(item.targetUnit) || item.targetUnit.contains(userInfo.getPosid()))
                    && lessonUtil.isSelectable(userInfo.getSchoolType(), userInfo.getSchoolMod(), item.schoolType)
            ) {
                // The states "" and "1", and any state not listed, show the register action. C, D,
                // E, Y and Z hide the button, while 0, A and B show the cancel action.
                switch (item.signState) {
                    case "":
                    case "1":
                    default:
                        holder.signupLayout.setVisibility(View.VISIBLE);
                        holder.signupImage.setImageResource(R.drawable.c_lesson_signup);
                        holder.signupText.setText(R.string.c_lesson_reg);
                        holder.signupText.setTextColor(gray);
                        break;
                    case "C":
                    case "D":
                    case "E":
                    case "Y":
                    case "Z":
                        holder.signupLayout.setVisibility(View.GONE);
                        break;
                    case "0":
                    case "A":
                    case "B":
                        holder.signupLayout.setVisibility(View.VISIBLE);
                        holder.signupImage.setImageResource(R.drawable.c_lesson_signcancel);
                        holder.signupText.setText(R.string.c_lesson_reg_cancel);
                        holder.signupText.setTextColor(color);
                        break;
                }
                // 當時間越過最晚報名時間，直接鎖定 | 現在 > 截止
                if (item.signEndDate.length() >= 12
                        && Long.parseLong(DateTools.currentTimestamp(12)) > Long.parseLong(item.signEndDate)) {
                    // The check compares 12-digit values as numbers: now 202403201800 against an
                    // end of 202403201700 locks the button. It shows the button even for states
                    // hidden above and changes only the text and colour, so the icon from the
                    // switch stays. A non-numeric end date throws NumberFormatException.
                    holder.signupLayout.setVisibility(View.VISIBLE);
                    holder.signupText.setText(R.string.c_lesson_reg_deadline);
                    holder.signupText.setTextColor(gray);
                }

                // A type "2" lesson with lessonType2 "0" is hidden unless handleName equals the
                // user's school name. This runs after the deadline check, so it also hides a
                // deadline label.
                if (item.lessonType.equals("2")) {
                    if (item.lessonType2.equals("0")) {
                        if (!(item.handleName).equals(userInfo.getSchname())) {
                            holder.signupLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // The mode sets the final layout and overrides choices made above; for example, mode 0
        // hides the signup button whatever the sign state.
        switch (mode) {
            case 0:
                // The label is the take text, number1, the ready text and number2, joined without
                // separators.
                holder.enrollNum.setText(String.format("%s%s%s%s",
                        this.context.getString(R.string.c_lesson_take),item.number1,
                        this.context.getString(R.string.c_lesson_ready),item.number2));
                holder.enrollNum.setVisibility(View.VISIBLE);

                holder.enrollNumLayout.setVisibility(View.VISIBLE);           // 報名人數
                holder.signupLayout.setVisibility(View.GONE);                 // 我要報名
                holder.mapLayout.setVisibility(View.GONE);                    // 導航
                holder.calendarLayout.setVisibility(View.VISIBLE);            // 加入行事曆
                holder.notificationLayout.setVisibility(View.GONE);           // 發佈
                holder.followLayout.setVisibility(View.VISIBLE);              // 按讚
                holder.editLayout.setVisibility(isPrivilegedRole()? View.VISIBLE : View.GONE);   // 编輯

                // These log lines write startDate and endDate as they are, next to the current
                // time.
                AppLog.log(tag, item.startDate + " " + DateTools.currentTimestamp(12));
                AppLog.log(tag, item.endDate + " " + DateTools.currentTimestamp(12));
                // Mode 0 is the only mode that shows the sign-in button, which sends "SI".
                holder.signinLayout.setVisibility(View.VISIBLE);
                break;

            case 1: {
                // In mode 1 the food text shows the member's own choice. Lunch "0" starts with 是
                // and appends the selected label for signFood "0" or "1"; other signFood values
                // leave just 是. Any other lunch value shows 否.
                if ("0".equals(item.lunch)) {
                    String food = "是";
                    if ("0".equals(item.signFood)) {
                        food = food + this.context.getString(R.string.c_lesson_foraging_selected);
                    } else if ("1".equals(item.signFood)) {
                        food = food + this.context.getString(R.string.c_lesson_vegetarian_selected);
                    }
                    holder.food.setText(food);
                } else if ("1".equals(item.lunch)) {
                    holder.food.setText("否");
                } else {
                    holder.food.setText("否");
                }

                // editText is set only in mode 1; other modes keep whatever the layout or a
                // recycled row left there.
                holder.editText.setText(R.string.edit);

                holder.foodLayout.setVisibility(View.VISIBLE);                            //用餐
                holder.mapLayout.setVisibility(View.VISIBLE);                              //導航
                holder.calendarLayout.setVisibility(View.VISIBLE);                          //行事曆
                holder.notificationLayout.setVisibility(View.GONE);                         //公佈
                holder.signinLayout.setVisibility(View.GONE);
                holder.followLayout.setVisibility(View.VISIBLE);                            //按讚
                holder.editLayout.setVisibility(isPrivilegedRole()? View.VISIBLE : View.GONE);          //編輯

                break;
            }
            // Mode 2 hides both sign-in and edit and, unlike modes 3 and 4, leaves the enroll
            // count hidden.
            case 2: {
                holder.selectLayout.setVisibility(View.GONE);
                holder.foodLayout.setVisibility(View.VISIBLE);
                holder.mapLayout.setVisibility(View.VISIBLE);
                holder.calendarLayout.setVisibility(View.VISIBLE);
                holder.notificationLayout.setVisibility(View.GONE);
                holder.followLayout.setVisibility(View.VISIBLE);

                holder.signinLayout.setVisibility(View.GONE);
                holder.editLayout.setVisibility(View.GONE);
                break;
            }
            // Modes 3 and 4 produce the same layout.
            case 3: {
                String msg = String.format("%s%s%s%s",
                        this.context.getString(R.string.c_lesson_take),item.number1,
                        this.context.getString(R.string.c_lesson_ready),item.number2);
                holder.enrollNum.setText(msg);
                holder.enrollNum.setVisibility(View.VISIBLE);

                holder.foodLayout.setVisibility(View.VISIBLE);
                holder.enrollNumLayout.setVisibility(View.VISIBLE);
                holder.mapLayout.setVisibility(View.VISIBLE);
                holder.calendarLayout.setVisibility(View.VISIBLE);
                holder.notificationLayout.setVisibility(View.GONE);
                holder.followLayout.setVisibility(View.VISIBLE);

                holder.signinLayout.setVisibility(View.GONE);
                holder.editLayout.setVisibility(View.GONE);
                break;
            }
            // As the last case, it needs no break to stay out of other cases.
            case 4: {
                String msg = String.format("%s%s%s%s",
                        this.context.getString(R.string.c_lesson_take),item.number1,
                        this.context.getString(R.string.c_lesson_ready),item.number2);
                holder.enrollNum.setText(msg);
                holder.enrollNum.setVisibility(View.VISIBLE);

                holder.enrollNumLayout.setVisibility(View.VISIBLE);
                holder.foodLayout.setVisibility(View.VISIBLE);
                holder.mapLayout.setVisibility(View.VISIBLE);
                holder.calendarLayout.setVisibility(View.VISIBLE);
                holder.notificationLayout.setVisibility(View.GONE);
                holder.followLayout.setVisibility(View.VISIBLE);

                holder.signinLayout.setVisibility(View.GONE);
                holder.editLayout.setVisibility(View.GONE);
            }
        }
        // Listeners are reattached on every bind so that each click uses this row's position, not
        // the position a recycled view was first bound to.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSelect(position);
            }
        });
        holder.mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openPage(position, "M");
            }
        });

        holder.calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openPage(position, "C");
            }
        });

        holder.notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openPage(position, "N");
            }
        });

        // holder is assigned in two branches, so the anonymous listeners cannot capture it; this
        // final copy can.
        final ViewHolder clickHolder = holder;
        holder.signupLayout.setOnClickListener(new View.OnClickListener() { //signup
            @Override
            public void onClick(View view) {
                // Only settings "3" and "4" may sign up or cancel; any other setting gets a toast
                // instead.
                if (!lessonSetting.equals("3")
                        && !lessonSetting.equals("4"))
                    Toast.makeText(context, R.string.c_lesson_no_auth, Toast.LENGTH_SHORT).show();
                else {
                    // The action depends on the shown label: the literal "報名" sends "SU", the
                    // cancel label "SD"; the deadline label is locked and sends nothing.
                    if (clickHolder.signupText.getText().toString().equals("報名"))
                        listener.openPage(position, "SU");
                    else if (clickHolder.signupText.getText().toString().equals(context.getString(R.string.c_lesson_reg_cancel)))
                        listener.openPage(position, "SD");
                }
            }
        });

        holder.signinLayout.setOnClickListener(new View.OnClickListener(){ //sign in
            @Override
            public void onClick(View v) {
                listener.openPage(position, "SI");
            }
        });

        // The click toggles on the label. When it reads c_lesson_like the click sends "F"; any
        // other label, the liked one included, sends "DF".
        holder.followLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (clickHolder.followText.getText().toString().equals(context.getString(R.string.c_lesson_like)))
                    listener.openPage(position, "F");
                else
                    listener.openPage(position, "DF");
            }
        });

        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openPage(position, "E");
            }
        });

        return convertView;
    }

    /**
     * Holds one row's child views and is stored in the row view's tag, so findViewById runs only
     * when a row is inflated.
     */
    class ViewHolder {
        RelativeLayout selectLayout;
        AlleTextView lessonName;
        AlleTextView signDate;
        AlleTextView lessonDate;
        AlleTextView lessonHour;

        AlleTextView lessonPlace;
        AlleTextView enrollNum;

        AlleTextView food;
        AlleTextView signupText;
        AlleTextView followText;
        AlleTextView editText;
        RelativeLayout editLayout;

        RelativeLayout mapLayout;
        RelativeLayout calendarLayout;
        RelativeLayout notificationLayout;
        RelativeLayout signupLayout;
        RelativeLayout signinLayout;
        RelativeLayout followLayout;

        LinearLayout foodLayout;
        LinearLayout enrollNumLayout;

        ImageView followImage;
        ImageView signupImage;
    }
}
