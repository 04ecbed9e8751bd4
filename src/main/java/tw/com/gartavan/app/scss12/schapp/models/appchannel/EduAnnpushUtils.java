package tw.com.gartavan.app.scss12.schapp.models.appchannel;

import app.core.AppLog;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.AppPushConfig;

/**
 * Holds the announcement-push permission flags in static state. configure must run before
 * isAllowed or isCurrentSchool, or account is still null.
 */
public class EduAnnpushUtils {

    static boolean isEdu;
    static boolean isAuth3;
    static boolean isAuth4;

    static AccountData account;

    public static void configure() {
        AppLog.log("EduAnnpushUtils", "configure()");
        AppPushConfig moduleAuthData = ModuleAuthStore.getInstance().findByModule("app-annpush");

        // Without a module record, the flags keep their previous values; on first use, all three
        // are false.
        if ( null != moduleAuthData ) {
            String auth = moduleAuthData.getAuth();
            EduAnnpushUtils.account = AccountRepository.getInstance().getAccount();
            // A school number ending in "9999" marks the account as an education account, which
            // passes the school check for any school.
            EduAnnpushUtils.isEdu = EduAnnpushUtils.account.getSchno().endsWith("9999");
            EduAnnpushUtils.isAuth3 = "3".equals(auth);
            EduAnnpushUtils.isAuth4 = "4".equals(auth);

            AppLog.log("EduAnnpushUtils", "isEdu=" + EduAnnpushUtils.isEdu);
            AppLog.log("EduAnnpushUtils", "isAuth3=" + EduAnnpushUtils.isAuth3);
            AppLog.log("EduAnnpushUtils", "isAuth4=" + EduAnnpushUtils.isAuth4);
        }
    }

    // Needs auth level 3 or 4, and either an education account or the account's own school
    public static boolean isAllowed(String schno) {
        return (EduAnnpushUtils.isAuth4 || EduAnnpushUtils.isAuth3) && (EduAnnpushUtils.isEdu || EduAnnpushUtils.isCurrentSchool(schno));
    }

    public static boolean isCurrentSchool(String schno) {
        // An exact string match against the current account's school number; a null schno never
        // matches.
        return EduAnnpushUtils.account.getSchno().equals(schno);
    }

}
