/*
 * Lists the pickup places fetched from the server and lets the user add new places and switch each
 * one on or off. loadPlaces, addPlace and updatePlaceStatus each build a JSON body whose "method"
 * names the request and send it through PickupApi; every reply returns to onSuccess or onFailure,
 * keyed by that same name. After an add or a status change the list is reloaded, and the
 * "getPlace" reply is colored in showPlaces and handed to PlaceAdapter for display. One progress
 * dialog is shared across all of this: it is shown while a load or add is pending, it is dismissed
 * by the matching reply or by a failure, and click handlers ignore input while it is visible.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.PickupApi;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;

import app.model.AccountData;

import app.base.NetworkStatusActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class PickupSettingPlace extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp session;
    private AccountData userInfo;
    private ProgressDialog progressDialog;

    /**
     * Made visible when the server returns no places and hidden otherwise, and the list itself is
     * still refreshed in both cases.
     */
    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    private PlaceAdapter adapter;

    /**
     * Holds the simple class name used as the log tag, for example "PickupSettingPlace" taken from
     * the fully qualified name by cutting everything up to the last dot.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Active places take these colors by position. After the sixth active place, the colors start
     * over from the first.
     */
    private final String[] colorCodes = {"#428AC7", "#2BC193", "#F4B60E", "#AE7DE8", "#ED77A9", "#FC9835"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_pickup_setting_place);

        init();
    }


    /**
     * The place request goes out here, and an empty PlaceAdapter is then attached, which
     * showPlaces fills once the "getPlace" reply arrives.
     */
    private void init() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        progressDialog = new ProgressDialog(this);


        findViews();
        setupTitle();
        initEmptyState();

        loadPlaces();

        adapter = new PlaceAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
    }

    private void initEmptyState() {

    }

    /**
     * Adds the toolbar when the container is empty and replaces it otherwise, so only one toolbar
     * fragment ever occupies the container.
     */
    private void setupTitle() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance("設定接送地點", 29));
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("設定接送地點", 29));
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * The alert cannot be dismissed by tapping outside it, so the user must press its single
     * confirm button, which only closes it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }


    /**
     * Builds the dialog for adding a new place, where the user enters a full name and a short
     * subname that becomes the colored tag on the place's row.
     */
    private void showAddPlaceDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_setting_place, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        EditText subnameEdit = (EditText) view.findViewById(R.id.subnameEdit);
        EditText nameEdit = (EditText) view.findViewById(R.id.nameEdit);
        AlleTextView cancelText = (AlleTextView) view.findViewById(R.id.cancelText);
        AlleTextView confirmText = (AlleTextView) view.findViewById(R.id.confirmText);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog buttons are ignored while a request is in progress.
                if (progressDialog.isShowing()){
                    return;
                }

                switch (view.getId()){
                    case R.id.confirmText: {
                        String subname = subnameEdit.getText().toString();
                        String name = nameEdit.getText().toString();

                        // A request is sent only when both fields are non-empty, but the dialog
                        // closes in either case, so entering just one field closes it silently
                        // with nothing added.
                        if (!subname.equals("") && !name.equals("")) {
                            addPlace(name, subname);
                        }
                        dialog.dismiss();
                        break;
                    }
                    case R.id.cancelText: {
                        dialog.dismiss();
                        break;
                    }
                }

            }
        };

        cancelText.setOnClickListener(clickListener);
        confirmText.setOnClickListener(clickListener);

        dialog.show();
    }


    /**
     * The toolbar's confirm action opens the add-place dialog.
     */
    @Override
    public void onConfirm() {
        showAddPlaceDialog();
    }

    @Override
    public void onReset2() { }

    @Override
    public void onCancel() {
        finish();
    }


    /**
     * Handles a failed request of any kind: it closes the progress dialog and shows the server's
     * message, or a generic error string when the reply has no "message" field.
     */
    @Override
    public void onFailure(JSONObject error, String apiName) {
        try{
            progressDialog.dismiss();

            String errorMessage = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);

            // Only the text after the first colon is shown, so "E01: name taken" becomes " name
            // taken". With no colon, indexOf returns -1 and substring(0) keeps the whole message.
            int n = errorMessage.indexOf(":");
            String message =  errorMessage.substring(n + 1);
            showAlert(getString(R.string.error), message);


        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the loading dialog, which stays up until the "getPlace" reply in onSuccess or a
     * failure in onFailure dismisses it.
     */
    protected void loadPlaces() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "getPlace");


            PickupApi api = new PickupApi(this);
            api.selectPickupSetting("getPlace", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sends the new place as a "newPlace" request; the reply reports whether it was added and also
     * triggers a reload of the list.
     */
    protected void addPlace(String name, String subname) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "newPlace");
            obj.put("name", name);
            obj.put("subname", subname);

            PickupApi api = new PickupApi(this);
            api.insertPickupSetting("newPlace", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // status "1" turns the place on, "2" turns it off
    protected void updatePlaceStatus(int pid, String status) {
        // No progress dialog is shown for a status change; the reload that follows the reply shows
        // one.
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "setPlace");
            obj.put("id", pid);
            obj.put("status", status);

            PickupApi api = new PickupApi(this);
            api.updatePickupSetting("setPlace", session.getTargetUrlBase(), obj, session.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Routes each reply by the name its request was sent with. For "newPlace" and "setPlace", the
     * first element's "value" above zero means success; otherwise a server "msg" in extra is shown
     * in an alert, or a short failure toast when there is none.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.verbose(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        switch (apiName) {
            case "newPlace":
                progressDialog.dismiss();
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extra.has("msg")) {
                        String msg = extra.optString("msg");
                        showAlert("提示", msg);
                    }else {
                        Toast.makeText(this, "新增失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                // The list is reloaded whether the add succeeded or not, so it always reflects
                // what the server holds.
                loadPlaces();
                break;

            case "setPlace":
                // Unlike the add branch, this one has no dismiss, because updatePlaceStatus showed
                // no dialog; the loadPlaces call below shows one that the "getPlace" reply then
                // closes.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extra.has("msg")) {
                        String msg = extra.optString("msg");
                        showAlert("提示", msg);
                    }else {
                        Toast.makeText(this, "修改失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reloading also resets any checkbox the user toggled to the status the server now
                // reports.
                loadPlaces();
                break;

            case "getPlace":
                progressDialog.dismiss();
                // An empty array shows the "no data" text, and showPlaces still runs so that the
                // adapter is cleared.
                if (para.length() == 0){
                    noDataText.setVisibility(View.VISIBLE);
                }else {
                    noDataText.setVisibility(View.GONE);
                }
                showPlaces(para);
                break;
        }
    }

    /**
     * Adds a "colorCode" field to each place object before handing the list to the adapter.
     */
    private void showPlaces(JSONArray para) {
        List<JSONObject> list = new ArrayList<>();

        // active places take the palette colors in order, inactive ones are grey
        int count = 0;
        for (int i = 0;i<para.length();i++){
            JSONObject jObj = para.optJSONObject(i);
            String status = jObj.has("status") ? jObj.optString("status") : "";

            try{
                if (status.equals("1")){
                    // Only active places advance count, so the statuses "1", "2", "1" map to
                    // #428AC7, grey and #2BC193. The seventh active place gets index 6 % 6 = 0 and
                    // reuses #428AC7.
                    jObj.put("colorCode", colorCodes[count % colorCodes.length]);
                    count++;
                }else {
                    jObj.put("colorCode", "#b5b5b5");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            list.add(jObj);
        }

        adapter.setPlaces(list);
    }


    /**
     * Displays one row per place JSON object, with a colored subname tag, the name and an on/off
     * checkbox wired to updatePlaceStatus.
     */
    public class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private List<JSONObject> places;

        public PlaceAdapter(Context context, List<JSONObject> places) {
            inflater = LayoutInflater.from(context);
            this.places = places;
        }

        /**
         * The adapter's list is replaced outright rather than merged, and every row is then
         * redrawn.
         */
        public void setPlaces(List<JSONObject> list) {
            this.places = list;

            AppLog.verbose(tag, "list = " + list);

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return places.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Fields missing from the object fall back to empty strings, which give a blank tag
            // and name and an unchecked "off" box.
            JSONObject jObj = places.get(position);
            PlaceViewHolder viewHolder = (PlaceViewHolder) holder;
            int placeId = jObj.optInt("id");
            String name = jObj.has("name") ? jObj.optString("name") : "";
            String subname = jObj.has("subname") ? jObj.optString("subname") : "";
            String status = jObj.has("status") ? jObj.optString("status") : "";
            // Grey is used when showPlaces has not assigned a color, matching the color given to
            // inactive places.
            String colorCode = jObj.has("colorCode") ? jObj.optString("colorCode") : "#b5b5b5";


            GradientDrawable tagDrawable = new GradientDrawable();
            tagDrawable.setCornerRadius(3);
            tagDrawable.setStroke(2, Color.parseColor(colorCode));

            viewHolder.tagView.setBackground(tagDrawable);
            viewHolder.tagView.setTextColor(Color.parseColor(colorCode));
            // A one-character subname is padded with two spaces on each side, so its outlined tag
            // is not much narrower than those of longer subnames.
            if (subname.length() == 1){
                viewHolder.tagView.setText(String.format("  %s  ", subname));
            }else {
                viewHolder.tagView.setText(subname);
            }
            viewHolder.nameView.setText(name);
            if (status.equals("1")){
                viewHolder.statusCheckBox.setChecked(true);
                viewHolder.statusCheckBox.setText("開啟");
                viewHolder.statusCheckBox.setTextColor(Color.parseColor("#42c7a3"));
            }else {
                viewHolder.statusCheckBox.setChecked(false);
                viewHolder.statusCheckBox.setText("關閉");
                viewHolder.statusCheckBox.setTextColor(Color.parseColor("#989898"));
            }

            // A CheckBox flips its checked state before onClick runs, so isChecked() already gives
            // the new state: checked sends status "1" and unchecked sends "2". The row's label and
            // text color change only after the reload rebinds the row.
            viewHolder.statusCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.statusCheckBox.isChecked()){
                        updatePlaceStatus(placeId, "1");
                    }else {
                        updatePlaceStatus(placeId, "2");
                    }
                }
            });



        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_pickup_setting_place_item, parent, false);

            return new PlaceViewHolder(view);
        }

        /**
         * Holds the row's tag text, name text and status checkbox, each looked up once when the
         * row view is inflated.
         */
        class PlaceViewHolder extends RecyclerView.ViewHolder {

            AlleTextView tagView, nameView;
            CheckBox statusCheckBox;

            PlaceViewHolder(View itemView) {
                super(itemView);

                tagView = (AlleTextView) itemView.findViewById(R.id.tagText);
                nameView = (AlleTextView) itemView.findViewById(R.id.nameText);
                statusCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }
        }
    }
}
