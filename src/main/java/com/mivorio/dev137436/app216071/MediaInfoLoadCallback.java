package com.mivorio.dev137436.app216071;

/**
 * Callback that shows the track info dialog once the
 * track info of an audio item has been loaded.
 *
 */
final class MediaInfoLoadCallback implements LoadCallback {
	
	/** The radio. */
	final Radio27603 radio;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new media info load callback.
	 *
	 * @param Radio the radio
	 * @param PlayItem the play item
	 */
	MediaInfoLoadCallback(Radio27603 Radio, AudioItem PlayItem)
		{
		radio = Radio;
		item = PlayItem;
		}

	/* (non-Javadoc)
	 * @see LoadCallback#onLoaded(TrackInfo)
	 */
	@Override
	public final void onLoaded(final TrackInfo Info)
		{
		// Dialog 3 is removed before dialog 2 is shown, so both are never shown at once.
		radio.removeDialog(3);
		// The refresh animation stops whether or not any info was found.
		radio.stopRefreshAnimation();
		// The title comes from the item, not the loaded info, so a file without a title tag still
		// shows one.
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank.
		if (Info != null) 
			{
			radio.trackInfoArtist = Info.artist;
			radio.trackInfoAlbum = Info.album;
			radio.trackInfoYear = Info.year;
			}
		else
			{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			}
		
		// Always cleared here, so a value from a previously shown stream does not carry over.
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		   
		radio.updateTitle();
		// Set before the dialog is prepared and shown.
		radio.showingTrackInfo = true;
		// The dialog is prepared after the fields are set, so it shows this item's values.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		}
	}
