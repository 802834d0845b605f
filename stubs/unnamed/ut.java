// Stand-in for the chat-head library's listener of head events.
package unnamed;

public interface ut {
    void a(ot head); // drag started

    void b(ot head); // drag ended

    void a(Object key, boolean userTriggered); // head removed

    void a(Object key); // chat view opened

    void a(pt oldArrangement, pt newArrangement);
}
