/*
 * Android screen for editing a photo album: renaming it and marking photos for deletion, while it
 * lists the album's photos page by page and shows the album's tags. Startup binds the views, reads
 * the album JSON from the intent extra "album" and requests the first page. Each getPicList reply
 * goes through onSuccess to appendPhotos, which stores the paging cursor, refreshes the grouped
 * list and rebuilds the tag flow. Deletions are only collected locally until onConfirm, which
 * sends a rename request, a delete request or both. The reloading and tagsChanged flags track
 * which replies are still pending, so the screen finishes with RESULT_OK only after the last
 * successful one.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.FlowLayout;
import app.adapter.GroupAdapter;
import app.adapter.PhotoActionListener;
import app.api.PhotoMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.StudentInfo;

import files.FilePicker;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.pub.FastScrollRecyclerView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbumEditActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, PhotoActionListener {
	/**
	 * Simple class name used as the log tag, e.g. "a.b.PhotoAlbumEditActivity" becomes
	 * "PhotoAlbumEditActivity".
	 */
	private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
	private SchoolApp session;
	private LayoutInflater inflater;
	private FilePicker filePicker;
	private ImageTools imageHelper;
	private GroupAdapter adapter;
	private LinearLayoutManager layoutManager;
	private AccountData userInfo;
	/**
	 * Accumulates every page received; each entry is a group whose "array" holds photo objects,
	 * and it is never cleared, so later pages are appended after earlier ones.
	 */
	private final ArrayList<JSONObject> photoList = new ArrayList<JSONObject>();
	private NewTagFlowLayout tagLayout;
	private ArrayList<JSONObject> tagList = new ArrayList<JSONObject>();
	FastScrollRecyclerView recyclerView;
	private EditText albumNameEdit;
	private boolean hasMore = false;
	/**
	 * Request range for the next page; the first request asks for 1 to 50, and appendPhotos moves
	 * both ends after each reply.
	 */
	private int newStart = 1;
	private int newEnd = 50;
	/**
	 * Added to the server's "newstart" so later ranges keep the same width as the first one, 1 to
	 * 50.
	 */
	private final int pageSize = 49;
	JSONObject album;
	/**
	 * True while the rename reply is still pending after onConfirm.
	 */
	boolean reloading;
	/**
	 * True while the delete reply is still pending after onConfirm.
	 */
	boolean tagsChanged;
	private ProgressDialog progressDialog;
	private LinearLayout expandLayout;
	private AlleTextView expandText;
	private ImageView expandIcon;
	String listType = "tag";
	String date = "";
	int albumId = 0;
	/**
	 * Gate for scroll paging: true while a page request is out.
	 */
	private boolean pageLoading = true;
	/**
	 * Starts true, so the first toggle expands the tags.
	 */
	private boolean tagsCollapsed = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = SchoolApp.getInstance();
		session.registerActivity(this);

		setContentView(R.layout.models_photo_album_edit);
		initialize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press goes to onCancel, which finishes without setting a result, so
		// unsaved edits are dropped.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initialize() {
		filePicker = new FilePicker(this);
		imageHelper = new ImageTools(this);
		userInfo = AccountRepository.getInstance(this).getAccount();
		inflater = LayoutInflater.from(this);
		progressDialog = new ProgressDialog(this);
		// bindViews must run before loadAlbumArgs, which writes the title into albumNameEdit.
		// loadAlbumArgs must run before fetchPhotoList, which sends albumId.
		bindViews();
		loadAlbumArgs();
		setToolbarTitle("編輯相簿");
		setListeners();

		fetchPhotoList();
	}

	private void reloadPhotos() {
		pageLoading = true;
		fetchPhotoList();
	}

	/**
	 * Reads the album passed as a JSON string; if parsing fails the exception is only printed and
	 * albumId stays 0.
	 */
	private void loadAlbumArgs() {
		String album = getIntent().getStringExtra("album");
		try {
			this.album = new JSONObject(album);
			albumId = this.album.optInt("id");
			String title = this.album.optString("title");
			albumNameEdit.setText(title);
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
	}

	private void bindViews() {
		recyclerView = findViewById(R.id.listRecycle2);
		layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,false);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new GroupAdapter(this);
		// The list is put in selection mode with the "more" control hidden.
		adapter.setShowMore(false);
		adapter.setSelectMode(true);
		recyclerView.setAdapter(adapter);
		recyclerView.getFastScrollDelegate().setThumbDrawable(getResources().getDrawable(R.drawable.scrollview_thumb2));
		recyclerView.getFastScrollDelegate().setThumbDynamicHeight(false);
		tagLayout = findViewById(R.id.libflowLayout);
		expandLayout = findViewById(R.id.spanBtn);
		expandText = findViewById(R.id.spanText);
		expandIcon = findViewById(R.id.spanPic);
		albumNameEdit = findViewById(R.id.albumNameEdit);
	}

	protected void fetchPhotoList() {
		try {
			JSONObject para = new JSONObject();
			para.put("method", "getPicList");
			para.put("type", listType);
			para.put("start", newStart);
			para.put("end", newEnd);
			para.put("date", date);
			para.put("album_id", albumId);
			// By default the request carries the signed-in account's own identity.
			String idno = userInfo.getIdentity();
			// parents query with the id of their linked student
			if(userInfo.getRole().equals("par")) {
				StudentInfo stdInfo = StudentStore.getInstance(this).findByIdText(userInfo.getParStdid());
				if(stdInfo != null) idno = stdInfo.getIdno();
			}
			para.put("idno", idno);

			PhotoMgtApi api = new PhotoMgtApi(this);
			// The reply comes back through onSuccess or onFailure under the name "getPicList". If
			// building the request throws, the exception is only printed and pageLoading stays as
			// it was.
			api.getPhoto("getPicList", session.getTargetUrlBase(), para, session.getAccessToken());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the album id with the current text of the name field; the reply arrives as
	 * "updateAlbum".
	 */
	protected void updateAlbumTitle() {
		try {
			JSONObject para = new JSONObject();
			para.put("id", albumId);
			para.put("title", albumNameEdit.getText().toString());
			PhotoMgtApi api = new PhotoMgtApi(this);
			api.updateAlbum(session.getTargetUrlBase(), para, session.getAccessToken());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * idString is a comma-separated id list built in onConfirm; the reply arrives as
	 * "deletePhoto".
	 */
	protected void deletePhotos(String idString) {
		try {
			JSONObject para = new JSONObject();
			para.put("ids", idString);
			PhotoMgtApi api = new PhotoMgtApi(this);
			api.deletePhoto(session.getTargetUrlBase(), para, session.getAccessToken());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds tagList from scratch on every page reply, so the shown tags always come from the
	 * latest reply. Event tags come first, then person descriptions, then classes; a missing array
	 * is skipped.
	 */
	private void updateTags(JSONObject itemData) {
		JSONArray personList = itemData.optJSONArray("tagpersonlist");
		JSONArray persondescList = itemData.optJSONArray("tagpersondesclist");
		JSONArray clsList = itemData.optJSONArray("tagclslist");
		JSONArray eventList = itemData.optJSONArray("tageventlist");
		tagList = new ArrayList<>();
		if(eventList != null) {
			for(int i = 0; i < eventList.length(); i++) {
				try {
					JSONObject item = new JSONObject();
					String title = eventList.getString(i);
					item.put("type", "event");
					item.put("title", title);
					tagList.add(item);
				}
				catch(JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		if(persondescList != null) {
			for(int i = 0; i < persondescList.length(); i++) {
				try {
					JSONObject item = new JSONObject();
					String title = persondescList.getString(i);
					item.put("type", "person");
					item.put("title", title);
					tagList.add(item);
				}
				catch(JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		if(clsList != null) {
			for(int i = 0; i < clsList.length(); i++) {
				try {
					JSONObject item = new JSONObject();
					String title = clsList.getString(i);
					item.put("type", "cls");
					item.put("title", title);
					tagList.add(item);
				}
				catch(JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		// Each tag is drawn by its type: events get "#" on blue, persons "@" on pink, classes "@"
		// on green. The delete button is hidden, so tags cannot be edited on this screen.
		SelectableListAdapter<JSONObject> adapter = new SelectableListAdapter<JSONObject>(tagList) {
			@Override
			public View createView(FlowLayout parent, int position, JSONObject itemData) {
				View view = inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);
				LinearLayout layout = view.findViewById(R.id.layout);
				AlleTextView tagText = view.findViewById(R.id.tagText);
				AlleTextView valueText = view.findViewById(R.id.titleText);
				ImageView delBtn = view.findViewById(R.id.delBtn);
				delBtn.setVisibility(View.GONE);
				JSONObject item = tagList.get(position);
				String type = item.optString("type");
				valueText.setText(item.optString("title"));
				switch(type) {
					case "event":
						tagText.setText("#");
						layout.setBackgroundResource(R.drawable.pub_bg_blue5);
						break;
					case "person":
						tagText.setText("@");
						layout.setBackgroundResource(R.drawable.pub_bg_pink3);
						break;
					case "cls":
						tagText.setText("@");
						layout.setBackgroundResource(R.drawable.pub_bg_green3);
						break;
				}
				return view;
			}
		};

		tagLayout.setAdapter(adapter);
	}

	private void appendPhotos(JSONArray array, JSONObject itemData) throws JSONException {
		// A missing "hasmore" reads as false, which stops further paging.
		hasMore = itemData.optBoolean("hasmore");
		newStart = itemData.optInt("newstart");
		// Example: newstart 51 makes the next request cover 51 to 100. A missing newstart reads as
		// 0, giving 0 to 49.
		newEnd = itemData.optInt("newstart") + pageSize;
		for(int i = 0; i < array.length(); i++) {
			photoList.add(array.getJSONObject(i));
		}
		// The whole accumulated list is handed to the adapter again, not just the new page.
		adapter.setItems(photoList);
		// Reopens the scroll trigger only after a page has arrived (or failed, in onFailure), so
		// scrolling while a request is in flight cannot send a second request for the same range.
		pageLoading = false;
		updateTags(itemData);
	}

	private void setListeners() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// pageLoading starts true, so no paging happens before the first page arrives.
				if(pageLoading) return;
				// load the next page once the last item becomes visible
				if(hasMore && layoutManager.findLastVisibleItemPosition() == photoList.size() - 1) {
					reloadPhotos();
				}
			}
		});
		expandLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleTags();
			}
		});
	}

	private void setToolbarTitle(String title) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// Adds the toolbar on the first call and replaces it afterwards, so repeated calls never
		// stack two toolbars in the same container.
		if(fm.findFragmentById(R.id.modeltopLayout) == null) {
			fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 17));
			fragmentTransaction.commit();
		}
		else {
			fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 17));
			fragmentTransaction.commit();
		}
	}

	private void toggleTags() {
		tagsCollapsed = !tagsCollapsed;
		// The layout is told its new state and redrawn; the label and chevron below then switch
		// between "expand all tags" and "collapse all tags".
		tagLayout.setClose(tagsCollapsed);
		tagLayout.refresh();
		if(tagsCollapsed) {
			expandText.setText("展開所有標籤");
			expandIcon.setImageResource(R.drawable.icon_chevron_down);
		}
		else {
			expandText.setText("收合所有標籤");
			expandIcon.setImageResource(R.drawable.icon_chevron_up);
		}
	}

	ArrayList<Integer> deletedIds = new ArrayList<>();

	@Override
	public void onItemAction(String actionType, JSONObject data) {
		if (actionType.equals("delete")) {
			// The id is only recorded here; nothing reaches the server until onConfirm.
			int id = data.optInt("id");
			deletedIds.add(id);
			for(int i = 0; i < photoList.size(); i++) {
				JSONObject group = photoList.get(i);
				JSONArray array = new JSONArray();
				if(group.has("array")) array = group.optJSONArray("array");
				for(int j = 0; j < array.length(); j++) {
					try {
						JSONObject photo = array.getJSONObject(j);
						int id2 = photo.optInt("id");
						if(id2 == id) {
							// Removes the matching photo from the group's own array in place, so
							// photoList reflects it; the search stops at the first match in each
							// group.
							array.remove(j);
							break;
						}
					}
					catch(JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
			adapter.setItems(photoList);
		}
		else if(actionType.equals("detail")) {
			// Gathers the ids of every photo still listed, in display order, so the detail screen
			// receives the current set without photos already marked for deletion.
			ArrayList<Integer> ids = new ArrayList<>();
			for(int i = 0; i < photoList.size(); i++) {
				JSONObject group = photoList.get(i);
				JSONArray array = new JSONArray();
				if(group.has("array")) array = group.optJSONArray("array");
				for(int j = 0; j < array.length(); j++) {
					try {
						JSONObject photo = array.getJSONObject(j);
						int id2 = photo.optInt("id");
						ids.add(id2);
					}
					catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
			int[] idArray = new int[ids.size()];
			for(int i = 0; i < ids.size(); i++) {
				idArray[i] = ids.get(i);
			}
			int id = data.optInt("id");
			Intent intent = new Intent(this, PhotoDetailNewActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("idarray", idArray);
			startActivity(intent);
		}
	}

	@Override
	public void onSelectionChanged(int actionType) {

	}

	@Override
	public void onConfirm() {
		String oldTitle = album.optString("title");
		String newTitle = albumNameEdit.getText().toString();
		// An empty name only shows a toast ("please enter an album name"); nothing is sent and the
		// screen stays open.
		if(newTitle.length() < 1) {
			Toast.makeText(this, "請輸入相簿名稱", Toast.LENGTH_LONG).show();
			return;
		}
		progressDialog.show();
		// A rename is sent only when the text differs from the title passed in.
		if(!oldTitle.equals(newTitle)) {
			reloading = true;
			updateAlbumTitle();
		}
		// With both a new title and deletions, two requests go out and the screen closes only
		// after both replies have arrived.
		if(deletedIds.size() > 0) {
			tagsChanged = true;
			String idString = "";
			for(int i = 0; i < deletedIds.size(); i++) {
				// Example: ids [3, 7] build ",3" then ",3,7", and the leading comma is stripped
				// below to give "3,7".
				idString = String.format("%s,%d", idString, deletedIds.get(i));
			}
			idString = idString.startsWith(",") ? idString.substring(1) : idString;
			deletePhotos(idString);
		}
		AppLog.log(className, "ids = " + deletedIds);
		// With no rename and no deletions, the screen closes at once without setting a result.
		if(!reloading && !tagsChanged) {
			progressDialog.dismiss();
			onCancel();
		}
	}

	@Override
	public void onCancel() {
		finish();
	}

	@Override
	public void onReset2() {
		onCancel();
	}

	@Override
	public void onSuccess(JSONArray json, String apiName, JSONObject itemData) throws JSONException {
		AppLog.log(className, "ApiName = " + apiName + " para = " + json);

		switch(apiName) {
			case "getPicList":
				appendPhotos(json, itemData);
				break;
			case "updateAlbum":
				// The rename is done; if the delete reply is still pending, the deletePhoto branch
				// will finish the screen instead.
				reloading = false;
				if(tagsChanged) break;
				progressDialog.dismiss();
				getIntent().putExtra("title", albumNameEdit.getText().toString());
				setResult(RESULT_OK, getIntent());
				onCancel();
				break;
			case "deletePhoto":
				// The delete is done; the title and the delete count are stored as extras on the
				// activity's own starting intent, which becomes the result.
				tagsChanged = false;
				getIntent().putExtra("title", albumNameEdit.getText().toString());
				getIntent().putExtra("delcount", deletedIds.size());
				// If the rename reply is still pending, the updateAlbum branch finishes the
				// screen, since tagsChanged is now false.
				if(reloading) break;
				progressDialog.dismiss();
				setResult(RESULT_OK, getIntent());
				onCancel();
				break;
		}
	}

	@Override
	public void onFailure(JSONObject json, String apiName) {
		// A failed page reopens scroll paging. Any other failure only dismisses the progress
		// dialog, and the screen stays open.
		if("getPicList".equals(apiName)) pageLoading = false;
		else progressDialog.dismiss();
		try {
			String message = json.has("message") ? json.getString("message") : getString(R.string.unkoown_error);
			// Keeps only the text after the first colon, e.g. "E01:Not found" becomes "Not found".
			// A message with no colon is kept whole, because indexOf returns -1.
			message = message.substring(message.indexOf(":") + 1);
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
