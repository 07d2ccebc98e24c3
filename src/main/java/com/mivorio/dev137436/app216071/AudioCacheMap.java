package com.mivorio.dev137436.app216071;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index behind AudioCacheService: one entry per track uri with its state, play position,
 * "file downloaded" flag and local file path. AudioCacheSaver writes it to an index file and
 * AudioCacheLoader reads it back; it travels between them as a Parcelable extra.
 *
 * As the service uses the CacheStore names: getCurrentKey() is the folder downloads go to,
 * getDownloadPath(key) the file a download of the key is written to, setBoolean/isExpired the "file
 * downloaded" flag, setInt the play position, and getString/getFilePath the stored local path.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
  /** Shared "no cache" instance, compared by identity. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /**
   * A new entry starts as NONE, position 0, not downloaded, with an empty path.
   */
  private static final class Entry
  {
    CacheItem.CacheState state = CacheItem.CacheState.NONE;
    int position;
    boolean downloaded;
    String path = "";
  }

  /**
   * LinkedHashMap keeps insertion order, so the index file and the parcel list entries in the
   * order they were added.
   */
  private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
  /**
   * One listener only; registering another replaces it. It is never written or parcelled, so a map
   * that was read back has none.
   */
  private CacheCallback listener;

  public AudioCacheMap()
  {
  }

  /**
   * Every setter goes through this, so setting any value for a key makes contains(key) true.
   */
  private Entry entry(String key)
  {
    Entry entry = entries.get(key);
    if (entry == null)
    {
      entry = new Entry();
      entries.put(key, entry);
    }
    return entry;
  }

  private void notifyState(String key, CacheItem.CacheState state)
  {
    if (listener != null)
    {
      listener.onResult(key, state);
    }
  }

  @Override
  public void registerListener(CacheCallback listener)
  {
    this.listener = listener;
  }

  @Override
  public String getCurrentKey()
  {
    // The same folder for every key, under the external storage's
    // Android/data/<package>/files/audio.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.mivorio.dev137436.app216071/files/audio").getPath();
  }

  @Override
  public CacheItem getItem(String key)
  {
    Entry entry = entries.get(key);
    // A lookup here never adds an entry. An unknown key gets CacheItem.empty().
    return entry == null ? CacheItem.empty() : new CacheItem(entry.state, entry.downloaded, entry.path);
  }

  @Override
  public void setInt(String key, int value)
  {
    entry(key).position = value;
  }

  @Override
  public void setIntWithType(String key, int value, CacheItem.CacheState type)
  {
    entry(key).position = value;
    // The position is stored before the listener is told of the new state, so the listener already
    // sees it.
    setType(key, type);
  }

  @Override
  public void setType(String key, CacheItem.CacheState type)
  {
    entry(key).state = type;
    notifyState(key, type);
  }

  @Override
  public void setString(String key, String value)
  {
    // Null is stored as "" because writeUTF throws on null.
    entry(key).path = value == null ? "" : value;
  }

  @Override
  public void setBoolean(String key, boolean value)
  {
    entry(key).downloaded = value;
  }

  @Override
  public boolean contains(String key)
  {
    return entries.containsKey(key);
  }

  @Override
  public boolean isExpired(String key)
  {
    Entry entry = entries.get(key);
    // True only for a known key whose downloaded flag is set. An unknown key gives false.
    return entry != null && entry.downloaded;
  }

  @Override
  public CacheItem.CacheState getType(String key)
  {
    Entry entry = entries.get(key);
    return entry == null ? CacheItem.CacheState.NONE : entry.state;
  }

  @Override
  public String getString(String key)
  {
    Entry entry = entries.get(key);
    return entry == null ? "" : entry.path;
  }

  @Override
  public String getFilePath(String key)
  {
    return getString(key);
  }

  /** The file a download of the uri goes to; the hash keeps same-named files of two uris apart. */
  @Override
  public String getDownloadPath(String key)
  {
    // For a uri ending in /song.mp3, the name is the uri's hashCode as unsigned hex (no minus
    // sign), then "_song.mp3".
    String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    return new File(getCurrentKey(), name).getPath();
  }

  /** Writes the entries in the index file format that read(DataInput) takes back. */
  void write(DataOutput out) throws IOException
  {
    // File layout is the count, then for each entry: key, state name, position, flag, path. read()
    // must take them in this same order.
    out.writeInt(entries.size());
    for (Map.Entry<String, Entry> e : entries.entrySet())
    {
      // writeUTF takes at most 65535 encoded bytes. A longer uri or path throws
      // UTFDataFormatException.
      out.writeUTF(e.getKey());
      out.writeUTF(e.getValue().state.name());
      out.writeInt(e.getValue().position);
      out.writeBoolean(e.getValue().downloaded);
      out.writeUTF(e.getValue().path);
    }
  }

  static AudioCacheMap read(DataInput in) throws IOException
  {
    AudioCacheMap map = new AudioCacheMap();
    // A count of 0 or less gives an empty map. A key that appears twice ends up with the later
    // entry's values.
    for (int count = in.readInt(); count > 0; count--)
    {
      Entry entry = map.entry(in.readUTF());
      entry.state = CacheItem.CacheState.valueOf(in.readUTF());
      entry.position = in.readInt();
      entry.downloaded = in.readBoolean();
      entry.path = in.readUTF();
    }
    return map;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(entries.size());
    for (Map.Entry<String, Entry> e : entries.entrySet())
    {
      dest.writeString(e.getKey());
      dest.writeString(e.getValue().state.name());
      dest.writeInt(e.getValue().position);
      // The flag travels as an int (1 or 0), and createFromParcel reads it back in the same
      // position.
      dest.writeInt(e.getValue().downloaded ? 1 : 0);
      dest.writeString(e.getValue().path);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel source)
    {
      AudioCacheMap map = new AudioCacheMap();
      for (int count = source.readInt(); count > 0; count--)
      {
        Entry entry = map.entry(source.readString());
        entry.state = CacheItem.CacheState.valueOf(source.readString());
        entry.position = source.readInt();
        entry.downloaded = source.readInt() != 0;
        entry.path = source.readString();
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size)
    {
      return new AudioCacheMap[size];
    }
  };
}
