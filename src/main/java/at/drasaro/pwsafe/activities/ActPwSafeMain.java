/*
 * Main screen of the password safe: a drawer switches the content frame between the category
 * overview and the category list, and on dual-pane layouts a side frame shows the selected
 * category's passwords. On a fresh start a LoaderTask is run with the activity's handler, and the
 * handler's message 18 marks the store loaded and fills the overview. Results from the tag,
 * backup-tag, password-input and search activities come back through onActivityResult by request
 * code, which re-encrypts key material or refreshes the shown fragments. Fragments report
 * selections and emptied categories through the listener callbacks, and each callback looks up the
 * fragment in content_frame to decide what to refresh. State shared across these paths is
 * currentNavId, the cached dualPane flag and the selected category held by the PasswordManager
 * singleton.
 */
package at.drasaro.pwsafe.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.dialog.CategoryEditDialog;
import at.drasaro.pwsafe.fragments.SelectionFragment;
import at.drasaro.pwsafe.fragments.CategoryFragment;
import at.drasaro.pwsafe.fragments.CategoryListFragment;
import at.drasaro.pwsafe.fragments.PasswordListFragment;
import at.drasaro.pwsafe.listener.CategoryListener;
import at.drasaro.pwsafe.listener.CategoryPasswordListener;
import at.drasaro.pwsafe.listener.DataChangeListener;
import at.drasaro.pwsafe.listener.ItemToggleListener;
import at.drasaro.pwsafe.listener.PasswordListener;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.BackupTypes;
import at.drasaro.pwsafe.util.PasswordCrypto;
import at.drasaro.pwsafe.util.PasswordManager;
import at.drasaro.pwsafe.util.LoaderTask;

/**
 * Several callbacks here inspect whatever fragment currently sits in content_frame, so their
 * behaviour depends on which drawer screen is open when they fire.
 */
public class ActPwSafeMain extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        PasswordListener,
        CategoryPasswordListener,
        CategoryListener  {

    private final static String TAG = ActPwSafeMain.class.getSimpleName().toUpperCase();

    /**
     * Drawer item whose fragment is shown; only the overview and category entries set it, it is
     * saved and restored across recreation, and results for requests 19, 21 and 22 re-check it in
     * the drawer.
     */
    private int currentNavId;

    /**
     * Created without a looper argument during activity construction, so it is bound to the main
     * thread; LoaderTask posts to it, and the back-press reset is scheduled on it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 18 marks the store loaded; only an overview in content_frame is then redrawn
            // and has its content made visible.
            if ( msg.what == 18 ) {
                PasswordManager.getInstance().setLoaded( true );
                // The non-empty list is built whatever the content fragment, so that an overview
                // opened later shows the loaded categories.
                PasswordManager.getInstance().refreshNonEmptyCategories();
                android.app.Fragment frag = getFragmentManager().findFragmentById( R.id.content_frame );
                if ( frag != null && frag instanceof CategoryFragment ) {
                    CategoryFragment catFrag = (CategoryFragment) frag;
                    catFrag.showContent( true );
                    catFrag.onDataChanged();
                    // isAdded guards against an overview detached before the message arrived; in
                    // dual pane the first category is opened so the side frame is not left empty.
                    if ( dualPane && catFrag.isAdded() && catFrag.getAdapter().getItemCount() > 0 ) {
                        Category cat = catFrag.getAdapter().getItem( 0 );
                        onCategorySelected( cat );
                    }
                }
            }
            // Message 43 closes the wait dialog and reports a failed save.
            if ( msg.what == 43 ) {
                dismissWaitDialog();
                Toast.makeText( ActPwSafeMain.this, getString( R.string.saving_pw_nok), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The button's action depends on the fragment in content_frame: from the overview or a
     * password list it opens password input, from the category list it opens the category dialog.
     */
    private void setupFloatingButton()
    {
        FloatingActionButton fab = findViewById( R.id.fabButton );
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                android.app.Fragment frag = getFragmentManager().findFragmentById( R.id.content_frame );
                if ( frag instanceof CategoryFragment || frag instanceof PasswordListFragment ){
                    requestPasswordInput();
                }
                else if ( frag instanceof CategoryListFragment ) {
                    // The category list fragment is cast to ItemToggleListener to receive the
                    // dialog's callbacks, so it must implement that interface or the cast throws.
                    CategoryEditDialog fragEdit = CategoryEditDialog.newInstance( (ItemToggleListener) frag );
                    fragEdit.show( getFragmentManager(), "frag_edit_category" );
                }
            }
        } );
    }

    /**
     * Set by the first unconsumed back press and cleared 2000 ms later by resetBackPressedTask; a
     * second press while it is set exits.
     */
    private boolean backPressedOnce;
    private Runnable resetBackPressedTask = new Runnable() {
        public void run() {
            backPressedOnce = false;
        }
    };

    /**
     * Cached copy of R.bool.dual_pane; most methods re-read the resource before relying on it.
     */
    private boolean dualPane = false;


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent) {
        super.onActivityResult( requestCode, resultCode, intent );
        // Request 15 comes from the change_tag menu item; the pin falls back to 10000 when the
        // extra is absent.
        if (requestCode == 15) {
            if (resultCode == Activity.RESULT_OK) {
                byte[] tag = intent.getByteArrayExtra("givemethetag");
                int pin = intent.getIntExtra("givemethekey", 10000);
                saveEncryptedTag( pin, tag );
            }
        }
        else if (requestCode == 16 || requestCode == 17) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                byte[] tag = intent.getByteArrayExtra("givemethetag");
                int pin = intent.getIntExtra("givemethekey", 10000);
                String encrypted = null;
                try {
                    // The key password is first decrypted with the current pin and key, then
                    // encrypted under the new tag and pin; on any failure the method returns
                    // before the account is touched.
                    String decrypted = PasswordCrypto.decryptWithKey( getPin(), getKeyPassword(), getEncryptionKey() );
                    encrypted = PasswordCrypto.encryptWithKey( pin, decrypted, tag );
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText( this, R.string.backuptag_nok, Toast.LENGTH_LONG ).show();
                    return;
                }
                if ( requestCode == 16 ) {
                    getAccount().setBackupKey1( encrypted );
                    // The custom-key flag is true exactly when the returned pin differs from
                    // 10000, the value also used when the extra is missing.
                    getAccount().setAdvancedLoginBackup1( pin != 10000 );
                } else {
                    getAccount().setBackupKey2( encrypted );
                    getAccount().setAdvancedLoginBackup2( pin != 10000 );
                }
                // The account is committed only after both the slot and its custom-key flag are set.
                PasswordManager.getInstance().commitAccount();
                Toast.makeText( this, R.string.backuptag_ok, Toast.LENGTH_LONG ).show();
            }
        }
        else if (requestCode == 18 ) {
            if (resultCode == Activity.RESULT_OK) {
                // Request 18 is password input; a missing intent or extra counts as no refresh, so
                // only the overview is redrawn.
                boolean refresh = intent != null && intent.getBooleanExtra("refresh", false);
                refreshOverview( refresh );
            }
        }
        else if (requestCode == 19 ) {
            // Re-checks the drawer item of the shown screen; an OK with refresh notifies a
            // data-change-aware fragment, while a cancel finishes the activity.
            navigationView.setCheckedItem( currentNavId );
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getBooleanExtra("refresh", false)) {
                android.app.Fragment frag = getFragmentManager().findFragmentById(R.id.content_frame);
                if ( frag instanceof DataChangeListener ) {
                    ((DataChangeListener) frag).onDataChanged();
                }
            }
            else if ( resultCode == Activity.RESULT_CANCELED ) {
                // terminate app
                finish();
            }
        }
        else if (requestCode == 21 || requestCode == 22)
        {
            // Both restore the drawer selection to the current screen. Search (22) may have deleted
            // or edited entries, so the overview and a shown list are refreshed as well.
            navigationView.setCheckedItem( currentNavId );
            // Example: after a search that deleted entries, refreshOverview(true) redraws the
            // overview and also refreshes any visible password list.
            if ( requestCode == 22 ) {
                refreshOverview( true );
            }
        }
    }


    /**
     * Acts only in single pane with a password list in content_frame: clears the selected category
     * to -1, restores the drawer indicator and overview title, and reloads the overview. Returns
     * true only then, so callers know the navigation was consumed.
     */
    private boolean returnToOverview()
    {
        dualPane = getResources().getBoolean( R.bool.dual_pane);
        android.app.Fragment frag = getFragmentManager().findFragmentById( R.id.content_frame );
        if ( !dualPane && frag instanceof PasswordListFragment ) {
            PasswordManager.getInstance().setSelectedCategoryId( -1L );
            drawerToggle.setDrawerIndicatorEnabled( true );
            if ( getSupportActionBar() != null ) {
                // A resource id of 0 makes the action bar fall back to its theme's default up
                // indicator.
                getSupportActionBar().setHomeAsUpIndicator( 0 );
                setTitle( originalTitle );
            }
            selectNavigationItem( R.id.nav_overview );
            return true;
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        // Example: the first unconsumed press shows a toast and arms the flag; a second press
        // within 2000 ms exits, a later one just re-arms it. A consumed press leaves the flag
        // unchanged.
        boolean consumed = returnToOverview();
        if ( backPressedOnce && !consumed) {
            exitApp();
        }
        else if (!consumed) {
            backPressedOnce = true;
            Toast.makeText( this, R.string.press_again_for_exit, Toast.LENGTH_SHORT).show();
            handler.postDelayed( resetBackPressedTask, 2000 );
        }
    }

    @Override
    public void onCategoryEmptied( Category cat ) {
        dualPane = getResources().getBoolean( R.bool.dual_pane);
        android.app.Fragment frag = getFragmentManager().findFragmentById( R.id.content_frame );
        if ( frag instanceof CategoryFragment && frag.isAdded()) {
            CategoryFragment catFrag = (CategoryFragment) frag;
            catFrag.onDataChanged();
            if ( dualPane ) {
                if ( catFrag.getAdapter().getItemCount() == 0 )  {
                    hideSubFrame(catFrag);
                }
            }
        }
        if ( !dualPane ) {
            returnToOverview();
        }
    }



    @Override
    public void onCleared()
    {
        if ( getResources().getBoolean( R.bool.dual_pane) ) {
            hideSubFrame( null );
        }
    }

    @Override
    public void onCategorySelected( Category cat ) {
        dualPane = getResources().getBoolean( R.bool.dual_pane);
        PasswordListFragment frag = PasswordListFragment.newInstance( cat );
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if ( dualPane ) {
            findViewById( R.id.sub_frame ).setVisibility(View.VISIBLE);
            findViewById( R.id.VDividerVertical ).setVisibility(View.VISIBLE);
            transaction.replace(R.id.sub_frame, frag );
        }
        else {
            transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
            transaction.replace(R.id.content_frame, frag );
            drawerToggle.setDrawerIndicatorEnabled( false );
            if ( getSupportActionBar() != null ) {
                // The title is set on the action bar directly rather than through the overridden
                // setTitle, so originalTitle keeps the overview title that returnToOverview
                // restores.
                getSupportActionBar().setTitle( cat.getName() );
            }
        }
        transaction.commit();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }


    /**
     * Order matters: the data must be decrypted under the current key before setEncryptionKey
     * switches to the new tag. From then on the session reads the main key, also after a login with
     * a backup tag. The account is set before save is called.
     */
    private void saveEncryptedTag( int pin, byte[] tag )
    {
        String encrypted = "";
        try {
            String decrypted = PasswordCrypto.decryptWithKey( getPin(), getKeyPassword(), getEncryptionKey() );
            encrypted = PasswordCrypto.encryptWithKey( pin, decrypted, tag );
            getAccount().setOrigKey( encrypted );
            getAccount().setAdvancedLogin( pin != 10000 );
            setEncryptionKey( tag );
            setPin( pin );
            PasswordManager.getInstance().setKeySource( BackupTypes.BackupType.DEFAULT );
            PasswordManager.getInstance().saveDatabase( true, true, false );
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText( this, R.string.saving_pw_nok, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Hides the side frame and its divider; a given overview shows its content only if the store
     * is loaded.
     */
    private void hideSubFrame( CategoryFragment catFrag )
    {
        findViewById( R.id.sub_frame ).setVisibility(View.GONE);
        findViewById( R.id.VDividerVertical ).setVisibility(View.GONE);
        if ( catFrag != null ) {
            catFrag.showContent( PasswordManager.getInstance().isLoaded() );
        }
    }


    /**
     * Redraws the overview's start hint and list, and in dual pane opens the first category when
     * none is selected. With refreshCategories the password list is refreshed too, from
     * content_frame in single pane or from sub_frame in dual pane.
     */
    private void refreshOverview( boolean refreshCategories )
    {
        android.app.Fragment frag = getFragmentManager().findFragmentById( R.id.content_frame );
        if ( frag instanceof CategoryFragment ) {
            CategoryFragment catFrag = (CategoryFragment) frag;
            catFrag.updateStartHint();
            catFrag.onDataChanged();
            if ( getResources().getBoolean( R.bool.dual_pane) ) {
                // open the first category when none is selected
                if ( PasswordManager.getInstance().getSelectedCategoryId() == -1L && catFrag.getAdapter().getItemCount() > 0 ) {
                    Category cat = catFrag.getAdapter().getItem( 0 );
                    onCategorySelected( cat );
                }
            }
        }
        // The side-frame branch is reached only when content_frame does not hold the password list
        // itself.
        if ( refreshCategories && frag instanceof PasswordListFragment ) {
            ((PasswordListFragment) frag).refresh();
        }
        else if ( refreshCategories && getResources().getBoolean( R.bool.dual_pane) ) {
            frag = getFragmentManager().findFragmentById( R.id.sub_frame );
            if ( frag instanceof PasswordListFragment ) {
                ((PasswordListFragment) frag).refresh();
            }
        }
    }


    @Override
    public Handler getHandler() {
        return handler;
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The title is captured before the drawer is set up; a restored instance replaces it with
        // the saved one.
        originalTitle = drawerTitle = getTitle();
        dualPane = getResources().getBoolean( R.bool.dual_pane);

        setupDrawer( this );
        setupFloatingButton();

        // Loading only happens on a fresh start; a recreated activity reuses the singleton store
        // and only restores title and drawer choice.
        if ( savedInstanceState == null ) {
            selectNavigationItem( R.id.nav_overview );
            PasswordManager.getInstance().setCurrentCategoryId( ((AppPwSafe) getApplication()).getDefaultCategory() );
            PasswordManager.getInstance().loadPasswordPolicy( this );
            // The thread-pool executor lets loading start without waiting behind other AsyncTasks;
            // completion arrives as handler message 18.
            new LoaderTask( handler ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
        else {
            originalTitle = savedInstanceState.getCharSequence( "title" );
            setTitle( originalTitle );
            currentNavId = savedInstanceState.getInt("actual_choice");
            selectNavigationItem( currentNavId );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu   ) {
        getMenuInflater().inflate( R.menu.main_menu, menu );
        // Save and clear items are always hidden on this screen.
        if ( menu.findItem( R.id.save_pw ) != null ) {
            menu.findItem( R.id.save_pw ).setVisible( false );
        }
        if ( menu.findItem( R.id.clear_pw ) != null ) {
            menu.findItem( R.id.clear_pw ).setVisible( false );
        }
        if ( menu.findItem( R.id.search_pw ) != null ) {
            // Search is shown only once the store is loaded, has at least one entry and the drawer
            // is closed.
            menu.findItem( R.id.search_pw ).setVisible( PasswordManager.getInstance().isLoaded() &&
                    PasswordManager.getInstance().getEntryCount() > 0 &&
                    !drawerLayout.isDrawerOpen( navigationView));
        }
        SearchView searchView = (SearchView) menu.findItem( R.id.search_pw ).getActionView();
        searchView.setQueryHint( getString( R.string.search_pwd ) );
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit( String query ) {
                startSearch( query );
                return true;
            }

            @Override
            public boolean onQueryTextChange( String query ) {
                ((AppPwSafe) getApplication()).resetAutoClose();
                return false;
            }
        } );
        return true;
    }

    /**
     * Every call resets auto-close; an empty query starts nothing, otherwise ActSearch runs under
     * request 22.
     */
    private void startSearch( String query ) {
        ((AppPwSafe) getApplication()).resetAutoClose();
        if ( !query.isEmpty() ) {
            Intent intent = new Intent( this, ActSearch.class);
            intent.putExtra("search_query", query );
            startActivityForResult( intent, 22);
        }
    }

    /**
     * Request 18 routes the result to refreshOverview, with the refresh extra deciding whether
     * open lists reload.
     */
    public void requestPasswordInput() {
        Intent request = new Intent( this, ActPasswordInput.class );
        startActivityForResult( request, 18 );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        ((AppPwSafe) getApplication()).resetAutoClose();

        // Pass the event to the drawer toggle; if it returns
        // true, it has handled the event
        if ( drawerToggle != null && drawerToggle.onOptionsItemSelected( item ) ) {
            return true;
        }
        Intent intent;
        int requestCode;
        switch ( item.getItemId() )
        {
            case R.id.close:
                exitApp();
                return true;
            // The three tag items all open the start screen; the request code alone tells
            // onActivityResult which key slot to write.
            case R.id.change_tag:
                intent = new Intent( this, ActPwSafeStart.class);
                intent.putExtra("tag", "change_tag");
                requestCode = 15;
                break;
            case R.id.train_backup_1:
                intent = new Intent( this, ActPwSafeStart.class);
                intent.putExtra("tag", "learn_backup");
                requestCode = 16;
                break;
            case R.id.train_backup_2:
                intent = new Intent( this, ActPwSafeStart.class);
                intent.putExtra("tag", "learn_backup");
                requestCode = 17;
                break;
            case android.R.id.home:
                // Returns false in dual pane or from the overview, leaving the event unhandled.
                return returnToOverview();
            default:
                return super.onOptionsItemSelected( item );
        }
        startActivityForResult( intent, requestCode );
        return true;
    }


    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Keys must match those read back in onCreate when the activity is recreated.
        outState.putInt( "actual_choice", currentNavId );
        outState.putCharSequence( "title", originalTitle );
    }

    @Override
    public void setTitle(CharSequence title) {
        originalTitle = title;
        if ( getSupportActionBar() != null ) {
                getSupportActionBar().setTitle( originalTitle );
        }
    }

    @Override
    public boolean onNavigationItemSelected( MenuItem menuItem ) {
        // Closes the drawer before switching so it does not stay open over the new screen.
        drawerLayout.closeDrawers();
        return selectNavigationItem( menuItem.getItemId() );
    }

    /**
     * Overview and category list replace content_frame and set currentNavId; settings and about
     * only store the activity class as a navigationView tag under activity_to_start and keep the
     * current fragment; unknown ids return false.
     */
    private boolean selectNavigationItem( int resId )
    {
        if ( navigationView != null ) {
            navigationView.setCheckedItem( resId );
        }
        SelectionFragment frag;
        switch ( resId )
        {
            case R.id.nav_overview:
                currentNavId = R.id.nav_overview;
                frag = CategoryFragment.newInstance();
                // The side frame is made visible only when data is loaded and has entries;
                // otherwise it keeps its current visibility.
                if ( getResources().getBoolean( R.bool.dual_pane) && PasswordManager.getInstance().isLoaded() && PasswordManager.getInstance().getEntryCount() > 0 ) {
                    findViewById( R.id.sub_frame ).setVisibility( View.VISIBLE );
                    findViewById( R.id.VDividerVertical).setVisibility( View.VISIBLE );
                }
                break;
            case R.id.nav_categories:
                currentNavId = R.id.nav_categories;
                frag = CategoryListFragment.newInstance();
                // The category list uses the full width, so the side frame and divider are hidden
                // in dual pane.
                if ( getResources().getBoolean( R.bool.dual_pane) ) {
                    findViewById( R.id.sub_frame ).setVisibility( View.GONE );
                    findViewById( R.id.VDividerVertical).setVisibility( View.GONE );
                }
                break;
            case R.id.nav_settings:
                if ( navigationView != null ) {
                    navigationView.setTag( R.id.activity_to_start, ActSettings.class );
                }
                return true;
            case R.id.nav_about:
                if ( navigationView != null ) {
                    navigationView.setTag( R.id.activity_to_start, ActAbout.class );
                }
                return true;
            default:
                return false;
        }
        getFragmentManager().beginTransaction().replace( R.id.content_frame, frag ).commit();
        return true;
    }
}
