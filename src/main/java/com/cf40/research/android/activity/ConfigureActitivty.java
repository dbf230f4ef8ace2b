/*
 * Lets the user view, edit and save the server address (ip, port, server name) kept in the private
 * "access_path" preferences. intUI finds the fields, intData fills them from preferences with
 * URLConfig defaults, and intAction wires three buttons: save, pick from history, and reset.
 * intData needs the views found in intUI, and the save listener needs the sp set in intData.
 * Picking from history starts HistoryConfServerActivity with request code 0, and its reply arrives
 * in onActivityResult.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cf40.research.android.R;
import com.cf40.research.android.config.URLConfig;

public class ConfigureActitivty extends Baseactivity {


    private EditText configure_ip, configure_port, configure_server_name;
    private Button configure_update, configure_history, configure_return;
    SharedPreferences sp;
    private String ip;
    private String port;
    private String serverName;


    @Override
    public int getMianLayout() {
        return R.layout.configure;
    }

    @Override
    public void intUI() {
        activity = this;
        configure_ip = (EditText) findViewById(R.id.configure_ip);
        configure_port = (EditText) findViewById(R.id.configure_port);
        configure_server_name = (EditText) findViewById(R.id.configure_server_name);
        configure_update = (Button) findViewById(R.id.configure_update);
        configure_history = (Button) findViewById(R.id.configure_history);
        configure_return = (Button) findViewById(R.id.configure_return);
    }

    @Override
    public void intData() {
        // The keys "ip", "port" and "serverName" in "access_path" are also read by
        // GestureEditActivity to build its URL, so renaming a key here breaks that screen.
        sp = getSharedPreferences("access_path", Activity.MODE_PRIVATE);
        ip = sp.getString("ip", URLConfig.SERVER_IP);
        port = sp.getString("port", URLConfig.SERVER_PORT);
        serverName = sp.getString("serverName", URLConfig.PROJECT_PATH);
        configure_ip.setText(ip);
        configure_port.setText(port);
        configure_server_name.setText(serverName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null result with request code 0 is handled, and resultCode is not checked.
        // The extras "ip", "port" and "server" must match what HistoryConfServerActivity puts. The
        // fields change on screen only; nothing is saved until update is pressed.
        if (data != null && !"".equals(data)) {
            switch (requestCode) {
                case 0:
                    configure_ip.setText(data.getStringExtra("ip"));
                    configure_port.setText(data.getStringExtra("port"));
                    configure_server_name.setText(data.getStringExtra("server"));
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void intAction() {
        configure_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves whatever is in the fields, so an empty field stores an empty string rather
                // than the URLConfig default. commit writes synchronously before the toast shows.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("ip", configure_ip.getText().toString());
                editor.putString("port", configure_port.getText().toString());
                editor.putString("serverName", configure_server_name.getText().toString());
                editor.commit();
                Toast.makeText(activity, "\ufffd\ufffd\ufffd\u00b3\u0279\ufffd", Toast.LENGTH_SHORT).show();
            }
        });
        configure_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfigureActitivty.this, HistoryConfServerActivity.class);

                startActivityForResult(intent, 0);


            }
        });
        configure_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets only the text fields; the saved preferences keep their old values until
                // update is clicked.
                configure_ip.setText(URLConfig.SERVER_IP);
                configure_port.setText(URLConfig.SERVER_PORT);
                configure_server_name.setText(URLConfig.PROJECT_PATH);
            }
        });


    }


}
