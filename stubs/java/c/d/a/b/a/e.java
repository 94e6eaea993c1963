// Stands in for Universal Image Loader's assist.ImageSize under a shrunk name.
package c.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class e extends ImageSize {
    public e(int width, int height) {
        super(width, height);
    }
}
