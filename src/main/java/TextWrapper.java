/**
 * Splits a string into lines that fit a pixel width, counting 8 pixels per character and breaking
 * at any character up to space. After setText, each nextLine call moves position past the next
 * line and its separator and returns the new position.
 */
public final class TextWrapper {
    private String text;
    private int maxWidth;
    public int lineCount;
    public int position;
    public boolean finished;

    /**
     * The width argument is ignored; setText must be called before nextLine gives useful lines.
     */
    public TextWrapper(String text, int width) {
        this.text = text;
        this.maxWidth = 1;
    }

    public final void setText(String newText, int newMaxWidth) {
        this.text = newText;
        this.maxWidth = newMaxWidth;
        // lineCount and finished are only reset here; nextLine leaves them unchanged.
        this.lineCount = 0;
        this.position = 0;
        this.finished = false;
    }

    // Advances past the next line that fits in maxWidth (8 pixels per character); -1 when the text is used up
    public final int nextLine() {
        int pos = this.position;
        int len = this.text.length();
        if (this.position >= len) {
            return -1;
        }
        int startPos = this.position;
        while (true) {
            if (pos < len && this.text.charAt(pos) > ' ') {
                pos++;
            } else {
                // With "AB CD EF" and maxWidth 40, "AB" is 16 and "AB CD" is 40, so position
                // reaches 5. "AB CD EF" is 64, which ends the loop, and the space is skipped so 6
                // is returned.
                int lineWidth = this.text.substring(startPos, pos).length() << 3;
                // A first word wider than maxWidth is cut to fit instead of getting a line of its
                // own.
                if (this.position == startPos && lineWidth > this.maxWidth) {
                    while ((this.text.substring(startPos, pos - 1).length() << 3) > this.maxWidth) {
                        pos--;
                    }
                    this.position = pos - 1;
                    break;
                } else {
                    if (lineWidth <= this.maxWidth) {
                        this.position = pos;
                    }
                    // A newline ends the line even when more words would fit.
                    if (lineWidth > this.maxWidth || pos >= len || this.text.charAt(pos) == '\n') {
                        break;
                    }
                    pos++;
                }
            }
        }
        if (this.position >= len) {
            return this.position;
        }
        this.position++;
        return this.position;
    }

    final boolean isAtEnd() {
        // True only once nextLine has used exactly the whole text.
        return this.position == this.text.length();
    }
}
