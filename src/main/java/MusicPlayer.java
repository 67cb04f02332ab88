/*
 * Plays MIDI music from resource streams through one MMAPI Player and restarts it at end of media
 * when looping was asked for. selectTrack creates the player, so it must run before startPlayback,
 * stopPlayback, rewind or setVolume, whose exceptions are swallowed. The started flag stops
 * startPlayback from starting twice until stopPlayback or rewind clears it.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    private boolean started;
    private Player player;
    private InputStream[] streams;
    private int trackIndex;
    private boolean looping;
    private VolumeControl volumeCtl;

    public MusicPlayer() {
        started = false;
        streams = new InputStream[1];
        for (int i = 0; i < 1; i++)
            streams[i] = getClass().getResourceAsStream("/sound/" + i
                    + ".mid");
        trackIndex = -1;
    }

    public void releaseStreams() {
        streams = null;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // rewind clears started first, so the looping restart below is not skipped by the started
        // check.
        if (event == PlayerListener.END_OF_MEDIA) {
            rewind();
            if (looping)
                startPlayback(looping);
        }
        if (event == PlayerListener.ERROR)
            rewind();
    }

    public void selectTrack(int i) {

        // Only track 0 exists, and selecting the current track again returns without rebuilding
        // the player.
        if (i == trackIndex || i < 0 || i >= 1) {
            return;
        }
        closePlayer();
        trackIndex = i;

        try {
            player = Manager.createPlayer(streams[trackIndex], "audio/midi");
            player.realize();
            player.addPlayerListener(this);
            volumeCtl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");;
        } catch (Exception e) {
            // it may happen, for example, if there is no more heap for allocating the needed objects
        }
    }

    public void startPlayback(boolean looping) {
        if (started)
            return;
        started = true;
        try {
            player.start();
            // looping is stored only if start does not throw, so a failed start keeps the previous
            // value.
            this.looping = looping;
        } catch (Exception e) {
        }
    }

    public void stopPlayback() {
        try {
            player.stop();
        } catch (Exception e) {
        }
        started = false;
    }

    public void closePlayer() {
        try {
            player.close();
        } catch (Exception e) {
        }
    }

    public void rewind() {
        started = false;
        try {
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    public void setVolume(int volume) {

        try {
            if (volumeCtl != null)
                volumeCtl.setLevel(volume * 10);
        } catch (Exception ex) {
            // it may happen, for example, if there is no more heap for allocating the needed objects
        }

    }

}
