/*
 * Builds each section of a `SectionAdapter` from one JSON object. The header label is read from a
 * nested object under `headerKey`, and the section's items from the array under `itemKey`. The
 * parent constructor receives nulls for its own keys, and the sections are built here instead.
 */
package com.jalriro.adapter;

import com.jalriro.adapter.internal.EnBaseAdapter;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.page.internal.BasePage;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaginatedInboxSectionAdapter<T extends EnBaseAdapter<JSONArray>> extends SectionAdapter<T>
{
    private final String headerKey;
    private final String headerLabelKey;
    private final String itemKey;


    public PaginatedInboxSectionAdapter(String headerKey, String headerLabelKey, String itemKey, BasePage page, SectionAdapter.AdapterFactory<T> factory)
    {
        super(null, null, null, page, factory);
        this.headerKey      = headerKey;
        this.headerLabelKey = headerLabelKey;
        this.itemKey        = itemKey;
    }

    @Override
    SectionAdapter.Section createSection(JSONObject dataPart)
    {
        // A missing header object is replaced by an empty one, so the label lookup still runs on
        // an object.
        JSONObject sectionDef = dataPart.optJSONObject(this.headerKey);
        if (sectionDef == null)
            sectionDef = new JSONObject();
        String    headerLabel = JsEnv.nonNullString(sectionDef, this.headerLabelKey);
        JSONArray payload     = dataPart.optJSONArray(this.itemKey);
        // The payload is null when `itemKey` is missing or not an array, and it is passed on
        // unchanged.
        return new SectionAdapter.Section<>(this.factory, headerLabel, null, payload);
    }
}
