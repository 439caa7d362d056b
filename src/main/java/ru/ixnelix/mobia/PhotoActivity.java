/*
 * Shows and edits the meter reading and photo of one record, identified by the ID, ISEDIT,
 * METERING and GPS_POINT extras of the launching Intent. The photo lives in the static Global.ph
 * byte array, shared with other screens. In edit mode a menu action checks permissions and
 * location, then launches the camera to write a full-size file under Global.fotoFolder.
 * onActivityResult downsamples that file, recompresses it into Global.ph and clears GPS_POINT.
 * onSaveClick resolves coordinates, stores everything through SetMetering and, if Ready is
 * checked, marks the job through JobReady.
 */
package ru.ixnelix.mobia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;
import java.util.UUID;

import ru.ixnelix.mobia.UIData.JobReady;
import ru.ixnelix.mobia.UIData.SetMetering;
import ru.ixnelix.mobia.util.GPSTracker;
import ru.ixnelix.mobia.util.Global;

public class PhotoActivity extends AppCompatActivity {

    final String TAG = "myLogs";
    EditText etCounter;
    CheckBox cbReady;
    ImageView ivPhoto;
    /**
     * Either "lat, long" from the Intent, or null, which makes onSaveClick read the current
     * position from GPSTracker.
     */
    String GPS_POINT;

    private static final int OM_PHOTO = 102;

    String METERING;
    long ID;
    boolean ISEDIT;

    private Uri mOutputFileUri;
    private static final int REQUEST_Cam = 1;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static int TAKE_PICTURE = 5;
    private static String[] PERMISSIONS_Cam = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Absolute path of the camera output file, built from Global.fotoFolder and Global.fotoName.
     */
    private String DEST;

    GPSTracker gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);
        // Show the Up button in the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        etCounter = findViewById(R.id.editText);
        ivPhoto = findViewById(R.id.imageViewPhoto);
        cbReady = findViewById(R.id.checkBoxReady);
        Button btnSave = findViewById(R.id.btnSave);
        Button btnCancel = findViewById(R.id.btnCancel);


        // Long.parseLong throws NumberFormatException when the ID extra is missing or not numeric.
        ID = Long.parseLong(getIntent().getStringExtra("ID"));
        // A missing ISEDIT extra means the screen is editable.
        ISEDIT = getIntent().getBooleanExtra("ISEDIT", true);
        METERING = getIntent().getStringExtra("METERING");
        GPS_POINT = getIntent().getStringExtra("GPS_POINT");


        etCounter.setText(METERING);

        // In read-only mode the record is shown as ready, and every input and button is disabled.
        if (!ISEDIT) {
            etCounter.setEnabled(false);
            cbReady.setChecked(true);
            cbReady.setEnabled(false);
            btnSave.setEnabled(false);
            btnCancel.setEnabled(false);
        }
        // Shows whatever photo Global.ph currently holds, possibly from an earlier capture.
        setIvPhoto(Global.ph);

    }

    public void setIvPhoto(byte[] photo) {
        if(photo!=null){
            Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            ivPhoto.setImageBitmap(Bitmap.createBitmap(bmp));
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The camera action is offered only in edit mode.
        if (ISEDIT) {
            menu.add(0, OM_PHOTO, 0, "Добавить фото объекта")
                    .setIcon(R.drawable.camera)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {


            case android.R.id.home:
                super.onBackPressed();
                return true;

            case OM_PHOTO:
                // When permissions are missing, isCameraPermissionGranted requests them and
                // returns false, and the capture resumes from onRequestPermissionsResult.
                if(isCameraPermissionGranted()) {
                    // Built once and reused by onSaveClick.
                    if(gps==null) gps = new GPSTracker(PhotoActivity.this, PhotoActivity.this);
                    if (!(gps.canGetLocation())) {
                        gps.showSettingsAlert();
                    } else {
                        saveFullImage();
                    }
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void saveFullImage() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        UUID uuid = UUID.randomUUID();
        // The record ID plus a random UUID, e.g. photo_42_<uuid>.jpg, gives each shot of the same
        // record its own file. The name is stored in Global so onActivityResult can find the file.
        Global.fotoName = "photo_" + ID + "_" + uuid.toString() + ".jpg";
        DEST = Environment.getExternalStorageDirectory().getAbsolutePath() + Global.fotoFolder + Global.fotoName;

        File _myFile = new File(DEST);
        // The folder tree must exist before the camera app writes into it.
        if (!_myFile.getParentFile().exists()) _myFile.getParentFile().mkdirs();


        // getUriForFile throws IllegalArgumentException unless a FileProvider with the authority
        // "<package>.provider" covers this path.
        mOutputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", _myFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);

        // If no app handles image capture, nothing is launched and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, TAKE_PICTURE);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if ((requestCode == TAKE_PICTURE && resultCode == RESULT_OK)) {

            Bitmap bitmap = null; ByteArrayOutputStream blob = null;

            // Before layout the view size is 0; the 1000-pixel fallback also keeps the divisions
            // below from dividing by zero.
            int targetWidth = (ivPhoto.getWidth() == 0) ? 1000 : ivPhoto.getWidth();
            int targetHeight = (ivPhoto.getHeight() == 0) ? 1000 : ivPhoto.getHeight();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();

            // This first decode reads only the image dimensions into bmOptions and allocates no
            // pixels.
            bmOptions.inJustDecodeBounds = true;
            // The path is rebuilt from Global.fotoName rather than taken from the field set in
            // saveFullImage.
            DEST = Environment.getExternalStorageDirectory().getAbsolutePath() + Global.fotoFolder + Global.fotoName;

            BitmapFactory.decodeFile(DEST, bmOptions);


            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Example: a 4000x3000 photo with a 1000x1000 target gives min(4, 3) = 3. The decoder
            // rounds this down to the power of two 2 and yields 2000x1500. A photo smaller than
            // the target gives 0, which the decoder treats as 1.
            int scaleFactor = Math.min(photoW / targetWidth, photoH / targetHeight);

            // Устанавливаем св-ва BitmapFactory.Options для декодирования изображения
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(DEST, bmOptions);

            blob = new ByteArrayOutputStream();
            // Recompressed to JPEG at quality 70; these bytes, not the full-size file, are what
            // the save stores.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, blob);

            Global.ph = blob.toByteArray();

            setIvPhoto(Global.ph);
            // A new photo discards the stored point, so the save takes the current location.
            GPS_POINT=null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result, the CAMERA entry of PERMISSIONS_Cam, is examined, and requestCode
        // is not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e("PDF", "Permission: получено, идем Camera");

            saveFullImage();

        } else {
            Toast.makeText(this, "Разрешение не получено", Toast.LENGTH_LONG).show();
        }
    }

    //Проверка доступа к камере и хранилищу, при отсутствии - запрос разрешений
    public  boolean isCameraPermissionGranted() {
        int permissionCamera = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        int permissionWrite = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= 23) {

            // Non-short-circuit &, but all three results are already computed; every permission
            // must be granted.
            if ((permissionCamera == PackageManager.PERMISSION_GRANTED)
                    & (permissionWrite == PackageManager.PERMISSION_GRANTED)
                    & (permissionRead == PackageManager.PERMISSION_GRANTED)) {
                Log.v("FileCam", "Permission is granted"); return true;
            } else {
                Log.v("FileCam", "Permission is revoked");
                // All three permissions are requested together; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS_Cam, REQUEST_Cam);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("PDF", "Permission is granted"); return true;
        }
    }

    public void onSaveClick(View view) {

        String metering = etCounter.getText().toString();

        Boolean isReady = cbReady.isChecked();
        String _LAT = "";
        String _LONG = "";

        // Coordinates of exactly 0,0 count as no fix, and the save is abandoned with a message.
        if(GPS_POINT==null) {
            if (gps == null)
                gps = new GPSTracker(PhotoActivity.this, PhotoActivity.this);
            _LAT = "" + gps.getLatitude();
            _LONG = "" + gps.getLongitude();
            if (gps.getLatitude() == 0 && gps.getLongitude() == 0) {
                Toast.makeText(getApplicationContext(), "Координаты не получены. Данные не сохранены!", Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            // Example: "55.75, 37.61" splits into "55.75" and "37.61"; any other shape leaves both
            // blank. An empty GPS_POINT also leaves both empty.
            if(!GPS_POINT.equals("")){
                String[] ss = GPS_POINT.split(", ");
                if(ss.length==2){
                    _LAT=ss[0];
                    _LONG=ss[1];
                }else{
                    _LAT="";
                    _LONG="";
                }
            }
        }

        SetMetering setResultMeteringDao = new SetMetering(this);
        // Stores the reading, the shared photo bytes and the coordinates; the result is true on
        // success.
        Boolean i = setResultMeteringDao.setMetering(ID, metering, Global.ph, _LAT, _LONG);

        if (i)
        {
            Toast.makeText(getApplicationContext(), "Данные сохранены.", Toast.LENGTH_LONG).show();

            // The ready status needs both a non-empty reading and a photo. Otherwise a message
            // lists what is missing, and the screen stays open even though the data was saved.
            if(isReady){

                //Поставить метку - готово
               if(!metering.equals("")&&Global.ph!=null) {
                    JobReady jobReadyDao = new JobReady(this);
                    Boolean r = jobReadyDao.jobReady(ID);

                    if(r) {
                        Toast.makeText(getApplicationContext(), "Статус установлен.", Toast.LENGTH_LONG).show();
                        super.onBackPressed();

                    }
                    else{
                        Toast.makeText(getApplicationContext(), "Ошибка установки статуса", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                {
                   String s = "";
                   String p ="";
                   if(metering.equals("")) s="\r\nОтсутствуют данные счетчика";
                   if(Global.ph==null) p="\r\nОтсутствует фото счетчика";
                   Toast.makeText(getApplicationContext(), "Статус НЕ установлен."+s+p, Toast.LENGTH_LONG).show();
                   return;
                }

            }
            // Reached after a successful save, whether or not the ready status was set.
            super.onBackPressed();
        }
        else {
            Toast.makeText(getApplicationContext(), "Ошибка сохранения", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Leaves without saving; Global.ph keeps any photo taken on this screen.
     */
    public void onCancelClick(View view) {
        super.onBackPressed();
    }
}
