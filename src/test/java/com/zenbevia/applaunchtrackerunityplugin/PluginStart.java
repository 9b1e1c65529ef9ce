/*
 * Runs one scripted session without asserting anything, posting to whatever webhook slack.webhook
 * names. The first launch pauses for 1 s and resumes. The game's setters are then called, its two
 * time readings are printed and done loading is reported before teardown. A second launch then
 * reports done loading too. ShadowLog.stream copies the Android log to standard output, so the
 * FirebaseAnalytics events show up there as well.
 */
package com.zenbevia.applaunchtrackerunityplugin;

import android.os.AsyncTask;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

/**
 * The start, run by the README's start command: Robolectric does Android's part, launching the
 * game's activity twice, and this does the game's. Slack messages go to -Dslack.webhook.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {

  @Test public void launchTwice() throws InterruptedException
  {
    ShadowLog.stream = System.out;
    // The tracker reports this system ID when it has none stored.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f7a0c9b2d4e68");

    ActivityController<UnityPlayerActivityExtension> launch = Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
    launch.pause();
    // This paused second should not count in the active time printed below.
    Thread.sleep(1000);
    launch.resume();

    AppLaunchTracker game = AppLaunchTracker.getInstance();
    game.setAccountID("player-42");
    game.setCountry("FR");
    game.setLevel(3);
    game.setInstallVersion("1.0.0");
    System.out.println("Active time since launch: " + game.getElapsedTimeActiveSinceAppWasLaunchedString() + " s");
    System.out.println("Time since install: " + game.getElapsedTimeSinceInstall() + " s");
    game.notifyDoneLoading();
    launch.pause().stop().destroy();

    // A second launch in the same process, so this one comes without the new-user prefix.
    Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
    game.notifyDoneLoading();

    // AsyncSlack's posts run in order: the last task queued ends after them.
    CountDownLatch posted = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
    // Without this wait the run could end before the last posts reach the webhook.
    posted.await();
  }
}
