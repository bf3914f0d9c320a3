// Plain stand-in for the Nokia UI API's Sound: the sound hardware is a device,
// so this plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
