/*
 * Lets a signed-in user fill in and send a repair request, picking a contract, an equipment name,
 * a brand and a spec from chained spinners, each list fetched from the server after the previous
 * pick. Startup requests the contract list, and each reply comes back through onSuccess, keyed by
 * apiName, and fills the next spinner. Photos from the camera or gallery collect in the shared
 * uploads array and render as thumbnails. On confirm, new photos upload first, each reply replaces
 * its own uploads entry, and submit runs once every upload has answered. With the copy extras, the
 * form and spinner picks are pre-filled from an earlier request.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.UploadService;
import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both toolbar actions through ActionListener and server replies through ApiCallback, so
 * the activity itself is the callback passed to PrtyFixApi and UploadService.
 */
public class FixaplyNewActivity extends AppCompatActivity implements ActionListener, ApiCallback {

    private SchoolApp schoolApp;
    private AccountData accountData;
    private ToolbarFragment toolbarFragment;
    private LayoutInflater inflater;
    private ImageTools imageTools;

    private LinearLayout nextLayout;
    private LinearLayout layout2;
    private LinearLayout picLayout;
    private LinearLayout uploadBtn;

    private TextView nameText;
    private TextView memoText;
    private TextView nextBtn;

    private EditText phoneEdit;
    private EditText extEdit;
    private EditText placeEdit;
    private EditText memoEdit;
    private EditText countEdit;

    private Spinner contactSpin;
    private Spinner libSpin;
    private Spinner brandSpin;
    private Spinner equipSpin;

    private TextView factText;

    private ConstraintLayout nextBtnLayout;

    /**
     * Holds the fix_obj part of the init reply; its tel, tel_ext and place prefill the form, and
     * it becomes an empty object when the reply has none.
     */
    private JSONObject fixObj;
    /**
     * The contract picked in contactSpin; the brand and spec requests and submit read its cnt_no
     * and other fields, so it must be set before those spinners act.
     */
    private JSONObject selectedContract;
    /**
     * Contracts in the same order as the contactSpin entries, so a spinner position is also an
     * index here.
     */
    private JSONArray contractList = new JSONArray();
    private JSONArray equipList = new JSONArray();
    private JSONArray brandList = new JSONArray();
    private JSONArray specList = new JSONArray();

    // For upload files
    private File photoFile = null;

    /**
     * Number of uploads started by the current uploadNewFiles call; handleFileResult compares
     * uploadedCount against it to decide when to submit.
     */
    private int newFileCount = 0;
    private int uploadedCount = 0;
    /**
     * Every photo shown and later sent: local picks carry isNew true and a local file_path, while
     * copied or already uploaded entries hold a server-side path.
     */
    private JSONArray uploads = new JSONArray();

    /**
     * The earlier request parsed from the copy_Obj extra; only set when isCopy is true, and read
     * by handleInit and the populate methods to preselect values.
     */
    private JSONObject copyObj;
    private boolean isCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls super first so the activity is fully created before the layout and fragments are
        // set up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fixaply_new);

        // Registers this activity with the shared app object, which keeps its own list of open
        // activities.
        SchoolApp.getInstance().addActivity(this);

        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press event closes the screen; returning true consumes it, and
        // repeated events from a held key fall through to the default handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onReset2() {

    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        // Logs the failing API name and raw reply before showing the message to the user.
        Log.e(this.getClass().getSimpleName(), "ApiName = " + apiName + " para = " + response);

        String msg;

        try {

            // Falls back to a local error string when the reply has no message field.
            if ( response.has("message") )
                msg = response.getString("message");
            else
                msg = this.getString(R.string.unkoown_error);

            // Keeps only the text after the first colon. For "Error: bad token" this gives " bad
            // token"; with no colon indexOf returns -1, so the start is 0 and the whole message
            // stays.
            msg = msg.substring(msg.indexOf(":") + 1);

            System.out.println("message = " + msg);

            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled pickers are ignored. Request code 1 comes from pickImage and 2 from
        // captureImage.
        if ( resultCode == RESULT_OK ) {
            switch ( requestCode ) {
                case 1:
                    // Resolves the picked content URI to a file system path through the DATA
                    // column, so the image can be read later as a plain file.
                    Uri uri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    // A null cursor or an empty result leaves uploads unchanged.
                    if ( cursor == null ) break;
                    String imagePath = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(projection[0])) : null;

                    cursor.close();

                    if ( imagePath == null ) break;

                    File file = new File(imagePath);

                    // The entry is marked isNew so that renderPics decodes it from disk and
                    // uploadNewFiles uploads it.
                    if ( file.exists() ) {
                        JSONObject jObj = new JSONObject();
                        try {
                            jObj.put("filename", file.getName());
                            jObj.put("file_path", file.getAbsolutePath());
                            jObj.put("isNew", true);

                            uploads.put(jObj);

                            showPics(uploads);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case 2:
                    // The camera wrote into photoFile, the file created in captureImage; this
                    // result only tells us it finished, so the path is read from the field.
                    if (photoFile != null) {
                        // Rotates the saved photo by its orientation before it is displayed or
                        // uploaded.
                        imageTools.fixOrientation(photoFile);

                        String filepath = photoFile.getAbsolutePath();

                        System.out.println("filepath = " + filepath);

                        JSONObject object = new JSONObject();
                        try {
                            object.put("filename", photoFile.getName());
                            object.put("file_path", photoFile.getAbsolutePath());
                            object.put("isNew", true);

                            uploads.put(object);

                            showPics(uploads);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }

        }

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        // Every reply is logged with its API name and any extra object before being dispatched.
        Log.i(this.getClass().getSimpleName(), "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        // API names with fixed values come from PrtyFixApi. Every other apiName is assumed to be a file
        // upload reply tagged by uploadNewFiles.
        switch (apiName) {
            case "fixAplyInit":
                handleInit(para);
                break;
            case "fixAplyAssign":
                populateEquipNames(para);
                break;
            case "fixAplyBrand":
                populateBrands(para);
                break;
            case "fixAplySpec":
                populateSpecs(para);
                break;
            case "insertprty_fixaply":
                // Reports success to the calling activity and closes this one; the toast uses the
                // application-wide window, so it still shows after finish.
                setResult(RESULT_OK);
                finish();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FixaplyNewActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
                    }
                });

                break;
            default:
                handleFileResult(para, apiName);
                break;
        }

    }

    /**
     * Puts a new toolbar into modeltopLayout: added the first time, replaced and pushed onto the
     * back stack if a fragment is already there.
     */
    public void setToolbar() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        // The second argument selects the toolbar mode inside ToolbarFragment; the title is the
        // screen heading.
        toolbarFragment = ToolbarFragment.newInstance("新增報修單", 1);
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, toolbarFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, toolbarFragment);
            transaction.addToBackStack(ToolbarFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    @Override
    public void onConfirm() {
        // 上傳檔案
        try {
            uploadNewFiles();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the camera only if an app can take the capture intent, and only when the output file
     * could be created.
     */
    private void captureImage() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if ( i.resolveActivity(getPackageManager()) != null ) {

            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // FileProvider.getUriForFile needs a provider registered under this authority, built
            // from the package name plus ".fileprovider".
            String authority = String.format("%s.fileprovider", getPackageName());

            if (photoFile != null) {
                // The camera app writes to this content URI instead of returning a bitmap; the
                // full-size file is then picked up in onActivityResult with request code 2.
                Uri photoURI = FileProvider.getUriForFile(this,
                        authority,
                        photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(i, 2);
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG in the app's external pictures folder. The prefix
     * follows the pattern JPEG_yyyyMMdd_HHmmss_, and createTempFile adds its own generated part
     * before ".jpg", so two shots in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imgFile = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );


        return imgFile;
    }

    /**
     * Reads the copy flag and, only when it is set, parses the earlier request from the copy_Obj
     * string.
     */
    private void readIntentExtras() {

        isCopy = getIntent().getBooleanExtra("isCopy", false);

        String copy = getIntent().getStringExtra("copy_Obj");

        try {

            if ( isCopy ) {
                copyObj = new JSONObject(copy);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The order matters: extras first because the later steps read isCopy, the toolbar before the
     * listeners that use toolbarFragment, views bound before listeners and showName, and the init
     * request last because its reply fills the bound views.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        imageTools = new ImageTools(this);

        readIntentExtras();
        setToolbar();
        bindViews();
        setListeners();

        showName();

        // Activity 初始化時，向api request所有報修項目
        requestInit("fixAplyInit");
    }

    private void showName() {
        // Combines school name and position with no space between, then a space and the user's
        // name.
        String text = String.format("%s%s %s", accountData.getSchname(), accountData.getPosname(), accountData.getName());

        nameText.setText(text);
    }

    private void bindViews() {
        nextLayout = findViewById(R.id.nextLayout);
        layout2 = findViewById(R.id.layout2);
        picLayout = findViewById(R.id.picLayout);
        uploadBtn = findViewById(R.id.uploadBtn);

        nameText = findViewById(R.id.nameText);
        memoText = findViewById(R.id.memoText);
        nextBtn = findViewById(R.id.nextBtn);

        phoneEdit = findViewById(R.id.phoneEdit);
        extEdit = findViewById(R.id.extEdit);
        placeEdit = findViewById(R.id.placeEdit);
        memoEdit = findViewById(R.id.memoEdit);

        libSpin = findViewById(R.id.libSpin);
        brandSpin = findViewById(R.id.brandSpin);
        equipSpin = findViewById(R.id.equipSpin);
        contactSpin = findViewById(R.id.contactSpin);

        factText = findViewById(R.id.factText);

        countEdit = findViewById(R.id.countEdit);

        nextBtnLayout = findViewById(R.id.nextBtnLayout);
    }

    /**
     * Wires the spinner chain: contract, then equipment name, then brand, then spec; each pick
     * requests the list for the next spinner, and an empty pick clears every spinner after it.
     */
    private void setListeners() {

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the next button and shows the second part of the form, then tells the
                // toolbar which icons to show.
                nextBtnLayout.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
                toolbarFragment.applyShowIcon(16);
            }
        });

        contactSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // An empty entry clears the contract details and all three lower spinners without
                // a server call.
                String cnt = (String)contactSpin.getSelectedItem();

                System.out.println("cnt = " + cnt);

                if ( cnt.length() < 1 ) {
                    factText.setText("");
                    memoText.setText("");

                    populateEquipNames(new JSONArray());
                    populateBrands(new JSONArray());
                    populateSpecs(new JSONArray());

                } else {

                    try {
                        // Works because handleInit fills the spinner and contractList in the same
                        // order, so position i points at the matching contract.
                        selectedContract = contractList.getJSONObject(i);
                        factText.setText(selectedContract.optString("ltd_name"));

                        memoText.setText(selectedContract.optString("memo"));

                        // Request the repair items of the selected contract
                        JSONObject para = new JSONObject();
                        // The method value doubles as the apiName of the reply, so onSuccess sends
                        // this result to populateEquipNames.
                        para.put("method", "fixAplyAssign");
                        para.put("cnt_no", selectedContract.optString("cnt_no"));

                        requestApi(para);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Shows the equipment part of the form once a real contract is chosen.
                    nextLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        libSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinners hold the String arrays built by the populate methods, so the cast
                // holds.
                String equipname = (String)libSpin.getSelectedItem();

                if ( equipname.length() < 1 ) {
                    populateBrands(new JSONArray());
                    populateSpecs(new JSONArray());
                } else {
                    JSONObject para = new JSONObject();
                    try {
                        para.put("method", "fixAplyBrand");
                        // Reads cnt_no from selectedContract, which the contract listener sets, so
                        // the brand list is scoped to the chosen contract.
                        para.put("cnt_no", selectedContract.optString("cnt_no"));
                        // The key is spelled eqipname, the field name the server and the populate
                        // methods use.
                        para.put("eqipname", equipname);

                        requestApi(para);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        brandSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spec request needs both the current equipment name and the brand, so it
                // reads libSpin as well.
                String eqipname = (String)libSpin.getSelectedItem();
                String brand = (String)brandSpin.getSelectedItem();

                if ( brand.length() < 1 ) {
                    populateSpecs(new JSONArray());
                } else {
                    JSONObject para = new JSONObject();

                    try {
                        para.put("method", "fixAplySpec");
                        para.put("cnt_no", selectedContract.optString("cnt_no"));
                        para.put("eqipname", eqipname);
                        para.put("brand", brand);

                        requestApi(para);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        equipSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String eqipname = (String)libSpin.getSelectedItem();
                String brand = (String)brandSpin.getSelectedItem();
                String eqipspec = (String)equipSpin.getSelectedItem();

                System.out.println("eqipspec = " + eqipspec);
                // An empty spec does nothing here; submit rejects it later.
                if ( eqipspec.length() < 1 ) {

                } else {

                    // copy report mode
                    if ( isCopy ) {
                        // In copy mode the chain ends here once the copied spec is selected, so
                        // the second part of the form opens without a tap.
                        nextBtn.performClick();
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectImageDialog();
            }
        });


    }

    /**
     * Shows a two-choice dialog, camera or gallery; each choice starts its picker and closes the
     * dialog.
     */
    private void showSelectImageDialog() {

        View select_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_select_image, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        TextView cameraBtn = select_dialog.findViewById(R.id.cameraBtn);
        TextView albumBtn = select_dialog.findViewById(R.id.albumBtn);

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage();
                dialog.dismiss();
            }
        });

        albumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
                dialog.dismiss();
            }
        });

        dialog.setView(select_dialog);
        dialog.show();
    }

    /**
     * Renders with delete buttons shown, since uploads on this screen can be edited.
     */
    private void showPics(JSONArray array) {
        renderPics(array, picLayout, false);
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // Limits the gallery to JPEG and PNG images; the result arrives in onActivityResult with
        // request code 1.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        startActivityForResult(i, 1);
    }

    /**
     * Returns true when the field is empty, after showing its hint as the error message, so
     * callers stop on true.
     */
    private boolean checkRequired(EditText editText) {
        boolean isEmpty = false;

        if ( editText.getText().length() < 1) {
            String msg = (String)editText.getHint();

            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();

            isEmpty = true;
        } else {
            isEmpty = false;
        }

        return isEmpty;
    }

    /**
     * Sends a request with only the method field; its value comes back as the apiName, here
     * routing the reply to handleInit.
     */
    private void requestInit(String method) {
        JSONObject para = new JSONObject();

        try {
            para.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new PrtyFixApi(this).getSettingSelect(method, schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * The method field inside para also serves as the reply's apiName in onSuccess.
     */
    private void requestApi(JSONObject para) {
        // Every spinner query goes through the same settings endpoint; only the method and filter
        // fields differ.
        new PrtyFixApi(this).getSettingSelect(para.optString("method"), schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());
    }

    /**
     * Validates the text fields in order phone, place, memo, count, stopping at the first empty
     * one, then the three spinners, and only then sends the request.
     */
    private void submit() {
        JSONObject para = new JSONObject();

        if ( checkRequired(phoneEdit) ) return;

        if ( checkRequired(placeEdit) ) return;

        if ( checkRequired(memoEdit) ) return;

        if ( checkRequired(countEdit) ) return;

        String eqipname = (String)libSpin.getSelectedItem();
        String brand = (String)brandSpin.getSelectedItem();
        String eqipspec = (String)equipSpin.getSelectedItem();
        System.out.println("eqipspec = " + eqipspec);

        // A null selection means the spinner has no items, for example after a blank contract was
        // chosen.
        if ( eqipname == null || eqipname.length() < 1 ) {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage("請選擇維修項目")
                    .setPositiveButton(R.string.confirm, null).show();
        } else if ( brand == null || brand.length() < 1 ) {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage("請選擇廠牌")
                    .setPositiveButton(R.string.confirm, null).show();
        } else if ( eqipspec == null || eqipspec.length() < 1 ) {
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage("請選擇品項規格")
                    .setPositiveButton(R.string.confirm, null).show();
        } else {

            try {
                para.put("schno", accountData.getSchno());
                para.put("schname", accountData.getSchname());

                para.put("idno", accountData.getIdentity());
                para.put("name", accountData.getName());

                para.put("tel", phoneEdit.getText().toString());
                para.put("tel_ext", extEdit.getText().toString());
                para.put("place", placeEdit.getText().toString());

                // Contract details come from selectedContract rather than the form, so a contract
                // must have been picked first.
                para.put("mlibno", selectedContract.optString("mlibno"));
                para.put("eqipname", eqipname);
                para.put("brand", brand);
                para.put("eqipspec", eqipspec);

                para.put("memo", memoEdit.getText().toString());

                para.put("cnt_no", selectedContract.optString("cnt_no"));
                para.put("cnt_name", selectedContract.optString("cnt_name"));

                para.put("company_name", selectedContract.optString("ltd_name"));
                para.put("company_cno", selectedContract.optString("ltd_cno"));

                // Both teaid and counts are sent as numbers, parsed from the user id string and
                // the count field.
                para.put("teaid", Integer.parseInt(accountData.getUserid()));

                para.put("counts", Integer.parseInt(countEdit.getText().toString()));

                // Sends the uploads array as it is at this moment, after handleFileResult has
                // replaced each uploaded entry with the server's file object.
                para.put("uploads", uploads);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The reply arrives as insertprty_fixaply in onSuccess, which closes the screen.
            new PrtyFixApi(this).insertPrtyFixaply(schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken());

        }
    }

    /**
     * Resets both counters and starts one upload per entry marked isNew. Each upload is tagged
     * file_ plus its index in uploads; for example, with three entries where 0 and 2 are new, the
     * tags are file_0 and file_2, newFileCount becomes 2, and submit runs after the second reply.
     */
    private void uploadNewFiles() throws JSONException {
        newFileCount = 0;
        uploadedCount = 0;

        // Entries without isNew, such as files copied from an earlier request, are not uploaded
        // again and are sent as they are.
        for ( int i = 0; i< uploads.length(); i++ ) {
            JSONObject picObj = uploads.getJSONObject(i);

            boolean isNew = false;
            if ( picObj.has("isNew") && picObj.getBoolean("isNew") ) {
                isNew = true;
            }

            if ( isNew ) {

                String filepath = "";

                if ( picObj.has("file_path") ) {
                    filepath = picObj.getString("file_path");
                }

                uploadFile(filepath, "file_" + i);

                newFileCount++;

            }

        }

        // With nothing to upload, submit is called at once; otherwise handleFileResult calls it
        // after the last reply.
        if ( newFileCount == 0 ) {
            // No files to be uploaded
            submit();
        } else {
            // Wait for upload response complete
        }

    }

    /**
     * Takes replies whose apiName has the form "<id>_<index>", as built by uploadNewFiles, for
     * example "file_2". The index is the position in uploads that the returned file object
     * replaces.
     */
    private void handleFileResult(JSONArray para, String apiName) throws JSONException {

        // For the tag file_2, the id is file and the index string is 2.
        String indexStr = apiName.split("_")[1];

        String id = apiName.split("_")[0];

        switch ( id ) {
            case "file":
                // Counted even when the reply holds no file list, so one empty reply still moves
                // the count toward newFileCount.
                uploadedCount++;

                JSONObject object = null;
                JSONObject resultObj = null;
                JSONArray file_list = null;

                if ( para.length() > 0 ){
                    object = para.getJSONObject(0);

                    if ( !object.isNull("file_list") ) {
                        file_list = object.getJSONArray("file_list");

                        if ( file_list.length() > 0 ) {
                            resultObj = file_list.getJSONObject(0);

                            int index = Integer.parseInt(indexStr);

                            // JSONArray.put with an index overwrites that slot, so the local entry
                            // becomes the server's file object and keeps its position.
                            uploads.put(index, resultObj);
                        }
                    }

                }
                break;
            default:
                break;

        }

        // Uses greater-or-equal so the check holds once all replies for this round have arrived.
        if ( uploadedCount >= newFileCount ) {
            submit();
        }

    }

    /**
     * Uploads one file to the prtyfix folder; the tag becomes the apiName of the reply, which is
     * how handleFileResult finds the matching uploads index.
     */
    protected void uploadFile(String filepath, String tag) {

        // Without a network only a toast is shown, and no upload request is made for that tag.
        if (schoolApp.isNetworkAvailable(this)) {
            UploadService fileUploader = new UploadService(this);

            JSONObject para = new JSONObject();

            try {
                para.put("file", filepath);
                para.put("folder_name", "prtyfix");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fileUploader.uploadAppParserFile(tag, schoolApp.getTargetUrlBase(), para, schoolApp.getAccessToken(), filepath);

        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Display uploaded pics
     */
    private void renderPics(JSONArray srcArray, LinearLayout layout, boolean isOnlyShow){
        // Clears the container first, since every change to uploads redraws the whole list.
        layout.removeAllViews();

        for (int i = 0; i < srcArray.length(); i++) {
            try {
                JSONObject jsonObject = srcArray.getJSONObject(i);

                String fileName = "";
                if (jsonObject.has("filename")) {
                    fileName = jsonObject.getString("filename");
                }

                String filePath = "";
                if (jsonObject.has("file_path")) {
                    filePath = jsonObject.getString("file_path");
                }

                boolean isNew = false;
                if (jsonObject.has("isNew") && jsonObject.getBoolean("isNew")) {
                    isNew = true;
                }

                // Each thumbnail is its own inflated item with a right margin, added side by side
                // into the layout.
                View v = inflater.inflate(R.layout.models_pic_item, null);
                RelativeLayout relativeLayout = v.findViewById(R.id.layout);
                ImageView picView = v.findViewById(R.id.picView);
                ImageView delBtn = v.findViewById(R.id.delBtn);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);

                v.setLayoutParams(layoutParams);

                // Thumbnails are square, one fifth of the screen width on each side.
                picView.getLayoutParams().height = schoolApp.getScreenWidth()/5;
                picView.getLayoutParams().width = schoolApp.getScreenWidth()/5;



                // New entries point to a local file and are decoded directly. Other entries hold a
                // path relative to the value returned by getTargetUrlBase, and are loaded by Glide
                // from that combined address.
                if (isNew) {
                    // Load image from local file
                    Bitmap bitmap = ImageTools.loadScaledBitmap(filePath);
                    if (bitmap != null) {
                        // The decoded bitmap is stretched to the screen size; the ImageView then
                        // shows it inside the fifth-width square.
                        bitmap = scaleBitmap(bitmap, schoolApp.getScreenHeight(), schoolApp.getScreenWidth());
                        picView.setImageBitmap(bitmap);
                    }
                } else {
                    // Glide image from URL
                    String srcUrl = schoolApp.getTargetUrlBase().concat(filePath);
                    // Failed loads show a grey placeholder icon instead of leaving the square
                    // empty.
                    Glide.with(picView)
                            .load(srcUrl)
                            .error(R.drawable.icon_account_grey)
                            .into(picView);
                }

                // Copies into effectively final locals so the click listeners can capture the
                // values of this loop pass.
                boolean finalIsNew = isNew;
                String finalFilePath = filePath;
                picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Local files are decoded again when tapped; server files are downloaded
                        // off the main thread and shown when the download finishes.
                        if (finalIsNew) {
                            Bitmap bitmap = ImageTools.loadScaledBitmap(finalFilePath);
                            if (bitmap != null) {
                                showFullScreen(bitmap);
                            }
                        } else {
                            String url = schoolApp.getTargetUrlBase().concat(finalFilePath);

                            new AsyncTask<String, Void, Bitmap>(){

                                @Override
                                protected Bitmap doInBackground(String... strings) {
                                    return ImageTools.downloadBitmap(url);
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        showFullScreen(bitmap);
                                    }
                                    super.onPostExecute(bitmap);
                                }

                            }.execute("圖片連結網址路徑");
                        }

                    }
                });

                // The captured index is the entry's position when this row was drawn; every delete
                // redraws the list, so the indexes of the remaining rows are refreshed.
                int finalI = i;
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A new entry is removed from uploads outright; a server entry stays in
                        // the array and is only flagged with isDel.
                        if (finalIsNew) {
                            uploads.remove(finalI);

                            showPics(uploads);

                        } else {
                            try {
                                JSONObject obj = uploads.getJSONObject(finalI);
                                obj.put("isDel", true);

                                showPics(uploads);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

                // Read-only views hide the delete button; the call from showPics always passes
                // false.
                if (isOnlyShow) {
                    delBtn.setVisibility(View.GONE);
                }

                // Add newly added object to layout
                layout.addView(v);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the equipment-name spinner from the reply and, in copy mode, preselects the copied
     * eqipname; if several entries match, the last one wins because the loop keeps overwriting
     * selection.
     */
    private void populateEquipNames(JSONArray source) {
        String[] result = new String[source.length()];

        int selection = 0;

        equipList = new JSONArray();
        // The list is replaced, not merged, so an empty source leaves an empty spinner.
        equipList = source;

        for ( int i = 0; i < equipList.length(); i++ ) {
            try {
               result[i] = equipList.getJSONObject(i).optString("eqipname");

               if ( isCopy ) {
                    String eqipname = "";
                    if ( copyObj.has("eqipname") ) {
                        eqipname = copyObj.getString("eqipname");
                    }

                   if ( eqipname.equals(result[i]) ) {
                       selection = i;
                   }

               }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Set spinner adapter
        ArrayAdapter<String> equipAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, result);
        libSpin.setAdapter(equipAdapter);
        // Setting the selection on the new adapter is what lets the libSpin listener move on to
        // the brand request in the chain.
        libSpin.setSelection(selection);

    }

    /**
     * Same pattern as populateEquipNames, for brands, matching the copied brand field.
     */
    private void populateBrands(JSONArray source) {
        String[] result = new String[source.length()];

        int selection = 0;

        brandList = new JSONArray();
        brandList = source;

        for ( int i = 0; i < brandList.length(); i++ ) {
            try {
                result[i] = brandList.getJSONObject(i).optString("brand");

                if ( isCopy ) {
                    String brand = "";
                    if ( copyObj.has("brand") ) {
                        brand = copyObj.getString("brand");
                    }

                    if ( brand.equals(result[i]) ) {
                        selection = i;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Set spinner adapter
        ArrayAdapter<String> brandAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, result);
        // The brand selection set here lets the brandSpin listener request the specs.
        brandSpin.setAdapter(brandAdapter);
        brandSpin.setSelection(selection);

    }

    /**
     * Same pattern again, for specs, matching the copied eqipspec field; here the chain ends.
     */
    private void populateSpecs(JSONArray source) {
        String[] result = new String[source.length()];

        int selection = 0;

        specList = new JSONArray();
        specList = source;

        for ( int i = 0; i < specList.length(); i++ ) {
            try {

                result[i] = specList.getJSONObject(i).optString("eqipspec");

                if ( isCopy ) {

                    String eqipspec = "";
                    if ( copyObj.has("eqipspec") ) {
                        eqipspec = copyObj.getString("eqipspec");
                    }

                    if ( eqipspec.equals(result[i]) ) {
                        selection = i;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Set spinner adapter
        ArrayAdapter<String> specAdapter = new ArrayAdapter<>(this, R.layout.spinner_item2, result);
        equipSpin.setAdapter(specAdapter);
        // In copy mode, selecting the copied spec makes the equipSpin listener open the rest of
        // the form.
        equipSpin.setSelection(selection);

    }

    /**
     * Opens the image in a full-screen dialog; used by both the local and the downloaded paths.
     */
    private void showFullScreen(Bitmap bitmap){
        FullScreenPicDialog dialog = new FullScreenPicDialog(this, bitmap);
        dialog.show();
    }

    /**
     * Uses only the first object of the init reply: its contract_list fills contractList and the
     * contract spinner, and its fix_obj prefills the contact fields.
     */
    private void handleInit(JSONArray para) throws JSONException {

        if ( para.length() < 1 ) {
            // With no data the user cannot go on, so a dialog that cannot be dismissed otherwise
            // closes the screen on confirm.
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage("找不到報修專案")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            finish();
                        }
                    }).setCancelable(false).show();
        } else {

            JSONObject paraObj = para.getJSONObject(0);

            JSONArray conList = new JSONArray();

            if ( paraObj.has("contract_list") ) {
                conList = paraObj.getJSONArray("contract_list");
            }

            JSONObject temp;

            // Appends to contractList, which starts out empty when the activity is created.
            for ( int i = 0; i < conList.length(); i++ ) {
                temp = conList.getJSONObject(i);

                contractList.put(temp);
            }

            if ( paraObj.has("fix_obj") ) {
                fixObj = paraObj.getJSONObject("fix_obj");
            } else {
                fixObj = new JSONObject();
            }

            phoneEdit.setText(fixObj.optString("tel"));
            extEdit.setText(fixObj.optString("tel_ext"));
            placeEdit.setText(fixObj.optString("place"));

            // copy report mode
            if ( isCopy ) {
                // Copied values overwrite the fix_obj defaults just set above.
                phoneEdit.setText(copyObj.optString("tel"));
                extEdit.setText(copyObj.optString("tel_ext"));
                placeEdit.setText(copyObj.optString("place"));
                countEdit.setText(copyObj.optString("counts"));
                memoEdit.setText(copyObj.optString("memo"));

                JSONArray files = new JSONArray();

                JSONObject fileObj = null;
                // Copied attachments come from files_30 and carry no isNew flag, so they render
                // from the server URL and are not uploaded again.
                if ( copyObj.has("files_30") ) {
                    files = copyObj.getJSONArray("files_30");
                }

                System.out.println("files = " + files);

                for ( int i = 0; i < files.length(); i++ ) {
                    fileObj = files.getJSONObject(i);

                    uploads.put(fileObj);
                }

                System.out.println("uploads = " + uploads);

                showPics(uploads);

            }

            String[] spinValues = new String[contractList.length()];

            int selection = 0;

            JSONObject contract = null;
            String cnt_name;
            String cnt_no;

            // Builds spinner labels from cnt_name and, in copy mode, finds the contract whose
            // cnt_no matches the copied one; with no match, the first contract stays selected.
            for ( int i = 0; i < contractList.length(); i ++ ) {
                contract = contractList.getJSONObject(i);

                cnt_name = contract.optString("cnt_name");
                spinValues[i] = cnt_name;

                // copy report mode
                if ( isCopy ) {

                    cnt_no = "";
                    if ( contract.has("cnt_no") ) {
                        cnt_no = contract.getString("cnt_no");
                    }

                    String copy_cnt_no = "";

                    if ( copyObj.has("cnt_no") ) {
                        copy_cnt_no = copyObj.getString("cnt_no");
                    }

                    if ( copy_cnt_no.equals(cnt_no) ) {
                        selection = i;
                    }


                }

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item2, spinValues);
            contactSpin.setAdapter(adapter);
            // Selecting a contract starts the chain in the contactSpin listener, so filling this
            // spinner is what triggers the first equipment request.
            contactSpin.setSelection(selection);

        }

    }

    /**
     * Scales both axes independently, so the aspect ratio is not kept. For example, with a
     * 1000x500 source and a wanted size of 200x100, the factors are 0.2 and 0.2. The caller passes
     * the screen height as the height and the screen width as the width.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedHeight, int wantedWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        // Each factor is wanted size divided by current size, as a float; createBitmap applies the
        // matrix and the result takes the wanted size.
        m.postScale((float) wantedWidth / width, (float) wantedHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
    }
}
