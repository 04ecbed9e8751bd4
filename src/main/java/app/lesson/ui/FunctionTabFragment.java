/*
 * Shows a bar of five lesson-tab icons, each with a count, and switches the lesson list between
 * tabs. onCreateView inflates the layout and binds the icons and count views. It then fills in the
 * counts from a LessonInfo.LessonCounts, marks the icon for the current tab and wires each icon to
 * openLessonList. Tabs are numbered 0 to 4 in the order handle, sign, follow, like, all. That same
 * number is the tabType passed in, the case in highlightTab and the "types" extra sent to
 * C_lesson_AllActivity.
 */
package app.lesson.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.core.SchoolApp;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lesson_AllActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class FunctionTabFragment  extends Fragment {

    private ImageView handleIcon,signIcon,followIcon,likeIcon,allIcon;
    private AlleTextView handleCountView, signCountView, followCountView, likeCountView, allCountView;
    /**
     * Index of the current tab, 0 to 4; it stays 0 when the empty constructor is used, so the
     * handle icon is then the one marked.
     */
    private int tabType;
    private SchoolApp session;
    private LessonInfo.LessonCounts counts;

    /**
     * Class name after its last dot, e.g. "app.lesson.ui.FunctionTabFragment" gives
     * "FunctionTabFragment".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private Context context;

    /**
     * An empty constructor lets the framework recreate the fragment; in that case context and
     * session stay null.
     */
    public FunctionTabFragment(){
    }

    public FunctionTabFragment(Context ctx, int type, SchoolApp session){
        this.context = ctx;
        this.tabType = type;
        this.session=session;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.models_c_lesson_functiontab, container, false);

        // The icon fields must be bound before highlightTab and the click setup below run, since
        // both call methods on them.
        handleIcon    = view.findViewById(R.id.handleImg);
        signIcon      = view.findViewById(R.id.signImg);
        followIcon    = view.findViewById(R.id.followImg);
        likeIcon      = view.findViewById(R.id.likeImg);
        allIcon       = view.findViewById(R.id.allImg);
        handleCountView = view.findViewById(R.id.handlcnt);
        signCountView = view.findViewById(R.id.signcnt);
        followCountView = view.findViewById(R.id.followcnt);
        likeCountView = view.findViewById(R.id.likecnt);
        allCountView = view.findViewById(R.id.allcnt);

        //取得各分頁課程數量，失敗時改用全域實例
        try{
            // If session is null or the call throws, the counts come from the global SchoolApp
            // instance instead.
            counts = session.getColorSet();
        }catch (Exception e){
            e.printStackTrace();
            counts = SchoolApp.getInstance().getColorSet();
        }

        // Counts go through String.valueOf, so a count of 12 shows as "12" and a null Integer
        // shows as "null".
        handleCountView.setText(String.valueOf(counts.handleCount));
        signCountView.setText(String.valueOf(counts.signCount));
        followCountView.setText(String.valueOf(counts.followCount));
        likeCountView.setText(String.valueOf(counts.likeCount));
        allCountView.setText(String.valueOf(counts.allCount));

        //高亮顯示當前分頁對應的功能符號
        highlightTab();


        //加入使用者互動控制。
        handleIcon.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View view) { openLessonList(0);  } });
        // Each icon passes its own tab number, matching the numbering in highlightTab; the handle
        // icon above passes 0.
        signIcon.setOnClickListener(  new View.OnClickListener() { @Override  public void onClick(View view) { openLessonList(1);  } });
        followIcon.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View view) { openLessonList(2);  } });
        likeIcon.setOnClickListener(  new View.OnClickListener() { @Override  public void onClick(View view) { openLessonList(3);  } });
        allIcon.setOnClickListener(   new View.OnClickListener() { @Override  public void onClick(View view) { openLessonList(4);  } });



        return view;
    }

    /**
     * Restarts the lesson list on the chosen tab and finishes the Activity this fragment is
     * attached to.
     */
    private void openLessonList(int tabType ){
        // The new Activity gets the tab number under the "types" key and is started before this
        // one finishes, so going back does not return to the old tab.
        Intent intent = new Intent(getActivity(), C_lesson_AllActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("types", tabType);
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Swaps the icon for tabType to its checked drawable; the other icons keep the layout's
     * images, and a tabType outside 0 to 4 marks none.
     */
    private void highlightTab(){
        switch (this.tabType){
            case 4:{ allIcon   .setImageResource(R.drawable.c_lesson_alllesson_chk);     break;}
            case 3:{ likeIcon  .setImageResource(R.drawable.c_lesson_likelesson_chk);    break;}
            case 2:{ followIcon.setImageResource(R.drawable.c_lesson_followlesson_chk);  break;}
            case 1:{ signIcon  .setImageResource(R.drawable.c_lesson_signlesson_chk);    break;}
            case 0:{ handleIcon.setImageResource(R.drawable.c_lesson_handlelesson_chk);  break;}
        }
    }

}
