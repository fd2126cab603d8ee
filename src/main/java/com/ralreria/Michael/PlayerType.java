/*
 * One playback mode, in which remote audio streams straight from its URL.
 */
package com.ralreria.Michael;

/**
 * How remote audio is played: streamed from its URL.
 */
public enum PlayerType {
    STREAM
}
