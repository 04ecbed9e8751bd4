/*
 * Form fragment for filing a repair report: the user picks a category from the host activity's
 * lists, adds a photo by camera or file picker, and fills item, count, place and email fields.
 * submit() checks them in order and then uploadReport() posts them through MaintainApi. Photo
 * results come back through onActivityResult, which records picturePath, sets the static
 * imageChanged flag and shows the image in place of the picture button. The fragment must be
 * attached to a MaintainActivity, whose lists back the category dialog and whose showLoading
 * follows a submit.
 */
package maintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.api.MaintainApi;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.DeptStore;
import app.data.PositionStore;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import files.FilePicker;

public class MaintainAddFragment extends Fragment {
    /**
     * Simple class name used as the log tag, e.g. "maintain.MaintainAddFragment" becomes
     * "MaintainAddFragment".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private MaintainActivity maintainActivity;

    private SchoolApp schoolApp;

    private ImageTools imageHelper;

    private FilePicker filePicker;

    private AlleTextView typeText, dutyText, pictureButton;

    private ImageView pictureView;

    private EditText reasonInput, countInput, placeInput, emailInput;

    /**
     * Empty until a category is picked, then holds that entry's "no" value, which is sent as
     * lib_id.
     */
    private String libId = "";

    private AccountData accountData;

    /**
     * Set when the camera is chosen so the later camera result knows which file to use.
     */
    private File photoFile = null;

    /**
     * Static, so it is shared by every instance; this class only ever sets it to true.
     */
    public static boolean imageChanged;

    /**
     * Holds the last parameters passed to the upload.
     */
    public JSONObject requestBody;

    public String picturePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(tag, "data = " + data);

        if (requestCode == 9973) { // 圖片庫
            // The picker is given the result whatever resultCode is; if it reports more than one
            // file, the loop keeps only the last path.
            this.filePicker.handleResult(requestCode, resultCode, data);

            final File[] pickedFiles = this.filePicker.getFiles();

            // A null file list returns without changing the image or the flag.
            if (pickedFiles == null) return;
            for (int i = 0; i < pickedFiles.length; i++) {
                this.picturePath = pickedFiles[i].getAbsolutePath();
            }
        } else if (requestCode == 9981 && resultCode == Activity.RESULT_OK) { // 拍照
            AppLog.debug(tag, "photoFile = " + this.photoFile);
            if (this.photoFile != null) {
                this.imageHelper.fixOrientation(this.photoFile);
                this.picturePath = this.photoFile.getAbsolutePath();
            } else {
                return;
            }
        } else {
            return;
        }

        // Reached after either picture branch; any other request code returns earlier.
        MaintainAddFragment.imageChanged = true;

        this.pictureButton.setVisibility(View.GONE);
        this.pictureView.setVisibility(View.VISIBLE);
        Glide.with(this).load(this.picturePath).into(this.pictureView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MaintainActivity.
        this.maintainActivity = (MaintainActivity) activity;
        this.schoolApp = SchoolApp.getInstance();

        this.imageHelper = new ImageTools(activity);
        this.filePicker = new FilePicker(activity);

        // If the account cannot be read, the error is printed and accountData stays null.
        try {
            this.accountData = AccountRepository.getInstance(maintainActivity).getAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.models_maintain_add_frg, container, false);

        this.typeText = view.findViewById(R.id.maintain_type);
        this.dutyText = view.findViewById(R.id.maintain_type_duty);
        this.pictureButton = view.findViewById(R.id.btn_maintain_picture);
        this.pictureView = view.findViewById(R.id.maintain_picture);
        this.reasonInput = view.findViewById(R.id.maintain_reason);
        this.countInput = view.findViewById(R.id.maintain_num);
        this.placeInput = view.findViewById(R.id.maintain_place);
        this.emailInput = view.findViewById(R.id.maintain_email);

        this.typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(maintainActivity)
                    .setTitle(R.string.select)
                    .setSingleChoiceItems(MaintainActivity.libNames, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try {
                                // which is a position in libNames and is used to index
                                // activeLibArray, so both must list the categories in the same
                                // order.
                                libId = maintainActivity.activeLibArray.getJSONObject(which).optString("no");
                                AppLog.debug("INFO", "type_choose = " + libId);

                                final String name = maintainActivity.activeLibArray.getJSONObject(which).optString("name");
                                typeText.setText(name);
                                // Colors the chosen name with the theme color for today's weekday.
                                typeText.setTextColor(getBackgroundColor());
                            } catch (JSONException e) { e.printStackTrace(); }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            }
        });

        this.pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(maintainActivity)
                    .setTitle("請選擇照片來源")
                    .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            switch (which) {
                                case 0: // 相機
                                    // Keeps the capture file so onActivityResult can fix its
                                    // orientation and show it.
                                    photoFile = imageHelper.captureImage();
                                    break;
                                case 1: // 圖片庫
                                    filePicker.pickFile("image/*");
                                    break;
                            }
                        }
                    })
                    .setNeutralButton("取消", null)
                    .show();
            }
        });

        this.pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the shown photo reopens the source dialog, so the user can replace it.
                pictureButton.performClick();
            }
        });

        return view;
    }

    /**
     * Shows a notice that cannot be dismissed by back or outside touch; the confirm button only
     * closes it.
     */
    public void showMessage(String message) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this.maintainActivity);
        builder.setTitle(R.string.notice);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Checks category, item, count and place in that order and shows a message for the first one
     * that fails. An empty count becomes "0" and fails the count check, while a non-numeric count
     * makes parseInt throw NumberFormatException out of submit.
     */
    public void submit() {
        String count = this.countInput.getText().toString();

        if (count.isEmpty()) {
            count = "0";
        }

        // The type text still showing its placeholder means no category was picked.
        if (getString(R.string.maintain_select_type).equals(this.typeText.getText().toString())) {
            showMessage(getString(R.string.maintain_select_type));
        } else if (this.reasonInput.getText().length() == 0) {
            showMessage(getString(R.string.maintain_input_item));
        } else if (Integer.parseInt(count) <= 0) {
            showMessage(getString(R.string.maintain_input_count));
        } else if (this.placeInput.getText().length() == 0 ) {
            showMessage(getString(R.string.maintain_input_place));
        } else {
            // The upload starts before the loading indicator is shown. Any error inside
            // uploadReport is only printed.
            this.uploadReport();
            maintainActivity.showLoading();
        }
    }

    /**
     * 填報報修資料
     */
    protected void uploadReport() {
        final JSONObject params = new JSONObject();

        try {
            // Resolves the user's position to a department id, then that id to the department name
            // sent as ap_unit.
            final String orid = PositionStore.getInstance(maintainActivity).getDeptIdByPos(this.accountData.getPosid());
            final String ap_dep = DeptStore.getInstance(maintainActivity).getDeptName(orid);

            params.put("damage", this.reasonInput.getText());
            params.put("damage_count", this.countInput.getText());
            params.put("damage_place", this.placeInput.getText());
            params.put("damage_unit", getString(R.string.maintain_unit));
            params.put("ap_unit", ap_dep);
            params.put("ap_mail", this.emailInput.getText());
            params.put("lib_id", this.libId);

            this.requestBody = params;

            // Sends the parameters with the app's base URL and access token; an exception anywhere
            // in this block is printed and nothing is sent.
            new MaintainApi(maintainActivity).insertMaintainDetail(this.schoolApp.getTargetUrlBase(), params, this.schoolApp.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 今日日曆主題色彩 */
    private int getBackgroundColor () throws JSONException {
        final Calendar calendar = new GregorianCalendar();
        // Field 7 is DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so Sunday reads
        // theme index 0 and Saturday index 6.
        final int week = calendar.get(7); // Off by 1.
        final JSONArray themes = this.schoolApp.getWeekThemes();
        final JSONObject color = themes.getJSONObject(week - 1);
        // Throws JSONException if the theme list has fewer entries than the weekday index needs,
        // and parseColor throws IllegalArgumentException on a bad "background" string.
        return Color.parseColor(color.optString("background"));
    }
}
