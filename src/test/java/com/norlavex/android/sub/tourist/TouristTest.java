/*
 * Drives the frequent-traveller screens end to end through Robolectric. The list screen starts the
 * edit form for a result, fill completes the form, and saveInto saves it and hands the result back
 * with deliver, after which the list rows are checked. The first test adds a traveller with an ID
 * picture and checks that the picture bytes reached the server and that the preview URL is right.
 * It then edits the contact, with an empty contact refused, and deletes the row. The second test
 * saves a traveller from the account, opens the list for an order, picks that traveller through
 * the picker screen, uploads it, and reads the order back from the server to confirm it.
 */
package com.norlavex.android.sub.tourist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.sub.AccountTabTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

/** Frequent travellers (add with the ID picture, edit with its checks, delete) and an order's travellers. */
public class TouristTest extends AccountTabTestCase {

    /**
     * Eleven bytes written into the file the picker names; the same array is later compared byte
     * for byte with what the server holds under the picture key, which shows the upload sent the
     * file unchanged.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};

    @Test
    public void addWithPictureEditWithChecksAndDelete() throws Exception {
        // The account is kept because its ID and token make up the end of the picture preview URL
        // checked below.
        TTAccount account = login("demo", "demo123");
        TouristActivity screen = openFromAccountTab(R.id.account_profile_tourist, TouristActivity.class);
        // With no traveller yet, the list shows its empty hint; the same hint is checked again
        // after the delete at the end.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tourist_empty_hint).getVisibility());

        TouristEditActivity add = openForResult(screen, R.id.tourist_add);
        // Spinner position 1 is the ID type that later appears in the row as "ID card"; the order
        // test uses position 0, which the server reports as "Passport".
        fill(add, "王", "小明", 1, "E12345678", "13800000000");
        add.findViewById(R.id.tourist_edit_idpic_upload).performClick();
        // The upload button starts an activity for a result, so the request is read from the
        // shadow: it must be ACTION_PICK and carry EXTRA_OUTPUT, the file the answer is written
        // into.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery crops into the file the app asked for, then answers.
        File file = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Try-with-resources closes the stream before the result is delivered, so every byte is on
        // disk when the form gets the file URI.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PICTURE);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final View idPic = add.findViewById(R.id.tourist_edit_idpic);
        // The upload finishes asynchronously; the ID picture view turning visible is the signal to
        // wait for, and only then is the success toast checked.
        waitFor("the ID picture upload", () -> idPic.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.tourist_pic_upload_success), lastToast());
        saveInto(screen, add);

        ListView list = (ListView) screen.findViewById(R.id.tourist_list);
        assertEquals(1, list.getCount());
        View row = row(list, 0);
        assertEquals("王 小明", text(row, R.id.tourist_listitem_name));
        assertEquals(app().getString(R.string.common_gender_m), text(row, R.id.tourist_listitem_gender));
        assertEquals("1990-05-01", text(row, R.id.tourist_listitem_birthday));
        // The ID type line is the tourist_id string followed directly by the type name, with no
        // separator added.
        assertEquals(app().getString(R.string.tourist_id) + "ID card", text(row, R.id.tourist_listitem_idtype));
        // The picture key is read from the adapter's entity, because the server copy is looked up
        // under "traveldoc/" plus that key.
        String key = ((TouristEntity) list.getAdapter().getItem(0)).idpic;
        assertTrue(Arrays.equals(PICTURE, server.uploaded("traveldoc/" + key)));
        row.findViewById(R.id.tourist_listitem_idpic).performClick();
        // The preview URL must end with key, "/", account ID, "-", and the first ten characters of
        // the token; for ID 7 and a token starting "abcdefghijXY" it ends "<key>/7-abcdefghij". A
        // token shorter than ten characters makes substring throw.
        assertTrue(nextStarted().getStringExtra("image_url").endsWith(
                key + "/" + account.getID() + "-" + account.getToken().substring(0, 10)));

        // Edit: the form comes filled; an emptied contact is refused, a new one is saved.
        tapRow(list, 0);
        // The row is tapped before its edit button is clicked, and the row view is fetched again
        // for the click; startRequested then starts the form the click asked for.
        row(list, 0).findViewById(R.id.tourist_listitem_edit).performClick();
        TouristEditActivity edit = startRequested(screen);
        assertEquals("E12345678", text(edit, R.id.tourist_edit_idno));
        ((TextView) edit.findViewById(R.id.tourist_edit_contact)).setText("");
        edit.findViewById(R.id.tourist_edit_save).performClick();
        assertEquals(app().getString(R.string.msg_tourist_no_contact), lastToast());
        // A refused save leaves the form open: the no-contact toast shows and the activity is not
        // finishing.
        assertFalse(edit.isFinishing());
        ((TextView) edit.findViewById(R.id.tourist_edit_contact)).setText("13900000000");
        saveInto(screen, edit);
        assertEquals(1, list.getCount());
        // The contact line is the tourist_contract string followed by the number, and the count
        // staying 1 shows the edit replaced the row rather than adding one.
        assertEquals(app().getString(R.string.tourist_contract) + "13900000000",
                text(row(list, 0), R.id.tourist_listitem_contact));

        row(list, 0).findViewById(R.id.tourist_listitem_delete).performClick();
        // The delete takes effect right after the click, with no confirmation step in between, and
        // the empty hint comes back.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tourist_empty_hint).getVisibility());
    }

    @Test
    public void orderModePicksSavedTravellersAndUploadsThem() throws Exception {
        // The order is created on the server for a fresh user; the code it returns is what the
        // second list screen is opened with.
        final String code = server.createOrder(freshUser().getID(), 101, 300, 1, "2030-05-01");
        // A frequent traveller saved from the account.
        TouristActivity saved = start(TouristActivity.class, intent(TouristActivity.class).putExtra("account", -1));
        TouristEditActivity add = openForResult(saved, R.id.tourist_add);
        fill(add, "李", "雷", 0, "G7654321", "13700000000");
        saveInto(saved, add);

        final TouristActivity screen = start(TouristActivity.class,
                intent(TouristActivity.class).putExtra("order_code", code));
        ListView list = (ListView) screen.findViewById(R.id.tourist_list);
        assertEquals(0, list.getCount());
        // Opened with order_code, the list starts empty and shows the pick button instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tourist_pick).getVisibility());
        screen.findViewById(R.id.tourist_pick).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is started with the exact intent the list asked for, so it receives whatever
        // extras the list put on it.
        TouristPickActivity pick = start(TouristPickActivity.class, request.intent);
        tapRow((ListView) pick.findViewById(R.id.tourist_pick_list), 0);
        pick.findViewById(R.id.tourist_pick_save).performClick();
        // The picker's result goes back to the list screen, which then shows the picked traveller
        // as its only row.
        deliver(screen, pick);
        assertEquals(1, list.getCount());
        assertEquals("李 雷", text(row(list, 0), R.id.tourist_listitem_name));

        screen.findViewById(R.id.tourist_order_upload).performClick();
        // The upload finishes the screen once the server answers; waiting on isFinishing avoids a
        // fixed delay.
        waitFor("the upload", screen::isFinishing);
        assertEquals(app().getString(R.string.tourist_upload_success), lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The order on the server now has the traveller.
        JSimpleJSONObject traveller = new JSimpleJSONObject(call("API_order_details", R.string.api_order_details,
                data("code", code), true)).getJSONArray("travelers").getJSONObject(0);
        // The surname field goes to lastname and the given name to firstname, and spinner position
        // 0 is reported as "Passport".
        assertEquals("雷", traveller.getString("firstname", ""));
        assertEquals("李", traveller.getString("lastname", ""));
        assertEquals("Passport", traveller.getString("id_type", ""));
        assertEquals("G7654321", traveller.getString("id_no", ""));
    }

    /** Fills the form: names, male, birthday 1990-05-01 through the date dialog, ID type, number and contact. */
    private static void fill(TouristEditActivity edit, String surname, String firstname, int idType, String idNo,
            String contact) {
        ((TextView) edit.findViewById(R.id.tourist_edit_surname)).setText(surname);
        ((TextView) edit.findViewById(R.id.tourist_edit_firstname)).setText(firstname);
        edit.findViewById(R.id.tourist_edit_gender_m).performClick();
        edit.findViewById(R.id.tourist_edit_birthday).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(1990, Calendar.MAY, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the birthday is set
        // before the remaining fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) edit.findViewById(R.id.tourist_edit_idtype)).setSelection(idType);
        ((TextView) edit.findViewById(R.id.tourist_edit_idno)).setText(idNo);
        ((TextView) edit.findViewById(R.id.tourist_edit_contact)).setText(contact);
    }

    /**
     * Clicks a button of the list screen that starts the edit form for a result, then starts that
     * form.
     */
    private TouristEditActivity openForResult(TouristActivity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        return startRequested(screen);
    }

    private TouristEditActivity startRequested(TouristActivity screen) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Fails at once if the click started nothing, instead of a null pointer inside start.
        assertNotNull(request);
        return start(TouristEditActivity.class, request.intent);
    }

    /** Saves the form and hands its result back to the list screen. */
    private void saveInto(TouristActivity screen, TouristEditActivity edit) {
        edit.findViewById(R.id.tourist_edit_save).performClick();
        // The last toast is the failure message, so a refused save reports its reason.
        assertTrue(lastToast(), edit.isFinishing());
        deliver(screen, edit);
    }
}
