/*
 * Exercises MainActivity's sound calls for three channels: BGM and VOICE through MediaPlayer, SE
 * through a SoundPool. Files are resolved under the mounted path's data/sound folder. setUp
 * registers media info so Robolectric's MediaPlayer can prepare the two files. It captures each
 * player as it is created, taking the first as BGM and the second as voice, so the order the
 * activity creates them matters. Tests cover playback, volume clamping, muting by ringer mode and
 * headset broadcasts, and which calls get a notifySoundResult.
 */
package jp.co.mellenex.grimms;

import static jp.co.mellenex.grimms.MainActivity.Commands.BGM;
import static jp.co.mellenex.grimms.MainActivity.Commands.SE;
import static jp.co.mellenex.grimms.MainActivity.Commands.VOICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    /**
     * Built from mountedMainPath; by the assertions, id 0 maps to bgm/intro.ogg, voice/a56.ogg and
     * se/select_01.ogg.
     */
    private static final String SOUND = "/mnt/obb/main/data/sound/";
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowMediaPlayer bgm;
    private ShadowMediaPlayer voice;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        for (String file : new String[] {"bgm/intro.ogg", "voice/a56.ogg"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects players in creation order for the index lookups below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mountedMainPath", "/mnt/obb/main");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bgm = shadowOf(players.get(0));
        voice = shadowOf(players.get(1));
    }

    private int sePlays()
    {
        // Reads the private fields soundController, soundManager and sePool by reflection, so
        // renaming any of them breaks this helper.
        Object manager = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "soundController"), "soundManager");
        SoundPool pool = ReflectionHelpers.getField(manager, "sePool");
        return shadowOf(pool).getPathPlaybacks(SOUND + "se/select_01.ogg").size();
    }

    private void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idles the looper so receivers registered on the main thread handle the broadcast before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bgmSeAndVoicePlayFromTheMountedPathStopAndTakeClampedVolumes()
    {
        activity.playNativeSound(BGM, 0, true);
        activity.playNativeSound(SE, 0, false);
        activity.playNativeSound(VOICE, 0, false);

        assertEquals(DataSource.toDataSource(SOUND + "bgm/intro.ogg"), bgm.getDataSource());
        assertEquals(STARTED, bgm.getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(DataSource.toDataSource(SOUND + "voice/a56.ogg"), voice.getDataSource());
        assertEquals(STARTED, voice.getState());
        assertEquals(1, sePlays());
        // Of the three plays, only SE produces a notifySoundResult.
        assertEquals("[notifySoundResult(SE, 0)]", ShadowNative.calls("notifySoundResult").toString());

        // Volumes are clamped to 0..1: 1.5 becomes 1, -0.2 becomes 0, and 0.5 stays and reaches
        // the voice player at once.
        activity.setNativeSoundVolume(BGM, 1.5f);
        activity.setNativeSoundVolume(SE, -0.2f);
        activity.setNativeSoundVolume(VOICE, 0.5f);
        assertEquals(1f, activity.getNativeSoundVolume(BGM), 0f);
        assertEquals(0f, activity.getNativeSoundVolume(SE), 0f);
        assertEquals(0.5f, activity.getNativeSoundVolume(VOICE), 0f);
        assertEquals(0.5f, voice.getLeftVolume(), 0f);

        activity.stopNativeSound(BGM, 0);
        activity.stopNativeSound(VOICE, 0);
        assertEquals(IDLE, bgm.getState());
        assertEquals(IDLE, voice.getState());
    }

    @Test
    public void silentVibrateAndHeadsetMuteAndUnmute()
    {
        // 0.8 is the BGM volume each unmute below must restore.
        activity.setNativeSoundVolume(BGM, 0.8f);
        activity.playNativeSound(BGM, 0, true);
        Intent ringer = new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION);
        Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);

        // Silent mode zeros BGM, starts voice at 0 and skips SE playback altogether.
        broadcast(ringer.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        assertEquals(0f, bgm.getLeftVolume(), 0f);
        activity.playNativeSound(VOICE, 0, false);
        assertEquals(0f, voice.getLeftVolume(), 0f);
        activity.playNativeSound(SE, 0, false);
        assertEquals(0, sePlays());
        // A plugged headset (state 1) unmutes even in silent mode: BGM returns to 0.8 and voice to
        // 1. Unplugging mutes again.
        broadcast(headset.putExtra("state", 1));
        assertEquals(0.8f, bgm.getLeftVolume(), 0f);
        assertEquals(1f, voice.getLeftVolume(), 0f);
        broadcast(headset.putExtra("state", 0));
        assertEquals(0f, bgm.getLeftVolume(), 0f);
        // Normal ringer mode restores the volume; vibrate mutes like silent.
        broadcast(ringer.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        assertEquals(0.8f, bgm.getLeftVolume(), 0f);
        broadcast(ringer.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
        assertEquals(0f, bgm.getLeftVolume(), 0f);
    }

    @Test
    public void unknownIdDoesNothingAndWithoutPlayerTheEngineGetsTheResult()
    {
        // Id 1 maps to no sound, so nothing plays and nothing is reported.
        activity.playNativeSound(BGM, 1, false);
        activity.playNativeSound(SE, 1, false);
        activity.playNativeSound(VOICE, 1, false);
        assertEquals(IDLE, bgm.getState());
        assertEquals(IDLE, voice.getState());
        assertEquals(0, sePlays());
        assertTrue(ShadowNative.calls("notifySoundResult").isEmpty());

        // After destroy there are no players, and play and stop are each answered with
        // notifySoundResult in call order.
        controller.pause().stop().destroy();
        activity.playNativeSound(BGM, 0, false);
        activity.stopNativeSound(VOICE, 0);
        assertEquals("[notifySoundResult(BGM, 0), notifySoundResult(VOICE, 0)]", ShadowNative.calls("notifySoundResult").toString());
    }
}
