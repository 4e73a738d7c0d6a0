/*
 * Drives the contacts screens end to end under Robolectric: the desktop tile into the sorted
 * contact list, the search and pick screen, the contact card and the editor, each fed by rows put
 * into the contacts provider through inherited helpers such as addContact. Screens that fill their
 * lists on worker threads are checked by polling with awaitNames, which idles the main looper and
 * lays the list out until the expected names appear in order. Started intents queue up on the
 * application shadow and nextStarted pops them, so each test reads them in the order its clicks
 * produce them. Saves and deletes are checked against the provider itself through phoneRows.
 */
package com.android.MiEasyMode.EContacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.MiEasyMode.Common.Utils.ThemeUtils;
import com.android.MiEasyMode.EDial.utils.EDialUtils;
import com.android.MiEasyMode.ELauncher.HomeActivity;
import com.android.MiEasyMode.ELauncher.TouchBase;
import com.android.MiEasyMode.MultiSimManager.SimManager;
import com.android.MiEasyMode.ProgramTestBase;
import com.android.MiEasyMode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends ProgramTestBase {
    /**
     * Resolver of the inherited test application; it reads back what the screens wrote into the
     * contacts and media providers.
     */
    private final ContentResolver resolver = app.getContentResolver();

    /** Waits until the list, filled from the screen's worker threads, shows the names. */
    private static void awaitNames(ListView list, String... names) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Polls for at most 300 rounds with a 10 ms sleep each, roughly three seconds plus looper
        // work, and stops as soon as the shown names equal the expected list in order.
        for (int i = 0; i < 300 && !shown.equals(List.of(names)); i++) {
            // Runs posted main-thread work, such as adapter updates handed over from the worker
            // threads, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // The list is not attached to a real window, so it is measured and laid out by hand to
            // 480 by 2000 pixels. Without this getChildAt returns nothing, and the tall bound lets
            // every row of these small data sets become a child.
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            // Rebuilt each round, so the comparison only sees the rows currently laid out.
            shown.clear();
            for (int j = 0; j < list.getChildCount(); j++) {
                shown.add(((TextView) list.getChildAt(j).findViewById(R.id.text_contact_name))
                        .getText().toString());
            }
        }
        // Reached after a match or after the last round; on a timeout the failure message shows
        // the names actually on screen.
        assertEquals(List.of(names), shown);
    }

    /**
     * Clicks a row as the list itself would, passing its child view and adapter id, so handlers
     * that read the id get the real row id. The position is a child index and is only valid for
     * rows that awaitNames has laid out.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
    }

    /**
     * Pops the next activity intent the application started, or null when none is queued.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Finds a view by its resource name inside the newest dialog's decor view, through
     * ThemeUtils.findViewByIdName.
     */
    private static View dialogView(String name) {
        return ThemeUtils.findViewByIdName(RuntimeEnvironment.getApplication(),
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    private List<String> phoneRows() {
        List<String> rows = new ArrayList<>();
        // Selects every phone data row with no selection or sort order, so the rows come back in
        // the provider's own order.
        Cursor c = resolver.query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        while (c.moveToNext()) {
            // Each row becomes "name number", for example "Bob 555 0199", which is the form the
            // tests compare against.
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void listShowsContactsBySortKeyAndCallsOpensAddsAndSearches() throws Exception {
        // The contacts are added out of alphabetical order, so the list order checked below comes
        // from the screen's sorting and not from insertion.
        addContact("Zoe", "555 0101");
        addContact("李四", "+86 138-0000-1111");
        addContact("Anna", "555 0100");
        HomeActivity home = start(HomeActivity.class, new Intent());
        ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(6).performClick();
        // The seventh workspace child is expected to be the contacts tile, and the intent it
        // starts is reused to start the Contact screen.
        Intent tile = nextStarted();
        assertEquals(Contact.class.getName(), tile.getComponent().getClassName());
        Contact screen = start(Contact.class, tile);
        ListView list = screen.getListView();
        // 李四 sorts between Anna and Zoe, so the order follows a pinyin-aware sort key and not raw
        // character codes.
        awaitNames(list, "Anna", "李四", "Zoe");

        // Tapping the face in row 1 (李四) calls at once. The expected tel URI drops the +86 prefix,
        // spaces and dashes, so "+86 138-0000-1111" becomes 13800001111.
        list.getChildAt(1).findViewById(R.id.image_contact_face).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800001111", call.getDataString());

        // Tapping the row itself opens the card instead; its VALUES extra carries the number as
        // stored, with the spaces kept.
        click(list, 0);
        Intent card = nextStarted();
        assertEquals(ContactInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("555 0100",
                ((ContentValues) card.getParcelableExtra("VALUES")).getAsString("number"));

        // The view with id 0 is expected to open the system insert screen, and contacts_search the
        // search screen.
        screen.findViewById(0).performClick();
        assertEquals(Intent.ACTION_INSERT, nextStarted().getAction());
        screen.findViewById(R.id.contacts_search).performClick();
        assertEquals(ContactSearch.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchFindsByNameFullPinyinAndInitials() throws Exception {
        addContact("Anna", "555 0100");
        addContact("李四", "138 0000 1111");
        addContact("Zoe", "555 0101");
        // Started with a plain intent rather than ACTION_PICK, ContactSearch still lists every
        // contact in sort order.
        ContactSearch search = start(ContactSearch.class, new Intent());
        ListView list = search.getListView();
        awaitNames(list, "Anna", "李四", "Zoe");
        SearchView searchView = (SearchView) search.findViewById(R.id.search_view);

        // "An" matches by name prefix, "lisi" by the full pinyin of 李四, "Z" by initial letter and
        // "LS" by pinyin initials in capitals. Each awaitNames waits for the filter to finish on
        // its worker thread.
        searchView.setQuery("An", false);
        awaitNames(list, "Anna");
        searchView.setQuery("lisi", false);
        awaitNames(list, "李四");
        searchView.setQuery("Z", false);
        awaitNames(list, "Zoe");
        searchView.setQuery("LS", false);
        awaitNames(list, "李四");
    }

    @Test
    public void searchKeepsItsMatchesWhenTheScreenReturns() throws Exception {
        addContact("Anna", "555 0100");
        addContact("Zoe", "555 0101");
        ActivityController<ContactSearch> search =
                startController(ContactSearch.class, new Intent());
        ListView list = search.get().getListView();
        awaitNames(list, "Anna", "Zoe");
        ((SearchView) search.get().findViewById(R.id.search_view)).setQuery("Z", false);
        awaitNames(list, "Zoe");
        // A full pause, stop, restart, start and resume cycle, as when the user leaves and
        // returns; the filter typed before must still apply, so only Zoe remains.
        search.pause().stop().restart().start().resume();
        idle();
        awaitNames(list, "Zoe");
    }

    @Test
    public void pickerReturnsDataRowNameAndNumber() throws Exception {
        // Zoe is added first, yet Anna is at position 0 because the picker sorts by name.
        addContact("Zoe", "555 0101");
        long anna = addContact("Anna", "555 0100");
        // ACTION_PICK turns a row tap into an activity result instead of opening the card.
        ContactSearch picker = start(ContactSearch.class, new Intent(Intent.ACTION_PICK));
        ListView list = picker.getListView();
        awaitNames(list, "Anna", "Zoe");

        click(list, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Key_id must be the data row id that addContact returned, not a list position; the
        // default -1 would show that the extra was missing.
        assertEquals(anna, result.getLongExtra("Key_id", -1));
        assertEquals("Anna", result.getStringExtra("name"));
        assertEquals("555 0100", result.getStringExtra("number"));
    }

    @Test
    public void cardCallsMessagesAndDeletes() throws Exception {
        long anna = addContact("Anna", "555 0100");
        // Builds the card's VALUES for Anna's data row with getupValues, the same form the contact
        // list passes.
        ContentValues values = ContactColumn.getupValues(app, null, null, String.valueOf(anna));
        ContactInfoActivity card = start(ContactInfoActivity.class,
                new Intent().putExtra("VALUES", values));
        assertEquals("Anna", ((TextView) card.findViewById(R.id.text_contact_name)).getText()
                .toString());
        // With the inherited default of one SIM the second call button stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.btn_call_card2).getVisibility());

        card.findViewById(R.id.btn_call).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Spaces are stripped from the number for the call, and likewise for the message URI
        // below.
        assertEquals("tel:5550100", call.getDataString());

        card.findViewById(R.id.btn_send_sms).performClick();
        Intent sms = nextStarted();
        // Messages go out with the app's own SENDTO.ESMS action and esmsto scheme, carrying the
        // contact name as an extra.
        assertEquals("android.intent.action.SENDTO.ESMS", sms.getAction());
        assertEquals("esmsto:5550100", sms.getDataString());
        assertEquals("Anna", sms.getStringExtra("esms_name"));

        card.findViewById(R.id.btn_edit_contact).performClick();
        Intent edit = nextStarted();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Editing hands over VALUES whose data_id is the same data row id.
        assertEquals(anna, (long) ((ContentValues) edit.getParcelableExtra("VALUES"))
                .getAsLong("data_id"));

        // Opens the card's option menu popup; idling lets it show before its list is looked up by
        // resource name.
        card.onMenuOpened(0, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) ThemeUtils.findViewByIdName(card,
                shadowOf(app).getLatestPopupWindow().getContentView(), "common_list_menu");
        // Item 0 only asks for confirmation; the OK button of the dialog performs the delete and
        // closes the card.
        menu.performItemClick(null, 0, 0);
        dialogView("dialog_button_ok").performClick();
        assertTrue(card.isFinishing());
        // The provider must now hold no phone rows at all.
        assertEquals(List.of(), phoneRows());
    }

    @Test
    public void editorCreatesContactWithGivenNumber() {
        // ACTION_INSERT with Key_number prefills the number field with the given text unchanged.
        ContactEditor editor = start(ContactEditor.class,
                new Intent(Intent.ACTION_INSERT).putExtra("Key_number", "555 0199"));
        EditText number = (EditText) editor.findViewById(R.id.edit_contact_number);
        assertEquals("555 0199", number.getText().toString());
        ((EditText) editor.findViewById(R.id.edit_contact_name)).setText("Bob");
        // The view with id 1 is the save action; saving finishes the editor and writes one phone
        // row with the typed name.
        editor.findViewById(1).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(List.of("Bob 555 0199"), phoneRows());
    }

    @Test
    public void editorEditsNameAndNumberAndSavesGalleryPhoto() throws Exception {
        long anna = addContact("Anna", "555 0100");
        // Zoe is added so the check below shows that editing changes only Anna's row.
        addContact("Zoe", "555 0101");
        ContentValues values = ContactColumn.getupValues(app, null, null, String.valueOf(anna));
        ContactEditor editor = start(ContactEditor.class,
                new Intent(Intent.ACTION_EDIT).putExtra("VALUES", values));
        View photo = editor.findViewById(R.id.layout_root);
        // The photo area is enabled for an existing contact, so it can be tapped.
        assertTrue(photo.isEnabled());

        // The gallery keeps the picture in DCIM/Camera and answers with its document URI.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.png");
        // DCIM/Camera may not exist in the test's external storage, so it is created before the
        // file is written.
        picture.getParentFile().mkdirs();
        writePng(picture);
        // Registers the file in MediaStore by its path, so the document URI below can be resolved
        // back to this file.
        ContentValues media = new ContentValues();
        media.put("_data", picture.getPath());
        long mediaId = ContentUris.parseId(
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media));
        photo.performClick();
        // The photo dialog lists the sources; item 0 is expected to start the gallery with
        // ACTION_GET_CONTENT.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .performItemClick(null, 0, 0);
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The answer is a media documents URI whose id is image%3A followed by the MediaStore id,
        // the colon URL-encoded; an id of 5 gives document/image%3A5.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.providers.media.documents/document/image%3A" + mediaId)));
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The editor resolves that URI to the file path and hands it to the crop action, so the
        // crop data path equals the picture path.
        assertEquals(picture.getPath(), crop.getData().getPath());
        // Writes a PNG to the EXTRA_OUTPUT file the editor named, as a crop app would; these bytes
        // are the expected contact photo.
        byte[] cropped = writePng(new File(
                crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent());

        ((EditText) editor.findViewById(R.id.edit_contact_name)).setText("Anna Lee");
        ((EditText) editor.findViewById(R.id.edit_contact_number)).setText("555 0111");
        // Saving with the new name and number replaces Anna's row in place and leaves Zoe's row
        // alone.
        editor.findViewById(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(List.of("Anna Lee 555 0111", "Zoe 555 0101"), phoneRows());
        // The photo is read through the contact_id in VALUES and must equal the cropped file byte
        // for byte.
        InputStream in = Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, values.getAsLong("contact_id")));
        assertArrayEquals(cropped, in.readAllBytes());
    }

    @Test
    public void editorForEditWithoutValuesKeepsTypedNameOverPause() {
        // ACTION_EDIT with no VALUES extra, so the editor opens with nothing to load.
        ActivityController<ContactEditor> editor =
                startController(ContactEditor.class, new Intent(Intent.ACTION_EDIT));
        EditText name = (EditText) editor.get().findViewById(R.id.edit_contact_name);
        name.setText("Bob");
        // Pausing and resuming must not reset the fields, or the typed name would be lost.
        editor.pause().resume();
        assertEquals("Bob", name.getText().toString());
    }

    private static byte[] writePng(File file) throws Exception {
        // Compresses an 8 by 8 ARGB bitmap to PNG once in memory, so the file and the returned
        // array hold identical bytes for a byte-wise comparison.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        return bytes.toByteArray();
    }

    @Test
    public void contactPickedIntoDesktopTileOpensItsCard() throws Exception {
        addContact("Anna", "555 0100");
        HomeActivity home = start(HomeActivity.class, new Intent());
        // The eleventh workspace child is an empty contact tile titled "Add contact".
        View tile = ((TouchBase) home.findViewById(R.id.workspace)).getChildAt(10);
        TextView title = (TextView) tile.findViewById(R.id.item_title);
        assertEquals("Add contact", title.getText().toString());

        // Tapping the empty tile asks for a contact with ACTION_PICK; the picker is started with a
        // copy of that intent.
        tile.performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContactSearch picker = start(ContactSearch.class, new Intent(pick));
        awaitNames(picker.getListView(), "Anna");
        click(picker.getListView(), 0);
        // The picker's result code and intent are passed back to the home activity by hand, and
        // the tile then takes the contact's name.
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals("Anna", title.getText().toString());

        // Once filled, the same tile opens that contact's card with the stored number.
        tile.performClick();
        Intent card = nextStarted();
        assertEquals(ContactInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("555 0100",
                ((ContentValues) card.getParcelableExtra("VALUES")).getAsString("number"));
    }

    /**
     * With one SIM SimManager answers as SimDefault does: one ready count, dialing without a slot,
     * a text through the default SmsManager whatever the slot. With two ready SIMs it answers
     * through QCInterface and the device's dual-SIM layer: the card shows a call button per SIM.
     */
    @Test
    public void simReadyCountAndDialPressWithOneAndTwoReadySims() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Only slot 0's state is set: absent gives 0 ready SIMs and ready gives 1.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(0, EDialUtils.simReadyCount());
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        assertEquals(1, EDialUtils.simReadyCount());
        assertFalse(EDialUtils.isMultiSim());
        // A slot of -100 is expected to dial with no slot extra; the number loses +86 and its
        // separators.
        EDialUtils.dialPress(app, "+86 138-0000-1111", -100);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800001111", call.getDataString());
        assertFalse(call.hasExtra("com.android.phone.extra.slot"));
        // A service code is dialed as typed, its # URL-encoded to %23, and slot 1 is passed in the
        // slot extra.
        EDialUtils.dialPress(app, "*21#", 1);
        call = nextStarted();
        assertEquals("tel:*21%23", call.getDataString());
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        // A two-digit number starts no call.
        EDialUtils.dialPress(app, "12", 0);
        assertNull(nextStarted());
        assertTrue(SimManager.getInstance().sendTextMessage("5550100", null, "Hello", null, null,
                1));
        assertEquals("5550100", shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams().getDestinationAddress());

        // From here two SIMs are ready; on the card the first call button uses slot 0 and the
        // second, now visible, uses slot 1.
        twoReadySims();
        assertTrue(EDialUtils.isMultiSim());
        assertEquals(2, EDialUtils.simReadyCount());
        long anna = addContact("Anna", "555 0100");
        ContactInfoActivity card = start(ContactInfoActivity.class, new Intent().putExtra("VALUES",
                ContactColumn.getupValues(app, null, null, String.valueOf(anna))));
        card.findViewById(R.id.btn_call).performClick();
        assertEquals(0, nextStarted().getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_call_card2).getVisibility());
        card.findViewById(R.id.btn_call_card2).performClick();
        assertEquals(1, nextStarted().getIntExtra("com.android.phone.extra.slot", -1));
    }
}
