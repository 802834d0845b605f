// Stand-in for the chat-head library's letter part of a head icon: the letter and its circle colour.
package unnamed;

public class nu {
    public String text;
    public int colour;

    public void a(String text) {
        this.text = text;
    }

    public void a(int colour) {
        this.colour = colour;
    }
}
