// Stand-in for the Pikolo colour picker's selection listener (obfuscated name kept).
package unnamed;

public interface k10 {
    void a(int color);
}
