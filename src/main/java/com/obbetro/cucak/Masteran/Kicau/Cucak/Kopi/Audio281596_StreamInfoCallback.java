package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * Holds the item that started the stream fetch, so onTrackInfo shows the result for that item.
 */
final class Audio281596_StreamInfoCallback implements HtmlFetchTask.Callback {

	final Audio281596 outer;
	final AudioItem item;

	Audio281596_StreamInfoCallback(Audio281596 audio, AudioItem item) {
		this.outer = audio;
		this.item  = item ;
	}

	@Override
	public final void onHtmlResult( String  html, int  errorStatus ) {

		switch ( errorStatus )
		{
			// html is the stream's url; only statuses -3 and -1 keep it, all other statuses drop it.
			case -3 :
			case -1 :
				outer.lastFailedStreamUrl = html;
				break;

			default : break;
		}
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Forwards to the outer activity with the item that started the fetch.
		outer.showTrackInfo(item, trackInfo);
	}

}
