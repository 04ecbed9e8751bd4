/*
 * Static helpers with no state of their own: two formatters for scores and hours, a colour table,
 * and a student search dialog. The dialog's list is rebuilt from StudentStore on every keystroke
 * and kept to grades 7 to 9. When a class is given, the typed text narrows the list further. A tap
 * opens ServiceStdRecordActivity for the chosen student.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.data.StudentStore;
import app.model.StudentInfo;
import tw.com.gartavan.app.scss12.schapp.models.service_learn.ServiceStdRecordActivity;

/**
 * Shared pieces of the service-learning screens: how scores and hours are written, the card
 * colours of the class list, and the student search behind their search icon.
 */
public class ScoreFormatter {
    /** Card colours of the class list, picked by grade. */
    public static final String[] colors = {"#f29c9f", "#f6b37f", "#e5c35c", "#9fcf7a", "#7ecef4", "#8fa5d9", "#c490bf"};

    /** A semester's service-learning score as shown ("0" when none). */
    public static String formatScore(int score) {
        // Plain decimal text; negative values keep their sign.
        return String.valueOf(score);
    }

    /** Service hours as shown: "" or null gives "0", "4.0" gives "4", "2.5" stays "2.5". */
    public static String formatHour(String hours) {
        // The literal text "null" counts as empty too.
        if (hours == null || hours.trim().isEmpty() || "null".equals(hours)) {
            return "0";
        }
        String text = hours.trim();
        try {
            double value = Double.parseDouble(text);
            // rint equals the value only for whole numbers, which then lose their ".0" through the
            // long cast.
            if (value == Math.rint(value)) {
                return String.valueOf((long) value);
            }
            return String.valueOf(value);
        } catch (NumberFormatException e) {
            // Text that is not a number is shown trimmed, as it came.
            return text;
        }
    }

    /**
     * Same as formatHour.
     */
    public static String formatHours(String hours) {
        return formatHour(hours);
    }

    /**
     * The search of the class-list screen: finds junior-high students (grades 7 to 9) by name,
     * class (701) or class and seat (70105), or the students of classId when it is given, and
     * opens the chosen student's record.
     */
    public static void setup(Activity activity, String classId) {
        showStudentSearch(activity, classId);
    }

    /** The search of a class's screen: the students of classId (e.g. "701"), filtered as typed. */
    public static void openClass(Activity activity, String classId) {
        showStudentSearch(activity, classId);
    }

    private static void showStudentSearch(final Activity activity, final String classId) {
        final StudentStore store = StudentStore.getInstance(activity);
        // shown and the adapter's rows are filled in step, so a tapped row's position indexes the
        // matching StudentInfo in shown.
        final List<StudentInfo> shown = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());

        final EditText queryEdit = new EditText(activity);
        queryEdit.setHint("姓名、班級或班級座號");
        queryEdit.setSingleLine(true);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(queryEdit);
        // The list gets a fixed 320dp height, so it scrolls inside the dialog.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (320 * activity.getResources().getDisplayMetrics().density)));

        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                String query = queryEdit.getText().toString().trim();
                List<StudentInfo> candidates;
                // A class id of two or more characters is split after its first character: "701"
                // asks the store for "7" and "01". Otherwise an empty query shows nothing, and
                // typed text goes to searchMatching.
                if (classId != null && classId.length() >= 2) {
                    candidates = store.listByNames(classId.substring(0, 1), classId.substring(1));
                } else {
                    candidates = query.isEmpty() ? new ArrayList<StudentInfo>() : store.searchMatching(query);
                }
                shown.clear();
                adapter.clear();
                for (StudentInfo student : candidates) {
                    // The empty check is needed because "789".contains("") is true.
                    if (!"789".contains(student.getGrade()) || student.getGrade().isEmpty()) {
                        continue;
                    }
                    // With a class given, typed text keeps students whose name contains it or
                    // whose seat number equals it exactly: "05" matches seat "05" but not "5".
                    if (classId != null && !query.isEmpty() && !student.getName().contains(query)
                            && !student.getSeatNo().equals(query)) {
                        continue;
                    }
                    shown.add(student);
                    // Grade "7", class "01" and seat "05" read as "701班 05號" followed by the name.
                    adapter.add(String.format("%s%s班 %s號 %s", student.getGrade(), student.getClassNo(), student.getSeatNo(), student.getName()));
                }
                adapter.notifyDataSetChanged();
            }
        };
        queryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh.run();
            }
        });
        // Fills the list once before anything is typed, so a given class's students show at once.
        refresh.run();

        // The dialog exists before the click listener is set, so the listener can dismiss it
        // before starting the record screen.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("查詢學生")
                .setView(layout)
                .setNegativeButton("取消", null)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, ServiceStdRecordActivity.class);
                // The student id passes through its text form into an int extra named "stdid".
                // Text that is not a whole number throws NumberFormatException here.
                intent.putExtra("stdid", Integer.parseInt(String.valueOf(shown.get(position).getStdId())));
                dialog.dismiss();
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }
}
