/*
 * Shows a fixed list of server addresses and returns the chosen one to the caller. The reply
 * carries "ip", "port" and "server" extras and uses RESULT_OK, then the screen finishes.
 * ConfigureActitivty starts this screen with request code 0 and copies the extras into its edit
 * fields. The list has one hard-coded row, and a click and a selection reply the same way.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cf40.research.android.R;
import com.cf40.research.android.config.URLConfig;

import java.util.ArrayList;
import java.util.List;

public class HistoryConfServerActivity extends Activity {
    List<String> list = new ArrayList<>();
    private String ip;
    private String port;
    private String serverName;
    ListView listView;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hostory);
        sp = getSharedPreferences("access_path ", Activity.MODE_PRIVATE);
        ip = sp.getString("ip", URLConfig.SERVER_IP);
        port = sp.getString("port", URLConfig.SERVER_PORT);
        serverName = sp.getString("serverName", URLConfig.PROJECT_PATH);
        listView = (ListView) findViewById(R.id.listview);
        // The row text is not parsed: the extras below are separate literals, so changing this
        // entry means changing both listeners to match.
        list.add("http://203.0.113.19:8084/YNET");
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The component set on this Intent does not start anything. setResult only hands
                // the extras to the caller's onActivityResult.
                Intent intent = new Intent(HistoryConfServerActivity.this, ConfigureActitivty.class);
                // The extras are what the row shows; the caller fills its fields with them.
                intent.putExtra("ip", "203.0.113.19");
                intent.putExtra("port", "8084");
                // Both branches put the same server name, so the position does not change the
                // reply.
                if (position == 0) {
                    intent.putExtra("server", "YNET");
                } else {
                    intent.putExtra("server", "YNET");
                }
                // The caller ignores the result code and only checks that data is non-null.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // A selection gives the same values as a click, and it also finishes the screen.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(HistoryConfServerActivity.this, ConfigureActitivty.class);
                intent.putExtra("ip", "203.0.113.19");
                intent.putExtra("port", "8084");
                if (position == 0) {
                    intent.putExtra("server", "YNET");
                } else {
                    intent.putExtra("server", "YNET");
                }
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
