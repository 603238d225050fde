/*
 * Plays an asset audio file on the alarm stream in a loop until stopped, optionally raising the
 * volume as it repeats. Every player call is posted to the main thread through mainHandler, so the
 * player creation queued by the constructor runs before any later start or stop. Looping is done
 * by the completion listener restarting the player, which lets it count plays for the volume ramp;
 * stopping sets a flag so that restart is skipped and puts the alarm stream back to the level read
 * at construction.
 */
package com.telsaro.services.beeper.sonido;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;
import android.util.Log;

import com.telsaro.services.Main;

public class GestorSonidoWav implements GestorSonido {

    private MediaPlayer player;
    /**
     * Player volume last applied by setVolume, 0 until the first call succeeds; the ramp reads it
     * on completion.
     */
    private volatile float volume;

    private final String assetsFileName;
    private final boolean volumenIncremental;
    private final Handler mainHandler;
    private final ListenerReproduccionTerminada listener;
    private final ListenerError listenerError;

    /**
     * Prepare-and-start attempts per start request; each failure rebuilds the player first.
     */
    private static final int reintentos = 5;

    private static final float INITIAL_VOLUME = 0.4f;
    private static final float VOLUME_DELTA = 0.1f;
    private static final float MAX_VOLUME = 1f;

    private final int STREAM_TYPE = AudioManager.STREAM_ALARM;

    /**
     * Alarm stream level when this object was built; stopPlayingSound restores it.
     */
    private int previousStreamVolume;
    private int maxStreamVolume;

    public GestorSonidoWav(final String assetsFileName, final boolean volumenIncremental) {
        this.assetsFileName = assetsFileName;
        this.volumenIncremental = volumenIncremental;
        this.listener = new ListenerReproduccionTerminada();
        this.listenerError = new ListenerError();

        final AudioManager audioManager = (AudioManager) Main.getContext().getSystemService(Context.AUDIO_SERVICE);

        previousStreamVolume = audioManager.getStreamVolume(STREAM_TYPE);
        maxStreamVolume = audioManager.getStreamMaxVolume(STREAM_TYPE);

        // Posts run in order on the main looper, which keeps all player access on one thread.
        mainHandler = new Handler(Main.getContext().getMainLooper());

        runOnUiThread(new Runnable() {

        	@Override
        	public void run() {
        		initPlayer(assetsFileName);
        	}
        });
    }

    @Override
    public void startPlayingSound() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (player) {
                    // A start while already playing is ignored. If all five attempts fail, nothing
                    // plays and nothing is reported.
                    if (!player.isPlaying()) {
                        for (int i = 0; i < reintentos; i++) {
                            if (tryStart()) {
                                listener.reportStarted();
                                return;
                            } else {
                                Log.w(getClass().getName(), "Reiniciando el player...");
                                player.reset();
                                player.release();

                                initPlayer(assetsFileName);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void stopPlayingSound() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (player) {
                    try {
                        // Marking the stop lets a pending completion callback skip its restart.
                        player.stop();
                        listener.reportStopped();
                        resetStreamVolume();
                    } catch (final Exception ex) {
                        Log.e(getClass().getName(), "Error al detener el player", ex);
                    }
                }
            }
        });
    }

    private void runOnUiThread(final Runnable r) {
        mainHandler.post(r);
    }

    private boolean tryStart() {

        try {
            // Preparing on every try is needed because a stopped MediaPlayer must be prepared
            // again before start.
            player.prepare();
            player.start();

            return true;
        } catch (final Exception ex) {
            Log.e(getClass().getName(), "Error al iniciar el player", ex);
            return false;
        }
    }

    private void resetStreamVolume() {
        final AudioManager audioManager = (AudioManager) Main.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(STREAM_TYPE, previousStreamVolume, 0);
    }

    /**
     * Clamps to 0..1 and sets the alarm stream to the same fraction of its maximum, truncated:
     * with a maximum of 7, 0.4 gives (int) 2.8 = 2. The field is updated only if both calls
     * succeed.
     */
    private void setVolume(float newVolume) {
        if (newVolume < 0f) {
            newVolume = 0f;
        } else if (newVolume > MAX_VOLUME) {
            newVolume = MAX_VOLUME;
        }

        try {
            final int newStreamVolume = (int) (maxStreamVolume * newVolume);
            System.out.println("New volume: " + newStreamVolume);

            final AudioManager audioManager = (AudioManager) Main.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(STREAM_TYPE, newStreamVolume, 0);
            player.setVolume(newVolume, newVolume);

            this.volume = newVolume;
        } catch (final Exception ex) {
            Log.e(getClass().getName(), "Error al establecer volumen", ex);
        }
    }

    private void initPlayer(final String assetsFileName) {
        player = new MediaPlayer();

        try {
            final AssetFileDescriptor descriptor = Main.getContext().getAssets()
                    .openFd(assetsFileName);

            player.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setAudioStreamType(STREAM_TYPE);

            // Clears the loop count and stop flag carried over from a previous player.
            listener.reset();
            player.setOnCompletionListener(listener);
            player.setOnErrorListener(listenerError);

            // Only the player's own volume: the alarm stream is changed once a sound starts.
            player.setVolume(INITIAL_VOLUME, INITIAL_VOLUME);
        } catch (final Exception ex) {
            Log.e(getClass().getName(), "Error al crear el player", ex);
        }
    }


    /**
     * Restarts the sound after each play and, with volumenIncremental, steps the volume up every
     * third completion.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private class ListenerReproduccionTerminada implements OnCompletionListener {

        private volatile int loops;
        private volatile boolean detenidoPorUsuario;

        private void reset() {
            loops = 0;
            detenidoPorUsuario = false;
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            if (volumenIncremental) {
                loops++;
                // Example: starting from 0.4, plays 3, 6, 9 and so on raise it by 0.1 each,
                // reaching the 1.0 cap after about six raises (18 plays); a volume of 0 skips the
                // ramp.
                if (loops % 3 == 0) {
                    final float volumenActual = volume;

                    if (volumenActual < MAX_VOLUME && volumenActual != 0f) {
                        setVolume(volumenActual + VOLUME_DELTA);
                    }
                }
            }

            synchronized (player) {
                if (!detenidoPorUsuario) {
                    player.start();
                }
            }
        }

        /**
         * Puts the ramp back at its start, setting both stream and player to the initial volume.
         */
        private void reportStarted() {
            loops = 0;
            detenidoPorUsuario = false;

            setVolume(INITIAL_VOLUME);
        }

        private void reportStopped() {
            detenidoPorUsuario = true;
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class ListenerError implements OnErrorListener {

        @Override
        public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
            // Returning false leaves the error unhandled, so MediaPlayer then calls the completion
            // listener, which restarts playback unless stopped.
            Log.e(getClass().getName(), "Error detectado en listener: what: " + what + " extra: " + extra);

            return false;
        }
    }
}
