/*
 * Keeps one lazily created media player per entry in TRACKS; the constructor's thread preloads
 * player 1 and then sets ready. play starts a player only while Settings.primary.sound is non-zero
 * and muted is false, and restart goes through play. setSoundLevel does not touch players: it
 * clamps a level and stores it in Settings.primary.sound. Failures to create, stop or start a
 * player are swallowed, leaving that track silent.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

public class MusicPlayer implements Runnable {
    int currentTrack = -1;
    /**
     * Tracks 0 and 1 map to these resource paths. Only the length of levels is used, as the clamp
     * limit in setSoundLevel.
     */
    private static final String[] TRACKS = new String[]{"/bgm.mid", "/ls.mid"};
    private Player[] players = new Player[TRACKS.length];
    private boolean muted;
    public boolean ready;
    private final int[] levels = new int[]{0, 100};

    public MusicPlayer() {
        new Thread(this).start();
    }

    public final void setMuted(boolean state) {
        this.muted = state;
        // Muting stops every player created so far; clearing it starts nothing until the next play
        // or restart.
        if (this.muted) {
            this.stopMusic();
        }
    }

    private void loadPlayer(int index) {
        // Locking the array keeps the preload thread and a restart on another thread from creating
        // the same slot twice.
        synchronized(this.players) {
            if (this.players[index] == null) {
                try {
                    this.players[index] = Manager.createPlayer(TRACKS[index]);
                } catch (Exception e) {
                    // silently ignore failed loads
                }
            }
        }
    }

    /**
     * Only track 1 is preloaded in the background; track 0 is created on first restart.
     */
    public final void run() {
        for (int i = 1; i <= 1; ++i) {
            this.loadPlayer(i);
        }
        this.ready = true;
    }

    /**
     * Clamps into 0 to levels.length - 1, so 5 becomes 1 and -1 becomes 0.
     */
    public final void setSoundLevel(byte level) {
        if (level < 0) {
            Settings.primary.sound = 0;
        } else if (level >= this.levels.length) {
            Settings.primary.sound = (byte)(this.levels.length - 1);
        } else {
            Settings.primary.sound = level;
        }
    }

    public final void stopMusic() {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (Exception e) {
                    // silently ignore failed stop
                }
            }
        }
    }

    /**
     * Always restarts track 0 looping forever, whatever trackIndex is, creating its player first.
     */
    public final void restart(int trackIndex) {
        try {
            // On the first restart players[0] is still null, so stop throws and the empty catch
            // lets it go on to create the player.
            this.players[0].stop();
        } catch (Exception e) {
        }
        this.loadPlayer(0);
        try {
            this.players[0].setLoopCount(-1);
        } catch (Exception e) {
        }
        this.play(0);
    }

    public final void play(int track) {
        // Nothing plays for track numbers above 1, at sound level 0 or while muted; currentTrack
        // changes only when playback is attempted.
        if (track > 1 || Settings.primary.sound == 0 || this.muted) {
            return;
        }
        try {
            this.currentTrack = track;
            if (this.players[track] == null) {
                this.players[track] = Manager.createPlayer(TRACKS[track]);
            }
            this.players[track].start();
        } catch (Exception e) {
            // silently ignore failed playback
        }
    }
}
