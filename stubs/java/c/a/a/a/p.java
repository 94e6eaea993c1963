// Stands in for Volley's toolbox.Volley under its shrunk name.
package c.a.a.a;

import android.content.Context;

import com.android.volley.toolbox.Volley;

import c.a.a.s;

public class p {
    /** newRequestQueue: a started real queue. */
    public static s a(Context context) {
        return new s(Volley.newRequestQueue(context));
    }
}
