package at.drasaro.pwsafe.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.listener.IndexListener;
import at.drasaro.pwsafe.listener.ItemToggleListener;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.PasswordManager;

/**
 * Adds (mode 0) or edits (mode 1) a category. When not shown as a dialog, it runs embedded with
 * save and clear menu items instead.
 */
public class CategoryEditDialog extends DialogFragment implements IndexListener {
    private Category category;
    private boolean hasText;
    private ItemToggleListener listener;
    private int mode;
    private boolean colorSelected;
    private ImageButton iconButton;
    private EditText nameInput;

    /**
     * Method used to create a new instance of this dialog.
     *
     * @param listener listener, which is notified after a category was saved
     * @return a fresh CategoryEditDialog instance
     */
    public static CategoryEditDialog newInstance(ItemToggleListener listener) {
        return newInstance(listener, 0);
    }

    /**
     * Method used to create a new instance of this dialog.
     *
     * @param listener listener, which is notified after a category was saved
     * @param mode     mode of the open editor, 0 is adding a new category, 1 editing an already existing one
     * @return a fresh CategoryEditDialog instance
     */
    public static CategoryEditDialog newInstance(ItemToggleListener listener, int mode) {
        CategoryEditDialog frag = new CategoryEditDialog();

        // These fields are not stored in the fragment arguments, so a fragment recreated by the
        // system starts without them.
        frag.listener = listener;
        frag.mode = mode;

        return frag;
    }

    /**
     * Saves or edits an existing category, depending on the options set before (mode, category object created).
     */
    @SuppressWarnings("squid:S3776")
    private void save() {
        // A non-empty name and a color, picked in this session or kept from the edited category,
        // are both required. Otherwise a toast is shown and nothing is saved.
        if (nameInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.maynotbeempty), Toast.LENGTH_SHORT).show();
        } else if (colorSelected) {
            // In edit mode without a category from setCategory, a new category bound to the
            // current account id is created instead.
            if (mode == 0 || category == null) {
                category = new Category(PasswordManager.getInstance().getAccount().getId());
            }

            category.setColor(getSelectedColor());
            category.setName(nameInput.getText().toString());

            // The listener gets the category's id and whether this was an add, and the form resets
            // only when a listener exists. The dialog is dismissed whether or not saving
            // succeeded.
            if (PasswordManager.getInstance().saveCategory(category)) {
                if (listener != null) {
                    listener.onCategorySaved(category.getId(), mode == 0);
                    resetForm();
                }
            }

            dismiss();
        } else {
            Toast.makeText(getActivity(), getString(R.string.choose_color_warning), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns to add mode with an empty name and the default color, so the next save creates a new
     * category.
     */
    private void resetForm() {
        nameInput.setText("");
        iconButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_primary));
        colorSelected = false;
        category = null;
        mode = 0;
    }

    private void refreshMenu() {
        // hasText controls the save and clear items in onCreateOptionsMenu, which
        // invalidateOptionsMenu causes to run again.
        hasText = !nameInput.getText().toString().isEmpty();

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reads the color back from the button, relying on its background being the ColorDrawable that
     * setBackgroundColor sets.
     */
    public int getSelectedColor() {
        return ((ColorDrawable) iconButton.getBackground()).getColor();
    }

    /**
     * The picked color is applied directly as the background color.
     */
    @Override
    public void onColorSelected(int color) {
        ((AppPwSafe) getActivity().getApplication()).resetAutoClose();

        colorSelected = true;

        iconButton.setBackgroundColor(color);
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu is used only when embedded; as a dialog, the dialog buttons are used
        // instead.
        if (!getShowsDialog()) {
            setHasOptionsMenu(true);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_category, null, false);
        iconButton = view.findViewById(R.id.IBCategoryIcon);

        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppPwSafe) getActivity().getApplication()).resetAutoClose();

                ColorPickerDialog.newInstance(CategoryEditDialog.this, ContextCompat.getColor(getActivity(), R.color.color_primary)).show(getFragmentManager(), "frag_color_picker");
            }
        });

        nameInput = view.findViewById(R.id.ETCategoryName);
        nameInput.addTextChangedListener(new CategoryNameWatcher());

        // Edit mode pre-fills the name and color from the given category; its color counts as chosen.
        if (mode == 1 && category != null) {
            iconButton.setBackgroundColor(category.getColor());
            colorSelected = true;
            nameInput.setText(category.getName());
        }

        nameInput.requestFocus();

        // The positive button gets a null listener here and its real handler in onStart, so
        // invalid input does not close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mode == 0 ? R.string.add_category_title : R.string.edit_category_title)
                .setView(view)
                .setPositiveButton(mode == 0 ? R.string.add : R.string.edit, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CategoryEditDialog.this.dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem cancelItem = menu.findItem(R.id.clear_pw);
        MenuItem saveItem = menu.findItem(R.id.save_pw);

        if (cancelItem != null) {
            cancelItem.setVisible(hasText);
        }

        if (saveItem != null) {
            saveItem.setVisible(hasText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.save_pw:
                save();
                return true;
            case R.id.clear_pw:
                resetForm();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            // The button exists only after the dialog is shown, hence onStart. Replacing its click
            // listener bypasses the automatic dismiss.
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    private class CategoryNameWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // left empty by default
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // left empty by default
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text changes can arrive while the fragment is detached, when getActivity returns
            // null.
            if (getActivity() != null) {
                ((AppPwSafe) getActivity().getApplication()).resetAutoClose();
                refreshMenu();
            }
        }
    }
}
