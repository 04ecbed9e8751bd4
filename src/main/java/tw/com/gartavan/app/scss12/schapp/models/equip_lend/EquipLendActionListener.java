/*
 * Callback through which rows pass a tapped record and an action name to their host.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import org.json.JSONObject;

public interface EquipLendActionListener {

    void onAction(JSONObject jsonObject, String action);
}
