/*
 * Shows a single message passed in the intent, as plain text, an image or HTML depending on its
 * type, and marks it read. setupToolbar reads the message before bindMessage fills the views. If
 * the message was not read yet, it then stores status 4 locally and starts
 * SyncMessageStatusService. createIntent and startWithTransition build the launch intent; the
 * second also gives the title the same transition name on both screens.
 */
package tv.talbetro.talbetro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.service.SyncMessageStatusService;
import tv.talbetro.talbetro.util.IntentLauncher;

public class MessageActivity extends AppCompatActivity {
    /**
     * Read from the "extraMessage" extra in setupToolbar; the screen needs it, since bindMessage
     * uses it without a null check.
     */
    Message2 message;
    /**
     * Assigned in bindMessage for every message type, so onDestroy always has a view to destroy.
     */
    private WebView webView;

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.message_centre);
        // Must run before bindMessage, which reads this field.
        message = (Message2) getIntent().getParcelableExtra("extraMessage");
        bindMessage();
        // status 4 marks the message as already read
        if (message.status != 4) {
            // Only an unread message causes a database write and a service start; reopening a read
            // message does neither.
            SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
            new MessagingDao(db).updateStatus(message.id, 4);
            db.close();
            SyncMessageStatusService.start(this);
        }
    }

    private void bindMessage() {
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewTitle.setText(message.title);
        if (Build.VERSION.SDK_INT >= 21) {
            // The transition name comes from the intent so it matches the name startWithTransition
            // gave the tapped view; without that extra it is set to null.
            textViewTitle.setTransitionName(getIntent().getStringExtra("extraTitleTransitionName"));
        }
        ((TextView) findViewById(R.id.textViewTime)).setText(message.getTimeText());
        TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        ImageView imageViewImage = (ImageView) findViewById(R.id.imageViewImage);
        webView = (WebView) findViewById(R.id.webView);
        // Type 1 shows the content as text, type 2 loads it as an image URI, and type 3 renders it
        // as HTML; any other type fills none of these views.
        switch (message.type) {
            case 1:
                textViewMessage.setText(message.content);
                break;
            case 3:
                // JavaScript and automatic window opening are enabled alongside a WebChromeClient
                // so scripts in the HTML can run.
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                // The HTML data is loaded as-is, in UTF-8.
                webView.loadDataWithBaseURL(null, message.content, "text/html", "UTF-8", null);
                webView.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.GONE);
                // HTML messages also hide the layoutContent view, leaving the web view as the only
                // body.
                findViewById(R.id.layoutContent).setVisibility(View.GONE);
                break;
            case 2:
                // Universal Image Loader fetches and shows the image asynchronously, taking the
                // content as the image's URI.
                ImageLoader.getInstance().displayImage(message.content, imageViewImage);
                imageViewImage.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy so it is released together with the
        // activity.
        webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionDeleteMessage) {
            // Nothing is deleted until the user confirms; the deletion itself is left to
            // MessageClearListener.
            new AlertDialog.Builder(this).setMessage(R.string.confirmation_delete_message).setPositiveButton(R.string.yes, new MessageClearListener(this)).setNegativeButton(R.string.no, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static Intent createIntent(Context context, Message2 message2) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("extraMessage", message2);
        return intent;
    }

    /**
     * Example: a message with id 7 uses "TitleTransition7" both as the extra and as the
     * shared-element name of view, so the title on this screen pairs with view.
     */
    public static void startWithTransition(Activity activity, Message2 message2, View view) {
        Intent intent = createIntent(activity, message2);
        intent.putExtra("extraTitleTransitionName", "TitleTransition" + message2.id);
        IntentLauncher.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "TitleTransition" + message2.id).toBundle());
    }
}
