// Stand-in for the phone's DoJa runtime (not the real platform): sounds nothing; where the system property
// doja.sound names a folder, each play() writes the sound's bytes there as the next numbered file.
package com.nttdocomo.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioPresenter {
	private MediaSound sound;

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public static AudioPresenter getAudioPresenter(int port) {
		return new AudioPresenter();
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public MediaResource getMediaResource() {
		return sound;
	}

	public void setAttribute(int attr, int value) {
	}

	public void stop() {
	}

	public void play() {
		String folder = System.getProperty("doja.sound");
		if (folder == null || sound == null) return;
		synchronized (AudioPresenter.class) {
			File dir = new File(folder);
			dir.mkdirs();
			int n = 1;
			while (new File(dir, String.format("%04d.mld", n)).exists()) n++;
			try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%04d.mld", n)))) {
				out.write(sound.data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
