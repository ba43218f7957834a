/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no
 * registry serves. It has only what SoundPlayer calls; like a phone without
 * a tone generator it keeps the tone data, gain and loop count and makes no
 * sound (the game's own sounds are MIDI files, played through MMAPI).
 */
package com.nokia.mid.sound;

public class Sound {

    /** Format of a tone sequence (Nokia Smart Messaging ringtone). */
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain = 255;
    private int loops = 0;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Gain from 0 to 255. */
    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : (gain > 255 ? 255 : gain);
    }

    /** Plays the tone sequence loop times; 0 loops forever. */
    public void play(int loop) {
        this.loops = loop;
    }

    public void stop() {
        this.loops = 0;
    }
}
