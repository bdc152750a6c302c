/*
 * Plays the engine's part for the module: it builds AudioRecorder over a widget folder, wraps each
 * JavaScript call in a UZModuleContext whose callback prints the answer and queues it, and lets
 * callers wait for one call's next answer. Tone feeds the module through ShadowAudioRecord at
 * real-time pace. run records in two halves around a pause, taking path and seconds from system
 * properties; the static answers queue is shared with AudioRecorderTest.
 */
package com.tellabex.custom;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: does the engine's part. It makes the module and calls each job in turn, printing
 * every answer. Run: mvn -B test -Dtest=Example -Dpath=fs://records/a.mp3 -Dseconds=3
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/** A microphone that paces reads in real time and hears a steady 440 Hz tone. */
	static class Tone implements ShadowAudioRecord.AudioRecordSource {
		static final int RATE = 8000;	// the module's sample rate
		/**
		 * Counts samples across reads, so the sine wave continues without a jump from one read to
		 * the next.
		 */
		private long sample;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			try {
				// Sleeps as long as the samples last: 1600 samples at 8000 a second take 200 ms,
				// so recorded time follows wall-clock time.
				Thread.sleep(size * 1000L / RATE);
			} catch (InterruptedException e) {
				return -1;
			}
			for (int i = 0; i < size; i++, sample++) {
				// A peak of 8000 stays well inside the short range, so no sample clips.
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE));
			}
			return size;
		}
	}

	/** Every answer, as "call ret {...}" or "call err {...}", with " last" on a final one. */
	static final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

	/** The engine's side of one JavaScript call: its arguments and a callback that prints. */
	static UZModuleContext call(String name, String args) throws JSONException {
		return new UZModuleContext(new JSONObject(args), (ret, err, last) -> {
			// For example, ret {"state":1} with no error and last true gives "getState ret
			// {\"state\":1} last".
			String answer = name + (err == null ? " ret " + ret : " err " + err) + (last ? " last" : "");
			System.out.println(answer);
			answers.add(answer);
		});
	}

	/** The next answer of the given call, or null after five seconds. */
	static String await(String name) throws InterruptedException {
		// Each poll waits up to five seconds, and the wait starts again after every answer of
		// another call, which is discarded.
		for (String answer; (answer = answers.poll(5, TimeUnit.SECONDS)) != null; ) {
			if (answer.startsWith(name + " ")) {
				return answer;
			}
		}
		return null;
	}

	@Test
	public void run() throws Exception {
		ShadowAudioRecord.setSource(new Tone());
		// Milliseconds for half the recording: the default of 3 seconds gives 1500.
		long half = Long.getLong("seconds", 3) * 500;
		AudioRecorder recorder = new AudioRecorder(new UZWebView(new File("target/widget").getAbsoluteFile()));
		// Building the arguments with JSONObject escapes any quotes in the path.
		recorder.jsmethod_init(call("init", new JSONObject().put("path", System.getProperty("path", "fs://records/a.mp3")).toString()));
		recorder.jsmethod_start(call("start", "{}"));
		Thread.sleep(half);
		recorder.jsmethod_getState(call("getState", "{}"));
		recorder.jsmethod_getCurrent(call("getCurrent", "{}"));
		recorder.jsmethod_pause(call("pause", "{}"));
		// Waiting for the pause answer makes the second start follow a finished pause.
		await("pause");
		recorder.jsmethod_start(call("start", "{}"));
		Thread.sleep(half);
		recorder.jsmethod_stop(call("stop", "{}"));
		// Waiting for stop keeps the test running until the file is finished.
		await("stop");
	}
}
