/*
 * An entry screen that tries to connect with the stored login and password each time it comes to
 * the front and, on success, replaces itself with MainActivity in a fresh task. While connecting
 * it shows a progress bar and a wait message and hides the connect button. On failure the button
 * comes back with a need-authorization message when both stored credentials are empty, or with the
 * error text otherwise. Back is disabled, and the options menu hides its database, task and
 * dictionary items, leaving the parameters entry in use.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.NetInteraction.Connection;

public class AuthActivity extends AppCompatActivity {
    private Context curCtx;
    private Button btn_main_connect;
    private ProgressBar pb_main_loading;
    private TextView tv_main_load_info;

    /**
     * Read once in onCreate with empty-string defaults and not reread in onResume; used only to
     * choose the failure message.
     */
    private String userLogin;
    private String userPassword;

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        curCtx = getApplicationContext();

        //настройка ActionBar, присвоение ему имени
        Toolbar toolbar = findViewById(R.id.tb_main_action_bar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.auth_name));


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        userLogin = sharedPreferences.getString(curCtx.getString(R.string.pref_key_user_login), "");
        userPassword = sharedPreferences.getString(curCtx.getString(R.string.pref_key_user_password), "");

        tv_main_load_info = findViewById(R.id.tv_main_load_info);
        pb_main_loading = findViewById(R.id.pb_main_loading);
        btn_main_connect = findViewById(R.id.btn_main_connect);

        btn_main_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same waiting-state updates as in onResume follow the connect call.
                connect();
                tv_main_load_info.setText(R.string.auth_connect_wait);
                pb_main_loading.setVisibility(View.VISIBLE);
                btn_main_connect.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_options_menu, menu);

        menu.findItem(R.id.item_mm_clear_db).setVisible(false);
        menu.findItem(R.id.item_mm_getTasks).setVisible(false);
        menu.findItem(R.id.item_mm_getDitionaries).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_mm_params: //"Параметры"
                Intent settingsActivity = new Intent(this, PrefActivity.class);
                startActivity(settingsActivity);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The empty body keeps the user on this screen when back is pressed.
     */
    @Override
    public void onBackPressed() {
        //запрет на выход
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so returning from the
        // parameters screen retries the connection.
        connect();
        tv_main_load_info.setText(R.string.auth_connect_wait);
        pb_main_loading.setVisibility(View.VISIBLE);
        btn_main_connect.setVisibility(View.INVISIBLE);
    }

    void connect() {
        btn_main_connect.setVisibility(View.INVISIBLE);

        Connection connection = new Connection(this);
        connection.setOnConnectionEstabilish(new ComplexTypes.OnConnectionEstabilish() {
            @Override
            public void onSuccess(String result) {
                tv_main_load_info.setText(R.string.auth_connect_true);
                pb_main_loading.setVisibility(View.GONE);

                // The button stays hidden on success because getData moves on to MainActivity.
                btn_main_connect.setVisibility(View.INVISIBLE);
                //запрос данных
                getData();
            }

            @Override
            public void onFailure(Exception exception) {
                // When both values are empty nothing was configured, so an authorization prompt
                // replaces the error text.
                if (userLogin.equals("") && userPassword.equals("")) {
                    tv_main_load_info.setText(curCtx.getString(R.string.auth_connect_need_auth));
                } else {
                    tv_main_load_info.setText(String.format(curCtx.getString(R.string.auth_connect_false), exception.getMessage()));
                }
                pb_main_loading.setVisibility(View.GONE);

                btn_main_connect.setVisibility(View.VISIBLE);
            }
        });
        connection.establishConnection();
    }

    //запрос данных
    void getData() {
        Intent getDataActivity = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity from the back stack, so back
        // from MainActivity does not return here.
        getDataActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(getDataActivity);
    }
}
