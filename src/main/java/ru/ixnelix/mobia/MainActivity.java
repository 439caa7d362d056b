/*
 * Shows the job list from the T_JOBS table, with a search box in the app bar, a navigation drawer
 * and an exit dialog on Back. One CursorLoader with id 0 builds its SQL from the static
 * SqlListJobs, SearchFilter and SearchFilterOrderBy strings. Search input and onResume only change
 * SearchFilter or force a reload, and rows reach the list when onLoadFinished swaps the adapter's
 * cursor. A ViewBinder hides empty text cells, formats dates, joins address and room, and tints
 * the photo and geo icons. Row taps open PhotoActivity and geo-icon taps open MapActivity with
 * values read from that row.
 */
package ru.ixnelix.mobia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.util.Global;
import ru.ixnelix.mobia.util.MyUtils;

public class MainActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener, NavigationView.OnNavigationItemSelectedListener
        , LoaderManager.LoaderCallbacks<Cursor> {

    private static final int CM_DELETE_ID = 1;
    private SimpleCursorAdapter scAdapter;
    private ListView listView;
    private DataBaseHelper mydb;
    /**
     * The _id alias is the column name SimpleCursorAdapter requires; MyCursorLoader appends the
     * filter, order and limit to this.
     */
    static String SqlListJobs = "SELECT '_rowid_' _id, * FROM T_JOBS";
    /**
     * Static so the static MyCursorLoader can read it; empty means no WHERE clause, otherwise it
     * holds " WHERE " plus the condition from getFilterSql.
     */
    static String SearchFilter;
    private String[] from;
    /**
     * Placed after the filter and before " LIMIT 1000", so rows with the latest DTC come first.
     */
    static String SearchFilterOrderBy = " order by DTC desc";
    private static final int OM_SPRAVKA = 100;
    private static final int OM_NASTROJKA = 101;
    private static final int OM_SORTDATEDESC = 201;
    private static final int OM_SORTDATEASC = 202;
    /**
     * Built once in onCreate and shown each time Back is pressed.
     */
    AlertDialog.Builder ad;
    Context context=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_main);
//materialDesign
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initMenuNavigation();
//databaseList
        SearchFilter = "";
        mydb = new DataBaseHelper(this);
        listView = (ListView) findViewById(R.id.listView);
        // формируем столбцы сопоставления
        from = new String[]{"ADDR_NAME", "DTC", "TO_M_C", "FR_MC_R", "END_VALID", "END_INVALID", "PHOTO", "ADDR_CODE_LATIT"};
        int[] to = new int[]{R.id.tvAddr,
                R.id.tvDate,
                R.id.tvStatus1,
                R.id.tvStatus2,
                R.id.tvStatus3,
                R.id.tvStatus4,
                R.id.ivPhoto,
                R.id.ivGeo};
        // создааем адаптер и настраиваем список
        scAdapter = new SimpleCursorAdapter(this, R.layout.lvitem_m_msg, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(scAdapter);
        // создаем лоадер для чтения данных
        if (savedInstanceState == null) {
            // A fresh start creates loader 0; after recreation restartLoader drops the kept loader
            // and builds a new one through onCreateLoader.
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            // теперь данные сохраняются при переворотах экрана, а поэтому просто рестартим лоадер.
            getSupportLoaderManager().restartLoader(0, null, this);
        }

        scAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returning true means the view was filled here; returning false lets the adapter
            // apply its default binding.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // A text column holding null hides its view and then falls through to the switch,
                // where tvAddr is still filled and the other text views return false.
                if ((view instanceof TextView) && (cursor.getString(columnIndex) == null)) {
                    view.setVisibility(View.GONE);
//Показываем колонку раз есть данные
                } else if (view instanceof TextView) {
                    view.setVisibility(View.VISIBLE);
                    //Преобразуем даты в человеческий формат
                    boolean isDateColumn = (view.getId() == R.id.tvDate);
                    boolean isStatusColumn = (view.getId() == R.id.tvStatus1);
                    // The date and all four status columns go through MyUtils.StringToDate;
                    // because this returns first, the tvStatus2 case below is reached only with a
                    // null value.
                    if (isDateColumn | isStatusColumn | view.getId() == R.id.tvStatus2
                            | view.getId() == R.id.tvStatus3 | view.getId() == R.id.tvStatus4) {
                        ((TextView) view).setText(MyUtils.StringToDate(cursor.getString(columnIndex)));
                        return true;
                    }
                }
                switch (view.getId()) {
                    case R.id.tvStatus2:
                        TextView textView = (TextView) view;
                        break;
                    case R.id.tvAddr: {
                        TextView tAddr = (TextView) view;
                        // Expects ROOM not to be null; an empty ROOM adds nothing, while ADDR_NAME
                        // "A" with ROOM "12" gives "A, кв.12".
                        String room = cursor.getString(cursor.getColumnIndex("ROOM")).isEmpty() ? "" : ", кв." + cursor.getString(cursor.getColumnIndex("ROOM"));
                        String addr = "" + cursor.getString(cursor.getColumnIndex("ADDR_NAME"));
                        tAddr.setText(addr + room);
                        return true;
                    }
                    case R.id.ivGeo: {
                        ImageView ivImageView = (ImageView) view;
                        if (ivImageView != null) {
                            // The tint shows whether the row has a latitude; the click listener is
                            // attached in both cases, so the map opens either way.
                            if (cursor.getString(columnIndex) != null) {
                                ivImageView.setColorFilter(getBaseContext().getResources().getColor(R.color.colorPrimaryDark));
                            } else
                                ivImageView.setColorFilter(getBaseContext().getResources().getColor(R.color.colorLineGray));
                            ivImageView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The click reads the adapter's current cursor at the tapped
                                    // icon's row, because the cursor given to setViewValue has
                                    // since moved to other rows.
                                    Cursor cursor = scAdapter.getCursor();
                                    int position = listView.getPositionForView(v);
                                    cursor.moveToPosition(position);
                                    Intent intent = new Intent(getApplicationContext(), MapActivity.class);
                                    intent.putExtra("ID", cursor.getString(cursor.getColumnIndex("ID")));
                                    String latit = cursor.getString(cursor.getColumnIndex("ADDR_CODE_LATIT"));
                                    // GEO becomes "latitude, longitude", e.g. "55.7, 37.6", or
                                    // null whenever the latitude is null, whatever the longitude
                                    // holds.
                                    intent.putExtra("GEO", latit == null ? null : latit + ", " + cursor.getString(cursor.getColumnIndex("ADDR_CODE_LONGIT")));
                                    intent.putExtra("ROOM", cursor.getString(cursor.getColumnIndex("ROOM")).isEmpty() ? "" : ", кв." + cursor.getString(cursor.getColumnIndex("ROOM")));
                                    intent.putExtra("ADDR_NAME", cursor.getString(cursor.getColumnIndex("ADDR_NAME")));
                                    intent.putExtra("NAME", cursor.getString(cursor.getColumnIndex("ID")));

                                    // OM_SPRAVKA serves as the request code here.
                                    startActivityForResult(intent, OM_SPRAVKA);
                                }
                            });
                        }
                        return true;
                    }
                    case R.id.ivPhoto: {
                        ImageView iPhotoView = (ImageView) view;
                        if (iPhotoView != null) {
                            // Tinted by whether the PHOTO blob is present.
                            if (cursor.getBlob(columnIndex) != null) {
                                iPhotoView.setColorFilter(getBaseContext().getResources().getColor(R.color.colorPrimaryDark));
                            } else
                                iPhotoView.setColorFilter(getBaseContext().getResources().getColor(R.color.colorLineGray));
                        }
                        return true;
                    }
                }
                return false;
            }

        });
//При нажатии на строку списка открывается pending задания
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View view,
                                    int position, long id) {
                // Moves the shared adapter cursor to the tapped row before any column is read.
                Cursor cursor = scAdapter.getCursor();
                cursor.moveToPosition(position);
                // The photo bytes travel through the Global field rather than the intent extras.
                Global.ph = cursor.getBlob(cursor.getColumnIndex("PHOTO"));
                String jobId = cursor.getString(cursor.getColumnIndex("ID"));
                String metering = cursor.getString(cursor.getColumnIndex("METERING"));
                String geo_point = cursor.getString(cursor.getColumnIndex("GPS_POINT"));
                // A row with no FR_MC_R value opens in edit mode.
                boolean isEdit = (cursor.getString(cursor.getColumnIndex("FR_MC_R")) == null);
                Intent intent = new Intent(getApplicationContext(), PhotoActivity.class);
                intent.putExtra("ID", jobId);
                intent.putExtra("ISEDIT", isEdit);
                intent.putExtra("METERING", metering);
                intent.putExtra("GPS_POINT", geo_point);
                startActivity(intent);

            }
        });
//AlertExitDialog
        createAlertExitDialog();
    }

    //AlertExitDialog
    private void createAlertExitDialog() {
        ad = new AlertDialog.Builder(this);
        ad.setTitle("Выход");  // заголовок
        ad.setMessage("Выйти в форму логина?"); // сообщение
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Вышли",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Отмена",
                        Toast.LENGTH_SHORT).show();
            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Отмена",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

//alert dialog prevents to close activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the stored credentials before the dialog appears, so they are gone even if
        // the user then picks No; returning true keeps the activity open until Yes calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Global.pass="";
            Global.login="";
            ad.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
//END_AlertExitDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new SearchView is made each time the menu is built; it becomes the action view of the
        // added item and sends its text changes to this activity.
        SearchView searchView = new SearchView(this);

        MenuItem search = menu.add("Поиск");
        search.setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        searchView.setOnQueryTextListener(this);
//Меняем цвет иконок searchView
        MyUtils.SetAppBarIcons(searchView, getResources(), getString(R.string.search_task_hint_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes before any navigation starts.
        drawer.closeDrawers();

        int id = menuItem.getItemId();
        Intent intent = null;
        if (id == R.id.nav_objects) {
            // Picking the objects item starts another MainActivity on top of this one.
            intent = new Intent(this, MainActivity.class);
        } else if (id == R.id.nav_refresh_data) {
            intent = new Intent(getApplicationContext(), RegisterDeviceActivity.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    private void initMenuNavigation() {
        //materialDesign
        Toolbar toolbarNavigation = (Toolbar) findViewById(R.id.toolbar);
        toolbarNavigation.setTitle("Задания");

        setSupportActionBar(toolbarNavigation);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbarNavigation, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        // Reloads on every return to the screen so the list reflects the table's current rows;
        // loader 0 exists by then because onCreate set it up.
        getSupportLoaderManager().getLoader(0).forceLoad();
        super.onResume();
    }

    //Loader
    static class MyCursorLoader extends CursorLoader {

        DataBaseHelper db;

        public MyCursorLoader(Context context, DataBaseHelper db) {
            super(context);
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // With no search this runs SELECT '_rowid_' _id, * FROM T_JOBS order by DTC desc LIMIT
            // 1000, so the list holds at most 1000 rows.
            Cursor cursor = db.getCursor(SqlListJobs + SearchFilter + SearchFilterOrderBy + " LIMIT 1000");
            return cursor;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Every id gets the same kind of loader, built with this activity's DataBaseHelper.
        return new MyCursorLoader(this, mydb);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the loader manages the cursors
        // it delivered.
        scAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clearing the cursor stops the adapter from using one the loader is about to close.
        scAdapter.swapCursor(null);
    }

    //SEARCH view ITEMS
    @Override
    public boolean onQueryTextChange(String newText) {
// Called when text changes
        String[] arr_pole = new String[2];
        arr_pole[0] = "ADDR_NAME";
        arr_pole[1] = "ROOM";
        // Each text change rebuilds the filter over ADDR_NAME and ROOM through getFilterSql and
        // forces loader 0 to rerun, so the list follows every keystroke.
        SearchFilter = " WHERE " + mydb.getFilterSql(newText, arr_pole);
        getSupportLoaderManager().getLoader(0).forceLoad();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Called when user presses submit
        return false;
    }


}
