/*
 * Runs the action chosen in a meal row's menu. The match is on the option label, not its index, so
 * both option arrays from MealItemClickListener work. Photo options set the activity's photoType,
 * plus either photoFile or mimeType, and then start the camera or the file picker. That result
 * returns to onActivityResult and is uploaded. "編輯" opens the edit form, the push option asks for
 * confirmation first, and the delete option opens a photo list dialog stored as the activity's
 * editDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import app.util.DateTools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class MealOptionListener implements DialogInterface.OnClickListener {
	final MealItemClickListener listener;
	final String[] options;
	MealOptionListener(MealItemClickListener listener, String[] options){
		this.listener = listener;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The menu closes first, whatever the choice.
		dialog.dismiss();
		switch (options[which]) {
			case "編輯":
				listener.activity.openEditDialog(listener.item);
				break;
			case "發送推播":

				// Push needs progType "4", a stricter rule than the "3" or "4" that opened the
				// menu.
				if (!listener.activity.getProgType().equals("4") ) {
					Toast.makeText(listener.adapter.getContext(),
							"本功能開放對象：午餐管理之管理權，謝謝",
							Toast.LENGTH_SHORT).show();
					break;
				}
				new AlertDialog.Builder(listener.adapter.getContext())
						.setTitle(R.string.notice)
						.setMessage("確定發送推播?")
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new PushConfirmListener(this))
						.setNeutralButton("取消", null)
						.show();
				break;
			case "刪除照片":
				View view = listener.adapter.getInflater().inflate(R.layout.models_lunchmgt_photo_show, null);
				ListView picView = view.findViewById(R.id.photo_listview);
				LunchmgtNewActivity.PhotoAdapter photoAdapter = listener.activity.
						new PhotoAdapter(listener.adapter.getContext());
				picView.setAdapter(photoAdapter);
				// The list view is detached from its inflated parent, since a view that already
				// has a parent cannot become the dialog's content.
				if (picView.getParent() != null) {
					((ViewGroup) picView.getParent()).removeView(picView);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(listener.adapter.getContext());
				builder.setView(picView);
				builder.setTitle(String.format("%s %s%s",
						listener.activity.getMenuData().optString("clpfname"),
						DateTools.toDisplayDate(listener.activity.getMenuData().optString("c_lvdate")),
						listener.adapter.getContext().getString(R.string.lunchmgt_lunch_pic))
				);
				builder.setPositiveButton(R.string.lunchmgt_confirm, new PhotoDialogConfirmListener(this));
				builder.setOnDismissListener(new PhotoDialogDismissListener(this));
				// Stored on the activity so that DeleteConfirmListener can close the dialog once
				// its last photo is gone.
				listener.activity.setEditDialog(builder.create());
				listener.activity.getEditDialog().show();
				break;

			case "早點拍攝照片":
				listener.activity.setPhotoType("photo_bf");
				// Keeps the camera's target file, which onActivityResult later reorients and
				// uploads.
				listener.activity.setPhotoFile(listener.activity.getImagePicker().captureImage());
				break;
			case "早點選擇圖片":

				listener.activity.setPhotoType("photo_bf");
				// Picking limits the choice to images and leaves photoFile unchanged.
				listener.activity.setMimeType("image/*");
				listener.activity.getFileHelper().pickFile(listener.activity.getMimeType());
				break;
			case "午餐拍攝照片":
			case "拍攝照片":
				listener.activity.setPhotoType("photo");
				listener.activity.setPhotoFile(listener.activity.getImagePicker().captureImage());
				break;
			case "午餐選擇圖片":
			case "選擇圖片":
				listener.activity.setPhotoType("photo");
				listener.activity.setMimeType("image/*");
				listener.activity.getFileHelper().pickFile(listener.activity.getMimeType());
				break;
			case "午點拍攝照片":
				listener.activity.setPhotoType("photo_af");
				listener.activity.setPhotoFile(listener.activity.getImagePicker().captureImage());
				break;
			case "午點選擇圖片":
				listener.activity.setPhotoType("photo_af");
				listener.activity.setMimeType("image/*");
				listener.activity.getFileHelper().pickFile(listener.activity.getMimeType());
				break;
			default:
				break;
		}
	}
}
