/*
 * Lets the user edit the server and user connection settings, and reacts if any of them changed
 * when the user leaves the screen. onCreate takes a snapshot of six values from the default shared
 * preferences and shows PrefFragment, which edits those same preferences. onBackPressed reads the
 * six values again and compares them through checkChanges. If nothing differs, the screen closes
 * normally. If something differs, a ReconnectAndClearDB confirmation dialog opens with this
 * activity attached. clearDB empties the local database, resets the active user and opens
 * AuthActivity.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.Connection;

public class PrefActivity extends AppCompatActivity {
    /**
     * The old fields are filled in onCreate and the new fields in onBackPressed. If checkChanges
     * runs before onBackPressed, equals against a null new value returns false, so it reports a
     * change.
     */
    private String server_address_old;
    private String server_namespace_old;
    private String server_login_old;
    private String server_password_old;
    private String user_login_old;
    private String user_password_old;
    private String server_address_new;
    private String server_namespace_new;
    private String server_login_new;
    private String server_password_new;
    private String user_login_new;
    private String user_password_new;
    Context curCtx;

    SharedPreferences sharedPreferences;

    //region События Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref);

        // Application context used for string lookups, the DBHandler singleton and dialog texts,
        // independent of this activity's lifetime.
        curCtx = getApplicationContext();

        //Запоминаем параметры до изменения
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These defaults must match the ones in onBackPressed. Otherwise a key that was never
        // stored would read differently at the two moments and falsely count as a change.
        server_address_old = sharedPreferences.getString(getString(R.string.pref_key_server_address), "http://server.example/base/ws/TSD_service.1cws");
        server_namespace_old = sharedPreferences.getString(getString(R.string.pref_key_server_namespace), "http://ws.example/TSDservice_ws");
        server_login_old = sharedPreferences.getString(getString(R.string.pref_key_server_login), "WebUser");
        server_password_old = sharedPreferences.getString(getString(R.string.pref_key_server_password), "");
        user_login_old = sharedPreferences.getString(getString(R.string.pref_key_user_login), "User");
        user_password_old = sharedPreferences.getString(getString(R.string.pref_key_user_password), "");

        //Окно
        Toolbar tb_pref_action_bar = findViewById(R.id.tb_pref_action_bar);
        setSupportActionBar(tb_pref_action_bar);
        // setSupportActionBar was just called, so requireNonNull only guards against a layout
        // without a usable toolbar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.pref_name));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Routes the toolbar's up arrow through onBackPressed, so it gets the same change check as
        // the system back key.
        tb_pref_action_bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Uses the platform fragment manager rather than the support one, because PrefFragment
        // extends the platform PreferenceFragment. It fills the ll_pref_data container.
        getFragmentManager().beginTransaction().replace(R.id.ll_pref_data, new PrefFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        //Запоминаем параметры после изменени
        server_address_new = sharedPreferences.getString(getString(R.string.pref_key_server_address), "http://server.example/base/ws/TSD_service.1cws");
        server_namespace_new = sharedPreferences.getString(getString(R.string.pref_key_server_namespace), "http://ws.example/TSDservice_ws");
        server_login_new = sharedPreferences.getString(getString(R.string.pref_key_server_login), "WebUser");
        server_password_new = sharedPreferences.getString(getString(R.string.pref_key_server_password), "");
        user_login_new = sharedPreferences.getString(getString(R.string.pref_key_user_login), "User");
        user_password_new = sharedPreferences.getString(getString(R.string.pref_key_user_password), "");

        //Проверяем, изменилось ли хоть что-то
        boolean bFlagChange = checkChanges();
        // When something changed, super.onBackPressed is not called here, so the activity stays
        // open and what happens next is left to the dialog.
        if(bFlagChange){
            ComplexTypes.AskingDialog rcd = new ComplexTypes.AskingDialog();
            rcd.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.ReconnectAndClearDB, PrefActivity.this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_pref_changed)));
            rcd.show(getSupportFragmentManager(), "ReconnectAndClearDB");
        }else{
            super.onBackPressed();
        }
    }

    //region Обработчики события onBackPressed
    //Проверка на изменения в настройках
    public boolean checkChanges() {
        // Short-circuit OR stops at the first difference. For example, if only the user password
        // changed, the first five comparisons are false and the last returns true.
        return !server_address_old.equals(server_address_new) ||
                !server_namespace_old.equals(server_namespace_new) ||
                !server_login_old.equals(server_login_new) ||
                !server_password_old.equals(server_password_new) ||
                !user_login_old.equals(user_login_new) ||
                !user_password_old.equals(user_password_new);
    }

    //Пересоздание системы соединения и очистка БД
    public void clearDB(){
        // Wipes local data, then blanks the active user so a fresh login is required. AuthActivity
        // is started on top, but this activity is not finished here.
        DBHandler.getInstance(curCtx).clearDB();
        Connection.setActiveUser("");
        Intent intent = new Intent(this, AuthActivity.class);
        this.startActivity(intent);
    }
    //endregion
    //endregion
}
