package com.tallarix.ndi.enhanced.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class NDIAudioRXHelperEnhancedTest {

	@Test
	void audioOfferedWhileOffIsDropped() throws Exception {
		Path played = Paths.get(System.getenv("NDI_STUB_AUDIO_FILE"));
		Files.deleteIfExists(played);
		NDIAudioRXHelperEnhanced helper = new NDIAudioRXHelperEnhanced();
		for (int i = 0; i < 5; i++) {
			helper.offer(new float[3200], 1600, 2, 48000);
		}
		helper.setAudioRx(true);
		Thread.sleep(500);
		assertFalse(Files.exists(played), "audio offered while off was played");
		helper.shutdown();
	}
}
