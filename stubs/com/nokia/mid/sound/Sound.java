/*
 * Stand-in for com.nokia.mid.sound.Sound, the Nokia UI API tone player of the handset
 * (no Maven registry serves that API). It plays nothing: it keeps the tone data and a
 * playing state, so the game's sound calls run unchanged on the desktop and a test can
 * read the player's state.
 */
package com.nokia.mid.sound;

public class Sound {
    /** Data type of a Nokia tone sequence (the type the game passes). */
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.state = SOUND_STOPPED;
    }

    /** Starts playing; loop is the number of times to play (0 = forever on the handset). */
    public void play(int loop) {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    /** Frees the player; it cannot play again afterwards. */
    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
