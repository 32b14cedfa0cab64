package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The audio service's player state; its names travel in the STATE_CHANGED broadcast.
 */
public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
