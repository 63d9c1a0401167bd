/*
 * Runs the game's menu canvas. A frame thread repaints about every 50 ms, counts down the
 * transition delay kept in ScreenController and silences sound while paused. Key presses move
 * through the main menu, the price screen and the failure screen, and hand Buy and purchase to the
 * midlet class's static calls. paint draws the current screen's lines as centred text, and both
 * paint and keyPressed branch on the same static ScreenController.screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable {

    /**
     * While true, run stops the sound on every frame and paint shows the paused text instead of
     * the screen.
     */
    public boolean              paused;
    /**
     * When set, the next key only clears the pause and does nothing else on the screen.
     */
    public boolean              resumePending;
    public int                  menuState = 4;       // 4: the menus are up
    public int                  gameMode;            // 0 until a licence is bought, 1 after

    private FIFA2007            midlet;
    Thread                      loop;                // The frame loop, null when stopped
    /**
     * Index into menuItems() of the highlighted main-menu line; showMenu resets it to 0.
     */
    private int                 selected;
    private boolean             soundOn = true;

    public GameScreen(FIFA2007 aMidlet) {
        midlet = aMidlet;
        // The instances are not kept; only their construction is used here.
        new ResourceLoader(aMidlet);
        new SoundManager(aMidlet);
        // One wav and one midi are loaded, each at index 0, which is the index that playWav(0) and
        // playMidi(0) refer to below.
        SoundManager.loadSounds(new String[] { "select" }, 1, new String[] { "menu" }, 1);
        showMenu(3);
    }

    public void start() {
        // Only one frame thread at a time: a second start while it runs leaves the same thread
        // going.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void stop() {
        // No join: the thread sees the change at its next loop check, up to one 50 ms sleep later.
        loop = null;
    }

    public void run() {
        // Comparing with the current thread also ends a thread that has been replaced.
        while (loop == Thread.currentThread()) {
            if (paused) {
                SoundManager.stopCurrent();
            }
            // The delay counts frames, so a delay of 10 blocks keys for about half a second.
            if (ScreenController.transitionDelay > 0) {
                --ScreenController.transitionDelay;
            }
            repaint();
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {}
        }
    }

    public void showMenu(int menu) {
        selected = 0;
        ScreenController.setScreen(menu);
        SoundManager.playMidi(0, true);
    }

    // The main menu's items: Buy only while no licence is bought
    private String[] menuItems() {
        String sound = soundOn ? "Sound: on" : "Sound: off";
        return gameMode == 0 ? new String[] { "Buy", sound, "Exit" } : new String[] { sound, "Exit" };
    }

    protected void keyPressed(int keyCode) {
        // The resume key is consumed here and is not passed on to the screen.
        if (resumePending) {
            paused = false;
            resumePending = false;
            if (ScreenController.screen == 3) {
                SoundManager.playMidi(0, true);
            }
            return;
        }
        if (ScreenController.transitionDelay > 0) {
            return;
        }

        int action = getGameAction(keyCode);

        switch (ScreenController.screen) {
            case 3:
                int count = menuItems().length;
                if (action == UP) {
                    // count is added before subtracting so the result never goes negative: with 3
                    // items, 0 goes to 2.
                    selected = (selected + count - 1) % count;
                }
                else if (action == DOWN) {
                    selected = (selected + 1) % count;
                }
                else if (action == FIRE) {
                    SoundManager.playWav(0, false);
                    // Maps the licensed two-item list onto the three-item layout: Sound at 0
                    // becomes 1 and Exit at 1 becomes 2.
                    switch (selected + (gameMode == 0 ? 0 : 1)) {
                        case 0:
                            FIFA2007.startLicenceCheck();
                            break;
                        case 1:
                            soundOn = !soundOn;
                            SoundManager.setEnabled(soundOn);
                            if (soundOn) {
                                SoundManager.playMidi(0, true);
                            }
                            else {
                                SoundManager.stopCurrent();
                            }
                            break;
                        default:
                            midlet.exit();
                            break;
                    }
                }
                break;
            case 30:
                // FIRE confirms the purchase, and any other key declines it.
                if (action == FIRE) {
                    FIFA2007.startPurchase();
                }
                else {
                    showMenu(3);
                }
                break;
            case 32:
                showMenu(3);
                break;
            // The wait screen, 31, ignores keys.
            default:
                break;
        }
    }

    protected void paint(Graphics g) {
        String[] lines;

        if (paused) {
            lines = new String[] { "Paused", "Press a key" };
        }
        else {
            switch (ScreenController.screen) {
                case 3:
                    lines = menuItems();
                    // menuItems builds a fresh array on each call, so the markers never pile up
                    // from frame to frame.
                    lines[selected] = "> " + lines[selected] + " <";
                    break;
                case 30:
                    lines = new String[] { "Price: " + FIFA2007.getPriceAdvice(), "Buy?", "Fire: yes", "Other key: no" };
                    break;
                case 31:
                    lines = new String[] { "Please wait..." };
                    break;
                case 32:
                    lines = new String[] { FIFA2007.getAction() == 2 ? "Price not available" : "Purchase failed",
                                           FIFA2007.getLastResponse() == null ? "" : FIFA2007.getLastResponse() };
                    break;
                default:
                    lines = new String[0];
                    break;
            }
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        Font font = g.getFont();
        for (int i = 0; i < lines.length; ++i) {
            // Each line is centred horizontally, the first a third of the way down, the next ones
            // one font height apart.
            g.drawString(lines[i], getWidth() / 2, getHeight() / 3 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
