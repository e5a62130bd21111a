/*
 * Wraps an Android TextToSpeech engine that speaks Chinese text and reports when each utterance
 * starts and ends to an optional TTSListener. The constructor starts the engine and sets its voice
 * once it is ready. speakText interrupts whatever is playing, and ttsStop and ttsDestroy halt or
 * release the engine.
 */
package org.renbetor.pt_tools;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class SpeechUtils {
    private TextToSpeech textToSpeech;


    public TTSListener tts_listener = null  ;
    /**
     * speaking follows the progress callbacks below; active gates speakText only, so clearing it
     * blocks new speech without cutting off speech already playing.
     */
    public boolean speaking = false ,active=true;
    public SpeechUtils(Context context) {
        // 初始化TextToSpeech引擎
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.setLanguage(Locale.CHINA);
                textToSpeech.setPitch(1.2F);
                textToSpeech.setSpeechRate(0.9F);
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {



            @Override
            public void onStart(String utteranceId) {
                if (tts_listener != null )tts_listener.on_speak_start();
                speaking = true ;

            }

            @Override
            public void onDone(String utteranceId) {
                // Done and error both clear the flag and report a stop, so a listener handles a
                // failed utterance the same way as a finished one.
                speaking = false ;
                if(tts_listener != null )tts_listener.on_speak_stop();
            }

            @Override
            public void onError(String utteranceId) {
                speaking = false ;
                if(tts_listener != null )tts_listener.on_speak_stop();
            }
        });
    }

    public void speakText(String text) {
        // 检查引擎是否已初始化
        if (textToSpeech != null && active) {
            // QUEUE_FLUSH drops any queued or playing utterance, and every call reuses the same
            // utterance id.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "UniqueID");
        }
    }
    public void ttsStop(){
        if(textToSpeech != null) textToSpeech.stop();
    }
    public void ttsDestroy(){
        if(textToSpeech != null){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }


}
