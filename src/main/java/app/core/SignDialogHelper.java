/*
 * Turns a JSON field list into a vertical Android form, remembers each input view under a string
 * key, and reads the inputs back into strings. buildView walks the fields, records each
 * definition, builds a label and an input through buildInput, then takes a first reading with
 * refreshValues. The fields, inputs and values maps are shared state: getValue, getLabel and
 * isRequired only answer for keys that buildView has registered. Radio and select listeners push
 * the chosen label into a linked text field through copyToLink, so linkFields must be called
 * before the user changes a choice.
 */
package app.core;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a form from the JSON that the counseling service keeps as "json_view" and reads the
 * entered values back. The JSON holds "fields", each with "key", "label", "type" (text, textarea,
 * number, date, select, radio or checkbox), optional "required", "readonly", "value" and
 * "options" ([{"value", "label", "other"}]). A checkbox group reports each box as "key,index"
 * ("true"/"false"); an option with "other" adds a text box reported as "key,value.other".
 */
public class SignDialogHelper {

    private final Context context;
    /**
     * Field definitions by key, filled by buildView; refreshValues reads them again to map a
     * spinner position back to an option value.
     */
    private final Map<String, JSONObject> fields = new HashMap<>();
    /**
     * Input views by key; a checkbox group adds "key,index" entries and "other" boxes add
     * "key,value.other" entries, never a plain "key" entry.
     */
    private final Map<String, View> inputs = new HashMap<>();
    /**
     * Snapshot taken by refreshValues, so it can lag behind what the user has typed since then.
     */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, List<String>> fieldOptions = new HashMap<>();
    private final Map<String, String> links = new HashMap<>();

    public SignDialogHelper(Context context) {
        this.context = context;
    }

    /** Copies the selected option of source into the text of target whenever source changes. */
    public void linkFields(String source, String target) {
        links.put(source, target);
    }

    /** Replaces the options of the named fields (each option's label is its value). */
    public void setFieldOptions(HashMap<String, List<String>> options) {
        fieldOptions.putAll(options);
    }

    /**
     * The label gets " *" when the field is required; fields without an object entry are skipped.
     * The closing refreshValues means getValue returns the initial values before any user edit.
     */
    public View buildView(JSONObject form) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        JSONArray list = form.optJSONArray("fields");
        if (list == null)
            return layout;
        for (int i = 0; i < list.length(); i++) {
            JSONObject field = list.optJSONObject(i);
            if (field == null)
                continue;
            String key = field.optString("key");
            fields.put(key, field);
            TextView label = new TextView(context);
            label.setText(field.optBoolean("required") ? field.optString("label") + " *" : field.optString("label"));
            layout.addView(label);
            layout.addView(buildInput(key, field));
        }
        refreshValues();
        return layout;
    }

    /**
     * Returns {value, label, otherFlag} triples. An entry in fieldOptions wins over the JSON even
     * when its list is empty, and its options never carry the "other" flag. A JSON option without
     * "label" shows its value, and "1" marks an option with a free-text box.
     */
    private List<String[]> options(String key, JSONObject field) {
        List<String[]> result = new ArrayList<>();
        if (fieldOptions.containsKey(key)) {
            for (String value : fieldOptions.get(key))
                result.add(new String[]{value, value, ""});
            return result;
        }
        JSONArray array = field.optJSONArray("options");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject option = array.optJSONObject(i);
            if (option != null)
                result.add(new String[]{option.optString("value"), option.optString("label", option.optString("value")),
                        option.optBoolean("other") ? "1" : ""});
        }
        return result;
    }

    /**
     * Any type other than select, radio or checkbox falls through to a single EditText; a missing
     * type counts as "text".
     */
    private View buildInput(final String key, JSONObject field) {
        String type = field.optString("type", "text");
        boolean readonly = field.optBoolean("readonly");
        final List<String[]> options = options(key, field);
        switch (type) {
            case "select": {
                Spinner spinner = new Spinner(context);
                List<String> labels = new ArrayList<>();
                // When no option matches "value", the first option stays selected.
                int selected = 0;
                for (int i = 0; i < options.size(); i++) {
                    labels.add(options.get(i)[1]);
                    if (options.get(i)[0].equals(field.optString("value")))
                        selected = i;
                }
                spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels));
                spinner.setSelection(selected);
                spinner.setEnabled(!readonly);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The label, not the value, goes into the linked field.
                        copyToLink(key, options.get(position)[1]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                inputs.put(key, spinner);
                return spinner;
            }
            case "radio": {
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                RadioGroup group = new RadioGroup(context);
                for (int i = 0; i < options.size(); i++) {
                    final String[] option = options.get(i);
                    RadioButton button = new RadioButton(context);
                    // Each button needs its own id, because the group records the checked button
                    // by id and refreshValues finds that button by the same id.
                    button.setId(View.generateViewId());
                    button.setText(option[1]);
                    // The tag holds the option value, which refreshValues reports in place of the
                    // shown text.
                    button.setTag(option[0]);
                    button.setEnabled(!readonly);
                    button.setChecked(option[0].equals(field.optString("value")));
                    button.setOnCheckedChangeListener((view, checked) -> {
                        if (checked)
                            copyToLink(key, option[1]);
                    });
                    group.addView(button);
                }
                box.addView(group);
                inputs.put(key, group);
                addOtherInputs(box, key, options, field, readonly);
                return box;
            }
            case "checkbox": {
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                // Wrapping in commas makes the match whole-item: with value "1,12" the string
                // ",1,12," contains ",1," and ",12," but not ",2,".
                String checkedValues = "," + field.optString("value") + ",";
                for (int i = 0; i < options.size(); i++) {
                    CheckBox check = new CheckBox(context);
                    check.setText(options.get(i)[1]);
                    check.setEnabled(!readonly);
                    check.setChecked(checkedValues.contains("," + options.get(i)[0] + ","));
                    // Boxes are keyed by position, not option value, so reordering the options
                    // changes which keys hold "true".
                    inputs.put(key + "," + i, check);
                    box.addView(check);
                }
                addOtherInputs(box, key, options, field, readonly);
                return box;
            }
            default: {
                EditText edit = new EditText(context);
                edit.setText(field.optString("value"));
                edit.setEnabled(!readonly);
                if ("number".equals(type))
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                else if ("date".equals(type))
                    edit.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                else if ("textarea".equals(type))
                    edit.setMinLines(3);
                inputs.put(key, edit);
                return edit;
            }
        }
    }

    /**
     * The starting text comes from a property of the field named exactly like the input key, e.g.
     * "reason,x.other" for option "x" of field "reason".
     */
    private void addOtherInputs(LinearLayout box, String key, List<String[]> options, JSONObject field, boolean readonly) {
        for (String[] option : options) {
            if (!"1".equals(option[2]))
                continue;
            EditText other = new EditText(context);
            other.setHint(option[1]);
            other.setText(field.optString(key + "," + option[0] + ".other"));
            other.setEnabled(!readonly);
            inputs.put(key + "," + option[0] + ".other", other);
            box.addView(other);
        }
    }

    /**
     * With no link for source, the lookup in inputs finds nothing and the call does nothing. Only
     * EditText targets are written; a linked spinner, radio group or checkbox is ignored.
     */
    private void copyToLink(String source, String text) {
        View target = inputs.get(links.get(source));
        if (target instanceof EditText)
            ((EditText) target).setText(text);
    }

    /** Reads what is entered now; getValue answers from this reading. */
    public void refreshValues() {
        // Clearing first drops values for inputs that no longer exist in the map.
        values.clear();
        for (Map.Entry<String, View> entry : inputs.entrySet()) {
            String key = entry.getKey();
            View input = entry.getValue();
            if (input instanceof CheckBox) {
                values.put(key, String.valueOf(((CheckBox) input).isChecked()));
            } else if (input instanceof EditText) {
                values.put(key, ((EditText) input).getText().toString());
            } else if (input instanceof Spinner) {
                // The position is mapped through options() again; for example position 2 reports
                // the value in triple 2, and a position outside the list reports "".
                int position = ((Spinner) input).getSelectedItemPosition();
                List<String[]> options = options(key, fields.get(key));
                values.put(key, position >= 0 && position < options.size() ? options.get(position)[0] : "");
            } else if (input instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) input;
                // When no button is checked, the lookup yields null and the value is "".
                View checked = group.findViewById(group.getCheckedRadioButtonId());
                values.put(key, checked != null ? String.valueOf(checked.getTag()) : "");
            }
        }
    }

    /**
     * Unknown keys and keys never read give "", so a missing field cannot be told apart from an
     * empty one.
     */
    public String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public String getLabel(String key) {
        JSONObject field = fields.get(key);
        // Falls back to the key itself both for unknown fields and for fields without a label.
        return field == null ? key : field.optString("label", key);
    }

    public boolean isRequired(String key) {
        JSONObject field = fields.get(key);
        // False for keys that buildView never registered.
        return field != null && field.optBoolean("required");
    }
}
