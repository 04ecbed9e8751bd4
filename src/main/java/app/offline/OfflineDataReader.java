package app.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.InventoryOrderStore;
import app.data.InventoryStore;
import app.model.LInventory;
import app.model.LInventoryOrder;

/**
 * The library stock-taking results made offline: the books checked on this device (they carry an
 * inventory time) that have not been sent to the server yet, and the normalising of scanned book
 * codes.
 */
public class OfflineDataReader {

    private final Context context;

    public OfflineDataReader(Context context) {
        this.context = context;
    }

    /** Every book checked offline, in the order lists' order, as the sync upload sends them. */
    public static JSONArray read(Context context) {
        JSONArray data = new JSONArray();
        for (LInventoryOrder order : InventoryOrderStore.getInstance(context).loadAll()) {
            for (LInventory book : InventoryStore.getInstance(context).getByCheckNo(order.getCheckno())) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("id", book.getInvId());
                    item.put("chk_no", book.getCheckNo());
                    item.put("no_book", book.getNoBook());
                    item.put("chk_status", book.getCheckStatus());
                    item.put("check_type", book.getCheckType());
                    item.put("inv_time", book.getInvTime());
                    item.put("shelf", book.getShelf());
                    item.put("BOXid", book.getBoxid());
                    data.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /** How many books of this stock-taking order were checked offline and not yet sent. */
    public static long getUnsyncedCount(Context context, String checkNo) {
        return InventoryStore.getInstance(context).countByInvTime(checkNo);
    }

    /**
     * A scanned book code as the stock list stores it: trimmed, cut to its last {@code length}
     * characters, and a shorter number padded with leading zeros.
     */
    public String normalizeCode(String code, int length) {
        if (code == null)
            return "";
        String trimmed = code.trim();
        if (trimmed.length() > length)
            return trimmed.substring(trimmed.length() - length);
        if (trimmed.matches("\\d+")) {
            StringBuilder padded = new StringBuilder(trimmed);
            while (padded.length() < length)
                padded.insert(0, '0');
            return padded.toString();
        }
        return trimmed;
    }
}
