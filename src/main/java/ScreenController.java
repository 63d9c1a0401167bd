public class ScreenController {

    public static int   screen;             // The screen that is up: 3 main menu, 30 price advice, 31 please wait, 32 failure
    /**
     * GameScreen's frame loop lowers this by one every 50 ms frame.
     */
    public static int   transitionDelay;    // Frames during which the new screen takes no key

    public static void setScreen(int aScreen) {
        screen = aScreen;
    }
}
