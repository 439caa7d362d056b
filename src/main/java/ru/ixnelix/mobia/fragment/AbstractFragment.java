/*
 * Builds parameter forms inside a fragment from a descriptor array and a database cursor, and
 * collects the user's edits into one static SQL assignment string. onCreate copies identifiers
 * from the host activity's intent and opens a DataBaseHelper. setViewGroup draws read-only rows
 * and setEditViewGroup draws editors. Spinner selections and date defaults from the editors reach
 * AddParam, which rewrites the shared UpdateSql so each column is assigned at most once.
 * setUpdateSql must seed UpdateSql before any editor is built, because AddParam calls replaceAll
 * on it. Barcode fields start a scanner activity, and onActivityResult writes the scan into the
 * remembered field.
 */
package ru.ixnelix.mobia.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.R;
import ru.ixnelix.mobia.util.FunctionsHelper;
import ru.ixnelix.mobia.util.Global;
import ru.ixnelix.mobia.util.MyTextWatcher;

/**
 * Every spinner built in edit mode uses this fragment as its item-selected listener, so one
 * handler serves them all and tells them apart by the spinner's tag.
 */
public class AbstractFragment  extends Fragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Static, so every fragment instance and the static AddParam share one string; it stays null
     * until setUpdateSql runs, and AddParam on null throws NullPointerException.
     */
    private static String UpdateSql;
    private String title;
    /**
     * Each identifier is built as "" plus an intent extra, so a missing extra becomes the
     * four-letter text "null", never a Java null.
     */
    protected String ACT_ID;
    protected String ATT_POINT_ID;
    protected String DEVICE_ID;
    protected String CONS_OBJECT_ID;
    protected String CONS_OBJECT_GUID;
    protected String EDIT;
    protected String CONSUMER_NAME;
    protected String GUID_ADDR;

    protected DataBaseHelper mydb;
    protected Context context;
    protected View view;
    private LayoutInflater layoutInflater;
    private View viewDate;
    private EditText EditBarCode;//сохраняем активное поле для установки результата сканирования

    public static void setUpdateSql(String s) {
        UpdateSql = s;
    }
    public static String getUpdateSql() {
        return UpdateSql;
    }

    public void setTitle(String t) {
        title = t;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The extras are read through getActivity(), which is attached by the time onCreate runs;
        // they are set before super.onCreate.
        ACT_ID  = "" + getActivity().getIntent().getStringExtra("ACT_ID");
        ATT_POINT_ID  = "" + getActivity().getIntent().getStringExtra("ATT_POINT_ID");
        DEVICE_ID  = "" + getActivity().getIntent().getStringExtra("DEVICE_ID");
        CONS_OBJECT_ID  = "" + getActivity().getIntent().getStringExtra("CONS_OBJECT_ID");
        CONS_OBJECT_GUID  = "" + getActivity().getIntent().getStringExtra("CONS_OBJECT_GUID");
        EDIT  = "" + getActivity().getIntent().getStringExtra("EDIT");
        CONSUMER_NAME  = "" + getActivity().getIntent().getStringExtra("CONSUMER_NAME");
        GUID_ADDR  = "" + getActivity().getIntent().getStringExtra("GUID_ADDR");

        context = getActivity();
        // Spinner queries in setEditViewGroup use this helper; setViewGroup opens its own.
        mydb = new DataBaseHelper(context);
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
        // тэг спиннера - имя колонки, значение которой добавляется в запрос обновления
        if(itemSelected == null) return;

        // The selected item's parent is the spinner, whose tag was set from param[i][1] in
        // setEditViewGroup and names the column to update.
        String spinerTag = ((Spinner)itemSelected.getParent()).getTag().toString();

        // For a SimpleCursorAdapter the selected item is the adapter's cursor moved to the chosen
        // row.
        Cursor  cursor = (Cursor)((Spinner)itemSelected.getParent()).getSelectedItem();

        // The tag column must be one of the columns the spinner query selects, otherwise
        // getColumnIndex returns -1. The value is added unquoted, so a selected key of 12 gives ",
        // TAG = 12", and a null key gives ", TAG = null".
        AddParam(spinerTag, cursor.getString(cursor.getColumnIndex(spinerTag)));

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shortcut for an unquoted value, used for numeric keys.
     */
    public static void AddParam(String param, String value){
        AddParam(param, value, "");
    }

    /**
     * Replacement is written on both sides of the value: "" for numbers, "'" for SQL strings.
     */
    public static void AddParam(String param, String value, String Replacement){
        //value уже отформатировано, сюда надо послылать значение как есть из курсора

        //надо обрабатывать строку другим образом
        // а  именно сначала удалять старое положительное значение и добавлять новое а не просто в конец добавлять
        UpdateSql = UpdateSql.replaceAll(", "+param+" = ('(?:[^']|'')*'|[\\d]+)", "");
        // Only a single-quote Replacement doubles embedded quotes: O'Neil becomes 'O''Neil'. That
        // form matches the '' branch of the pattern above, so a later call for the same column can
        // still remove it.
        String literal = value;
        if ("'".equals(Replacement) && value != null) {
            literal = value.replace("'", "''");
        }
        // The removal before this line matches only a quoted string or a run of digits, so each
        // column appears once. Example: "... , A = 5" then AddParam("A","7") drops ", A = 5" and
        // appends ", A = 7".
        UpdateSql += ", "+param+" = "+Replacement + ""+literal+""+ Replacement;

        Log.e("UpdateSql ", UpdateSql);
    }

    /**
     * The length of each descriptor row picks the widget: 1 gives a header, 2 a text field, 3 a
     * document number plus date, 4 a barcode field, 5 a lookup spinner (only when mode is "EDIT").
     * The cursor c must already sit on the row being edited.
     */
    public void setEditViewGroup(ViewGroup layout, String[][] param, Cursor c, Context context, String mode) {
        layout.removeAllViews();
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0,0,0,7);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < param.length; i++) {
            if(param[i].length > 1) {

                // param[i][1] may hold "column;maxLength;keyboard", and only the first part names
                // the cursor column.
                String value = c.getString(c.getColumnIndex(param[i][1].split(";")[0]));

                //floating spiner. специальное особенное поведение
                if (param[i].length == 5 && "EDIT".equals(mode)) {
                    View view = layoutInflater.inflate(R.layout.lvitem_spin, null);
                    ((TextView) view.findViewById(R.id.tvSpinConsObj)).setText(param[i][0]);
                    Spinner consObj = (Spinner) view.findViewById(R.id.spinConsObj);


                    String[] mC = new String[]{param[i][4]};
                    int[] mTo = new int[]{
                            android.R.id.text1
                    };
                    // param[i][2] is the lookup table, [3] the key column, [4] the displayed
                    // column. rowid is aliased to _id because SimpleCursorAdapter needs that
                    // column.
                    Cursor cCO = mydb.getCursor("SELECT `_rowid_` _id, " + param[i][3] + ", " + param[i][4] + " FROM " + param[i][2] + " order by _id");
                    SimpleCursorAdapter coAdapter = new SimpleCursorAdapter(context,
                            android.R.layout.simple_spinner_item,
                            cCO,
                            mC, mTo, 0);
                    coAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    consObj.setAdapter(coAdapter);
                    if (value != null) {
                        // Linear scan for the row whose key equals the stored value; with no match
                        // the spinner keeps its default first item.
                        for(int p=0; p < coAdapter.getCount(); p++) {
                            if(value.equals(((Cursor)coAdapter.getItem(p)).getString(cCO.getColumnIndex(param[i][3])))) {
                                consObj.setSelection(p);
                                break;
                            }
                        }

                    }


                    layout.addView(view);
                    consObj.setId(i);
                    consObj.setTag(param[i][1]) ;
                    // The listener is attached only after the initial selection is set.
                    consObj.setOnItemSelectedListener(this);
                }
                // Three-element row: [1] is the document-number column and [2] the date column.
                if (param[i].length == 3) {
                    //строим два эдитора датыйы и дока подряд
                    View view = layoutInflater.inflate(R.layout.lvitem_datedokedit, null);
                    ((TextView) view.findViewById(R.id.tvDateDokNAME)).setText(param[i][0]);

                    EditText noDoc = (EditText) view.findViewById(R.id.tvDokNum);
                    noDoc.setText(value);

                    String strDate = c.getString(c.getColumnIndex(param[i][2]));
                    Date dateObj = null;
                    // A null date falls back to now, and that date is still written to UpdateSql
                    // below.
                    if(strDate != null) {
                        dateObj = FunctionsHelper.DateFromEpochOrDatetime(strDate);
                    } else {
                        dateObj = Calendar.getInstance().getTime();
                    }

                    EditText ddat = (EditText) view.findViewById(R.id.tvDokDate);

                    // The field shows the date as year-month-day, the same pattern sdf later
                    // parses back.
                    ddat.setText(DateFormat.format("yyyy-MM-dd",dateObj));

                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);

                    // Not focusable, so no keyboard opens; a click opens a date picker.
                    ddat.setFocusable(false);
                    ddat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // A fresh calendar is made on each click; the listener sets only year,
                            // month and day on it.
                            final Calendar myCalendar = Calendar.getInstance();

                            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    myCalendar.set(Calendar.YEAR, year);
                                    // DatePicker months are zero-based like Calendar.MONTH, so the
                                    // value is stored directly.
                                    myCalendar.set(Calendar.MONTH, monthOfYear);
                                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    ((AppCompatEditText) viewDate).setText(sdf.format(myCalendar.getTime()));
                                }

                            };

                            // The field's text is parsed back with sdf. Format "M" gives a
                            // one-based month, so text "...-03-..." yields 3, and the dialog gets
                            // 2 because it counts months from zero.
                            ParsePosition pos = new ParsePosition(0);
                            Date CurDate = sdf.parse(((AppCompatEditText)v).getText().toString(),pos);
                            int CurYear = Integer.parseInt(DateFormat.format("yyyy",CurDate).toString());
                            int CurMonth = Integer.parseInt(DateFormat.format("M",CurDate).toString());
                            int CurDay = Integer.parseInt(DateFormat.format("d",CurDate).toString());
                            // Must be set before the dialog shows, since onDateSet reads it.
                            viewDate = v;

                            new DatePickerDialog(v.getContext(), date, CurYear, CurMonth-1, CurDay).show();
                        }
                    });

                    /// добавляем в основной шаблон
                    layout.addView(view);
                    //первый тэг второй
                    noDoc.setId(i);
                    noDoc.setTag(param[i][1]) ;
                    // The shared filter removes apostrophes as they are typed.
                    noDoc.setFilters(new InputFilter[] { filter });
                    noDoc.addTextChangedListener(new MyTextWatcher(noDoc));
                    // The +100 offset keeps the date field's id apart from the number field's id
                    // i.
                    ddat.setId(i+100);
                    ddat.setTag(param[i][2]) ;
                    ddat.addTextChangedListener(new MyTextWatcher(ddat));
                    // Records the shown date, quoted, with " 00:00:00" appended, e.g. '...-01
                    // 00:00:00', as soon as the editor is built.
                    AddParam(ddat.getTag().toString(), ddat.getText().toString()+" 00:00:00", "'");
                }
                if (param[i].length == 2) {
                    TextView textView = new TextView(context);
                    textView.setText(param[i][0]);
                    textView.setTextSize(12);
                    layout.addView(textView);
                    EditText et = new EditText(context);

                    // lt[1] is an optional maximum length and lt[2] an optional keyboard type;
                    // empty parts are skipped.
                    String[] lt = param[i][1].split(";");
                    et.setText(value);
                    et.setId(i);
                    et.setTag(lt[0]) ;
                    et.setFreezesText(true);
                    et.setTextSize(16);
                    et.setLayoutParams(lparams);

                    et.setFilters(new InputFilter[] { filter });
                    et.addTextChangedListener(new MyTextWatcher(et));
                    layout.addView(et);
                    // setMaxLength runs after setFilters, so the apostrophe filter stays beside
                    // the length limit.
                    if(lt.length > 1 && !lt[1].equals("")) setMaxLength(et, Integer.parseInt(lt[1]));
                    if(lt.length > 2 && !lt[2].equals("")) SetKeyboardEditText(et, lt[2]);
                }
                /// добавлена поддержка сканирования штрихкодов
                if (param[i].length == 4) {
                    TextView textView = new TextView(context);
                    textView.setText(param[i][0]);
                    textView.setTextSize(12);
                    layout.addView(textView);
                    EditText et = new EditText(context);

                    String[] lt = param[i][1].split(";");
                    et.setText(value);
                    et.setId(i);
                    et.setTag(lt[0]) ;
                    et.setFreezesText(true);
                    et.setTextSize(16);
                    et.setLayoutParams(lparams);
                    et.setFilters(new InputFilter[] { filter });
                    et.addTextChangedListener(new MyTextWatcher(et));
                    layout.addView(et);
                    ////интент для сканирования eBarCode;
                    et.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // getAction is not masked, so this matches only a plain ACTION_DOWN.
                            int actionMasked = event.getAction();
                            switch (actionMasked) {
                                case MotionEvent.ACTION_DOWN: {
                                    Intent scanActivity= new Intent(Global.ACTION_SCAN);
                                    scanActivity.putExtra("SCAN_MODE", "PRODUCT_MODE");
                                    // The touched field becomes the target for the scan result.
                                    EditBarCode = (EditText) v;
                                    try {
                                        startActivityForResult(scanActivity, 2222);
                                    } catch (ActivityNotFoundException e) {
                                        // With no activity able to handle the scan intent, only a
                                        // stack trace is printed and the field keeps working as
                                        // normal input.
                                        e.printStackTrace();
                                    }
                                    break;
                                }

                            }
                            // Returning false lets the EditText still handle the touch itself
                            // (focus, cursor).
                            return false;
                        }
                    });
                    // Until a field is touched, a scan result goes to the last barcode field
                    // built.
                    EditBarCode = et;
                }
            } else {
                // One-element rows become section headers; an empty row would throw when
                // param[i][0] is read.
                View view = layoutInflater.inflate(R.layout.lvitem_header, null);
                TextView textView = (TextView)view.findViewById(R.id.tv_head);
                textView.setText(param[i][0]);
                layout.addView(view);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2222 is the request code used when the scanner is launched.
        if (requestCode == 2222) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent is expected to be non-null and to carry SCAN_RESULT.
                String inBarcode = data.getStringExtra("SCAN_RESULT");
                EditBarCode.setText(inBarcode);
            }

        }
    }

    /**
     * Maps a keyboard name to DigitsKeyListener(sign, decimal); any other name leaves the default
     * key listener.
     */
    private void SetKeyboardEditText(EditText Obj, String type) {
        switch (type) {
            case "integerplusminus":
                Obj.setKeyListener(DigitsKeyListener.getInstance(true, false));
                break;
            case "integerplus":
                Obj.setKeyListener(DigitsKeyListener.getInstance(false, false));
                break;
            case "decimalplus":
                Obj.setKeyListener(DigitsKeyListener.getInstance(false, true));
                break;
            case "decimalplusminus":
                Obj.setKeyListener(DigitsKeyListener.getInstance(true, true));
                break;
        }
    }

    private void SetMaxLenghtEditText(EditText Obj, int lenght ) {
        // Replaces the whole filter array with a single LengthFilter, unlike setMaxLength, which
        // keeps existing filters.
        Obj.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lenght) });
    }

    /**
     * Looks for an existing LengthFilter in the array returned by getFilters. If none is found, it
     * installs a copy one element longer with the new limit at the end, so other filters such as
     * the apostrophe filter stay.
     */
    public static void setMaxLength(EditText editText, int maxLength) {
        InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength);

        InputFilter[] currentFilters = editText.getFilters();
        if (currentFilters != null) {
            for(int i=0; i<currentFilters.length; i++) {
                if (currentFilters[i] instanceof InputFilter.LengthFilter) {
                    currentFilters[i] = maxLengthFilter;
                    return;
                }
            }

            InputFilter[] newFilters = new InputFilter[currentFilters.length+1];
            System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
            newFilters[currentFilters.length] = maxLengthFilter;
            editText.setFilters(newFilters);
        } else {
            editText.setFilters(new InputFilter[] { maxLengthFilter });
        }

    }
    /**
     * One shared instance keeps apostrophes out of typed values. Returning null accepts the input
     * unchanged; otherwise the inserted span comes back without quotes, so pasting O'Neil yields
     * ONeil.
     */
    public static InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String checkString = "'";
            if(source != null && ("" + source).contains(checkString)) {
                return source.subSequence(start, end).toString().replace(checkString, "");
            }
            return null;
        }
    };



    /**
     * Read-only form using the same descriptor rows as setEditViewGroup. Rows of length 2 and 4
     * show the raw column value.
     */
    public void setViewGroup(ViewGroup layout, String[][] param, Cursor c, Context context) {
        layout.removeAllViews();
        // Opens its own helper for lookups instead of using mydb.
        DataBaseHelper dbh = new DataBaseHelper(context);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < param.length; i++) {
            if(param[i].length > 1) {
                View view = layoutInflater.inflate(R.layout.lvitem_spisok_param_value, null);
                String value = c.getString(c.getColumnIndex(param[i][1].split(";")[0]));
                TextView tvParam = (TextView)view.findViewById(R.id.tv_param);
                TextView tvValue = (TextView)view.findViewById(R.id.tv_value);
                tvParam.setText(param[i][0]);

                if (param[i].length == 5) {
                    // Passes table, key column, stored value and display column to getValuePicker
                    // and shows what it returns; a null value is shown as is.
                    if (value != null)  value = dbh.getValuePicker(param[i][2], param[i][3], value, param[i][4]);
                }

                if(param[i].length == 3) {
                    /// сделать вывод надного формата даты
                    String strDate = c.getString(c.getColumnIndex(param[i][2]));
                    // Three-element rows show the number and date together as "№ number от date";
                    // with no date only the number is shown.
                    if(strDate != null) value = "№ "+ value+" от "+DateFormat.format("yyyy-MM-dd",FunctionsHelper.DateFromEpochOrDatetime(strDate));
                }

                tvValue.setText(value);
                layout.addView(view);
            } else {
                View view = layoutInflater.inflate(R.layout.lvitem_header, null);
                TextView textView = (TextView)view.findViewById(R.id.tv_head);
                textView.setText(param[i][0]);
                layout.addView(view);
            }
        }
    }
}
/*
* !    DataSupplier[0]  - имя параметра
*      DataSupplier[1]  - dbEntityParam.STAGE_COLUMN_NAME;db.RTU_COLUMN_NAME/CONSUMER_NAME/
*      DataSupplier[2]  - dbEntityParam.CATALOG_TABLE
* */
