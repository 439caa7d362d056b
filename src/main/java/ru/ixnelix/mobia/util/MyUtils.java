/*
 * Collects static helpers used across screens. They bind the login spinner and version text from
 * local DataBaseHelper tables, restyle a SearchView and add fixed menu items. They also toggle
 * rows in R_FAVORITE, fetch text or a file over HTTP, compare server and local user lists, and
 * format dates with the shared mformat pattern. Most methods open their own DataBaseHelper or
 * receive one as an argument. Only the private time and getMap need an instance, which holds the
 * Context.
 */
package ru.ixnelix.mobia.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.R;
import ru.ixnelix.mobia.common.JobRow;

public class MyUtils {

    private Context mContext;

    public MyUtils(Context context) {
        mContext = context;
    }

    /**
     * Shared "yyyy-MM-dd HH:mm" pattern used by StringToDate and getMap. Being static, one
     * instance serves every caller.
     */
    public static SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private String time() {
        Calendar c = Calendar.getInstance();
        // Formats the current moment as day, default-locale short month name, year, and 12-hour
        // clock time with seconds.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss", Locale.getDefault());
        return df.format(c.getTime());
    }

    private static final int OM_SPRAVKA = 100;
    private static final int OM_NASTROJKA = 101;

    /**
     * Fills the spinner from LOCAL_USERS sorted by name, showing USERNAME in each item. The cursor
     * stays with the adapter and is not closed here.
     */
    public static void bindSpinLoginName(Spinner spinName, Context context) {
        Cursor cursorLogin = getCursorSpinLogin(context);
        String[] from = {"USERNAME"};
        int[] to = {android.R.id.text1};

        SimpleCursorAdapter adapterLogin = new SimpleCursorAdapter(context, R.layout.spinner_item, cursorLogin, from, to, 0);
        adapterLogin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinName.setAdapter(adapterLogin);
    }

    public static void bindTvVersion(TextView tvVersion, Context context) {
        tvVersion.setText( "Версия прил.: " + Global.VersionCurrent);
        // The second call reads back the first line, so the database version from
        // GetVersionDataBase is appended on its own line.
        tvVersion.setText(tvVersion.getText() + "\n     Версия базы: " + GetVersionDataBase(context));
    }

    public static Cursor getCursorSpinLogin(Context context) {
        DataBaseHelper mydb = new DataBaseHelper(context);
        // `_rowid_` is aliased to _id because SimpleCursorAdapter requires a column of that name.
        return mydb.getCursor("SELECT `_rowid_` _id,USERNAME FROM `LOCAL_USERS` ORDER BY `USERNAME`");
    }

    /**
     * Recolors a SearchView: it swaps the search button icon through the private mSearchButton
     * field, whitens the close button and text, and prefixes the hint with a search icon.
     * Reflection failures are printed and skipped. The close button and text view must still be
     * found by their framework ids, or the casts and calls between the two try blocks throw.
     */
    public static void SetAppBarIcons(SearchView searchView, Resources resources, String argHint) {
        try {
            Field searchField = SearchView.class.getDeclaredField("mSearchButton");
            searchField.setAccessible(true);
            ImageView searchBtnImage = (ImageView)searchField.get(searchView);
            searchBtnImage.setImageResource(R.drawable.ic_search_white_24dp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView closeBtn = (ImageView)searchView.findViewById(resources.getIdentifier("android:id/search_close_btn", null, null));
        closeBtn.setColorFilter(Color.parseColor("#CCCCCC"));
        closeBtn.setImageResource(R.drawable.ic_close_white_24dp);

        EditText searchTextView = (EditText)searchView.findViewById(resources.getIdentifier("android:id/search_src_text", null, null));
        searchTextView.setTextColor(Color.WHITE);
        searchTextView.setHintTextColor(Color.LTGRAY);

        try {
            // Looked up with the same search_src_text id as searchTextView, so the reflective
            // getTextSize and setHint calls reach the SearchAutoComplete text field.
            View searchPlate = searchView.findViewById(resources.getIdentifier("android:id/search_src_text", null, null));
            final Class<?> hintClass = Class.forName("android.widget.SearchView$SearchAutoComplete");
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            stopHint.append(argHint);
            Drawable searchIcon = resources.getDrawable(R.drawable.ic_search_white_24dp);
            // The icon is drawn square at 1.25 times the text size; for example, 48 px text gives
            // a 60 px icon.
            int textSize = (int)((Float) hintClass.getMethod("getTextSize").invoke(searchPlate) * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);
            // The image span covers only index 1, the middle of the three leading spaces, so one
            // space stays on each side of the icon before argHint.
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintClass.getMethod("setHint", CharSequence.class).invoke(searchPlate, stopHint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Быстрое добавление пунктов меню */
    public static void MenuAddSpravka(Menu menu) {
        // Group 2 with ids 100 and 101, ordered help first and then settings.
        menu.add(2, OM_SPRAVKA, 0, "Справка");
        menu.add(2, OM_NASTROJKA, 1, "Настройки");
    }

    public static void MenuAddFragmentEdit(Menu menu, String mode) {

        // Nothing is added unless Global.EditMMsg is set. When it is, "EDIT" mode gets the save
        // item (id 104) and any other mode gets the edit item (id 101).
        if (Global.EditMMsg) {
            if (!"EDIT".equals(mode)) {
                menu.add(Menu.NONE, 101, 0, "Редактировать")
                        .setIcon(R.drawable.ic_create_white_24dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(Menu.NONE, 104, 0, "Сохранить")
                        .setIcon(R.drawable.ic_save_white_24dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    public static void MenuAddFavorite(Menu menu, String FavoriteMode, int menuId) {
        // "LEFT" offers the favorites-only filter with an outlined star. Any other mode, including
        // null, offers show-all with a filled star; both items use the caller's menuId.
        if ("LEFT".equals(FavoriteMode)) {
            menu.add(Menu.NONE, menuId, 0, "Только избранные")
                    .setIcon(R.drawable.ic_star_border_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(Menu.NONE, menuId, 0, "Показать все")
                    .setIcon(R.drawable.ic_star_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Binds one list row's star. The row counts as a favorite when its "table_id" column equals
     * its own id column, and the star image and tint show that.
     */
    public static void setFavorite(View view, Cursor cursor, SimpleCursorAdapter scAdapter, ListView listView,
                                   final DataBaseHelper mydb, final LoaderManager lm, final Context context,
                                   final String table_name, final String table_id_column_name) {
        ImageView ivFav = (ImageView)view;
        if (ivFav != null) {
            final int tableId = cursor.getInt(cursor.getColumnIndex("table_id"));
            int id = cursor.getInt(cursor.getColumnIndex(table_id_column_name));
            // The tag keeps the table_id seen at bind time, and the click handler compares it with
            // the row id to decide whether to remove or add.
            ivFav.setTag(tableId);
            if (tableId == id) {
                ivFav.setImageResource(R.drawable.ic_star_black_36dp);
                ivFav.setColorFilter(context.getResources().getColor(R.color.colorFavYellow));
            } else {
                ivFav.setImageResource(R.drawable.ic_star_border_black_36dp);
                ivFav.setColorFilter(context.getResources().getColor(R.color.colorLineGray));
            }

            ivFav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String sql;
                    Cursor mCursor = scAdapter.getCursor();
                    // The adapter cursor is moved to the clicked row's position, since by click
                    // time it may point at a different row.
                    mCursor.moveToPosition(listView.getPositionForView(view));
                    int id = mCursor.getInt(mCursor.getColumnIndex(table_id_column_name));
                    if (Integer.parseInt(((ImageView)view).getTag().toString()) == id) {
                        sql = String.format("DELETE FROM R_FAVORITE WHERE table_name = '%s' and table_id = %s",
                                table_name, id);
                    } else {
                        sql = String.format("INSERT INTO R_FAVORITE " +
                                        " (table_name, table_id) VALUES ('%s',%s)",
                                table_name, id);
                    }
                    // After the change, loader 0 is forced to reload, so rows are rebound with
                    // fresh table_id values and their tags and stars follow.
                    mydb.DUI(sql);
                    lm.getLoader(0).forceLoad();
                }
            });
        }
    }

    /**
     * Performs a blocking GET on server_uri:server_port/argument, so it must run off the main
     * thread, and returns "" unless the status is 200. With command "file", the body is saved
     * under ApkFileName in external storage and that name is returned. Otherwise the body's lines
     * are returned joined with no separators. Network and I/O errors are printed and give "".
     */
    public static String runHttpGet(String command, String argument, Context context) {
        String responseString = "";
        HttpClient httpClient = new DefaultHttpClient();

        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) + ":" +
                context.getString(R.string.server_port) + "/" + argument).buildUpon();
        String url = builder.build().toString();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                InputStream inputStream = response.getEntity().getContent();

                if(command.compareTo("file") == 0 ) {
                    try {
                        File file = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.ApkFileName));
                        OutputStream os = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[4096];
                            int length;
                            // Copies in 4096-byte chunks until read returns -1. The output and
                            // input streams are both closed even if writing fails.
                            while ((length = inputStream.read(buffer)) != -1) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();
                        } finally {
                            try { os.close(); }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    } finally {
                        inputStream.close();
                    }
                    responseString = context.getString(R.string.ApkFileName);

                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builderRet = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builderRet.append(line);
                    }
                    responseString = builderRet.toString();
                }

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * True only when the server's user names (the map keys) and LOCAL_USERS.USERNAME hold the same
     * names after sorting, compared element by element; passwords are ignored. Either side being
     * empty gives false. For example, keys {b, a} and rows a, b match, while rows a, a, b do not,
     * as the lengths differ.
     */
    public static boolean compareUsers(HashMap<String, String> dUsers, Context context) {
        DataBaseHelper mydb = new DataBaseHelper(context);

        String[] webUsers = dUsers.keySet().toArray(new String[0]);
        if (webUsers.length == 0) {
            return false;
        }
        Arrays.sort(webUsers);

        String sql = "SELECT USERNAME FROM LOCAL_USERS";
        Cursor dbCursor = mydb.getCursor(sql);
        if (dbCursor.getCount() == 0) {
            dbCursor.close();
            return false;
        }
        String[] dbUsers = arrayFromCursor(dbCursor, "USERNAME");
        dbCursor.close();
        Arrays.sort(dbUsers);

        return Arrays.equals(webUsers, dbUsers);
    }

    /**
     * Copies one column from every row into an array sized to getCount, starting at the first row.
     * The cursor is left past the last row and is not closed.
     */
    public static String[] arrayFromCursor(Cursor cursor, String colName) {
        int length = cursor.getCount();
        String[] array = new String[length];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < length; i++) {
                array[i] = cursor.getString(cursor.getColumnIndex(colName));
                cursor.moveToNext();
            }
        }
        return array;
    }

    /**
     * API 24 and later require a flags argument, and FROM_HTML_MODE_LEGACY keeps the behavior of
     * the single-argument call used on older versions.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Reads VALUE from the R_SYSTEM row named 'VersuonDateBase'. That row must exist, since
     * getString is called right after moveToFirst.
     */
    public static String GetVersionDataBase(Context context) {
        DataBaseHelper mydb = new DataBaseHelper(context);
        Cursor curs1 = mydb.getCursor("SELECT `_rowid_` _id,VALUE FROM `R_SYSTEM` where NAME = 'VersuonDateBase'");
        curs1.moveToFirst();
        String version = curs1.getString(curs1.getColumnIndex("VALUE"));
        curs1.close();
        return version;
    }

    /**
     * Normalizes a date string to "yyyy-MM-dd HH:mm". Single-digit fields come back zero-padded,
     * and any text after the minutes, such as seconds, is dropped because parse stops at the end
     * of the pattern. Unparsable input is returned unchanged.
     */
    public static String StringToDate(String DateS) {
        Date d = null;
        try { d = mformat.parse(DateS); } catch (ParseException e) { e.printStackTrace(); return DateS; }
        DateS = mformat.format(d);
        return DateS;
    }

    /**
     * Turns job rows into display maps. The address gains " кв." and the room when ROOM is
     * non-empty. Each date is formatted with mformat, with "нет" for a missing DTC and "" for each
     * other missing date.
     */
    private List<Map<String, String>> getMap(List<JobRow> dataRows) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i=0; i < dataRows.size(); i++) {
            JobRow dataRow = dataRows.get(i);
            Map<String, String> data = new HashMap<>();
            data.put("ADDR_NAME", dataRow.ADDR_NAME
                    + (dataRow.ROOM.isEmpty() ? "" : " кв."+dataRow.ROOM));
            data.put("DTC", (dataRow.DTC != null ? mformat.format(dataRow.DTC.date) : "нет"));
            data.put("TO_M_C", (dataRow.TO_M_C != null ? mformat.format(dataRow.TO_M_C.date) : ""));
            data.put("FR_MC_R", (dataRow.FR_MC_R != null ? mformat.format(dataRow.FR_MC_R.date) : ""));
            data.put("END_VALID", (dataRow.END_VALID != null ? mformat.format(dataRow.END_VALID.date) : ""));
            data.put("END_INVALID", (dataRow.END_INVALID != null ? mformat.format(dataRow.END_INVALID.date) : ""));
            rows.add(data);
        }
        return rows;
    }
}
