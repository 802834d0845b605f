// Stand-in for the chat-head library's side arrangement: heads stacked down the edge from the start position.
package unnamed;

public class bu extends pt {
    @Override
    void a(ot head, int index, ct config) {
        head.moveTo(config.x, config.y + index * config.size);
    }
}
