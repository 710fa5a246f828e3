/*
 * Shows a country picker built from two parallel string-array resources, names and codes, and on a
 * tap stores the chosen country in AppController and pops back to the previous screen. Entries
 * whose code has no "+" become section headers and also feed the adapter's letter index, while
 * every other entry becomes a selectable CountryItem row.
 */
package com.taldavia.beston.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.Country;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.CountryItem;
import com.taldavia.beston.view.item.HeaderItem;
import com.taldavia.beston.view.item.Item;

import java.util.ArrayList;

public class CountryFragment extends Fragment {

    private Context context;
    private ListView countryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_country, container, false);

        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);

        // The two arrays are paired by index; the loop runs over name.length, so code must have at
        // least as many entries.
        String[] name = getResources().getStringArray(R.array.country_name);
        String[] code = getResources().getStringArray(R.array.country_code);

        ArrayList<Item> countryItemList = new ArrayList<>();
        ArrayList<String> letterList = new ArrayList<>();
        for (int i = 0; i < name.length; i++) {
            // A code without "+", such as a single letter "A", adds "A" both as a header row and
            // to the letter list; a code such as "+1" creates a Country with that name and code.
            if (!code[i].contains("+")) {
                letterList.add(code[i]);
                countryItemList.add(new HeaderItem(code[i]));
            } else {
                Country country = new Country();
                country.setName(name[i]);
                country.setCode(code[i]);
                countryItemList.add(new CountryItem(country));
            }
        }

        // The adapter gets the mixed header and country list, the letter list, and two layouts,
        // one for country rows and one for header rows.
        ListViewAdapter adapter = new ListViewAdapter(context, countryItemList, letterList,
                R.layout.item_country, R.layout.item_header);

        countryList = (ListView) v.findViewById(R.id.country_list);
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps on header rows do nothing; only a CountryItem stores its country and pops
                // this fragment.
                Item item = (Item) countryList.getItemAtPosition(i);
                if (item instanceof CountryItem) {
                    AppController.getInstance().setSelectedCountry(((CountryItem) item).country);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        return v;
    }
}
