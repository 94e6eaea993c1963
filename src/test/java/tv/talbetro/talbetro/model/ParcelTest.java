package tv.talbetro.talbetro.model;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/** The models the screens hand each other in intents come back with every field as sent. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static void assertRoundTrip(Parcelable sent) throws Exception {
        Parcel parcel = Parcel.obtain();
        // The model travels inside a whole Intent, as screens hand it on, not only through its own
        // writeToParcel.
        new Intent().putExtra("extra", sent).writeToParcel(parcel, 0);
        // Rewound so reading starts from the first byte written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without the model's class loader, the extra could not be turned back into the model
        // class.
        intent.setExtrasClassLoader(sent.getClass().getClassLoader());
        Parcelable received = intent.getParcelableExtra("extra");
        // Recycled only after the extra has been read.
        parcel.recycle();
        assertEquals(sent.getClass(), received.getClass());
        // Only public fields are compared, inherited ones included; statics such as CREATOR are
        // skipped.
        for (Field field : sent.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // The message names the field that differs, e.g. "VodItem.status".
                assertEquals(sent.getClass().getSimpleName() + "." + field.getName(), field.get(sent), field.get(received));
            }
        }
    }

    @Test
    public void modelsSurviveAnIntent() throws Exception {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("metaKeyVodDate", "05-Mar-2024");
        assertRoundTrip(new Movie2(3, "Film", 4, "Drama", "DR", 2, "Greek", 4.5f, "1h 50m", "2020", "t", "p",
                "dir", "wri", "desc", "http://m/3", "http://t/3", true));
        assertRoundTrip(new CastMember(1, 8, "Ann", "Actor", "bio", "photo"));
        assertRoundTrip(new Channel(5, "News", "news", "CY", "img", (byte) 2));
        VodItem vod = new VodItem(7, "Show", "d", "05-Mar-2024", "20:00", "u", "i", (byte) 1, 5, true, "l", "k", true);
        // Fields set after construction are compared too, not only those the constructor fills.
        vod.status = 2;
        assertRoundTrip(vod);
        DownloadItem download = new DownloadItem(7, "Show", 1, "i", "d", "m", "l", "r", 86400000L, 4, 70, 1024, "v",
                "ol", "ot", meta);
        download.downloadId = 12;
        download.localPath = download.filePath = "/data/7";
        download.downloadTime = download.expiryStart = 99;
        assertRoundTrip(download);
        assertRoundTrip(new Message2(9, 2, "Hi", "http://img", 1000, 3));
        assertRoundTrip(new EpisodeItem(4, 7, 1, 500, 900, "i", "n", "d", "u", meta));
        assertRoundTrip(new RadioChannel(2, "Radio", "d", "i", "music", "http://r/2"));
        assertRoundTrip(new DownloadHistoryItem(1, "t", "s", "Completed", "Phone", "HD", 12));
        SignUpUser user = new SignUpUser();
        user.countryId = "57";
        user.languageId = "1";
        user.packageId = "3";
        user.subscriptionId = "6";
        user.autoUpgrade = true;
        user.update("A", "B", "a@b.c", "99123456", "1010");
        assertRoundTrip(user);
    }
}
