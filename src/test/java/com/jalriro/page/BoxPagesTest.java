/*
 * Opens the box list, box assign, box name picker and vault list pages from JS. Each test fills a
 * page with data, taps its rows and buttons, and checks the shown text and the events logged to
 * the console. Most checks on the name picker read only the rows that are laid out, so the h800dp
 * qualifier gives a screen tall enough to show the rows being compared.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.assertLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriro.App;
import com.jalriro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** D17–D20: the box and vault pages, opened from JS in the started app; BoxNamePicker's numbered suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BoxPagesTest {
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    /** The names the box name picker shows, top to bottom. */
    private List<String> suggestions() {
        // Only counts laid-out child rows, not the whole adapter, so the result depends on the
        // screen height.
        ListView list = app.view(R.id.page_box_name_picker_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.page_box_name_picker_item_name)).getText().toString());
        return names;
    }

    @Test public void boxListShowsBoxesWithTheirAssetsAndSendsItsEvents() {
        // Box 2 has no assets and no action: it shows "No assets" and no button.
        s.open("BoxList", "p.setBoxes([{name: 'Box 1', action: 'Pick', assets: [{name: 'Lamp', location: 'Kitchen', disposition: 'Keep'}]},"
            + " {name: 'Box 2', assets: []}]);");
        // Box 2 has no assets, so it shows "No assets" in place of an asset row.
        s.assertShown("Box 1", "Lamp", "Kitchen", "Keep", "Box 2", "No assets");
        s.tap("Lamp", 2);
        s.tap("Pick", 0);
        s.tap(R.id.page_box_list_button_jump);
        s.tap(R.id.page_box_list_button_filter);
        s.tap(R.id.page_box_list_create_box);
        // Only the second call's index is beyond the two boxes.
        app.js("p.scrollToBox(1); p.scrollToBox(5);");
        // Several expected strings stop partway through the JSON object, so they fix only the
        // event name and its first fields.
        assertLogged("[\"asset-select\",{\"name\":\"Lamp\"", "[\"box-select\",{\"name\":\"Box 1\"", "[\"jump-to-box\"]", "[\"filter-by-room\"]", "[\"new-box\"]");
    }

    @Test public void boxAssignTogglesSelectionsWithOverlaysAndSendsThem() {
        // setBoxes takes the current box, all boxes and a selection map. Here Lamp (a1) starts out
        // selected in Box 1.
        s.open("BoxAssign", "p.setLabels({positive: 'Assign', negative: 'Back'});"
            + " p.setBoxes({name: 'Box 1', id: 'b1'}, [{name: 'Box 1', id: 'b1', action: 'Here', assets: [{id: 'a1', name: 'Lamp'}]},"
            + " {name: 'Box 2', id: 'b2', action: 'There', assets: [{id: 'a2', name: 'Chair'}]}, {name: 'Box 3', id: 'b3', assets: []}], {a1: true});");
        s.assertShown("Tap an item to move it or remove it from Box 1", "In box Box 1", "Chair", "No assets", "Assign", "Back");
        // Chair is in Box 2, so selecting it shows a move into the current box. The first
        // "set-headers" event then holds both a1 and a2.
        s.tap("Chair", 3);
        s.assertShown("Move to box Box 1");
        // Lamp was already selected, so this tap turns it off. The next event holds only a2, and
        // the overlay reads "Remove".
        s.tap("Lamp", 3);
        s.assertShown("Remove from box Box 1");
        app.js("p.setHeaderButtons(['Take', 'Give']);");
        s.tap("Give", 0);
        s.tap(R.id.page_box_assign_button_filter);
        s.tap(R.id.page_box_assign_button_positive);
        s.tap(R.id.page_box_assign_button_negative);
        // Without a negative label the button is hidden.
        app.js("p.setLabels({positive: 'Assign'});");
        // GONE, not INVISIBLE, so the hidden button takes no space.
        assertEquals(View.GONE, app.view(R.id.page_box_assign_button_negative).getVisibility());
        assertLogged("[\"set-headers\",{\"a1\":true,\"a2\":true}]", "[\"set-headers\",{\"a2\":true}]",
            "[\"box-select\",{\"name\":\"Box 2\",\"id\":\"b2\"", "[\"filter-by-room\",{\"a2\":true}]", "[\"positive\",{\"a2\":true}]", "[\"negative\"]");
    }

    @Test public void boxNamePickerSuggestsNumberedNamesAndSendsTheChoice() {
        // setBoxInfo takes the name, the numbering ranges, the exclude flag and a map of box
        // sizes. Box 2's size "Large" is shown on its row. Cancel is at index 1 of the buttons, so
        // tapping it logs ["button",1].
        s.open("BoxNamePicker", "p.setBoxInfo('Box 3', [], false, {'Box 2': 'Large'}); p.setButtons(['Skip', 'Cancel']);");
        assertEquals("Box 3", ((EditText) app.view(R.id.page_box_name_picker_input)).getText().toString());
        assertEquals(List.of("Box 1", "Box 2", "Box 3", "Box 4"), suggestions().subList(0, 4));
        s.assertShown("Large");
        // Choosing a row sends ["select","Box 2"].
        s.tapRow(app.view(R.id.page_box_name_picker_list), "Box 2", false);
        EditText input = app.view(R.id.page_box_name_picker_input);
        // Typing a name that ends in a number bases the suggestions on its prefix: "Crate 7" gives
        // "Crate 1", "Crate 2" and so on.
        input.setText("Crate 7");
        app.idle();
        assertEquals(List.of("Crate 1", "Crate 2"), suggestions().subList(0, 2));
        // Both the keyboard's Done action and the done button send the typed name, so
        // ["select","Crate 7"] appears exactly twice.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        s.tap(R.id.page_box_name_picker_done);
        s.tap("Cancel", 0);
        assertLogged("[\"select\",\"Box 2\"]", "[\"button\",1]");
        assertEquals(2, App.console().stream().filter("[\"select\",\"Crate 7\"]"::equals).count());
    }

    @Test public void boxNamePickerNumbersFollowTheConfiguredRange() {
        // With format_string '%s%03d%s', the prefix 'B-', the number 5 and an empty suffix, the
        // result is "B-005".
        String range = "{prefix: 'B-', suffix: '', min: 1, max: 20, last_num: 5, format_string: '%s%03d%s', indices: [1, 2, 5]}";
        // Not excluding: numbers from min, the last used one highlighted and scrolled to.
        s.open("BoxNamePicker", "p.setBoxInfo('B-', [" + range + "], false, null);");
        List<String> names = suggestions();
        // last_num 5 marks B-005 as the last name used; its neighbours B-004 and B-006 must sit on
        // either side.
        int last = names.indexOf("B-005");
        assertEquals(List.of("B-004", "B-005", "B-006"), names.subList(last - 1, last + 2));
        ListView list = app.view(R.id.page_box_name_picker_list);
        // The row for the last number used has the enGreen background.
        assertEquals(app.activity.getResources().getColor(R.color.enGreen), ((ColorDrawable) list.getChildAt(last).getBackground()).getColor());
        // Excluding: the used indices are skipped.
        s.open("BoxNamePicker", "p.setBoxInfo('B-', [" + range + "], true, null);");
        // With exclude true, the used indices 1, 2 and 5 are skipped, so the list starts at B-003
        // and jumps from B-004 to B-006.
        assertEquals(List.of("B-003", "B-004", "B-006", "B-007", "B-008"), suggestions().subList(0, 5));
        // A typed number past max widens the range; another prefix falls back to plain numbering.
        ((EditText) app.view(R.id.page_box_name_picker_input)).setText("B-25");
        app.idle();
        // The expected count, written as 25 - 1 + 50, is 74 rows, more than a max of 20 would
        // give.
        assertEquals(25 - 1 + 50, ((ListView) app.view(R.id.page_box_name_picker_list)).getCount());
        ((EditText) app.view(R.id.page_box_name_picker_input)).setText("Bin");
        app.idle();
        // "Bin" has no number, so the numbers are added directly: Bin1, Bin2.
        assertEquals(List.of("Bin1", "Bin2"), suggestions().subList(0, 2));
    }

    @Test public void vaultListShowsVaultsWithTheirBoxesAndSendsItsEvents() {
        // The second vault has no boxes and no action.
        s.open("VaultList", "p.setVaults([{name: 'Vault A', action: 'Open', boxes: [{name: 'Box 7'}, {name: 'Box 8'}]}, {name: 'Vault B', boxes: []}]);");
        // Vault B has no boxes, so it shows "No boxes".
        s.assertShown("Vault A", "Box 7", "Box 8", "Vault B", "No boxes");
        s.tap("Box 8", 1);
        s.tap("Open", 0);
        s.tap(R.id.page_vault_list_button_jump);
        s.tap(R.id.page_vault_list_button_find_box);
        s.tap(R.id.page_vault_list_create_vault);
        // Only the first index is within the two vaults.
        app.js("p.scrollToVault(1); p.scrollToVault(2);");
        assertLogged("[\"box-select\",{\"name\":\"Box 8\"}]", "[\"vault-select\",{\"name\":\"Vault A\"", "[\"jump-to-vault\"]", "[\"find-box\"]", "[\"new-vault\"]");
    }
}
