/*
 * Acts as a trampoline launched from the notification. If it is the task root, no app screen sits
 * below it, so it starts the app from SplashActivity. Otherwise it reorders the existing
 * MainActivity to the front. In both cases it then finishes itself.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NotificationPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent notificationIntent;
        if(isTaskRoot()) {
            notificationIntent = new Intent(this,SplashActivity.class);
        } else {
            notificationIntent = new Intent(this,MainActivity.class);
            // REORDER_TO_FRONT moves the existing MainActivity up the stack instead of creating a
            // second instance.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(notificationIntent);
        // Finishing at once keeps this empty activity out of the back stack.
        finish();
    }

}
