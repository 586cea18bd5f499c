/*
 * Dialog that lists every ISO country by display name, narrows the list as the user types, and
 * reports the tapped country's name and code to a registered listener before dismissing.
 * onCreateView calls loadCountries to build and sort allCountries and copy it into
 * filteredCountries, then hands filteredCountries to a CountryAdapter. The text watcher rebuilds
 * filteredCountries in place and notifies the adapter, so the adapter, the click handler and the
 * filter all share that one list. The dialog itself is the Comparator that orders countries by
 * name.
 */
package app.activity;

import app.data.Area;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CountryPickerDialog extends DialogFragment implements Comparator
{
    private OnCountrySelectedListener listener;
    private EditText searchBox;
    private ListView countryList;
    /**
     * Full sorted list; null until loadCountries first runs.
     */
    private List allCountries;
    /**
     * Changed in place rather than replaced, because the adapter holds this same instance.
     */
    private List filteredCountries;
    private CountryAdapter adapter;
    
    /**
     * Builds the lists only while allCountries is null, so a later call keeps the existing sort
     * and filter state.
     */
    private List loadCountries() {
        if (allCountries == null) {
            try {
                allCountries = new ArrayList();
                String isoCountryCodes[] = Locale.getISOCountries();

                for (int i=0; i < isoCountryCodes.length; i++)
                {
                    Area item = new Area();
                    item.setCode(isoCountryCodes[i]);
                    item.setName(AppUtils.getCountryName(isoCountryCodes[i]));
                    allCountries.add(item);
                }

                // compare uses plain String.compareTo, which orders by character code rather than
                // locale collation, so a name starting with "Å" sorts after one starting with "Z".
                Collections.sort(allCountries, this);

                filteredCountries = new ArrayList();
                filteredCountries.addAll(allCountries);

                return allCountries;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        return null;
    }

    /**
     * onCreateView reads the title back under the same "dialogTitle" key.
     */
    public static CountryPickerDialog newInstance(String title) {
        CountryPickerDialog dialog = new CountryPickerDialog();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Scans allCountries in order, so matches stay sorted. The test is a substring match, not a
     * prefix: "an" matches both "Japan" and "Andorra".
     */
    private void filterCountries(String filter) {
        filteredCountries.clear();
        Iterator iter = allCountries.iterator();
        while (iter.hasNext()) {
            Area item = (Area) iter.next();
            // Names and the filter are both lowercased in English. An empty
            // filter matches every country.
            if (item.getName().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) { 
            	filteredCountries.add(item);
            }
        }
        // Needed because the adapter reads filteredCountries directly; without it the list would
        // show stale rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int compare(Object o1, Object o2) {
    	return compareCountries((Area)o1, (Area)o2);
    }

    public int compareCountries(Area left, Area right) {
        return left.getName().compareTo(right.getName());
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_country_picker, null);
        loadCountries();

        Bundle b = getArguments();
        // Title and window size are applied only when arguments are present, as they are after
        // newInstance.
        if(b != null) {
            String title = b.getString("dialogTitle");
            getDialog().setTitle(title);
            
            int width = getResources().getDimensionPixelSize(R.dimen.popupMinWidth);
            int height = getResources().getDimensionPixelSize(R.dimen.popupMinHeight);
            getDialog().getWindow().setLayout(width, height);
        }
 
        searchBox = (EditText)view.findViewById(R.id.searchBox);
        countryList = (ListView)view.findViewById(R.id.countryList);
        // Must follow loadCountries, which creates filteredCountries.
        adapter = new CountryAdapter(getActivity(), filteredCountries);
        
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // With no listener set, a tap neither reports nor dismisses.
                if (listener != null)
                {
                    // position indexes the filtered list, which is what the adapter displays.
                    Area country = (Area)filteredCountries.get(position);
                    // setText fires the text watcher, so the list is refiltered to the chosen name
                    // before the dialog closes.
                    searchBox.setText(country.getName());
                    listener.onCountrySelected(country.getName(), country.getCode());
                    CountryPickerDialog.this.dismiss();
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                filterCountries(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        (view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPickerDialog.this.dismiss();
            }
        });

        return view;
    }

}
