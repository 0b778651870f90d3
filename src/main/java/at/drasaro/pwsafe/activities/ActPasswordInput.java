/*
 * Provides one form both for adding a password entry (intent extra "mode" 0, the default) and for
 * editing the manager's current entry (mode 1). onCreate binds the views, fills the category
 * spinner from the manager's categories and, in edit mode, copies the current entry into the
 * fields. A shared text watcher recomputes after every edit whether saving is allowed, and
 * rebuilds the menu so that save and clear appear only when account name and password both have
 * text. Saving validates the form, builds or updates the entry and hands it to a background task
 * together with saveHandler, which shows and dismisses a wait dialog and then clears the form or
 * leaves the screen. On leaving, the result carries a "refresh" flag telling the caller whether
 * anything was handed over for saving.
 */
package at.drasaro.pwsafe.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.adapters.CategorySpinnerAdapter;
import at.drasaro.pwsafe.dialog.CategoryEditDialog;
import at.drasaro.pwsafe.listener.ItemToggleListener;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.EntryDecryptTask;
import at.drasaro.pwsafe.util.PasswordGenerator;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.UUID;

/**
 * Activity to let the user add a new Password or to edit an existing one.
 */
public class ActPasswordInput extends BaseActivity implements ItemToggleListener {

    /**
     * In edit mode this holds the manager's current entry; in add mode it is created on save and
     * reset to null by resetForm(true) after a successful save.
     */
    private Password currentEntry;

    /**
     * saveEnabled controls whether the save and clear menu items are shown; dataChanged turns true
     * once an entry has been passed to the save task and is returned as the "refresh" extra.
     */
    private boolean saveEnabled, dataChanged;

    /**
     * 0 means add and 1 means edit; saveForm and saveHandler branch on it.
     */
    private int mode;

    private EditText accountNameField, passwordField, usernameField, noteField;

    private CheckBox addUsernameCheck, addNoteCheck;

    private Spinner categorySpinner;

    /**
     * Determines position of the category to preselect. Uses the selected category if one is set,
     * otherwise the current category.
     *
     * @return  position of selected category
     */
    private int selectedCategoryPosition() {

        // -1 marks that no category is selected. For example, with selected id -1 and current id
        // 3, the category with id 3 is chosen, or position 0 if no category has that id.
        long categoryToSelect = PasswordManager.getInstance().getSelectedCategoryId() != -1 ?
                PasswordManager.getInstance().getSelectedCategoryId() : PasswordManager.getInstance().getCurrentCategoryId();

        return findCategoryPosition(categoryToSelect);
    }

    /**
     * Fills the fields with the current entry's information (edit mode).
     */
    private void fillFields() {

        currentEntry = PasswordManager.getInstance().getCurrentEntry();
        // findCategoryPosition reads the spinner's adapter, which onCreate sets before calling
        // this.
        categorySpinner.setSelection(findCategoryPosition(currentEntry.getCategory()));

        accountNameField.setText(currentEntry.getLabel());
        passwordField.setText(currentEntry.getPassword());

        // Checking the box fires its listener, which shows the username layout; an empty or null
        // username leaves the box unchecked and the field hidden.
        if (!TextUtils.isEmpty(currentEntry.getUsername())) {
            usernameField.setText(currentEntry.getUsername());
            addUsernameCheck.setChecked(true);
        }

        if (!TextUtils.isEmpty(currentEntry.getNote())) {
            noteField.setText(currentEntry.getNote());
            addNoteCheck.setChecked(true);
        }
    }

    /**
     * Saves the values from the form to an entry
     * and saves it to the current password database
     *
     * @return true if save was successful
     */
    private boolean saveForm() {
        // A null field counts as empty text, so the check below rejects the save with a toast and
        // nothing is stored.
        String password = null == passwordField ? "" : passwordField.getText().toString();
        String accountName = null == accountNameField ? "" : accountNameField.getText().toString();

        if (password.isEmpty() || accountName.isEmpty()) {
            Toast.makeText(this, getString(R.string.maynotbeempty), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The duplicate check runs only when adding; it compares labels exactly, case included,
        // across every category.
        if (mode == 0) {
            if (accountExists(accountName)) {
                Toast.makeText(this, getString(R.string.allreadyexists), Toast.LENGTH_SHORT).show();
                return false;
            }
            currentEntry = new Password(accountName, password);
            // Each new entry gets a fresh random UUID string as its id before it is added to the
            // manager.
            currentEntry.setId(UUID.randomUUID().toString());
            currentEntry.setUsername(usernameField.getText().toString());
            currentEntry.setNote(noteField.getText().toString());
            currentEntry.setCategory(((Category) categorySpinner.getSelectedItem()).getId());
            PasswordManager.getInstance().addEntry(currentEntry);

        } else if (mode == 1 && currentEntry != null) {
            currentEntry.setLabel(accountName);
            currentEntry.setPassword(password);
            currentEntry.setUsername(usernameField.getText().toString());
            currentEntry.setNote(noteField.getText().toString());
            // The entry is moved only when its category id differs from the spinner's choice; the
            // other fields are changed on the entry object in place.
            if (currentEntry.getCategory() != ((Category) categorySpinner.getSelectedItem()).getId()) {
                PasswordManager.getInstance().moveEntry(currentEntry, ((Category) categorySpinner.getSelectedItem()).getId());
            }
        }

        // The outcome arrives later through saveHandler, so true here only means the form passed
        // validation.
        saveEntry(currentEntry);

        return true;
    }

    /**
     * Updates whether saving is possible and refreshes the menu
     */
    private void updateSaveState() {
        // Only account name and password count; username and note never affect it.
        // invalidateOptionsMenu makes onCreateOptionsMenu run again with the new value.
        saveEnabled = isFieldFilled(accountNameField) && isFieldFilled(passwordField);
        invalidateOptionsMenu(); // re-create menu
    }

    /**
     * Finds the position of category with given id.
     *
     * @param categoryId The category id to search for
     * @return Position of the category
     */
    private int findCategoryPosition(long categoryId) {
        // Returns the adapter position of the first category whose id matches; when none matches,
        // 0 is returned and the first category is selected.
        for (Category category : ((CategorySpinnerAdapter) categorySpinner.getAdapter()).getItems()) {
            if (category.getId() == categoryId) {
                return ((CategorySpinnerAdapter) categorySpinner.getAdapter()).getPosition(category);
            }
        }

        return 0;
    }

    private boolean isFieldFilled(EditText et) {
        // Only the raw text is checked, so a value of just spaces counts as filled.
        return et.getText() != null && !et.getText().toString().isEmpty();
    }

    /**
     * Method to check if an account exists under the given label
     * and searches all categories.
     *
     * @param label The name to search for
     * @return true if an account already exists
     */
    private boolean accountExists(String label) {
        for (Category category : PasswordManager.getInstance().getCategories()) {
            for (Password password : category.getPasswords()) {
                if (password.getLabel().equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets all form fields and sets all fields to empty.
     * Sets category to current selected category
     *
     * @param clearEntry Resets entry to null if set to true
     */
    private void resetForm(boolean clearEntry) {
        if (clearEntry) {
            currentEntry = null;
        }
        // The spinner returns to the selected or current category, not to the one the user last
        // picked.
        categorySpinner.setSelection(selectedCategoryPosition());

        // Setting the texts to empty fires the text watcher, which turns saveEnabled off again.
        accountNameField.setText("");
        passwordField.setText("");

        addUsernameCheck.setChecked(false);
        usernameField.setText("");

        addNoteCheck.setChecked(false);
        noteField.setText("");

        accountNameField.requestFocus();
        invalidateOptionsMenu();
    }

    /**
     * Selects the category with the given id in the spinner.
     *
     * @param id    id of the category
     * @param added whether the category was added
     */
    @Override
    public void onCategorySaved(long id, boolean added) {
        // The added flag is not used; the spinner moves to the category with this id, or to
        // position 0 if it is not found.
        categorySpinner.setSelection(findCategoryPosition(id));
    }

    /**
     * Save the entry to the database
     *
     * @param entry The entry to save
     */
    public void saveEntry(Password entry) {
        if (entry == null) return;
        // Set as soon as the task is started, not when it reports a result.
        dataChanged = true;
        // Each entry is tagged with the id of the account returned by getAccount() before it is
        // passed to the task.
        entry.setAccountId(getAccount().getId());
        EntryDecryptTask entryDecryptTask = new EntryDecryptTask(getHandler());
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        entryDecryptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_input;
    }

    @Override
    public Handler getHandler() {
        // saveEntry passes this handler to the save task, so its message handling decides what
        // happens after a save.
        return saveHandler;
    }

    /**
     * Displays the dialog for creating a new category
     */
    public void showNewCategoryDialog() {
        CategoryEditDialog.newInstance(this).show(getFragmentManager(), "frag_new_category");
    }

    @Override
    public void onBackPressed() {
        // An edit left without saving: the entry, decrypted for the form, holds its ciphertext again.
        if (mode == 1 && !dataChanged) {
            EntryDecryptTask.encrypt(currentEntry);
        }
        // when user goes back and data was changed,
        // we need to tell the main activity to update
        Intent intent = new Intent();
        // RESULT_OK is always set; the caller tells a save from a plain exit only by the "refresh"
        // boolean.
        intent.putExtra("refresh", dataChanged);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get activity mode
        mode = getIntent().getIntExtra("mode", 0);

        // configuring the actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(mode ==1 ? R.string.edit_password : R.string.new_passwd_button));
        }

        FieldWatcher textWatcher = new FieldWatcher();

        categorySpinner = findViewById(R.id.CategorySpinner);
        final CategorySpinnerAdapter adapter =
                new CategorySpinnerAdapter(this, PasswordManager.getInstance().getCategories());
        categorySpinner.setAdapter(adapter);
        // The adapter is set first because selectedCategoryPosition searches its items.
        categorySpinner.setSelection(selectedCategoryPosition());
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                accountNameField.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                accountNameField.requestFocus();
            }
        });

        final View addCategory = findViewById(R.id.BtnAddCategory);
        addCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewCategoryDialog();
            }
        });

        accountNameField = findViewById(R.id.ETAccountName);
        accountNameField.addTextChangedListener(textWatcher);

        passwordField = findViewById(R.id.ETPassword);
        passwordField.addTextChangedListener(textWatcher);

        // toggle password visibility
        final ImageButton showPasswordButton = findViewById(R.id.BtnShowPassword);
        // The tag holds whether the password is currently shown; it starts as false, meaning
        // hidden.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!((Boolean) view.getTag())) {
                    // TYPE_CLASS_TEXT alone shows plain text; the else branch adds
                    // TYPE_TEXT_VARIATION_PASSWORD to mask it again.
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                    view.setTag(true);
                } else {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    view.setTag(false);
                }
            }
        });

        // password generation
        findViewById(R.id.BtnGeneratePW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] policy = PasswordManager.getInstance().getPasswordPolicy();
                // The five policy values are passed to the generator in array order; setting the
                // text also fires the watcher, so saving can become enabled.
                char[] pwChars = PasswordGenerator.generate(policy[0], policy[1], policy[2], policy[3], policy[4]);
                passwordField.setText(new String(pwChars));
            }
        });

        this.usernameField = findViewById(R.id.ETUserName);
        this.usernameField.addTextChangedListener(textWatcher);

        // listener to expand additional username field
        this.addUsernameCheck = findViewById(R.id.CBAddUsername);
        this.addUsernameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Unchecking only hides the username; its text stays in the field and saveForm
                    // still stores it.
                    findViewById(R.id.TILUsername).setVisibility(View.VISIBLE);
                    usernameField.requestFocus();
                } else {
                    findViewById(R.id.TILUsername).setVisibility(View.GONE);
                }
            }
        });

        // note field
        this.noteField = findViewById(R.id.ETNote);
        this.noteField.addTextChangedListener(textWatcher);

        // listener to expand additional note field
        this.addNoteCheck = findViewById(R.id.CBAddNote);
        this.addNoteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    findViewById(R.id.TILNote).setVisibility(View.VISIBLE);
                    noteField.requestFocus();
                } else {
                    // As with the username, hiding the note keeps its text, which saveForm still
                    // stores.
                    findViewById(R.id.TILNote).setVisibility(View.GONE);
                }
            }
        });

        if (mode == 1) {
            // Runs after every view and listener is bound, because filling the fields checks boxes
            // and sets text that those listeners and the watcher react to.
            fillFields();
        }

        accountNameField.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.password_menu, menu);

        final MenuItem saveItem = menu.findItem(R.id.save_pw);
        final MenuItem clearItem = menu.findItem(R.id.clear_pw);
        // On a fresh add form neither item shows until both required fields have text.
        if (saveItem != null) {
            saveItem.setVisible(saveEnabled);
        }
        if (clearItem != null) {

            clearItem.setVisible(saveEnabled);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The up arrow takes the same path as the back key, so the result intent is set
                // the same way.
                onBackPressed();
                return true;
            case R.id.save_pw:
                // The returned flag is not checked; a failed validation has already shown its
                // toast.
                saveForm();
                return true;
            case R.id.clear_pw:
                // Passing false keeps currentEntry, so in edit mode the loaded entry is still what
                // the next save updates.
                resetForm(false);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * TextWatcher for the fields
     */
    private class FieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // reset auto close counter each time a field is modified
            ((AppPwSafe) getApplication()).resetAutoClose();
            // Runs after every change to any of the four fields.
            updateSaveState();
        }
    }

    /**
     * Handler for saving the input data to the database
     */
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 41 opens the wait dialog; 42 and 43 both close it and show a success or
            // failure toast.
            if (msg.what == 41) {
                showWaitDialog(getString(R.string.wait_text_saved));
            }
            if (msg.what == 42) {
                dismissWaitDialog();
                Toast.makeText(ActPasswordInput.this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
                // After success an edit leaves through onBackPressed with dataChanged true, while
                // an add clears the form and drops the entry, so the next save creates a new one.
                if (mode == 1) {
                    onBackPressed();
                } else {
                    resetForm(true);
                }
            }
            if (msg.what == 43) {
                // On failure the form keeps its values, so the user can save again.
                dismissWaitDialog();
                Toast.makeText(ActPasswordInput.this, getString(R.string.saving_pw_nok), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
