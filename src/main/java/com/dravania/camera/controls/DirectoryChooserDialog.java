package com.dravania.camera.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for browsing to a folder: tapping a subfolder opens it, ".." goes up, and OK hands the
 * absolute path of the folder shown to the listener.
 */
public class DirectoryChooserDialog
{
	public interface ChosenDirectoryListener
	{
		void onChosenDir(String chosenDir);
	}

	private final Context context;
	private final ChosenDirectoryListener listener;
	private File dir;
	private AlertDialog dialog;
	private ArrayAdapter<String> adapter;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public void chooseDirectory(String startDir)
	{
		dir = new File(startDir);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		// A ListView of our own, because the dialog's item list would close the dialog on a tap.
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String name = adapter.getItem(position);
				dir = name.equals("..") ? dir.getParentFile() : new File(dir, name);
				update();
			}
		});
		dialog = new AlertDialog.Builder(context)
				.setView(list)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which)
					{
						listener.onChosenDir(dir.getAbsolutePath());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		update();
		dialog.show();
	}

	/**
	 * Lists ".." (except at the root) and the sorted subfolders of dir, and shows its path as the
	 * title. An unreadable folder lists no subfolders.
	 */
	private void update()
	{
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					names.add(f.getName());
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (dir.getParentFile() != null)
			names.add(0, "..");
		adapter.clear();
		adapter.addAll(names);
		dialog.setTitle(dir.getAbsolutePath());
	}
}
