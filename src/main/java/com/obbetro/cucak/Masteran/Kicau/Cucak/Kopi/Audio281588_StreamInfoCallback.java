package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * Holds the item that started the stream fetch, so the result is shown for that item.
 */
final class Audio281588_StreamInfoCallback implements HtmlFetchTask.Callback {

	final Audio281588 outer;
	final AudioItem item;

	Audio281588_StreamInfoCallback(Audio281588 audio, AudioItem item) {
		this.outer = audio  ;
		this.item  = item ;
	}

	@Override
	public final void onHtmlResult( String  html, int  errorStatus ) {

		  // html is the stream's url; only statuses -3 and -1 keep it, all other statuses drop it.
		  switch ( errorStatus )
		  {

			  case -3 :
			  case -1 :
				  // The url is kept as the last one that failed.
				  outer.lastFailedStreamUrl = html;
				  break;

			  default :
				  break;

		  }

	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {

		// Forwards to the outer activity with the item that started the fetch.
		outer.showTrackInfoDialog(item, trackInfo);

	}

}
