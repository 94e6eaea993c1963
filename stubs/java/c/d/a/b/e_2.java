// Stands in for Universal Image Loader's ImageLoader under a shrunk name (the same loader as c.d.a.b.e).
package c.d.a.b;

public class e_2 extends e {
    private static e_2 instance;

    /** getInstance. */
    public static e_2 a() {
        if (instance == null) {
            instance = new e_2();
        }
        return instance;
    }
}
