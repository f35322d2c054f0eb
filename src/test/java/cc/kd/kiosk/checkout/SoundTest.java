/*
 * Checks the KioskSound plugin's voice prompts under Robolectric. A known key is trimmed and
 * lower-cased, then played from assets on the alarm stream, after that stream's volume is raised
 * and ducking audio focus is taken. Unknown or blank keys resolve with ok false instead. The setup
 * fakes media info so players can be prepared, and records every player the plugin creates, in
 * order.
 */
package cc.kd.kiosk.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Every source reports a 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Players are added in creation order, so index 0 is the first prompt and index 1 the
        // next.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = KioskExample.start();
        audio = activity.getSystemService(AudioManager.class);
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    /** Runs what the plugin has posted to its playback thread. */
    private static void idlePlayback() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "KioskSoundPlayback".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    @Test
    public void speakPlaysTheKeysPromptOnTheAlarmStreamWithDuckingFocus() throws Exception {
        // The alarm stream starts at 0 volume, so the later check proves that speaking raised it,
        // and that the answer reports the new level.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        KioskExample.Answer answer = KioskExample.call(activity, "KioskSound.speak", "{\"key\": \" PAY \"}");
        assertTrue(answer.data.getBoolean("ok"));
        assertEquals("assets", answer.data.getString("source"));
        assertEquals("pay", answer.data.getString("key"));
        assertEquals("ALARM", answer.data.getString("stream"));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0);
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_ALARM), answer.data.getInt("volume"));
        assertEquals(1, players.size());
        assertEquals(State.STARTED, state(players.get(0)));
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);

        // Every other prompt key must also be known to the plugin.
        String[] keys = {"password", "done", "idle", "enter_order", "pay_fail", "barcode_fail", "pay_timeout"};
        for (String key : keys) {
            assertTrue(key, KioskExample.call(activity, "KioskSound.speak", "{\"key\": \"" + key + "\"}")
                .data.getBoolean("ok"));
        }
    }

    @Test
    public void unknownOrEmptyKeyAnswersAnErrorAndPlaysNothing() throws Exception {
        // The three cases are an unknown key, a key that is blank after trimming, and no key at
        // all. Each resolves with ok false and an error, and none rejects.
        for (String json : new String[] {"{\"key\": \"welcome\"}", "{\"key\": \"  \"}", "{}"}) {
            KioskExample.Answer answer = KioskExample.call(activity, "KioskSound.speak", json);
            assertFalse(json, answer.data.getBoolean("ok"));
            assertNotNull(answer.data.getString("error"));
        }
        assertTrue(players.isEmpty());
    }

    @Test
    public void aNewPromptReplacesTheOldAndStopSpeakStopsItAndAbandonsFocus() throws Exception {
        KioskExample.call(activity, "KioskSound.speak", "{\"key\": \"pay\"}");
        KioskExample.call(activity, "KioskSound.speak", "{\"key\": \"done\"}");
        assertEquals(2, players.size());
        // Speaking a second prompt releases the first player rather than letting both play.
        assertEquals(State.END, state(players.get(0)));
        assertEquals(State.STARTED, state(players.get(1)));
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();

        assertNull(KioskExample.call(activity, "KioskSound.stopSpeak", "{}").error);
        idlePlayback();
        assertEquals(State.END, state(players.get(1)));
        // The very request used for the second prompt must be the one abandoned.
        assertSame(focus.audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void playClickBeepsWhenTheRomHasNoClickSample() throws Exception {
        assertNull(KioskExample.call(activity, "KioskSound.playClick", "{}").error);
        // Under Robolectric the test expects the fallback beep as the first tone played.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
