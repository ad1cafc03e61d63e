/*
 * Maps adhan voice ids to bundled raw resources or to recordings cached in the app's no-backup
 * files directory, and builds MediaPlayer instances for them. A download streams into a temporary
 * ".part" file beside the cache file and is size-checked. It is then verified as MPEG audio of at
 * least one second, and only then moved atomically into place, so available() sees complete files
 * only. createPlayer deletes a cached file that fails to prepare, which makes that voice
 * downloadable again.
 */
package app.dormero.quran;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adhan recording playback and app-private voice cache. */
final class AdhanAudio {
  private static final String DOWNLOADS = "https://cdn.aladhan.com/audio/adhans/";
  /**
   * Cap of 8 MiB (8,388,608 bytes), checked on the advertised length, on the streamed bytes and on
   * cached files.
   */
  private static final long MAX_BYTES = 8L * 1024 * 1024;

  /**
   * A voice is either bundled (nonzero resource, null remoteFile) or remote (resource 0, with a
   * file name appended to DOWNLOADS).
   */
  private enum Voice {
    FIRST("adhan-01", R.raw.adhan_01, null),
    SECOND("adhan-02", R.raw.adhan_02, null),
    DIAB_EID("mohammad-diab-eid", R.raw.adhan_mohammad_diab_eid, null),
    AFASY("adhan-afasy", 0, "a9.mp3"),
    NAFEES("nafees", 0, "a1.mp3"),
    OZCAN("ozcan", 0, "a2.mp3"),
    ZAHRANI("zahrani", 0, "a11-mansour-al-zahrani.mp3");

    final String id;
    final int resource;
    final String remoteFile;

    Voice(String id, int resource, String remoteFile) {
      this.id = id;
      this.resource = resource;
      this.remoteFile = remoteFile;
    }
  }

  private AdhanAudio() {}

  private static Voice find(String id) {
    for (Voice voice : Voice.values()) {
      if (voice.id.equals(id)) return voice;
    }
    return null;
  }

  /**
   * Always yields a known id: "2" maps to SECOND, and a missing or unknown value falls back to
   * FIRST.
   */
  static String selected(JSONObject settings) {
    String id = settings.optString("voice", Voice.FIRST.id);
    if ("2".equals(id)) return Voice.SECOND.id;
    return find(id) == null ? Voice.FIRST.id : id;
  }

  static boolean downloadable(String id) {
    Voice voice = find(id);
    return voice != null && voice.remoteFile != null;
  }

  private static File cacheFile(Context context, Voice voice) {
    File directory = new File(context.getNoBackupFilesDir(), "adhan-voices");
    return new File(directory, voice.id + ".mp3");
  }

  private static boolean available(Context context, Voice voice) {
    if (voice.resource != 0) return true;
    File file = cacheFile(context, voice);
    // These bounds match the checks in download, so a 500-byte leftover counts as unavailable.
    return file.isFile() && file.length() >= 1024 && file.length() <= MAX_BYTES;
  }

  static boolean available(Context context, String id) {
    Voice voice = find(id);
    return voice != null && available(context, voice);
  }

  static JSONArray availableVoices(Context context) {
    JSONArray ids = new JSONArray();
    for (Voice voice : Voice.values()) {
      if (available(context, voice)) ids.put(voice.id);
    }
    return ids;
  }

  /**
   * Does blocking network and disk work. Throws for unknown or bundled voices, and returns early
   * if a valid copy is already cached.
   */
  static void download(Context context, String id) throws IOException {
    Voice voice = find(id);
    if (voice == null || voice.remoteFile == null) throw new IOException("Unknown download");
    if (available(context, voice)) return;
    File destination = cacheFile(context, voice);
    File directory = destination.getParentFile();
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Could not create audio folder");
    // Created in the destination folder so that ATOMIC_MOVE stays on one file system.
    File temporary = File.createTempFile(voice.id, ".part", directory);
    try {
      fetch(voice, temporary);
      validateRecording(temporary);
      Files.move(
          temporary.toPath(),
          destination.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary path no longer exists, so this only removes
      // leftovers from a failure.
      Files.deleteIfExists(temporary.toPath());
    }
  }

  private static void fetch(Voice voice, File temporary) throws IOException {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(DOWNLOADS + voice.remoteFile).openConnection();
    // Redirects are not followed, so a 3xx status fails the check below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(9000);
    connection.setReadTimeout(12000);
    try {
      // An unknown length (-1) passes this check; the copy loop then enforces the cap.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > MAX_BYTES)
        throw new IOException("Recording unavailable");
      long copiedBytes = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = Files.newOutputStream(temporary.toPath())) {
        byte[] bytes = new byte[8192];
        int count;
        while ((count = input.read(bytes)) != -1) {
          copiedBytes += count;
          if (copiedBytes > MAX_BYTES || Thread.currentThread().isInterrupted())
            throw new IOException("Download interrupted");
          output.write(bytes, 0, count);
        }
      }
      long expected = connection.getContentLengthLong();
      // For example, an advertised 300,000 bytes with 250,000 copied fails; without a length, only
      // the 1 KiB minimum applies.
      if (copiedBytes < 1024 || (expected >= 0 && copiedBytes != expected))
        throw new IOException("Incomplete recording");
    } finally {
      connection.disconnect();
    }
  }

  private static void validateRecording(File file) throws IOException {
    MediaMetadataRetriever metadata = new MediaMetadataRetriever();
    try (FileInputStream input = new FileInputStream(file)) {
      metadata.setDataSource(input.getFD());
      String mime = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      String duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // A missing duration fails here; a non-numeric one throws NumberFormatException, which is
      // wrapped below.
      if (!"audio/mpeg".equals(mime) || duration == null || Long.parseLong(duration) < 1000)
        throw new IOException("Invalid recording");
    } catch (RuntimeException error) {
      throw new IOException("Unreadable recording", error);
    } finally {
      metadata.release();
    }
  }

  static MediaPlayer createPlayer(Context context, String id, AudioAttributes attributes)
      throws IOException {
    Voice voice = find(id);
    if (voice == null || !available(context, voice)) return null;
    // MediaPlayer.create returns null on failure, which callers handle like an unavailable voice.
    if (voice.resource != 0) {
      return MediaPlayer.create(
          context, voice.resource, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }
    File file = cacheFile(context, voice);
    MediaPlayer player = new MediaPlayer();
    try (FileInputStream input = new FileInputStream(file)) {
      player.setAudioAttributes(attributes);
      player.setDataSource(input.getFD());
      player.prepare();
      return player;
    } catch (IOException | RuntimeException error) {
      player.release();
      // The broken cache file is removed so available() reports false and download fetches it
      // again; the error is rethrown.
      Files.deleteIfExists(file.toPath());
      throw error;
    }
  }
}
