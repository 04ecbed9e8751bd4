/*
 * Handles the delete button on one photo row. Users with progType "3" or "4" see a confirmation
 * prompt whose confirm button runs DeleteConfirmListener with this uuid and position. Anyone else
 * gets a notice toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class PhotoDeleteClickListener implements View.OnClickListener {
	final LunchmgtNewActivity activity;
	final LunchmgtNewActivity.PhotoAdapter adapter;
	final String uuid;
	/**
	 * Row index in the PhotoAdapter when the row was bound; DeleteConfirmListener passes it to
	 * removeItem.
	 */
	final int position;
	PhotoDeleteClickListener(LunchmgtNewActivity activity, LunchmgtNewActivity.PhotoAdapter adapter, String uuid, int position){
		this.activity = activity;
		this.adapter = adapter;
		this.uuid = uuid;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		if (activity.getProgType().equals("3") || activity.getProgType().equals("4")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(adapter.getContext());
			builder.setMessage(R.string.lunchmgr_delete_check);
			builder.setNeutralButton("取消", null);
			builder.setPositiveButton(R.string.confirm, new DeleteConfirmListener(this))
					.show();
		} else {
			// 非管理權、編輯權
			Toast.makeText(adapter.getContext(),
					"本功能開放對象：午餐管理之管理權、編輯權，謝謝",
					Toast.LENGTH_SHORT).show();
		}
	}
}
