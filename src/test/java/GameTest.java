/*
 * Starts the game headless through GameHarness and checks start-up to the main menu, then pause
 * and resume, then SoundManager's queue and on/off switch, and finally the Sound and Exit menu
 * items. All the tests share one midlet, so each test carries on from the state the one before it
 * left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Name order matters: test4 and test5 rely on the menu selection that earlier tests leave behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static FIFA2007 midlet;

    @BeforeClass
    public static void startGame() {
        midlet = GameHarness.start();
    }

    @Test
    public void test1StartsToMainMenuWithNoStoredLicence() {
        // Start-up is expected to find no stored licence to read.
        assertTrue(FIFA2007.readError);
        assertEquals(3, ScreenController.screen);
        assertTrue(FIFA2007.gameScreen.loop.isAlive());
        assertEquals(Player.STARTED, GameHarness.playerState(1));
    }

    @Test
    public void test2PauseStopsTheMusicAndAKeyResumes() throws Exception {
        GameScreen screen = FIFA2007.gameScreen;
        Thread loop = screen.loop;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(screen.paused);
        // The music stops on the frame thread, so the check waits for a frame instead of testing
        // at once.
        GameHarness.await(() -> SoundManager.getQueueLength() == 0 && GameHarness.playerState(1) != Player.STARTED);

        // The host's resume runs startApp again: the same frame loop goes on
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(loop, screen.loop);
        // startApp does not clear the pause; only a key does.
        assertTrue(screen.paused);

        // This key only resumes, so the selection stays on Buy for test4.
        GameHarness.key(Canvas.UP);
        assertFalse(screen.paused);
        assertFalse(screen.resumePending);
        assertEquals(Player.STARTED, GameHarness.playerState(1));
    }

    @Test
    public void test3SoundsPlayThroughSoundManager() {
        assertEquals(Player.STARTED, GameHarness.playerState(1));
        SoundManager.playWav(0, false);
        assertEquals(1, SoundManager.getQueueLength());
        assertEquals(0, SoundManager.getQueue()[0]);

        SoundManager.stopCurrent();
        assertEquals(0, SoundManager.getQueueLength());
        assertNotEquals(Player.STARTED, GameHarness.playerState(1));

        SoundManager.playMidi(0, true);
        SoundManager.setEnabled(false);
        SoundManager.playWav(0, false);
        assertEquals(0, SoundManager.getQueueLength());
        SoundManager.setEnabled(true);
    }

    @Test
    public void test4SoundItemTurnsTheMusicOffAndOn() {
        // While no licence is held, DOWN moves from Buy to Sound.
        GameHarness.key(Canvas.DOWN);
        GameHarness.key(Canvas.FIRE);
        assertNotEquals(Player.STARTED, GameHarness.playerState(1));
        GameHarness.key(Canvas.FIRE);
        assertEquals(Player.STARTED, GameHarness.playerState(1));
    }

    @Test
    public void test5ExitDestroysTheGame() throws Exception {
        Thread loop = FIFA2007.gameScreen.loop;
        // The selection is still on Sound from test4, so DOWN reaches Exit.
        GameHarness.key(Canvas.DOWN);
        GameHarness.key(Canvas.FIRE);
        assertNull(FIFA2007.gameScreen);
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertEquals(Player.CLOSED, GameHarness.playerState(0));
        assertEquals(Player.CLOSED, GameHarness.playerState(1));
    }
}
