/*
 * Covers MainActivity's Play services paths: the advertising id and device info handed over on
 * start, and token registration through RegistrationIntentService. It also covers push messages
 * turned into notifications by MyGcmListenerService, token refresh via
 * MyInstanceIDListenerService, and achievements through Games.Achievements. The tests play the
 * system's role by pulling started service intents off the application shadow and running them by
 * hand. await sleeps without idling the looper, so it serves calls made off the main thread. setUp
 * clears the call record and the achievement state.
 */
package jp.co.mellenex.grimms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.mellenex.grimms.MainActivity.Commands;
import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest
{
    private Application app;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        Games.Achievements.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, and returns null if the call never
     * appears.
     */
    private static ShadowNative.Call await(String name) throws InterruptedException
    {
        for (int i = 0; i < 500 && ShadowNative.last(name) == null; i++) Thread.sleep(10);
        return ShadowNative.last(name);
    }

    /** The registration intents the app started, taken from the record. */
    private List<Intent> registrations()
    {
        List<Intent> found = new ArrayList<Intent>();
        // Drains the queue of started service intents, so a later call sees only services started
        // since.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only intents aimed at RegistrationIntentService are kept; any other started service
            // is dropped here.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) found.add(i);
        }
        return found;
    }

    /** Plays the system's part: runs the one registration the app started. */
    private void runRegistration()
    {
        List<Intent> found = registrations();
        assertEquals(1, found.size());
        Intent started = found.get(0);
        // Runs onHandleIntent directly on a created service, then idles the looper for anything it
        // posted.
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedToken()
    {
        // The token lives under device_token in the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("device_token", null);
    }

    @Test
    public void startHandsTheEngineAdvertisingIdAndDeviceInfo() throws Exception
    {
        start();
        Object[] ad = await("notifyAdvertisingID").args;
        // ad[0] must be false and ad[1] a non-empty id; the second start below must hand over the
        // same id.
        assertEquals(false, ad[0]);
        assertTrue(((String) ad[1]).length() > 0);
        Object[] info = await("notifyDeviceInfo").args;
        assertEquals(Build.MODEL, info[0]);
        assertEquals(Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")", info[1]);

        ShadowNative.clear();
        start();
        assertEquals(ad[1], await("notifyAdvertisingID").args[1]);
    }

    @Test
    public void registerHandsTheStoredTokenAndUnregisterHandsNone()
    {
        MainActivity activity = start();
        runRegistration();
        String token = storedToken();
        assertNotNull(token);

        activity.requestPushNotify(Commands.PUSH_NOTIFY_REGIST_TOKEN);
        // Registering hands true and the stored token; unregistering hands false and an empty
        // string.
        assertEquals(true, ShadowNative.last("notifyPushNotifyResult").args[0]);
        assertEquals(token, ShadowNative.last("notifyPushNotifyResult").args[1]);

        activity.requestPushNotify(Commands.PUSH_NOTIFY_UNREGIST_TOKEN);
        assertEquals(false, ShadowNative.last("notifyPushNotifyResult").args[0]);
        assertEquals("", ShadowNative.last("notifyPushNotifyResult").args[1]);
    }

    @Test
    public void pushMessagePostsNotification()
    {
        Intent push = new Intent().putExtra("from", "/topics/global").putExtra("message", "Event starts now");
        // Start id 1 delivers the push intent through the service's normal start path.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0; the second message below is read back from the same id.
        Notification posted = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).getContentTitle());
        assertEquals("Event starts now", shadowOf(posted).getContentText());
        // Tapping opens MainActivity with the message as an extra.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Event starts now", open.getStringExtra("message"));

        // A second message while the first is untapped: its notification opens with its own data.
        push.putExtra("message", "Event ends soon");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 2);
        open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("Event ends soon", open.getStringExtra("message"));
    }

    @Test
    public void tokenRefreshRegistersAgainWhileTheGameRuns()
    {
        // With a token already stored, start() launches no registration.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_token", "old").commit();
        start();
        assertTrue(registrations().isEmpty());

        // A token refresh starts a registration even though a token exists.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        runRegistration();
        // Together the two checks require a fresh token rather than the seeded three-character
        // one.
        assertTrue(storedToken().length() > 3 && !"old".equals(storedToken()));
    }

    @Test
    public void loginAndReportAchievements()
    {
        MainActivity activity = start();
        // Login must report back through notifyGameCenterLoginResult; its args are not checked.
        activity.requestGameCenter(Commands.GAME_CENTER_LOGIN, "", false, 0f);
        assertNotNull(ShadowNative.last("notifyGameCenterLoginResult"));

        // A value of 100 unlocks the achievement, while 25 is recorded as 25 steps and leaves it
        // locked.
        activity.requestGameCenter(Commands.GAME_CENTER_REPORT_ACHIEVEMENT, "done", false, 100f);
        activity.requestGameCenter(Commands.GAME_CENTER_REPORT_ACHIEVEMENT, "steps", false, 25f);
        assertTrue(Games.Achievements.isUnlocked("done"));
        assertFalse(Games.Achievements.isUnlocked("steps"));
        assertEquals(25, Games.Achievements.getSteps("steps"));
    }

    @Test
    public void achievementsScreenSignOutTurnsAutoLoginOffAndShowSignsInAgain()
    {
        MainActivity activity = start();
        activity.requestGameCenter(Commands.GAME_CENTER_SHOW_ACHIEVEMENT, "", false, 0f);
        assertNotNull(ShadowNative.last("notifyGameCenterShowAchievementResult"));
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // Showing achievements starts an activity for result with ACTION_SHOW_ACHIEVEMENTS.
        assertEquals(Games.Achievements.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());

        // Result code 10001 with no data counts as a sign-out, and the report right after it is
        // dropped.
        shadowOf(activity).receiveResult(shown.intent, 10001, null);
        activity.requestGameCenter(Commands.GAME_CENTER_REPORT_ACHIEVEMENT, "a", false, 100f);
        assertFalse(Games.Achievements.isUnlocked("a"));

        // A fresh start still drops reports, so the sign-out outlives the activity.
        MainActivity next = start();
        next.requestGameCenter(Commands.GAME_CENTER_REPORT_ACHIEVEMENT, "b", false, 100f);
        assertFalse(Games.Achievements.isUnlocked("b"));

        // Show now starts no screen at once. After idling the looper, the same report unlocks, so
        // show signed in again.
        next.requestGameCenter(Commands.GAME_CENTER_SHOW_ACHIEVEMENT, "", false, 0f);
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idle();
        next.requestGameCenter(Commands.GAME_CENTER_REPORT_ACHIEVEMENT, "b", false, 100f);
        assertTrue(Games.Achievements.isUnlocked("b"));
    }
}
