/*
 * Lists the current user's delivery addresses and opens AddAddressFragment to edit one. Before the
 * form opens, the target is stored in AppController as the selected DeliveryInfo: the tapped row's
 * object, or a blank DeliveryInfo from the add button. The form replaces this fragment in
 * fragment_container and goes on the back stack. Returning therefore re-runs onCreateView, which
 * rebuilds the list from the user's current addresses.
 */
package com.taldavia.beston.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavia.beston.R;
import com.taldavia.beston.model.DeliveryInfo;
import com.taldavia.beston.util.AppController;
import com.taldavia.beston.util.FontManager;
import com.taldavia.beston.view.adapter.ListViewAdapter;
import com.taldavia.beston.view.item.DeliveryInfoItem;
import com.taldavia.beston.view.item.Item;

import java.util.ArrayList;

/**
 * The user's delivery addresses. Tapping one edits it, the add button makes a new one; the list
 * is rebuilt from the user each time the view is made, so it shows what a save reloaded.
 */
public class AddressFragment extends Fragment {

    /**
     * Set in onCreate from the host activity; onCreateView and openAddAddress both use context and
     * fm, so they rely on onCreate having run first.
     */
    private Context context;
    private FragmentManager fm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        fm = getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_address, container, false);

        Typeface imFont = FontManager.getTypeface(context, "fonts/icomoon.ttf");
        FontManager.markAsIconContainer(v.findViewById(R.id.back_btn), imFont);

        ArrayList<Item> addressItems = new ArrayList<>();
        // getDelivery_infos never returns null, so a user without addresses gives an empty list.
        for (DeliveryInfo deliveryInfo : AppController.getInstance().getCurrentUser().getDelivery_infos()) {
            addressItems.add(new DeliveryInfoItem(deliveryInfo));
        }
        ListViewAdapter adapter = new ListViewAdapter(context, addressItems, R.layout.item_delivery_info);
        final ListView addressList = (ListView) v.findViewById(R.id.address_list);
        addressList.setAdapter(adapter);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DeliveryInfoItem item = (DeliveryInfoItem) addressList.getItemAtPosition(i);
                // The selection must be stored before the form is opened, since it is the only
                // thing handed across.
                AppController.getInstance().setSelectedDeliveryInfo(item.deliveryInfo);
                openAddAddress();
            }
        });

        TextView addBtn = (TextView) v.findViewById(R.id.add_address_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh DeliveryInfo has no id and no picked regions; its region getters return
                // empty Regions.
                AppController.getInstance().setSelectedDeliveryInfo(new DeliveryInfo());
                openAddAddress();
            }
        });

        return v;
    }

    private void openAddAddress() {
        AddAddressFragment addAddressFragment = new AddAddressFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        // The four animations are enter and exit for this change, then pop enter and pop exit for
        // when back undoes it.
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, addAddressFragment);
        // The back-stack entry lets back return to this list and recreate its view.
        transaction.addToBackStack("AddAddressFragment");
        transaction.commit();
    }
}
