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
 * Confirms deleting one or several entries by id. The listener performs the deletion and gets
 * back the type given at creation.
 */
public class DeleteEntryDialog extends DialogFragment {
    private DeleteEntryListener listener;
    private int type;
    private boolean multiple;
    private List<String> ids;
    private String hint;
    private String message;

    public static DeleteEntryDialog newInstance(DeleteEntryListener listener) {
        return newInstance(listener, 0);
    }

    public static DeleteEntryDialog newInstance(DeleteEntryListener listener, int type) {
        DeleteEntryDialog frag = new DeleteEntryDialog();
        frag.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog);
        frag.listener = listener;
        frag.type = type;

        return frag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.info_dialog, null, false);
        // More than one id goes to deleteEntries, exactly one to deleteEntry with the first
        // id. With null ids a confirm deletes nothing; an empty list must not be set, since
        // get(0) would throw.
        multiple = ids != null && ids.size() > 1;

        TextView mainView = view.findViewById(R.id.tv_info_text);
        // Falls back to the default question when setMessage was not called.
        mainView.setText(message != null ? message : getString(R.string.delete_entry_question));

        // The second line is shown only when setHint was called.
        if (hint != null) {
            TextView secondView = view.findViewById(R.id.tv_subinfo_text);
            secondView.setText(hint);
            secondView.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!multiple && ids != null) {
                            listener.deleteEntry(type, ids.get(0));
                        } else if (multiple && ids != null) {
                            listener.deleteEntries(type, ids);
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
         * @param type type given to the dialog on creation
         * @param id   id of entry to delete
         */
        void deleteEntry(int type, String id);

        /**
         * Is invoked once the user confirmed deleting several entries
         *
         * @param type type given to the dialog on creation
         * @param ids  ids of entries to delete
         */
        void deleteEntries(int type, List<String> ids);
    }

}
