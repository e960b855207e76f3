/*
 * Builds 16-bit PCM AudioTrack output in stream mode on the music stream, using mono for one
 * channel and stereo for any other channel count.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class Audio {
    public static int getMinBufferSize(int sampleRateInHz, int numberOfChannels){
        return AudioTrack.getMinBufferSize(sampleRateInHz, numberOfChannels == 1? AudioFormat.CHANNEL_OUT_MONO :AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Channels are mapped the same way as in getMinBufferSize, so a size from that method with the
     * same rate and channel count suits this track's format.
     */
    public static AudioTrack createAudioTrack(int minBufferSize, int sampleRateInHz, int numberOfChannels){
        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                numberOfChannels == 1? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
    }
}
