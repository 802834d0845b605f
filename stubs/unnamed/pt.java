// Stand-in for the chat-head library's arrangement base: places each head in the overlay.
package unnamed;

public abstract class pt {
    abstract void a(ot head, int index, ct config);
}
