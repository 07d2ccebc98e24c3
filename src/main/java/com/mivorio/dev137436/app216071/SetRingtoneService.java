/*
 * Runs on IntentService's single worker thread, one intent at a time. onHandleIntent checks the
 * AudioItem, opens its bytes from the assets or over a URLConnection, and hands the stream to
 * store(). store() writes the bytes to shared storage, registers them in the media store and
 * returns the row's Uri, which becomes the system default for the requested type. Every path ends
 * in exactly one sendResult call: RINGTONE_SET after the default is set, ERROR on bad input or any
 * caught exception.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset, or a remote file fetched from its URL) to the shared ringtone,
 * notification or alarm folder, adds it to the media store and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET when done, or ERROR; a live stream can't be set.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys of the starting Intent: the Parcelable AudioItem, the asset folder (read only for
     * assets) and the RingtoneManager type constant.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcast actions; the result is told by action alone, since no extras are attached.
     */
    public static final String RINGTONE_SET = "com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app216071.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout, 15 s each; a stalled server raises
     * SocketTimeoutException, an IOException, so the request ends in ERROR.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, a missing item, or an item that is neither an asset nor downloadable is
        // rejected before any I/O.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        if (item == null || !(item.isAsset() || item.isDownloadable()))
        {
            sendResult(ERROR);
            return;
        }
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE; the type also picks the folder and the IS_*
        // flags in store().
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try
        {
            InputStream in;
            // An empty or null folder opens item.uri as the asset path, otherwise they are joined,
            // e.g. "sounds" and "bell.mp3" give "sounds/bell.mp3".
            if (item.isAsset())
            {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            }
            else
            {
                // item.uri must be an absolute URL; a malformed one throws MalformedURLException
                // and ends in ERROR.
                URLConnection connection = new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(CONNECT_TIMEOUT_MS);
                in = connection.getInputStream();
            }
            Uri uri;
            try
            {
                // The last path segment becomes the file and display name, e.g.
                // ".../tones/bell.mp3" gives "bell.mp3", and drives the MIME guess.
                uri = store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            }
            finally
            {
                // Closed whether store() returns or throws.
                in.close();
            }
            // uri is never null here because store() throws instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult(RINGTONE_SET);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeExceptions, such as a SecurityException from the media store or the settings
            // write, also end in ERROR.
            sendResult(ERROR);
        }
    }

    /** Writes the sound to the shared folder of its type and returns its media store entry. */
    private Uri store(InputStream in, String name, String title, int type) throws IOException
    {
        // Notification and alarm get their own folders; any other type, including an unknown one,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one IS_* flag is true; any other type leaves all three
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        // From API 29 the row is inserted first and opened for writing; before that the file is
        // written directly and the row points at it through DATA.
        if (Build.VERSION.SDK_INT >= 29)
        {
            // Shared storage is written through the media store.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert leaves out null, which throws below.
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is not checked; if the folder is missing, FileOutputStream throws
            // FileNotFoundException.
            dir.mkdirs();
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (out == null)
        {
            throw new IOException("Unable to write " + name);
        }
        try
        {
            // Copies in 8 KB chunks until read returns -1; out is closed even when a read or write
            // fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
        // On the pre-29 path the file already holds the bytes when a failed insert is detected
        // here.
        if (uri == null)
        {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        return uri;
    }

    private void sendResult(String action)
    {
        Intent broadcast = new Intent(action);
        // An implicit broadcast with the DEFAULT category and no extras.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
