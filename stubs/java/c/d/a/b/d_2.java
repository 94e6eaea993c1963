// Stands in for Universal Image Loader's DisplayImageOptions under a shrunk name, holding the real options.
package c.d.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class d_2 {
    final DisplayImageOptions options;

    public d_2(DisplayImageOptions options) {
        this.options = options;
    }
}
