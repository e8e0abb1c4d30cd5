/*
 * Stand-in for the Siemens phone's com.siemens.mp.media.Manager, which can't be had here: the
 * locator is a resource path, played through MicroEmulator's javax.microedition.media.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputStream in = Manager.class.getResourceAsStream(locator);
        if (in == null) throw new IOException(locator);
        return new Player(javax.microedition.media.Manager.createPlayer(in, "audio/midi"));
    }
}
