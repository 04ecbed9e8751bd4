package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Every method here takes the token from the caller and passes it straight on; none uses a fixed
 * label.
 */
public class IpointApi extends ApiRequester {
    public IpointApi(ApiCallback callback) {
        super(callback);
    }

    /**
     * Paths follow web-ipoint/service/oauth_data/<table>/<action>, so a new table or action needs
     * only a matching method.
     */
    public void updateRecord(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/record/update",jsonObject,api);
    }

    public void selectAnnounce(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/announce/select",jsonObject,api);
    }
    public void selectExch(String token,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/exch/select",jsonObject,api);
    }
    public void selectIpoint(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/ipoint/select",jsonObject,api);
    }
    public void selectPointmgt(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/pointmgt/select",jsonObject,api);
    }
    public void selectReason(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/reason/select",jsonObject,api);
    }
    public void selectRecord(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/record/select",jsonObject,api);
    }

    public void insertExch(String token,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/exch/insert",jsonObject,api);
    }
    public void insertIpoint(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/ipoint/insert",jsonObject,api);
    }
    public void insertPointmgt(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/pointmgt/insert",jsonObject,api);
    }
    public void insertRecord(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/record/insert",jsonObject,api);
    }

    /**
     * announce has select, update and delete but no insert in this class.
     */
    public void deleteAnnounce(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/announce/delete",jsonObject,api);
    }

    public void updateAnnounce(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/announce/update",jsonObject,api);
    }
    public void updateExch(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/exch/update",jsonObject,api);
    }
    public void updateIpoint(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/ipoint/update",jsonObject,api);
    }
    public void updatePointmgt(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/pointmgt/update",jsonObject,api);
    }
    public void updateReason(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-ipoint/service/oauth_data/reason/update",jsonObject,api);
    }

}
