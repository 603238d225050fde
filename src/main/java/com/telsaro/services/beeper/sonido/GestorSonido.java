/*
 * Contract for starting and stopping playback of a sound.
 */
package com.telsaro.services.beeper.sonido;

public interface GestorSonido {

    public void startPlayingSound();
    public void stopPlayingSound();

}
