/*
 * Checks read-aloud driven by the playAudio bridge call. Progress per id is kept by
 * AudioPlayManager, and speech is recorded by Robolectric's TextToSpeech shadow. setUp resets the
 * fixture, creates the activity and completes the engine's init with SUCCESS before any test
 * speaks. play posts "1" to start or resume, "0" to pause and "-1" to stop. Tests then step time
 * with idle and compare the shadow's spoken list with the PlayModel the manager holds for each id.
 */
package com.cf40.research.android;

import static com.cf40.research.android.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.bean.PlayModel;
import com.cf40.research.android.manager.AudioPlayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/** playAudio through the bridge, spoken by the host's TextToSpeech. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    // three sentences of three characters each: 600 ms apiece
    private static final String TEXT = "第一句。第二句！第三句？";

    private MainActivity main;
    private ShadowTextToSpeech engine;

    @Before
    public void setUp() throws Exception {
        reset();
        main = main();
        // The last TextToSpeech instance created is the activity's engine. Its init listener is
        // fired by hand with SUCCESS.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private void play(String id, String text, String play) {
        // Every call uses the callback id tts, so each answer replaces the previous one in lastJs.
        post(main, "playAudio", "{\"id\":\"" + id + "\",\"text\":\"" + text + "\",\"play\":\"" + play + "\"}", "tts");
    }

    private PlayModel state(String id) {
        return AudioPlayManager.getInstance(main).getPlayState(id);
    }

    private List<String> spoken() {
        return engine.getSpokenTextList();
    }

    @Test
    public void playSpeaksSentenceBySentenceAndCompletionForgetsTheId() throws Exception {
        play("a1", TEXT, "1");
        assertTrue(callbackResult(lastJs(main), "tts").getBoolean("success"));
        assertEquals(Arrays.asList("第一句。"), spoken());
        // The model for a1 holds "1" while it is playing.
        assertEquals("1", state("a1").paly);

        // Each 600 ms step moves on to the next sentence. After the third sentence's time has
        // passed, the id is forgotten and getPlayState returns null.
        idle(600);
        assertEquals(Arrays.asList("第一句。", "第二句！"), spoken());
        idle(600);
        assertEquals("第三句？", engine.getLastSpokenText());
        idle(600);
        assertNull(state("a1"));

        play("a2", "2024。第二句！", "1"); // digits take time to speak too: 400 ms
        // At 300 ms, still inside the 400 ms allowed for the digits, the first sentence is the
        // last one spoken.
        idle(300);
        assertEquals("2024。", engine.getLastSpokenText());
    }

    @Test
    public void pauseKeepsProgressAndPlayGoesOnFromIt() {
        play("a1", TEXT, "1");
        idle(700); // into the second sentence
        play("a1", TEXT, "0");
        assertTrue(engine.isStopped());
        assertEquals("0", state("a1").paly);
        // Pausing during the second of three sentences stores 33 as the progress, which matches
        // one finished sentence of three (100/3 rounded down).
        assertEquals("33", state("a1").hasReadProgress);
        idle(2000);
        // While paused, the timers spoke nothing more: two sentences in total.
        assertEquals(2, spoken().size());

        // Resuming restarts the interrupted second sentence from its beginning.
        play("a1", TEXT, "1");
        assertEquals("第二句！", engine.getLastSpokenText());
        idle(100);
        play("a1", TEXT, "0");
        idle(100);
        play("a1", TEXT, "1");
        assertEquals("第二句！", engine.getLastSpokenText());
        idle(550); // the second sentence still has its full time after a quick pause
        assertEquals("第二句！", engine.getLastSpokenText());
        idle(100);
        assertEquals("第三句？", engine.getLastSpokenText());
        idle(600);
        assertNull(state("a1"));
        // The second sentence is spoken three times: once before the first pause and once after
        // each resume.
        assertEquals(Arrays.asList("第一句。", "第二句！", "第二句！", "第二句！", "第三句？"), spoken());
    }

    @Test
    public void stopAndSwitchingIdsForgetTheProgress() {
        play("a1", TEXT, "1");
        idle(700);
        // Stop ("-1") drops the id's state entirely, so the next play starts again at the first
        // sentence.
        play("a1", TEXT, "-1");
        assertTrue(engine.isStopped());
        assertNull(state("a1"));
        play("a1", TEXT, "1");
        assertEquals("第一句。", engine.getLastSpokenText());

        idle(700);
        // Starting another id forgets the first one's state and speaks the new text at once.
        play("a2", "另一段。", "1");
        assertNull(state("a1"));
        assertEquals("1", state("a2").paly);
        assertEquals("另一段。", engine.getLastSpokenText());
    }

    @Test
    public void missingFieldsAreRefusedAndUnmarkedTextIsCutIntoChunks() throws Exception {
        // A missing text or a missing id is refused with the same parameter message, and nothing
        // is spoken.
        post(main, "playAudio", "{\"id\":\"a1\",\"play\":\"1\"}", "noText");
        assertEquals("参数不全", callbackResult(lastJs(main), "noText").getString("errorMsg"));
        post(main, "playAudio", "{\"text\":\"" + TEXT + "\",\"play\":\"1\"}", "noId");
        assertEquals("参数不全", callbackResult(lastJs(main), "noId").getString("errorMsg"));
        assertTrue(spoken().isEmpty());

        // With no sentence punctuation, the text is cut into chunks. The first chunk spoken is at
        // most 30 characters and is a prefix of the text.
        String unmarked = "the quick brown fox jumps over the lazy dog and keeps running far away";
        play("a3", unmarked, "1");
        String first = engine.getLastSpokenText();
        assertTrue(first, first.length() <= 30 && unmarked.startsWith(first));
    }
}
