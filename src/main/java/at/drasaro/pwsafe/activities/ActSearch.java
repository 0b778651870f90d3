/*
 * Builds the list once, in onCreate: matches are gathered from PasswordManager's categories into a
 * new list that a PasswordListFragment shows in content_frame, and a saved edit later redraws that
 * fragment in place.
 */
package at.drasaro.pwsafe.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.fragments.PasswordListFragment;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every loaded entry whose label contains the "search_query" extra, ignoring case.
 */
public class ActSearch extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ime_prefs;
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra becomes both the action bar title and the filter.
        String query = getIntent().getStringExtra("search_query");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(query);
        }
        List<Password> found = new ArrayList<>();
        for (Category category : PasswordManager.getInstance().getCategories()) {
            for (Password password : category.getPasswords()) {
                // Both sides are lowered, so a query "mai" matches the labels "Mail" and "EMAIL";
                // an empty query matches every label.
                if (password.getLabel().toLowerCase().contains(query.toLowerCase())) {
                    found.add(password);
                }
            }
        }
        // With no match, the empty list is still shown, after a toast naming the query.
        if (found.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_match, query), Toast.LENGTH_LONG).show();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, PasswordListFragment.newInstance(found)).commit();
    }

    /**
     * An edit (request 18) that saved redraws the list, as on the main screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The cast relies on content_frame still holding the fragment put there in onCreate.
        if (requestCode == 18 && resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("refresh", false)) {
            ((PasswordListFragment) getFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        }
    }
}
