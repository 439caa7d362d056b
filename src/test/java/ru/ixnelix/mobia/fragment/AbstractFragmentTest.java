/*
 * Builds AbstractFragment's edit and read-only forms from the FORM descriptor table over rows of a
 * DEVICES table, inside a bare AppCompatActivity whose content view is the form layout. Edit
 * fields are tagged with their column names, and each edit adds a ", COLUMN = value" clause to the
 * static update SQL that setUpdateSql seeds and getUpdateSql returns. Text, document dates,
 * spinner choices and barcode scans all feed that one statement, with one clause per column. The
 * read-only form resolves catalogue ids to names and shows document numbers with their dates.
 */
package ru.ixnelix.mobia.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.ixnelix.mobia.AppTest;
import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.R;
import ru.ixnelix.mobia.UIData.InitDataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AbstractFragmentTest extends AppTest {

    /** A form fragment of the app's kind. */
    public static class DeviceFragment extends AbstractFragment {
    }

    /**
     * Each row is a descriptor: one entry is a heading, "label, COLUMN;maxLength;inputKind" is a
     * typed field, "label, number column, date column" is a document, and five entries name the
     * column, the catalogue table, its key column and its name column for a spinner.
     */
    private static final String[][] FORM = {
            {"Прибор"},
            {"Серийный номер", "SERIAL;10;integerplus"},
            {"Акт", "DOC_NUM", "DOC_DATE"},
            {"Штрихкод", "BARCODE", "", ""},
            {"Тип", "TYPE_ID", "R_TYPES", "TYPE_ID", "TYPE_NAME"},
            {"Пломба", "SEAL", "", ""},
    };

    private AppCompatActivity activity;
    private DeviceFragment fragment;
    private LinearLayout form;

    @Before
    public void openForm() {
        new InitDataBase(app).initDataBase();
        DataBaseHelper db = new DataBaseHelper(app);
        db.DUI("CREATE TABLE R_TYPES (TYPE_ID INTEGER, TYPE_NAME TEXT)");
        db.DUI("INSERT INTO R_TYPES VALUES (1, 'Электросчетчик'), (2, 'Водосчетчик'), (3, 'Теплосчетчик')");
        db.DUI("CREATE TABLE DEVICES (SERIAL TEXT, DOC_NUM TEXT, DOC_DATE TEXT, BARCODE TEXT, TYPE_ID INTEGER, SEAL TEXT)");
        // The second device stores its document date as a digit string; the read-only form shows
        // it in the same date form as the first.
        db.DUI("INSERT INTO DEVICES VALUES ('0042', '17', '2026-12-01 12:00:00', NULL, 2, NULL), "
                + "('0043', '18', '638903376000000000', NULL, 1, NULL)");
        activity = Robolectric.buildActivity(AppCompatActivity.class, new Intent().putExtra("EDIT", "EDIT")).setup().get();
        fragment = new DeviceFragment();
        // commitNow attaches the fragment at once, so it has its activity before any form is
        // built.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "form").commitNow();
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // Making the form the content view attaches its children, so clicks, touches and dialogs
        // work on them.
        activity.setContentView(form);
    }

    /**
     * Returns a cursor positioned on the given row, 0 or 1; the caller's form reads from it.
     */
    private Cursor device(int row) {
        Cursor c = new DataBaseHelper(app).getCursor("SELECT * FROM DEVICES");
        c.moveToPosition(row);
        return c;
    }

    /**
     * Edit fields are found by their tag, which is the column name.
     */
    private EditText field(String column) {
        return (EditText) form.findViewWithTag(column);
    }

    /**
     * Spinner selection callbacks and other posted work run only when the main looper is idled.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editFormBuildsEachKindOfEntry() {
        // A no-op first clause makes every appended edit begin with ", ".
        AbstractFragment.setUpdateSql("UPDATE DEVICES SET ROWID = ROWID");
        fragment.setEditViewGroup(form, FORM, device(0), activity, "EDIT");
        idle();

        assertEquals("Прибор", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("Серийный номер", ((TextView) form.getChildAt(1)).getText().toString());
        EditText serial = field("SERIAL");
        assertEquals("0042", serial.getText().toString());
        // The "integerplus" kind gives a digits-only key listener, and the ";10" part adds a
        // LengthFilter of 10 as the last filter.
        assertTrue(serial.getKeyListener() instanceof DigitsKeyListener);
        InputFilter[] filters = serial.getFilters();
        assertEquals(10, ((InputFilter.LengthFilter) filters[filters.length - 1]).getMax());
        assertEquals("17", field("DOC_NUM").getText().toString());
        // The stored date is shown without its time.
        assertEquals("2026-12-01", field("DOC_DATE").getText().toString());
        assertEquals("Акт", ((TextView) form.findViewById(R.id.tvDateDokNAME)).getText().toString());
        Spinner type = (Spinner) form.findViewWithTag("TYPE_ID");
        // TYPE_ID 2 is the second catalogue row, hence position 1.
        assertEquals(1, type.getSelectedItemPosition());
        assertEquals("Тип", ((TextView) form.findViewById(R.id.tvSpinConsObj)).getText().toString());

        LinearLayout readOnly = new LinearLayout(activity);
        fragment.setEditViewGroup(readOnly, FORM, device(0), activity, "VIEW");
        // VIEW mode builds no spinner at all.
        assertEquals(null, readOnly.findViewWithTag("TYPE_ID"));
    }

    @Test
    public void editsChoicesAndDatesEndInTheUpdateOncePerColumn() {
        AbstractFragment.setUpdateSql("UPDATE DEVICES SET ROWID = ROWID");
        fragment.setEditViewGroup(form, FORM, device(0), activity, "EDIT");
        idle();

        // Two edits to SERIAL leave one clause holding the later value.
        field("SERIAL").setText("12345");
        field("SERIAL").setText("123456");
        // The apostrophe is dropped from the stored value.
        field("DOC_NUM").setText("O'Brien");
        ((Spinner) form.findViewWithTag("TYPE_ID")).setSelection(2);
        idle();
        field("DOC_DATE").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December; the stored value gets a 00:00:00
        // time.
        picker.updateDate(2026, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Clauses appear in the order their columns were first edited.
        assertEquals("UPDATE DEVICES SET ROWID = ROWID, SERIAL = '123456', DOC_NUM = 'OBrien', TYPE_ID = 3, "
                + "DOC_DATE = '2026-12-24 00:00:00'", AbstractFragment.getUpdateSql());
    }

    @Test
    public void barcodeFieldScansIntoItself() {
        AbstractFragment.setUpdateSql("UPDATE DEVICES SET ROWID = ROWID");
        fragment.setEditViewGroup(form, FORM, device(0), activity, "EDIT");
        EditText barcode = field("BARCODE");
        // With activity checking on, an intent that no activity resolves starts nothing, so the
        // first touch finds no scanner.
        shadowOf(app).checkActivities(true);
        // A touch-down on the barcode field starts the scan.
        barcode.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNull("no scanner app, no scan", shadowOf(activity).getNextStartedActivityForResult());

        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scanning = new IntentFilter("com.google.zxing.client.android.SCAN");
        scanning.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scanning);
        barcode.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The SCAN_RESULT extra is written into the field and appended as a BARCODE clause.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4601234567890"));

        assertEquals("4601234567890", barcode.getText().toString());
        assertTrue(AbstractFragment.getUpdateSql().endsWith(", BARCODE = '4601234567890'"));
    }

    @Test
    public void readOnlyFormShowsCatalogueValuesAndDocumentsInBothDateForms() {
        fragment.setViewGroup(form, FORM, device(0), activity);
        assertEquals("Прибор", ((TextView) form.getChildAt(0)).getText().toString());
        // Each FORM row maps to one child in order, and typed fields show their label and value in
        // tv_param and tv_value.
        assertEquals("Серийный номер", ((TextView) form.getChildAt(1).findViewById(R.id.tv_param)).getText().toString());
        assertEquals("0042", ((TextView) form.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());
        // A document row reads "№ number от date".
        assertEquals("№ 17 от 2026-12-01", ((TextView) form.getChildAt(2).findViewById(R.id.tv_value)).getText().toString());
        // The stored TYPE_ID is replaced by its catalogue name.
        assertEquals("Водосчетчик", ((TextView) form.getChildAt(4).findViewById(R.id.tv_value)).getText().toString());

        fragment.setViewGroup(form, FORM, device(1), activity);
        assertEquals("№ 18 от 2026-12-01", ((TextView) form.getChildAt(2).findViewById(R.id.tv_value)).getText().toString());
        assertEquals("Электросчетчик", ((TextView) form.getChildAt(4).findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void secondLoginScreenOpensOnTheLoginLayout() {
        // LoginActivity from the ru.ixnelix.login package is a separate screen; it opens on a
        // layout that contains the enter button and the version label.
        ru.ixnelix.login.LoginActivity login = Robolectric.buildActivity(ru.ixnelix.login.LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.btnEnter) != null && login.findViewById(R.id.tvVersion) != null);
    }
}
