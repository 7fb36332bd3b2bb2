/*
 * Single-value enum for how audio is played; STREAM is its only value.
 */
package com.dradaza.audioyasin06;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
