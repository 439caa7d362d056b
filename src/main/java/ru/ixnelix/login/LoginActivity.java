/*
 * Shows the activity_login2 layout and nothing more; the password field, the public static version
 * label and the spinner are declared but not assigned here.
 */
package ru.ixnelix.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.ixnelix.mobia.R;

public class LoginActivity extends Activity {

    Context mContext;

    private EditText mPassView;
    public static TextView tvVersion;
    public static Spinner loginspin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
    }

}
