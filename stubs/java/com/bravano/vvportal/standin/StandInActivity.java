// Stand-in for the screens of the larger app that the personal pages hand over to (book reader,
// AR viewer, product viewer, question page, service page, item detail, account binding, micro
// library, plain message, dictionary font size). It only shows which screen was asked for and
// the values it got.
package com.bravano.vvportal.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bravano.vvportal.event.QuitViewerEvent;
import com.bravano.vvportal.util.BroadcastHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;

import cn.touchv.aLKlFr.R;

/**
 * Shows the asked-for screen's name and values; leaving it posts QuitViewerEvent, and
 * quit_service_activity after a service page.
 */
public class StandInActivity extends Activity {
    public static final String SERVICE = "service";

    public static void open(Context context, String screen, Object... values) {
        Intent intent = new Intent(context, StandInActivity.class);
        intent.putExtra("screen", screen);
        intent.putExtra("values", Arrays.toString(values));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_in);
        ((TextView) findViewById(R.id.tv_stand_in_title)).setText(getString(R.string.stand_in_title, getIntent().getStringExtra("screen")));
        ((TextView) findViewById(R.id.tv_stand_in_values)).setText(getIntent().getStringExtra("values"));
        findViewById(R.id.btn_stand_in_back).setOnClickListener(v -> finish());
    }

    @Override
    public void finish() {
        super.finish();
        EventBus.getDefault().post(new QuitViewerEvent());
        if (SERVICE.equals(getIntent().getStringExtra("screen"))) {
            BroadcastHelper.sendLocalBroadcast(new Intent("quit_service_activity"));
        }
    }
}
