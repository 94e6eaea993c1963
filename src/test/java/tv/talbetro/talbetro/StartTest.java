package tv.talbetro.talbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import tv.talbetro.talbetro.activity.LoginActivity;

/**
 * The start command: the app starts from its launcher intent against the local backend, and its
 * first screen is saved as target/screenshots/start.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends JobTest {

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        Activity first = launch();
        assertEquals(LoginActivity.class, first.getClass());
        // Launch still reaches the login screen after the application's init has failed.
        assertTrue(((TalbeTroApplication) first.getApplication()).initFailed);
        // The picture is as large as the decor view, which the @Config qualifiers size: at xhdpi,
        // 2 px per dp, 360 dp is 720 px.
        Bitmap bitmap = picture(first.getWindow().getDecorView());
        // Relative to the working directory the tests run in.
        File file = new File("target/screenshots/start.png");
        // Makes the folder on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
