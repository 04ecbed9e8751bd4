/*
 * Screen where a parent files a suggestion: choose a category tag, write up to 150 characters,
 * attach files and photos, then submit. On start it loads the student for the account, asks the
 * server for the parlibno and the category list, and handles every reply in onSuccess by API name.
 * Submitting runs in a fixed order: onConfirm sends insertSuggest, and that reply supplies annId.
 * sendMessageWithAttachments then posts the text as an insertMsg and uploads each attachment, and
 * each upload reply becomes one more insertMsg carrying the stored path. insertMsg replies are
 * counted against totalCount before the success dialog closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.suggest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.ArrayList;

import app.api.SuggestApi;
import app.api.UploadService;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;
import app.util.DateTools;

import files.FilePicker;
import com.zhy.view.flowlayout.FlowLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

/**
 * Acts as its own ApiCallback for every request it sends, and as the ActionListener whose
 * onConfirm and onCancel drive submitting and leaving.
 */
public class SuggestNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    StudentInfo studentInfo;
    TagFlowLayout tagLayout;
    AlleTextView questionEmsText;
    AlleTextView nameText;
    EditText questionEdit;
    LinearLayout takePicBtn;
    LinearLayout fileBtn;
    LinearLayout fileLayout;
    LinearLayout picLayout;
    private SchoolApp session;

    private AccountData accountData;
    private LayoutInflater inflater;
    private AutoDismissProgressDialog pDialog;
    private FilePicker filePicker;
    private ImageTools imageTools;

    /**
     * Simple class name used as the log tag: everything after the last dot, so
     * "a.b.SuggestNewActivity" becomes "SuggestNewActivity".
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Category entries from the server; each JSONObject also carries a "selected" flag that the
     * tag views read.
     */
    private final ArrayList<JSONObject> tagList = new ArrayList<>();
    /**
     * Pending photos as {"filename","filepath"} objects; publishFiles holds other attachments in
     * the same shape.
     */
    private final ArrayList<JSONObject> picList = new ArrayList<>();
    private final ArrayList<JSONObject> publishFiles = new ArrayList<>();
    /**
     * Chosen category id; 0 means none, and onConfirm refuses to submit while it is 0.
     */
    private int sugType = 0;
    /**
     * Defaults to "1" until the parlibno reply replaces it; sent with insertSuggest and with
     * parent insertMsg requests.
     */
    private String parlibNo = "1";
    /**
     * Suggestion id from the insertSuggest reply; every insertMsg refers to it through
     * suggest_list_id.
     */
    private int annId = 0;
    /**
     * Number of insertMsg replies expected for one submission: the text message plus every upload
     * started.
     */
    private int totalCount = 0;
    /**
     * Incremented once per insertMsg reply; the sum is compared with totalCount.
     */
    private int currentCount = 0;
    private String selectedFileType = "";
    /**
     * Target of the last camera capture, read back when the camera result arrives.
     */
    private File photoFile = null;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        this.session = SchoolApp.getInstance();
        // Registers this screen with the shared app session, which then supplies the URL base,
        // access token, screen width and network check used below.
        this.session.attach(this);
		setContentView(R.layout.models_suggest_new);
		this.initActivity();
	}

    private void initActivity() {
        accountData = AccountRepository.getInstance(this)
                .getAccount();
        inflater = LayoutInflater
                .from(this);

    	// 檔案選擇
		filePicker = new FilePicker(this);
		imageTools = new ImageTools(this);
		// The student is matched by the account's parent-student id; name, idno, grade and class
		// in the requests all come from this object.
		studentInfo = StudentStore.getInstance(this).findByIdText(accountData.getParStdid());
    	if(studentInfo == null){
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage("找不到對應的學生資料")
					.setPositiveButton(R.string.confirm,
							(dialog, which) -> onCancel()).show();
			// Returns before any view is bound or request sent, so the only way out is the dialog,
			// whose confirm finishes the screen.
			return;
    	}
    	showTopFragment("意見受理", 17);
    	bindViews();
		setListeners();
    	setupTagAdapter();
		showGreeting();
    	// Sent last because the replies write into views and the tag adapter that the earlier
    	// steps set up.
    	requestAndInsert();
    }

	/**
	 * Sends the two start-up requests independently; their replies can arrive in either order in
	 * onSuccess.
	 */
	private void requestAndInsert() {
		requestParlibno();
		requestSuggestTypes();
	}
    
    /**
     * Runs after the insertSuggest reply has set annId, so the text message and the attachments
     * attach to the new suggestion.
     */
    private void sendMessageWithAttachments(){
		try {
		    JSONObject rqJson = new JSONObject();
		    rqJson.put("method", "insertMsg");
		    rqJson.put("suggest_list_id", this.annId);
		    rqJson.put("send_id",
		    	    Integer.parseInt(accountData
		    	    	    .getUserid()));
		    rqJson.put("send_idno",
		    		accountData
		    	    	    .getIdentity());
		    rqJson.put("send_name",
					accountData
		    	    	    .getName());
		    rqJson.put("send_role", accountData
		    		    .getRole());
    		rqJson.put("parlibno",this.parlibNo);
			rqJson.put("stdname", this.studentInfo.getName());
    		rqJson.put("content",this.questionEdit.getText().toString());
    		// content_type "0" marks plain text; upload replies later use "1" for photos and "2"
    		// for files.
    		rqJson.put("content_type", "0");
			sendApiRequest(rqJson);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		// Counters restart for each submission, starting at one for the text message. Every upload
		// adds one, even when uploadFile only shows the no-network toast and sends nothing.
		totalCount = 1;
		currentCount = 0;
		// Each upload only starts a request; the matching insertMsg is sent later from the "file"
		// or "photo" branch of onSuccess.
		for (int i = 0; i < this.publishFiles.size(); i++) {
		    uploadFile(this.publishFiles.get(i).optString("filepath"), "file");
		    totalCount++;
		}
		for (int i = 0; i < this.picList.size(); i++) {
		    uploadFile(this.picList.get(i).optString("filepath"), "photo");
		    totalCount++;
		}
    }
    
    /**
     * Rebuilds the whole attachment list from publishFiles, so the views always match the list
     * after any add or delete.
     */
    private void refreshFileViews() {
    	fileLayout.removeAllViews();
		for (int i = 0; i < this.publishFiles.size(); i++) {
		    try {
				JSONObject data = this.publishFiles.get(i);
				String fileName = "";
				String filePath = "";
				boolean isNew = false;
				if (data.has("filename")) {
				    fileName = data.getString("filename");
				}
				if (data.has("filepath")) {
				    filePath = data.getString("filepath");
				}
				if (data.has("isNew")) {
					isNew = data.getBoolean("isNew");
				}
				View oneView = inflater.inflate(R.layout.models_annpush_file_item, null);
				LinearLayout layout = oneView.findViewById(R.id.layout);
				AlleTextView nameText = oneView.findViewById(R.id.nameText);

				ImageView deleteBtn = oneView.findViewById(R.id.delBtn);
				ImageView iconImage = oneView.findViewById(R.id.iconImage);
				iconImage.setImageResource(R.drawable.icon_file_blue2);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half),
						0, 0);
				oneView.setLayoutParams(layoutParams);
				nameText.setText(fileName);
				// The captured index is valid only until the next change; removing an item
				// rebuilds every row, which captures fresh indices.
				final int index = i;
				deleteBtn.setOnClickListener(new OnClickListener() {
			
				    @Override
				    public void onClick(View v) {
						publishFiles.remove(index);
						refreshFileViews();
					}
				});
				fileLayout.addView(oneView);
			    
			} catch (JSONException e) {
			    e.printStackTrace();
			}
		    
		}
    }
    
    private void showGreeting() {
    	// Shown first; a later parlibno reply replaces it with a greeting that names the parent
    	// role.
    	nameText.setText(String.format("%s的家長 您好：", this.studentInfo.getName()));
    }

    private void bindViews() {
    	tagLayout = findViewById(R.id.flowLayout);
    	questionEmsText = findViewById(R.id.questionEmsText);
    	nameText = findViewById(R.id.nameText);
    	questionEdit = findViewById(R.id.questionEdit);
    	takePicBtn = findViewById(R.id.takePicBtn);
    	fileBtn = findViewById(R.id.fileBtn);
    	fileLayout = findViewById(R.id.fileLayout);
    	picLayout = findViewById(R.id.picLayout);
	}

	private void setListeners() {
		questionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows a live "n/150" counter, the same limit onConfirm enforces; for example 37
				// characters display as "37/150".
				questionEmsText.setText(String.format("%d/150", s.length() ));
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});
		fileBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared so that files chosen here land in publishFiles and not in picList.
				selectedFileType = "";
				filePicker.pickFile("application/*");
			}
		});

		takePicBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SuggestNewActivity.this)
						.setTitle("請選擇照片來源")
						.setSingleChoiceItems(new String[] { "相機", "圖片庫" }, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								switch (whichButton) {
									case 0:
										photoFile = imageTools.captureImage();
										break;
									case 1:
										selectedFileType = "image/*";
										filePicker.pickFile(selectedFileType);
										break;
								}
							}

						}).setNeutralButton("取消", null).show();
			}
		});
	}

	/**
	 * Same rebuild-from-list approach as refreshFileViews, but for picList, with thumbnails and
	 * tap-to-preview.
	 */
	private void refreshPhotoViews() {
    	picLayout.removeAllViews();
		for (int i = 0; i < picList.size(); i++) {
		    try {
				JSONObject data = picList.get(i);
				String fileName = "";
				String filePath = "";
				boolean isNew = false;
				if (data.has("filename")) {
				    fileName = data.getString("filename");
				}
				if (data.has("filepath")) {
				    filePath = data.getString("filepath");
				}
				if (data.has("isNew")) {
					isNew = data.getBoolean("isNew");
				}
				View oneView = inflater.inflate(R.layout.models_hm_book_pic_item, null);
				RelativeLayout layout = oneView.findViewById(R.id.layout);

				final ImageView picImage = oneView.findViewById(R.id.picView);
				ImageView deleteBtn = oneView.findViewById(R.id.delBtn);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0,
						(int) getResources().getDimension(R.dimen.margin_half), 0);
				oneView.setLayoutParams(layoutParams);
				// Thumbnails are square, one fifth of getScreenWidth() on each side.
				picImage.getLayoutParams().height = session.getScreenWidth() / 5;
				picImage.getLayoutParams().width = session.getScreenWidth() / 5;
				// Loads the local file path into the thumbnail; tapping it opens the full-screen
				// dialog on the same path.
				Glide.with(SuggestNewActivity.this).load(filePath).into(picImage);
				final String url = filePath;
				picImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showImagePreview(url);

					}
				});

				final int index = i;
				deleteBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						picList.remove(index);
						refreshPhotoViews();
					}
				});

				picLayout.addView(oneView);

		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
		}
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
		    // file or gallery picker result
		    if (requestCode == 9973) {
		    	
		    	// A cancelled picker returns no Intent; returning here leaves both attachment
		    	// lists unchanged.
		    	if(data == null) return;

				this.filePicker.handleResult(requestCode, resultCode, data);
				File[] files = this.filePicker.getSelectedFiles();
				if(files == null) return;
				// Files that no longer exist are skipped, and each accepted one triggers a full
				// rebuild of its list's views.
				for(int i = 0; i < files.length; i++){
					File file = files[i];
					if (file.exists()) {
						JSONObject object = new JSONObject();
						object.put("filename", file.getName());
						object.put("filepath", file.getAbsolutePath());
						if(selectedFileType.equals("image/*")) {
							picList.add(object);
							refreshPhotoViews();
						}else{
							publishFiles.add(object);
							refreshFileViews();
						}
					}
				}
			    
		    // camera result
		    }else if((requestCode == 9981) && (resultCode == RESULT_OK)){


				if(this.photoFile == null)return;
				// Orientation is fixed on the file itself before it is listed, so the thumbnail
				// and the later upload use the corrected image.
				this.imageTools.fixOrientation(photoFile);
				JSONObject object = new JSONObject();
				object.put("filename", photoFile.getName());
				object.put("filepath", photoFile.getAbsolutePath());
				picList.add(object);
				refreshPhotoViews();
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
    }

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		 // Only the first press of Back, with a repeat count of 0, closes the screen; auto-repeat
		 // events pass to the default handling.
		 if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			 this.onCancel();
			 return true;
		 }
		 return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * The tag views are drawn from tagList, so parseSuggestTypes only has to refill that list and
	 * ask the layout to redraw.
	 */
	private void setupTagAdapter() {
		TagAdapter<JSONObject> tagAdapter = new TagAdapter<JSONObject>(tagList) {

			@Override
			public void onSelected(int position, View view) {
				super.onSelected(position, view);
				JSONObject data = tagList.get(position);
				try {
					// Every entry is cleared before the toggle reads the flag, so the toggle
					// always ends with the tapped tag selected and all others unselected, and
					// sugType takes the tapped id.
					for (int i = 0; i < tagList.size(); i++) {
						tagList.get(i).put("selected", false);
					}
					boolean isSelected = false;
					if (data.has("selected")) {
						isSelected = data.getBoolean("selected");
					}
					data.put("selected", !isSelected);
					this.notifyDataChanged();
					sugType = data.optInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public View getView(FlowLayout parent, int position, JSONObject data) {
				View oneView = inflater.inflate(
						R.layout.models_suggest_qa_list_type_item, parent, false);
				LinearLayout layout = oneView.findViewById(R.id.layout);
				ImageView iconImage = oneView.findViewById(com.youth.banner.R.id.icon);
				AlleTextView titleText = oneView.findViewById(R.id.titleText);
				// Rereads the entry from tagList by position, so the view reflects the current
				// "selected" flag.
				data = tagList.get(position);
				String name = data.optString("name");
				boolean selected = data.optBoolean("selected");
				titleText.setText(name);
				if (selected) {
					layout.setBackgroundResource(R.drawable.pub_bg_white_selected_green2);
					iconImage.setVisibility(View.VISIBLE);
					titleText.setTextColor(Color.parseColor("#19ad80"));
					titleText.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					layout.setBackgroundResource(R.drawable.pub_bg_white_selected_white);
					iconImage.setVisibility(View.GONE);
					titleText.setTextColor(Color.parseColor("#868686"));
					titleText.setInputType(InputType.TYPE_NULL);
				}
				return oneView;
			}
		};
		tagLayout.setAdapter(tagAdapter);

	}
	
	/**
	 * Replaces the category list and preselects the first entry, so sugType is set as soon as
	 * categories arrive; an empty array leaves sugType at 0.
	 */
	private void parseSuggestTypes(JSONArray jsonArray, JSONObject extra)
			throws JSONException {
		tagList.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			if (i == 0) {
				obj.put("selected", true);
				sugType = obj.optInt("id");
			}
			tagList.add(obj);
		}
		tagLayout.onChanged();
	}

	private void showTopFragment(String title, int type) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oFrag = fm.findFragmentById(R.id.modeltopLayout);
		ToolbarFragment topFrag = ToolbarFragment.newInstance(title, type);
		// Adds the toolbar on first use and replaces it otherwise; commitAllowingStateLoss lets
		// the commit go through even if state has already been saved.
		if (oFrag == null) {
			ft.add(R.id.modeltopLayout, topFrag);
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout, topFrag);
			ft.commitAllowingStateLoss();
		}
	}
	
	private void showImagePreview(String filePath){
		new FullScreenPicDialog(this, filePath).show();
	}

	/**
	 * 確認
	 */
	@Override
	public void onConfirm() {
		// Checks run in order and stop at the first failure: category chosen, text not empty, text
		// at most 150 characters.
		if(sugType == 0){
			Toast.makeText(this, "請選擇問題類別", Toast.LENGTH_LONG).show();
			return;
		}

		if(questionEdit.length() < 1){
			Toast.makeText(this, "請輸入問題描述", Toast.LENGTH_LONG).show();
			return;
		}

		if(questionEdit.length() > 150){
			Toast.makeText(this, "問題字數超過150字", Toast.LENGTH_LONG).show();
			return;
		}

		// The value 300 is passed to the progress dialog as its limit; the insertSuggest branch of
		// onSuccess dismisses it early.
		int time = 5 * 60;
		this.pDialog = new AutoDismissProgressDialog(this,time);
		pDialog.setMessage(getString(R.string.loading));
		pDialog.show();



		JSONObject rqJson = new JSONObject();
		try {
			rqJson.put("method", "insertSuggest");
			rqJson.put("date", DateTools.currentTimestamp(14));
			rqJson.put("suggest_type_id",String.valueOf(sugType));
			rqJson.put("title",this.questionEdit.getText().toString());
			rqJson.put("creator_id", Integer.parseInt(accountData.getUserid()));
			rqJson.put("creator_idno", accountData.getIdentity());
			rqJson.put("creator_name", accountData.getName());
			rqJson.put("stdid", accountData.getParStdid());
			rqJson.put("stdidno", this.studentInfo.getIdno());
			rqJson.put("stdname", this.studentInfo.getName());
			rqJson.put("seyear", accountData.getSeyear());
			rqJson.put("sesem", accountData.getSesem());
			rqJson.put("year", this.studentInfo.getGrade());
			rqJson.put("classno", this.studentInfo.getClassNo());
			// Grade and class number are joined into one name for the class lookup, for example
			// "3" and "05" give "305"; classname is left out when no class matches.
			String classNo = this.studentInfo.getGrade().concat(this.studentInfo.getClassNo());
			BaseClassInfo classInfo = CourseCache.getInstance(this).findByName(classNo);
			if(classInfo != null){
				rqJson.put("classname",classInfo.getClassName());
			}
			rqJson.put("status", "1");
			rqJson.put("parlibno",this.parlibNo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent even if building the JSON threw part way; the request then carries whatever fields
		// were set before the exception.
		sendApiRequest(rqJson);


	}

	@Override
	public void onCancel() {this.finish();}

	@Override
	public void onFailure(final JSONObject errorObj, final String api) {
	    String errorDescript = "";
		try {
			// Uses the server message when present, otherwise a generic error string.
			if(errorObj.has("message")) {
				errorDescript = errorObj.getString("message");
			}else{
				errorDescript = getString(R.string.unkoown_error);
			}
			// Drops everything up to the first colon: "E01: bad file" becomes " bad file". With no
			// colon, indexOf returns -1, pos is 0 and the whole text is kept.
			int pos = errorDescript.indexOf(":") +1;
			errorDescript = errorDescript.substring(pos);
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage( errorDescript)
					.setPositiveButton(R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(JSONArray  apiPara, String apiName, JSONObject apiExt) throws JSONException {
		JSONArray array = new JSONArray();
		JSONObject object = null;
		String fullpath = "";
		AppLog.debug(TAG, "ApiName = " + apiName + " para = " + apiPara);
		AppLog.debug(TAG, "ApiName = " + apiName + " extra = " + apiExt);
		switch (apiName){
			// The reply's first element holds the new suggestion id in "value"; with an empty
			// reply annId keeps its current value, which is 0 for a first submission.
			case "insertSuggest":
				this.pDialog.dismiss();
				if(apiPara.length() > 0){
					object = apiPara.getJSONObject(0);
					this.annId = object.optInt("value");
				}
				sendMessageWithAttachments();
				break;
			case "getSuggestType":
				parseSuggestTypes(apiPara, apiExt);
				break;
			case "getSuggest":
				if(apiPara.length() > 0){
					object = apiPara.getJSONObject(0);
					this.parlibNo = object.optString("parlibno");
					String parlibRole = "家長";
					// Only "1" and "2" map to a specific parent word; any other value keeps the
					// generic parent word in the greeting.
					switch (this.parlibNo){
						case "1":
							parlibRole = "爸爸";
							break;
						case "2":
							parlibRole = "媽媽";
							break;
					}
					this.nameText.setText(String.format("%s%s 您好：", this.studentInfo.getName(), parlibRole));
				}
				break;
			case "file":
				try {
					if(apiPara.length() > 0) {
						object = apiPara.getJSONObject(0);
						if(!object.isNull("file_list")) {
							array = object.getJSONArray("file_list");
							if(array.length() > 0) {
								object = array.getJSONObject(0);
								if(!object.isNull("filefullpath")) {
									fullpath = object.getString("filefullpath");
									// Keeps the path from "/central" onwards; if that text is
									// absent, substring(-1) throws, the catch logs it and no
									// insertMsg is sent for this upload.
									fullpath = fullpath.substring(fullpath.indexOf("/central"));

									JSONObject rqJson = new JSONObject();
									rqJson.put("method", "insertMsg");
									rqJson.put("suggest_list_id", this.annId);
									rqJson.put("send_id",
											Integer.parseInt(accountData
													.getUserid()));
									rqJson.put("send_idno",
											accountData
													.getIdentity());
									rqJson.put("send_name",
											accountData
													.getName());
									rqJson.put("send_role", accountData
											.getRole());
									// Staff accounts ("sch") add position fields and parent
									// accounts ("par") add parlibno and the student name; other
									// roles send only the common sender fields.
									if (accountData
											.getRole()
											.equals("sch")) {
										rqJson.put(
												"send_pos_id",
												accountData
														.getPosid());
										rqJson.put(
												"send_pos_name",
												accountData
														.getPosname());
									} else  if (accountData
											.getRole()
											.equals("par")) {
										rqJson.put(
												"parlibno",
												this.parlibNo);
										rqJson.put(
												"stdname",
												this.studentInfo.getName());
									}
									rqJson.put("content",fullpath);
									// Here apiName is "file", so content_type is "2".
									rqJson.put("content_type", apiName.equals("photo") ? "1" : "2");
									sendApiRequest(rqJson);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Same handling as the "file" branch; apiName is "photo", so content_type is "1".
			case "photo":
				try {
					if(apiPara.length() > 0) {
						object = apiPara.getJSONObject(0);
						if(!object.isNull("file_list")) {
							array = object.getJSONArray("file_list");
							if(array.length() > 0) {
								object = array.getJSONObject(0);
								if(!object.isNull("filefullpath")) {
									fullpath = object.getString("filefullpath");
									fullpath = fullpath.substring(fullpath.indexOf("/central"));

									JSONObject rqJson = new JSONObject();
									rqJson.put("method", "insertMsg");
									rqJson.put("suggest_list_id", this.annId);
									rqJson.put("send_id",
											Integer.parseInt(accountData
													.getUserid()));
									rqJson.put("send_idno",
											accountData
													.getIdentity());
									rqJson.put("send_name",
											accountData
													.getName());
									rqJson.put("send_role", accountData
											.getRole());
									if (accountData
											.getRole()
											.equals("sch")) {
										rqJson.put(
												"send_pos_id",
												accountData
														.getPosid());
										rqJson.put(
												"send_pos_name",
												accountData
														.getPosname());
									} else  if (accountData
											.getRole()
											.equals("par")) {
										rqJson.put(
												"parlibno",
												this.parlibNo);
										rqJson.put(
												"stdname",
												this.studentInfo.getName());
									}
									rqJson.put("content",fullpath);
									rqJson.put("content_type", apiName.equals("photo") ? "1" : "2");
									sendApiRequest(rqJson);


								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "insertMsg":
				// Counts replies for the text message and for the insertMsg sent after each
				// upload.
				this.currentCount++;
				// The success dialog appears once the reply count reaches totalCount. With no
				// attachments, totalCount is 1, so the text message's reply triggers it.
				// Confirming the dialog closes the screen with RESULT_OK.
				if(this.currentCount >= this.totalCount) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.notice)
							.setMessage("新增成功")
							.setPositiveButton(R.string.confirm,
									(dialog, which) -> onCancel()).show();
					// Setting RESULT_OK before the user confirms means the caller sees success
					// however the screen is closed afterwards.
					this.setResult(RESULT_OK);
				}
				break;
		}
	}
	
	@Override
	public void onReset2() {
	
	}

	/**
	 * Asks for the parent's parlibno from the account identity and the student id parsed as an
	 * integer; a non-numeric id throws, the catch logs it and the default "1" stays.
	 */
	protected void requestParlibno() {
		try {
			JSONObject rqJson = new JSONObject();
			rqJson.put("method", "getParlibno");
			rqJson.put("idno", accountData.getIdentity());
			rqJson.put("stdid",
					Integer.parseInt(accountData.getParStdid()));
			new SuggestApi(this)
					.getSuggest(session.getTargetUrlBase(), rqJson, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request holds only the method name, so the same category list comes back for every
	 * account; parseSuggestTypes handles the reply.
	 */
	protected void requestSuggestTypes(){
    	try{
			JSONObject rqJson = new JSONObject();
			rqJson.put("method", "getSuggestType");
			new SuggestApi(this).selectSuggestSetting("getSuggestType", session.getTargetUrlBase(), rqJson, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request's own "method" value is passed along as the API method name, so callers only
	 * need to set "method" in the JSON.
	 */
	protected void sendApiRequest(JSONObject para){
    	String method = para.optString("method");
		new SuggestApi(this)
				.insertSuggestRaw(method, session.getTargetUrlBase(), para, session.getAccessToken());
	}

	/**
	 * callbackMethod ("file" or "photo") is passed to the upload service and selects which
	 * onSuccess branch handles the reply.
	 */
	protected void uploadFile(String filePath, String callbackMethod) {

    	if(session.isNetworkAvailable(this)){

			JSONObject rqJson = new JSONObject();
			try {
				// Fixed upload options: store to the "suggest" folder with public scope, file
				// only, no database record and no overwriting.
				rqJson.put("db", "false");
				rqJson.put("file", "true");
				rqJson.put("overwrite", "false");
				rqJson.put("folder_name", "suggest");
				rqJson.put("scope", "public");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new UploadService(this)
					.uploadAppParserFile(callbackMethod, session.getTargetUrlBase(),rqJson, session.getAccessToken(), filePath);
		}else{
			// When offline no request is sent, yet the caller still counts this upload in
			// totalCount.
			Toast.makeText(this,R.string.no_network,Toast.LENGTH_SHORT).show();
		}
	}
}
