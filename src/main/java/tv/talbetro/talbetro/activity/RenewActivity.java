/*
 * Hosts a renewal fragment built from the username and password extras of the launching intent,
 * with a back button wired to its own click listener.
 */
package tv.talbetro.talbetro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.fragment.RenewFragment;

public class RenewActivity extends AppCompatActivity {

    private void setupViews() {
        findViewById(R.id.buttonBack).setOnClickListener(new RenewBackClickListener(this));
        // replace keeps a single fragment in layoutContent even when setupViews runs again after
        // the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, RenewFragment.newInstance(getIntent().getStringExtra("extraUsername"), getIntent().getStringExtra("extraPassword"))).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew);
        setupViews();
    }
}
