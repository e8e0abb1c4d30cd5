/*
 * Stand-in for the Siemens phone's com.siemens.mp.media.Player, which can't be had here: hands
 * each call on to a MicroEmulator javax.microedition.media player.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {

    final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }
}
