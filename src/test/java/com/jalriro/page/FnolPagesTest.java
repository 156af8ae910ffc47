package com.jalriro.page;

import static com.jalriro.page.TablesE3Kit.all;
import static com.jalriro.page.TablesE3Kit.event;
import static com.jalriro.page.TablesE3Kit.open;
import static com.jalriro.page.TablesE3Kit.tap;
import static com.jalriro.page.TablesE3Kit.text;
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

    @Before public void start() { app = App.start(); }
    @After public void stop() { app.close(); }

    @Test
    public void itemListSendsTheTappedRowAndTheButton() {
        app.js(open("FnolItemList", "p.setItems([{label: 'Front', pictures: '3'}, {label: 'Rear', pictures: '0'}]); p.setButtonVisible(true);"));
        text(app, "Front");
        text(app, "3");
        ListView list = app.view(R.id.page_fnol_item_list_listview);
        list.performItemClick(list.getChildAt(2), 2, 2);
        app.idle();
        assertEquals("[\"click\",{\"label\":\"Rear\",\"pictures\":\"0\"},null]", event("click"));
        tap(app, app.view(R.id.page_fnol_item_list_button));
        assertEquals("[\"button\",null,null]", event("button"));
    }

    /** A section without pictures shows its title as a button asking for photos (the title row once failed on a wrong view class). */
    @Test
    public void reviewSendsTitleAndPictureTaps() {
        app.js(open("FnolReview", "p.setItems([{title: 'Damage', title_tag: {section: 'damage'}, pictures: []},"
                + " {title: 'Car', title_tag: {section: 'car'}, pictures: [{picture: {id: 'p1'}, n: 1}, {picture: {id: 'p2'}, n: 2}]}]);"));
        text(app, "Car");
        tap(app, TablesE3Kit.clickable(text(app, "Damage")));
        assertEquals("[\"title-click\",{\"section\":\"damage\"},null]", event("title-click"));
        View root = app.view(R.id.page_fnol_review_listview);
        assertEquals(2, all(root, EnThumbnail.class).size());
        tap(app, all(root, EnThumbnail.class).get(1));
        assertTrue(event("picture-click"), event("picture-click").contains("\"n\":2"));
        tap(app, app.view(R.id.page_fnol_review_button));
        assertEquals("[\"button\",null,null]", event("button"));
    }

    @Test
    public void submitSendsBothPasswords() {
        app.js(open("FnolSubmit", ""));
        EditText password = app.view(R.id.page_fnol_submit_password), confirm = app.view(R.id.page_fnol_submit_password_confirm);
        password.setText("s3cret");
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(confirm.isFocused());
        confirm.setText("s3cret!");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals("[\"button\",\"s3cret\",\"s3cret!\"]", event("button"));
    }
}
