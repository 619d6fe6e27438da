/*
 * Holds at most one MediaPlayer for asset playback and reports each step to the listener.
 * prepare(), start() and done() synchronize on the instance, and done() runs from the completion
 * and error callbacks, so m_player changes under one lock. A callback from a player that was
 * already replaced releases only that player.
 */
package cc.zuv.android.wspace.hardware.player;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio asset with a MediaPlayer. prepare() loads the asset (releasing the previous
 * one), start() plays it; the player is released when playback completes or fails.
 */
public class ZuvAudioPlayer {

    public interface Listener {
        void onPrepared();

        void onCompleted();

        void onErrored();

        void onStart();

        void onStop();

        void onPause();

        void onResume();
    }

    private final Listener m_listener;
    private MediaPlayer m_player;

    public ZuvAudioPlayer(Listener listener) {
        m_listener = listener;
    }

    public synchronized void prepare(AssetManager assets, String name) throws IOException {
        // The old player is released first. If the new one then fails, no player is held, and
        // start() reports onErrored.
        release();
        MediaPlayer player = new MediaPlayer();
        AssetFileDescriptor afd = assets.openFd(name);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // On failure the half-built player is released and the exception rethrown, without any
            // listener call.
            player.release();
            throw e;
        } finally {
            // The descriptor is closed whether or not preparing succeeded.
            afd.close();
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                done(mp);
                m_listener.onCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                done(mp);
                m_listener.onErrored();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        m_player = player;
        m_listener.onPrepared();
    }

    /**
     * Plays the prepared asset; reports onErrored when nothing is prepared.
     */
    public synchronized void start() {
        if (m_player == null) {
            m_listener.onErrored();
            return;
        }
        m_player.start();
        m_listener.onStart();
    }

    private synchronized void done(MediaPlayer mp) {
        // Players are compared by identity, so only the current one clears m_player.
        if (m_player == mp) {
            release();
        } else {
            mp.release();
        }
    }

    private void release() {
        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
    }
}
