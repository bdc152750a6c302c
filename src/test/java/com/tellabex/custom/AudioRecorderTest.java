/*
 * Drives every JavaScript method of AudioRecorder under Robolectric, with Example.Tone as the
 * microphone through ShadowAudioRecord and a fresh TemporaryFolder as the widget folder. Each test
 * calls jsmethod_ methods with contexts from Example.call, then reads the callback's answers from
 * the shared Example.answers queue by call name through Example.await. Because await drops answers
 * of other calls while it searches, the order of waits has to follow the order in which the module
 * answers.
 */
package com.tellabex.custom;

import static com.tellabex.custom.Example.await;
import static com.tellabex.custom.Example.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

/** Each job through the module as the example calls it, a paced tone as the microphone. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
	@Rule
	public TemporaryFolder widget = new TemporaryFolder();
	private AudioRecorder recorder;
	private File mp3;

	/**
	 * The answers queue is static and outlives each test, so an answer left over from a recording
	 * in an earlier test would otherwise be matched here; a new Tone also restarts its sample
	 * count.
	 */
	@Before
	public void setUp() {
		Example.answers.clear();
		ShadowAudioRecord.setSource(new Example.Tone());
		recorder = new AudioRecorder(new UZWebView(widget.getRoot()));
		mp3 = new File(widget.getRoot(), "a.mp3");
	}

	private static JSONObject json(String answer) throws JSONException {
		// Keeps the text from the first brace to the last one, so "stop ret {...} last" yields
		// just the object; a null answer (await timed out) fails with NullPointerException.
		return new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
	}

	private String ask(String name) throws Exception {
		// Reflection lets one helper call any jsmethod_ with empty arguments; a missing method
		// throws NoSuchMethodException.
		AudioRecorder.class.getMethod("jsmethod_" + name, UZModuleContext.class)
				.invoke(recorder, call(name, "{}"));
		return await(name);
	}

	private void startRecording() throws Exception {
		recorder.jsmethod_init(call("init", "{path:'" + mp3 + "'}"));
		recorder.jsmethod_start(call("start", "{}"));
		await("start");
	}

	@Test
	public void initMakesTheFolderAndRejectsOtherPaths() throws Exception {
		recorder.jsmethod_init(call("init", "{path:'fs://records/a.mp3'}"));
		assertTrue(new File(widget.getRoot(), "records").isDirectory());
		// A successful init gives no answer at all, checked right away.
		assertTrue(Example.answers.isEmpty());
		recorder.jsmethod_init(call("init", "{path:'fs://records/a.wav'}"));
		assertEquals("init err {\"msg\":0} last", await("init"));
	}

	@Test
	public void startWithoutInitAnswersProgressIntoTemp() throws Exception {
		recorder.jsmethod_start(call("start", "{}"));
		double first = json(await("start")).getDouble("current");
		String second = await("start");
		// Ending in a brace means no " last", so the start callback stays open for further
		// progress answers, and each one has a larger current.
		assertTrue(second, second.endsWith("}") && json(second).getDouble("current") > first);
		assertEquals("getState ret {\"state\":1} last", ask("getState"));
		assertEquals("start err {\"msg\":0}", ask("start"));
		assertEquals(new File(widget.getRoot(), "temp/temp.mp3").getPath(), json(ask("stop")).getString("path"));
	}

	@Test
	public void stopFinishesAnMp3OfTheRecordedLength() throws Exception {
		startRecording();
		// A second progress answer makes sure some audio was encoded before stop.
		await("start");
		JSONObject stop = json(ask("stop"));
		assertEquals(mp3.getPath(), stop.getString("path"));
		assertEquals("getState ret {\"state\":0} last", ask("getState"));
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		// MPEG 2.5 layer III frame sync, then 32 kbit/s: 4000 bytes a second, plus the encoder's delay
		assertEquals(0xFFE2, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFE));
		// For example, 1.5 seconds expects about 6000 bytes, and the file may differ by up to
		// 1200.
		assertEquals(stop.getDouble("current") * 4000, bytes.length, 1200);
	}

	@Test
	public void pauseReleasesAndStartResumesIntoTheSameFile() throws Exception {
		startRecording();
		double paused = json(ask("pause")).getDouble("current");
		assertEquals("getState ret {\"state\":2} last", ask("getState"));
		long length = mp3.length();
		// While paused for 600 ms neither the time nor the file size may change.
		Thread.sleep(600);
		assertEquals(paused, json(ask("getCurrent")).getDouble("current"), 0);
		assertEquals(length, mp3.length());
		recorder.jsmethod_start(call("start", "{}"));
		// A larger current after resuming shows the time carries on from the pause rather than
		// restarting.
		assertTrue(json(await("start")).getDouble("current") > paused);
		ask("stop");
		// The file only grows, so the resumed audio is appended, not written over the first part.
		assertTrue(mp3.length() > length);
	}

	@Test
	public void stopRightAfterPauseFinishesTheFile() throws Exception {
		startRecording();
		recorder.jsmethod_pause(call("pause", "{}"));
		recorder.jsmethod_stop(call("stop", "{}"));
		// The pause answer must come before the stop answer, since awaiting pause would drop a
		// stop answer queued ahead of it.
		double paused = json(await("pause")).getDouble("current");
		JSONObject stop = json(await("stop"));
		assertEquals(paused, stop.getDouble("current"), 0);
		assertEquals(mp3.getPath(), stop.getString("path"));
		assertEquals("getState ret {\"state\":0} last", ask("getState"));
		assertEquals("getCurrent ret {\"current\":0} last", ask("getCurrent"));
	}

	@Test
	public void pauseAndStopWhenIdleAnswerMsg0() throws Exception {
		assertEquals("getState ret {\"state\":0} last", ask("getState"));
		assertEquals("pause err {\"msg\":0} last", ask("pause"));
		assertEquals("stop err {\"msg\":0} last", ask("stop"));
	}

	@Test
	public void aFolderThatCannotBeWrittenAnswersMsg1() throws Exception {
		// A plain file stands where a folder should be, so the mp3 beneath it cannot be created.
		File plain = widget.newFile("plain");
		mp3 = new File(plain, "a.mp3");
		recorder.jsmethod_init(call("init", "{path:'" + mp3 + "'}"));
		assertEquals("start err {\"msg\":1}", ask("start"));
	}

	@Test
	public void aReadErrorAnswersMsg3AndEndsTheRecording() throws Exception {
		// Replaces the Tone from setUp for this test only; every read fails.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		recorder.jsmethod_start(call("start", "{}"));
		assertEquals("start err {\"msg\":3}", await("start"));
		// After the read error, start also answers with the path of the default temp file.
		assertEquals(new File(widget.getRoot(), "temp/temp.mp3").getPath(), json(await("start")).getString("path"));
		assertEquals("getState ret {\"state\":0} last", ask("getState"));
	}

	/** A microphone that another app holds. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return 640;
		}

		@Implementation
		protected void startRecording() {
			throw new IllegalStateException("busy");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aMicrophoneThatCannotStartAnswersMsg2AndStaysIdle() throws Exception {
		assertEquals("start err {\"msg\":2}", ask("start"));
		assertEquals("getState ret {\"state\":0} last", ask("getState"));
	}
}
