package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test driver: starts the real MIDlet in MicroEmulator (headless, file record stores under
 * user.home), stops its loop and then runs ticks itself, as the loop does (updateLogic, then a
 * paint), so that long matches take no wall-clock time. The game's classes live in MicroEmulator's
 * MIDlet class loader, so state is read and written by reflection.
 */
final class Game {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7, NONE = -1000;
    private static final String JAD = "MIDlet-1: Brawler, , com.iplay.pillowfight.Pillowfight\n"
            + "MIDlet-Name: Brawler\nMIDlet-Vendor: Unnamed\nMIDlet-Version: 1.0.0\n"
            + "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
            + "UNITYUSERID: player1\nUNITYDEVICEID: 1\nUNITYGAMEID: 1\n";
    private static File jar;

    final MIDlet midlet;
    final Object canvas;
    private final ClassLoader loader;
    private final Graphics graphics = Image.createImage(176, 208).getGraphics();

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        canvas = get("GameCanvas", "instance");
        // the canvas' first showNotify un-pauses the loop, so pause it only after that
        for (int i = 0; i < 40 && (Boolean) get(canvas, "hidden"); i++) {
            Thread.sleep(50);
        }
        set(midlet, "paused", Boolean.TRUE);
        Thread.sleep(300);
    }

    /** Deletes all record stores, as on a new phone. */
    static void wipe() throws IOException {
        Path dir = Paths.get(System.getProperty("user.home"), ".microemulator");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Starts the MIDlet with the JAD's base properties plus the given "Key: value" lines. */
    static Game start(String... properties) throws Exception {
        if (jar == null) {
            jar = File.createTempFile("game", ".jar");
            Path classes = Paths.get("target", "classes");
            Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + JAD).getBytes()));
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest); Stream<Path> files = Files.walk(classes)) {
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(p));
                    out.closeEntry();
                }
            }
        }
        File jad = File.createTempFile("game", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write(JAD + "MIDlet-Jar-URL: " + jar.toURI() + "\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "file", jad.getAbsolutePath()});
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** From a wiped phone to the main menu: the language slot, then the sound question (row 0 yes, 1 no). */
    static Game toMainMenu(int slot, boolean sound, String... properties) throws Exception {
        wipe();
        Game game = start(properties);
        game.until(1, 400);
        game.choose(slot);
        game.choose(sound ? 0 : 1);
        game.until(4, 400);
        return game;
    }

    /** Ends the MIDlet as the exit menu does. */
    void stop() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // already destroyed, by the exit menu
        }
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }

    /** Runs n ticks of the game loop. */
    void tick(int n) throws Exception {
        Method update = canvas.getClass().getMethod("updateLogic");
        Method paint = canvas.getClass().getMethod("paint", Graphics.class);
        for (int i = 0; i < n; i++) {
            update.invoke(canvas);
            paint.invoke(canvas, graphics);
        }
    }

    /** Presses a key for one tick, releases it and runs one more tick. */
    void press(int key) throws Exception {
        hold(key, 1);
    }

    /** Holds a key for n ticks, then releases it and runs one more tick. */
    void hold(int key, int n) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        tick(n);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        tick(1);
    }

    /** Ticks until the screen is the given one, failing after max ticks. */
    void until(int screen, int max) throws Exception {
        for (int i = 0; i < max && screen() != screen; i++) {
            tick(1);
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + " instead of " + screen);
        }
    }

    int screen() throws Exception {
        return getInt(canvas, "screenId");
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName("unnamed." + name, true, loader);
    }

    /** Reads a field of the game: a static one of the named class, or one of the given object. */
    Object get(Object owner, String field) throws Exception {
        Field f = field(owner, field);
        return f.get(target(owner, f));
    }

    void set(Object owner, String field, Object value) throws Exception {
        Field f = field(owner, field);
        f.set(target(owner, f), value);
    }

    /** A class name stands for its static fields, or for the canvas' own ones. */
    private Object target(Object owner, Field f) {
        if (!(owner instanceof String)) {
            return owner;
        }
        return Modifier.isStatic(f.getModifiers()) ? null : canvas;
    }

    Object menu() throws Exception {
        return get(canvas, "menuTree");
    }

    /** Moves the menu cursor down to the given row and selects it. */
    void choose(int row) throws Exception {
        for (int i = 0; i < 40 && getInt(menu(), "cursor") != row; i++) {
            press(DOWN);
        }
        if (getInt(menu(), "cursor") != row) {
            throw new AssertionError("cursor " + getInt(menu(), "cursor") + " instead of row " + row);
        }
        press(FIRE);
    }

    int getInt(Object owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    /** Calls a method of the game by name and argument count. */
    Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
