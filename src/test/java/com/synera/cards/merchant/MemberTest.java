/*
 * Robolectric tests for member flows on CustomerActivity, which is reached from HomeActivity
 * through CustomerTest helpers by a text query, a scanned code or an NFC tag. Forms that the
 * customer screen opens are read from the latest dialog's decor view and submitted with
 * HomeTest.click. Results are then polled from the screen's card, name and credit texts. NFC reads
 * go through NFCScanActivity, whose result is passed back to the requesting screen with
 * receiveResult, because Robolectric does not route results between activities.
 */
package com.synera.cards.merchant;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.synera.cards.merchant.activity.AddPlasticActivity;
import com.synera.cards.merchant.activity.CustomerActivity;
import com.synera.cards.merchant.activity.HomeActivity;
import com.synera.cards.merchant.activity.NFCScanActivity;
import com.synera.cards.merchant.helper.CardHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding members (J19), registering, binding and unbinding plastic cards (J20), adding and using credits (J21). */
public class MemberTest extends AppTest {

    static String card(CustomerActivity customer) {
        // When the customer is not a member of the current card, this label shows the not_member
        // string.
        return ((TextView) customer.findViewById(R.id.tv_customer_card)).getText().toString();
    }

    // A tag whose id the app reads, last byte first, as the given hex
    static Tag tag(String hex) {
        // Each pair of hex digits makes one byte, filled from the end, and an odd last digit is
        // dropped. For example, "04C0FFEE" gives the bytes EE FF C0 04.
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[id.length - 1 - i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The mock tag has no technologies and no extras, so only its id matters.
        return Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
    }

    static CustomerActivity byTag(HomeActivity home, String hex) {
        // The NFC callback is called directly, and the short idle lets the lookup open the
        // customer screen.
        home.onTagDiscovered(tag(hex));
        idleFor(100);
        return CustomerTest.open(CustomerTest.started(home, CustomerActivity.class));
    }

    @Test
    public void foundCustomersBecomeMembersByAppAndByCardNumber() {
        HomeActivity home = CustomerTest.readyHome();
        ((EditText) home.findViewById(R.id.text_user)).setText("un:1003:dev-chai\n");
        CustomerActivity chai = CustomerTest.open(CustomerTest.started(home, CustomerActivity.class));
        assertEquals(chai.getString(R.string.not_member), card(chai));
        chai.findViewById(R.id.bt_add_member).performClick();
        await("the membership", () -> !card(chai).equals(chai.getString(R.string.not_member)));
        // Once the customer is a member, the add button is hidden.
        assertEquals(View.GONE, chai.findViewById(R.id.bt_add_member).getVisibility());

        ((EditText) home.findViewById(R.id.text_user)).setText("8000000003");
        // A card number goes through the search button instead.
        home.findViewById(R.id.search_mobile).performClick();
        CustomerActivity holder = CustomerTest.open(CustomerTest.started(home, CustomerActivity.class));
        assertEquals(holder.getString(R.string.not_member), card(holder));
        holder.findViewById(R.id.bt_add_member).performClick();
        await("the membership", () -> card(holder).contains("8000000003"));
    }

    @Test
    public void newMembersByNewNfcCardAndByPhone() {
        HomeActivity home = CustomerTest.readyHome();
        // An unknown tag opens a customer screen that offers a new member.
        CustomerActivity card = byTag(home, "04ABCDEF01");
        card.findViewById(R.id.bt_new_member).performClick();
        View nfcForm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) nfcForm.findViewById(R.id.et_member_phone)).setText("0891112233");
        ((EditText) nfcForm.findViewById(R.id.et_member_fname)).setText("Nim");
        ((EditText) nfcForm.findViewById(R.id.et_member_lname)).setText("Ma");
        EditText birthday = nfcForm.findViewById(R.id.et_member_birthday);
        // Eight typed digits are shown with slashes after the second and fourth, as the next
        // assert checks.
        birthday.setText("01021990");
        assertEquals("01/02/1990", birthday.getText().toString());
        ((EditText) nfcForm.findViewById(R.id.et_member_level)).setText("1");
        ((EditText) nfcForm.findViewById(R.id.et_member_gender)).setText("F");
        HomeTest.click(DialogAction.POSITIVE);
        await("the new card's holder", () -> CustomerTest.name(card).equals("Nim Ma"));
        // The remark names the level that was entered, and level "1" shows as Silver in this data.
        assertTrue(((TextView) card.findViewById(R.id.tv_customer_remark)).getText().toString().contains("Silver"));

        // a card with plastic cards but without NFC ones adds members by phone
        home.findViewById(R.id.tv_change_card).performClick();
        // List position 2 is the card with id 4, as awaitDetail(4) confirms.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cards)).performItemClick(2);
        awaitDetail(4);
        EditText query = home.findViewById(R.id.text_user);
        query.setText("0899999999");
        home.findViewById(R.id.search_mobile).performClick();
        CustomerActivity unknown = CustomerTest.open(CustomerTest.started(home, CustomerActivity.class));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.bt_new_member).getVisibility());
        unknown.findViewById(R.id.bt_new_member).performClick();
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The NFC part of the form is hidden for this card, so only names are filled in.
        assertEquals(View.GONE, form.findViewById(R.id.nfc_member_block).getVisibility());
        ((EditText) form.findViewById(R.id.et_member_fname)).setText("Ploy");
        ((EditText) form.findViewById(R.id.et_member_lname)).setText("Suk");
        HomeTest.click(DialogAction.POSITIVE);
        await("the new member", () -> CustomerTest.name(unknown).equals("Ploy Suk"));
    }

    @Test
    public void plasticCardIsRegisteredBoundAndUnbound() {
        // NFC hardware must exist before home is built, or the register screen cannot read a card.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        HomeActivity home = CustomerTest.readyHome();
        shadowOf(home).clickMenuItem(R.id.action_registcard);
        AddPlasticActivity add = next(home, AddPlasticActivity.class);
        add.findViewById(R.id.bt_plastic_nfc).performClick();
        // The reader is built from the exact intent the add screen started, and the same intent is
        // used to return its result.
        ShadowActivity.IntentForResult read = CustomerTest.startedForResult(add, NFCScanActivity.class);
        NFCScanActivity reader = Robolectric.buildActivity(NFCScanActivity.class, read.intent).setup().get();
        reader.onTagDiscovered(tag("04C0FFEE"));
        shadowOf(add).receiveResult(read.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        // The id is shown in lowercase in its first-to-last order, so the reversed bytes from tag
        // are read back.
        assertEquals("04c0ffee", ((TextView) add.findViewById(R.id.tv_plastic_nfc)).getText().toString());
        ((EditText) add.findViewById(R.id.et_plastic_barcode)).setText("8000000077");
        add.findViewById(R.id.bt_plastic_register).performClick();
        // Success is shown only as a toast, so the test polls its text.
        await("the registration", () -> "Plastic card registered".equals(ShadowToast.getTextOfLatestToast()));

        CustomerActivity bua = CustomerTest.open(CustomerTest.scan(home, "c0:1002:dev-bua:OL1"));
        assertEquals(View.VISIBLE, bua.findViewById(R.id.bt_bind_plastic).getVisibility());
        bua.findViewById(R.id.bt_bind_plastic).performClick();
        ShadowActivity.IntentForResult bind = CustomerTest.startedForResult(bua, NFCScanActivity.class);
        NFCScanActivity bindReader = Robolectric.buildActivity(NFCScanActivity.class, bind.intent).setup().get();
        bindReader.onTagDiscovered(tag("04C0FFEE"));
        shadowOf(bua).receiveResult(bind.intent, shadowOf(bindReader).getResultCode(), shadowOf(bindReader).getResultIntent());
        // Binding asks for confirmation, and the positive button sends it.
        HomeTest.click(DialogAction.POSITIVE);
        await("the bound card", () -> card(bua).contains("8000000077"));
        // a later lookup by the card finds bua
        assertEquals("Bua Chan", CustomerTest.name(byTag(home, "04C0FFEE")));

        // Unbinding also asks, and afterwards the bind button shows again and the card number is
        // gone.
        bua.findViewById(R.id.bt_unbind_plastic).performClick();
        HomeTest.click(DialogAction.POSITIVE);
        await("the unbound card", () -> bua.findViewById(R.id.bt_bind_plastic).getVisibility() == View.VISIBLE);
        assertFalse(card(bua).contains("8000000077"));
    }

    static String credits(CustomerActivity customer) {
        return ((TextView) customer.findViewById(R.id.tv_customer_credits)).getText().toString();
    }

    /**
     * type is the spinner position, and 0 is the cash card. POSITIVE adds the amount and NEGATIVE
     * uses it, while the remark is always "top-up".
     */
    static void credit(CustomerActivity customer, int type, String amount, DialogAction action) {
        customer.findViewById(R.id.bt_customer_credits).performClick();
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) form.findViewById(R.id.credit_type)).setSelection(type);
        ((EditText) form.findViewById(R.id.credit_amount)).setText(amount);
        ((EditText) form.findViewById(R.id.credit_remark)).setText("top-up");
        HomeTest.click(action);
    }

    @Test
    public void creditsAreAddedAndUsed() {
        HomeActivity home = CustomerTest.readyHome();
        CustomerActivity anan = CustomerTest.open(CustomerTest.scan(home, "c0:1001:dev-anan:OL1"));
        assertTrue(credits(anan).contains("Cash card: 500 THB"));
        credit(anan, 0, "100", DialogAction.POSITIVE);
        // Adding 100 to 500 gives 600.
        await("the added credit", () -> credits(anan).contains("Cash card: 600 THB"));
        credit(anan, 1, "2", DialogAction.NEGATIVE);
        // Using 2 cups leaves 1, so the balance was 3.
        await("the used credit", () -> credits(anan).contains("Coffee cups: 1 cups"));
        // more than the balance is refused
        credit(anan, 1, "5", DialogAction.NEGATIVE);
        // The refusal comes in a dialog, not on the screen's credit text.
        await("the refusal", () -> HomeTest.dialogText().startsWith("Not enough"));

        // a plastic member's credits, named by the card
        CustomerActivity dao = CustomerTest.open(CustomerTest.scan(home, "8000000002"));
        credit(dao, 0, "40", DialogAction.NEGATIVE);
        // Using 40 leaves 60, so this member began with 100.
        await("the used credit", () -> credits(dao).contains("Cash card: 60 THB"));
        // Using credits here depends on the current card having the credits app turned on.
        assertTrue(CardHelper.isCurrentCardEnableCreditsApp(home));
    }
}
