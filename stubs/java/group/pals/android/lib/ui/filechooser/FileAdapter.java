/*
 * Stand-in for the file-chooser library (group.pals.android.lib.ui.filechooser), which no
 * registry serves: only the members that FilePickerFragment calls, written from its calls.
 */
package group.pals.android.lib.ui.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.util.List;

/** Lists DataModel rows; each row's checkbox is bound to the row's selection (several may be ticked). */
public class FileAdapter extends ArrayAdapter<DataModel> {

    private final IFileProvider.FilterMode mFilterMode;

    public FileAdapter(Context context, List<DataModel> objects, IFileProvider.FilterMode filterMode,
            boolean multiSelection) {
        super(context, R.layout.afc_file_item, objects);
        mFilterMode = filterMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.afc_file_item, parent, false);
        final DataModel data = getItem(position);

        TextView name = (TextView) view.findViewById(R.id.afc_file_name);
        name.setText(data.getFile().isDirectory() ? data.getFile().getName() + "/" : data.getFile().getName());

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.afc_checkbox_selection);
        // in files-only mode a folder is walked into, never ticked
        boolean selectable = !(data.getFile().isDirectory() && mFilterMode == IFileProvider.FilterMode.FilesOnly);
        checkBox.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(data.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                data.setSelected(isChecked);
            }
        });
        return view;
    }
}
