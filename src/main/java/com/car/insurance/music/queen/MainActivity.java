/*
 * Builds a one-screen launcher list from two parallel string arrays. The screen_titles array
 * supplies the visible rows and screen_classes holds the activity class names, matched by
 * position. The two arrays must therefore stay the same length and in the same order.
 */
package com.car.insurance.music.queen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: it lists the audio screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.screen_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position picks the class name at the same index of the captured
                // array, and the intent is resolved by that name within this app's package.
                startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
