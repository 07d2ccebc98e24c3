package com.mivorio.dev137436.app216071;

/**
 * A runnable used by Radio27603 to display track information.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	/** The radio. */
	final Radio27603 radio;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new show track info runnable.
	 *
	 * @param Radio the radio
	 * @param PlayItem the play item
	 */
	ShowTrackInfoRunnable(Radio27603 Radio, AudioItem PlayItem)
		{
		radio = Radio;
		item = PlayItem;
		}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
		{
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		// The dialog is prepared before the fields are set, unlike MediaInfoLoadCallback; showDialog
		// still fills its views from the fields.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// No lookup result is used here, so artist, album and year are always blank.
		radio.trackInfoArtist = ""; 
		radio.trackInfoAlbum = ""; 
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;

		radio.updateTitle();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		}
	}
