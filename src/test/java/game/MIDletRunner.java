package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs each test in a new start of the game: MicroEmulator, with no window
 * and its record store in memory, starts game.GameMIDlet through its MIDlet
 * class loader, and the test class is loaded by that same loader, so that
 * the test reaches the game's package and the game finds its resources.
 * Each test begins with an empty record store, as on a new phone.
 */
public class MIDletRunner extends BlockJUnit4ClassRunner {

    private static Common emulator;

    public MIDletRunner(Class testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object unused) {
        return new Statement() {
            public void evaluate() throws Throwable {
                MIDlet midlet = start();
                try {
                    MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
                    // The loader is told to skip its class preprocessing for org.junit.Assert.
                    loader.disableClassPreporcessing("org.junit.Assert");
                    loader.addClassURL(getTestClass().getName());
                    // The test class comes from the game's loader so that it shares the game's
                    // runtime package and reaches its package-private members.
                    Class testClass = loader.loadClass(getTestClass().getName());
                    Object test = testClass.newInstance();
                    // getField finds only public fields, so GameTest.midlet must stay public.
                    testClass.getField("midlet").set(test, midlet);
                    testClass.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwrapped so that JUnit reports the test's own failure, not the reflection
                    // wrapper.
                    throw e.getCause();
                } finally {
                    // Runs on failure too, so that the next test does not start while this game
                    // still runs.
                    stop(midlet);
                }
            }
        };
    }

    /**
     * Synchronized: the emulator is made once, on the first test, and shared by all later ones.
     */
    private static synchronized MIDlet start() throws Exception {
        if (emulator == null) {
            // Headless keeps its emulator in a private field, read here by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "game.GameMIDlet"})),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        // Cleared before the MIDlet starts, so that it loads from an empty record store.
        MIDletBridge.getRecordStoreManager().deleteStores();
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    // ends the game loop the way the exit question does, and waits until the MIDlet is destroyed
    private static void stop(MIDlet midlet) throws Exception {
        Field controller = midlet.getClass().getDeclaredField("controller");
        controller.setAccessible(true);
        Object loop = controller.get(midlet);
        if (loop != null) {
            Field running = loop.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.set(loop, Boolean.FALSE);
        }
        // Waits up to 100 times 50 ms, five seconds, and does not fail if the MIDlet stays.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
    }
}
