package com.iplay.pillowfight;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Creature;
import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas and runs the game loop on its own thread, 12 ticks a second
 * (the game counts 12 ticks as one second). While paused the loop keeps running without ticks.
 */
public class Pillowfight extends MIDlet implements Runnable {
    // ticks drawn in the last whole second
    public static int fps;
    public boolean paused;
    private GameCanvas canvas;
    private boolean running;

    protected void startApp() {
        if (canvas == null) {
            Creature.setup(this, Creature.gameKey);
            canvas = new GameCanvas(this);
            running = true;
            new Thread(this).start();
        }
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Creature.stopSound();
    }

    public void run() {
        int frames = 0;
        long second = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                canvas.updateLogic();
                canvas.repaint();
                canvas.serviceRepaints();
                frames++;
            }
            if (start - second >= 1000) {
                fps = frames;
                frames = 0;
                second = start;
            }
            long wait = 1000 / 12 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
