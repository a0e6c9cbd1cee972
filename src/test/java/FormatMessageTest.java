import static org.junit.Assert.*;

import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;

/** The % codes of GameCanvas.formatMessage(template, index, args, argStart), one family a test. */
public class FormatMessageTest {
    /**
     * No emulator is needed: formatMessage reads only the tables set below, on GameCanvas as
     * loaded by the test's own loader.
     */
    private static final Statics G = new Statics(GameCanvas.class);

    @Before
    public void tables() {
        String[] labels = new String[10];
        for (int i = 0; i < labels.length; i++) labels[i] = "L" + i;
        G.set("actorNames", labels);
        G.set("itemNames2", new String[] {"I0", "I1", "I2", "I3", "I4", "I5", "I6"});
        G.set("statNames", new String[] {"S0", "S1", "S2", "S3"});
        // Index 2 maps to stat 3, so %b with index 2 gives S3.
        G.set("actorStatIndex", new byte[] {0, 0, 3});
        G.set("dayNames", new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"});
        G.set("monthNames", new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"});
        byte[][] rows = new byte[46][]; // loadString reads row (id & 0xffff) of stringTable
        for (int i = 0; i < rows.length; i++) rows[i] = ("r" + i).getBytes();
        // Row 42 holds a % code, so %L's second formatting pass shows as "AZoe".
        rows[42] = "A%m".getBytes();
        G.set("stringTable", rows);
        // Only rows 0..7 of entry 0 exist; %Q reads row 7.
        byte[][] table0 = new byte[8][]; // getString(7) reads row 7 of resources[0]
        for (int i = 0; i < table0.length; i++) table0[i] = ("q" + i).getBytes();
        ((Object[]) G.get("resources"))[0] = table0;
        // %m reads this caption.
        Character.caption = "Zoe";
    }

    private static String format(String template, int index, short[] args, int argStart) {
        return (String) G.call("formatMessage", template, index, args, argStart);
    }

    @Test
    public void codesWithoutArgsExpandFromTablesAndIndex() {
        // %- rule, %G quotes, %1..%8 labels, %c label of index, %m player name,
        // %f..%j item names 2..6, %o..%r stat names 0..3, %b skill of the index's stat
        assertEquals("<------------|''|L3|L8|L2|Zoe|I4|S2|S3>",
                format("<%-|%G|%3|%8|%c|%m|%h|%q|%b>", 2, null, 0));
    }

    @Test
    public void argCodesTakeArgsInOrderFromArgStart() {
        // argStart 2 skips both 9s: %d takes -5, %c uses index 1 (L1), %n takes 4, %l takes 3, %s
        // takes 1, %D takes 6 (Sat).
        short[] args = {9, 9, -5, 4, 3, 1, 6};
        // %d number, %n label, %l item name, %s skill name, %D day name; %c takes no arg
        assertEquals("-5/L1/L4/I3/S1/Sat", format("%d/%c/%n/%l/%s/%D", 1, args, 2));
    }

    @Test
    public void dateCodeJoinsFourArgsIntoATime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2004, Calendar.JULY, 1, 12, 0); // a Thursday
        long t = c.getTimeInMillis();
        // The time is split into four shorts, high half first. %t consumes all four, so %d reads
        // the fifth, 42.
        short[] args = {(short) (t >>> 48), (short) (t >>> 32), (short) (t >>> 16), (short) t, 42};
        assertEquals("Thu Jul 1, 42", format("%t, %d", 0, args, 0));
    }

    @Test
    public void stringCodesReadTheStringTables() {
        // %L: arg 2/7 -> row 42, 3/6 -> 43, 4/8 -> 44, other -> 45; the row is formatted again
        assertEquals("AZoe r43 r44 r45", format("%L %L %L %L", 0, new short[] {7, 3, 8, 0}, 0));
        // %Q: getString(7); %z: row 38 when activeIndex equals direction, else 39
        G.set("activeIndex", 2);
        G.set("direction", (byte) 2);
        // activeIndex 2 equals direction 2, so %z gives row 38.
        assertEquals("q7 r38", format("%Q %z", 0, null, 0));
        G.set("direction", (byte) 1);
        assertEquals("r39", format("%z", 0, null, 0));
    }

    @Test
    public void unknownCodesDropBothCharacters() {
        // %x, %0, %% and %9 all vanish with their percent sign, so %% gives no literal % and %9
        // lies past the labels %1..%8.
        assertEquals("abcde", format("a%xb%0c%%d%9e", 0, null, 0));
    }
}
