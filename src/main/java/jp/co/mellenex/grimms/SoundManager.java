/*
 * Plays background music and voice through two MediaPlayer instances, and short effects through a
 * SoundPool that initialize fills with every SoundEffect file, all resolved against basePath. Each
 * player tracks its current name, a preparing flag and queued stop, release and replay requests.
 * When async preparation is on, calls made during preparation are parked and replayed in the
 * onPrepared listener. Mute, which is ignored while a headset is plugged, zeroes BGM and voice
 * volume and suppresses effects. onPause and onResume pause and restart only what was playing.
 * initialize must run before any playback.
 */
package jp.co.mellenex.grimms;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoundManager {
    // fade
    private static WeakReference<SoundManager> instance;
    /**
     * Message 1 is one fade step. While fadingOut is set and BGM is playing, it lowers fadeVolume
     * by 0.1, maps the result onto a log curve and reschedules itself 100 ms later. Once
     * fadeVolume is 0.1 or below, it stops the track. If BGM has already stopped, the fade just
     * ends.
     */
    private static Handler fadeHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            // The manager is reached only through the weak reference to the last initialized
            // instance, so steps do nothing once that instance is collected.
            if(SoundManager.instance.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if(SoundManager.instance.get().fadingOut) {
                        if(SoundManager.instance.get().isBgmPlaying()) {
                            if(SoundManager.instance.get().fadeVolume > 0.1f) {
                                SoundManager.instance.get().fadeVolume -= 0.1f;
                                DebugLogger.logDebug("SoundManager", "fade volume set " + SoundManager.instance.get().fadeVolume);
                                // Log curve from fadeVolume to player volume: 1.0 gives 1 -
                                // log(1)/log(100) = 1; 0.9 gives 1 - log(10.9)/log(100) ≈ 0.48;
                                // 0.5 gives 1 - log(50.5)/log(100) ≈ 0.15.
                                float volume = 1.0f - (float)(Math.log(100 - SoundManager.instance.get().fadeVolume * 99) / Math.log(100));
                                SoundManager.instance.get().bgmPlayer.setVolume(volume, volume);
                                SoundManager.fadeHandler.sendEmptyMessageDelayed(1, 100);
                            }else {
                                DebugLogger.logDebug("SoundManager", "fade stop_bgm");
                                SoundManager.instance.get().fadingOut = false;
                                SoundManager.instance.get().stopBgm(false);
                            }
                        }else {
                            SoundManager.instance.get().fadingOut = false;
                        }
                    }
                    break;
                default:
                    super.dispatchMessage(msg);
                    break;
            }
        }
    };
    private MediaPlayer bgmPlayer = null;
    private MediaPlayer voicePlayer = null;
    private SoundPool sePool = null;

    private String bgmName = null;
    private String voiceName = null;
    private String basePath = null;
    private Context context = null;
    /**
     * seNames, seIds and seStreams are parallel arrays indexed by SoundEffect ordinal. seStreams
     * holds the last stream started for each effect, and 0 means none.
     */
    private int[] seIds = null;
    private int seCount;
    private String[] seNames = null;
    private int[] seStreams = null;

    /**
     * Set between onPause and onResume; any track that starts in that window is paused right after
     * it starts.
     */
    private boolean paused = false;
    /**
     * Marks a track that onPause paused, so onResume restarts it and playBgm treats the same name
     * as still current.
     */
    private boolean bgmPausedByPause = false;
    private boolean voicePausedByPause = false;

    /**
     * stopBgm clears this and removes pending step messages when it stops a playing track, so a
     * reset player is not faded further.
     */
    private boolean fadingOut = false;

    /**
     * Chooses between passing setDataSource the descriptor of a FileInputStream or the plain path.
     */
    private boolean useFileDescriptor = false;

    private float bgmVolume;
    private float seVolume;
    private float voiceVolume;
    private float fadeVolume = 1f;

    /**
     * The global flag; isBgmDisabled, isVoiceDisabled and isSeDisabled return true if either it or
     * their own flag is set.
     */
    private boolean disabled = false;
    private boolean bgmDisabled = false;
    private boolean voiceDisabled = false;
    private boolean seDisabled = false;

    /**
     * When set, a request for the voice already playing restarts it from the beginning instead of
     * being ignored.
     */
    private boolean restartVoice = false;

    /**
     * Chooses prepareAsync with an onPrepared listener instead of a blocking prepare.
     */
    private boolean bgmAsync = false;
    private boolean voiceAsync = false;

    /**
     * bgmPreparing runs from playBgm until onPrepared. Meanwhile, pendingBgm keeps only the latest
     * requested name along with its loop flag, and the two queued flags hold a stop or release
     * until preparation ends.
     */
    private boolean bgmPreparing = false;
    private String pendingBgm =null;
    private boolean pendingBgmLoop;
    private boolean bgmStopQueued = false;
    private boolean bgmReleaseQueued = false;

    private boolean voicePreparing = false;
    private String pendingVoice = null;
    private boolean voiceStopQueued = false;
    private boolean voiceReleaseQueued = false;


    /**
     * Muting takes effect only while no headset is plugged.
     */
    private boolean muted = false;
    private boolean headsetPlugged = false;

    // コンストラクタ
    SoundManager() {
        // Players stay null until initialize, so every method that checks them returns early
        // before then.
        bgmPlayer = null;
        voicePlayer = null;
        sePool = null;

        bgmName = null;
        voiceName = null;
        basePath = null;
        context = null;

        seIds = null;
        seNames = null;
        seStreams = null;

        paused = false;
        bgmPausedByPause = false;
        voicePausedByPause = false;

        fadingOut = false;
        useFileDescriptor = false;

        bgmVolume = 1.0f;
        seVolume = 1.0f;
        voiceVolume = 1.0f;
        fadeVolume = 1.0f;

        disabled = false;
        bgmDisabled = false;
        voiceDisabled = false;
        seDisabled = false;

        restartVoice = false;

        bgmAsync = false;
        voiceAsync = false;

        bgmPreparing = false;
        pendingBgm = null;

        pendingBgmLoop = false;
        bgmStopQueued = false;
        bgmReleaseQueued = false;
        voicePreparing = false;
        pendingVoice = null;
        voiceStopQueued = false;
        voiceReleaseQueued = false;

        muted = false;
        headsetPlugged = false;
    }
    // 初期化: BGM・ボイスのプレイヤー、全効果音を読み込んだSoundPool、ファイルの基準パス
    public void initialize(Context context, String basePath) {
        // Replaced on each call, so the fade handler always follows the most recently initialized
        // manager.
        instance = new WeakReference<SoundManager>(this);
        this.context = context;
        this.basePath = basePath;
        bgmPlayer = new MediaPlayer();
        voicePlayer = new MediaPlayer();
        SoundEffect[] effects = SoundEffect.values();
        seCount = effects.length;
        seNames = new String[seCount];
        seIds = new int[seCount];
        seStreams = new int[seCount];
        // Allows as many simultaneous streams as there are effects, one for each SoundEffect.
        sePool = new SoundPool(seCount, AudioManager.STREAM_MUSIC, 0);
        for (int lp = 0; lp < seCount; lp++) {
            // Built in the same data/sound/se/name form that SoundController sends, because playSe
            // and stopSe match by exact equality.
            seNames[lp] = "data/sound/se" + File.separator + effects[lp].toString();
            seIds[lp] = sePool.load(basePath + File.separator + seNames[lp], 1);
        }
    }
    // ミュート状態に合わせて音量を反映
    private void applyVolumes() {
        // Players still preparing are skipped, because onPrepared applies the right volume itself.
        // Unmuting restores only BGM and voice; effect streams stopped by muting are not
        // restarted.
        if (muted && !headsetPlugged) {
            // Mute BGM and Voice
            if (bgmPlayer != null && !bgmPreparing) bgmPlayer.setVolume(0f, 0f);
            stopAllSe(); // SEを完全停止
            if (voicePlayer != null && !voicePreparing) voicePlayer.setVolume(0f, 0f);
        } else {
            if (bgmPlayer != null && !bgmPreparing) bgmPlayer.setVolume(bgmVolume, bgmVolume);
            if (voicePlayer != null && !voicePreparing) voicePlayer.setVolume(voiceVolume, voiceVolume);
        }
    }
    private String getBasePath() {
        return basePath;
    }
    private boolean isBgmDisabled() {
        if(bgmDisabled){return true;}
        return isDisabled(); // 全体無効設定
    }
    private boolean isVoiceDisabled() {
        if(voiceDisabled) {
            return true;
        }
        return isDisabled(); // 全体無効判定
    }
    private boolean isSeDisabled() {
        if(seDisabled) {
            return true;
        }
        return isDisabled(); // 全体無効判定
    }


    // 個別のボリューム設定
    public void setBgmVolume(float volume) {
        this.bgmVolume = volume;
        // The value is stored even while muted or preparing, and is applied later by applyVolumes
        // or onPrepared.
        if(bgmPlayer != null && !bgmPreparing && (headsetPlugged || !muted)) {
            bgmPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Only affects later playSe calls; streams that are already playing keep their volume.
     */
    public void setSeVolume(float volume) {
        this.seVolume = volume;
    }

    public void setVoiceVolume(float volume) {
        this.voiceVolume = volume;
        // Unlike setBgmVolume, this does not check voicePreparing.
        if (voicePlayer != null && (headsetPlugged || !muted)) {
            voicePlayer.setVolume(volume, volume);
        }
    }

    public float getBgmVolume() {
        return bgmVolume;
    }

    public float getSeVolume() {
        return seVolume;
    }

    public float getVoiceVolume() {
        return voiceVolume;
    }

    // ミュート切り替え
    public void setMuted(boolean value) {
        // An unchanged value returns early, so a repeated setMuted(true) does not stop effects
        // again.
        if (muted == value) return;
        muted = value;
        applyVolumes();
        DebugLogger.logDebug("SoundManager", "Mute " + (muted ? "Enable" : "Disable"));
    }

    public boolean isDisabled() {
        return disabled;
    }

    //////////////////////////////////////////////////////

    public boolean stopSe(String name) {
        // return true when all success or not found name in soundpool/ return false if soundpool released
        if(sePool == null) {
            return false;
        }
        // Linear search by exact name; an unknown name leaves idx at -1 and still returns true.
        int idx = -1;
        for (int lp=0; lp<seCount; lp++) {
            if (seNames[lp].equals(name)) {
                idx = lp;
                break;
            }
        }
        if(idx >= 0) {
            // Only the last stream stored for this effect is stopped; an earlier overlapping play
            // of the same effect keeps sounding.
            if(seStreams[idx] != 0) {
                sePool.stop(seStreams[idx]);
                seStreams[idx] = 0;
            }
        }
        return true;
    }

    // play/pause/stopBgm
    public boolean playBgm(String name, boolean loop) {
        if(bgmPlayer == null) {
            return false;
        }
        String path = getBasePath() + File.separator + name;
        DebugLogger.logDebug("SoundManager", "playBgmFromStorage() request:" + path);
            // Returning true while disabled means callers get success without any sound.
            if(isBgmDisabled())
            {
                return  true;
            }
            if(bgmName != null) {
                // The same name, compared case-insensitively, while preparing, playing or paused
                // by onPause, is treated as already playing and is not restarted.
                if ((bgmPreparing || bgmPausedByPause || bgmPlayer.isPlaying()) && (bgmName.equalsIgnoreCase(name))) {
                    if (bgmPausedByPause && !bgmPreparing) {
                        bgmPlayer.pause();
                    }
                    return true;
                }
            }
            // A different name requested while preparing is parked rather than started; a later
            // request overwrites an earlier one.
            if(bgmPreparing) {
                pendingBgm = name;
                pendingBgmLoop = loop;
                return true;
            }
            if(bgmAsync) {
                bgmPreparing = true;
            }
            // Forced reset returns the player to the idle state that MediaPlayer requires before
            // setDataSource; bgmPreparing set just above does not block it.
            stopBgm(true);
            try {
                if(useFileDescriptor) {
                    FileInputStream fs = new FileInputStream(path);
                    bgmPlayer.setDataSource(fs.getFD());
                    // Closed once setDataSource returns, because the player keeps its own
                    // reference to the descriptor.
                    fs.close();
                }else {
                    bgmPlayer.setDataSource(path);
                }
                bgmPlayer.setLooping(loop);

                if(bgmAsync) {
                    // Checks run in order: a queued release frees the player, a queued stop resets
                    // it, and otherwise, if nothing is parked, the track starts. For example,
                    // playBgm("a") followed by playBgm("b") during preparation leaves "a"
                    // unstarted; the listener then calls playBgm("b"), which resets the player and
                    // loads b.
                    bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            if(bgmReleaseQueued ) {
                                mediaPlayer.release();
                                pendingBgm = null;
                                DebugLogger.logWarning("SoundManager", "playBgmFromStorage() release ");
                            }else if(bgmStopQueued) {
                                DebugLogger.logWarning("SoundManager", "playBgmFromStorage() stop ");
                                stopBgm(true);
                                bgmStopQueued = false;
                            }else if (pendingBgm == null)
                            {
                                // Volume is set here because applyVolumes and setBgmVolume skip a
                                // player that is still preparing.
                                if (muted && !headsetPlugged) {
                                    mediaPlayer.setVolume(0f, 0f);
                                } else {
                                    mediaPlayer.setVolume(bgmVolume, bgmVolume);
                                }
                                bgmPreparing = false;
                                mediaPlayer.start();

                                // If the app was paused during preparation, the track is started
                                // then paused at once. Marking it lets onResume restart it.
                                if(paused) {
                                    mediaPlayer.pause();
                                    bgmPausedByPause = true;
                                }
                                DebugLogger.logDebug("SoundManager", "playBgmFromStorage() request success ");
                            }
                            if(pendingBgm != null) {
                                DebugLogger.logWarning("SoundManager", "playBgmFromStorage() recall (proc queueing in preparing) ");
                                bgmPreparing = false;
                                String request = pendingBgm;
                                pendingBgm = null;
                                playBgm(request, pendingBgmLoop);
                            }else {
                                bgmPreparing = false;
                            }
                        }
                    });
                    bgmPlayer.prepareAsync();
                    // Set right after prepareAsync so that same-name requests during preparation
                    // are recognised as current.
                    bgmName = name;
                }else {
                    // Volume is applied before prepare and start, so a muted track never sounds,
                    // even briefly.
                    if (muted && !headsetPlugged) {
                        bgmPlayer.setVolume(0f, 0f);
                    } else {
                        bgmPlayer.setVolume(bgmVolume, bgmVolume);
                    }
                    bgmPlayer.prepare();
                    bgmPlayer.start();
                    bgmName = name;

                    DebugLogger.logDebug("SoundManager", "playBgmFromStorage() request success ");

                    if(paused) {
                        bgmPlayer.pause();
                        bgmPausedByPause = true;
                    }
                }
                return true;
            }catch (IOException e) {
                e.printStackTrace();
                bgmPreparing = false;
                return false;
            }

    }

    public boolean isBgmPlaying() {
        if(bgmPlayer == null) {
            return false;
        }
        return bgmPlayer.isPlaying();
    }

    public boolean stopBgm(boolean force) {// Processing like stop status
        if(bgmPlayer == null) {
            return false;
        }
        // A non-forced stop during preparation is only queued, and it drops any parked request so
        // that nothing starts afterwards. playBgm and the listener pass force to reset right away.
        if(bgmPreparing && !force) {
            DebugLogger.logWarning("SoundManager", "queueing stopBgm()");
            bgmStopQueued = true;
            pendingBgm = null;
        }else{
            DebugLogger.logDebug("SoundManager", "stopBgm");
            if(bgmPlayer.isPlaying()) {

                // Pending fade steps are removed only while the track is playing, so no step acts
                // on the reset player.
                if(fadingOut) {
                    fadeHandler.removeMessages(1);
                    fadingOut = false;
                }
                bgmPlayer.pause();
            }
            // Reset makes the player ready for the next setDataSource; clearing bgmName means the
            // same name will load fresh next time.
            bgmPlayer.reset();
            bgmPausedByPause = false;
            bgmName = null;
        }
        return true;
    }

    public void setHeadsetPlugged(boolean plugged) {
        // Repeating the same state returns early; a change reapplies volumes at once, e.g.
        // unplugging while muted silences BGM and voice and stops effects.
        if (headsetPlugged == plugged) return;
        headsetPlugged = plugged;
        // イヤホン状態変更時に必ず即時反映
        applyVolumes();
        DebugLogger.logDebug("SoundManager", "HeadSet " + (headsetPlugged ? "Plugged" : "Unplugged"));
    }

    // play/pause/stopVoice
    public boolean playVoice(String name) {
        if(voicePlayer == null) {
            return false;
        }
        String path = getBasePath() + File.separator + name;
            if(isVoiceDisabled()) {
                return true;
            }

            // Skipped while preparing because seekTo needs a prepared player; the name check is
            // case-insensitive, as below.
            if(restartVoice && (voiceName != null) && !voicePreparing && isVoicePlaying() && voiceName.equalsIgnoreCase(name)){
                // 同じボイスが再生中なら先頭から再生し直す
                voicePlayer.seekTo(0);
                return true;
            }

            if(voiceName != null) {
                // Same rule as playBgm: the same name while preparing, playing or paused by
                // onPause is treated as current.
                if ((voicePreparing || voicePausedByPause || voicePlayer.isPlaying()) && (voiceName.equalsIgnoreCase(name))) {
                    if (voicePausedByPause && !voicePreparing) {
                        voicePlayer.pause();
                    }
                    return true;
                }
            }

            // Only the latest parked voice is kept; its replay happens in the listener below.
            if(voicePreparing) {
                pendingVoice = name;
                return true;
            }
            if(voiceAsync) {
                voicePreparing = true;
            }
            // A forced reset, needed before the new setDataSource just as in playBgm.
            stopVoice(true);
            try {

                if(useFileDescriptor) {
                    FileInputStream fs = new FileInputStream(path);
                    voicePlayer.setDataSource(fs.getFD());
                    fs.close();
                }else {
                    voicePlayer.setDataSource(path);
                }

                if(voiceAsync) {
                    // The same decision order as the BGM listener: queued release, then queued
                    // stop, then start if nothing is parked, then replay of a parked request.
                    voicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if(voiceReleaseQueued ) {
                            mediaPlayer.release();
                            pendingVoice = null;
                            DebugLogger.logWarning("SoundManager", "playVoiceFromStorage() release ");
                        }else if(voiceStopQueued) {
                            DebugLogger.logWarning("SoundManager", "playVoiceFromStorage() stop ");
                            stopVoice(true);
                            voiceStopQueued = false;
                        }else if(pendingVoice == null)
                        {
                            if (muted && !headsetPlugged) {
                                mediaPlayer.setVolume(0f, 0f);
                            } else {
                                mediaPlayer.setVolume(voiceVolume, voiceVolume);
                            }
                            voicePreparing = false;
                            mediaPlayer.start();
                            if (paused) {
                                mediaPlayer.pause();
                                voicePausedByPause = true;
                            }
                            DebugLogger.logDebug("SoundManager", "playVoiceFromStorage() request success ");
                        }
                        if(pendingVoice != null) {
                            DebugLogger.logWarning("SoundManager", "playVoiceFromStorage() recall (proc queueing in preparing) ");
                            String request = pendingVoice;
                            pendingVoice = null;
                            voicePreparing = false;
                            playVoice(request);
                        }else {
                            voicePreparing = false;
                        }
                    }
                    });
                    voicePlayer.prepareAsync();
                    // Set immediately so that same-name requests made during preparation are not
                    // parked.
                    voiceName = name;
                }else {
                    if (muted && !headsetPlugged) {
                        voicePlayer.setVolume(0f, 0f);
                    } else {
                        voicePlayer.setVolume(voiceVolume, voiceVolume);
                    }
                    voicePlayer.prepare();
                    voicePlayer.start();
                    voiceName = name;
                    DebugLogger.logDebug("SoundManager", "playVoiceFromStorage() request success " + name);
                    if(paused) {
                        voicePlayer.pause();
                        voicePausedByPause = true;
                    }
                }
                return true;
            }catch (IOException e) {
                e.printStackTrace();
                // As in playBgm: no onPrepared will come to replay requests parked meanwhile.
                voicePreparing = false;
                return false;
            }
    }


    // play/stopSe

    public boolean playSe(String name, boolean loop) {
        // return true when played, disabled or muted / return false if soundpool released, not found or play failed
        if(sePool == null) {
            return false;
        }
        if(isSeDisabled()) {
            return true;
        }
        // Muted without a headset counts as success, but nothing plays and no stream is recorded.
        if (muted && !headsetPlugged) {
            return true;
        }

        int idx = -1;
        for (int lp=0; lp<seCount; lp++) {
            if (seNames[lp].equals(name)) {
                idx = lp;
                break;
            }
        }
        // SoundPool loop count: -1 repeats until stopped, and 0 plays once.
        int loopCount = loop ? -1 : 0;
        if (idx >= 0) {
            // Plays at priority 0 and normal rate; storing the stream replaces the previous id for
            // this effect.
            seStreams[idx] =  sePool.play(seIds[idx], seVolume, seVolume, 0, loopCount, 1);
            // A stream id of 0 means SoundPool did not start the sound.
            if(seStreams[idx] != 0) {
                DebugLogger.logDebug("SoundManager", "playSe() request success " + name);
                return true;
            }
            DebugLogger.logDebug("SoundManager", "playSe() request failed " + name);
        }else {
            DebugLogger.logDebug("SoundManager", "playSe() not found " + name);
        }
        return false;
    }

    public boolean stopAllSe() {
        // return true when all success / return false if soundpool released
        if(sePool == null) {
            return false;
        }
        // Zeroing each slot keeps stopSe and later calls from stopping a stale stream id.
        for (int lp=0; lp<seCount; lp++) {
            if(seStreams[lp] != 0) {
                sePool.stop(seStreams[lp]);
                seStreams[lp] = 0;
            }
        }

        return true;
    }

    public boolean stopVoice(boolean force) {
        // Mirrors stopBgm for voice, but there is no fade to cancel.
        if(voicePlayer == null) {
            return false;
        }
        // A non-forced call during preparation is queued and discards any parked voice, so nothing
        // starts once preparation ends.
        if(voicePreparing && !force) {
            DebugLogger.logWarning("SoundManager", "queueing stopVoice()");
            voiceStopQueued = true;
            pendingVoice = null;
        }else{
            DebugLogger.logDebug("SoundManager", "stopVoice");
            if(voicePlayer.isPlaying()) {
                voicePlayer.pause();
            }
            voicePlayer.reset();
            voicePausedByPause = false;
            voiceName = null;
        }
        return true;
    }

    public boolean isVoicePlaying() {
        if(voicePlayer == null) {
            return false;
        }
        return voicePlayer.isPlaying();
    }

    // pause/resume/release
    public void onPause() {
        // Only players that are actually playing are marked, so onResume won't start a stopped or
        // idle one. paused also makes tracks that finish preparing later start paused.
        DebugLogger.logDebug("SoundManager", "onPause()");
        paused = true;
        if(bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
            bgmPausedByPause = true;
        }
        if(voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
            voicePausedByPause = true;
        }
        if(sePool != null) {
            // autoPause pauses all active SoundPool streams together, and autoResume in onResume
            // restarts them.
            sePool.autoPause();
        }
    }
    public void onResume() {
        DebugLogger.logDebug("SoundManager", "onResume()");
        paused = false;

        // Only players marked by onPause or by a start during pause are restarted, so stopped ones
        // stay silent.
        if(bgmPlayer != null && bgmPausedByPause) {
            DebugLogger.logDebug("SoundManager", "onResume() restart bgm");
            bgmPlayer.start();
            bgmPausedByPause = false;
        }
        if(voicePlayer != null && voicePausedByPause) {
            DebugLogger.logDebug("SoundManager", "onResume() restart voice");
            voicePlayer.start();
            voicePausedByPause = false;
        }
        if(sePool != null) {
            sePool.autoResume();
        }
    }


    public void release() {
        // A player still preparing is released by its onPrepared listener instead; bgmPlayer keeps
        // its reference until then.
        if(bgmPreparing) {
            bgmReleaseQueued = true;
            DebugLogger.logError("SoundManager", "wait releasing bgm");
        }
        else if(bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
            DebugLogger.logError("SoundManager", "release bgm");
        }
        if(sePool != null) {
            // Every loaded sound is unloaded before the pool is released; setting sePool to null
            // makes all effect methods return false afterwards.
            for (int lp=0; lp < seCount; lp++) {
                sePool.unload(seIds[lp]);
            }
            sePool.release();
            sePool = null;
            DebugLogger.logError("SoundManager", "release se");
        }
        // Same deferral as BGM: the voice listener releases the player once preparation ends.
        if(voicePreparing) {
            voiceReleaseQueued = true;
            DebugLogger.logError("SoundManager", "wait releasing voice");
        }
        else if(voicePlayer != null ){
            voicePlayer.release();
            voicePlayer = null;
            DebugLogger.logError("SoundManager", "release voice");
        }
    }
}
