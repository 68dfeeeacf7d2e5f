package com.iplay.pillowfight;

import javax.microedition.midlet.MIDlet;

public class Pillowfight extends MIDlet {
    public static int fps;
    public boolean paused;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
    }

    public void exitApp() {
        quit();
    }
}
