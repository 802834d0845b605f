// Stand-in for the photo-picker library's theme enum (obfuscated name kept).
package unnamed;

public enum y10 {
    WHITE, BLACK
}
