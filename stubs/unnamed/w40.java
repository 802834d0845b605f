// Stand-in for the alert-dialog library's button callback (obfuscated name kept).
package unnamed;

public interface w40 {
    void a();
}
