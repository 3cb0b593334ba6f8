/*
 * Spinner adapter for a line's sub-lines; the closed spinner and its dropdown both come from
 * getMyView, which shows a sub-line's number on its colour next to its name. Count and items come
 * from the list kept here, not from ArrayAdapter's own storage, which the constructor leaves
 * empty.
 */
package es.mimerio.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import es.mimerio.android.R;
import es.mimerio.android.model.Sublinea;
import es.mimerio.android.promo.AndroidUtils;

import java.util.ArrayList;

public class SubLineasAdapter extends ArrayAdapter implements SpinnerAdapter {

    private final ArrayList<Sublinea> sublineas;
    private final Context context;


    public SubLineasAdapter(Context context, int resource, ArrayList<Sublinea> lineas) {
        super(context, resource);
        this.sublineas = lineas;
        this.context = context;
    }

    public int getCount(){
        return sublineas.size();
    }

    public Object getItem(int position){
        return sublineas.get(position);
    }

    public long getItemId(int position){
        return position;
    }


    private View getMyView(int position, ViewGroup parent)
    {

        // convertView is never passed in, so a new spinner_item is inflated on every call.
        View mySpinner = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
        int pos= position;
        // A position past the end is drawn as entry 0 and logged; position 5 with 3 sub-lines
        // shows the first one.
        if(position>=sublineas.size()) {
            pos=0;
            AndroidUtils.log("### Impido CRASH [0] ", " - IndexOutOfBoundsException -");
        }
        TextView main_text = (TextView) mySpinner.findViewById(R.id.spinner_text);
        TextView tv = (TextView) mySpinner.findViewById(R.id.tvLineNumber);
        int color;
        // An entry whose name equals the choose_line string is the prompt: it gets an empty number
        // on a transparent background.
        if (sublineas.get(pos).getNomLinea().contentEquals(context.getString(R.string.choose_line))) {
            tv.setText("");
            color = context.getResources().getColor(android.R.color.transparent);
        } else {
            tv.setText(sublineas.get(pos).getNumLinea());
            color = sublineas.get(pos).getColor();
        }
        tv.setBackgroundColor(color);
        main_text.setText(sublineas.get(pos).getNomLinea());


        // The tag holds the name TextView of this view.
        mySpinner.setTag(main_text);


        return mySpinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getMyView(position,parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getMyView(position,parent);
    }
}
