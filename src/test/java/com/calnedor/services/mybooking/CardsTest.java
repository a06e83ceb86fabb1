/*
 * Covers the card package in two modes. With flag true, it lists, adds, searches and deletes the
 * user's cards. With flag false, a shop model and Applications.pickCardMode, it lists only that
 * shop's cards and hands the tapped one back as its result. Cards are seeded by posting
 * booking_add_card, screens are started with start, and each check reads either the widgets or the
 * cards table.
 */
package com.calnedor.services.mybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.activity.myData.MyAddCardActivity;
import com.calnedor.services.activity.myData.MyCardPackageActivity;
import com.calnedor.services.activity.myData.MyCardSearchResultActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.services.model.EuropMainListModel;
import com.calnedor.stub.server.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My store cards (add, search, delete) and picking one for a shop booking. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends MyAreaTest {

    @After
    public void screens() {
        zero(MyCardPackageActivity.class);
    }

    @Test
    public void aCardIsAddedFoundAndDeleted() throws Exception {
        String me = signIn("13800000431");
        // One card is stored for this user first, so the list later holds it next to the card
        // added on screen.
        post("booking_add_card", "uid", me, "card", "VIP-001", "shop", "老佛爷百货");
        MyCardPackageActivity cards = start(MyCardPackageActivity.class, intent(MyCardPackageActivity.class).putExtra("flag", true));
        cards.findViewById(R.id.may_card_add_card).performClick();
        Intent add = shadowOf(cards).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("flag", false));

        MyAddCardActivity adding = start(MyAddCardActivity.class, add);
        ((EditText) adding.findViewById(R.id.my_add_card_shop_inp)).setText("春天百货");
        adding.findViewById(R.id.my_add_card_btn).performClick();
        // With a shop but no card number, the add screen only toasts the card hint and does not
        // save.
        assertEquals(adding.getString(R.string.my_add_card_card_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) adding.findViewById(R.id.my_add_card_card_inp)).setText("VIP-002");
        adding.findViewById(R.id.my_add_card_btn).performClick();
        runTasks();
        // After a valid save the add screen finishes itself.
        assertTrue(adding.isFinishing());

        // Back on the card package, which reloads: A-Z by shop, 春天 (C) before 老佛爷 (L).
        cards = start(MyCardPackageActivity.class, intent(MyCardPackageActivity.class).putExtra("flag", true));
        ListView list = (ListView) cards.findViewById(R.id.may_card_list);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) cards.findViewById(R.id.may_card_search_txt)).setText("vip-001");
        cards.findViewById(R.id.may_card_search_btn).performClick();
        MyCardSearchResultActivity found = start(MyCardSearchResultActivity.class, shadowOf(cards).getNextStartedActivity());
        assertEquals("老佛爷百货", ((TextView) found.findViewById(R.id.card_search_shop_name)).getText().toString());
        // Name and hours on the result screen are those of the shop the found card belongs to.
        assertEquals("09:30 - 20:30", ((TextView) found.findViewById(R.id.card_search_time)).getText().toString());

        // Row 0 is the 春天百货 card, first in the A-Z order, so deleting it leaves VIP-001 as the
        // only row and the only table entry.
        swipeMenuClick(list, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runTasks();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("VIP-001", Backend.table("cards").all().get(0).get("card"));
    }

    @Test
    public void aShopBookingPicksOneOfThatShopsCards() throws Exception {
        String me = signIn("13800000432");
        post("booking_add_card", "uid", me, "card", "VIP-101", "shop", "老佛爷百货");
        post("booking_add_card", "uid", me, "card", "VIP-102", "shop", "春天百货");
        EuropMainListModel shop = new EuropMainListModel();
        shop.setId(1002);
        shop.setName("春天百货");
        // As YuyueShopActivity opens it for the shop the list screen handed on.
        Applications.bookingItemId = 1002;
        Applications.pickCardMode = true;
        MyCardPackageActivity cards = start(MyCardPackageActivity.class,
                intent(MyCardPackageActivity.class).putExtra("flag", false).putExtra("model", shop));
        ListView list = (ListView) cards.findViewById(R.id.may_card_list);
        // Only VIP-102 belongs to shop 1002, so the VIP-101 card is filtered out.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Result code 1 and the number extra carry the chosen card back to the caller.
        assertEquals(1, shadowOf(cards).getResultCode());
        assertEquals("VIP-102", shadowOf(cards).getResultIntent().getStringExtra("number"));
    }
}
