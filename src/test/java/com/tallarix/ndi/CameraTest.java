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

	private static final List<String> cameraOutput = new CopyOnWriteArrayList<>();
	private static Process camera;
	private static NDISource source;

	private final NDI ndi = NDI.getNDI();

	@BeforeAll
	static void startCamera() throws Exception {
		String name = "Camera " + ProcessHandle.current().pid();
		camera = TestSupport.camera(name, cameraOutput);
		source = source(name);
	}

	@AfterAll
	static void stopCamera() {
		camera.destroy();
	}

	private INDIReceiver receive(boolean enhanced) throws IOException {
		INDIReceiver rx = ndi.getReceiver(source, false, enhanced);
		rx.addObserver((o, arg) -> {
		});
		return rx;
	}

	@Test
	void toneIsPlayedOnlyWithAudioOn() throws Exception {
		Path played = Paths.get(System.getenv("NDI_STUB_AUDIO_FILE"));
		for (boolean enhanced : new boolean[] { false, true }) {
			Files.deleteIfExists(played);
			INDIReceiver rx = receive(enhanced);
			Thread.sleep(500);
			assertFalse(Files.exists(played), "played with audio off");
			rx.setAudioRx(true);
			waitFor("the tone", () -> loudest(played) > 8000);
			rx.close();
		}
	}

	private static int loudest(Path pcm) {
		int loudest = 0;
		try {
			ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(pcm)).order(ByteOrder.LITTLE_ENDIAN);
			while (samples.remaining() >= 2) {
				loudest = Math.max(loudest, Math.abs(samples.getShort()));
			}
		} catch (IOException e) {
			// not played yet
		}
		return loudest;
	}

	@Test
	void tallyReachesTheCamera() throws Exception {
		INDIReceiver rx = receive(false);
		rx.setSourceTally(TallyState.Program);
		waitFor("the tally", () -> cameraOutput.contains("tally: program=1 preview=0"));
		rx.close();
	}

	@Test
	void configUrlIsTheCamerasWebPage() throws Exception {
		for (boolean enhanced : new boolean[] { false, true }) {
			INDIReceiver rx = ndi.getReceiver(source, false, enhanced);
			assertEquals("http://" + source.getUrl() + "/", rx.getConfigURL());
			rx.close();
		}
	}

	@Test
	void metadataIsOutputByBothReceivers() throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(printed, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			for (boolean enhanced : new boolean[] { false, true }) {
				printed.reset();
				INDIReceiver rx = receive(enhanced);
				rx.setOutputMetadata(true);
				waitFor("the metadata", () -> printed.toString().contains("NDI METADATA: <ndi_stub_camera count="));
				rx.close();
			}
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}
}
