/*
 * Builds the maintenance-record search panel. The user picks a library and a status through
 * dialogs run by the listener classes, which write back through the static accessors, and picks a
 * start and end date through two chained date pickers. The search button turns the stored fields
 * into filter lists and a date string, asks MaintainStore for a filtered query, passes it to the
 * activity and shows a summary label. onAttach must run before onCreateView and the listeners,
 * since it sets the activity, session and date dialogs they use. Search and cancel both detach the
 * fragment.
 */
package maintain;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.core.AppLog;
import app.core.SchoolApp;
import app.data.MaintainStore;
import app.model.MaintainRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;

import org.greenrobot.greendao.query.QueryBuilder;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class MaintainSearchFragment extends Fragment {


	private View rootView;
	private final String blank = "";
	private String libNo = "";
	private String libName = "";
	private String statusNo = "";
	private String statusName = "";
	/**
	 * Holds yyyyMMdd after the start pick and yyyyMMddyyyyMMdd, 16 characters, after the end pick;
	 * any other length is dropped at search time.
	 */
	private String dateRange = "";

	private EditText searchEditText;

	private MaintainActivity activity;
	private SchoolApp session;

	private AlleTextView dateText;
	private DatePickerDialog startDateDialog;
	private DatePickerDialog endDateDialog;
	/**
	 * Captured when the fragment is created, so both date dialogs open on that day.
	 */
	Calendar calendar = Calendar.getInstance();

	public MaintainSearchFragment() {
		super();

	}

	// Accessors used by the listener classes in this package.
	static MaintainActivity getActivity(MaintainSearchFragment fragment) {
		return fragment.activity;
	}

	static void setLibNo(MaintainSearchFragment fragment, String libNo) {
		fragment.libNo = libNo;
	}

	static void setLibName(MaintainSearchFragment fragment, String libName) {
		fragment.libName = libName;
	}

	static void setStatusNo(MaintainSearchFragment fragment, String statusNo) {
		fragment.statusNo = statusNo;
	}

	static void setStatusName(MaintainSearchFragment fragment, String statusName) {
		fragment.statusName = statusName;
	}

	/**
	 * Lets the listeners reuse the theme colour; the JSONException from the theme lookup passes
	 * through to them.
	 */
	static int getTodayColorValue(MaintainSearchFragment fragment) throws JSONException {
		return fragment.getTodayColor();
	}

	/**
	 * Only detaches the fragment through a committed transaction; the commit is carried out later,
	 * so callers keep running after this returns.
	 */
	private void reloadFragment() {

		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.detach(this)
				.commit();

	}

	/**
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes a seven-entry themes
	 * array; on Wednesday, 4 picks entry 3. The entry's background string goes through
	 * Color.parseColor, which throws IllegalArgumentException if the string is not a colour.
	 */
	private int getTodayColor() throws JSONException {

		GregorianCalendar mGLDate = new GregorianCalendar();
		int dayOfWeek = mGLDate.get(Calendar.DAY_OF_WEEK);

		return Color.parseColor(session.getThemes()
				.getJSONObject(dayOfWeek - 1).optString("background"));
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		AppLog.log("INFO", "到底有咩有成功RRRR????!!!!!");
		// The host must be a MaintainActivity, or this cast throws ClassCastException.
		this.activity = (MaintainActivity) activity;

		session = SchoolApp.getInstance();

		// Both dialogs open on the calendar's date, and theme 0 means the default theme of the
		// context.
		startDateDialog = new DatePickerDialog(this.activity,
				0, startDateListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		startDateDialog.setTitle(R.string.select_sdate);

		endDateDialog = new DatePickerDialog(this.activity,
				0, endDateListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		endDateDialog.setTitle(R.string.select_edate);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(
				R.layout.models_maintain_search_frg, container, false);

		RelativeLayout linearLayout = (RelativeLayout) rootView
				.findViewById(R.id.maintainSearch_bar);

		try {

			// A missing or malformed theme only prints the exception and leaves the bar's layout
			// background.
			linearLayout.setBackgroundColor(getTodayColor());
		} catch (JSONException e) {

			e.printStackTrace();
		}

        LinearLayout libLL = (LinearLayout) rootView
                .findViewById(R.id.search_mainTainLib_click);  //領用者

        LinearLayout statusLL = (LinearLayout) rootView
                .findViewById(R.id.search_mainTainStatus_click);  //狀態

		LinearLayout DateLL = (LinearLayout) rootView
				.findViewById(R.id.search_mainTainDate_click);

        // 領用者選項
        final AlleTextView libChooseView = (AlleTextView) rootView
                .findViewById(R.id.search_mainTainLib_choose);

		// 狀態選項
		final AlleTextView statusChooseView = (AlleTextView) rootView
				.findViewById(R.id.search_mainTainStatus_choose);

		dateText = (AlleTextView) rootView
				.findViewById(R.id.search_mainTainDate_choose);

		searchEditText = rootView
				.findViewById(R.id.noEditText);

		Button searchButton = rootView
				.findViewById(R.id.btn_maintainSearch);

		Button cancelButton = rootView
				.findViewById(R.id.btn_maintainCancel);

		// The choice listeners write library and status picks back into this fragment's fields.
		libLL.setOnClickListener(new LibClickListener(this, libChooseView));  //領用者

        statusLL.setOnClickListener(new StatusClickListener(this, statusChooseView));

		DateLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDateDialog.show();

			}
		});

		// 查詢
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Detaching first does not stop this handler, because the transaction is carried
				// out later and the query below still runs.
				MaintainSearchFragment.this.reloadFragment();


                String label = "";

                List<String> qStatus = new ArrayList<>();
                // An empty statusNo means no status filter, which leaves qStatus empty.
                if (statusNo.length() != 0) {
                    label += getString(R.string.maintain_type3) + statusName;
                    qStatus.add(statusNo);
                }

                // A start date without an end date leaves 8 characters, so it is cleared and no
                // date filter is applied.
                if (dateRange.length() != 16) {

                    dateRange = "";
                } else {

                    // Splits the 16 characters into two yyyy/MM/dd halves joined by a tilde.
                    label += getString(R.string.maintain_during) + dateRange.substring(0, 4) + "/" + dateRange.substring(4, 6) + "/" + dateRange.substring(6, 8) + "~" + dateRange.substring(8, 12) + "/" + dateRange.substring(12, 14) + "/" + dateRange.substring(14, 16);
                }

                List<String> qGroup = new ArrayList<>();

                if (!libNo.equals("")) {

                    qGroup.add(libNo);
                    label += getString(R.string.maintain_type5) + libName;
                }

				// A non-empty number in the text box replaces, rather than extends, the label
				// built so far, while the other filters still go into the query.
				if(!searchEditText.getText().toString().equals(""))
				{
					label=getString(R.string.maintain_list_no2)+searchEditText.getText().toString();
				}

				// Empty lists and empty strings are passed as they are, so MaintainStore decides
				// how an absent filter is treated.
				QueryBuilder<MaintainRecord> dQuery = MaintainStore.getInstance(activity)
                            .queryFiltered(qGroup, qStatus, dateRange, searchEditText.getText().toString());

				activity.setListData(dQuery);

				// With no filters, the activity's current label is left unchanged.
				if(!"".equals(label)){
                    activity.whereConfigView.setText(
                            label);
                }
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MaintainSearchFragment.this.reloadFragment();
			}
		});

		return rootView;

	}

	private final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker dpDatePicker, int year, int month,
							  int dayOfMonth) {
			// Ignores the callback unless the picker view is shown.
			if (dpDatePicker.isShown()) {
				startDateDialog.setTitle(R.string.select_sdate);
				AppLog.log("INFO", "year!! = " + year + ", month!! = " + month
						+ ", dayOfMonth!! = " + dayOfMonth);
				// DatePicker months are 0-based, so one is added, and single digits are
				// zero-padded; month index 2 and day 5 give 03 and 05.
				String strMonth = String.valueOf(month + 1);
				String strDate = String.valueOf(dayOfMonth);
				if (month + 1 < 10)
					strMonth = "0" + strMonth;
				if (dayOfMonth < 10)
					strDate = "0" + strDate;
				// Starting a new range overwrites any earlier one, so dateRange holds only the
				// start date at this point.
				dateRange = year + strMonth + strDate;
				endDateDialog.show();


			}
		}
	};

	private final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker dPDatePicker, int year, int month,
							  int dayOfMonth) {
			if (dPDatePicker.isShown()) {



				endDateDialog.setTitle(R.string.select_edate);
				AppLog.log("INFO", "year!! = " + year + ", month!! = " + month
						+ ", dayOfMonth!! = " + dayOfMonth);

				String strMonth = String.valueOf(month + 1);
				String strDate = String.valueOf(dayOfMonth);
				if (month + 1 < 10)
					strMonth = "0" + strMonth;
				if (dayOfMonth < 10)
					strDate = "0" + strDate;
				String dateChoose = year + strMonth + strDate;

				// Assumes the start listener has stored an 8-character start date, as it does
				// before opening this dialog.
				String start_year = dateRange.substring(0, 4);
				String start_month = dateRange.substring(4, 6);
				String start_date = dateRange.substring(6, 8);

				// Appending gives the 16-character form the search button expects.
				dateRange = dateRange + dateChoose;
				// 畫面上的時間
				AppLog.log("INFO", "date_choose = " + dateRange);
				dateText.setText(String.format("%s-%s-%s 至 %d-%s-%s",
						start_year, start_month, start_date,
						year, strMonth, strDate));

				try {
					dateText.setTextColor(getTodayColor());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};



}
