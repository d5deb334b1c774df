/*
 * Declares an activity that takes MyAsyncTask.TaskCallbacks along with dialog and view clicks.
 * Every callback body is empty and onCreate only calls super, so it sets no layout and reacts to
 * no event.
 */
package com.synera.cards.merchant.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.merchant.task.MyAsyncTask;

public class MLoginActivity extends AppCompatActivity implements MyAsyncTask.TaskCallbacks,
        DialogInterface.OnClickListener, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Bundle bundle) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute(Bundle bundle) {

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onClick(View v) {
    }
}
