/*
 * Maps string names to Android display values: getColor to a resolved color int, getIcon to a
 * drawable resource id, and getGravity to a Gravity flag. Each method is a static exact-match
 * switch, so names are case-sensitive and an unknown name falls to a default instead of failing. A
 * null name throws NullPointerException, because switching on a String calls its hashCode.
 */
package com.jalriro.page.simpletable;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.jalriro.R;

public class SimpleTableUtil {

    /**
     * ContextCompat.getColor resolves the resource against the given context and returns an ARGB
     * int rather than a resource id, so the result can go straight to setters that take a color.
     */
    public static @ColorInt int getColor(String colorName, Context context){
        switch(colorName){
            case "black":
                return ContextCompat.getColor(context, R.color.enBlack);
            case "white":
                return ContextCompat.getColor(context, R.color.enWhite);
            case "red":
                return ContextCompat.getColor(context, R.color.enRed);
            case "orange":
                return ContextCompat.getColor(context, R.color.enOrange);
            case "light_orange":
                return ContextCompat.getColor(context, R.color.enLightOrange);
            // "clear" and "transparent" both resolve to the same transparent resource;
            // "transparent" is also the fallback Segment passes for its color.
            case "clear":
                return ContextCompat.getColor(context, R.color.transparent);
            case "gray0":
                return ContextCompat.getColor(context, R.color.enGray0);
            case "gray1":
                return ContextCompat.getColor(context, R.color.enGray1);
            case "gray2":
                return ContextCompat.getColor(context, R.color.enGray2);
            case "gray3":
                return ContextCompat.getColor(context, R.color.enGray3);
            case "gray4":
                return ContextCompat.getColor(context, R.color.enGray4);
            case "gray5":
                return ContextCompat.getColor(context, R.color.enGray5);
            case "sync_red":
                return ContextCompat.getColor(context, R.color.enSyncRed);
            case "sync_yellow":
                return ContextCompat.getColor(context, R.color.enSyncYellow);
            case "sync_green":
                return ContextCompat.getColor(context, R.color.enSyncGreen);
            case "transp_white":
                return ContextCompat.getColor(context, R.color.enTransparentWhite);
            case "transparent":
                return ContextCompat.getColor(context, R.color.transparent);
            case "transp_black":
                return ContextCompat.getColor(context, R.color.enTransparentBlack);
            // The docs_ names borrow the button colors, except docs_purple, which uses enPurple.
            case "docs_blue":
                return ContextCompat.getColor(context, R.color.buttonBlue);
            case "docs_red":
                return ContextCompat.getColor(context, R.color.buttonRed);
            case "docs_green":
                return ContextCompat.getColor(context, R.color.buttonGreen);
            case "docs_purple":
                return ContextCompat.getColor(context, R.color.enPurple);
            // Unknown names, including a different case such as "Red", come back white, not
            // transparent.
            default:
                return ContextCompat.getColor(context, R.color.enWhite);

        }
    }

    /**
     * Returns a drawable resource id for an icon name. Most names are hyphenated but some use
     * underscores, and a name must match exactly, so "contact_us" finds nothing.
     */
    public static @DrawableRes int getIcon(String icon_name){
        switch (icon_name) {
            case "account-info":
                return R.drawable.settings_account_settings;
            case "network-check-connection":
                return R.drawable.settings_network_check;
            case "caret":
                return R.drawable.forward_caret;
            case "direct-upload-recovery":
                return R.drawable.settings_direct_upload_recovery;
            case "licenses":
                return R.drawable.settings_licenses;
            case "contact-us":
                return R.drawable.settings_contact_us;
            case "network-selection":
                return R.drawable.settings_network_selection;
            case "help":
                return R.drawable.settings_support;
            case "disk-utility":
                return R.drawable.settings_disk_utility;
            case "version-info":
                return R.drawable.settings_version_info;
            case "app-preferences":
                return R.drawable.settings_app_preferences;
            case "recovery":
                return R.drawable.settings_recovery;
            case "training":
                return R.drawable.settings_training_videos;
            case "terms":
                return R.drawable.settings_terms;
            // This "clear" is an x-in-circle icon, unrelated to getColor's transparent "clear".
            case "clear":
                return R.drawable.x_circle_small;
            case "add_plus":
                return R.drawable.add_plus;
            case "toggle_checkmark":
                return R.drawable.toggle_button_checkmark;
            case "toggle_circle":
                return R.drawable.toggle_button_empty;
            case "share-link":
                return R.drawable.simpletable_share_link;
            case "share-add":
                return R.drawable.simpletable_share_add;
            case "share-edit-org":
                return R.drawable.simpletable_share_edit_org;
            case "share-edit-user":
                return R.drawable.simpletable_share_edit_user;
            case "share-delete-org":
                return R.drawable.simpletable_share_delete_org;
            case "share-delete-user":
                return R.drawable.simpletable_share_delete_user;
            // The three sync_ names pick the black variants of the wifi-and-data, offline and
            // wifi-only icons.
            case "sync_wifi_and_data":
                return R.drawable.sync_wifi_data_black;
            case "sync_wifi_offline":
                return R.drawable.sync_offline_black;
            case "sync_wifi_only":
                return R.drawable.sync_wifi_black;
            case "docs_document":
                return R.drawable.docs_document;
            case "docs_spreadsheet":
                return R.drawable.docs_spreadsheet;
            case "docs_zip":
                return R.drawable.docs_zip;
            case "docs_jalriro":
                return R.drawable.docs_jalriro;
            case "docs_video":
                return R.drawable.docs_video;
            // "docs_moisture" deliberately shares the docs_jalriro drawable.
            case "docs_moisture":
                return R.drawable.docs_jalriro;
            case "docs_image":
                return R.drawable.docs_image;
            default:
                // 0 is never a valid resource id, so callers can test for it to tell an unknown
                // name from a real icon.
                return 0;
        }
    }

    /**
     * START and END follow the layout direction, so in a right-to-left locale "right" yields END
     * and lands on the left edge.
     */
    public static int getGravity(String textAlign){
        switch(textAlign){
            case "left":
                return Gravity.START;
            case "center":
                return Gravity.CENTER;
            case "right":
                return Gravity.END;
            // Gravity has no justify flag, so "justify" resolves to START, the same as any unknown
            // value.
            case "justify":
                return Gravity.START;
            default:
                return Gravity.START;
        }
    }
}
