/*
 * Opens the lesson card's more-menu, a titled single-choice dialog with edit, copy and delete
 * items and a cancel button. It keeps the context, the lesson JSON and the uuid, which
 * LessonMoreDialogListener reads when an item is picked.
 */
package app.weldalor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;

class LessonMoreClickListener implements View.OnClickListener {
  final Context context;
  final JSONObject object;
  final String uuid;

  LessonMoreClickListener(Context context, JSONObject object, String uuid) {
    this.context = context;
    this.object = object;
    this.uuid = uuid;
  }

  @Override
  public void onClick(View view) {
    String[] items = {"編輯課程", "複製課程", "刪除課程"};
    new AlertDialog.Builder(context)
            .setTitle("更多")
            .setSingleChoiceItems(items, -1, new LessonMoreDialogListener(this))
            .setNeutralButton("取消", null)
            .show();
  }
}
