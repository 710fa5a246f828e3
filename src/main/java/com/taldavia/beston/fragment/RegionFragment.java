/*
 * Lets the user pick a delivery region by drilling down a hierarchy, one level per request, and
 * turns the chain of picks into a DeliveryInfo. Each getRegions call fetches the children of a
 * parent code through APIService and fills the list with them. Tapping a row pushes that region
 * and its name onto selectedList and titleList, then fetches its children. When a fetch returns no
 * children after at least one pick, the picks become the state, city and suburb of a DeliveryInfo.
 * That DeliveryInfo is stored in AppController, and the fragment pops the back stack.
 */
package com.taldavia.beston.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavia.beston.R;
import com.taldavia.beston.model.DeliveryInfo;
import com.taldavia.beston.model.Region;
import com.taldavia.beston.service.APIService;
import com.taldavia.beston.service.RestClient;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.Item;
import com.taldavia.beston.view.item.RegionItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegionFragment extends Fragment {
    private Context context;
    private View v;
    /**
     * Shown before each request and dismissed on every branch of its callback; it cannot be
     * cancelled, so no second tap can start an overlapping request.
     */
    private Dialog progressDialog;
    private APIService apiService;
    private ListView regionList;
    private FragmentManager fm;
    /**
     * Query prefix to which the parent code is appended directly to form the request path.
     */
    private String base_url;
    private TextView title;
    /**
     * The regions picked so far, in order: index 0 is the top-level pick (the state), and each
     * later entry is a child of the one before.
     */
    private ArrayList<Region> selectedList;
    /**
     * Starts with the layout's original title and gains one name per pick, so it stays one entry
     * longer than selectedList.
     */
    private ArrayList<String> titleList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Both the close button and a completed pick leave the picker by popping this activity
        // back stack.
        fm = getActivity().getSupportFragmentManager();
        progressDialog = new Dialog(context, R.style.LoadingDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog);
        apiService = RestClient.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_region, container, false);

        // initialise icon font
        Typeface mFont = FontManager.getTypeface(context, "fonts/MaterialIcons.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.close_btn), mFont);
        title = (TextView) v.findViewById(R.id.title);
        TextView closeBtn = (TextView) v.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            fm.popBackStack();
            }
        });
        selectedList = new ArrayList<>();
        titleList = new ArrayList<>();
        // Seeds the title stack with the starting heading, so it can be restored when walking back
        // up.
        titleList.add(title.getText().toString());
        apiService = RestClient.get();
        base_url = "regions?parent_code=";
        // First fetch, for the top level of the hierarchy.
        getRegions("");

        return v;
    }

    private void close(){
        if(selectedList.size() != 0){
            String parent_code = selectedList.get(selectedList.size()-1).getParent_code();
            selectedList.remove(selectedList.size()-1);
            title.setText(titleList.get(titleList.size()-1));
            titleList.remove(titleList.size()-1);
            if(parent_code != null){
                getRegions(parent_code);
            } else {
                getRegions("");
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    // <editor-fold desc="Get Regions">
    private void getRegions(final String parent_code) {
        progressDialog.show();
        // Retrofit delivers enqueue callbacks on the Android main thread, so the callback can
        // update views and dialogs directly.
        apiService.getRegions(base_url+parent_code).enqueue(new Callback<List<Region>>() {
            @Override
            public void onResponse(Call<List<Region>> call, Response<List<Region>> response) {
                // The list or the DeliveryInfo is updated only when AppController.noFailure
                // accepts the response; otherwise the dialog is just dismissed.
                if (AppController.getInstance().noFailure(context, response)) {
                    List<Region> regions = response.body();
                    // An empty child list after at least one pick means a leaf was reached. An
                    // empty list with no picks goes to the else branch instead and shows an empty
                    // list.
                    if (regions.size() == 0 && selectedList.size() > 0) {
                        DeliveryInfo deliveryInfo = new DeliveryInfo();
                        Region state = selectedList.get(0);
                        // The suburb defaults to the state, so a single pick still has a zip for
                        // the postcode.
                        Region city, suburb = state;
                        // With three or more picks, entries 0, 1 and 2 are state, city and suburb,
                        // and deeper picks are ignored. With exactly two picks there is no city
                        // and entry 1 is the suburb. A single pick is the state alone.
                        if(selectedList.size() > 2) {
                            city = selectedList.get(1);
                            deliveryInfo.setCityObj(city);
                            suburb = selectedList.get(2);
                            deliveryInfo.setSuburbObj(suburb);
                        } else if (selectedList.size() > 1) {
                            suburb = selectedList.get(1);
                            deliveryInfo.setSuburbObj(suburb);
                        }
                        deliveryInfo.setStateObj(state);
                        // The postcode is taken from the suburb's zip, or the lone state's.
                        deliveryInfo.setPostcode(suburb.getZip());
                        AppController.getInstance().setSelectedDeliveryInfo(deliveryInfo);
                        progressDialog.dismiss();
                        // Finishes the picker once the DeliveryInfo is stored.
                        fm.popBackStack();
                    }
                    else {

                        // Each response replaces the whole list with the new level's regions, in
                        // the order the server returned them.
                        ArrayList<Item> regionsItemList = new ArrayList<>();
                        for (int i = 0; i < regions.size(); i++) {
                            regionsItemList.add(new RegionItem(regions.get(i)));
                        }


                        ListViewAdapter adapter = new ListViewAdapter(context, regionsItemList, R.layout.item_region);


                        // The list view is looked up again and the click listener is set again on
                        // every non-leaf response.
                        regionList = (ListView) v.findViewById(R.id.region_list);
                        regionList.setAdapter(adapter);
                        regionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                RegionItem item = (RegionItem) regionList.getItemAtPosition(i);
                                // The pick is pushed before fetching, so when the fetch comes back
                                // empty, the leaf check sees this region as the last pick.
                                selectedList.add(item.region);
                                titleList.add(item.name);
                                title.setText(item.name);
                                // The tapped region's code becomes the parent code for the next
                                // level.
                                getRegions(item.code);
                            }
                        });
                        progressDialog.dismiss();

                    }
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<List<Region>> call, Throwable t) {
                progressDialog.dismiss();
                // The toast shows the network error message. The list still shows the previous
                // level, while selectedList and the title already include the tapped region.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    // </editor-fold>

}
