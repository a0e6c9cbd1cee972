/*
 * Stand-in for com.nokia.mid.sound.Sound, the Nokia UI API tone player of the handset
 * (no Maven registry serves that API). It plays nothing: it keeps the tone data and
 * whether it is playing, so the game's sound calls run unchanged on the desktop.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Starts playing; loop is the number of times to play (0 = forever on the handset). */
    public void play(int loop) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    /** Frees the player; it cannot play again afterwards. */
    public void release() {
        data = null;
        playing = false;
    }
}
