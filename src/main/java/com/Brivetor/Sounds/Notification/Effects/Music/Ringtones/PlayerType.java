package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
