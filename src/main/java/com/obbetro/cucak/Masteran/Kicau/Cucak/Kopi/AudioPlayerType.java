package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * How audio is played: this app only streams the tracks through its own player service.
 */
public enum AudioPlayerType {
	STREAM
}
