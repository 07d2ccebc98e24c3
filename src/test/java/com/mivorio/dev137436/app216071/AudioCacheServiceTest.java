/*
 * Robolectric tests that drive AudioCacheService through its Intents, the way a station does. Each
 * service the cache starts is taken from the application's recorded startService queue and run by
 * hand. A loopback HttpServer stands in for remote tracks, with a normal path, a slow path that
 * stalls mid-body, a 404, and an HTML content type. AUDIO and the shared release latch link the
 * server to the assertions. Each step is followed by Stations.idle() before state, files and
 * recorded broadcasts are checked.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The offline cache as a station drives it: AudioCacheService started by Intent hands downloads
 * to FileDownloader and the index to AudioCacheSaver/AudioCacheLoader, which a loopback server and
 * the recorded startService intents stand behind.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Filled in setUp with (byte) i, so the 40000 bytes repeat the pattern 0..255 (i = 256 gives 0
   * again) and a byte-for-byte compare catches reordering or truncation.
   */
  private static final byte[] AUDIO = new byte[40000];
  /**
   * Holds back the slow reply; tearDown counts it down so a blocked handler thread finishes before
   * the server stops.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private Application app;
  private HttpServer server;
  /**
   * Each startCommand gets the next id, starting at 1.
   */
  private int startId;

  @Before
  public void setUp() throws IOException
  {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    for (int i = 0; i < AUDIO.length; i++)
    {
      AUDIO[i] = (byte) i;
    }
    // Port 0 takes any free port, which url() reads back; the cached pool keeps a stalled slow
    // reply from blocking other requests.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/track.mp3", exchange -> reply(exchange, 200, "audio/mpeg", false));
    server.createContext("/slow.mp3", exchange -> reply(exchange, 200, "audio/mpeg", true));
    server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "audio/mpeg", false));
    server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", false));
    server.start();
  }

  @After
  public void tearDown()
  {
    release.countDown();
    server.stop(0);
  }

  /** Sends AUDIO; a slow reply stops after its first block until the test releases it. */
  private void reply(HttpExchange exchange, int code, String type, boolean slow) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    // Every path declares the full 40000-byte length, the 404 and the HTML page included, so only
    // status or content type tells them apart.
    exchange.sendResponseHeaders(code, AUDIO.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      // The first half is flushed before any wait, so a slow download leaves a partly written file
      // the cancel test can see.
      out.write(AUDIO, 0, 20000);
      out.flush();
      if (slow)
      {
        // Waits at most 10 s; on timeout it carries on and sends the rest.
        release.await(10, TimeUnit.SECONDS);
      }
      out.write(AUDIO, 20000, AUDIO.length - 20000);
    }
    catch (InterruptedException e)
    {
      // Rethrown as IOException because the handler lambda may only throw that.
      throw new IOException(e);
    }
  }

  private String url(String path)
  {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
  }

  /**
   * A null controller builds, creates and starts a new AudioCacheService; otherwise the intent
   * goes to the same instance, so its in-memory items persist between steps.
   */
  private ServiceController<AudioCacheService> startCache(ServiceController<AudioCacheService> controller,
      String action, String extra, String value)
  {
    Intent intent = new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    if (controller == null)
    {
      return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
    }
    return controller.withIntent(intent).startCommand(0, ++startId);
  }

  private ServiceController<AudioCacheService> download(ServiceController<AudioCacheService> controller, String uri)
  {
    return startCache(controller, AudioCacheService.actionDownload, AudioCacheService.extraFromUri, uri);
  }

  /** The service the app last started, as the system would hand it over (through a Parcel). */
  private <T extends android.app.IntentService> IntentServiceController<T> nextStarted(Class<T> cls)
  {
    // Tests then call handleIntent on the result to run that service's work at that moment.
    return Robolectric.buildIntentService(cls, nextIntent(cls));
  }

  private Intent nextIntent(Class<?> cls)
  {
    // Takes the next recorded start, checks it targets cls, and rebuilds it from a Parcel, so the
    // service gets a copy of the extras, as across processes.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Intent delivered = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return delivered;
  }

  /**
   * Scans every broadcast recorded so far for one with this action and this value in one string
   * extra.
   */
  private boolean broadcastSent(String action, String extra, String value)
  {
    for (Intent intent : shadowOf(app).getBroadcastIntents())
    {
      if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra)))
      {
        return true;
      }
    }
    return false;
  }

  @Test
  public void downloadEndsWithThePlayableFileCachedAndDeleteRemovesIt() throws Exception
  {
    String uri = url("/track.mp3");
    ServiceController<AudioCacheService> controller = download(null, uri);
    AudioCacheService cache = controller.get();
    // Only queued so far: the work is handed to FileDownloader, which runs in the next step.
    assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);

    nextStarted(FileDownloader.class).handleIntent();
    Stations.idle();

    CacheItem item = cache.getItem(uri);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.downloaded);
    File file = new File(item.path);
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    // The DOWNLOADED action is written out as its literal string.
    assertTrue(broadcastSent("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED",
        AudioCacheService.extraToPath, item.path));

    startCache(controller, AudioCacheService.actionDelete, AudioCacheService.extraFromUri, uri);
    // The delete finishes asynchronously, so this polls up to 500 times 10 ms (5 s), idling each
    // round, until downloaded clears.
    for (int i = 0; i < 500 && cache.getItem(uri).downloaded; i++)
    {
      Thread.sleep(10);
      Stations.idle();
    }
    assertFalse(file.exists());
    assertFalse(cache.getItem(uri).downloaded);
    assertTrue(broadcastSent(AudioCacheService.broadcastDeleted, AudioCacheService.extraToPath, item.path));
  }

  @Test
  public void aDeleteThatEndsAfterTheServiceIsGoneStillRemovesTheFile() throws Exception
  {
    String uri = url("/track.mp3");
    ServiceController<AudioCacheService> controller = download(null, uri);
    nextStarted(FileDownloader.class).handleIntent();
    Stations.idle();
    File file = new File(controller.get().getItem(uri).path);
    List<Runnable> deletes = new ArrayList<>();
    // Captures the AsyncTask work instead of running it, so the service can be destroyed before
    // the delete actually runs.
    ShadowPausedAsyncTask.overrideExecutor(deletes::add);

    startCache(controller, AudioCacheService.actionDelete, AudioCacheService.extraFromUri, uri);
    controller.destroy();
    // The first captured task is the delete that actionDelete queued.
    deletes.get(0).run();
    Stations.idle();
    assertFalse(file.exists());
    assertTrue(broadcastSent(AudioCacheService.broadcastDeleted, AudioCacheService.extraToPath, file.getPath()));
  }

  @Test
  public void notFoundAndUnacceptableContentTypeEndInError()
  {
    String missing = url("/missing.mp3");
    String page = url("/page.mp3");
    // The same service takes both downloads; each FileDownloader intent is run in order.
    ServiceController<AudioCacheService> controller = download(null, missing);
    nextStarted(FileDownloader.class).handleIntent();
    download(controller, page);
    nextStarted(FileDownloader.class).handleIntent();
    Stations.idle();

    AudioCacheService cache = controller.get();
    assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
    assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
    assertFalse(cache.getItem(page).downloaded);
    // Nothing is left at the path the rejected page would have been saved to.
    assertFalse(new File(cache.getDownloadPath(page)).exists());
  }

  @Test
  public void cancelMidDownloadEndsCancelledWithNoFileLeft() throws Exception
  {
    String uri = url("/slow.mp3");
    AudioCacheService cache = download(null, uri).get();
    Intent download = nextIntent(FileDownloader.class);
    // Created here but not run; the worker thread below calls onHandleIntent directly.
    IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
    // The controller runs only on the main thread; the download runs on its own, as IntentService's.
    Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
    worker.start();
    File file = new File(cache.getDownloadPath(uri));
    // Waits up to 5 s until the first half is on disk and the item reads DOWNLOADING, so the
    // cancel lands mid-transfer.
    for (int i = 0; i < 500 && (file.length() == 0 || cache.getItem(uri).state != CacheItem.CacheState.DOWNLOADING); i++)
    {
      Thread.sleep(10);
      Stations.idle();
    }

    cache.cancelDownload(uri);
    // cancelDownload starts another FileDownloader intent; it goes to the same downloader instance
    // with startId 2 while the worker is still blocked, then release lets the stalled reply
    // finish.
    downloader.get().onStartCommand(nextIntent(FileDownloader.class), 0, 2);
    release.countDown();
    worker.join(10000);
    // Let the downloader's own queue take the cancel intent too, as IntentService does.
    shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
    Stations.idle();

    assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
    assertFalse(cache.getItem(uri).downloaded);
    assertFalse(file.exists());
  }

  @Test
  public void indexSavedWithSaveCacheIsReadBackByLoadCache()
  {
    String uri = url("/track.mp3");
    ServiceController<AudioCacheService> controller = download(null, uri);
    nextStarted(FileDownloader.class).handleIntent();
    Stations.idle();
    CacheItem saved = controller.get().getItem(uri);

    // Saves the index under a station-style file name.
    startCache(controller, AudioCacheService.actionSaveCache, AudioCacheService.extraFileName, "Radio1_cache.dat");
    nextStarted(AudioCacheSaver.class).handleIntent();
    Stations.idle();
    assertTrue(broadcastSent(AudioCacheService.broadcastSaved, AudioCacheService.extraFileName, "Radio1_cache.dat"));

    AudioCacheService other = startCache(null, AudioCacheService.actionLoadCache,
        AudioCacheService.extraFileName, "Radio1_cache.dat").get();
    assertFalse(other.contains(uri));
    nextStarted(AudioCacheLoader.class).handleIntent();
    Stations.idle();
    assertTrue(broadcastSent(AudioCacheService.broadcastLoaded, AudioCacheService.extraFileName, "Radio1_cache.dat"));
    CacheItem loaded = other.getItem(uri);
    assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
    assertTrue(loaded.downloaded);
    // The loaded item points at the same file the download wrote.
    assertEquals(saved.path, loaded.path);
  }
}
