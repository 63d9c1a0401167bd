/*
 * Starts the licence server from stubs/GameLicenceServer.java as a child JVM and then the game.
 * The tests walk the Buy path: a price fetched from the server, a purchase that is refused, the
 * server gone, and finally stored licence records that validateLicence rejects.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Name order matters: test2 kills the server that test1 needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest {

    static Process server;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // The licence server's stand-in, started as the README starts it
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                                    "stubs/GameLicenceServer.java").redirectErrorStream(true).start();
        // Waits for the server's first output line so the game is not started before the port is
        // open.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
        GameHarness.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void test1BuyShowsThePriceAndThePurchaseIsRefused() throws Exception {
        // Buy is item 0 while no licence is held.
        GameHarness.key(Canvas.FIRE);
        GameHarness.await(() -> ScreenController.screen == 30);
        // The server's default price; the game keeps only the text before the first space of its
        // message.
        assertEquals("3.00", FIFA2007.getPriceAdvice());

        GameHarness.key(Canvas.FIRE);
        GameHarness.await(() -> ScreenController.screen == 32);
        assertEquals(3, FIFA2007.getAction());
        assertEquals("Licence refused", FIFA2007.getLastResponse());
        assertFalse(FIFA2007.isLicensed());
        // A refused purchase leaves no record store behind.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void test2WithNoServerThePriceCannotBeHad() throws Exception {
        server.destroy();
        // waitFor makes sure the port is closed before Buy is pressed.
        server.waitFor();
        // The first FIRE leaves the failure screen from test1.
        GameHarness.key(Canvas.FIRE);
        GameHarness.await(() -> ScreenController.screen == 3);
        GameHarness.key(Canvas.FIRE);
        GameHarness.await(() -> ScreenController.screen == 32);
        // This is the action that the failure screen shows as "Price not available".
        assertEquals(2, FIFA2007.getAction());
    }

    @Test
    public void test3NoStoredUsedUpOrEndedLicenceIsValid() throws Exception {
        // The same result, 5, is expected with no record, with a type '1' record holding zero
        // units, and with a type '2' record.
        assertEquals(5, FIFA2007.validateLicence());

        storeLicence('1', 0, 0, 0);
        assertEquals(5, FIFA2007.validateLicence());

        long now = System.currentTimeMillis();
        // Start two hours ago and end one hour ago, so the window has already closed.
        storeLicence('2', 0, now - 7200000, now - 3600000);
        assertEquals(5, FIFA2007.validateLicence());
    }

    // Stores a licence as the game saves it, then has the game read it back
    private static void storeLicence(char type, long units, long start, long end) throws Exception {
        // The record is one type byte followed by three big-endian longs, 25 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeLong(units);
        out.writeLong(start);
        out.writeLong(end);
        RecordStore store = RecordStore.openRecordStore("license", true);
        // In RMS the first record added gets id 1; later calls overwrite it in place.
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
        // The game rereads the store so that validateLicence sees the new record.
        FIFA2007.loadLicence();
    }
}
