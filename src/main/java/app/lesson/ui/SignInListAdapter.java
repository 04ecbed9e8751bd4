/*
 * Adapts a list of SignInRecord rows for a list view, showing each person's name, school and
 * sign-in time. The time comes from the signTimes map, looked up by the record's idNo, and is
 * reformatted in getView; a missing entry shows the unsigned text. Rows are recycled with a
 * SignInItemHolder stored as each view's tag.
 */
package app.lesson.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.LessonUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SignInListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final LessonCallback listener;
    private AccountData accountData;
    private final LessonUtil lessonHelper;

    private List<SignInRecord> items;
    private final HashMap signTimes;

    public SignInListAdapter(Context context, List<SignInRecord> items, HashMap signTimes) {
        this.inflater = LayoutInflater.from(context);
        // The Context must implement LessonCallback, or this cast throws ClassCastException.
        this.listener = (LessonCallback)context;
        this.context = context;
        this.items = items;
        this.signTimes = signTimes;
        lessonHelper = new LessonUtil(context);
        try { this.accountData = AccountRepository.getInstance(context).getAccount(); } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the records' id values, not positions.
        return this.items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SignInItemHolder holder;

        // A new row is inflated and its text views are cached in a holder on the tag; recycled
        // rows reuse that holder and skip the lookups.
        if (convertView == null) {
            holder = new SignInItemHolder();
            convertView = inflater.inflate(R.layout.models_c_lesson_signin_item, parent, false);
            holder.name = (AlleTextView) convertView.findViewById(R.id.SignName);
            holder.schoolName = (AlleTextView) convertView.findViewById(R.id.SignSchname);
            holder.signTime = (AlleTextView) convertView.findViewById(R.id.SignTimes);
            convertView.setTag(holder);
        } else {
            holder = (SignInItemHolder) convertView.getTag();
        }

        final SignInRecord record = this.items.get(position);
        holder.name.setText(record.teacherName);
        holder.schoolName.setText(record.schoolName);
        String signTime;
        // Any non-null value for the idNo counts as signed; it is read through toString.
        if(signTimes.get(record.idNo) != null){
            signTime = signTimes.get(record.idNo).toString();
            // Keeps characters 4 to 11 as two-character groups joined as "ab-cd ef:gh" and appends
            // the signed text; for example "000012345678" becomes "12-34 56:78" plus that text.
            // Values shorter than 12 characters show only the signed text.
            if(signTime.length() >= 12) {
                signTime = (signTime.substring(4, 6) + "-" +
                        signTime.substring(6, 8) + " " +
                        signTime.substring(8, 10) + ":" +
                        signTime.substring(10, 12) + this.context.getString(R.string.c_lesson_space_sign));
            }else{
                signTime = this.context.getString(R.string.c_lesson_space_sign);
            }
        }
        else{
            signTime = this.context.getString(R.string.c_lesson_unsign);
        }
        holder.signTime.setText(signTime);

        return convertView;
    }

    class SignInItemHolder {
        AlleTextView name;
        AlleTextView schoolName;
        AlleTextView signTime;
    }
}
