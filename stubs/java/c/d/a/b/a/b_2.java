// Stands in for Universal Image Loader's assist.FailReason under a shrunk name.
package c.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b_2 extends FailReason {
    public b_2(FailType type, Throwable cause) {
        super(type, cause);
    }
}
