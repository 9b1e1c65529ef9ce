/*
 * Keeps per-user tracking values both in memory and in the activity's private SharedPreferences.
 * Instantiate loads them all once, and each setter writes its value back at once. The values are
 * static fields behind a single instance that Instantiate creates; getInstance returns null until
 * then.
 */
package com.zenbevia.applaunchtrackerunityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserData {
    private static UserData mInstance;

    private static final String ANDROID_ID_KEY = "ANDROID_ID_KEY";
    private static final String ACCOUNT_ID_KEY = "ACCOUNT_ID_KEY";
    private static final String INSTALL_TIME_KEY = "INSTALL_TIME_KEY";
    private static final String NUMBER_OF_LAUNCH_KEY = "NUMBER_OF_LAUNCH_KEY";
    private static final String LEVEL_KEY = "LEVEL_KEY";
    private static final String INSTALL_VERSION_KEY = "INSTALL_VERSION_KEY";
    private static final String COUNTRY_KEY = "COUNTRY_KEY";

    private static String mAndroidID;
    private static String mAccountID;
    private static long mInstallTime;
    private static int mNumberOfLaunch;
    private static int mLevel;
    private static String mInstallVersion;
    private static String mCountry;

    // Persists the user data between launches
    private static SharedPreferences mSharedPref;

    /**
     * Each call builds a new instance and rereads every value from storage.
     */
    public static void Instantiate(Activity activity)
    {
        mInstance = new UserData(activity);
    }

    public static UserData getInstance()
    {
        return mInstance;
    }

    private UserData(Activity activity){
        // getPreferences gives preferences private to this activity, so a different activity would
        // see separate values.
        mSharedPref =  activity.getPreferences(Context.MODE_PRIVATE);

        mAndroidID = mSharedPref.getString(ANDROID_ID_KEY, null);
        mAccountID = mSharedPref.getString(ACCOUNT_ID_KEY, null);
        // Defaults: an install time of 0 means not yet recorded, which AppLaunchTracker treats as
        // a new user; launch count and level start at 1, and the strings at null.
        mInstallTime = mSharedPref.getLong(INSTALL_TIME_KEY, 0);
        mNumberOfLaunch = mSharedPref.getInt(NUMBER_OF_LAUNCH_KEY, 1);
        mLevel = mSharedPref.getInt(LEVEL_KEY, 1);
        mInstallVersion = mSharedPref.getString(INSTALL_VERSION_KEY, null);
        mCountry = mSharedPref.getString(COUNTRY_KEY, null);
    }

    public void setAndroidID(String androidID)
    {
        mAndroidID = androidID;
        // Each setter updates the field and commits synchronously, so the value is on disk when
        // the setter returns.
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ANDROID_ID_KEY, mAndroidID);
        editor.commit();
    }

    public String getAndroidID(){
        return mAndroidID;
    }

    public void setAccountID(String accountID)
    {
        mAccountID = accountID;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(ACCOUNT_ID_KEY, mAccountID);
        editor.commit();
    }

    public String getAccountID(){
        return mAccountID;
    }

    /**
     * Given the launch time on a first run; a value of 0 leaves the user still looking new on the
     * next launch.
     */
    public void setInstallTime(long time)
    {
        mInstallTime = time;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(INSTALL_TIME_KEY, mInstallTime);
        editor.commit();
    }

    public long getInstallTime(){ return mInstallTime; }

    /**
     * AppLaunchTracker.notifyDoneLoading raises the count by reading it and storing it plus one.
     */
    public void setNumberOfLaunch(int numberOfLaunch)
    {
        mNumberOfLaunch = numberOfLaunch;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(NUMBER_OF_LAUNCH_KEY, mNumberOfLaunch);
        editor.commit();
    }

    public int getNumberOfLaunch(){ return mNumberOfLaunch; }

    public void setLevel(int level)
    {
        mLevel = level;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(LEVEL_KEY, mLevel);
        editor.commit();
    }

    public int getLevel(){ return mLevel; }

    public void setInstallVersion(String installVersion)
    {
        mInstallVersion = installVersion;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(INSTALL_VERSION_KEY, mInstallVersion);
        editor.commit();
    }

    public String getInstallVersion()
    {
        return mInstallVersion;
    }

    public void setCountry(String country)
    {
        mCountry = country;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(COUNTRY_KEY, mCountry);
        editor.commit();
    }

    public String getCountry()
    {
        return mCountry;
    }
}
