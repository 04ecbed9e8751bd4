/*
 * Gives one wrapper for each point-service table and operation, each posting the caller's JSON
 * body and access token to a fixed web-ipoint path through the inherited postJsonWithToken. The
 * tables are record, announce, exch, ipoint, pointmgt and reason, each with some mix of select,
 * insert, update and delete. Not every table has every operation: reason has no insert, and only
 * announce has a delete. The class holds no state of its own, so its calls need no set order.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONObject;

/**
 * Every method here takes the api name from the caller and passes it straight on; none uses a fixed

 * label.
 */
public class IpointApi extends ApiRequester {
    public IpointApi(ApiCallback callback) {
        // The callback is handed to ApiRequester unchanged; this class adds no fields.
        super(callback);
    }

    /**
     * Every method here takes its arguments in the order api name, base URL, body, token.
     * postJsonWithToken itself places the fixed path between the base URL and the body.
     */
    public void updateRecord(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/record/update",jsonObject,accessToken);
    }

    public void selectAnnounce(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/announce/select",jsonObject,accessToken);
    }
    public void selectExch(String apiName,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/exch/select",jsonObject,accessToken);
    }
    public void selectIpoint(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/ipoint/select",jsonObject,accessToken);
    }
    public void selectPointmgt(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/pointmgt/select",jsonObject,accessToken);
    }
    public void selectReason(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/reason/select",jsonObject,accessToken);
    }
    public void selectRecord(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/record/select",jsonObject,accessToken);
    }

    /**
     * The exch table has select, insert and update wrappers, and only the last path segment
     * differs between them.
     */
    public void insertExch(String apiName,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/exch/insert",jsonObject,accessToken);
    }
    public void insertIpoint(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/ipoint/insert",jsonObject,accessToken);
    }
    public void insertPointmgt(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/pointmgt/insert",jsonObject,accessToken);
    }
    public void insertRecord(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/record/insert",jsonObject,accessToken);
    }

    /**
     * announce is the only table here with a delete path. Like every other call in this class, it
     * goes through postJsonWithToken with the JSON body.
     */
    public void deleteAnnounce(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/announce/delete",jsonObject,accessToken);
    }

    public void updateAnnounce(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/announce/update",jsonObject,accessToken);
    }
    public void updateExch(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/exch/update",jsonObject,accessToken);
    }
    public void updateIpoint(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/ipoint/update",jsonObject,accessToken);
    }
    public void updatePointmgt(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/pointmgt/update",jsonObject,accessToken);
    }
    /**
     * reason can be read and updated through this class but has no insert wrapper.
     */
    public void updateReason(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-ipoint/service/oauth_data/reason/update",jsonObject,accessToken);
    }

}
