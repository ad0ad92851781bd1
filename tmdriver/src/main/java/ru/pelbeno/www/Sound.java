/*
 * Plays bundled audio resources one at a time. play starts a player when none is busy, and
 * otherwise appends the request to a queue. playerUpdate is registered as each player's listener;
 * it closes a finished player and starts the next queued request. The playerBusy and playerStarted
 * flags are shared by both paths, and the failure paths in play reset playerBusy.
 */
package ru.pelbeno.www;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;

public class Sound implements PlayerListener {

	private TaxiMasterDriver midlet;

	/**
	 * Вопроизвести звуковой файл (через аудио очередь).
	 * 
	 * @param fileName
	 *            имя файла
	 * @param volume
	 *            уровень громкости
	 */
	public void play(String fileName, int volume) {
		if (!playerBusy) {
			playerBusy = true;
			try {
				InputStream is;

				Class objClass = new Object().getClass();
				is = objClass.getResourceAsStream(fileName);
				// A name without a leading slash resolves relative to the package of
				// java.lang.Object, so the absolute form is tried second.
				if (is == null) {
					is = objClass.getResourceAsStream("/" + fileName);
				}
				if (is == null) {
					playerBusy = false;
					return;
				}

				// Picks the MIME type from the extension; for example "beep.MID" is lowercased and
				// maps to audio/midi.
				String fileType = getFileType(fileName);
				Player p = Manager.createPlayer(is, fileType);
				if (p != null) {
					try {
						p.realize();
						p.prefetch();

						StopTimeControl stc = (StopTimeControl) p
								.getControl("StopTimeControl");
						if (stc != null) {
							// A stop time of Long.MAX_VALUE keeps playback from being cut short
							// before the end of the media.
							stc.setStopTime(Long.MAX_VALUE);
						}

						// The listener is attached before start so that the STARTED event and the
						// end event reach playerUpdate.
						p.addPlayerListener(this);

						VolumeControl vc = (VolumeControl) p
								.getControl("VolumeControl");
						if (vc != null) {
							vc.setLevel(volume);
						}

						try {
							if (p.getState() == Player.UNREALIZED) {
								p.prefetch();
								p.realize();
							}

							if (p.getState() != Player.CLOSED) {
								Thread.sleep(0);
								p.start();
							}

							Thread.sleep(0);
						} catch (Exception e) {
							p.close();
							playerBusy = false;
						}

					} catch (MediaException e) {
						p.close();
						playerBusy = false;
					}
				}
			} catch (Exception e) {
				playerBusy = false;
			}
		} else {
			// Stored as two consecutive elements, the name and then an Integer volume, which
			// playerUpdate reads back in that order.
			queue.addElement(fileName);
			queue.addElement(new Integer(volume));
		}
	}

	/**
	 * Получает тип аудио файла по расширению.
	 * 
	 * @param fileName
	 *            имя файла
	 * @return тип файла
	 */
	private String getFileType(String fileName) {
		String fn = fileName.toLowerCase();

		if (fn.endsWith(".mp3"))
			return "audio/mpeg";
		else if (fn.endsWith(".amr"))
			return "audio/amr";
		else if (fn.endsWith(".jts"))
			return "audio/x-tone-seq";
		else if (fn.endsWith(".mid") || fn.endsWith(".midi"))
			return "audio/midi";
		else if (fn.endsWith(".mmf"))
			return "audio/x-smaf";
		else
			return "audio/X-wav";
	}

	/**
	 * Плеер изменил состояние.
	 */
	public void playerUpdate(Player p, String event, Object eventData) {
		if (event.equals(PlayerListener.STARTED)) {
			playerStarted = true;
		} else if (playerStarted) {
			// A volume change does not end playback, so the player is kept.
			if (!event.equals(PlayerListener.VOLUME_CHANGED)) {
				try {
					if (p != null) {
						p.removePlayerListener(this);
						p.close();
					}
				} catch (Exception e2) {
				}
				p = null;
				playerStarted = false;
				// Cleared before the queued call so that play starts the sound instead of queueing
				// it again.
				playerBusy = false;

				if (queue.size() > 0) {
					String sound = (String) queue.elementAt(0);
					Integer volume = (Integer) queue.elementAt(1);
					this.play(sound, volume.intValue());
					// Both head elements are removed after the call, dropping the pair just handed
					// to play.
					queue.removeElementAt(0);
					queue.removeElementAt(0);
				}
			}
		}
	}

	/**
	 * Holds alternating String file names and Integer volumes.
	 */
	private Vector queue = new Vector();
	private boolean playerBusy = false;
	private boolean playerStarted = false;
}
