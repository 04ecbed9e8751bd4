/*
 * Lets a user write or edit a progress reply for an item passed in the launching Intent as JSON
 * strings, attach files, photos and links to it, and submit it. The Intent data fills the form,
 * and stored attachments are sorted into the shared sub object; every add, edit and delete handler
 * changes sub and then re-renders it. Submitting first sends the reply text through
 * EduPmpService.updateReply. Only when onSuccess reports that call does uploadPendingItems upload
 * entries flagged isNew, insert new links and delete the ids queued in delList. Upload results
 * come back through onSuccess under their per-item key, and the activity finishes once every
 * counted upload has reported.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.EduPmpService;
import app.api.UploadService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.AutoDismissProgressDialog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;
import files.FilePicker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class EduPmpReplyNewActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
	/**
	 * Class name after the last dot, used as the tag for every AppLog call here.
	 */
	private final String simpleName = EduPmpReplyNewActivity.this.getClass().getName().
			substring(EduPmpReplyNewActivity.this.getClass().getName().lastIndexOf(".") + 1);
	private AccountData accountData;
	private SchoolApp session;
	private LayoutInflater inflater;
	private AutoDismissProgressDialog loadingDialog;
	/**
	 * Starting date shown by the date picker; it holds the current time until the user picks a
	 * date, then the picked date.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private DatePickerDialog datePickerDialog;
	/**
	 * Parses the eight-digit nextMustTime back into calendar so the picker reopens on the last
	 * chosen day.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private FilePicker picker;
	private ImageTools camera;
	private File pickedFile = null;
	//Layout
	private AlleTextView nameText, dateText, deptText, orderText;
	private AppCompatCheckBox finishCheckBox;
	private LinearLayout dateLayout;
	private AlleTextView dateBtn;
	private EditText replyEdit, contiuneEdit;
	private ConstraintLayout saveBtn, reportBtn, copyBtn;
	private LinearLayout continueLayout;

	//File
	private LinearLayout fileLayout, picLayout, urlLayout, takePicbtn, filebtn, urlbtn;
	/**
	 * In-memory attachment model shaped as {"url": [...], "attfile": {"attachment": [...],
	 * "photo": [...]}}. Stored entries carry a server id and no isNew; entries added on this
	 * screen carry isNew true. Delete handlers and upload results address entries by their array
	 * index.
	 */
	final private JSONObject sub = new JSONObject();
	/**
	 * Number of file and photo uploads started by uploadPendingItems; onUploadResult compares
	 * sCount against it to decide when to finish.
	 */
	private int tsCount = 0;
	private int sCount = 0;
	private String pickMime = "";
	//API
	private String uuid = "";
	private JSONObject item = new JSONObject();
	private JSONObject reply = new JSONObject();
	private JSONObject preReply = new JSONObject();
	private int order = 0;
	/**
	 * Next required date as yyyyMMdd; sendReply appends a time segment to it when the reply is not
	 * marked finished.
	 */
	private String nextMustTime = "";
	/**
	 * Server ids of stored attachments the user removed or replaced, sent to deleteAttach only
	 * after the reply itself is saved.
	 */
	private final ArrayList<String> delList = new ArrayList<>();

	//region Initialize
	private void initialize() {
		// Order matters: readIntentData must fill item and reply before bindReplyData reads them.
		// bindViews must run before setupListeners and bindReplyData touch the views.
		accountData = AccountRepository.getInstance(this).getAccount();
		inflater = LayoutInflater.from(this);
		picker = new FilePicker(this);
		camera = new ImageTools(this);

		// Must run before bindReplyData, which reads item, reply and order.
		readIntentData();

		setToolbarTitle("我要回報");
		// setupListeners runs before bindReplyData. So when setChecked there changes the box
		// state, the change goes through the finish listener, and a reply loaded as finished
		// starts with its date and continue sections hidden.
		this.bindViews();
		this.setupListeners();
		this.bindReplyData();

		// Runs after bindReplyData so a next_must_time taken from the reply is shown; otherwise
		// updateDateDisplay falls back to the current timestamp.
		this.updateDateDisplay();
	}

	private void readIntentData() {
		Intent intent = getIntent();
		String itemData = intent.getStringExtra("item");
		String replyData = intent.getStringExtra("reply");
		String preReplyData = intent.getStringExtra("pre_reply");
		this.order = intent.getIntExtra("order", 0);
		// Any parse failure, including a missing extra, resets all three objects to empty ones, so
		// later optString calls return "" instead of failing. uuid stays "" in that case.
		try {
			this.item = new JSONObject(itemData);
			this.reply = new JSONObject(replyData);
			this.preReply = new JSONObject(preReplyData);
			this.uuid = this.reply.optString("uuid");
		} catch (Exception e) {
			item = new JSONObject();
			reply = new JSONObject();
			preReply = new JSONObject();
			e.printStackTrace();
		}
	}

	private void bindViews() {
		this.nameText = this.findViewById(R.id.nameText);
		this.dateText = this.findViewById(R.id.dateText);
		this.deptText = this.findViewById(R.id.deptText);
		this.orderText = this.findViewById(R.id.orderText);
		this.finishCheckBox = this.findViewById(R.id.finishCheckBox);
		this.dateLayout = this.findViewById(R.id.dateLayout);
		this.dateBtn = this.findViewById(R.id.dateBtn);
		this.replyEdit = this.findViewById(R.id.replyEdit);
		this.contiuneEdit = this.findViewById(R.id.contiuneEdit);
		this.saveBtn = this.findViewById(R.id.saveBtn);
		this.reportBtn = this.findViewById(R.id.reportBtn);
		this.continueLayout = this.findViewById(R.id.continueLayout);
		this.copyBtn = this.findViewById(R.id.copyBtn);
		this.fileLayout = this.findViewById(R.id.fileLayout);
		this.picLayout = this.findViewById(R.id.picLayout);
		this.urlLayout = this.findViewById(R.id.urlLayout);

		this.takePicbtn = this.findViewById(R.id.takePicbtn);
		this.filebtn = this.findViewById(R.id.filebtn);
		this.urlbtn = this.findViewById(R.id.urlbtn);
	}
	//endregion

	//region Bind Data
	private void bindReplyData() {

		String dataTitle = this.item.optString("itemname");
		String dataRplyTime = this.item.optString("rply_time");
		dataRplyTime = DateTools.formatWithPattern(dataRplyTime, false, "61");
		String dataDept = this.reply.optString("schdept_name");
		// order comes from the Intent extra and defaults to 0; e.g. 3 gives "第3次回報".
		String dataOrder = String.format("第%d次回報", this.order);
		String dataReply = this.reply.optString("reply");
		String dataContinue = this.reply.optString("continue");
		String dataNoFinish = this.reply.optString("finish_apply");
		String dataMustTime = this.reply.optString("next_must_time");

		// Keeps only the first eight characters (yyyyMMdd) of a stored value; a shorter value
		// leaves nextMustTime empty, so updateDateDisplay uses today.
		if(dataMustTime.length()>=8){
			this.nextMustTime = dataMustTime.substring(0, 8);
		}

		nameText.setText(dataTitle);
		dateText.setText(dataRplyTime);
		deptText.setText(dataDept);
		orderText.setText(dataOrder);
		replyEdit.setText(dataReply);

		contiuneEdit.setText(dataContinue);
		finishCheckBox.setChecked(dataNoFinish.equals("1"));
		// When repeat reporting is enabled the next-date picker is never shown, here or in the
		// finish listener.
		if(this.item.optString("rply_repeat_enable").equals("1")){
			dateLayout.setVisibility(View.GONE);
		}

		this.fileLayout.removeAllViews();
		this.picLayout.removeAllViews();
		this.urlLayout.removeAllViews();

		try{
			JSONArray replyFiles;
			replyFiles = reply.has("attach_list") ? reply.getJSONArray("attach_list") : new JSONArray();
			// Reads any existing sub content so the stored entries are appended to whatever is
			// already there rather than replacing it.
			JSONArray url_list = this.sub.has("url") ? this.sub.getJSONArray("url") : new JSONArray();
			JSONObject attfile = this.sub.has("attfile") ? this.sub.getJSONObject("attfile") : new JSONObject();
			JSONArray attach = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
			JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
			// Puts the possibly new arrays back into attfile so later handlers can fetch them from
			// sub by key.
			attfile.put("attachment", attach);
			attfile.put("photo", photo);

			for(int i=0; i<replyFiles.length(); i++){
				JSONObject data = replyFiles.getJSONObject(i);
				String type = data.optString("type");
				String filename = data.optString("attach_name");
				// Copies attach_name and path into filename and filepath, the keys every renderer,
				// the link dialog and uploadPendingItems read.
				data.put("filename", filename);
				data.put("filepath", data.get("path"));
				// Type "02" marks a link, the same type insertAttachment sends. Other entries
				// count as photos only when the name ends in .png, .jpg or .jpeg in all-lowercase
				// or all-uppercase; e.g. "a.Jpg" goes to attachments.
				if (type.equals("02")) {
					url_list.put(data);
				} else {
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg") ||
							filename.endsWith(".JPEG") || filename.endsWith(".PNG") || filename.endsWith(".JPG")) {
						photo.put(data);
					} else {
						attach.put(data);
					}
				}
			}
			this.sub.put("url", url_list);
			this.sub.put("attfile", attfile);
			this.renderFileList(attach, this.fileLayout, false);
			this.renderPhotoList(photo, this.picLayout, false);
			this.renderUrlList(url_list, this.urlLayout, false);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Setup onClick listeners for all interactive components.
	 */
	private void setupListeners() {
		this.finishCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking finish hides both the next-date and continue sections. Unchecking
				// restores the continue section and the date section unless repeat reporting is
				// enabled.
				if (isChecked) {
					dateLayout.setVisibility(View.GONE);
					continueLayout.setVisibility(View.GONE);
				} else {
					if(!item.optString("rply_repeat_enable").equals("1")){
						dateLayout.setVisibility(View.VISIBLE);
					}
					continueLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		this.filebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears pickMime so onActivityResult files the picked documents under attachment
				// rather than photo.
				EduPmpReplyNewActivity.this.pickMime = "";
				picker.openPicker("application/*");
			}
		});

		this.takePicbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String[] items = {"相機", "圖片庫"};
				new AlertDialog.Builder(EduPmpReplyNewActivity.this)
						.setTitle("請選擇照片來源")
						.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
									case 0:
										// captureImage returns the file the camera result will be
										// read from; onActivityResult for request 9981 adds it as
										// a new photo.
										pickedFile = camera.captureImage();
										break;
									case 1:
										EduPmpReplyNewActivity.this.pickMime = "image/*";
										picker.openPicker(pickMime);
										break;
								}
							}
						})
						.setNeutralButton("取消", null)
						.show();
			}
		});
		this.urlbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position -1 tells showUrlDialog to append a new link instead of editing one.
				showUrlDialog(new JSONObject(), -1);
			}
		});
		this.saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkAndSend("save");
			}
		});
		this.reportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkAndSend("report");
			}
		});
		this.dateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns without opening a picker when session.isRapidClick() is true.
				if(session.isRapidClick()){
					return;
				}
				datePickerDialog = new DatePickerDialog(EduPmpReplyNewActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								String yearStr = String.valueOf(year);
								// monthOfYear is zero-based, so it is shifted by one and both
								// parts are zero-padded. E.g. monthOfYear 2, day 5 gives month
								// "03", day "05", and year + "03" + "05" forms the eight-digit
								// value.
								String monthStr = String.valueOf(monthOfYear + 1);
								String dayStr = String.valueOf(dayOfMonth);
								if (monthOfYear < 9) monthStr = "0" + monthStr;
								if (dayOfMonth < 10) dayStr = "0" + dayStr;
								nextMustTime = yearStr + monthStr + dayStr;
								updateDateDisplay();
								try {
									// Syncing calendar makes the next picker open on the date just
									// chosen.
									calendar.setTime(dateFormat.parse(nextMustTime));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						},
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)
				);
				datePickerDialog.show();
			}
		});
		this.copyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fills both text boxes from the previous reply passed as pre_reply, overwriting
				// what the user typed.
				String preReplyContent = preReply.optString("reply");
				String preReplyContinue = preReply.optString("continue");
				replyEdit.setText(preReplyContent);
				contiuneEdit.setText(preReplyContinue);
			}
		});
	}

	//endregion

	//region UI Rendering
	private void renderFileList(JSONArray filelist, LinearLayout layout, boolean send) {
		// Renders one row per entry. The send flag only hides delete buttons, and every call in
		// this class passes false.
		layout.removeAllViews();
		for (int i = 0; i < filelist.length(); i++) {
			try {
				JSONObject file = filelist.getJSONObject(i);
				int id = file.optInt("id");
				String filename = file.has("filename")?file.getString("filename"):"";
				String filepath = file.has("filepath")?file.getString("filepath"):"";
				boolean isNewItem = file.has("isNew") && file.getBoolean("isNew");

				View view = inflater.inflate(R.layout.models_annpush_file_item, null);
				LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layout);
				TextView fileText = (AlleTextView) view.findViewById(R.id.nameText);
				ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
				ImageView iconImg = (ImageView) view.findViewById(R.id.iconImage);
				iconImg.setImageResource(R.drawable.icon_file_blue2);

				ViewGroup.MarginLayoutParams layoutParams1 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams1.setMargins(0, (int) EduPmpReplyNewActivity.this.getResources().getDimension(R.dimen.margin_half), 0, 0);
				view.setLayoutParams(layoutParams1);
				fileText.setText(filename);

				// Captures the row's index into the array it was rendered from; this matches the
				// index in sub because each render is given sub's current attachment array.
				final int finalI = i;
				final boolean finalIsNew = isNewItem;
				delBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try{
							JSONObject attfile = sub.getJSONObject("attfile");
							JSONArray attach = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();

							// Rebuilds the array without the tapped index and renders it again, so
							// every row's captured index is refreshed for the next delete.
							JSONArray newAttach = new JSONArray();
							for(int i=0; i<attach.length(); i++){
								if(i!=finalI){
									newAttach.put(attach.get(i));
								}
							}
							attfile.put("attachment", newAttach);
							sub.put("attfile", attfile);
							renderFileList(newAttach, fileLayout, false);
							// Only stored entries have a server record, so only their id is queued
							// for deletion; a new entry is just dropped from the list.
							if(!finalIsNew){
								delList.add(String.valueOf(id));
							}
						}catch(JSONException e){e.printStackTrace();}
					}
				});
				if(send)delBtn.setVisibility(View.GONE);
				layout.addView(view);
			}catch(JSONException e){e.printStackTrace();}
		}
	}
	/**
	 * Same structure as renderFileList but with image thumbnails laid out horizontally, and
	 * tapping one opens it full screen.
	 */
	private void renderPhotoList(JSONArray filelist, LinearLayout layout, boolean send){
		layout.removeAllViews();
		for (int i = 0; i < filelist.length(); i++) {
			try {
				JSONObject file = filelist.getJSONObject(i);
				int id = file.optInt("id");
				String filename = file.has("filename")?file.getString("filename"):"";
				String filepath = file.has("filepath")?file.getString("filepath"):"";
				boolean isNewItem = file.has("isNew") && file.getBoolean("isNew");

				View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
				RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.layout);
				ImageView picView = view.findViewById(R.id.picView);
				ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);

				ViewGroup.MarginLayoutParams layoutParams1 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams1.setMargins(0, 0, (int) EduPmpReplyNewActivity.this.getResources().getDimension(R.dimen.margin_half), 0);
				view.setLayoutParams(layoutParams1);

				// Square thumbnail
				picView.getLayoutParams().height = session.getScreenWidth() / 5;
				picView.getLayoutParams().width = session.getScreenWidth() / 5;

				// New items point at a local file. Stored items are loaded from the server path
				// with the getTargetUrlBase value prepended.
				if(isNewItem){
					final String finalFilepath = filepath;
					Glide.with(this).load(filepath).into(picView);
					picView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showImageDialog(finalFilepath);
						}
					});
				}else{
					final String url = session.getTargetUrlBase().concat(filepath);
					Glide.with(this).load(url).into(picView);
					picView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							new FullScreenPicDialog(EduPmpReplyNewActivity.this, url).show();
						}
					});
				}

				final int finalI = i;
				final boolean finalIsNew = isNewItem;
				delBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try{
							JSONObject attfile = sub.getJSONObject("attfile");
							JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();

							// Same remove-and-re-render step as for attachments, applied to sub's
							// photo array.
							JSONArray newPhoto = new JSONArray();
							for(int i=0; i<photo.length(); i++){
								if(i!=finalI){
									newPhoto.put(photo.get(i));
								}
							}
							attfile.put("photo", newPhoto);
							sub.put("attfile", attfile);
							renderPhotoList(newPhoto, picLayout, false);
							AppLog.log(simpleName, "sub = " + sub);
							if(!finalIsNew){
								delList.add(String.valueOf(id));
							}
						}catch(JSONException e){e.printStackTrace();}
					}
				});
				if(send)delBtn.setVisibility(View.GONE);
				layout.addView(view);
			}catch(JSONException e){e.printStackTrace();}
		}
	}
	private void renderUrlList(JSONArray filelist, LinearLayout layout, boolean send){
		layout.removeAllViews();
		for (int i = 0; i < filelist.length(); i++) {
			try {
				JSONObject file = filelist.getJSONObject(i);
				int id = file.optInt("id");
				// Uses optBoolean here, so a missing isNew counts as false, the same result as the
				// has/getBoolean check in the other renderers.
				boolean isNewItem = file.optBoolean("isNew");
				String filename = file.has("filename")?file.getString("filename"):"";
				String filepath = file.has("filepath")?file.getString("filepath"):"";

				View view = inflater.inflate(R.layout.models_annpush_file_item, null);
				LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layout);
				TextView fileText = (AlleTextView) view.findViewById(R.id.nameText);
				ImageView delBtn = (ImageView) view.findViewById(R.id.delBtn);
				ImageView iconImg = (ImageView) view.findViewById(R.id.iconImage);
				iconImg.setImageResource(R.drawable.icon_url);

				ViewGroup.MarginLayoutParams layoutParams1 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams1.setMargins(0, (int) EduPmpReplyNewActivity.this.getResources().getDimension(R.dimen.margin_half), 0, 0);
				view.setLayoutParams(layoutParams1);
				fileText.setText(filename);

				final int finalI = i;
				// Tapping a link row opens the dialog prefilled with that entry and its index for
				// editing.
				layout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showUrlDialog(file, finalI);
					}
				});
				final boolean finalIsNew = isNewItem;
				delBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try{
							// Fetches url with getJSONArray, so a JSONException ends the handler
							// if sub lacks it; bindReplyData always stores one.
							JSONArray url_list = sub.getJSONArray("url");
							JSONArray newList = new JSONArray();
							for(int i=0; i<url_list.length(); i++){
								if(i!=finalI){
									newList.put(url_list.get(i));
								}
							}
							sub.put("url", newList);
							renderUrlList(newList, urlLayout, false);
							AppLog.log(simpleName, "sub = " + sub);
							if(!finalIsNew){
								delList.add(String.valueOf(id));
							}
						}catch(JSONException e){e.printStackTrace();}
					}
				});
				if(send)delBtn.setVisibility(View.GONE);
				layout.addView(view);
			}catch(JSONException e){e.printStackTrace();}
		}
	}
	private void showImageDialog(String pic){
		new FullScreenPicDialog(EduPmpReplyNewActivity.this, pic).show();
	}
	private void showUrlDialog(JSONObject url, int pos){

		// Returns without opening the dialog when session.isRapidClick() is true.
		if(session.isRapidClick()){
			return;
		}

		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edu_pmp_new_file, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);

		EditText dialog_url = (EditText) dialogView.findViewById(R.id.urlEdit);
		EditText dialog_name = (EditText) dialogView.findViewById(R.id.nameEdit);
		ConstraintLayout dialog_cancel_btn = (ConstraintLayout) dialogView.findViewById(R.id.cancelBtn);
		ConstraintLayout dialog_save_btn = (ConstraintLayout)dialogView.findViewById(R.id.saveBtn);

		try{
			// For a new link the passed object is empty, so both fields start blank.
			String name = url.has("filename") ? url.getString("filename") : "";
			String path = url.has("filepath") ? url.getString("filepath") : "";
			dialog_name.setText(name);
			dialog_url.setText(path);
		}catch (JSONException e){e.printStackTrace();}

		final AlertDialog dialog = builder.create();

		// Transparent window background lets the inflated layout's own shape show as the dialog's
		// outline.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog_save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					JSONArray url_list = sub.has("url") ? sub.getJSONArray("url") : new JSONArray();
					// Entries added here are flagged isNew and have no id, so deleting one adds
					// nothing to delList. An edited stored entry is replaced by a new one.
					if(pos==-1){
						JSONObject obj = new JSONObject();
						obj.put("isNew", true);
						obj.put("filename", dialog_name.getText().toString());
						obj.put("filepath", dialog_url.getText().toString());
						url_list.put(obj);
						sub.put("url", url_list);
					}else {
						// Edits the entry in place inside sub's url array, so the change is kept
						// without rebuilding the array.
						JSONObject obj = url_list.getJSONObject(pos);
						if(!obj.optBoolean("isNew")){
							delList.add(String.valueOf(obj.optInt("id")));
							obj.put("isNew", true);
						}
						obj.put("filename", dialog_name.getText().toString());
						obj.put("filepath", dialog_url.getText().toString());
						sub.put("url", url_list);
					}
					AppLog.log(simpleName, "sub = "+sub);
					renderUrlList(url_list, urlLayout, false);
				}catch(JSONException e){e.printStackTrace();}
				dialog.dismiss();
			}
		});
		dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	private void updateDateDisplay() {
		// Falls back to DateTools.currentTimestamp(8) when no date is set, so the button always
		// shows a date and sendReply always has one to send.
		if(this.nextMustTime.equals("")){
			this.nextMustTime = DateTools.currentTimestamp(8);
		}
		String date = DateTools.formatWithPattern(nextMustTime, true, "72");
		dateBtn.setText(date);
	}
	private void setToolbarTitle(String message) {
		FragmentManager fm = EduPmpReplyNewActivity.this.getSupportFragmentManager();
		FragmentTransaction trax = fm.beginTransaction();
		// Adds the toolbar fragment on first use and replaces it afterwards.
		// commitAllowingStateLoss lets the commit go through even after the activity state is
		// saved.
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			trax.add(R.id.modeltopLayout, ToolbarFragment.newInstance(message, 4));
			trax.commitAllowingStateLoss();
		} else {
			trax.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(message, 4));
			trax.commitAllowingStateLoss();
		}
	}
	//endregion

	private void checkAndSend(String method){
		// A reply with no progress text is rejected with a toast and nothing is sent; any other
		// text is sent as typed with the chosen method "save" or "report".
		if (replyEdit.getText().length() < 1) {
			Toast.makeText(this, "請輸入案件執行進度說明", Toast.LENGTH_LONG).show();
			return;
		}
		sendReply(method);
	}

	/**
	 * Runs only after the reply itself is saved. It uploads only items flagged isNew, sends each
	 * URL flagged isNew to insertAttach, and asks the server to delete each
	 * id collected in delList.
	 */
	private void uploadPendingItems() {
		// Resets both counters so a second run starts counting from zero.
		this.tsCount = 0;
		this.sCount = 0;

		try {
			JSONObject attfile = this.sub.has("attfile") ? this.sub.getJSONObject("attfile") : new JSONObject();
			JSONArray attach = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
			JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
			JSONArray urls = this.sub.has("url") ? this.sub.getJSONArray("url") : new JSONArray();

			// Upload attachment files
			for (int i = 0; i < attach.length(); i++) {
				JSONObject aData = attach.getJSONObject(i);
				boolean isNew = aData.has("isNew") && aData.getBoolean("isNew");
				if (isNew) {
					String path = aData.has("filepath") ? aData.getString("filepath") : "";
					// The key "file_" + i carries the array index; onUploadResult receives it back
					// as the api name and uses that index to find the entry it updates.
					this.uploadFile(aData.optString("filename"), path, "file_" + i);
					tsCount++;
				}
			}

			// Upload photos
			for (int j = 0; j < photo.length(); j++) {
				JSONObject pData = photo.getJSONObject(j);
				boolean isNew = pData.has("isNew") && pData.getBoolean("isNew");
				if (isNew) {
					String path = pData.has("filepath") ? pData.getString("filepath") : "";
					this.uploadFile(pData.optString("filename"), path, "photo_" + j);
					tsCount++;
				}
			}

			// Insert URL attachments
			for (int k = 0; k < urls.length(); k++) {
				JSONObject uData = urls.getJSONObject(k);
				// Only links flagged isNew are inserted; that covers added links and stored links
				// edited in showUrlDialog.
				if (!uData.optBoolean("isNew")) continue;
				String path = uData.has("filepath") ? uData.getString("filepath") : "";
				this.insertAttachment(uData.optString("filename"), path);
			}

			// Delete removed items
			if (delList.size() > 0) {
				for (int d = 0; d < delList.size(); d++) {
					// Each queued id is parsed back to int and sent as its own deleteAttach
					// request; those results are ignored in onSuccess.
					deleteItemOnServer(Integer.parseInt(delList.get(d)));
				}
			}

			// Nothing to upload
			if (tsCount == 0) {
				Toast.makeText(this, "新增成功", Toast.LENGTH_LONG).show();
				this.onCancel();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the api name on "_": e.g. "photo_2" gives type "photo" and index "2". The photo at
	 * index 2 then loses isNew and takes the server's filesavepath. Each "file" or "photo" result
	 * counts toward sCount even when file_list is empty.
	 */
	private void onUploadResult(JSONArray para, String apiName) throws JSONException {
		String[] keystr = apiName.split("_");
		String key = keystr[1];
		if (keystr[0].equals("file")) {
			this.sCount++;
			if (para.length() > 0) {
				JSONObject json = para.getJSONObject(0);
				if (!json.isNull("file_list")) {
					JSONArray fileList = json.getJSONArray("file_list");
					if (fileList.length() > 0) {
						JSONObject fileJson = fileList.getJSONObject(0);
						String filesavepath = fileJson.has("filesavepath") ? fileJson.getString("filesavepath") : "";
						String filename = fileJson.has("filename") ? fileJson.getString("filename") : "";
						JSONObject attfile = sub.getJSONObject("attfile");
						JSONArray attachment = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
						JSONObject attach = attachment.getJSONObject(Integer.parseInt(key));
						attach.remove("isNew");
						attach.put("filepath", filesavepath);
					}
				}
			}
		} else if (keystr[0].equals("photo")) {
			this.sCount++;
			if (para.length() > 0) {
				JSONObject json = para.getJSONObject(0);
				if (!json.isNull("file_list")) {
					JSONArray fileList = json.getJSONArray("file_list");
					if (fileList.length() > 0) {
						JSONObject fileJson = fileList.getJSONObject(0);
						String filesavepath = fileJson.has("filesavepath") ? fileJson.getString("filesavepath") : "";
						String filename = fileJson.has("filename") ? fileJson.getString("filename") : "";
						JSONObject attfile = sub.getJSONObject("attfile");
						JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
						JSONObject pic = photo.getJSONObject(Integer.parseInt(key));
						pic.remove("isNew");
						pic.put("filepath", filesavepath);
					}
				}
			}
		}
		AppLog.log(simpleName, "sub = "+sub);
		// Finishes once the reported uploads reach the number started. The toast is posted to the
		// UI thread because this callback may arrive on another thread.
		if (sCount >= this.tsCount) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(EduPmpReplyNewActivity.this, "新增成功" , Toast.LENGTH_LONG).show();
				}
			});
			onCancel();
		}
	}

	@Override
	public void onConfirm() {
	}
	@Override
	public void onCancel() {
		// Closes the screen; it is used for back, for the end of uploading, and for the case with
		// nothing to upload.
		this.finish();
	}
	protected void deleteItemOnServer(int id) {
		try {
			JSONObject data = new JSONObject();
			data.put("id", id);
			// Asks the server to delete one stored attachment by id; its success callback does
			// nothing further.
			new EduPmpService(EduPmpReplyNewActivity.this).deleteAttach(session.getTargetUrlBase(), data, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void insertAttachment(String fileName, String filePath){
		try {
			JSONObject data = new JSONObject();
			// Links are stored on the server as attachments of type "02" tied to this reply's uuid
			// and the pmp_rply table.
			data.put("uuid", this.uuid);
			data.put("table_name", "pmp_rply");
			data.put("type", "02");
			data.put("attach_name", fileName);
			data.put("path", filePath);
			new EduPmpService(EduPmpReplyNewActivity.this).insertAttach(session.getTargetUrlBase(), data, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void sendReply(String method) {
		// The dialog is dismissed in onSuccess when updateReply succeeds.
		loadingDialog = new AutoDismissProgressDialog(EduPmpReplyNewActivity.this, 300);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			JSONObject data = new JSONObject();
			data.put("method", method);
			data.put("uuid", this.uuid);
			data.put("reply", replyEdit.getText().toString());
			data.put("continue", contiuneEdit.getText().toString());
			data.put("finish_apply", finishCheckBox.isChecked()?"1":"0");

			// A next date is only sent for unfinished replies. It is nextMustTime followed by
			// characters 8 to 11 of item's rply_time; with the eight-digit picker value this gives
			// a twelve-character time.
			if(!finishCheckBox.isChecked()){
				String timestamp = this.item.optString("rply_time");
				int startIndex = 8;
				int endIndex = 12;
				String originalSegment = timestamp.substring(startIndex, endIndex);
				data.put("next_must_time", this.nextMustTime.concat(originalSegment));
			}
			// The outcome arrives in onSuccess as "updateReply", which then starts
			// uploadPendingItems.
			new EduPmpService(EduPmpReplyNewActivity.this).updateReply(session.getTargetUrlBase(), data, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uploads one local file into the edu_pmp folder linked to this reply's uuid. The key is
	 * passed along so the result can be matched to its entry in onUploadResult. Without network
	 * only a toast is shown.
	 */
	protected void uploadFile(String fileName, String filePath, String key) {
		if (session.isNetworkAvailable(this)) {
			UploadService fileUploader = new UploadService(this);
			JSONObject meta = new JSONObject();
			try {
				meta.put("folder_name", "edu_pmp");
				meta.put("scope", "public");
				meta.put("file", "true");
				meta.put("overwrite", "false");
				meta.put("uuid", this.uuid);
				meta.put("table_name", "pmp_rply");
				// The file name is URL-encoded as UTF-8 before it is placed in the metadata.
				meta.put("attach_name", java.net.URLEncoder.encode(fileName, "utf-8"));
			} catch (JSONException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			fileUploader.uploadAttach(key, session.getTargetUrlBase(), meta, session.getAccessToken(), filePath);
		} else {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onReset2() {
	}

	@Override
	public void onSuccess(JSONArray para, String api, JSONObject json) throws JSONException {
		AppLog.log(simpleName, "ApiName = "+api+" para = "+para);
		// Named API results are handled here. Any other name is treated as a "file_i" or "photo_j"
		// upload key.
		switch (api) {
			case "updateReply":
				loadingDialog.dismiss();
				// RESULT_OK is set as soon as the reply text is saved, before any attachment work,
				// so the caller sees success even if it is closed mid-upload.
				this.setResult(RESULT_OK);
				this.uploadPendingItems();
				break;
			case "deleteItem":
				break;
			case "insertAttach":
				break;
			case "deleteAttach":
				break;
			default:
				onUploadResult(para, api);
				break;
		}
	}

	@Override
	public void onFailure(JSONObject para, String api) {
		try {
			String title = getString(R.string.error);
			// Keeps the text after the first colon; e.g. "E1:bad name" becomes "bad name", and a
			// message with no colon is kept whole because indexOf returns -1.
			String msg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
			msg = msg.substring(msg.indexOf(":") + 1);
			// A message mentioning 白名單 is replaced by a notice listing the allowed extensions.
			if (msg.contains("白名單")) {
				title = getString(R.string.notice);
				msg = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
			}
			final String finalTitle = title;
			final String finalMsg = msg;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(EduPmpReplyNewActivity.this)
							.setTitle(finalTitle)
							.setMessage(finalMsg)
							.setPositiveButton(R.string.confirm, null)
							.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 9973 is passed to FilePicker. Each picked file that exists becomes a new isNew
		// entry, and pickMime decides whether it goes into photo or attachment before that list is
		// re-rendered.
		if (requestCode == 9973) {
			if (data == null) return;
			try {
				picker.handleResult(requestCode, resultCode, data);
				File[] pickedFiles = picker.getPickedFiles();
				// A null file array means nothing usable was picked, so sub is left unchanged.
				if (pickedFiles == null) return;
				for (int i = 0; i < pickedFiles.length; i++) {
					File dest = pickedFiles[i];
					if (!dest.exists()) continue;
					if (this.pickMime.equals("image/*")) {
						JSONObject attfile = this.sub.has("attfile") ? this.sub.getJSONObject("attfile") : new JSONObject();
						JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
						JSONObject pic = new JSONObject();
						pic.put("filename", dest.getName());
						pic.put("filepath", dest.getAbsolutePath());
						pic.put("isNew", true);
						photo.put(pic);
						attfile.put("photo", photo);
						sub.put("attfile", attfile);
						renderPhotoList(photo, this.picLayout, false);
					} else {
						JSONObject attfile = this.sub.has("attfile") ? this.sub.getJSONObject("attfile") : new JSONObject();
						JSONArray photo = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
						JSONObject pic = new JSONObject();
						pic.put("filename", dest.getName());
						pic.put("filepath", dest.getAbsolutePath());
						pic.put("isNew", true);
						photo.put(pic);
						attfile.put("attachment", photo);
						sub.put("attfile", attfile);
						renderFileList(photo, this.fileLayout, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 9981 && resultCode == RESULT_OK) {
			if (pickedFile != null) {
				try {
					camera.fixOrientation(pickedFile);
					JSONObject attfile = this.sub.has("attfile") ? this.sub.getJSONObject("attfile") : new JSONObject();
					JSONArray photo = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
					JSONObject pic = new JSONObject();
					pic.put("filename", pickedFile.getName());
					pic.put("filepath", pickedFile.getAbsolutePath());
					pic.put("isNew", true);
					photo.put(pic);
					attfile.put("photo", photo);
					sub.put("attfile", attfile);
					renderPhotoList(photo, this.picLayout, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// session must be set before initialize, since rendering photos and the click guards call
		// it.
		session = SchoolApp.getInstance();
		session.registerActivity(this);
		setContentView(R.layout.models_edu_pmp_reply_new);
		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press finishes through onCancel without saving; held-key repeats fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
