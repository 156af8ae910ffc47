package com.jalriro.model.picture;

import com.jalriro.R;

/**
 * Placeholder pictures named by a row's JSON "placeholder" value; the names are the ones the JS
 * gives the other thumbnail lists (see GridAdapter.SubordinatePlaceholder).
 */
public enum Placeholder {
    placeholder_home_black(R.drawable.placeholder_home_small_black),
    placeholder_room_black(R.drawable.placeholder_room_small_black),
    placeholder_asset_black(R.drawable.placeholder_asset_small_black),
    placeholder_car_exterior_black(R.drawable.placeholder_auto_exterior_black),
    placeholder_car_interior_black(R.drawable.placeholder_auto_interior_black),
    placeholder_damage_black(R.drawable.placeholder_damage_black),
    placeholder_feature_black(R.drawable.placeholder_feature_black);

    private final int drawable;

    Placeholder(int drawable) {
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }
}
