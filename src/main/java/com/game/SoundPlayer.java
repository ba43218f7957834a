package com.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private Hashtable cache = new Hashtable();
	private Object currentPlayer = null;
	private Object previousPlayer = null;
	private ByteArrayInputStream stream = null;
	private byte[] data = null;
	private boolean cacheEnabled = true;
	private String format = null;

	public SoundPlayer() {
		if (!cacheEnabled) {
			cache = null;
			System.gc(); // initial garbage collection
		}
	}

	/**
	 * Plays selected sound file
	 * 
	 * @param soundFile resource name; ".mid" is appended when it has no extension
	 * @param loopCount loop count from 1 to 200, otherwise 200
	 * @param volume volume up to 100; nothing is played at 0 or below
	 */
	public final void play(String soundFile, int loopCount, int volume) {
		String extension = null, file = soundFile;
		int lc = 0;
		int vol = 0;
		// A name with no dot, or one starting with a dot, gets ".mid" appended, so "theme" plays
		// "theme.mid".
		if ((file != null) && (file.indexOf(".") > 0)) {
			extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
		} else {
			extension = "mid";
			file = soundFile + "." + extension;
		}

		// The current sound is stopped before the volume check, so volume 0 acts as stop; format
		// then takes the new type.
		stop(); // Stop currently playing sound
		format = extension;
		if (volume <= 0)
			return;
		// Counts outside 1 to 200 become 200.
		lc = (loopCount > 0 && loopCount <= 200) ? loopCount : 200;
		vol = (volume > 100) ? 100 : volume;
		try {

			// true while the sound still has to be loaded from its file
			boolean isFileRealized = true;
			// Extensions other than mid and ott play nothing.
			String ext = extension;
			// //////////////////////////// play from cache
			if (cacheEnabled) {
				// MIDI is cached as bytes and gets a fresh Player each time; ott is cached as the
				// Sound object itself and replayed.
				if (cache.containsKey(file)) {
					if (ext.equals("mid")) {
						if (currentPlayer != null)
							previousPlayer = currentPlayer;
						stream = new ByteArrayInputStream((byte[]) cache.get(file));
						currentPlayer = Manager.createPlayer(stream, "audio/midi");
						lc = (lc <= 0) ? 99 : lc;
						((Player) currentPlayer).setLoopCount(lc);
						((Player) currentPlayer).realize();
						((VolumeControl) ((Player) currentPlayer).getControl("VolumeControl")).setLevel(vol);
						((Player) currentPlayer).prefetch();
						((Player) currentPlayer).start();
						if (previousPlayer != null) {
							((Player) previousPlayer).stop();
							((Player) previousPlayer).deallocate();
							((Player) previousPlayer).close();
						}
					} else if (ext.equals("ott")) {
						currentPlayer = cache.get(file);
						((Sound) currentPlayer).setGain(vol * 250 / 100);
						((Sound) currentPlayer).play(lc);
					}

					isFileRealized = false;
				}
			}
			if (isFileRealized == false)
				return;
			// /////////////////////////////////////////// play from File

			if (ext.equals("mid")) {

				data = GameCanvas.readResource(file);
				stream = new ByteArrayInputStream(data);
				Player player = Manager.createPlayer(stream, "audio/midi");
				currentPlayer = player;
				player.setLoopCount(lc);
				player.realize();
				player.prefetch();
				((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
				player.start();
				if (cacheEnabled) {
					// Cached only after start succeeded, so a failed play is not cached.
					cache.put(file, data); // Cache this
				}
			}

			else if (ext.equals("ott")) {
				data = GameCanvas.readResource(file);
				Sound sound = new Sound(data, Sound.FORMAT_TONE);
				// Scales volume 0 to 100 into gain: 100 gives 250, and 40 gives 100.
				sound.setGain(vol * 250 / 100);
				sound.play(lc);
				currentPlayer = sound;
				if (cacheEnabled)
					cache.put(file, currentPlayer);
				data = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the currently playing audio file (if any)
	 */
	public final void stop() {
		if (currentPlayer != null && format != null) {
			// A MIDI player is closed for good, while an ott Sound is only stopped because the
			// cache may still hold it.
			if (format.equals("mid")) { // Stop currentSound, release all media resources and close
				try {
					((Player) currentPlayer).stop();
					((Player) currentPlayer).deallocate();
					((Player) currentPlayer).close();
					System.gc();
				} catch (Exception e) {
				}
			} else if (format.equals("ott")) {
				try {
					((Sound) currentPlayer).stop();
				} catch (Exception e) {
				}
			}
			currentPlayer = null;
		}
	}
}
