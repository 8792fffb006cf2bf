/*
 * Queries the audio media sorted by title and binds the titles to a one-line list. The same cursor
 * is kept open so that a tap can move to that row and return its DATA path as the result's data
 * URI, with the title under "audioname".
 */
package com.video.reversemoviemaker;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// Lists the device's music tracks by title and returns the chosen one's file path and title
public class RingdroidSelectActivity extends ListActivity {
	Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The _ID column is requested because SimpleCursorAdapter needs an _id column, though only
		// TITLE and DATA are read.
		cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null, MediaStore.Audio.Media.TITLE);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[] { MediaStore.Audio.Media.TITLE }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions match cursor rows, so the tapped position selects the same track.
		cursor.moveToPosition(position);
		Intent data = new Intent();
		data.setData(Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))));
		data.putExtra("audioname", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		setResult(RESULT_OK, data);
		finish();
	}
}
