package com.melretor.copd_congress.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melretor.copd_congress.R;

/**
 * The base of every screen: progress bar, alert dialogs, keyboard and screen helpers, and the
 * toolbar menu that opens the account, settings, itinerary and imprint screens.
 ***/
public abstract class BaseActivity extends AppCompatActivity {
    private static final String ACTION_CLOSE_ALL_BUT_HOME = "com.melretor.copd_congress.CLOSE_ALL_BUT_HOME";

    /**
     * Finishes this screen when every screen but Home is asked to close.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(BaseActivity.this instanceof HomeActivity)) {
                finish();
            }
        }
    };

    public abstract void showProgressBar();

    public abstract void hideProgressBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE_ALL_BUT_HOME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen;
        if (id == R.id.menuLogin) {
            screen = LoginActivity.class;
        } else if (id == R.id.menuRegistration) {
            screen = RegistrationActivity.class;
        } else if (id == R.id.menuSettings || id == R.id.menuProfile) {
            // Settings opens with the profile form open only when asked for from the menu.
            SettingsActivity.openProfileOnResume = id == R.id.menuProfile;
            screen = SettingsActivity.class;
        } else if (id == R.id.menuItinerary) {
            screen = MyItineraryActivity.class;
        } else if (id == R.id.menuMyCongresses) {
            screen = CongressMyItineraryActivity.class;
        } else if (id == R.id.menuImprint) {
            screen = ImprintActivity.class;
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        return true;
    }

    /**
     * Shows a dialog with an OK button. It may be called from any thread; the dialog is shown on
     * the UI thread.
     ***/
    public void showAlertDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * The activity itself, for use as a Context inside anonymous classes.
     ***/
    public BaseActivity getMyInstance() {
        return this;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Finishes every open screen except HomeActivity.
     ***/
    public void broadcastCloseAllButHome() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CLOSE_ALL_BUT_HOME));
    }

    /**
     * The screen's width in pixels.
     ***/
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
