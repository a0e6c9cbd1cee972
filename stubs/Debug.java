import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's add-on module behind title-menu item 9 and page 40, which can't be
 * had. It shows the status text it was started with and hands back to the game on select or
 * back. It never asks the handset to open an address, so statusText stays null.
 */
public final class Debug {
    // whether the title menu offers the module (and page 34 opens it when declined)
    public static boolean enabled = true;
    // an address for the handset to open, after which the game quits
    public static String statusText;
    private static String status;

    public static void init() {
        status = "";
    }

    // the number is a code of the real module that this stand-in has no use for
    public static void start(String text, int code) {
        status = text;
    }

    // 25 is select and 26 back; either one ends the module
    public static boolean handleKey(int key) {
        return key == 25 || key == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16777215);
        g.drawString(status, 64, 60, Graphics.TOP | Graphics.HCENTER);
    }
}
