package at.drasaro.pwsafe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.drasaro.pwsafe.R;

import java.util.List;

/**
 * Confirms deleting one or several entries by name. The listener performs the deletion and gets
 * back the entryIndex given at creation.
 */
public class DeleteEntryDialog extends DialogFragment {
    private DeleteEntryListener listener;
    private int entryIndex;
    private boolean multiple;
    private List<String> names;
    private String hint;
    private String message;

    public static DeleteEntryDialog newInstance(DeleteEntryListener listener) {
        return newInstance(listener, 0);
    }

    public static DeleteEntryDialog newInstance(DeleteEntryListener listener, int entryIndex) {
        DeleteEntryDialog frag = new DeleteEntryDialog();
        frag.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
        frag.listener = listener;
        frag.entryIndex = entryIndex;

        return frag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.info_dialog, null, false);
        // More than one name goes to deleteEntries, exactly one to deleteEntry with the first
        // name. With null names a confirm deletes nothing; an empty list must not be set, since
        // get(0) would throw.
        multiple = names != null && names.size() > 1;

        TextView mainView = (TextView) view.findViewById(R.id.tv_info_text);
        // Falls back to the default question when setMessage was not called.
        mainView.setText(message != null ? message : getString(R.string.delete_entry_question));

        // The second line is shown only when setHint was called.
        if (hint != null) {
            TextView secondView = (TextView) view.findViewById(R.id.tv_subinfo_text);
            secondView.setText(hint);
            secondView.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!multiple && names != null) {
                            listener.deleteEntry(entryIndex, names.get(0));
                        } else if (multiple && names != null) {
                            listener.deleteEntries(entryIndex, names);
                        }

                        dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    public interface DeleteEntryListener {
        /**
         * Is invoked once the user confirmed deleting a single entry
         *
         * @param index index given to the dialog on creation
         * @param name  name of entry to delete
         */
        void deleteEntry(int index, String name);

        /**
         * Is invoked once the user confirmed deleting several entries
         *
         * @param index index given to the dialog on creation
         * @param names names of entries to delete
         */
        void deleteEntries(int index, List<String> names);
    }

}
