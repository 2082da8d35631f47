/*
 * Turns numeric keypad presses into text by multi-tap. Pressing the same key again within 1.5
 * seconds cycles through that key's characters and replaces the last buffered one, while a
 * different key or a slower press appends a new character. After each change the buffer is pushed
 * to the owning canvas as pending text and a repaint is requested.
 */
import javax.microedition.lcdui.Canvas;

class MultiTapInput {
    private final TerminalCanvas owner;
    /**
     * Row i holds the characters for key i, and the last entry of each row is the digit itself.
     */
    final char[][] keyMap;
    long lastTime;
    int lastKey;
    int cycleIndex;
    StringBuffer buffer;

    MultiTapInput(TerminalCanvas owner) {
        this.owner = owner;
        this.buffer = new StringBuffer();
        this.lastTime = 0;
        this.lastKey = 0;
        this.cycleIndex = 0;
        this.keyMap = new char[][] {
                { ' ', '0' },
                { ':', '/', '*', '.', '1' },
                { 'a', 'b', 'c', '2' },
                { 'd', 'e', 'f', '3' },
                { 'g', 'h', 'i', '4' },
                { 'j', 'k', 'l', '5' },
                { 'm', 'n', 'o', '6' },
                { 'p', 'q', 'r', 's', '7' },
                { 't', 'u', 'v', '8' },
                { 'w', 'x', 'y', 'z', '9' } };
    }

    /**
     * keyEnter submits the line and keyBackspace deletes the last character. Both reset the cycle
     * so the next key press starts a new character.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == owner.keyEnter) {
            owner.submitLine();
            this.buffer.setLength(0);
            this.lastTime = 0;
            this.cycleIndex = 0;
            return;
        }
        if (keyCode == owner.keyBackspace) {
            if (this.buffer.length() > 0)
                this.buffer.setLength(this.buffer.length() - 1);
            this.lastTime = 0;
            this.cycleIndex = 0;
            owner.setPendingText(this.buffer.toString());
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Turns KEY_NUM0 through KEY_NUM9 into row indexes 0 through 9 of keyMap.
        keyCode -= Canvas.KEY_NUM0;
        // lastTime is 0 only after Enter, Backspace or setText, so the first press after a reset
        // always appends with cycleIndex 0.
        if (lastTime == 0) {
            lastTime = currentTime;
            this.buffer.append(nextChar(keyCode));
            owner.setPendingText(this.buffer.toString());
        } else if (keyCode == this.lastKey && currentTime - this.lastTime < 1500) {
            lastTime = currentTime;
            cycleIndex++;
            int lastIndex = this.buffer.length() - 1;
            if (lastIndex < 0)
                this.buffer.append(nextChar(keyCode));
            else
                this.buffer.setCharAt(lastIndex, nextChar(keyCode));
            owner.setPendingText(this.buffer.toString());
        } else {
            cycleIndex = 0;
            lastTime = currentTime;
            this.buffer.append(nextChar(keyCode));
            owner.setPendingText(this.buffer.toString());
        }
        this.lastKey = keyCode;
        owner.requestRepaint();
    }

    private char nextChar(int keyCode) {
        // Wraps the cycle: on key 2 a fifth quick press gives cycleIndex 4, past the row's four
        // entries, so it resets to 0 and returns 'a'.
        if (cycleIndex >= keyMap[keyCode].length) {
            cycleIndex = 0;
        }
        return keyMap[keyCode][cycleIndex];
    }

    public void setText(String text) {
        this.buffer = new StringBuffer(text);
        this.lastTime = 0;
        this.cycleIndex = 0;
    }
}
