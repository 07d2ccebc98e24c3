/*
 * Runs SetRingtoneService on one AudioItem at a time and reads the outcome from the last broadcast
 * the app sent, which must carry CATEGORY_DEFAULT. One test serves four bytes from a local
 * HttpServer and checks that they end up as the notification default, stored under MediaStore's
 * external audio URI. The other test checks that a STREAM item and an ASSET with no matching file
 * both end in ERROR.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the action of the most recent broadcast, so at least one broadcast must have been
     * sent or the get(size - 1) call throws.
     */
    private String setSound(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work on the test thread, so its broadcast is already
        // recorded when the list is read below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result.getAction();
    }

    @Test
    public void aRemoteFileBecomesTheNotificationSound() throws Exception
    {
        final byte[] sound = {1, 2, 3, 4};
        // Port 0 lets the system pick a free loopback port; the real port is read back when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chime.mp3", exchange -> {
            // The declared length matches the body exactly, 4 bytes, so the download ends after
            // the fourth byte.
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(sound);
            }
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/chime.mp3";
            assertEquals(SetRingtoneService.RINGTONE_SET, setSound(new AudioItem(url, "Chime", "", AudioItem.SourceType.FILE), RingtoneManager.TYPE_NOTIFICATION));
        }
        finally
        {
            // The server is stopped before the stored sound is read, so the bytes checked below
            // must come from the copy the service saved.
            server.stop(0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            // The buffer is larger than the 4 served bytes, and one read is expected to return
            // exactly those 4.
            byte[] copied = new byte[16];
            assertEquals(sound.length, in.read(copied));
            assertArrayEquals(sound, Arrays.copyOf(copied, sound.length));
        }
    }

    @Test
    public void aLiveStreamOrMissingAssetIsRefused()
    {
        // Nothing here serves the stream URL or an asset named missing.mp3, and each call must
        // still end in the ERROR broadcast rather than hang or throw.
        assertEquals(SetRingtoneService.ERROR, setSound(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.SourceType.STREAM), RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.ERROR, setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.SourceType.ASSET), RingtoneManager.TYPE_RINGTONE));
    }
}
