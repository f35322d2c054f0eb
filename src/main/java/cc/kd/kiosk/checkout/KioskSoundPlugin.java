/*
 * Gives the web layer (through Capacitor) short click sounds and fixed voice prompts for a
 * checkout kiosk. A click first tries a SoundPool sample found in system UI sound folders during
 * load, then a ToneGenerator beep, then the AudioManager key-click effect. speak maps a
 * whitelisted key to assets voice/<key>.mp3 and plays it with one MediaPlayer on the alarm stream,
 * running on a dedicated HandlerThread, with transient ducking audio focus. The mediaPlayer and
 * audioFocusRequest fields are shared by speak, stopSpeak, the player callbacks, playClick and
 * destroy. After destroy clears the handler, speak and stopSpeak no longer reach a playback
 * thread.
 */
package cc.kd.kiosk.checkout;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "KioskSound")
public class KioskSoundPlugin extends Plugin {

  private static final String TAG = "KioskSound";
  // 语音播报所用的音频流
  private static final int VOICE_STREAM = AudioManager.STREAM_ALARM;
  /**
   * Whitelist checked by speak; each entry must have a matching assets/voice/<key>.mp3, or speak
   * resolves with ok=false and a "missing voice" error.
   */
  private static final Set<String> VOICE_KEYS = new HashSet<>(
    Arrays.asList("pay", "password", "done", "idle", "enter_order", "pay_fail", "barcode_fail", "pay_timeout")
  );

  /**
   * At most one active voice player; set only after start() succeeds, and cleared by
   * stopMediaQuietly or releaseMediaIfSame.
   */
  private MediaPlayer mediaPlayer;
  private SoundPool clickPool;
  private int clickSoundId;
  /**
   * Written by the SoundPool load-complete listener and read by playClickSample on the calling
   * thread, so it is volatile; it stays false if no sample path loaded.
   */
  private volatile boolean clickSampleReady;
  /**
   * Reset to "none" before each speak attempt and set to "assets" only on a successful start, so
   * the result reports where the audio came from.
   */
  private String lastPlaySource = "none";

  /** 系统常见短点击提示音路径 */
  private static final String[] CLICK_SAMPLE_PATHS = new String[] {
    "/system/media/audio/ui/Effect_Tick.ogg",
    "/system/media/audio/ui/KeypressStandard.ogg",
    "/product/media/audio/ui/Effect_Tick.ogg",
    "/product/media/audio/ui/KeypressStandard.ogg",
  };

  private HandlerThread playbackThread;
  private Handler playbackHandler;
  private AudioFocusRequest audioFocusRequest;

  @Override
  public void load() {
    super.load();
    // Voice playback, deferred ToneGenerator cleanup and destroy cleanup all run on this thread,
    // so they execute one at a time in the order posted.
    playbackThread = new HandlerThread("KioskSoundPlayback");
    playbackThread.start();
    playbackHandler = new Handler(playbackThread.getLooper());
    initClickSample();
    try {
      AudioManager am = audioManager();
      // Preloads the platform sound effects so the FX_KEY_CLICK fallback in playClickFx can sound
      // on first use.
      if (am != null) am.loadSoundEffects();
    } catch (Throwable ignored) {}
    Log.i(TAG, "插件已 load（点击音系统 Tick/NOTIFICATION + assets/voice/*.mp3）");
  }

  private boolean postToPlayback(final Runnable action) {
    final Handler h = playbackHandler;
    // Null after handleOnDestroy; callers treat false as "playback thread not ready".
    if (h == null) return false;
    return h.post(action);
  }

  @PluginMethod
  public void playClick(final PluginCall call) {
    try {
      AudioManager am = audioManager();
      if (am != null) {
        // Releases any focus still held from voice playback before the click plays.
        abandonVoiceFocus(am);
        bumpStreamIfSilent(am, AudioManager.STREAM_NOTIFICATION);
        bumpStreamIfSilent(am, AudioManager.STREAM_SYSTEM);
      }
      // 1) ROM 点击音样本 2) ToneGenerator 3) FX_KEY_CLICK
      if (!playClickSample() && !playClickTone()) {
        playClickFx(am);
      }
    } catch (Throwable t) {
      Log.w(TAG, "playClick 跳过", t);
    }
    // Resolves on every path, including exceptions, so the JS promise never hangs on a missing
    // sound.
    call.resolve();
  }

  private AudioManager audioManager() {
    Context context = getContext();
    if (context == null) return null;
    return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /** 从系统路径加载 Tick 点击音样本，找不到时点击音改走 ToneGenerator/FX */
  private void initClickSample() {
    clickSampleReady = false;
    clickSoundId = 0;
    try {
      AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
      // Up to four overlapping clicks can play, so rapid taps do not cut each other off.
      clickPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
      clickPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
          // Status 0 is success; the id check ignores load callbacks for any sample other than the
          // chosen one.
          if (status == 0 && sampleId == clickSoundId) {
            clickSampleReady = true;
            Log.i(TAG, "系统点击音样本已就绪 id=" + sampleId);
          } else {
            Log.w(TAG, "系统点击音样本加载失败 status=" + status + " id=" + sampleId);
          }
        }
      });
      String chosen = null;
      // Uses the first path that exists and that SoundPool accepts (id > 0); later paths are not
      // loaded.
      for (String path : CLICK_SAMPLE_PATHS) {
        if (new File(path).isFile()) {
          int id = clickPool.load(path, 1);
          if (id > 0) {
            clickSoundId = id;
            chosen = path;
            break;
          }
        }
      }
      if (chosen != null) {
        Log.i(TAG, "将播放系统点击音 " + chosen);
      } else {
        Log.w(TAG, "ROM 无 Effect_Tick，playClick 走 ToneGenerator/FX");
      }
    } catch (Throwable t) {
      Log.w(TAG, "initClickSample 失败", t);
    }
  }

  private boolean playClickSample() {
    SoundPool pool = clickPool;
    // False until the asynchronous load has completed, so clicks during startup fall through to
    // the tone.
    if (!clickSampleReady || pool == null || clickSoundId <= 0) {
      return false;
    }
    try {
      int streamId = pool.play(clickSoundId, 1f, 1f, 1, 0, 1f);
      // play returns 0 when it fails, which sends playClick on to the next fallback.
      return streamId > 0;
    } catch (Throwable t) {
      Log.w(TAG, "SoundPool 点击音失败", t);
      return false;
    }
  }

  /** 系统点击音样本不可用时，用 ToneGenerator 播放短提示音 */
  private boolean playClickTone() {
    final Handler h = playbackHandler;
    if (h == null) return false;
    try {
      final int durationMs = 40;
      // Volume is 80 on ToneGenerator's 0–100 scale; a new generator is created for every click.
      final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
      tg.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
      // Stop and release run 80 ms later, twice the 40 ms tone, so the beep can finish before the
      // generator is freed.
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          try { tg.stopTone(); } catch (Throwable ignored) {}
          try { tg.release(); } catch (Throwable ignored) {}
        }
      }, 80);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "ToneGenerator 点击音失败", t);
      return false;
    }
  }

  private void playClickFx(AudioManager am) {
    if (am == null) return;
    try {
      am.loadSoundEffects();
    } catch (Throwable ignored) {}
    try {
      am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
    } catch (Throwable t) {
      Log.w(TAG, "FX_KEY_CLICK 失败", t);
    }
  }

  private void releaseClickSample() {
    clickSampleReady = false;
    clickSoundId = 0;
    // Field is cleared before release, so a playClickSample running at the same time sees null and
    // returns false.
    SoundPool pool = clickPool;
    clickPool = null;
    if (pool == null) return;
    try {
      pool.release();
    } catch (Throwable ignored) {}
  }

  @PluginMethod
  public void speak(final PluginCall call) {
    final String rawKey = call.getString("key", "");
    final boolean interrupt = Boolean.TRUE.equals(call.getBoolean("interrupt", false));
    // Example: " PAY " becomes "pay"; Locale.US keeps lowercasing independent of the device
    // locale. A null value becomes the empty string.
    final String key = rawKey == null ? "" : rawKey.trim().toLowerCase(Locale.US);

    if (key.isEmpty() || !VOICE_KEYS.contains(key)) {
      resolveSpeak(call, false, "none", key, -1,
        "missing or unknown key (need pay/password/done/idle/enter_order/pay_fail/barcode_fail/pay_timeout)");
      return;
    }

    // The call is resolved from the playback thread once playMp3 has returned, not when this
    // method returns.
    boolean posted = postToPlayback(new Runnable() {
      @Override
      public void run() {
        lastPlaySource = "none";
        try {
          boolean ok = playMp3(key, interrupt);
          // Volume is read after the play attempt, so it shows any raise made by
          // ensureVoiceVolumeAudible.
          int volume = readVoiceVolume();
          if (ok) {
            resolveSpeak(call, true, lastPlaySource, key, volume, null);
          } else {
            resolveSpeak(call, false, lastPlaySource, key, volume,
              "missing voice/" + key + ".mp3");
          }
        } catch (Throwable t) {
          Log.w(TAG, "speak 异常 key=" + key, t);
          int volume = readVoiceVolume();
          resolveSpeak(call, false, lastPlaySource, key, volume, String.valueOf(t.getMessage()));
        }
      }
    });

    if (!posted) {
      resolveSpeak(call, false, "none", key, -1, "playback thread not ready");
    }
  }

  @PluginMethod
  public void stopSpeak(final PluginCall call) {
    // Stopping runs asynchronously; the call resolves before the player has actually stopped.
    postToPlayback(new Runnable() {
      @Override
      public void run() {
        try {
          stopMediaQuietly();
        } catch (Throwable t) {
          Log.w(TAG, "stopSpeak 跳过", t);
        }
      }
    });
    call.resolve();
  }

  private void resolveSpeak(PluginCall call, boolean ok, String source, String key, int volume, String error) {
    JSObject ret = new JSObject();
    ret.put("ok", ok);
    ret.put("source", source != null ? source : "none");
    ret.put("key", key != null ? key : "");
    ret.put("volume", volume);
    ret.put("stream", streamName(VOICE_STREAM));
    // The "error" field appears only when the message is non-empty; a success result never carries
    // it.
    if (error != null && error.length() > 0) {
      ret.put("error", error);
    }
    if (ok) {
      Log.i(TAG, "speak resolve ok source=" + source + " key=" + key
        + " vol=" + volume + " stream=" + streamName(VOICE_STREAM));
    } else {
      Log.w(TAG, "speak resolve FAIL source=" + source + " key=" + key
        + " vol=" + volume + " stream=" + streamName(VOICE_STREAM)
        + " err=" + error);
    }
    call.resolve(ret);
  }

  private static String streamName(int stream) {
    if (stream == AudioManager.STREAM_ALARM) return "ALARM";
    if (stream == AudioManager.STREAM_NOTIFICATION) return "NOTIFICATION";
    if (stream == AudioManager.STREAM_MUSIC) return "MUSIC";
    if (stream == AudioManager.STREAM_SYSTEM) return "SYSTEM";
    // Unknown stream types are reported as their numeric value.
    return String.valueOf(stream);
  }

  private boolean playMp3(String key, boolean interrupt) {
    Context context = getContext();
    if (context == null) {
      Log.w(TAG, "playMp3: context 为空");
      return false;
    }

    // Even without interrupt, any active prompt is stopped, so only one prompt plays at a time.
    if (interrupt || mediaPlayer != null) {
      stopMediaQuietly();
    }
    // Runs after the stop, which abandons focus, and before any player is created, so the alarm
    // volume and focus are set up before audio starts.
    ensureVoiceVolumeAudible();

    String assetPath = "voice/" + key + ".mp3";
    AssetFileDescriptor afd;
    try {
      afd = context.getAssets().openFd(assetPath);
      long length = afd.getLength();
      Log.i(TAG, "打开 assets " + assetPath + " len=" + length);
      // A zero-length asset drops to the close below and returns false with no playback.
      if (length > 0) {
        // startPlayerFromAfd either returns true or throws; the throw is caught below, which stops
        // any player and reports false.
        if (startPlayerFromAfd(afd, "assets:" + assetPath)) {
          lastPlaySource = "assets";
          return true;
        }
        return false;
      }
      Log.w(TAG, "assets mp3 长度为 0，跳过 " + assetPath);
    } catch (Throwable t) {
      Log.w(TAG, "assets 播放失败 " + assetPath + "（缺文件或无法解码）", t);
      // Also abandons focus, undoing the request made by ensureVoiceVolumeAudible.
      stopMediaQuietly();
      return false;
    }
    try {
      afd.close();
    } catch (Throwable ignored) {}
    return false;
  }

  /**
   * 在 ALARM 流播放语音。
   *
   * @return playing
   */
  private boolean startPlayerFromAfd(AssetFileDescriptor afd, String tag) throws Exception {
    return tryStartPlayer(afd, tag, VOICE_STREAM, AudioAttributes.USAGE_ALARM);
  }

  /**
   * Either returns true with the player started and stored in mediaPlayer, or releases it and
   * rethrows; afd is closed on both paths.
   */
  private boolean tryStartPlayer(AssetFileDescriptor afd, String tag, int streamType, int usage) throws Exception {
    MediaPlayer mp = new MediaPlayer();
    boolean closed = false;
    Throwable lastErr = null;
    try {
      AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
      mp.setAudioAttributes(attrs);
      try {
        // Legacy stream routing; it is guarded so a platform refusal does not stop playback that
        // relies on the attributes above.
        mp.setAudioStreamType(streamType);
      } catch (Throwable ignored) {}
      mp.setVolume(1.0f, 1.0f);
      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // MediaPlayer has taken the data source, so the descriptor is closed here; the closed flag
      // keeps the failure path from closing it twice.
      try { afd.close(); } catch (Throwable ignored) { }
      closed = true;

      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
          // Completion releases the player and abandons focus, so the next speak starts clean.
          releaseMediaIfSame(player);
        }
      });
      mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
          Log.w(TAG, "MediaPlayer error what=" + what + " extra=" + extra + " tag=" + tag
            + " stream=" + streamName(streamType));
          releaseMediaIfSame(player);
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          return true;
        }
      });

      // Synchronous prepare on the playback thread; a decode failure throws here and lands in the
      // catch.
      mp.prepare();
      mp.start();
      mediaPlayer = mp;
      Log.i(TAG, "mp3 播放 tag=" + tag + " playing=" + mp.isPlaying() + " stream=" + streamName(streamType));
      return true;
    } catch (Throwable t) {
      lastErr = t;
      Log.w(TAG, "tryStartPlayer 失败 stream=" + streamName(streamType) + " tag=" + tag, t);
    }
    try { mp.release(); } catch (Throwable ignored) { }
    if (!closed) {
      try { afd.close(); } catch (Throwable ignored) { }
    }
    // Checked exceptions are rethrown as they are; Errors are wrapped, so callers only need to
    // catch Exception.
    if (lastErr instanceof Exception) throw (Exception) lastErr;
    throw new Exception(lastErr);
  }

  /** ALARM 音量为 0 时抬高，记录当前音量并申请音频焦点 */
  private void ensureVoiceVolumeAudible() {
    Context context = getContext();
    if (context == null) return;
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;

    // Only a muted alarm stream is changed; any non-zero volume set by staff is kept.
    bumpStreamIfSilent(am, AudioManager.STREAM_ALARM);

    try {
      Log.i(TAG, "voice streams ALARM=" + am.getStreamVolume(AudioManager.STREAM_ALARM) + "/"
        + am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        + " MUSIC(ref)=" + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/"
        + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        + " ringer=" + am.getRingerMode());
    } catch (Throwable t) {
      Log.w(TAG, "读音量日志失败", t);
    }

    // Each call builds a new request and replaces audioFocusRequest.
    requestVoiceFocus(am);
  }

  private void bumpStreamIfSilent(AudioManager am, int streamType) {
    try {
      int maxVol = am.getStreamMaxVolume(streamType);
      int curVol = am.getStreamVolume(streamType);
      if (maxVol > 0 && curVol <= 0) {
        // Example: max 7 gives 7 × 0.7 = 4.9, truncated to 4; max 1 gives 0, raised to the minimum
        // of 1.
        int target = Math.max(1, (int) (maxVol * 0.7f));
        // Flags 0: the volume changes without showing system UI.
        am.setStreamVolume(streamType, target, 0);
        Log.w(TAG, streamName(streamType) + " 为 0，已提升至 " + target + "/" + maxVol);
      }
    } catch (Throwable t) {
      Log.w(TAG, "调节 " + streamName(streamType) + " 失败", t);
    }
  }

  private synchronized void requestVoiceFocus(AudioManager am) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioAttributes attrs = buildVoiceAttrs();
        // Transient ducking focus lets other audio lower its volume during a prompt instead of
        // stopping.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(attrs)
          .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
              Log.i(TAG, "audioFocusChange=" + focusChange);
            }
          })
          .build();
        int r = am.requestAudioFocus(audioFocusRequest);
        Log.i(TAG, "requestAudioFocus(O+)=" + r + " stream=" + streamName(VOICE_STREAM));
      } else {
        int r = am.requestAudioFocus(null, VOICE_STREAM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        Log.i(TAG, "requestAudioFocus=" + r + " stream=" + streamName(VOICE_STREAM));
      }
    } catch (Throwable t) {
      Log.w(TAG, "requestAudioFocus 跳过", t);
    }
  }

  private synchronized void abandonVoiceFocus(AudioManager am) {
    if (am == null) return;
    try {
      // The stored request is cleared after use, so a second abandon falls through to the legacy
      // call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
        am.abandonAudioFocusRequest(audioFocusRequest);
        audioFocusRequest = null;
        return;
      }
      // Legacy form used before Android O, or when no request is stored.
      am.abandonAudioFocus(null);
    } catch (Throwable t) {
      Log.w(TAG, "abandonAudioFocus 跳过", t);
    }
  }

  private void abandonVoiceFocusQuietly() {
    try {
      Context context = getContext();
      if (context != null) {
        abandonVoiceFocus((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
      }
    } catch (Throwable ignored) {}
  }

  private static AudioAttributes buildVoiceAttrs() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build();
  }

  private int readVoiceVolume() {
    try {
      Context context = getContext();
      if (context == null) return -1;
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return -1;
      // Reports the alarm stream's current volume; -1 means it could not be read.
      return am.getStreamVolume(VOICE_STREAM);
    } catch (Throwable ignored) {
      return -1;
    }
  }

  /** 仅当 mediaPlayer 仍指向该播放器时才清空字段，避免误删后续 MediaPlayer；该播放器总会被 release。 */
  private void releaseMediaIfSame(MediaPlayer player) {
    try {
      if (mediaPlayer == player) {
        mediaPlayer = null;
      }
      player.release();
    } catch (Throwable ignored) { }
    // Runs even when the field held another player, so a finishing old player also releases focus.
    abandonVoiceFocusQuietly();
  }

  private void stopMediaQuietly() {
    MediaPlayer mp = mediaPlayer;
    // Clearing the field first means this player's callbacks, which go through releaseMediaIfSame,
    // will not clear a newer player.
    mediaPlayer = null;
    if (mp == null) {
      // Focus is abandoned even when no player was active, so stopSpeak always leaves focus
      // released.
      abandonVoiceFocusQuietly();
      return;
    }
    try {
      if (mp.isPlaying()) {
        mp.stop();
      }
    } catch (Throwable ignored) { }
    try {
      mp.release();
    } catch (Throwable ignored) { }
    abandonVoiceFocusQuietly();
  }

  @Override
  protected void handleOnDestroy() {
    try {
      final Handler h = playbackHandler;
      final HandlerThread ht = playbackThread;
      // Nulling these first makes later postToPlayback calls return false, so speak reports
      // "playback thread not ready".
      playbackHandler = null;
      playbackThread = null;
      if (h != null) {
        // Cleanup is queued before quitSafely, so it still runs on the playback thread before the
        // looper stops.
        h.post(new Runnable() {
          @Override
          public void run() {
            stopMediaQuietly();
            releaseClickSample();
          }
        });
      } else {
        // With no handler, cleanup runs directly on the calling thread.
        stopMediaQuietly();
        releaseClickSample();
      }
      if (ht != null) {
        ht.quitSafely();
      }
      Context context = getContext();
      // Abandons any focus request still stored, on Android O and later.
      if (context != null && audioFocusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.abandonAudioFocusRequest(audioFocusRequest);
      }
    } catch (Throwable t) {
      Log.w(TAG, "destroy 跳过", t);
    }
    super.handleOnDestroy();
  }
}
