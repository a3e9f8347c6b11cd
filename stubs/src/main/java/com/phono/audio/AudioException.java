/*
 * Stand-in for the outside audio library's com.phono.audio.AudioException, which no registry serves.
 */
package com.phono.audio;

public class AudioException extends Exception {

    public AudioException(String message) {
        super(message);
    }
}
