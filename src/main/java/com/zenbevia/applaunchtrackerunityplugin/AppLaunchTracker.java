/*
 * Measures how long a Unity game takes to load on Android, leaving out time spent paused, and
 * reports loading start, pauses, destroy and end as text through AsyncSlack and as Firebase
 * Analytics events. The activity calls AppLaunchGetTime and then instantiate on create, and
 * forwards its pause, resume and destroy to the notify methods. The game calls notifyDoneLoading
 * when loading ends, after which those forwarded calls do nothing. State lives in static fields,
 * with UserData holding the values kept between launches.
 */
package com.zenbevia.applaunchtrackerunityplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AppLaunchTracker {

  /**
   * Created eagerly; every field is static, so the instance only carries the instance methods.
   */
  private static final AppLaunchTracker mInstance = new AppLaunchTracker();

  // Keep track of when the app was launched (uses the System clock)
  private static long mAppLaunchTime = 0;

  private static final int DAY_IN_SECONDS = 86400;

  // We don't want to count the inactive pause in the estimated load for the game
  private static long mAppPauseTime = 0;
  /**
   * Total paused milliseconds since the last AppLaunchGetTime, subtracted from the elapsed load
   * time.
   */
  private static double mPauseDuration = 0;

  // App Version for tracking purposes
  private static final String BUILD_VERSION = "387";

  private static FirebaseAnalytics mFirebaseAnalytics;

  private static String mAndroidID;
  /**
   * A new random value on each instantiate call, so each activity creation gets its own session ID
   * in every report.
   */
  private static String mUniqueSessionID;

  /**
   * Set by notifyDoneLoading; once true, notifyPause, notifyResume and notifyDestroy return at
   * once until AppLaunchGetTime clears it.
   */
  private static boolean mLoadingFinished = false;

  /**
   * UserData must be set up first because the Android ID, the install time and both send methods
   * read it. AppLaunchGetTime must already have run, because on a first launch mAppLaunchTime is
   * stored as the install time.
   */
  public static void instantiate(Activity activity, ContentResolver resolver)
  {
    Log.i("AppLaunchTracker","AppLaunchTracker.instantiate()");

    UserData.Instantiate(activity);
    mAndroidID = UserData.getInstance().getAndroidID();
    // The Android ID is read from system settings only when no earlier launch stored one, and it
    // is then persisted.
    if (mAndroidID == null && resolver != null)
    {
      mAndroidID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
      UserData.getInstance().setAndroidID(mAndroidID);
    }

    mUniqueSessionID = UUID.randomUUID().toString();

    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

    // An install time of zero marks a new user; both branches log the same Firebase event, and
    // only the message text differs.
    if(UserData.getInstance().getInstallTime() == 0) {
      // Update Install Time
      UserData.getInstance().setInstallTime(mAppLaunchTime);
      getInstance().sendSlackMessage("=> New User ? Start");
      getInstance().sendFirebaseEvent("start_loading_game");
    } else {
      getInstance().sendSlackMessage("Start");
      getInstance().sendFirebaseEvent("start_loading_game");
    }

  }

  public static AppLaunchTracker getInstance()
  {
    return mInstance;
  }

  public static void AppLaunchGetTime()
  {
    mAppLaunchTime = System.currentTimeMillis();
    mPauseDuration = 0;
    mAppPauseTime = 0;
    mLoadingFinished = false;
  }

  private AppLaunchTracker()
  {
    Log.i("AppLaunchTracker", "LaunchAppTracked instantiated");
  }

  public double getElapsedTimeActiveSinceAppWasLaunched()
  {
    Log.i("AppLaunchTracker", "getElapsedTimeActiveSinceAppWasLaunched()" + " mPauseDuration:" + mPauseDuration);
    // Subtracts paused time from wall-clock time since launch: launch at 10,000 ms, now 25,000 ms
    // and 3,000 ms paused gives 12.0 seconds.
    return  (System.currentTimeMillis() - mAppLaunchTime - mPauseDuration) / 1000.0f;
  }

  public double getElapsedTimeSinceInstall()
  {
    return  (System.currentTimeMillis() - UserData.getInstance().getInstallTime()) / 1000.0f;
  }


  public String getElapsedTimeActiveSinceAppWasLaunchedString()
  {
    return String.format("%.1f", getElapsedTimeActiveSinceAppWasLaunched());
  }

  public void notifyPause()
  {
    if(mLoadingFinished) return;

    mAppPauseTime = System.currentTimeMillis();
    sendSlackMessage("Pause");
    getInstance().sendFirebaseEvent("pause_loading_game");
  }

  public void notifyResume()
  {
    if(mLoadingFinished) return;

    // Zero means no pause since AppLaunchGetTime, as on the first resume after create, so nothing
    // is added. Paused at 20,000 ms and resumed at 23,000 ms adds 3,000 ms.
    if(mAppPauseTime > 0)
    {
      mPauseDuration += System.currentTimeMillis() - mAppPauseTime;
    }
  }

  public void notifyDestroy()
  {
    if(mLoadingFinished) return;

    sendSlackMessage("Destroy");
  }

  /**
   * The flag is set first, so later pauses no longer change the paused total. The Android ID is
   * fetched again through UnityPlayer.currentActivity in case instantiate had no resolver. The End
   * message is sent before the launch count goes up: with the stored default of 1, a first launch
   * reports 1 and then stores 2.
   */
  public void notifyDoneLoading() {
    mLoadingFinished = true;
    if (mAndroidID == null)
    {
      mAndroidID = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
      UserData.getInstance().setAndroidID(mAndroidID);
    }
    sendSlackMessage("End");
    getInstance().sendFirebaseEvent("end_loading_game");

    // Increase number of launch
    UserData.getInstance().setNumberOfLaunch(UserData.getInstance().getNumberOfLaunch() + 1);
  }

  public void setAccountID(String accountID)
  {
    UserData.getInstance().setAccountID(accountID);
  }

  public void setInstallVersion(String installVersion)
  {
    UserData.getInstance().setInstallVersion(installVersion);
  }

  public void setLevel(int level)
  {
    UserData.getInstance().setLevel(level);
  }

  public void setCountry(String country)
  {
    UserData.getInstance().setCountry(country);
  }

  private void sendSlackMessage(String message)
  {

    // Calculate Number of days since install
    Date installDate = new Date(UserData.getInstance().getInstallTime());
    Calendar cal = Calendar.getInstance();
    cal.setTime(installDate);
    // Moves the install time back to local midnight of the install day, so retention counts
    // calendar days. Installed at 23:00 and now 01:00 the next day gives 25 hours, or 90,000 s,
    // which divides to D1.
    cal.set(cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    double secondsSinceInstallDay = (System.currentTimeMillis() - cal.getTimeInMillis()) / 1000.0f;

    int day = (int)(secondsSinceInstallDay / DAY_IN_SECONDS);

    String loadingDuration = getInstance().getElapsedTimeActiveSinceAppWasLaunchedString();
    String country = UserData.getInstance().getCountry();
    int level = UserData.getInstance().getLevel();
    String androidID = mAndroidID;
    String accountID = UserData.getInstance().getAccountID();
    String uniqueSessionID = mUniqueSessionID;
    String installVersion = UserData.getInstance().getInstallVersion();
    int nbLaunch = UserData.getInstance().getNumberOfLaunch();
    String os = "Android OS " + Build.VERSION.RELEASE;
    String device = Build.MODEL;

    AsyncSlack async = new AsyncSlack();
    // The text reads like "Start:[12.3] Retention:[D0] Country:[null] ...", with null values
    // printed as "null"; sending is left to AsyncSlack.execute.
    async.execute(message + ":[" + loadingDuration + "]" +
                            " Retention:[" + "D" + day + "]" +
                            " Country:[" + country + "]" +
                            " Level:[" + level + "]" +
                            " AndroidID:[" + androidID + "]" +
                            " AccountID:[" + accountID + "]" +
                            " UniqueSessionID:[" + uniqueSessionID + "]" +
                            " InstallVersion:[" + installVersion + "]" +
                            " BuildVersion:[" + BUILD_VERSION + "]" +
                            " NbLaunch:[" + nbLaunch + "]" +
                            " OS:[" + os  + "]" +
                            " Device:[" + device  + "]" + " ");
  }

  private void sendFirebaseEvent(String eventName)
  {
    Bundle params = new Bundle();

    params.putString("android_id", mAndroidID);
    params.putString("account_id", UserData.getInstance().getAccountID());
    params.putString("level", Integer.toString(UserData.getInstance().getLevel()));
    params.putString("install_version", UserData.getInstance().getInstallVersion());
    params.putString("build_version", BUILD_VERSION);
    params.putString("unique_session_id", mUniqueSessionID);
    params.putFloat("loading_duration_since_launch", (float) getInstance().getElapsedTimeActiveSinceAppWasLaunched());

    mFirebaseAnalytics.logEvent(eventName, params);
  }
}
