/*
 * Plain holder pairing a pill's text, a float rank and a list of integer indices with its related
 * EnEditText; its fields are package-private.
 */
package com.jalriro.page.simpletable.cell;

import com.jalriro.ui.EnEditText;

import java.util.List;

public class PillInfo {
    String text;
    float rank;
    List<Integer> indices;

    //related edittext object
    EnEditText edit;

    public PillInfo(String text, float rank, List<Integer> indices, EnEditText edit) {
        this.text = text;
        this.rank = rank;
        this.indices = indices;
        this.edit = edit;
    }
}
