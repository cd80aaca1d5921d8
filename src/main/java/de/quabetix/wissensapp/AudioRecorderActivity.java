/*
 * Records microphone audio into a new AMR-NB .3gp file in the cache folder and gives the caller a
 * file: Uri to it. A tap on record builds, prepares and starts a MediaRecorder held in the
 * recorder field. A tap on stop ends and releases that recorder, sets RESULT_OK with the Uri and
 * closes the screen. onDestroy releases a recorder that is still held.
 */
package de.quabetix.wissensapp;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.quabetix.wissensapp.saf.R;

import java.io.File;
import java.io.IOException;

/**
 * Records from the microphone into a .3gp file and returns its file: Uri as the result's data.
 */
public class AudioRecorderActivity extends WissensActivity {

	private static final String TAG = AudioRecorderActivity.class.getSimpleName();

	private MediaRecorder recorder = null;
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_recorder);
		setTitleAndSubtitle("SAF-Mobil", "Audio-Aufnahme");

		final TextView status = (TextView) findViewById(R.id.text);
		final Button record = (Button) findViewById(R.id.btn_record);
		final Button stop = (Button) findViewById(R.id.btn_stop);
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The millisecond timestamp in the name keeps a second take from overwriting an
				// earlier one.
				file = new File(getCacheDir(), "aufnahme_" + System.currentTimeMillis() + ".3gp");
				recorder = new MediaRecorder();
				// MediaRecorder needs the source, then the output format, then the encoder and
				// output file, all before prepare().
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(file.getAbsolutePath());
				try {
					recorder.prepare();
					recorder.start();
					// The buttons switch only after start() succeeds, so a failed start leaves
					// record usable for another try.
					record.setEnabled(false);
					stop.setEnabled(true);
					status.setText("Aufnahme läuft...");
				} catch (IOException e) {
					Log.e(TAG, "Recording could not start", e);
					// Frees the failed recorder and clears the field, so onDestroy has nothing
					// left to release.
					recorder.release();
					recorder = null;
					status.setText("Die Aufnahme konnte nicht gestartet werden.");
				}
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recorder.stop();
				recorder.release();
				recorder = null;
				// The recorder is stopped and released before the Uri is returned, so the caller
				// gets a closed file.
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording still running when the screen goes away is released here, and no result is
		// set for it.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
