/*
 * Shows the cached school classes as coloured, tappable cards in a grid. On creation it reads the
 * class list from CourseCache and measures a sample class cell against the screen width to pick a
 * column count. It then flattens the classes into JSON cells, adding blank padding cells so that
 * each new year starts a new row, and hands them to ClassAdapter. The adapter switches between the
 * grid and the empty-state text, hides padding cells, colours each card by year, and opens
 * LibStdListActivity with the class id on tap. A toolbar fragment is added to, or replaced in, the
 * top layout.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import app.util.DensityUtil;

import android.app.ProgressDialog;
import android.content.Context;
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
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.health.HealthCommon;
import app.model.AccountData;
import app.model.BaseClassInfo;

/**
 * Of the ActionListener callbacks, only onCancel has an effect here: it closes the screen, while
 * onConfirm and onReset2 do nothing.
 */
public class LibClsListActivity extends NetworkStatusActivity implements ActionListener {
    private AccountData accountData;
    private ProgressDialog progressDialog;
    private SchoolApp session;
    private RecyclerView classList;
    private AlleTextView noDataText;

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onReset2() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lib_cls_list);
        // Registers with the app singleton before initialize runs, so the activity is known to
        // SchoolApp before any data is loaded.
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    private void initialize() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);
        bindViews();
        setupTopLayout();
        // Order matters: session must be set before loadClasses reads the screen width, and
        // bindViews must run first because the ClassAdapter constructor changes the visibility of
        // classList and noDataText.
        loadClasses();
    }

    private void loadClasses() {
        List<BaseClassInfo> classInfos = CourseCache.getInstance(this).getAll();
        // Inflated without a parent and never attached; it exists only so its width can be
        // measured.
        View view = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        AlleTextView nameText = view.findViewById(R.id.nameText);
        // A typical class label is filled in so the measured width matches a real cell.
        nameText.setText(" 一年一班 ");
        String last = "";
        List<JSONObject> cells = new ArrayList<>();
        // column count from the size of a measured sample cell
        int number = session.getScreenWidth() / DensityUtil.getViewWidth(this, view);
        for (BaseClassInfo baseClassInfo : classInfos) {
            String year = baseClassInfo.getYear();
            String classId = baseClassInfo.getClassId();
            String className = baseClassInfo.getClassName();
            // Only consecutive runs are grouped: if a year shows up again after another year, it
            // starts another padded row. For the first class, last is empty, so a non-empty year
            // passes this check, but padding an empty list adds nothing because 0 % number is 0.
            if (!year.equals(last)) {
                // pad the current row with empty cells so each year starts on a new row
                while (cells.size() % number > 0) {
                    cells.add(new JSONObject());
                }
                last = year;
            }
            try {
                // The keys year, classid and className are the ones onBindViewHolder reads back.
                // Padding cells lack them, so their className is blank and their card is hidden.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("year", year);
                jsonObject.put("classid", classId);
                jsonObject.put("className", className);
                cells.add(jsonObject);
            } catch (JSONException e) {
                // A class whose put fails is dropped from the grid, and the error is only printed.
                e.printStackTrace();
            }
        }
        ClassAdapter classAdapter = new ClassAdapter(this, cells);
        // The span count must equal the number used for padding; otherwise the year rows would not
        // line up.
        classList.setLayoutManager(new GridLayoutManager(this, number));
        classList.setAdapter(classAdapter);
    }

    private void bindViews() {
        classList = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    private void setupTopLayout() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Adding only when the container is empty, and replacing otherwise, prevents a second
            // toolbar from stacking over one the FragmentManager has restored.
            // commitAllowingStateLoss avoids the exception a plain commit throws once the state
            // has been saved.
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("借閱紀錄", 4));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("借閱紀錄", 4));
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the flat cell list to grid items; blank padding cells keep their slot but show no
     * card.
     */
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> classes;
        private final LayoutInflater inflater;

        public ClassAdapter(Context context, List<JSONObject> list) {
            this.inflater = LayoutInflater.from(context);
            this.classes = list;
            // The constructor reaches into the outer activity's views: with no cells it hides the
            // grid and shows the no-data text, and otherwise does the reverse.
            if (this.classes.size() == 0) {
                classList.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            } else {
                classList.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return this.classes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder viewHolder = (ClassViewHolder) holder;
            JSONObject classItem = this.classes.get(position);
            // Padding cells have no year, so they fall back to "0".
            String year = classItem.optString("year", "0");
            String lowerCase = year.toLowerCase(Locale.ROOT);
            // letter years map to numbers for the card colour
            switch (lowerCase) {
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
            final String classId = classItem.optString("classid");
            final String className = classItem.optString("className");
            // INVISIBLE rather than GONE keeps the empty grid slot. Visibility is set on both
            // branches because view holders are recycled between real and padding cells.
            if (StringUtil.isBlank(className))
                viewHolder.cardView.setVisibility(View.INVISIBLE);
            else {
                viewHolder.cardView.setVisibility(View.VISIBLE);
                CardView cardView = viewHolder.cardView;
                // Example: year "b" becomes 2, and 2 % chartColors.length picks the third colour.
                // Larger years wrap around the palette.
                cardView.setCardBackgroundColor(Color.parseColor(HealthCommon.chartColors[Integer.parseInt(year) % HealthCommon.chartColors.length]));
                viewHolder.nameText.setText(className);
                // The click listener is attached to the name text, not to the whole card. It
                // captures this row's classId, which is passed on as the "classid" extra.
                viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(LibClsListActivity.this, LibStdListActivity.class);
                        intent.putExtra("classid", classId);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflating with the parent but without attaching lets the grid's layout params apply
            // to the cell.
            View view = this.inflater.inflate(R.layout.item_class, viewGroup, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameText;

            ClassViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.cardview);
                nameText = view.findViewById(R.id.nameText);
            }
        }
    }
}
