/*
 * A capability query plus a millisecond seek for a player's current source.
 */
package com.ralreria.Michael;

/**
 * Commands a player may or may not support for the source it holds.
 */
interface PlayerCommands {
    enum Command { SEEK_TO }

    boolean supports(Command command);

    void seek(int millis);
}
