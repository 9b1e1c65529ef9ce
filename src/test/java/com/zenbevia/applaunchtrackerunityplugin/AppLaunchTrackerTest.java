/*
 * Robolectric tests that drive AppLaunchTracker through the lifecycle of
 * UnityPlayerActivityExtension. They check three things: the Slack messages it sends, the
 * FirebaseAnalytics log lines and the activity's preferences. Before each test a SlackWebhook
 * server starts on a loopback port and slack.webhook is pointed at it. The tracker comes from
 * getInstance once and is reused across launches, so state that carries from one launch to the
 * next is part of what the tests check. Slack posts run in the background, so every message check
 * goes through slack(), which first waits for the posts queued so far.
 */
package com.zenbevia.applaunchtrackerunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import slack.SlackWebhook;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTrackerTest {

  /**
   * Synchronized because the server's thread adds messages while the test thread copies them.
   */
  private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
  private HttpServer slack;
  private final AppLaunchTracker tracker = AppLaunchTracker.getInstance();

  @Before public void setUp() throws Exception
  {
    // Port 0 lets the system pick a free port, which the next line reads back.
    slack = SlackWebhook.start(0, messages::add);
    System.setProperty("slack.webhook", "http://127.0.0.1:" + slack.getAddress().getPort() + "/");
    setAndroidID("system-id");
  }

  @After public void tearDown()
  {
    // A delay of 0 stops the server without waiting for exchanges still in progress.
    slack.stop(0);
  }

  private static void setAndroidID(String id)
  {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
  }

  private static SharedPreferences preferences()
  {
    // The activity is built but not created, only to reach the tracked activity's preference file.
    // getPreferences names that file after the activity class, so any instance of the class sees
    // the same values.
    return Robolectric.buildActivity(UnityPlayerActivityExtension.class).get().getPreferences(Context.MODE_PRIVATE);
  }

  private static ActivityController<UnityPlayerActivityExtension> launch()
  {
    // setup() runs onCreate, onStart and onResume, so each call is one app launch as the tracker
    // sees it.
    return Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
  }

  /** The messages Slack has received, once every AsyncSlack queued so far has run. */
  private List<String> slack() throws InterruptedException
  {
    CountDownLatch posted = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs its tasks one at a time and in order, so this countDown runs after
    // every task queued before it. The server records a message before it answers, and the post
    // waits for that answer, so each message is in the list by then.
    AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
    posted.await();
    return new ArrayList<>(messages);
  }

  private static String lastEvent()
  {
    List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
    // FirebaseAnalytics here logs each event as its name followed by the bundle, under this tag.
    // The last entry is the newest event, and this throws if nothing has been logged yet.
    return events.get(events.size() - 1).msg;
  }

  private String lastMessage() throws InterruptedException
  {
    List<String> received = slack();
    return received.get(received.size() - 1);
  }

  @Test public void firstLaunchStoresInstallTimeAndLaterLaunchSaysStart() throws Exception
  {
    long before = System.currentTimeMillis();
    launch();
    long installTime = preferences().getLong("INSTALL_TIME_KEY", 0);
    // The stored time must come from this launch, not from before the test.
    assertTrue(installTime >= before);
    assertTrue(lastMessage().startsWith("=> New User ? Start:["));
    assertTrue(lastEvent().startsWith("start_loading_game "));

    // On the second launch the install time must stay unchanged and the new-user prefix must be
    // gone.
    launch();
    assertTrue(lastMessage().startsWith("Start:["));
    assertTrue(lastEvent().startsWith("start_loading_game "));
    assertEquals(installTime, preferences().getLong("INSTALL_TIME_KEY", 0));
  }

  @Test public void pausedSpanIsLeftOutOfActiveTime() throws Exception
  {
    ActivityController<UnityPlayerActivityExtension> launch = launch();
    // Read right after launch and again after a 600 ms pause. The growth must stay under 0.3 s,
    // which it could not do if the paused 0.6 s were counted.
    double active = tracker.getElapsedTimeActiveSinceAppWasLaunched();
    launch.pause();
    assertTrue(lastMessage().startsWith("Pause:["));
    assertTrue(lastEvent().startsWith("pause_loading_game "));
    Thread.sleep(600);
    launch.resume();
    assertTrue(tracker.getElapsedTimeActiveSinceAppWasLaunched() - active < 0.3);
    // One decimal place, with . or , as the separator, for example "0.4" or "0,4".
    assertTrue(tracker.getElapsedTimeActiveSinceAppWasLaunchedString().matches("\\d+[.,]\\d"));

    // Left during loading: the next launch's first resume adds no old pause.
    launch.pause();
    Thread.sleep(600);
    launch();
    // Only the sign is checked here.
    assertTrue(tracker.getElapsedTimeActiveSinceAppWasLaunched() >= 0);
  }

  @Test public void destroySendsDestroy() throws Exception
  {
    launch().pause().stop().destroy();
    assertTrue(lastMessage().startsWith("Destroy:["));
  }

  @Test public void doneLoadingSendsEndCountsTheLaunchAndSilencesTheLifecycle() throws Exception
  {
    ActivityController<UnityPlayerActivityExtension> launch = launch();
    tracker.notifyDoneLoading();
    assertTrue(lastMessage().startsWith("End:["));
    assertTrue(lastEvent().startsWith("end_loading_game "));
    assertEquals(2, preferences().getInt("NUMBER_OF_LAUNCH_KEY", 0));

    // Count after End. The teardown below must post nothing more, and the last analytics event
    // must still be end_loading_game.
    int sent = slack().size();
    launch.pause().stop().destroy();
    assertEquals(sent, slack().size());
    assertTrue(lastEvent().startsWith("end_loading_game "));

    // A new launch in the same process is tracked again.
    launch().pause();
    assertTrue(lastMessage().startsWith("Pause:["));
  }

  @Test public void playerValuesAreKeptAndCarriedByLaterReports() throws Exception
  {
    launch();
    // The quotes check that AsyncSlack's JSON escaping and SlackWebhook's unescape round-trip back
    // to the raw text.
    tracker.setAccountID("acc \"7\"");
    tracker.setInstallVersion("1.2");
    tracker.setLevel(7);
    tracker.setCountry("FR");
    tracker.notifyDoneLoading();
    // The assertion also fixes the order Country, Level, AndroidID, AccountID within the message.
    String carried = "Country:[FR] Level:[7] AndroidID:[system-id] AccountID:[acc \"7\"]";
    assertTrue(lastMessage().contains(carried));
    assertTrue(lastMessage().contains("InstallVersion:[1.2]"));
    assertTrue(lastEvent().contains("level=7"));
    assertTrue(lastEvent().contains("account_id=acc \"7\""));
    assertTrue(lastEvent().contains("install_version=1.2"));

    // No setters are called before this launch, so the earlier values must outlive the launch.
    launch();
    assertTrue(lastMessage().contains(carried));
    assertTrue(lastMessage().contains("NbLaunch:[2]"));
  }

  @Test public void retentionCountsCalendarDaysSinceInstall() throws Exception
  {
    // Midnight today minus one minute is 23:59 yesterday. Only a minute or more separates install
    // from now, yet Retention must say D1, so days are counted by calendar date, not by 24-hour
    // spans.
    Calendar lateYesterday = Calendar.getInstance();
    lateYesterday.set(Calendar.HOUR_OF_DAY, 0);
    lateYesterday.set(Calendar.MINUTE, 0);
    lateYesterday.set(Calendar.SECOND, 0);
    lateYesterday.add(Calendar.MINUTE, -1);
    long installTime = lateYesterday.getTimeInMillis();
    // commit() writes at once, so the launch below reads this install time.
    preferences().edit().putLong("INSTALL_TIME_KEY", installTime).commit();

    launch();
    assertTrue(lastMessage().contains("Retention:[D1]"));
    double sinceInstall = (System.currentTimeMillis() - installTime) / 1000.0;
    // The 5 s tolerance covers the time between launch and this read. Run at 10:00, for example,
    // the expected value is about 36060 s, which is 10 h 1 min.
    assertEquals(sinceInstall, tracker.getElapsedTimeSinceInstall(), 5);
  }

  @Test public void storedAndroidIDWinsElseTheSystemOneIsStoredElseDoneLoadingReadsIt() throws Exception
  {
    launch();
    assertTrue(lastMessage().contains("AndroidID:[system-id]"));
    assertEquals("system-id", preferences().getString("ANDROID_ID_KEY", null));
    // Once an ID is stored, a changed system ID is ignored.
    setAndroidID("new-system-id");
    launch();
    assertTrue(lastMessage().contains("AndroidID:[system-id]"));

    // With preferences cleared and no system ID, the launch reports null. The ID that appears
    // later is read by notifyDoneLoading and then stored.
    preferences().edit().clear().commit();
    setAndroidID(null);
    launch();
    assertTrue(lastMessage().contains("AndroidID:[null]"));
    setAndroidID("late-id");
    tracker.notifyDoneLoading();
    assertTrue(lastMessage().contains("AndroidID:[late-id]"));
    assertTrue(lastEvent().contains("android_id=late-id"));
    assertEquals("late-id", preferences().getString("ANDROID_ID_KEY", null));
  }

  @Test public void failedSlackPostIsLoggedAndTheGameGoesOn() throws Exception
  {
    // With the server stopped, every post fails to connect.
    slack.stop(0);
    launch();
    // Waits for the failing post to finish, so its error log exists before it is checked.
    slack();
    assertEquals("Slack message not sent", ShadowLog.getLogsForTag("AsyncSlack").get(0).msg);
    // The start event is still logged, so the failed post does not stop the launch.
    assertTrue(lastEvent().startsWith("start_loading_game "));
  }
}
