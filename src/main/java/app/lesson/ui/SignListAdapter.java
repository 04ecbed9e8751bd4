/*
 * Adapts a list of LessonGroup items for a list view. Each row shows a 1-based number taken from
 * the group's page, a title built around that number and how many entries the group holds. Each
 * row has two tappable areas that report the row position to the hosting LessonCallback with
 * "LIST" or "WORK". setData swaps the backing list for a later redraw.
 */
package app.lesson.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.List;

import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.LessonGroup;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.LessonUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class SignListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final LessonCallback listener;
    private AccountData accountData;
    private final LessonUtil lessonHelper;

    private List<LessonGroup> items;

    public SignListAdapter(Context context, List<LessonGroup> items) {
        this.inflater = LayoutInflater.from(context);
        // The Context must implement LessonCallback; this cast throws ClassCastException
        // otherwise.
        this.listener = (LessonCallback)context;
        this.context = context;
        this.items = items;
        lessonHelper = new LessonUtil(context);
        // A failure here is only logged, so accountData can stay null; nothing in this class reads it.
        try { this.accountData = AccountRepository.getInstance(context).getAccount(); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only replaces the reference; the caller must call notifyDataSetChanged for the list to
     * redraw with the new items.
     */
    public void setData(List<LessonGroup> items) {
        this.items = items;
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
        // Row ids are the group's page number, so two groups with the same page share an id.
        return this.items.get(position).page;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SignItemHolder holder;

        if (convertView == null) {
            holder = new SignItemHolder();
            convertView = inflater.inflate(R.layout.models_c_lesson_sign_item, parent, false);

            holder.signListLayout = (RelativeLayout) convertView.findViewById(R.id.SignListLayout);
            holder.signInLayout = (RelativeLayout) convertView.findViewById(R.id.SignInLayout);
            holder.itemNo = convertView.findViewById(R.id.ItemNo);
            holder.signNoTitle = convertView.findViewById(R.id.SignNoTitle);
            holder.alreadySignNums = convertView.findViewById(R.id.AlreadySignNums);

            convertView.setTag(holder);
        } else {
            holder = (SignItemHolder) convertView.getTag();
        }

        final LessonGroup group = this.items.get(position);
        // page is 0-based, so page 0 shows as "1"; the title wraps the same number between the
        // prefix and suffix strings.
        holder.itemNo.setText(String.valueOf(group.page + 1));
        final String signTimes = this.context.getString(R.string.c_lesson_prefix_before_the_number) + (group.page + 1) + this.context.getString(R.string.c_lesson_sign_times);
        holder.signNoTitle.setText(signTimes);
        // Appends the entry count and "人", e.g. three entries give the has-sign text followed by
        // "3人".
        final String alreadySign = this.context.getString(R.string.c_lesson_has_sign) + group.entries.size() + "人";
        holder.alreadySignNums.setText(alreadySign);

        // Listeners are set again on every call, so a recycled row reports its current position,
        // not the one it was first built for.
        holder.signListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openPage(position,"LIST");
            }
        });

        holder.signInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openPage(position,"WORK");
            }
        });

        return convertView;
    }

    class SignItemHolder {
        RelativeLayout signListLayout;
        RelativeLayout signInLayout;
        AlleTextView itemNo;
        AlleTextView signNoTitle;
        AlleTextView alreadySignNums;
    }
}
