/*
 * Inflates the about screen and turns two of its text views into links: tapping one starts
 * activityHaftungsausschluss, and tapping the other starts activityDatenschutz, each through an
 * explicit Intent from the hosting activity. HauptBoard creates this fragment for its about menu
 * entry and puts the account name into its arguments, which this fragment does not read.
 */
package drarinix.freereminder.recall.hauptdateien;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import drarinix.freereminder.recall.R;
import drarinix.freereminder.recall.agb.activityDatenschutz;
import drarinix.freereminder.recall.agb.activityHaftungsausschluss;

/**
 * Zeigt einige wichtige Informationen an
 */
public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v=inflater.inflate(R.layout.fragment_about,container,false);
        TextView haftungView=v.findViewById(R.id.textViewHaftung);
        TextView datenschutzView=v.findViewById(R.id.textViewDatenschutz);
        haftungView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(getActivity(),activityHaftungsausschluss.class);
                startActivity(i);
            }
        });
        datenschutzView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(getActivity(),activityDatenschutz.class);
                startActivity(i);
            }
        });

        return v;
    }
}
