/*
 * Player kinds, read from preferences by name; STREAM is the only one.
 */
package com.ralratra.orgen;

enum PlayerType {
    STREAM
}
