package app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Text adapter of a settings spinner. The closed spinner shows its entry on one line, in the
 * spinner's own text colour.
 */
public class SpinnerTextAdapter extends ArrayAdapter {
    private Spinner spinner;

    public SpinnerTextAdapter(Context context, int resource, List objects, Spinner spinner) {
        super(context, resource, objects);
        this.spinner = spinner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setSingleLine(true);
            ((TextView) view).setSelected(spinner.isFocused());
        }
        return view;
    }
}
