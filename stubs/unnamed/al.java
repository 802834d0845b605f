// Stand-in for the letter-avatar library's colour generator (obfuscated name kept): a stable colour per key.
package unnamed;

public class al {

    public static final al b = new al();

    private static final int[] PALETTE = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE};

    public int a(Object key) {
        return PALETTE[Math.floorMod(key.hashCode(), PALETTE.length)];
    }
}
