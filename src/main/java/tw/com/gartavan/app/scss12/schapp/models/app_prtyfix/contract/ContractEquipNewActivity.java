/*
 * Lets the user create or edit one equipment entry of a contract library, with a purchase amount
 * for each chosen school, and posts it to the server. onCreate builds the toolbar fragment, then
 * initialize runs a fixed sequence: read the intent JSON, bind views, attach listeners, create the
 * list adapter, prefill the form, and request city and school options. Server replies arrive
 * through onSuccess and onFailure and are routed by API name; the city list fills citySpinner, and
 * each city selection fills schoolSpinner. Two lists are kept in step: selectedList holds the rows
 * SelectedSchoolAdapter shows, while sendList holds every row to submit, including existing rows
 * marked with status "0" for deletion. The ActionListener callbacks onConfirm and onCancel submit
 * the form or close the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class ContractEquipNewActivity extends AppCompatActivity implements ActionListener, ApiCallback {

	private SchoolApp session;
	private AccountData accountData;

	private ToolbarFragment titleFragment;

	// 常用元件
	private SelectedSchoolAdapter selectedAdapter;
	private TextView libNameText;
	private TextView unitNameText;
	private Spinner equipNameSpinner;
	private Spinner unitSpinner;
	private Spinner citySpinner;
	private Spinner schoolSpinner;
	private EditText equipNameEdit;
	private EditText brandEdit;
	private EditText specEdit;
	private EditText priceEdit;
	private EditText amountEdit;
	private LinearLayout newButton;
	private LinearLayout equipNameLayout;
	private LinearLayout newNameButton;
	private RecyclerView recyclerView;

	// 傳遞參數
	private boolean isUpdate; // 新增或修改
	/**
	 * Rows shown in the list. The adapter reads this field on every call, so replacing the list
	 * object, as removeSelection does, is picked up on the next notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> selectedList = new ArrayList<>();
	/**
	 * Sent as the school array on submit. A new row is added here and to selectedList as the same
	 * object. An existing row stays here after deletion with status "0", so the server receives
	 * the removal.
	 */
	private ArrayList<JSONObject> sendList = new ArrayList<>();
	/**
	 * First entry of the list array in the conlibData extra. It supplies the library name and the
	 * cnt_no and mlibno sent on submit, and stays an empty object if that array is empty.
	 */
	private JSONObject libObj = new JSONObject();
	/**
	 * Preset equipment names taken from extra.label; its indices match equipNameSpinner positions.
	 */
	private JSONArray equipLabels = new JSONArray();


	/**
	 * unitCodes and unitLabels are parallel arrays. The unit spinner position indexes both, so the
	 * code at index i is sent for the label shown at index i. Keep them the same length and order.
	 */
	private String[] unitCodes = {
			"01","02","03","04"
	};
	private String[] unitLabels = {
			"件","臺","套","條"
	};
	private String[] cityNames = {};
	private String[] schoolNames = {};
	/**
	 * cityList indices match citySpinner positions. schoolList indices match schoolSpinner
	 * positions, with a synthetic all-schools entry at index 0.
	 */
	private JSONArray cityList = new JSONArray();
	private JSONArray schoolList = new JSONArray();

	/**
	 * Set once the user switches to typing a name; submitEquip then reads equipNameEdit instead of
	 * the spinner. Nothing shown sets it back to false.
	 */
	private boolean isCustomName = false;

    /**
     * The existing equipment being edited. It is read from the intent only when isUpdate is true,
     * and its id is sent as eqip_id on submit.
     */
    private JSONObject equipObj = new JSONObject();

	/*
		Function: private
			addSchoolSelection() 新增適用學校
	*/
	private void addSchoolSelection(){

		// This check catches only an empty field. Non-numeric text is handled by the
		// NumberFormatException branch below.
		if(amountEdit.getText().length() < 1){
			Toast.makeText(this,"請輸入數量",Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// The spinner position indexes schoolList directly. Position 0 is the all-schools
			// entry, which has no city_id, so getcity is sent as an empty string. If no school
			// options are loaded yet, the lookup throws JSONException and nothing is added.
			int scho = schoolSpinner.getSelectedItemPosition();
			JSONObject schObj = schoolList.getJSONObject(scho);
			System.out.println("schObj = " + schObj);

			JSONObject object = new JSONObject();
			object.put("getschno",schObj.optString("schno"));
			object.put("getschname",schObj.optString("sname"));
			object.put("getcity",schObj.optString("city_id"));
			object.put("inputcode","");
			// parseInt throws NumberFormatException on text such as "-" or a number out of int
			// range; that case is reported to the user below.
			object.put("amount",Integer.parseInt(amountEdit.getText().toString()));
			object.put("status","1"); // status 0 為刪除 1 為新增

			// The same instance goes into both lists, so removeSelection can later remove it from
			// sendList by reference. Example: amount "3" on the second school gives getschno,
			// getschname, getcity, an empty inputcode, amount 3 and status "1" in both lists.
			selectedList.add(object);
			sendList.add(object);
			selectedAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			Toast.makeText(this,"請輸入數量",Toast.LENGTH_LONG).show();
		}
	}

	/*
		Function: private
			removeSelection() 移除學校
	*/
	private void removeSelection(int pos){

		try {
			JSONObject obj = selectedList.get(pos);
			// Rows with an id came from the server and must stay in sendList as deletions. Rows
			// without one were added locally and can simply be dropped.
			if(obj.has("id")){
				// 已存在的項目以 id 辨識
				int optId = obj.optInt("id");
				// The visible list is rebuilt from sendList. It ends up with every active row
				// except the one being deleted, and rows already marked status "0" stay hidden.
				selectedList = new ArrayList<>();
				for(int i = 0 ; i < sendList.size(); i++){
					JSONObject obj1 = sendList.get(i);
					String status = obj1.has("status") ? obj1.getString("status") : "0";
					if(status.equals("0")) continue;	// 找到刪除過的跳過

					if(obj1.has("id") && obj1.optInt("id") == optId){
						// 設為已刪除
						obj1.put("status","0");
						sendList.set(i,obj1);
					}else{
						selectedList.add(obj1);
					}
				}
			}else{
				// obj 來源自己端拿掉無妨
				selectedList.remove(pos);
				// Removes the instance that addSchoolSelection put into sendList, so it is never
				// submitted.
				sendList.remove(obj);
			}
			selectedAdapter.notifyDataSetChanged();
			System.out.println("mineList = " + selectedList);
			System.out.println("sendList = " + sendList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void readIntentData(){

		// isUpdate defaults to false, meaning a new entry; equipObj is read from the intent only
		// in update mode.
		isUpdate = getIntent().getBooleanExtra("isUpdate",false);
		String conlibData = getIntent().getStringExtra("conlibData");

		try{
			JSONObject object = new JSONObject(conlibData);

			JSONObject extra = object.has("extra") ? object.getJSONObject("extra") : new JSONObject();
			equipLabels = extra.has("label") ? extra.getJSONArray("label") : new JSONArray();

			JSONArray list = object.has("list") ? object.getJSONArray("list") : new JSONArray();
			libObj = list.length() > 0 ? list.getJSONObject(0) : libObj;

			if(isUpdate){
				String equipStr = getIntent().getStringExtra("equipObj");
				equipObj = new JSONObject(equipStr);
				System.out.println("equipObj = " + equipObj);
			}

		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	private void initialize() {

		session = SchoolApp.getInstance();
		AccountRepository accountRepo = AccountRepository.getInstance(this);
		accountData = accountRepo.getAccount();

		// The order matters. Views must be bound before listeners are set. setupRecyclerView must
		// run before fillForm, because it creates the adapter and clears both lists that fillForm
		// then fills with existing schools.
		readIntentData();
		bindViews();
		setListeners();
		setupRecyclerView();
		try {
			fillForm();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs last; its reply fills the city spinner through onSuccess.
		requestSchoolOptions();
	}

	private void fillForm() throws JSONException{

		libNameText.setText(libObj.optString("mlibname"));
		String[] labels = new String[equipLabels.length()];
		// Defaults to the first name. In update mode the last label equal to equipObj's eqipname
		// wins, and if none matches, position 0 stays selected.
		int equipNamePos = 0;
		for(int i = 0 ; i < equipLabels.length(); i++){
			JSONObject obj = equipLabels.getJSONObject(i);
			String eqipname = obj.has("eqipname") ? obj.getString("eqipname") : "";
			labels[i] = eqipname;
			if(isUpdate){
				String name = equipObj.has("eqipname") ? equipObj.getString("eqipname") : "";
				if(name.equals(eqipname)){
					equipNamePos = i;
				}
			}
		}
		ArrayAdapter<String> equipAdp = new ArrayAdapter<>(
				this,R.layout.spinner_item2,labels
		);
		equipNameSpinner.setAdapter(equipAdp);
		equipNameSpinner.setSelection(equipNamePos);

		int unitPos = 0;
		// Maps the stored unit code back to its spinner position. For example, code "03" selects
		// index 2, the third label; an unknown code leaves position 0.
		if(isUpdate){
			String unitStr = equipObj.optString("unit");
			for(int i = 0 ; i < unitCodes.length ; i++){
				if(unitStr.equals(unitCodes[i])){
					unitPos = i;
				}
			}

		}
		ArrayAdapter<String> unitAdp = new ArrayAdapter<>(
				this,R.layout.spinner_item2 , unitLabels
		);
		unitSpinner.setAdapter(unitAdp);
		unitSpinner.setSelection(unitPos);

		if(isUpdate){
			brandEdit.setText(equipObj.optString("brand"));
			specEdit.setText(equipObj.optString("eqipspec"));
			// A missing price or amount shows as 0, because optInt falls back to 0.
			priceEdit.setText(String.valueOf(equipObj.optInt("price")));
			amountEdit.setText(String.valueOf(equipObj.optInt("amount")));

			// In the equip object, existing school rows are nested by city. Each is flattened into
			// both lists, so the adapter can show it and removeSelection can mark it deleted.
			JSONArray cityArr = equipObj.has("city") ? equipObj.getJSONArray("city") : new JSONArray();
			for(int i = 0; i < cityArr.length() ; i++){
				JSONObject cityObj = cityArr.getJSONObject(i);
				JSONArray schArr = cityObj.has("school") ? cityObj.getJSONArray("school") : new JSONArray();
				for(int j = 0 ; j < schArr.length(); j++){
					JSONObject schObj = schArr.getJSONObject(j);
					selectedList.add(schObj); sendList.add(schObj);
				}
			}

			System.out.println("mineList = " + selectedList);
			selectedAdapter.notifyDataSetChanged();
		}

	}

	// bind views
	private void bindViews() {

		libNameText = findViewById(R.id.libText);
		equipNameSpinner = findViewById(R.id.eqipnameSpin);
		unitSpinner = findViewById(R.id.unitSpin);
		citySpinner = findViewById(R.id.citySpin);
		schoolSpinner = findViewById(R.id.schSpin);
		equipNameEdit = findViewById(R.id.eqipnameEdit);
		brandEdit = findViewById(R.id.brandEdit);
		specEdit = findViewById(R.id.eqipspecEdit);
		priceEdit = findViewById(R.id.priceEdit);
		amountEdit = findViewById(R.id.amountEdit);
		newButton = findViewById(R.id.newBtn);
		recyclerView = findViewById(R.id.recyclerView);
        equipNameLayout = findViewById(R.id.eqipnameLayout);
        newNameButton = findViewById(R.id.newNameBtn);
        unitNameText = findViewById(R.id.unitnameText);

	}

	// set listeners
	private void setListeners() {
		newNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isCustomName = true;
				equipNameEdit.setVisibility(View.VISIBLE);
				equipNameLayout.setVisibility(View.GONE);
			}
		});
        // Choosing a preset name copies it into equipNameEdit, so the text field starts from that
        // name when the user switches to a custom name.
        equipNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    JSONObject obj = equipLabels.getJSONObject(i);
                    String eqipname = obj.has("eqipname") ? obj.getString("eqipname") : "";
                    equipNameEdit.setText(eqipname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
		// Each city selection rebuilds the school spinner from that city's sch_list.
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					JSONObject cityObj = cityList.getJSONObject(i);
					populateSchools(cityObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSchoolSelection();
			}
		});
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Shows the chosen unit next to the amount field. The adapter's row labels also
				// read this spinner's selection.
				unitNameText.setText(unitLabels[unitSpinner.getSelectedItemPosition()]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

	}

	// setup RecyclerView
	private void setupRecyclerView() {

		// Starts with empty lists and creates the adapter, whose getItemCount is tied to
		// selectedList.
		selectedList = new ArrayList<>();
		sendList = new ArrayList<>();
		selectedAdapter = new SelectedSchoolAdapter(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setNestedScrollingEnabled(true);
		recyclerView.setAdapter(selectedAdapter);

	}

	// bind data
	private void populateCities(JSONArray citys) throws JSONException{

		// Keeps the server array so a spinner position can be mapped back to its city object,
		// including that city's sch_list.
		cityList = citys;
		cityNames = new String[citys.length()];
		for(int i = 0 ; i < cityList.length() ; i++){
			JSONObject city = cityList.getJSONObject(i);
			String cityname= city.optString("city");
			cityNames[i] = cityname;
		}

		ArrayAdapter<String> cityAdp = new ArrayAdapter<>(
				this,R.layout.spinner_item2,cityNames
		);
		citySpinner.setAdapter(cityAdp);
	}

	private void populateSchools(JSONObject cityObj) throws JSONException{

		// Builds a fresh list each time, starting with a synthetic all-schools entry (schno
		// "999999"). Index 0 of the spinner is always that entry, and real schools start at index
		// 1.
		schoolList = new JSONArray();
		JSONObject allObj = new JSONObject();
		allObj.put("schno","999999");
		allObj.put("sname","全部學校");
		schoolList.put(allObj);

		JSONArray arr = cityObj.has("sch_list") ? cityObj.getJSONArray("sch_list") : new JSONArray();
		for(int i = 0 ; i < arr.length();i++){
			schoolList.put(arr.getJSONObject(i));
		}
		schoolNames = new String[schoolList.length()];

		for(int i = 0 ; i < schoolList.length() ; i++){
			JSONObject schoolObj = schoolList.getJSONObject(i);
			String sname = schoolObj.optString("sname");
			schoolNames[i] = sname;
		}
		ArrayAdapter<String> schAdp = new ArrayAdapter<String>(
				this,R.layout.spinner_item2,schoolNames
		);
		schoolSpinner.setAdapter(schAdp);
	}

	/*
		Function: private
			submitEquip() 送出設備購置
	*/

	private void submitEquip(){

		JSONObject para = new JSONObject();
		try {
			para.put("cnt_no",libObj.optString("cnt_no"));
			para.put("mlibno",libObj.optString("mlibno"));

			// In the preset case, the local equipObj below shadows the field and only holds the
			// chosen label. The field is still the one read for eqip_id further down.
			if(isCustomName){
				para.put("eqipname",equipNameEdit.getText().toString());
			}else{
				JSONObject equipObj = equipLabels.getJSONObject(equipNameSpinner.getSelectedItemPosition());
				String equipName = equipObj.has("eqipname") ? equipObj.getString("eqipname") : "";
				para.put("eqipname",equipName);
			}
			para.put("brand",brandEdit.getText().toString());
			para.put("eqipspec",specEdit.getText().toString());
			para.put("unit",unitCodes[unitSpinner.getSelectedItemPosition()]);

			// An empty amount field stops submission, even though amounts are sent per school in
			// the school array rather than at this level.
			if(amountEdit.getText().length() < 1){
				Toast.makeText(this,"請輸入數量",Toast.LENGTH_LONG).show();
				return;
			}

			// Price must be a whole number. An empty price field throws NumberFormatException,
			// which is reported to the user and stops submission.
			para.put("price",Integer.parseInt(priceEdit.getText().toString()));
			// sendList is sent whole, including rows with status "0", so the server can drop
			// existing schools.
			JSONArray array = new JSONArray();
			for(int i = 0 ; i < sendList.size(); i++){
				array.put(sendList.get(i));
			}
			para.put("school",array);

			if(isUpdate){
				// getInt throws JSONException when the edited object has no id, which ends
				// submission through the catch below.
				para.put("eqip_id",equipObj.getInt("id"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		} catch (NumberFormatException e) {
			Toast.makeText(this,"請輸入價格",Toast.LENGTH_LONG).show();
			return;
		}


		// The request is sent only after para has been built in full.
		PrtyFixApi api = new PrtyFixApi(this);
		// The reply comes back through onSuccess with apiName "inserteqip", or through onFailure.
		api.insertEqip(session.getTargetUrlBase(),para,session.getAccessToken());

	}


	/*
		Function: private
			requestSchoolOptions() 取得學校選項
	*/
	private void requestSchoolOptions(){
		JSONObject para = new JSONObject();
		try {
			// Only the method name is sent; the options come back through onSuccess under
			// "selectutils".
			para.put("method","school_options");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PrtyFixApi api = new PrtyFixApi(this);
		api.selectUtils(session.getTargetUrlBase(),para,session.getAccessToken());
	}


	/*
		class:private
			SelectedSchoolAdapter adapter保管子項目
	*/
	public class SelectedSchoolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private String [] colorPalette = new String[]{
				"#dd5353","#0088b1","#0ac4a0"
		};
		private LayoutInflater inflater;

		public SelectedSchoolAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			// Reads the outer field on each call, so a reassigned selectedList is still seen.
			return selectedList.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.activity_contract_equip_new_item,parent,false);
			return new SchoolItemHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			int color = getItemViewType(position);
			JSONObject obj = selectedList.get(position);
			SchoolItemHolder sHolder = (SchoolItemHolder)holder;
			try {
				String sname = obj.has("getschname") ? obj.getString("getschname") : "";
				// Every row shows the unit selected at bind time, not a unit stored with the row.
				// For example, amount 3 with 臺 selected reads "3臺".
				String amount = String.format("%d%s", obj.optInt("amount"),
						unitLabels[unitSpinner.getSelectedItemPosition()]);
				sHolder.schoolNameText.setText(sname);
				sHolder.amountText.setText(amount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}



		class SchoolItemHolder extends RecyclerView.ViewHolder{

			TextView schoolNameText;
			TextView amountText;

			ImageView deleteButton;

			SchoolItemHolder(View itemView) {
				super(itemView);
				schoolNameText = itemView.findViewById(R.id.getschnameText);
				amountText = itemView.findViewById(R.id.amountText);
				deleteButton = itemView.findViewById(R.id.delBtn);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the row's current position, which indexes selectedList because
						// the adapter shows that list in order.
						removeSelection(getAdapterPosition());
					}
				});
			}
		}
	}

	/*
		implement ActionListener
	*/

	@Override
	public void onCancel() {
		// Closes without setting a result, so the caller gets the default cancelled result.
		finish();
	}

	@Override
	public void onConfirm() {
		submitEquip();
	}

	@Override
	public void onReset2() {

	}
	/*
		implement ApiCallback
	*/

	@Override
	public void onFailure(JSONObject object, String apiName) {

		android.util.Log.e("FixaplyNewActivity", "ApiName = " + apiName + " para = " + object);
		try {

			String msg = object.has("message") ? object.getString("message") : getString(R.string.unkoown_error);
			// Keeps the text after the first colon. With no colon, indexOf returns -1, so
			// substring starts at 0 and the whole message is kept. Example: "code:text" becomes
			// "text".
			msg = msg.substring(msg.indexOf(":")+1);
			System.out.println("message = " + msg);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contract_equip_new);
		SchoolApp.getInstance().registerActivity(this);
		// Runs after setContentView, so the modeltopLayout container exists, and before
		// initialize.
		setupFragment();
		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key closes the screen; repeats go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {

		android.util.Log.i("FixaplyNewActivity", "ApiName = " + apiName + " para = " + jsonArray+ " extra = " + extra);

		// The apiName names the API call the reply belongs to: "selectutils" carries the city and
		// school options, and "inserteqip" confirms a save.
		switch (apiName){
			case "selectutils":
				populateCities(jsonArray);
				break;
			case "inserteqip":
				// The result is set before finish, so the calling activity receives RESULT_OK.
				setResult(RESULT_OK);
				finish();
				Toast.makeText(this,"儲存成功",Toast.LENGTH_LONG).show();
				break;
		}

	}

	/*
		1. 設定 titleFragment
		2. super.onCreate 後執行 setupFragment()
	*/
	public void setupFragment() {

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction ft = fragManager.beginTransaction();

		Fragment fragment = fragManager.findFragmentById(R.id.modeltopLayout);
		titleFragment = ToolbarFragment.newInstance("專案類別", 61);

		// When the container already holds a fragment, such as one restored after the activity is
		// recreated, it is replaced and the change is put on the back stack. Otherwise the toolbar
		// is simply added.
		if( fragment == null ) {
			ft.add( R.id.modeltopLayout , titleFragment );
			ft.commit();
		}
		else {
			ft.replace( R.id.modeltopLayout , titleFragment );
			ft.addToBackStack(ToolbarFragment.class.getSimpleName());
			ft.commit();
		}
	}
}
