package ru.ixnelix.mobia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import ru.ixnelix.mobia.util.CoreActivity;

/**
 * Device registration and data refresh: a registered device gets its database from the server and
 * the screen returns to the list; otherwise it shows the server's reply or the user's code.
 */
public class RegisterDeviceActivity extends AppCompatActivity {

    TextView tvAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvAnswer = new TextView(this);
        setContentView(tvAnswer);
        setTitle("Регистрация устройства");

        CoreActivity coreActivity = new CoreActivity(this);
        String answer = coreActivity.is_devise_registration_Async();
        if (answer.isEmpty()) {
            boolean loaded = coreActivity.download_databaseAsync();
            Toast.makeText(getApplicationContext(),
                    loaded ? "Данные обновлены." : "Ошибка загрузки БД.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            tvAnswer.setText(answer);
        }
    }
}
