// Stands in for Play services' Cast ExpandedControllerActivity (a plain activity: no cast media to control).
package com.google.android.gms.cast.framework.media.widget;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
