// Stands in for Universal Image Loader's DisplayImageOptions under a shrunk name (type only: the app makes none).
package c.d.a.b;

public final class d_2 {
}
