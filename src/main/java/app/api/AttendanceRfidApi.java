/*
 * Wraps the RFID attendance endpoints under web-absent_rfid, plus one student-contact read under
 * web-appmgt. Each is a token-bearing JSON post with a fixed request name. Reads use the
 * rfid_attend, rfid_attend_group and rfid_attend_student select paths, and updates go to the
 * absent complement and absent missing paths.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

public class AttendanceRfidApi extends ApiRequester {
    public AttendanceRfidApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchAppStdContact(String baseUrl, JSONObject params, String accessToken) {
        // This is the only path here outside web-absent_rfid, and it puts oauth_data/service
        // before the module name rather than after it.
        postJsonWithToken("getappstdcontact", baseUrl,
                "oauth_data/service/web-appmgt/appstdcontact/select", params, accessToken);
    }

    /**
     * The app variant and the plain updateRfidAbsentComplement reach different paths; use the one whose server
     * expects this payload.
     */
    public void updateRfidAbsentComplementForApp(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("rfid_absent_complement_for_app", baseUrl,
                "web-absent_rfid/service/oauth_data/rfid_absent_complement_for_app/update", params, accessToken);
    }

    public void fetchRfidAttend(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("rfid_attend", baseUrl,
                "web-absent_rfid/service/oauth_data/rfid_attend/select", params, accessToken);
    }

    public void fetchRfidAttendGroup(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("rfid_attend_group", baseUrl,
                "web-absent_rfid/service/oauth_data/rfid_attend_group/select", params, accessToken);
    }

    public void fetchRfidAttendStudent(String baseUrl, JSONObject params, String accessToken) {
        postJsonWithToken("rfid_attend_student", baseUrl,
                "web-absent_rfid/service/oauth_data/rfid_attend_student/select", params, accessToken);
    }

    public void updateRfidAbsentComplement(String baseUrl, JSONObject params, String accessToken) {
        // Plain counterpart of updateRfidAbsentComplementForApp, sent under the name
        // updateRfid_absent_complement.
        postJsonWithToken("updateRfid_absent_complement", baseUrl,
                "web-absent_rfid/service/oauth_data/rfid_absent_complement/update", params, accessToken);
    }

    public void updateRfidAbsentMissing(String baseUrl, JSONObject params, String accessToken) {
        // This is the only call on rfid_absent_missing.
        postJsonWithToken("updateRfid_absent_missing", baseUrl,
                "web-absent_rfid/service/oauth_data/rfid_absent_missing/update", params, accessToken);
    }
}
