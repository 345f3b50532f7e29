/*
 * Checks TextWrapper's line breaking by collecting each line as the span from the previous end to
 * the index nextLine returns, until it returns -1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class TextWrapperTest {

    private static String lines(String text, int width) {
        TextWrapper wrapper = new TextWrapper("", 1);
        wrapper.setText(text, width);
        StringBuilder lines = new StringBuilder();
        for (int start = 0, end; (end = wrapper.nextLine()) != -1; start = end) {
            lines.append('[').append(text, start, end).append(']');
        }
        return lines.toString();
    }

    @Test
    public void linesBreakAfterTheLastWordThatFitsAndAtNewlines() {
        // 8 pixels a character: seven fit in 56
        assertEquals("[aaa bbb ][ccc]", lines("aaa bbb ccc", 56));
        // A newline ends its line and stays on that line, even where the width would hold more.
        assertEquals("[ab\n][cd]", lines("ab\ncd", 176));
    }

    @Test
    public void aWordWiderThanTheLineIsSplitWithNothingLost() {
        // At 32 pixels, four characters, the ten-letter word is cut with its first line starting
        // "abc", and the joined lines still give the whole word.
        String split = lines("abcdefghij", 32);
        assertTrue(split, split.startsWith("[abc"));
        assertEquals("abcdefghij", split.replace("[", "").replace("]", ""));
    }
}
