/*
 * Opens the action menu for one meal row, after a rapid-click check and a permission check. Only
 * progType "3" or "4" gets the menu; anyone else gets a notice toast. The row is stored as the
 * activity's menuData before the menu appears, so the chosen action, upload or delete works on
 * this row.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import app.core.SchoolApp;

class MealItemClickListener implements View.OnClickListener {
	final LunchmgtNewActivity activity;
	final LunchmgtNewActivity.MealAdapter adapter;
	final JSONObject item;
	MealItemClickListener(LunchmgtNewActivity activity, LunchmgtNewActivity.MealAdapter adapter, JSONObject item){
		this.activity = activity;
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		String[] options = null;
		// 過濾快速點擊
		if (SchoolApp.getInstance().isRapidClick()) return;

		// The push option is added only for one specific package name or one specific school
		// number. The other options are the same in both arrays.
		if (adapter.getContext().getPackageName().equals("tw.com.ischool.ntpc")
		 	|| activity.getAccountData().getSchno().equals("319998")
			){
			options = new String[]{"編輯",
					"午餐拍攝照片",
					"午餐選擇圖片",
					"早點拍攝照片",
					"早點選擇圖片",
					"午點拍攝照片",
					"午點選擇圖片",
					"刪除照片",
					"發送推播"};
		} else {
			options = new String[]{"編輯",
					"午餐拍攝照片",
					"午餐選擇圖片",
					"早點拍攝照片",
					"早點選擇圖片",
					"午點拍攝照片",
					"午點選擇圖片",
					"刪除照片"};
		}

		//權限
		if (activity.getProgType().equals("3") || activity.getProgType().equals("4")) {
			// Must run before the menu opens: uploads, photo deletes and the photo dialog all read
			// menuData.
			activity.setMenuData(item);

			new AlertDialog.Builder(activity)
					.setTitle("請選擇功能")
					.setSingleChoiceItems(options, -1, new MealOptionListener(this, options))
					.setNeutralButton("取消", null)
					.show();
		} else {
			Toast.makeText(adapter.getContext(), "本功能開放對象：午餐管理之管理權、編輯權，謝謝", Toast.LENGTH_SHORT).show();
		}
	}
}
