/*
 * Speach works through static methods: initTts creates the TextToSpeech that TTSPlay speaks on,
 * which is read back here through Robolectric's ShadowTextToSpeech. An empty string must add
 * nothing to the spoken list.
 */
package com.zalvavex.phone.treadmill.tts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeachTest {
	@Test
	public void textReachesTextToSpeechAndEmptyTextIsIgnored() {
		Speach.initTts(RuntimeEnvironment.getApplication());
		Speach.TTSPlay("3");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("3", tts.getLastSpokenText());
		Speach.TTSPlay("2");
		assertEquals("2", tts.getLastSpokenText());
		Speach.TTSPlay("");
		assertEquals("2", tts.getLastSpokenText());
		assertEquals(2, tts.getSpokenTextList().size());
	}
}
