/*
 * Exercises the three FNOL pages: the item list, the picture review and the submit form. Each test
 * opens a page by name with JS that feeds it data, then drives the list rows, thumbnails or
 * password fields. It checks the event array sent back, which holds the event name, a payload and
 * a third slot. A fresh App and PageScreen come with each test, and the App is closed after it.
 */
package com.jalriro.page;

import static com.jalriro.page.PageScreen.all;
import static com.jalriro.page.PageScreen.clickable;
import static com.jalriro.page.PageScreen.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalriro.App;
import com.jalriro.R;
import com.jalriro.ui.EnThumbnail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D59–D61: the three FNOL pages opened by the app's JS. */
@RunWith(RobolectricTestRunner.class)
public class FnolPagesTest {
    private App app;
    private PageScreen s;

    @Before public void start() { app = App.start(); s = new PageScreen(app); }
    @After public void stop() { app.close(); }

    @Test
    public void itemListSendsTheTappedRowAndTheButton() {
        s.open("FnolItemList", "p.setItems([{label: 'Front', pictures: '3'}, {label: 'Rear', pictures: '0'}]); p.setButtonVisible(true);");
        s.text("Front");
        s.text("3");
        ListView list = app.view(R.id.page_fnol_item_list_listview);
        // Position 2, not 1, yields the second item 'Rear', so one list row comes before the
        // items.
        list.performItemClick(list.getChildAt(2), 2, 2);
        app.idle();
        assertEquals("[\"click\",{\"label\":\"Rear\",\"pictures\":\"0\"},null]", event("click"));
        s.tap(R.id.page_fnol_item_list_button);
        assertEquals("[\"button\",null,null]", event("button"));
    }

    /** A section without pictures shows its title as a button asking for photos (the title row once failed on a wrong view class). */
    @Test
    public void reviewSendsTitleAndPictureTaps() {
        // A title click sends the section's title_tag as payload, not its title text.
        s.open("FnolReview", "p.setItems([{title: 'Damage', title_tag: {section: 'damage'}, pictures: []},"
                + " {title: 'Car', title_tag: {section: 'car'}, pictures: [{picture: {id: 'p1'}, n: 1}, {picture: {id: 'p2'}, n: 2}]}]);");
        s.text("Car");
        s.tap(clickable(s.text("Damage")));
        assertEquals("[\"title-click\",{\"section\":\"damage\"},null]", event("title-click"));
        View root = app.view(R.id.page_fnol_review_listview);
        // Only the 'Car' section makes thumbnails, one per picture, so two are found. The empty
        // 'Damage' section makes none.
        assertEquals(2, all(root, EnThumbnail.class).size());
        s.tap(all(root, EnThumbnail.class).get(1));
        // Tapping the second thumbnail sends its picture entry, recognised by n: 2.
        assertTrue(event("picture-click"), event("picture-click").contains("\"n\":2"));
        s.tap(R.id.page_fnol_review_button);
        assertEquals("[\"button\",null,null]", event("button"));
    }

    @Test
    public void submitSendsBothPasswords() {
        s.open("FnolSubmit", "");
        EditText password = app.view(R.id.page_fnol_submit_password), confirm = app.view(R.id.page_fnol_submit_password_confirm);
        password.setText("s3cret");
        // The Next key must move focus to the confirm field.
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(confirm.isFocused());
        confirm.setText("s3cret!");
        // Done sends both texts as typed; the differing values are not refused.
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals("[\"button\",\"s3cret\",\"s3cret!\"]", event("button"));
    }
}
