/*
 * Drives ActSearch from the main screen's toolbar: a submitted query starts the search screen,
 * whose result list is then tapped, deleted from or edited. The fields request and controller keep
 * the intent and controller of the latest search, so a test can hand the search screen's result to
 * the main screen, or an edit result to the search screen.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import at.drasaro.pwsafe.activities.ActPasswordInput;
import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.activities.ActSearch;

public class SearchTest extends PwSafeTestSupport {
    private Intent request;
    private ActivityController<ActSearch> controller;

    /**
     * Submitting with true starts the search activity, which is built from the captured intent and
     * settled so its list is loaded.
     */
    private ActSearch search(ActivityController<ActPwSafeMain> main, String query) {
        Toolbar toolbar = main.get().findViewById(R.id.my_awesome_toolbar);
        SearchView view = (SearchView) toolbar.getMenu().findItem(R.id.search_pw).getActionView();
        view.setQuery(query, true);
        request = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ActSearch.class, request).setup();
        settle();
        return controller.get();
    }

    @Test
    public void searchListsMatchingLabelsAndShowsThem() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Mastercard", "secret2", null, 2);
        addEntry(main, "Bank", "secret3", null, 2);

        // Matching ignores case: mA finds Mail and Mastercard but not Bank, while the title keeps
        // the query as typed.
        ActSearch search = search(main, "mA");
        assertEquals("mA", search.getSupportActionBar().getTitle());
        RecyclerView found = list(search, R.id.content_frame);
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("Mail", text(item(found, 0), R.id.TVLabel));
        assertEquals("Mastercard", text(item(found, 1), R.id.TVLabel));
        tap(search, 1);
        assertEquals("secret2", shown(search, R.id.TVSPPassword));

        // A query without matches gives an empty list and a no_match toast naming the query.
        search = search(main, "xyz");
        assertEquals(0, list(search, R.id.content_frame).getAdapter().getItemCount());
        assertEquals(search.getString(R.string.no_match, "xyz"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedResultLeavesTheListAndTheOverviewShowsTheNewCounts() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 3);
        addEntry(main, "Mailorder Shop", "secret2", null, 3);
        ActSearch search = search(main, "mail");
        // Position 1 is Mailorder Shop; after confirming, only Mail remains in the results.
        act(search, 1, "Delete");
        click(dialog(search, "fragment_delete"), DialogInterface.BUTTON_POSITIVE);
        RecyclerView found = list(search, R.id.content_frame);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("Mail", text(item(found, 0), R.id.TVLabel));

        // Back from the search hands its result to the main screen, whose overview then counts one
        // password in Social.
        search.onBackPressed();
        returnResult(main, request, search);
        assertEquals("Contains 1 password", text(item(list(main.get(), R.id.content_frame), 0), R.id.TVCategorySubText));
    }

    @Test
    public void editedResultShowsItsNewLabel() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Webmail Home", "secret1", null, 1);
        ActSearch search = search(main, "webmail");
        act(search, 0, "Edit");
        Intent edit = shadowOf(search).getNextStartedActivity();
        ActPasswordInput input = Robolectric.buildActivity(ActPasswordInput.class, edit).setup().get();
        fill(input, "Webmail Private", "secret1", null, 1);
        shadowOf(input).clickMenuItem(R.id.save_pw);
        settle();
        // The edit result goes back to the search screen, not the main screen, and its list must
        // show the new label.
        returnResult(controller, edit, input);
        assertEquals("Webmail Private", text(item(list(search, R.id.content_frame), 0), R.id.TVLabel));
    }
}
