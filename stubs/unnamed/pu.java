// Stand-in for the chat-head library's head icon badge: its text, size and colours.
package unnamed;

public abstract class pu {
    public String text;
    public int size, textColour, backgroundColour;

    public void a(String text) {
        this.text = text;
    }

    // The badge's radius in thousandths of the icon's width: 135 gives a badge about a quarter of the icon across.
    public void a(int size) {
        this.size = size;
    }

    public void a(int textColour, int backgroundColour) {
        this.textColour = textColour;
        this.backgroundColour = backgroundColour;
    }
}
