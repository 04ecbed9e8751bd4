package data;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.LInventory;

/**
 * The books of a library inventory: per row the title, the book number with its place and
 * shelf, and the inventory state (正常 / 送修 / 報廢, or 未盤點 when not yet checked).
 */
public class BookListAdapter extends BaseAdapter {
    private final Context context;
    private final List<LInventory> books = new ArrayList<>();

    public BookListAdapter(Context context, List<LInventory> books) {
        this.context = context;
        if (books != null) this.books.addAll(books);
    }

    public void setBooks(List<LInventory> list) {
        books.clear();
        if (list != null) books.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row = convertView != null ? (RowViews) convertView.getTag() : new RowViews(context);
        LInventory book = books.get(position);
        row.nameText.setText(book.getBkName());
        String place = join(book.getBkPlace(), book.getShelf());
        row.numberText.setText(place.isEmpty() ? book.getNoBook() : String.format("%s  %s", book.getNoBook(), place));
        String status = book.getCheckStatus() == null ? "" : book.getCheckStatus();
        switch (status) {
            case "1":
                row.statusText.setText("正常");
                row.statusText.setTextColor(Color.parseColor("#7cb342"));
                break;
            case "3":
                row.statusText.setText("送修");
                row.statusText.setTextColor(Color.parseColor("#f59e0b"));
                break;
            case "4":
                row.statusText.setText("報廢");
                row.statusText.setTextColor(Color.parseColor("#ef5350"));
                break;
            default:
                row.statusText.setText("未盤點");
                row.statusText.setTextColor(Color.parseColor("#b4b4b4"));
                break;
        }
        return row.root;
    }

    private static String join(String a, String b) {
        String first = a == null ? "" : a.trim();
        String second = b == null ? "" : b.trim();
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + " / " + second;
    }

    private static class RowViews {
        final LinearLayout root;
        final TextView nameText;
        final TextView numberText;
        final TextView statusText;

        RowViews(Context context) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setPadding(padding, padding, padding, padding);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            nameText = new TextView(context);
            nameText.setTextColor(Color.BLACK);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            numberText = new TextView(context);
            numberText.setTextColor(Color.GRAY);
            texts.addView(nameText);
            texts.addView(numberText);
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            statusText = new TextView(context);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            root.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.setTag(this);
        }
    }
}
