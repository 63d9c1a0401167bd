import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Runs the game in MicroEmulator with no window, in the test's own JVM, as its suite starts it:
// startApp has run when start() returns
class GameHarness {

    static FIFA2007 start() {
        // The tests read the game's static fields directly, so the game must load through the
        // test's class loader.
        Headless.main(new String[] { "--usesystemclassloader", "FIFA2007",
                                     "--propertiesjad", "target/classes/META-INF/MANIFEST.MF" });
        return (FIFA2007) MIDletBridge.getCurrentMIDlet();
    }

    static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 5 s; the final assert checks once more, so a condition met
        // at the deadline still passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {}
        }
        assertTrue(condition.getAsBoolean());
    }

    // A key of the given game action, once the screen takes keys
    static void key(int gameAction) {
        // keyPressed drops any key sent while the delay runs.
        await(() -> ScreenController.transitionDelay == 0);
        FIFA2007.gameScreen.keyPressed(FIFA2007.gameScreen.getKeyCode(gameAction));
    }

    // The state of SoundManager's player: 0 the wav, 1 the menu's music
    static int playerState(int index) {
        try {
            // players is private and static, so reflection reads it with a null instance.
            Field players = SoundManager.class.getDeclaredField("players");
            players.setAccessible(true);
            return ((Player[]) players.get(null))[index].getState();
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
