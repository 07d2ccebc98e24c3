package com.mivorio.dev137436.app216071;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, copy its body to a
 * file.
 */
public final class HttpUtils
{
  /** Told of a download's progress. */
  public interface DownloadCallback
  {
    /** Called after each block with the bytes written so far; returning true stops the copy. */
    boolean onProgress(long bytesDone);

    /** Called once with the expected size, when the server tells it. */
    void addBytes(long bytes);
  }

  private HttpUtils()
  {
  }

  /**
   * Opens and connects an HTTP(S) connection, through the proxy when one is given, sending the
   * accept header when it is not null.
   */
  public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy,
      int connectTimeoutMs, int readTimeoutMs) throws IOException
  {
    URL u = new URL(url);
    URLConnection connection = proxy == null ? u.openConnection() : u.openConnection(proxy);
    // A file: or ftp: URL opens another connection type; it is rejected here rather than cast.
    if (!(connection instanceof HttpURLConnection))
    {
      throw new IOException("Not an HTTP url: " + url);
    }
    HttpURLConnection http = (HttpURLConnection) connection;
    http.setConnectTimeout(connectTimeoutMs);
    http.setReadTimeout(readTimeoutMs);
    // HttpURLConnection follows redirects only within the same protocol, so an http to https
    // redirect is not followed.
    http.setInstanceFollowRedirects(true);
    if (acceptHeader != null)
    {
      http.setRequestProperty("Accept", acceptHeader);
    }
    // Connects before returning, so the caller gets either a connected connection or an
    // IOException for an unreachable host or a timeout.
    http.connect();
    return http;
  }

  /** Whether the response's media type (parameters such as charset left out) is one of types. */
  public static boolean hasContentType(HttpURLConnection connection, Collection<String> types)
  {
    String type = connection.getContentType();
    if (type == null)
    {
      return false;
    }
    // Example: "audio/mpeg; charset=UTF-8" becomes "audio/mpeg", which is then matched ignoring
    // case.
    int semicolon = type.indexOf(';');
    if (semicolon >= 0)
    {
      type = type.substring(0, semicolon);
    }
    type = type.trim();
    for (String t : types)
    {
      if (type.equalsIgnoreCase(t))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the response body to dest. An error response throws (FileNotFoundException for 404).
   * When the copy fails or the callback stops it, the partial file is deleted, so it is never
   * taken for a complete download.
   */
  public static void downloadToFile(HttpURLConnection connection, File dest, DownloadCallback callback)
      throws IOException
  {
    // Set only after the whole body is read. An exception or a stop from the callback leaves it
    // false, and the partial file is deleted.
    boolean complete = false;
    try
    {
      InputStream in = connection.getInputStream();
      try
      {
        // This is -1 when the server sends no length, and then addBytes is never called.
        int length = connection.getContentLength();
        if (length > 0 && callback != null)
        {
          callback.addBytes(length);
        }
        OutputStream out = new FileOutputStream(dest);
        try
        {
          // Reads 16 KB at a time, and progress is reported once per block.
          byte[] buffer = new byte[16384];
          long done = 0;
          int count;
          while ((count = in.read(buffer)) != -1)
          {
            out.write(buffer, 0, count);
            done += count;
            if (callback != null && callback.onProgress(done))
            {
              // The finally blocks still run: the file is closed and deleted, and the connection
              // is disconnected.
              return;
            }
          }
          complete = true;
        }
        finally
        {
          out.close();
          if (!complete)
          {
            // The file is deleted only after it is closed.
            dest.delete();
          }
        }
      }
      finally
      {
        in.close();
      }
    }
    finally
    {
      // Runs even when getInputStream() throws for an error response.
      connection.disconnect();
    }
  }
}
