/*
 * Shows a role choice screen with four options. Each option's click triggers its own event on the
 * page: "pick-homeowner", "pick-inventory-pro", "pick-inspections" or "pick-claims". The fragment
 * keeps no state beyond its back-reference to the page.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;

public class RolePickerPage extends BasePage {

    /**
     * Created with the page, whose constructor sets the fragment's page reference before any view
     * is built.
     */
    RolePickerFragment fragment = new RolePickerFragment();

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public RolePickerPage() {
        fragment.page = this;
    }

    public static class RolePickerFragment extends BaseFragment {

        RolePickerPage page;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.page_role_picker, container, false);

            // Each option view gets its own listener so the event name alone identifies the chosen
            // role.
            v.findViewById(R.id.page_role_picker_homeowner)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            page.trigger("pick-homeowner");
                        }
                    });

            v.findViewById(R.id.page_role_picker_inventory_pro)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            page.trigger("pick-inventory-pro");
                        }
                    });

            v.findViewById(R.id.page_role_picker_inspections)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            page.trigger("pick-inspections");
                        }
                    });

            v.findViewById(R.id.page_role_picker_claims)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            page.trigger("pick-claims");
                        }
                    });

            return v;
        }
    }

}
