/*
 * Callbacks SpeechUtils fires when speech starts, and when it ends or fails.
 */
package org.renbetor.pt_tools;

public interface TTSListener {

    void on_speak_start();

    void on_speak_stop();
}
