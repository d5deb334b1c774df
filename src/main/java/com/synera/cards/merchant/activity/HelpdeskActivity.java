/*
 * Hosts a helpdesk board fragment and gives it the board id, card id and status through the
 * BoardGetCallback interface. On a fresh start the values come from the launching intent; after
 * recreation they come from the saved bundle. onSaveInstanceState writes them back under the same
 * ARG_ keys. The fragment can change the status through updateStatus, which stores it and repaints
 * the list background through updateBG.
 */
package com.synera.cards.merchant.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.R;

public class HelpdeskActivity extends AppCompatActivity implements HelpdeskActivityFragment.BoardGetCallback {
    /**
     * These keys are shared by the launching intent and the saved-state bundle.
     */
    public static final String ARG_BOARDID = "boardid";
    public static final String ARG_BOARDNAME = "boardname";
    public static final String ARG_BOARDSTATUS = "boardstatus";
    public static final String ARG_CARDID = "cardid";
    private String board;
    private String cardId;
    private String name;
    private boolean status = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces light mode for the whole app process, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            cardId = intent.getStringExtra(ARG_CARDID);
            board = intent.getStringExtra(ARG_BOARDID);
            name = intent.getStringExtra(ARG_BOARDNAME);
            status = intent.getBooleanExtra(ARG_BOARDSTATUS, false);
        } else {
            cardId = savedInstanceState.getString(ARG_CARDID);
            board = savedInstanceState.getString(ARG_BOARDID);
            name = savedInstanceState.getString(ARG_BOARDNAME);
            status = savedInstanceState.getBoolean(ARG_BOARDSTATUS);
        }
        // updateBG looks up the fragment's list view, so the layout must be set first. It must
        // hold a fragment with id fragment whose view contains a listview, or the lookup chain
        // fails.
        setContentView(R.layout.activity_helpdesk);
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateBG(status);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here, by finishing; any other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null values are skipped, so on restore getString returns null for them, the same as a
        // missing intent extra.
        if (cardId != null) {
            outState.putString(ARG_CARDID, cardId);
        }
        if (board != null) {
            outState.putString(ARG_BOARDID, board);
        }
        if (name != null) {
            outState.putString(ARG_BOARDNAME, name);
        }
        outState.putBoolean(ARG_BOARDSTATUS, status);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getBoard() {
        return board;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @Override
    public boolean getStatus() {
        return status;
    }

    @Override
    public void updateStatus(boolean status) {
        this.status = status;
        updateBG(status);
    }

    // Transparent list background when the board status is set, light gray otherwise
    public void updateBG(boolean status) {
        if (status) {
            getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.listview)
                    .setBackgroundColor(Color.TRANSPARENT);
        } else {
            getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.listview)
                    .setBackgroundColor(Color.parseColor("#f2f2f2"));
        }
    }
}
