/*
 * Plays the Dart side of the TTS plugin on fourlambs/something, and the speech engine's readiness
 * through Robolectric's TextToSpeech shadow. Reading needs the engine's init to have reported
 * success. Stop and pause both stop the engine, and setting opens the system TTS settings.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Collections;

import app.Harness;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsPluginTest {
    static final String TTS = "fourlambs/something";

    @Test
    public void readsAloudOnceTheEngineIsReady() {
        DartExecutor dart = Harness.start();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Object text = Collections.singletonMap("text", "第一章 山门");

        // Before a successful init, xsReadStart answers an empty string and nothing is spoken.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("", Harness.call(dart, TTS, "xsReadStart", text).value);
        assertNull(tts.getLastSpokenText());

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // After SUCCESS the text is spoken with QUEUE_FLUSH, so a new start replaces whatever was
        // being read.
        assertEquals("OK", Harness.call(dart, TTS, "xsReadStart", text).value);
        assertEquals("第一章 山门", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());

        assertEquals("OK", Harness.call(dart, TTS, "xsReadStop", null).value);
        assertTrue(tts.isStopped());
        Harness.call(dart, TTS, "xsReadStart", text);
        // xsReadPause stops the engine just as xsReadStop does, but it answers an empty string
        // rather than OK.
        assertEquals("", Harness.call(dart, TTS, "xsReadPause", null).value);
        assertTrue(tts.isStopped());
    }

    @Test
    public void settingOpensTheTtsSettingsAsANewTask() {
        DartExecutor dart = Harness.start();
        assertEquals("OK", Harness.call(dart, TTS, "setting", null).value);
        // The started intent must carry both the TTS settings action and FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.settings.TTS_SETTINGS", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
