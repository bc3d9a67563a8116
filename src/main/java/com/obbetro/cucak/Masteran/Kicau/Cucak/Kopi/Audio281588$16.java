package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281588$16 implements HtmlFetchTask.Callback {

	final Audio281588 outer;
	final AudioItem item;

	Audio281588$16(Audio281588 audio, AudioItem item) {
		this.outer = audio  ;
		this.item  = item ;
	}

	@Override
	public final void onHtmlResult( String  html, int  errorStatus ) {

		  // Only statuses -3 and -1 keep the returned HTML; all other statuses drop it.
		  switch ( errorStatus )
		  {

			  case -3 :
			  case -1 :
				  outer.lastErrorHtml = html;
				  break;

			  default :
				  break;

		  }

	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {

		// Forwards to the outer activity through its synthetic accessor with the item that started
		// the fetch.
		Audio281588.access$3100( outer, item, trackInfo );

	}

}
