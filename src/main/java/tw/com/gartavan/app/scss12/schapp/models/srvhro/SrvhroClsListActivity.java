/*
 * Shows a grid of class cards under a toolbar, but first routes the user by role. Parent accounts
 * jump to the personal activity for their student. School staff tied to a class jump to that
 * class's student list. Head or IT staff see the grid, and anyone else gets a permission dialog
 * that closes the screen. The grid is built from cached class info as JSON rows, padded so each
 * year starts a new row. The adapter colors each card by year, and tapping a name opens the
 * student list for that class id.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.base.NetworkStatusActivity;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.BaseClassInfo;

public class SrvhroClsListActivity extends NetworkStatusActivity implements ActionListener {

    /**
     * Keeps only the text after the last dot of the class name, e.g. "a.b.SrvhroClsListActivity"
     * becomes "SrvhroClsListActivity", and uses it as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    /**
     * Card palette picked by numeric year modulo its six entries.
     */
    private final String[] colors = {"#00c9d1", "#4baed9", "#fc88a7", "#92c472", "#7572c4", "#ff7b40"};
    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private ClassAdapter adapter;
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        /**
         * Starts empty so the count is zero until setClasses supplies data.
         */
        private List<JSONObject> items = new ArrayList<>();

        public ClassAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Stores the caller's list itself rather than a copy, then redraws every row.
         */
        public void setClasses(List<JSONObject> classes) {
            this.items = classes;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder viewHolder = (ClassViewHolder) holder;
            JSONObject object = items.get(position);
            // A missing year falls back to "0"; the letters a, b and c (either case) become 1, 2
            // and 3 so they can index the palette.
            String year = object.optString("year", "0");
            // Letter-coded years map to a numeric index for the card color
            switch (year.toLowerCase(Locale.ROOT)) {
                case "a":
                    year = "1";
                    break;
                case "b":
                    year = "2";
                    break;
                case "c":
                    year = "3";
                    break;
            }

            String classId = object.optString("classid");
            String className = object.optString("className");

            // Padding entries are empty objects with no className, so their card is hidden. The
            // color parse below only runs for real classes.
            if (StringUtil.isBlank(className)) {
                viewHolder.cardView.setVisibility(View.GONE);
            } else {
                viewHolder.cardView.setVisibility(View.VISIBLE);
                // Example: year "b" becomes "2", and 2 % 6 = 2 selects "#fc88a7"; year "7" gives 7
                // % 6 = 1 and "#4baed9".
                viewHolder.cardView.setCardBackgroundColor(Color.parseColor(colors[Integer.parseInt(year)%colors.length]));
                viewHolder.nameText.setText(className);
                // The listener is set again on each bind because holders are recycled; it captures
                // this row's classid.
                viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SrvhroClsListActivity.this, SrvhroStdListActivity.class);
                        intent.putExtra("classid", classId);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(view);
        }
        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameText;
            ClassViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }

    }
    /**
     * The adapter and RecyclerView must exist before dispatchByRole, because loadClassList sets
     * the layout manager and data on them.
     */
    private void init() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);

        initRecyclerView();
        setupTopBar();

        adapter = new ClassAdapter(this);
        recyclerView.setAdapter(adapter);

        dispatchByRole();
    }

    private void dispatchByRole() {
        String classId = getClassId();
        userInfo.getPosname();

        // Checks run in a fixed order: parent role first, then an assigned class, then head or IT
        // staff, else denied.
        if (userInfo.getRole().equals("par")) {
            Intent intent = new Intent(this, SrvhroPersonalActivity.class);
            intent.putExtra("stdid", userInfo.getParStdid());
            startActivity(intent);
            // Finishing removes this routing screen, so Back does not return to it.
            finish();
        } else if (!StringUtil.isBlank(classId)) {
            Intent intent = new Intent(this, SrvhroStdListActivity.class);
            intent.putExtra("classid", classId);
            startActivity(intent);
            finish();
        } else if (AccountRepository.getInstance(this).isHeadOrItStaff()) {
            loadClassList();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("沒有權限")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Inflates a sample card with sample text to measure one cell. Example: a 1080-pixel screen
     * and a 300-pixel card give 1080 / 300 = 3 columns.
     */
    private void loadClassList() {
        List<BaseClassInfo> list = CourseCache.getInstance(this).getAll();
        List<JSONObject> data = new ArrayList<>();
        View itemClass = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);

        AlleTextView nameText = itemClass.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");
        int windowWidth = session.getScreenWidth();
        int width = DensityUtil.measureWidth(this, itemClass);

        int colSize = windowWidth / width;
        String semester = "";
        for (BaseClassInfo course : list) {
            String year = course.getYear();
            String classId = course.getClassId();
            String className = course.getClassName();

            // Pad the current row with empty cells so each year starts on a new row
            if (!year.equals(semester)) {
                while (true) {
                    if (data.size() % colSize > 0) {
                        data.add(new JSONObject());
                    } else {
                        break;
                    }
                }
                semester = year;
            }

            try {
                JSONObject object = new JSONObject();
                object.put("year", year);
                object.put("classid", classId);
                object.put("className", className);

                data.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppLog.log(tag, "data = " + data);
        
        // The span count is the same colSize used for padding, so padded rows line up with grid
        // rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, colSize));
        adapter.setClasses(data);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the toolbar fragment if the container is empty, otherwise replaces it. Committing while
     * allowing state loss avoids an exception after state is saved. Any failure is printed and the
     * screen carries on without a toolbar.
     */
    private void setupTopBar() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (manager
                    .findFragmentById(R.id.modeltopLayout) == null) {
                transaction.add(
                        R.id.modeltopLayout,
                        ToolbarFragment.newInstance("榮譽榜", 4));
                transaction.commitAllowingStateLoss();
            } else {

                transaction.replace(
                        R.id.modeltopLayout,
                        ToolbarFragment.newInstance("榮譽榜", 4));
                transaction.commitAllowingStateLoss();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null unless the role is "sch", class info exists with a non-blank id, and the
     * position name contains either of the two markers. dispatchByRole treats null as blank.
     */
    public String getClassId() {
        String classId = null;
        AccountData userInfo = AccountRepository.getInstance(this).getAccount();
        if (userInfo.getRole().equals("sch")) {
            BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
            if (classInfo != null
                    && !StringUtil.isBlank(classInfo.getClassId())
                    && (userInfo.getPosname().contains("導師") || userInfo.getPosname().contains("級任"))) {
                classId = classInfo.getClassId();
            }
        }

        return classId;
    }


    @Override
    public void onReset2() {

    }

    @Override
    public void onConfirm() {

    }

    /**
     * Cancel closes the screen; onReset2 and onConfirm above do nothing.
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srvhro_cls_list);

        // Registers with the app before init so the activity is tracked even if routing finishes
        // it right away.
        SchoolApp.getInstance().registerActivity(this);

        init();
    }
}
