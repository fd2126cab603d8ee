/*
 * Callback contract for delivering ShoutcastMetadata once a status lookup finishes.
 */
package com.ralreria.Michael;

/**
 * Receives the result of a live-stream status lookup, on the main thread.
 */
interface TaskCallback {
    void onTaskComplete(ShoutcastMetadata metadata);
}
