/*
 * Defines what a table fragment exposes to its page: the main list holder fed JSON sections
 * through SimpleTableAdapter, and the tray holder fed pills through SimpleTableTrayAdapter. It
 * also exposes three frame-layout holders for the tray message, focus blur and message, and an
 * item touch listener. setParent hands it the page.
 */
package com.jalriro.page.simpletable;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriro.page.AbstractSimpleTablePage;
import com.jalriro.page.simpletable.cell.PillInfo;
import com.jalriro.util.viewholder.RecyclerViewHolder;
import com.jalriro.util.viewholder.ViewHolder;

import java.util.List;

import org.json.JSONArray;

public interface SimpleTableFragment{
    void setParent(AbstractSimpleTablePage parent);
    ViewHolder<FrameLayout> getTrayMessage();
    ViewHolder<FrameLayout> getFocusBlur();
    ViewHolder<FrameLayout> getMessage();
    RecyclerView.SimpleOnItemTouchListener getDisableScrolling();
    RecyclerViewHolder<JSONArray, RecyclerView.ViewHolder, SimpleTableAdapter> getRecyclerViewHolder();
    RecyclerViewHolder<List<PillInfo>, RecyclerView.ViewHolder, SimpleTableTrayAdapter> getTrayViewHolder();

}
