/*
 * Runs the receiving jobs against a camera process started once for the whole class, and repeats
 * most checks for the standard and the enhanced receiver. The audio checks measure tone
 * frequencies from zero crossings in the WAV file named by NDI_STUB_AUDIO_FILE. The tally checks
 * look for lines the camera prints, which a reader thread gathers into cameraOutput. The metadata
 * check captures System.out and System.err.
 */
package com.tallarix.ndi;

import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The receiving jobs against the stand-in camera, run as its own process.
 */
class CameraTest {

	/**
	 * A CopyOnWriteArrayList, because the camera's reader thread appends to it while the tests
	 * read it and clear it.
	 */
	private static final List<String> cameraOutput = new CopyOnWriteArrayList<>();
	private static Process camera;
	private static NDISource source;

	private final NDI ndi = NDI.getNDI();

	@BeforeAll
	static void startCamera() throws Exception {
		// Adding the process id keeps this run's camera name apart from other processes announcing
		// on the network.
		String name = "Camera " + ProcessHandle.current().pid();
		camera = TestSupport.camera(name, cameraOutput);
		source = source(name);
	}

	@AfterAll
	static void stopCamera() {
		camera.destroy();
	}

	private INDIReceiver receive(NDISource from, boolean enhanced) throws IOException {
		INDIReceiver rx = ndi.getReceiver(from, false, enhanced);
		// The observer does nothing. configUrlIsTheCamerasWebPage, which waits for no frames, gets
		// its receiver without one.
		rx.addObserver((o, arg) -> {
		});
		return rx;
	}

	@Test
	void toneIsPlayedOnlyWithAudioOn() throws Exception {
		Path played = Paths.get(System.getenv("NDI_STUB_AUDIO_FILE"));
		for (boolean enhanced : new boolean[] { false, true }) {
			// Deleting the file on each pass means the enhanced pass can't be satisfied by audio
			// left over from the standard pass.
			Files.deleteIfExists(played);
			INDIReceiver rx = receive(source, enhanced);
			try {
				Thread.sleep(500);
				// With audio rx still off, half a second must pass without any WAV file appearing.
				assertFalse(Files.exists(played), "played with audio off");
				rx.setAudioRx(true);
				// The camera sends 440 Hz on the left and 660 Hz on the right.
				waitFor("440 Hz on the left and 660 Hz on the right", () -> {
					double[] hz = frequencies(played);
					// Each channel must be within 20 Hz of its tone.
					return Math.abs(hz[0] - 440) < 20 && Math.abs(hz[1] - 660) < 20;
				});
			} finally {
				rx.close();
			}
		}
	}

	@Test
	void monoToneIsPlayedAsMono() throws Exception {
		Path played = Paths.get(System.getenv("NDI_STUB_AUDIO_FILE"));
		String name = "Mono " + ProcessHandle.current().pid();
		// The extra "1" makes the camera send mono audio.
		Process mono = TestSupport.camera(name, new CopyOnWriteArrayList<>(), "1");
		try {
			NDISource monoSource = source(name);
			for (boolean enhanced : new boolean[] { false, true }) {
				Files.deleteIfExists(played);
				INDIReceiver rx = receive(monoSource, enhanced);
				try {
					rx.setAudioRx(true);
					waitFor("440 Hz on one channel", () -> {
						double[] hz = frequencies(played);
						// The WAV header must report exactly one channel, so stereo output with
						// the tone on both channels fails.
						return hz.length == 1 && Math.abs(hz[0] - 440) < 20;
					});
				} finally {
					rx.close();
				}
			}
		} finally {
			mono.destroy();
		}
	}

	/**
	 * Each channel's frequency, from its zero crossings, in the 48 kHz 16-bit WAV played so far;
	 * zeros until a fifth of a second is played.
	 */
	private static double[] frequencies(Path wav) {
		// Two zeros are returned while the file is missing or too short, so the waitFor checks
		// keep failing until enough audio has been played.
		double[] hz = new double[2];
		try {
			ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
			// In a canonical WAV header the channel count is at byte 22 and the sample data starts
			// at byte 44.
			int channels = file.getShort(22);
			ShortBuffer samples = file.position(44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			int frames = samples.limit() / channels;
			hz = new double[channels];
			// 9600 frames is 0.2 s at 48 kHz. Below that the loop doesn't run and every entry
			// stays 0.
			for (int channel = 0; channel < channels && frames >= 9600; channel++) {
				int crossings = 0;
				for (int i = 1; i < frames; i++) {
					// Samples are interleaved, so frame i of a channel is at channels * i +
					// channel. A crossing is counted whenever the sign changes between
					// neighbouring frames.
					crossings += (samples.get(channels * i + channel) < 0) != (samples.get(channels * (i - 1) + channel) < 0) ? 1 : 0;
				}
				// Each cycle crosses zero twice. For example, 440 Hz over 9600 frames gives 88
				// cycles and 176 crossings, and 176 / 2.0 * 48000 / 9600 = 440.
				hz[channel] = crossings / 2.0 * 48000 / frames;
			}
		} catch (IOException | IndexOutOfBoundsException e) {
			// not played yet
		}
		return hz;
	}

	@Test
	void tallyReachesTheCameraFromBothReceivers() throws Exception {
		TallyState[] states = { TallyState.Program, TallyState.Preview, TallyState.Both };
		// Each line is what the camera prints for the state at the same index.
		String[] printed = { "tally: program=1 preview=0", "tally: program=0 preview=1", "tally: program=1 preview=1" };
		for (boolean enhanced : new boolean[] { false, true }) {
			INDIReceiver rx = receive(source, enhanced);
			try {
				for (int i = 0; i < states.length; i++) {
					// Clearing before each change stops a line printed for an earlier state from
					// satisfying this wait.
					cameraOutput.clear();
					rx.setSourceTally(states[i]);
					String expected = printed[i];
					waitFor(expected, () -> cameraOutput.contains(expected));
				}
			} finally {
				rx.close();
			}
		}
	}

	@Test
	void configUrlIsTheCamerasWebPage() throws Exception {
		for (boolean enhanced : new boolean[] { false, true }) {
			INDIReceiver rx = ndi.getReceiver(source, false, enhanced);
			try {
				assertEquals("http://" + source.getUrl() + "/", rx.getConfigURL());
			} finally {
				rx.close();
			}
		}
	}

	@Test
	void metadataIsOutputByBothReceivers() throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush is on, so the waitFor polling sees what was printed without an explicit
		// flush.
		PrintStream capture = new PrintStream(printed, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			for (boolean enhanced : new boolean[] { false, true }) {
				// Resetting on each pass means the enhanced receiver has to print its own
				// metadata.
				printed.reset();
				INDIReceiver rx = receive(source, enhanced);
				try {
					rx.setOutputMetadata(true);
					waitFor("the metadata", () -> printed.toString().contains("NDI METADATA: <ndi_stub_camera count="));
				} finally {
					rx.close();
				}
			}
		} finally {
			// The real streams are put back even when a wait fails.
			System.setOut(out);
			System.setErr(err);
		}
	}
}
