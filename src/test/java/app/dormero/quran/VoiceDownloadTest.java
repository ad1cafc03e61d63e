/*
 * Runs voice downloads through MainActivity's bridge against a local HTTPS server that holds
 * copies of the two bundled recordings. The first setUp starts that server and installs a URL
 * handler that sends https requests for the recordings host to it and refuses every other host.
 * Each setUp then sets what the shadow metadata retriever and player report for a downloaded file.
 * The tests check that an MPEG recording that is served becomes listed and playable, and that a
 * wrong type or a missing file leaves no voice and no file behind.
 */
package app.dormero.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import recordings.RecordingsServer;

/** Voice downloads against the recordings server's stand-in, to which the server's https URLs are pointed. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDownloadTest {
  private static Path served;
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // URL.setURLStreamHandlerFactory may be called only once per JVM, so the static folder makes
    // this setup run only on the first test.
    if (served == null) {
      served = Files.createTempDirectory("adhans");
      // The keystore path comes from the stub.keystore system property, and the same context
      // serves the server and trusts its certificate on the client side.
      SSLContext tls = RecordingsServer.tls(Path.of(System.getProperty("stub.keystore")), "stubpass".toCharArray());
      // Made before the factory is set, this URL keeps the JDK's own https handler.
      URL stand = new URL("https://localhost:" + new RecordingsServer(served, tls).port() + "/");
      // Returning null for other protocols leaves their default handlers in place; only https
      // comes through here.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          if (!"cdn.aladhan.com".equals(url.getHost())) throw new IOException("No network here: " + url);
          // Keeps the requested path but sends it to the loopback server, whose self-made
          // certificate passes only with the keystore's socket factory.
          var connection = (HttpsURLConnection) new URL(stand, url.getFile()).openConnection();
          connection.setSSLSocketFactory(tls.getSocketFactory());
          return connection;
        }
      });
      // These two copies are the only files the server can answer with; any other path gets 404.
      Files.copy(Path.of("src/main/res/raw/adhan_01.mp3"), served.resolve("a1.mp3"));
      Files.copy(Path.of("src/main/res/raw/adhan_02.mp3"), served.resolve("a2.mp3"));
    }
    // What the platform reads from a downloaded file, which the test sets below.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "download");
    // Any downloaded file reads as 90,000 ms long; its MIME type is set by each test.
    ShadowMediaMetadataRetriever.addMetadata("download", MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
  }

  /** Downloads through the page's bridge and waits for the outcome that the page is sent. */
  private boolean download(String id) throws Exception {
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    var page = shadowOf(MainActivityTest.page(controller));
    assertTrue(MainActivityTest.bridge(controller).download(id));
    // The download runs on its own thread, so this polls up to 500 × 20 ms, about ten seconds,
    // idling the main looper so the posted evaluateJavascript can run.
    for (int wait = 0; wait < 500 && page.getLastEvaluatedJavascript() == null; wait++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    JSONObject outcome = MainActivityTest.message(page.getLastEvaluatedJavascript(), "download");
    assertEquals(id, outcome.getString("id"));
    return outcome.getBoolean("ok");
  }

  @Test
  public void aServedRecordingIsCachedListedAndPlayed() throws Exception {
    // An audio/mpeg type lets the downloaded file be accepted.
    ShadowMediaMetadataRetriever.addMetadata("download", MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
    assertTrue(download("nafees"));
    assertTrue(AdhanAudio.availableVoices(app).toString().contains("\"nafees\""));
    // Unlike the bundled-only case in AdhanServiceTest, the downloaded voice plays in the
    // foreground and the service keeps running.
    var service = AdhanServiceTest.start(app, 5003, 2, "nafees");
    assertEquals(5003, shadowOf(service.get()).getLastForegroundNotificationId());
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void aRecordingThatIsNotMpegOrNotServedLeavesNothing() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata("download", MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "text/html");
    // The first id fails on the text/html type; the second fails as well.
    assertFalse(download("ozcan"));
    assertFalse(download("zahrani"));
    assertEquals("[\"adhan-01\",\"adhan-02\",\"mohammad-diab-eid\"]", AdhanAudio.availableVoices(app).toString());
    // Neither failure leaves a file in the voice folder.
    assertEquals(0, new java.io.File(app.getNoBackupFilesDir(), "adhan-voices").list().length);
  }
}
