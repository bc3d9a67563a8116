package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281596$16 implements HtmlFetchTask.Callback {

	final Audio281596 outer;
	final AudioItem item;

	Audio281596$16(Audio281596 audio, AudioItem item) {
		this.outer = audio;
		this.item  = item ;
	}

	@Override
	public final void onHtmlResult( String  html, int  errorStatus ) {

		switch ( errorStatus )
		{
			// Only statuses -3 and -1 keep the returned HTML; all other statuses drop it.
			case -3 :
			case -1 :
				outer.lastHtml = html;
				break;

			default : break;
		}
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// Forwards to the outer activity's synthetic accessor with the item that started the
		// fetch.
		Audio281596.access$3100( outer, item, trackInfo );
	}

}
