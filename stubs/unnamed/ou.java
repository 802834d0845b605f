// Stand-in for the chat-head library's count badge (a round badge at the icon's top-right).
package unnamed;

public class ou extends pu {
}
