/*
 * Acts on a choice from the lesson more-menu, reading the context, record and uuid from the
 * LessonMoreClickListener that created it. Edit and copy both open CommLsnAddActivity with the
 * record as JSON text and differ only in the type extra. Delete posts through
 * WeldaLorCards.removeLesson.
 */
package app.weldalor.ui;

import android.content.DialogInterface;
import android.content.Intent;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommLsnAddActivity;

class LessonMoreDialogListener implements DialogInterface.OnClickListener {
  final LessonMoreClickListener listener;

  LessonMoreDialogListener(LessonMoreClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // Dismissed first, so the menu is closed before the next activity or the progress dialog
    // appears.
    dialogInterface.dismiss();
    switch (which) {
      case 0: { //編輯
        Intent intent = new Intent(listener.context, CommLsnAddActivity.class);
        intent.putExtra("obj", listener.object.toString());
        intent.putExtra("type", "edit");
        listener.context.startActivity(intent);
        break;
      }
      case 1: { //複製
        Intent intent = new Intent(listener.context, CommLsnAddActivity.class);
        intent.putExtra("obj", listener.object.toString());
        intent.putExtra("type", "copy");
        listener.context.startActivity(intent);
        break;
      }
      case 2: { //刪除
        WeldaLorCards.removeLesson(listener.context, listener.uuid);
        break;
      }
    }
  }
}
