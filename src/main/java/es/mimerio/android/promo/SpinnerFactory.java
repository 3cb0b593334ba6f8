package es.mimerio.android.promo;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import es.mimerio.android.R;
import es.mimerio.android.database.DBSublineas;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.ui.adapter.SubLineasAdapter;

import java.util.ArrayList;

/**
 * Fills line spinners with the stored sub-lines.
 */
public class SpinnerFactory {

    private final Context context;

    public SpinnerFactory(Context context) {
        this.context = context;
    }

    /**
     * The first entry is the "choose a line" placeholder, with an empty line number; the stored
     * sub-lines follow.
     */
    public Spinner createSpinner(View parent, Context context, int id) {
        Spinner spinner = (Spinner) parent.findViewById(id);
        ArrayList<Sublinea> sublineas = new ArrayList<Sublinea>();
        // The placeholder takes position 0, so a selected position p >= 1 is the stored sub-line
        // at p - 1. Its empty line number marks it as the placeholder.
        sublineas.add(new Sublinea("", "", context.getString(R.string.choose_line), "", "", "", 0));
        // Rows are read through the constructor's context; the label and adapter use the
        // argument's.
        sublineas.addAll(new DBSublineas(this.context).getSubLineas());
        spinner.setAdapter(new SubLineasAdapter(context, R.layout.spinner_item, sublineas));
        return spinner;
    }
}
