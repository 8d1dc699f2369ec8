/*
 * Drives BackgroundNotificationService and MainActivity under Robolectric against a FakeNorrenix
 * server. The tests cover connecting and subscribing, config comparison, the retry backoff,
 * message and call notifications, stopping and teardown. Each test starts from the state setUp
 * builds: notifications enabled and permitted, a session cookie for norrenix.com, and the static
 * foreground and connected flags cleared. Anything the service posts on its main handler runs only
 * when a test idles the Robolectric main looper, while the socket and executor threads run in real
 * time, so waiting mixes looper idling with short sleeps.
 */
package com.norrenix.app;

import static com.norrenix.app.BackgroundNotificationService.ACTION_STOP;
import static com.norrenix.app.BackgroundNotificationService.KEY_CONFIG;
import static com.norrenix.app.BackgroundNotificationService.KEY_ENABLED;
import static com.norrenix.app.BackgroundNotificationService.KEY_PENDING_CALL;
import static com.norrenix.app.BackgroundNotificationService.PREFS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import unnamed.ConnectionPoolCore;
import unnamed.SocketListener;

@RunWith(RobolectricTestRunner.class)
public class NorrenixAppTest {
  /**
   * Both conversations get subscribed, but conversation 7 is also muted, so its messages should be
   * filtered; user 1 is the signed-in user, so a sender of 1 counts as the user themself.
   */
  private static final String CONFIG = "{\"key\":\"k\",\"host\":\"norrenix.com\",\"port\":443,"
      + "\"secure\":true,\"csrf\":\"t\",\"user_id\":1,\"conversation_ids\":[3,7],"
      + "\"muted_conversation_ids\":[7]}";
  private FakeNorrenix norrenix;
  private Application app;
  private ServiceController<BackgroundNotificationService> controller;
  private BackgroundNotificationService service;

  @Before public void setUp() throws Exception {
    norrenix = new FakeNorrenix();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // commit writes synchronously, so the flag is in place before the service reads it.
    prefs().edit().putBoolean(KEY_ENABLED, true).commit();
    // The service's auth POST is expected to carry this cookie, as the first test checks.
    CookieManager.getInstance().setCookie("https://norrenix.com/", "session=abc");
    // These statics live on across tests in the same JVM, so each test resets them.
    MainActivity.inForeground = false;
    BackgroundNotificationService.connected = false;
  }

  @After public void tearDown() throws Exception {
    if (controller != null) {
      // The service is destroyed before norrenix.close, so its socket can close first and close
      // does not wait out its full limit.
      controller.destroy();
    }
    norrenix.close();
  }

  @Test public void startConnectsAndSubscribesEachConversation() throws Exception {
    startConnected();
    assertEquals("Connected to Norrenix", BackgroundNotificationService.statusMessage);
    assertEquals(CONFIG, prefs().getString(KEY_CONFIG, null));
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    // MockWebServer hands requests back in arrival order: the socket upgrade first, then the first
    // auth POST.
    RecordedRequest upgrade = norrenix.server.takeRequest();
    assertEquals("/app/k?protocol=7&client=js&version=8.4.0&flash=false", upgrade.getPath());
    assertEquals("https://norrenix.com", upgrade.getHeader("Origin"));
    RecordedRequest auth = norrenix.server.takeRequest();
    assertEquals("POST /broadcasting/auth HTTP/1.1", auth.getRequestLine());
    assertEquals("session=abc", auth.getHeader("Cookie"));
    assertEquals("t", auth.getHeader("X-CSRF-TOKEN"));
    // The body is form-encoded; only the shared prefix is compared, leaving out which conversation
    // number came first.
    assertTrue(auth.getBody().readUtf8().startsWith("socket_id=1.2&channel_name=private-conversation."));
    assertTrue(norrenix.received.contains("{\"event\":\"pusher:subscribe\",\"data\":"
        + "{\"channel\":\"private-conversation.3\",\"auth\":\"k:sig\"}}"));
  }

  @Test public void sameConfigKeepsTheSocketAndAnyChangeReconnects() throws Exception {
    startConnected();
    long generation = service.generation;
    // The same ids in another order must count as the same config, so the socket is kept and the
    // generation does not move.
    service.onStartCommand(intent(with("conversation_ids", new JSONArray("[7,3]"))), 0, 2);
    assertEquals(generation, service.generation);
    Object[][] changes = {{"key", "k2"}, {"host", "example.com"}, {"port", 444}, {"secure", false},
        {"csrf", "u"}, {"user_id", 2}, {"conversation_ids", new JSONArray("[3]")},
        {"muted_conversation_ids", new JSONArray("[]")}};
    for (Object[] change : changes) {
      // Going back to CONFIG each round means every change is compared against the base config
      // alone.
      service.onStartCommand(intent(CONFIG), 0, 3);
      generation = service.generation;
      service.onStartCommand(intent(with((String) change[0], change[1])), 0, 4);
      // A larger generation shows that the change replaced the socket.
      assertTrue("change of " + change[0], service.generation > generation);
    }
  }

  @Test public void refusesWhenDisabledBlockedOrWithoutConfig() {
    prefs().edit().putBoolean(KEY_ENABLED, false).commit();
    start(CONFIG);
    assertEquals("Background notifications are disabled in Android settings",
        BackgroundNotificationService.statusMessage);
    assertTrue(shadowOf(service).isStoppedBySelf());
    prefs().edit().putBoolean(KEY_ENABLED, true).commit();
    // With the notification permission denied, the service is expected to stop itself as well.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start(CONFIG);
    assertTrue(shadowOf(service).isStoppedBySelf());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A null extra means no config at all.
    start(null);
    assertTrue(shadowOf(service).isStoppedBySelf());
    // None of the three refusals opened a socket.
    assertNull(service.socket);
  }

  @Test public void incompleteConfigRetriesOnTheBackoff() throws Exception {
    // Turning secure off is expected to make the service call the config incomplete and retry
    // rather than connect.
    start(with("secure", false));
    assertEquals("Notification setup is incomplete. Reopen Norrenix.",
        BackgroundNotificationService.statusMessage);
    // The first retry was posted at 5000 ms and retryDelay has already doubled to 10000. Idling
    // each posted delay fires one retry, which fails again and doubles the delay to 20000, 40000,
    // 80000 and 160000. After that the next doubling to 320000 is capped at 300000.
    long posted = 5000L;
    for (long next : new long[] {10000L, 20000L, 40000L, 80000L, 160000L}) {
      assertEquals(next, service.retryDelay);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(posted));
      posted = next;
    }
    assertEquals(300000L, service.retryDelay);
    // Scheduling once more at the cap leaves the delay at 300000.
    service.scheduleReconnect();
    assertEquals(300000L, service.retryDelay);
    assertNull(service.socket);
  }

  @Test public void messageEventNotifiesAndOpensTheConversation() throws Exception {
    startConnected();
    // Conversation 3 is active and not muted, and sender 2 is not the user, so this message passes
    // every filter.
    norrenix.push(3, "{\"message\":{\"id\":\"m1\",\"conversation_id\":3,\"sender_id\":2}}");
    await(() -> notifications().getNotification("message", 3) != null);
    // The saved intent behind the tap is expected to open MainActivity on conversation 3.
    Intent opened = shadowOf(notifications().getNotification("message", 3).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(3, opened.getIntExtra("conversation_id", 0));
    // 9033 is also the call alert's ID. A message for conversation 9033 is posted under the
    // message tag, so it must neither replace the call alert nor be cancelled with it.
    service.activeConversationIds.add(9033);
    service.handleSignal(signal("c1", "invite", 3, 2));
    service.showMessageNotification(
        new JSONObject("{\"message\":{\"conversation_id\":9033,\"sender_id\":2}}"));
    // The untagged notification 9033 is still the call for conversation 3.
    Notification call = notifications().getNotification(9033);
    assertEquals(3, shadowOf(call.contentIntent).getSavedIntent().getIntExtra("conversation_id", 0));
    // Clearing the call cancels the untagged alert but leaves the message-tagged one.
    BackgroundNotificationService.clearPendingCall(app, "c1");
    assertNotNull(notifications().getNotification("message", 9033));
  }

  @Test public void messageFilters() throws Exception {
    startConnected();
    // Sender 1 is the user from CONFIG.
    assertFalse("own", shows("a", 3, 1));
    // Conversation 7 is in muted_conversation_ids.
    assertFalse("muted", shows("b", 7, 2));
    // Conversation 9 has no confirmed subscription.
    assertFalse("inactive", shows("c", 9, 2));
    assertTrue(shows("d", 3, 2));
    // A second message with id d is dropped as already shown.
    assertFalse("duplicate", shows("d", 3, 2));
    assertTrue(shows("", 3, 2));
    // An empty id is not remembered, so the same empty id shows again.
    assertTrue("no id is never a duplicate", shows("", 3, 2));
    MainActivity.inForeground = true;
    // While the activity is in front, no message alert is shown.
    assertFalse("foreground", shows("e", 3, 2));
  }

  @Test public void inviteRingsUntilItTimesOut() throws Exception {
    startConnected();
    norrenix.push(3, signal("c1", "invite", 3, 2).toString());
    // The call alert is posted under ID 9033.
    await(() -> notifications().getNotification(9033) != null);
    assertEquals("Incoming Norrenix video call. Tap to answer or decline.",
        shadowOf(notifications().getNotification(9033)).getContentText());
    // The pending call is stored together with a received_at value.
    assertTrue(new JSONObject(prefs().getString(KEY_PENDING_CALL, null)).has("received_at"));
    // Idling 45 seconds of main-looper time is expected to let the ring time out, clearing both
    // the stored call and its alert.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
    assertNull(prefs().getString(KEY_PENDING_CALL, null));
    assertNull(notifications().getNotification(9033));
  }

  @Test public void signalRules() throws Exception {
    startConnected();
    service.handleSignal(signal("c1", "invite", 3, 2));
    // With the alert cancelled by hand, a repeated invite for the same call_id would show up if it
    // posted again.
    manager().cancel(9033);
    service.handleSignal(signal("c1", "invite", 3, 2));
    assertNull("repeat invite", notifications().getNotification(9033));
    // A cancel for another call_id leaves c1 pending.
    service.handleSignal(signal("c2", "cancel", 3, 2));
    assertNotNull("other call_id", prefs().getString(KEY_PENDING_CALL, null));
    // A hangup with c1's call_id clears it.
    service.handleSignal(signal("c1", "hangup", 3, 2));
    assertNull(prefs().getString(KEY_PENDING_CALL, null));
    // Invites from the user themself, or with conversation 0, store nothing.
    service.handleSignal(signal("c3", "invite", 3, 1));
    service.handleSignal(signal("c4", "invite", 0, 2));
    assertNull("own or no conversation", prefs().getString(KEY_PENDING_CALL, null));
  }

  @Test public void clearPendingCallClearsOnlyTheMatchingCall() {
    // The call alert is posted directly, with no service running, so clearPendingCall is tested on
    // its own.
    Notification alert = new Notification.Builder(app, "norrenix_calls")
        .setSmallIcon(R.drawable.ic_notification).build();
    manager().notify(9033, alert);
    prefs().edit().putString(KEY_PENDING_CALL, "{\"call_id\":\"a\"}").commit();
    // A call_id that does not match leaves both the stored call and the alert alone.
    BackgroundNotificationService.clearPendingCall(app, "b");
    assertNotNull(prefs().getString(KEY_PENDING_CALL, null));
    assertNotNull(notifications().getNotification(9033));
    BackgroundNotificationService.clearPendingCall(app, "a");
    assertNull(prefs().getString(KEY_PENDING_CALL, null));
    assertNull(notifications().getNotification(9033));
    // Stored text that is not valid JSON is removed whatever call_id is passed.
    prefs().edit().putString(KEY_PENDING_CALL, "{corrupt").commit();
    BackgroundNotificationService.clearPendingCall(app, "a");
    assertNull(prefs().getString(KEY_PENDING_CALL, null));
    // With nothing stored, the alert is still cancelled.
    manager().notify(9033, alert);
    BackgroundNotificationService.clearPendingCall(app, "a");
    assertNull("nothing stored still cancels", notifications().getNotification(9033));
  }

  @Test public void stopActionDisconnectsAndStops() throws Exception {
    startConnected();
    // Leaves a call pending so the stop can be seen clearing it.
    service.handleSignal(signal("c1", "invite", 3, 2));
    int result = service.onStartCommand(
        new Intent(app, BackgroundNotificationService.class).setAction(ACTION_STOP), 0, 2);
    assertEquals(Service.START_NOT_STICKY, result);
    assertNull(service.socket);
    assertNull(prefs().getString(KEY_PENDING_CALL, null));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void answersPingsAndRetriesDroppedOrSilentSockets() {
    startConnected();
    // A ping from the server must be answered with a pong frame.
    norrenix.socket.send("{\"event\":\"pusher:ping\",\"data\":{}}");
    await(() -> norrenix.received.contains("{\"event\":\"pusher:pong\",\"data\":{}}"));
    // Each drop schedules a retry at the current delay and doubles it. The second round expects
    // the doubled value to carry over across the successful reconnect: the retry fires at 10000,
    // and 20000 is left afterwards.
    for (long retry : new long[] {5000L, 10000L}) {
      // The fake server closes the socket from its side.
      norrenix.socket.close(1001, "gone");
      await(() -> service.socket == null);
      assertEquals("Connection lost. Reconnecting to Norrenix", BackgroundNotificationService.statusMessage);
      assertEquals(retry * 2, service.retryDelay);
      // Idling the posted delay runs the reconnect task.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(retry));
      await(() -> BackgroundNotificationService.connected);
    }
    norrenix.silent = true;
    // With pongs withheld, idling the 120-second activity timeout makes the service send a ping.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    await(() -> norrenix.received.contains("{\"event\":\"pusher:ping\",\"data\":{}}"));
    // The further 30 seconds cover the pong wait, after which cleanup drops the socket.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertNull(service.socket);
    assertEquals("Connection lost. Reconnecting to Norrenix", BackgroundNotificationService.statusMessage);
  }

  @Test public void pusherErrorStopsRetriesAndStaleCallbacksAreIgnored() {
    startConnected();
    // A listener from an earlier generation, whose error and close must change nothing.
    SocketListener stale = new SocketListener(service, service.generation - 1);
    stale.onMessage(service.socket, "{\"event\":\"pusher:error\",\"data\":{\"code\":4001,\"message\":\"No\"}}");
    stale.onClosed(service.socket, 1000, "");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(BackgroundNotificationService.connected);
    assertFalse(service.stopping);
    // Code 4001 falls in 4000 to 4099, so the service stops retrying and shows the server's
    // message.
    norrenix.socket.send("{\"event\":\"pusher:error\",\"data\":{\"code\":4001,\"message\":\"Over quota\"}}");
    norrenix.socket.close(4001, "Over quota");
    await(() -> !BackgroundNotificationService.connected);
    assertTrue(service.stopping);
    assertEquals("Over quota", BackgroundNotificationService.statusMessage);
    // No retry was scheduled, so the delay is still at its first value of 5000.
    assertEquals(5000L, service.retryDelay);
  }

  @Test public void fetchAuthSignatureReturnsNullOnEachFailure() throws Exception {
    // The service is created but not started, so no socket runs and the auth call is tested
    // directly on a hand-set config.
    controller = Robolectric.buildService(BackgroundNotificationService.class).create();
    service = controller.get();
    service.config = new JSONObject(CONFIG);
    assertEquals("k:sig", service.fetchAuthSignature("1.2", "private-conversation.3").getString("auth"));
    // The next four auth POSTs get, in order, a 403, an empty body, a body that is not JSON, and a
    // dropped connection; each should yield null.
    norrenix.authResponses.add(new MockResponse().setResponseCode(403).setBody("{}"));
    norrenix.authResponses.add(new MockResponse().setBody(""));
    norrenix.authResponses.add(new MockResponse().setBody("<html>"));
    norrenix.authResponses.add(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
    for (int attempt = 0; attempt < 4; attempt++) {
      assertNull(service.fetchAuthSignature("1.2", "private-conversation.3"));
    }
    // Without the session cookie, no signature is returned either.
    CookieManager.getInstance().removeAllCookies(null);
    assertNull(service.fetchAuthSignature("1.2", "private-conversation.3"));
  }

  @Test public void destroyClosesTheSocketExecutorAndIdleConnections() {
    startConnected();
    // This pool mirror records each connection the client acquires and the calls that hold it.
    ConnectionPoolCore pool = service.httpClient.connectionPool.delegate;
    // Waits for a connection that no call holds, so there is an idle one to watch.
    await(() -> !pool.connections.isEmpty() && pool.connections.peek().calls.isEmpty());
    Socket idle = pool.connections.peek().socket;
    // After destroy, the test expects the socket gone, both executors shut down, and the idle
    // connection evicted with its socket closed.
    controller.destroy();
    // Clearing controller keeps tearDown from destroying the service a second time.
    controller = null;
    assertNull(service.socket);
    assertTrue(service.executor.isShutdown());
    assertTrue(service.httpClient.dispatcher.executorService().isShutdown());
    assertTrue(pool.connections.isEmpty());
    assertTrue(idle.isClosed());
  }

  @Test public void mainActivityShowsNorrenixAndItsPageTurnsNotificationsOnAndOff() {
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    // The WebView is the first child of the content view.
    WebView webView = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://norrenix.com/", shadowOf(webView).getLastLoadedUrl());
    assertSame(activity.get(), shadowOf(webView).getJavascriptInterface("NorrenixAndroid"));
    assertTrue(MainActivity.inForeground);
    activity.pause();
    assertFalse(MainActivity.inForeground);

    // Starting disabled means the service can only connect if enableBackgroundNotifications turns
    // the flag back on.
    prefs().edit().putBoolean(KEY_ENABLED, false).commit();
    activity.get().enableBackgroundNotifications(CONFIG);
    // Robolectric records a started service's intent without running it, so the service is built
    // from that intent here.
    Intent start = shadowOf(app).getNextStartedService();
    controller = Robolectric.buildService(BackgroundNotificationService.class, start).create().startCommand(0, 1);
    service = controller.get();
    await(() -> BackgroundNotificationService.connected);
    activity.get().disableBackgroundNotifications();
    Intent stop = shadowOf(app).getNextStartedService();
    assertFalse(prefs().getBoolean(KEY_ENABLED, true));
    // The stop intent is delivered by hand in the same way.
    service.onStartCommand(stop, 0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(service.socket);
  }

  /**
   * Builds, creates and starts the service with the given config extra, using startId 1.
   */
  private void start(String config) {
    controller = Robolectric.buildService(BackgroundNotificationService.class, intent(config))
        .create().startCommand(0, 1);
    service = controller.get();
  }

  /**
   * Connecting is done once both CONFIG conversations, 3 and 7, have confirmed subscriptions; the
   * set is read under the same lock the listener adds to it with.
   */
  private void startConnected() {
    start(CONFIG);
    await(() -> {
      synchronized (service.activeConversationIds) {
        return service.activeConversationIds.size() == 2;
      }
    });
  }

  /**
   * Cancels all notifications first, so the result reflects only this message.
   */
  private boolean shows(String id, int conversationId, int senderId) throws Exception {
    manager().cancelAll();
    service.showMessageNotification(new JSONObject("{\"message\":{\"id\":\"" + id
        + "\",\"conversation_id\":" + conversationId + ",\"sender_id\":" + senderId + "}}"));
    return notifications().getNotification("message", conversationId) != null;
  }

  /**
   * Builds a call signal shaped like those the service reads from conversation events.
   */
  private static JSONObject signal(String callId, String type, int conversationId, int fromUserId)
      throws Exception {
    return new JSONObject().put("call_id", callId).put("type", type).put("call_mode", "video")
        .put("conversation_id", conversationId).put("from_user_id", fromUserId);
  }

  /**
   * Returns CONFIG with one field replaced or added.
   */
  private static String with(String field, Object value) throws Exception {
    return new JSONObject(CONFIG).put(field, value).toString();
  }

  private Intent intent(String config) {
    return new Intent(app, BackgroundNotificationService.class)
        .putExtra("background_notification_config", config);
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private NotificationManager manager() {
    return app.getSystemService(NotificationManager.class);
  }

  private org.robolectric.shadows.ShadowNotificationManager notifications() {
    return shadowOf(manager());
  }

  /**
   * Polls at most 500 times at 10 ms, about five seconds, and idles the main looper on each pass
   * so that posted callbacks run while the socket threads make progress.
   */
  private static void await(BooleanSupplier condition) {
    for (int wait = 0; !condition.getAsBoolean(); wait++) {
      assertTrue("timed out", wait < 500);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
