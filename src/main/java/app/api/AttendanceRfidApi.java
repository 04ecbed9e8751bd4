package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;

import org.json.JSONObject;

/**
 * Each method posts to one fixed path with the bearer token; the first argument is a fixed
 * function name, so callbacks can tell which request answered.
 */
public class AttendanceRfidApi extends ApiRequester {
    public AttendanceRfidApi(ApiCallback callback) {
        super(callback);
    }

    public void fetchAppStdContact(String tag, JSONObject params, String token) {
        postJsonWithToken("getappstdcontact", tag,
                "oauth_data/service/web-appmgt/appstdcontact/select", params, token);
    }

    /**
     * The app variant and the plain update at 39 reach different paths; use the one whose server
     * expects this payload.
     */
    public void updateRfidAbsentComplementForApp(String tag, JSONObject params, String token) {
        postJsonWithToken("rfid_absent_complement_for_app", tag,
                "web-absent_rfid/service/oauth_data/rfid_absent_complement_for_app/update", params, token);
    }

    public void fetchRfidAttend(String tag, JSONObject params, String token) {
        postJsonWithToken("rfid_attend", tag,
                "web-absent_rfid/service/oauth_data/rfid_attend/select", params, token);
    }

    public void fetchRfidAttendGroup(String tag, JSONObject params, String token) {
        postJsonWithToken("rfid_attend_group", tag,
                "web-absent_rfid/service/oauth_data/rfid_attend_group/select", params, token);
    }

    public void fetchRfidAttendStudent(String tag, JSONObject params, String token) {
        postJsonWithToken("rfid_attend_student", tag,
                "web-absent_rfid/service/oauth_data/rfid_attend_student/select", params, token);
    }

    /**
     * Function names here begin with "updateRfid_", unlike the fetch names; callbacks must match
     * these exact strings.
     */
    public void updateRfidAbsentComplement(String tag, JSONObject params, String token) {
        postJsonWithToken("updateRfid_absent_complement", tag,
                "web-absent_rfid/service/oauth_data/rfid_absent_complement/update", params, token);
    }

    public void updateRfidAbsentMissing(String tag, JSONObject params, String token) {
        postJsonWithToken("updateRfid_absent_missing", tag,
                "web-absent_rfid/service/oauth_data/rfid_absent_missing/update", params, token);
    }
}
