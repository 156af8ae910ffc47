/*
 * A PagerListPage whose list shows items in a grid through a GridAdapter; list handling comes from
 * PagerListPage.Fragment.
 */
package com.jalriro.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.adapter.GridAdapter;
import com.jalriro.page.internal.ClickTag;
import com.jalriro.page.internal.PagerListPage;

import org.json.JSONArray;

public class RoomPage extends PagerListPage<GridAdapter> {

    public RoomPage() { super(new RoomFragment()); }

    public static class RoomFragment extends PagerListPage.Fragment<GridAdapter, JSONArray> {

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The adapter's spacing comes from the skipMedium dimension, read through the
            // container's context, and item clicks are routed to the page through
            // ClickTag.ClickTagWrapper.
            return super.onCreateView(inflater, container,
                    new GridAdapter(
                            container.getContext().getResources().getDimensionPixelSize(R.dimen.skipMedium),
                            new ClickTag.ClickTagWrapper(page), 2));
        }

    }

}
