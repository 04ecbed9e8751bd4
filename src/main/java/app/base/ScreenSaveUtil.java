/*
 * Static helpers keep the screen-saver settings in the default SharedPreferences under the keys
 * is_screen_save, screen_save_noti, screen_save_pwd and screen_save_time, plus two in-memory
 * flags. shouldShowScreenSaver combines the stored switch, a non-empty password, the suppression
 * flag and AppLog's instrument mode. recordScreenSaveStartTime writes only when that check holds,
 * and clearScreenSaveSettings runs the same check before removing keys.
 */
package app.base;

import app.util.DateTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.AppLog;

public class ScreenSaveUtil {

    /**
     * This flag is public and mutable so other code can block the screen saver at runtime, and
     * shouldShowScreenSaver returns false while it is true.
     */
    public static boolean screenSaveSuppressed = false;

    /**
     * The flag is static and not persisted, so it starts false in each new process regardless of
     * the stored settings.
     */
    private static boolean screenSaveActive = false;

    /**
     * 儀器模式下不啟動螢幕保護
     * @return 啟動螢幕保護
     */
    public static boolean shouldShowScreenSaver(Context context) {
        boolean isEnabled = isScreenSaveEnabled(context);
        // With a default of "", an unset password counts as empty, so turning on the switch alone
        // never activates the screen saver.
        boolean noEmptyPassword =  !getScreenSavePassword(context).isEmpty();

        return isEnabled && noEmptyPassword && !screenSaveSuppressed && !AppLog.isInstrumentMode();
    }

    /**
     * 螢幕保護是否啟用
     */
    public static Boolean isScreenSaveEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_screen_save",false);
    }

    /**
     * 取得勿擾模式的螢幕保護設定
     */
    public static boolean isScreenSaveNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("screen_save_noti",false);
    }

    /**
     * 取得螢幕保護密碼
     * @return 密碼字串
     */
    public static String getScreenSavePassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("screen_save_pwd","");
    }


    /**
     * 取得螢幕保護啟動時間
     */
    public static String getScreenSaveStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("screen_save_time","");
    }

    /**
     * 檢查輸入的螢幕保護密碼是否正確
     */
    public static boolean checkScreenSavePassword(Context context, String password) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        String real = data.getString("screen_save_pwd", "");
        AppLog.debug("ScreenSaveUtil", (real.equals(password))? "密碼正確":"密碼不正確");
        // The comparison is exact and case-sensitive. A null input returns false, and an empty
        // input matches only when no password is stored.
        return real.equals(password);
    }

    /**
     * 取得螢幕保護啟動狀態
     */
    public static boolean getScreenSaveActive() {
        return screenSaveActive;
    }

    /**
     * The check must run before the removals below, because once is_screen_save and
     * screen_save_pwd are gone, shouldShowScreenSaver returns false and the notification setting
     * would stay unchanged. screen_save_noti itself is never removed.
     */
    public static void clearScreenSaveSettings(Context context) {
        // 如果已啟動中，需要還原勿擾設定
        if (ScreenSaveUtil.shouldShowScreenSaver(context)) {
            ScreenSaveUtil.setScreenSaveNotificationEnabled(context, true);
        }

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove("screen_save_time").apply();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove("is_screen_save").apply();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove("screen_save_pwd").apply();
    }

    public static void setScreenSaveEnabled(Context context, boolean isOn) {
        PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putBoolean("is_screen_save",isOn).apply();
    }

    public static void setScreenSaveNotificationEnabled(Context context, boolean isOn) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("screen_save_noti",isOn).apply();
    }

    public static void setScreenSavePassword(Context context, String password) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("screen_save_pwd",password).apply();
        AppLog.debug("ScreenSaveUtil", "設定螢幕保護密碼");
    }


    /**
     * 記錄螢幕保護啟動時間
     */
    public static void recordScreenSaveStartTime(Context context) {
        if (ScreenSaveUtil.shouldShowScreenSaver(context)) {
            // The stored value is what DateTools.addMinutesWithSeconds returns for the current
            // timestamp and 10, not the raw touch time. Nothing is written when
            // shouldShowScreenSaver is false, so the previous value stays.
            String nowTime = DateTools.addMinutesWithSeconds(DateTools.currentTimestamp(14), 10);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putString("screen_save_time", nowTime).apply();
            AppLog.debug("ScreenSaveUtil", "設定螢幕保護啟動時間 = " + nowTime);
        }
    }


    /**
     * 設定螢幕保護啟動狀態
     */
    public static void setScreenSaveActive(boolean active) {
        screenSaveActive = active;
    }
}
