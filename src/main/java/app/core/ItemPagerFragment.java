/*
 * Pager fragment that steps through a list of JSON items one at a time, showing each item's s_date
 * and e_date as a "start ~ end" range between left and right arrows. index points at the item on
 * screen: the constructor starts it at the last item, and the arrows move it by one within the
 * list bounds. Each move redraws the title and passes the item's JSON text to the
 * KeyInputListener. onCreateView binds the views and listeners, then draws the current item when
 * the list has any.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import app.util.DateTools;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ItemPagerFragment extends Fragment {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private ImageView rightButton;
    private ImageView leftButton;
    private AlleTextView titleText;
    private ImageView titleImage;
    private RelativeLayout rootLayout;
    private Context context;
    private final boolean enabled = false;
    private ArrayList<JSONObject> items = new ArrayList<>();
    private int index = 0;
    private KeyInputListener listener;
    private final Calendar calendar = Calendar.getInstance();

    public ItemPagerFragment() {
        super();
    }

    /**
     * The list must not be empty: index would be -1 and onCreateView would draw no page.
     */
    public ItemPagerFragment(final Context context, final ArrayList<JSONObject> items) {
        super();
        this.context = context;
        listener = (KeyInputListener) context;
        this.items = items;
        // Starts on the last item, so a three-item list opens at index 2 and only the left arrow
        // does anything at first.
        index = items.size() - 1;
    }

    private void renderItem(final JSONObject item) {

        // optString returns an empty string for a missing key, so a missing date is passed on as
        // empty instead of throwing.
        String s_date = item.optString("s_date");
        String e_date = item.optString("e_date");

        String startDate = DateTools.toDisplayDate(s_date);
        String endDate = DateTools.toDisplayDate(e_date);

        String fullDate = String.format("%s ~ %s", startDate, endDate);
        titleText.setText(fullDate);
    }

    private void bindViews(final View view) {

        titleText = (AlleTextView) view.findViewById(R.id.titleText);
        rightButton = (ImageView) view.findViewById(R.id.rightBtn);
        leftButton = (ImageView) view.findViewById(R.id.leftBtn);
        titleImage = (ImageView) view.findViewById(R.id.titleImg);
        rootLayout = view.findViewById(R.id.layout);
    }

    private void bindListeners() {

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // At index 0 the tap is ignored and no event is sent.
                if (index > 0) {
                    --index;
                    final JSONObject item = items.get(index);
                    renderItem(item);
                    // The listener gets the whole item serialised by JSONObject.toString(), not
                    // just its dates.
                    listener.onKeyInput(item.toString());
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // At the last item the tap is ignored; with three items index stops at 2.
                if (index < items.size() - 1) {
                    index++;
                    final JSONObject item = items.get(index);
                    renderItem(item);
                    listener.onKeyInput(item.toString());
                }

            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.model_datebar, container, false);
        bindViews(view);
        bindListeners();

        // The no-argument constructor leaves items empty, so then no title text is set here.
        if (!items.isEmpty()) {
            JSONObject pager = items.get(index);
            renderItem(pager);
        }
        return view;
    }
}
