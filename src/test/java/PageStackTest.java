import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * The page stack of GameCanvas (pushPage, popPage, resetToPage, replacePage, setCurrentPage) and
 * the events it sends: 2 enter, 3 leave, 4 resumed. Each event is seen through a page whose
 * handler has a data-free effect:
 * enter 33 sets menuCursor 1 and needsRedraw; enter 30 sets updateScreenIndex 0;
 * leave 2 clears detailText; leave 36 clears doneFlags; leave 1 clears message;
 * resumed 1 sets menuCursor to titleMenuCursor. Page 3 has no handler.
 */
public class PageStackTest {
    private static final Statics G = new Statics(GameCanvas.class);

    /** Lays the pages (bottom first) on the stack, sending nothing, and sets every mark. */
    private static void stack(int... pages) {
        int[] s = (int[]) G.get("pageStack");
        // Slots above the top hold page 3, which has no handler, so no stale page can react.
        Arrays.fill(s, 3);
        System.arraycopy(pages, 0, s, 0, pages.length);
        G.set("stackTop", pages.length - 1);
        // Each mark is set to a value no handler writes, so any change shows which event ran.
        G.set("menuCursor", -1);
        G.set("titleMenuCursor", 7);
        G.set("needsRedraw", false);
        G.set("updateScreenIndex", 5);
        G.set("detailText", "text");
        G.set("doneFlags", new boolean[1]);
        G.set("message", "msg");
    }

    private static void assertStack(int... pages) {
        assertEquals(pages.length - 1, G.getInt("stackTop"));
        // Only the slots up to stackTop are compared, and those above may hold anything.
        assertArrayEquals(pages, Arrays.copyOf((int[]) G.get("pageStack"), pages.length));
    }

    @Test
    public void pushPageSendsEnterToTheNewTopOnly() {
        stack(2);
        // Pushing from stackTop 0 puts page 33 in slot 1.
        G.call("pushPage", 33);
        assertStack(2, 33);
        assertEquals(1, G.getInt("menuCursor"));
        assertEquals(true, G.get("needsRedraw"));
        assertEquals("page below was sent leave", "text", G.get("detailText"));
    }

    @Test
    public void popPageSendsLeaveToTheTopAndResumedToTheRevealedPage() {
        stack(1, 2);
        G.call("popPage", true);
        assertStack(1);
        assertNull("no leave to popped page 2", G.get("detailText"));
        assertEquals("no resumed to page 1", 7, G.getInt("menuCursor"));
        assertEquals("revealed page was sent leave", "msg", G.get("message"));
    }

    @Test
    public void setCurrentPageSwapsTheTopWithoutEvents() {
        stack(1, 2);
        G.call("setCurrentPage", 33);
        assertStack(1, 33);
        assertEquals("leave sent to page 2", "text", G.get("detailText"));
        assertEquals("enter sent to page 33", -1, G.getInt("menuCursor"));
        assertEquals(false, G.get("needsRedraw"));
    }

    @Test
    public void replacePageSendsLeaveOnlyWhenAsked() {
        stack(1, 2);
        G.call("replacePage", 33, false);
        assertStack(1, 33);
        assertEquals("enter not sent to page 33", 1, G.getInt("menuCursor"));
        assertEquals("leave sent to page 2 with flag false", "text", G.get("detailText"));

        stack(1, 2);
        G.call("replacePage", 30, true);
        assertStack(1, 30);
        assertEquals("enter not sent to page 30", 0, G.getInt("updateScreenIndex"));
        assertNull("no leave to page 2 with flag true", G.get("detailText"));
        assertEquals("msg", G.get("message"));
    }

    @Test
    public void resetToPageKeepsSlotZeroAndLeavesEveryPageAboveItWhenAsked() {
        // Page 3 in slot 2 has no handler, so only the marks of pages 36, 2 and 1 show leave
        // events.
        stack(1, 36, 3, 2);
        G.call("resetToPage", 33, true);
        // Slot 0 stays, the new page goes into slot 1, and stackTop becomes 1.
        assertStack(1, 33);
        assertNull("no leave to page 2 in slot 3", G.get("detailText"));
        assertNull("no leave to page 36 in slot 1", G.get("doneFlags"));
        assertEquals("slot 0 was sent leave", "msg", G.get("message"));
        assertEquals("enter not sent to page 33", 1, G.getInt("menuCursor"));

        stack(1, 2);
        G.call("resetToPage", 30, false);
        assertStack(1, 30);
        assertEquals("leave sent with flag false", "text", G.get("detailText"));
        assertEquals("enter not sent to page 30", 0, G.getInt("updateScreenIndex"));
    }
}
