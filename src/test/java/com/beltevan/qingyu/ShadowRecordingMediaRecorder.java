package com.beltevan.qingyu;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The device's recorder as the host has it: preparing creates the output file, which starts with
 * the AMR header that the recording goes on with. Robolectric's own recorder writes no file.
 */
@Implements(MediaRecorder.class)
public class ShadowRecordingMediaRecorder extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void prepare() {
		super.prepare();
		try {
			Files.write(Path.of(getOutputPath()), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
