/*
 * Runs as an AsyncTask with one connection per task: it writes a UTF-8 JSON body, reads the status
 * code and disconnects. Any IOException on the way becomes an error log and a null result.
 */
package com.zenbevia.applaunchtrackerunityplugin;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a message in the background to the Slack incoming webhook whose address is the system
 * property slack.webhook. A post that fails is logged and the game goes on.
 */
public class AsyncSlack extends AsyncTask<String, Void, Void> {

  @Override protected Void doInBackground(String... messages)
  {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("slack.webhook")).openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      try (OutputStream body = connection.getOutputStream()) {
        // Only messages[0] is sent, so a task carries one message. JSONObject.quote adds the
        // surrounding quotes and escapes the text, so acc "7" goes out as "acc \"7\"".
        body.write(("{\"text\":" + JSONObject.quote(messages[0]) + "}").getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode waits for Slack's answer. A 400 is logged just like a 200 and is not
      // treated as a failure.
      Log.i("AsyncSlack", "Slack answered " + connection.getResponseCode());
      connection.disconnect();
    } catch (IOException e) {
      Log.e("AsyncSlack", "Slack message not sent", e);
    }
    return null;
  }
}
