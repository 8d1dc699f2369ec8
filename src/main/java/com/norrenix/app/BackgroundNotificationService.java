/*
 * Runs a foreground service that holds one WebSocket to norrenix.com and turns the events it
 * carries into message notifications and incoming-call alerts. onStartCommand stores and compares
 * the configuration JSON, starts foreground with a status notification, and calls reconnect, which
 * closes any old socket before connect opens a new one. Each open socket gets a listener tagged
 * with the current generation, and connect, reconnect and disconnect all bump that counter.
 * Retries back off through scheduleReconnect. A pending call invite is kept in SharedPreferences
 * so clearPendingCall, which is static, can remove it and its notification with only a Context.
 */
package com.norrenix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionPoolCore;
import unnamed.FormContent;
import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.HttpRequest;
import unnamed.HttpRequestBuilder;
import unnamed.HttpResponse;
import unnamed.NetUtil;
import unnamed.NotificationChannels;
import unnamed.ParsedUrl;
import unnamed.PooledConnection;
import unnamed.ServiceTask;
import unnamed.SocketListener;
import unnamed.StartForegroundCompat;
import unnamed.StopForegroundCompat;
import unnamed.UrlBuilder;
import unnamed.UrlCanonicalizer;
import unnamed.WebSocketConnection;

/**
 * Foreground service that keeps a Pusher-protocol WebSocket to Norrenix open and shows generic
 * message notifications and incoming-call alerts.
 */
public final class BackgroundNotificationService extends Service {
  /**
   * Name of the private preference file; the enabled flag, the configuration JSON and the pending
   * call invite all live here.
   */
  static final String PREFS = "norrenix_notifications";
  static final String KEY_ENABLED = "background_enabled";
  static final String KEY_CONFIG = "background_config";
  static final String KEY_PENDING_CALL = "pending_incoming_voice_call";
  static final String ACTION_STOP = "com.norrenix.app.action.STOP_BACKGROUND_NOTIFICATIONS";

  /**
   * Delays and limits in milliseconds unless noted; SEEN_LIMIT counts message IDs.
   */
  private static final long ACTIVITY_TIMEOUT_MS = 120000L;
  private static final long INITIAL_RETRY_MS = 5000L;
  private static final long MAX_RETRY_MS = 300000L;
  private static final long KEEP_ALIVE_MS = 180000L;
  private static final long CALL_TIMEOUT_MS = 45000L;
  private static final int SEEN_LIMIT = 256;

  /**
   * Static so the connection state and status text can be read without a reference to the running
   * service.
   */
  public static volatile boolean connected;
  public static volatile String statusMessage = "Not connected";
  public HttpClient httpClient;
  /**
   * Parsed configuration, replaced whenever onStartCommand runs; null means the service has
   * nothing to connect with and stops itself.
   */
  public volatile JSONObject config;
  public volatile WebSocketConnection socket;
  // Incremented on every connect or disconnect so callbacks of an older socket can be told apart.
  public volatile long generation;
  /**
   * Time of the last frame received; SocketListener writes it.
   */
  public volatile long lastActivity;
  public volatile boolean stopping;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Each of these three sets is always locked on itself before it is read or changed, because
   * socket callbacks and the main thread both reach them.
   */
  public final HashSet<Integer> activeConversationIds = new HashSet<>();
  public final HashSet<Integer> mutedConversationIds = new HashSet<>();
  public final HashSet<String> seenMessageIds = new HashSet<>();
  /**
   * Current backoff delay; scheduleReconnect doubles it and reconnect resets it to
   * INITIAL_RETRY_MS.
   */
  public long retryDelay = INITIAL_RETRY_MS;
  public volatile long idleTimeout = ACTIVITY_TIMEOUT_MS;
  /**
   * These are Runnables posted to and removed from mainHandler; reconnectTask is posted by
   * scheduleReconnect and keepAliveTask by onStartCommand.
   */
  public final ServiceTask reconnectTask = new ServiceTask(this, 5);
  public final ServiceTask keepAliveTask = new ServiceTask(this, 0);
  public final ServiceTask timeoutTask = new ServiceTask(this, 1);
  public final ServiceTask cleanupTask = new ServiceTask(this, 2);

  @Override public final void onCreate() {
    super.onCreate();
    // One shared client serves both the WebSocket and the broadcasting/auth POST, with a 15 second
    // timeout and a ping interval of zero.
    HttpClientBuilder builder = new HttpClientBuilder();
    builder.timeoutMillis = NetUtil.checkDuration(15L, TimeUnit.SECONDS);
    builder.pingIntervalMillis = NetUtil.checkDuration(0L, TimeUnit.MILLISECONDS);
    httpClient = new HttpClient(builder);
    // Notification channels exist only from API 26, so older devices return here and rely on
    // per-notification priority and sound instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }

    NotificationChannel serviceChannel = new NotificationChannel(
        "norrenix_background_connection",
        "Background connection",
        NotificationManager.IMPORTANCE_LOW);
    serviceChannel.setDescription("Shows when Norrenix is connected for background messages.");
    manager.createNotificationChannel(serviceChannel);

    NotificationChannel messageChannel = new NotificationChannel(
        "norrenix_messages",
        "Messages",
        NotificationManager.IMPORTANCE_DEFAULT);
    messageChannel.setDescription("New Norrenix messages");
    manager.createNotificationChannel(messageChannel);

    NotificationChannel callChannel = new NotificationChannel(
        "norrenix_calls",
        "Incoming calls",
        NotificationManager.IMPORTANCE_HIGH);
    callChannel.setDescription("Ringing alerts for incoming Norrenix voice and video calls");
    callChannel.enableVibration(true);
    callChannel.setVibrationPattern(new long[] {0L, 700L, 450L, 700L, 900L});
    // The ringtone sound and vibration belong to the channel on API 26 and above; showIncomingCall
    // sets the same pattern on each notification only for older versions.
    callChannel.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    manager.createNotificationChannel(callChannel);
  }

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action tears down the socket, drops any pending call, and removes the foreground
    // notification before the service ends, and it is not restarted.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      disconnect();
      clearPendingCall(this, null);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        StopForegroundCompat.stop(this);
      } else {
        //noinspection deprecation
        stopForeground(true);
      }
      stopSelf();
      return START_NOT_STICKY;
    }

    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // The service runs only while the user's stored flag is on and the system still lets the app
    // post notifications.
    if (!prefs.getBoolean(KEY_ENABLED, false) || !notificationsEnabled()) {
      statusMessage = "Background notifications are disabled in Android settings";
      stopSelf();
      return START_NOT_STICKY;
    }

    // The intent is null when the system restarts a sticky service, so the stored configuration is
    // used alone in that case.
    String nextConfig = intent == null ? null : intent.getStringExtra("background_notification_config");
    String storedConfig = prefs.getString(KEY_CONFIG, null);
    boolean connectionChanged = false;
    if (nextConfig != null) {
      if (storedConfig != null) {
        try {
          JSONObject previous = new JSONObject(storedConfig);
          JSONObject next = new JSONObject(nextConfig);
          // A new configuration counts as a change if any connection field, the user, or either
          // conversation ID set differs; comparing the sets ignores order, so [3, 7] and [7, 3]
          // are equal.
          connectionChanged = !previous.optString("key").equals(next.optString("key"))
              || !previous.optString("host").equals(next.optString("host"))
              || previous.optInt("port") != next.optInt("port")
              || previous.optBoolean("secure") != next.optBoolean("secure")
              || !previous.optString("csrf").equals(next.optString("csrf"))
              || previous.optInt("user_id") != next.optInt("user_id")
              || !parseConversationIds(previous).equals(parseConversationIds(next))
              || !parseMutedIds(previous).equals(parseMutedIds(next));
        } catch (JSONException ignored) {
          // If either stored or incoming JSON fails to parse, the incoming one wins and is saved.
          connectionChanged = true;
        }
      } else {
        connectionChanged = true;
      }
    }
    if (connectionChanged) {
      prefs.edit().putString(KEY_CONFIG, nextConfig).apply();
      storedConfig = nextConfig;
    }
    // The muted set is rebuilt on every start, even when nothing else changed, and cleared when
    // the configuration is missing or unreadable.
    try {
      config = storedConfig == null ? null : new JSONObject(storedConfig);
      updateMutedIds(config);
    } catch (JSONException ignored) {
      config = null;
      updateMutedIds(null);
    }
    // The foreground notification is posted before the null-config check, so the service enters
    // the foreground even when it is about to stop itself.
    Notification notification = buildNotification("Connecting to Norrenix");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      StartForegroundCompat.start(this, notification);
    } else {
      startForeground(9031, notification);
    }
    if (config == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // A restart with the same configuration keeps an existing socket; only a change or a missing
    // socket forces a fresh connection.
    if (connectionChanged || socket == null) {
      reconnect();
    }
    // Removing first keeps exactly one keep-alive task queued however often onStartCommand runs.
    mainHandler.removeCallbacks(keepAliveTask);
    mainHandler.postDelayed(keepAliveTask, KEEP_ALIVE_MS);
    return START_STICKY;
  }

  @Override public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override public final void onDestroy() {
    disconnect();
    statusMessage = "Not connected";
    mainHandler.removeCallbacks(keepAliveTask);
    // shutdownNow interrupts any task still running on the single background executor.
    executor.shutdownNow();
    HttpClient client = httpClient;
    if (client != null) {
      // The HTTP client's dispatcher threads are stopped, then each pooled connection that has no
      // calls is taken out of the pool, marked to accept no new exchanges, and its socket closed
      // outside the connection lock.
      client.dispatcher.executorService().shutdown();
      // Close every idle pooled connection.
      ConnectionPoolCore pool = client.connectionPool.delegate;
      Iterator<PooledConnection> iterator = pool.connections.iterator();
      while (iterator.hasNext()) {
        PooledConnection connection = iterator.next();
        Socket idleSocket;
        synchronized (connection) {
          if (connection.calls.isEmpty()) {
            iterator.remove();
            connection.noNewExchanges = true;
            idleSocket = connection.socket;
          } else {
            idleSocket = null;
          }
        }
        if (idleSocket != null) {
          NetUtil.closeQuietly(idleSocket);
        }
      }
      // The pool's cleanup queue is cancelled only when no connection is left; busy connections
      // keep it alive.
      if (pool.connections.isEmpty()) {
        pool.cleanupQueue.cancelAll();
      }
    }
    super.onDestroy();
  }

  /**
   * Synchronized on the service, like connect and disconnect, so these three never interleave.
   */
  public final synchronized void reconnect() {
    mainHandler.removeCallbacks(reconnectTask);
    mainHandler.removeCallbacks(timeoutTask);
    mainHandler.removeCallbacks(cleanupTask);
    // Bumping generation before the old socket closes means its close callbacks carry an older
    // generation than any later socket.
    generation++;
    WebSocketConnection previous = socket;
    socket = null;
    connected = false;
    stopping = false;
    synchronized (activeConversationIds) {
      activeConversationIds.clear();
    }
    if (previous != null) {
      previous.close(1000, "Norrenix settings updated");
    }
    retryDelay = INITIAL_RETRY_MS;
    showStatus("Connecting to Norrenix");
    // connect bumps generation again, so the new socket's listener is tagged with a value higher
    // than the one set here.
    connect();
  }

  public final synchronized void connect() {
    // Returns quietly when there is no configuration or the user turned background notifications
    // off; no retry is scheduled in that case.
    if (config == null || !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_ENABLED, false)) {
      return;
    }
    String host = config.optString("host", "");
    String pusherKey = config.optString("key", "");
    boolean secure = config.optBoolean("secure", true);
    int port = config.optInt("port", secure ? 443 : 80);
    // Only a secure connection to norrenix.com on port 443 with a non-empty key is accepted;
    // anything else shows a prompt and retries on the backoff schedule, in case a later start
    // brings a valid configuration.
    if (!"norrenix.com".equalsIgnoreCase(host) || !secure || port != 443 || pusherKey.isEmpty()) {
      showStatus("Notification setup is incomplete. Reopen Norrenix.");
      scheduleReconnect();
      return;
    }

    // The listener captures this generation so its events can be told apart from those of any
    // socket opened later.
    long currentGeneration = ++generation;
    String url = "wss://norrenix.com/app/" + Uri.encode(pusherKey)
        + "?protocol=7&client=js&version=8.4.0&flash=false";
    HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
    requestBuilder.url(url);
    requestBuilder.header("Origin", "https://norrenix.com");
    HttpRequest request = requestBuilder.build();
    socket = httpClient.openWebSocket(request, new SocketListener(this, currentGeneration));
  }

  /**
   * Same cleanup as reconnect, except that no new connection is started and retryDelay keeps its
   * current value.
   */
  public final synchronized void disconnect() {
    mainHandler.removeCallbacks(reconnectTask);
    mainHandler.removeCallbacks(timeoutTask);
    mainHandler.removeCallbacks(cleanupTask);
    generation++;
    connected = false;
    stopping = false;
    synchronized (activeConversationIds) {
      activeConversationIds.clear();
    }
    WebSocketConnection current = socket;
    socket = null;
    if (current != null) {
      current.close(1000, "Background notifications stopped");
    }
  }

  /**
   * Each call posts one retry and doubles the next delay up to the cap: 5 s, 10 s, 20 s, 40 s, 80
   * s, 160 s, then 300 s every time after that.
   */
  public final void scheduleReconnect() {
    if (!getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_ENABLED, false)) {
      return;
    }
    mainHandler.removeCallbacks(reconnectTask);
    long delay = retryDelay;
    retryDelay = Math.min(delay * 2L, MAX_RETRY_MS);
    mainHandler.postDelayed(reconnectTask, delay);
  }

  /**
   * Makes a blocking HTTP POST, so it must run off the main thread. It sends the WebView's session
   * cookies and the stored CSRF token, and returns the parsed JSON body on a 2xx reply. It returns
   * null on missing cookies, any other status, an empty body, an I/O failure or unparseable JSON.
   */
  public final JSONObject fetchAuthSignature(String socketId, String channelName) {
    String cookieHeader = CookieManager.getInstance().getCookie("https://norrenix.com/");
    if (cookieHeader == null || cookieHeader.isEmpty()) {
      return null;
    }
    UrlBuilder urlBuilder = new UrlBuilder();
    urlBuilder.scheme("https");
    urlBuilder.host("norrenix.com");
    urlBuilder.addPathSegments("broadcasting/auth");
    ParsedUrl url = urlBuilder.build();
    // Names and values are percent-encoded here, so FormContent receives already-encoded pairs in
    // two parallel lists of equal length.
    FormContent body = new FormContent(
        new ArrayList<>(Arrays.asList(
            percentEncode("socket_id"),
            percentEncode("channel_name"))),
        new ArrayList<>(Arrays.asList(
            percentEncode(socketId),
            percentEncode(channelName))));
    HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
    requestBuilder.url = url;
    requestBuilder.header("Cookie", cookieHeader);
    requestBuilder.header("X-CSRF-TOKEN", config.optString("csrf", ""));
    requestBuilder.header("X-Requested-With", "XMLHttpRequest");
    requestBuilder.header("Accept", "application/json");
    requestBuilder.method("POST", body);
    HttpRequest request = requestBuilder.build();
    // try-with-resources closes the response and its body on every path, including the early null
    // return.
    try (HttpResponse response = new HttpCall(httpClient, request, false).execute()) {
      int code = response.code;
      if (code < 200 || code >= 300 || response.body == null) {
        return null;
      }
      return new JSONObject(response.body.string());
    } catch (IOException | JSONException ignored) {
      return null;
    }
  }

  /**
   * Percent-encodes one form name or value with the escape set passed to UrlCanonicalizer.
   */
  private static String percentEncode(String value) {
    return UrlCanonicalizer.canonicalize(value, 0, 0, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, 91);
  }

  public final void showMessageNotification(JSONObject data) {
    // Nothing is shown while the app's activity is in the foreground, or when notifications are
    // off app-wide or the message channel is set to none.
    if (data == null || MainActivity.inForeground || !notificationsEnabled()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      NotificationChannel channel = manager == null ? null : NotificationChannels.messageChannel(manager);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return;
      }
    }
    JSONObject message = data.optJSONObject("message");
    // Messages the user sent themselves are skipped by comparing sender_id with the configured
    // user_id.
    if (message == null || message.optInt("sender_id") == config.optInt("user_id")) {
      return;
    }
    int conversationId = message.optInt("conversation_id");
    if (conversationId <= 0) {
      return;
    }
    synchronized (mutedConversationIds) {
      if (mutedConversationIds.contains(conversationId)) {
        return;
      }
    }
    // Only conversations currently reported as active are notified.
    synchronized (activeConversationIds) {
      if (!activeConversationIds.contains(conversationId)) {
        return;
      }
    }
    String messageId = message.optString("id", "");
    synchronized (seenMessageIds) {
      // Messages without an id are never deduplicated. Once more than SEEN_LIMIT IDs are stored
      // the whole set is cleared, so after the 257th distinct ID, earlier IDs can notify again.
      if (!messageId.isEmpty() && !seenMessageIds.add(messageId)) {
        return;
      }
      if (seenMessageIds.size() > SEEN_LIMIT) {
        seenMessageIds.clear();
      }
    }

    Intent intent = new Intent(this, MainActivity.class)
        .setAction("com.norrenix.app.action.OPEN_CONVERSATION")
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("conversation_id", conversationId);
    // Using the conversation ID as request code gives each conversation its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes its extras. The action keeps it apart from the call alert's
    // request code 9033.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        conversationId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationChannels.messageBuilder(this)
        : new Notification.Builder(this).setPriority(Notification.PRIORITY_DEFAULT);
    Notification notification = builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("New Norrenix message")
        .setContentText("You have a new message.")
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build();
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      // The conversation ID is also the notification ID, so a newer message replaces the older
      // alert for the same conversation. The "message" tag keeps it apart from the fixed IDs 9031
      // and 9033.
      manager.notify("message", conversationId, notification);
    }
  }

  public final void handleSignal(JSONObject signal) {
    if (signal == null) {
      return;
    }
    String callId = signal.optString("call_id", "");
    if (callId.isEmpty()) {
      return;
    }
    String type = signal.optString("type", "");
    // Ending signals clear the pending call only when its stored call_id matches, so a cancel for
    // one call leaves a different pending call ringing.
    if ("cancel".equals(type) || "reject".equals(type) || "busy".equals(type) || "hangup".equals(type)) {
      clearPendingCall(this, callId);
      return;
    }
    // Only invites from another user ring, and only while the app is in the background and the
    // call channel can alert.
    if (!"invite".equals(type) || MainActivity.inForeground
        || signal.optInt("from_user_id") == config.optInt("user_id")
        || !canPostNotifications()) {
      return;
    }
    int conversationId = signal.optInt("conversation_id");
    if (conversationId <= 0) {
      return;
    }
    synchronized (activeConversationIds) {
      if (!activeConversationIds.contains(conversationId)) {
        return;
      }
    }
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String existing = prefs.getString(KEY_PENDING_CALL, null);
    // A repeat invite for the call already stored is ignored, so the timeout below is not posted
    // twice.
    if (existing != null) {
      try {
        if (callId.equals(new JSONObject(existing).optString("call_id"))) {
          return;
        }
      } catch (JSONException ignored) {
        // Replace a corrupted pending invite with the current one.
      }
    }
    try {
      // A copy of the signal is stored with its arrival time, then the alert is shown and a clear
      // is scheduled after CALL_TIMEOUT_MS. That clear passes the call ID, so it has no effect if
      // a different call has been stored by then.
      JSONObject pendingInvite = new JSONObject(signal.toString());
      pendingInvite.put("received_at", System.currentTimeMillis());
      prefs.edit().putString(KEY_PENDING_CALL, pendingInvite.toString()).apply();
      showIncomingCall(pendingInvite);
      mainHandler.postDelayed(() -> clearPendingCall(this, callId), CALL_TIMEOUT_MS);
    } catch (JSONException ignored) {
    }
  }

  public final void showIncomingCall(JSONObject signal) {
    int conversationId = signal.optInt("conversation_id");
    String callId = signal.optString("call_id", "");
    // Re-checks its own inputs and the channel state because it builds only from the signal passed
    // in.
    if (conversationId <= 0 || callId.isEmpty() || !canPostNotifications()) {
      return;
    }
    Intent activityIntent = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("conversation_id", conversationId)
        .putExtra("incoming_call_id", callId);
    // Every call alert shares request code 9033 with FLAG_UPDATE_CURRENT, so the newest invite's
    // conversation and call IDs replace the extras of any earlier one.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        9033,
        activityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationChannels.callBuilder(this)
        : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
          .setVibrate(new long[] {0L, 700L, 450L, 700L, 900L});
    }
    String callerName = signal.optString("from_name", "A Norrenix contact");
    // Any call_mode other than "video", including a missing one, is described as a voice call.
    String mode = "video".equals(signal.optString("call_mode")) ? "video" : "voice";
    Notification notification = builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(callerName + " is calling")
        .setContentText("Incoming Norrenix " + mode + " call. Tap to answer or decline.")
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(pendingIntent)
        .setAutoCancel(false)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build();
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      // A fixed ID lets a repeated invite update the existing ringing alert.
      manager.notify(9033, notification);
    }
  }

  /**
   * Clears and refills under the set's lock so readers never see a half-built set.
   */
  public final void updateMutedIds(JSONObject nextConfig) {
    synchronized (mutedConversationIds) {
      mutedConversationIds.clear();
      mutedConversationIds.addAll(parseMutedIds(nextConfig));
    }
  }

  /**
   * Unlike parseMutedIds this does not accept null; non-positive or non-numeric entries are
   * dropped because optInt returns 0 for them.
   */
  public static HashSet<Integer> parseConversationIds(JSONObject source) {
    HashSet<Integer> ids = new HashSet<>();
    JSONArray array = source.optJSONArray("conversation_ids");
    if (array != null) {
      for (int index = 0; index < array.length(); index++) {
        int id = array.optInt(index);
        if (id > 0) {
          ids.add(id);
        }
      }
    }
    return ids;
  }

  public static HashSet<Integer> parseMutedIds(JSONObject source) {
    HashSet<Integer> ids = new HashSet<>();
    JSONArray array = source == null ? null : source.optJSONArray("muted_conversation_ids");
    if (array != null) {
      for (int index = 0; index < array.length(); index++) {
        int id = array.optInt(index);
        if (id > 0) {
          ids.add(id);
        }
      }
    }
    return ids;
  }

  /**
   * A null or empty expected ID clears unconditionally. Otherwise only a matching stored call_id
   * is cleared: expected "a" with stored "b" leaves it in place. When nothing is stored, the call
   * notification is still cancelled.
   */
  public static void clearPendingCall(Context context, String expectedCallId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    String raw = prefs.getString(KEY_PENDING_CALL, null);
    boolean clear = expectedCallId == null || expectedCallId.isEmpty() || raw == null;
    if (raw != null && expectedCallId != null && !expectedCallId.isEmpty()) {
      try {
        clear = expectedCallId.equals(new JSONObject(raw).optString("call_id"));
      } catch (JSONException ignored) {
        // A corrupted pending invite is cleared.
        clear = true;
      }
    }
    if (clear) {
      prefs.edit().remove(KEY_PENDING_CALL).apply();
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.cancel(9033);
      }
    }
  }

  /**
   * From API 33 the runtime notification permission is required; the app-wide enabled switch is
   * checked only from API 24, and older versions count as enabled.
   */
  public final boolean notificationsEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        || (manager != null && manager.areNotificationsEnabled());
  }

  /**
   * Same checks as notificationsEnabled, plus on API 26 and above the call channel must exist and
   * not be set to importance none.
   */
  public final boolean canPostNotifications() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        && (manager == null || !manager.areNotificationsEnabled())) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
      NotificationChannel channel = NotificationChannels.callChannel(manager);
      return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    return true;
  }

  /**
   * Posts under ID 9031, the same ID used for the foreground notification, so the status text
   * updates in place.
   */
  public final void showStatus(String message) {
    statusMessage = message;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.notify(9031, buildNotification(message));
    }
  }

  /**
   * setOnlyAlertOnce keeps frequent status updates from alerting the user again, and setOngoing
   * stops the notification from being swiped away.
   */
  public final Notification buildNotification(String status) {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationChannels.statusBuilder(this)
        : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
    Intent intent = new Intent(this, MainActivity.class)
        .setAction("com.norrenix.app.action.OPEN_CONNECTION_STATUS")
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        9031,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Norrenix background connection")
        .setContentText(status)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(pendingIntent)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .build();
  }
}
