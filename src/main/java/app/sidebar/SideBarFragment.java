/*
 * Builds one tappable row for each WeldaLorCards.ptyItems entry that passes the visibility check,
 * and sends each tap to the host as that entry's pty_no. The host context also acts as the
 * OnPtyClickListener; it is captured in the context constructor or in onAttach. onCreateView
 * inflates the layout, binds the container and calls populateItems. populateItems clears the
 * container and refills it from the current ptyItems on every call.
 */
package app.sidebar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import app.weldalor.ui.WeldaLorCards;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Side menu that lists one tappable row for each item in WeldaLorCards.ptyItems.
 */
public class SideBarFragment extends Fragment {


    private LayoutInflater inflater;
    private Context context;
    private OnPtyClickListener listener;
    private LinearLayout funContainer;

    /**
     * Casts the context to OnPtyClickListener, so a context that does not implement the interface
     * throws ClassCastException here.
     */
    public SideBarFragment(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        listener = (OnPtyClickListener) context;
    }

    /**
     * Leaves context, inflater and listener null until onAttach fills them in.
     */
    public SideBarFragment() {
    }

    /**
     * Fills the fields only when no constructor did, so an instance made with the no-arg
     * constructor takes them from the host it attaches to; the same cast rule applies.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.context == null) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            listener = (OnPtyClickListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.item_side_bar, container, false);

        bindViews(view);
        populateItems();

        return view;
    }

    private void bindViews(View view) {
        funContainer = view.findViewById(R.id.linear_fun);
    }

    /**
     * Requires funContainer, which onCreateView sets; calling this earlier throws
     * NullPointerException. It is public so a caller can rebuild the rows after
     * CommMainActivity.isOnDuty changes.
     */
    public void populateItems() {
        // One LayoutParams object is shared by every row. Its weight of 1 makes the rows split the
        // container's leftover space equally along its orientation.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // Clearing the container first means that repeated calls replace the rows instead of
        // adding duplicates.
        funContainer.removeAllViews();

        for (final JSONObject pty : WeldaLorCards.ptyItems) {
            // Item "05" is hidden for "sch" users unless CommMainActivity.isOnDuty is set.
            if (pty.optString("pty_no").equals("05") && WeldaLorCards.getUserType(context).equals("sch") && !CommMainActivity.isOnDuty) continue;

            View v = inflater.inflate(R.layout.item_pty, funContainer, false);

            LinearLayout layoutView = v.findViewById(R.id.layout);
            ImageView iconView = v.findViewById(R.id.img_icon);
            // The cast throws ClassCastException if tv_name is not an AlleTextView.
            TextView nameView = (AlleTextView) v.findViewById(R.id.tv_name);

            layoutView.setLayoutParams(params);
            // optInt returns 0 when img_res_side is missing, and optString returns an empty string
            // when pty_name is missing.
            iconView.setImageResource(pty.optInt("img_res_side"));
            nameView.setText(pty.optString("pty_name"));
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads pty_no from the captured entry when the row is clicked; a missing key
                    // is passed on as an empty string.
                    listener.onItemClick(pty.optString("pty_no"));
                }
            });
            funContainer.addView(v);
        }
    }
}
