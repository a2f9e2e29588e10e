/*
 * Game-facing front end for SoundManager. It maps SoundEffect, VoiceClip and AudioTrack values to
 * relative paths under data/sound/se, voice and bgm, clamps volumes to 0..1, and forwards pause,
 * resume, mute and headset changes. Every method first checks that a manager exists, so calls
 * before initialize or after release do nothing and the getters return 0. When BGM or voice
 * playback is disabled or fails, the item's ordinal is reported through Native.notifySoundResult
 * with the matching command.
 */
package jp.co.mellenex.grimms;

import android.content.Context;

import java.io.File;

public class SoundController {
    public SoundController() {}

    /**
     * Each call builds a new SoundManager; basePath is the directory against which the relative
     * paths are resolved.
     */
    public void initialize(Context context, String basePath) {
        soundManager = new SoundManager();
        soundManager.initialize(context, basePath);
    }

    private SoundManager soundManager;

    /**
     * Set only after SoundManager accepts a request; the stop methods never clear these.
     */
    private VoiceClip currentVoice;
    private AudioTrack currentBgm;

    /**
     * Reflects only SoundManager's global disabled flag. The per-kind flags are checked inside
     * SoundManager, where they make play calls succeed silently.
     */
    private boolean isDisabled() {
        if(soundManager != null) {
            return soundManager.isDisabled();
        }else {
            return false;
        }
    }

    // bgm ------------------------------------------
    public void stopBgm() {
        if(soundManager != null) {
            // Non-forced stop: if a track is still preparing, SoundManager queues the stop until
            // preparation ends.
            soundManager.stopBgm(false);
        }
    }

    public void setBgmVolume(float volume) {
        if(soundManager != null) {
            // Clamps before forwarding; for example, 1.5 becomes 1 and -0.2 becomes 0.
            soundManager.setBgmVolume(Math.max(0, Math.min(volume, 1)));
        }
    }

    public void playBgm(AudioTrack track, boolean loop) {
        if(soundManager != null) {
            DebugLogger.logDebug("MySoundManager", "data/sound/bgm" + File.separator + track.toString());
            // Checked here because SoundManager would return true when disabled, and the native
            // side would then get no result.
            if(isDisabled())
            {
                DebugLogger.logDebug("MySoundManager", "Sound disable!!!");
                Native.notifySoundResult(MainActivity.Commands.BGM, track.ordinal());
                return;
            }
            if (soundManager.playBgm("data/sound/bgm" + File.separator + track.toString(), loop)) {
                currentBgm = track;
            } else {
                // A false result (player released or file failed to open) is reported the same way
                // as the disabled case.
                Native.notifySoundResult(MainActivity.Commands.BGM, track.ordinal());
            }
        }
    }

    // se ------------------------------------------

    public void stopSe(SoundEffect effect) {
        if (soundManager != null) {
            DebugLogger.logDebug("MySoundManager", "data/sound/se" + File.separator + effect.toString());

            // This path must equal the string SoundManager built at initialize, because the lookup
            // uses exact equality.
            soundManager.stopSe("data/sound/se" + File.separator + effect.toString());
        }
    }

    public void playSe(SoundEffect effect, boolean loop) {
        if(soundManager != null) {
            DebugLogger.logDebug("MySoundManager", "data/sound/se" + File.separator + effect.toString());
            // An empty file name means no sound. It is checked after logging, so the request still
            // appears in the log.
            if(effect.toString().length() == 0)
            {
                //効果音なし
                return;
            }
            soundManager.playSe("data/sound/se" + File.separator + effect.toString(), loop);
        }
    }

    // voice ------------------------------------------
    public void playVoice(VoiceClip voice) {
        if(soundManager != null) {
            DebugLogger.logDebug("MySoundManager", "data/sound/voice" + File.separator + voice.toString());
            if(isDisabled())
            {
                DebugLogger.logDebug("MySoundManager", "Sound disable!!!");
                Native.notifySoundResult(MainActivity.Commands.VOICE, voice.ordinal());
                return;
            }
            // SoundManager may also return true without playing, for example when the same voice
            // is already running or a request is parked while another is preparing.
            if (soundManager.playVoice("data/sound/voice" + File.separator + voice.toString())) {
                currentVoice = voice;
            } else {
                Native.notifySoundResult(MainActivity.Commands.VOICE, voice.ordinal());
            }
        }
    }
    public void setMuted(boolean muted) {
        if(soundManager != null) {
            soundManager.setMuted(muted);
        }
    }

    /**
     * Stops every tracked effect stream, unlike stopSe(effect), which stops only one.
     */
    public void stopSe() {
        if(soundManager != null) {
            soundManager.stopAllSe();
        }
    }
    public void setSeVolume(float volume) {
        if(soundManager != null) {
            soundManager.setSeVolume(Math.max(0, Math.min(volume, 1)));
        }
    }

    public void setHeadsetPlugged(boolean plugged) {
        if(soundManager != null) {
            soundManager.setHeadsetPlugged(plugged);
        }
    }

    public void stopVoice() {
        if(soundManager != null) {
            // Non-forced, like stopBgm: a voice still preparing gets its stop queued.
            soundManager.stopVoice(false);
        }
    }

    public void setVoiceVolume(float volume) {
        if(soundManager != null) {
            soundManager.setVoiceVolume(Math.max(0, Math.min(volume, 1)));
        }
    }

    public float getBgmVolume() {
        if(soundManager != null) {
            return soundManager.getBgmVolume();
        }else {
            return 0;
        }
    }

    public float getSeVolume() {
        if(soundManager != null) {
            return soundManager.getSeVolume();
        }else {
            return 0;
        }
    }

    public float getVoiceVolume() {
        if(soundManager != null) {
            return soundManager.getVoiceVolume();
        }else {
            return 0;
        }
    }

    public void pause() {
        if(soundManager != null) {
            soundManager.onPause();
        }
    }

    public void resume() {
        if(soundManager != null) {
            soundManager.onResume();
        }
    }

    /**
     * Clearing the field turns all later calls into no-ops; initialize must run again before
     * anything can play.
     */
    public void release() {
        if(soundManager != null) {
            soundManager.release();
            soundManager = null;
        }
    }
}
