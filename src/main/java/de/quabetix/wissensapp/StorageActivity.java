/*
 * Shows device storage as a pie chart that splits used space into the app's external storage
 * directory and everything else, with totals as readable text. onCreate binds the views and calls
 * refreshStats. The delete button asks for confirmation, then deleteAll removes downloaded data
 * through app.deleteData(), reports the counts and refreshes the stats.
 */
package de.quabetix.wissensapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import de.quabetix.wissensapp.saf.R;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

public class StorageActivity extends WissensActivity {
	private Button delete;
	
	private TextView percentage;
	
	private TextView total;
	private TextView free;
	private TextView used;
	private TextView ours;

	private PieGraph pie;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_storage);
		findDrawer();

		pie = (PieGraph)findViewById(R.id.pie_graph);
		percentage = (TextView)findViewById(R.id.percentage);

		used = (TextView)findViewById(R.id.used_size);
		free = (TextView)findViewById(R.id.free_size);
		total = (TextView)findViewById(R.id.total_size);
		ours = (TextView)findViewById(R.id.ours_size);
		
		delete = (Button)findViewById(R.id.btn_delete);
		
		refreshStats();
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StorageActivity.this);
				builder.setTitle(R.string.dialog_deleteall_title)
					   .setMessage(R.string.dialog_deleteall_message)
					   .setPositiveButton(R.string.dialog_deleteall_yes, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						    	dialog.dismiss();
						    	deleteAll();
						    }
						})
						.setNegativeButton(R.string.dialog_deleteall_no, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						        dialog.dismiss();
						    }
						});
				builder.show();
			}
		});
		
		setTitleAndSubtitle(null, "Speicherverwaltung");
	}
	
	private void refreshStats() {
		long total = WissensApp.getTotalMemory();
		long free = WissensApp.getFreeMemory();
		long used = WissensApp.getUsedMemory();
		long ours = dirSize(WissensApp.getExternalStorageDir(this));
		// rest is the used space outside the app's directory, so the two slices add up to used.
		// For example, used 2048 MB and ours 512 MB give slices of 512 and 1536 and a percentage
		// of 25%.
		long rest = used - ours;
		
		pie.removeSlices();
		PieSlice slice = new PieSlice();
		slice.setColor(Color.CYAN);
		slice.setValue(ours);
		pie.addSlice(slice);
		
		slice = new PieSlice();
		slice.setColor(Color.GRAY);
		slice.setValue(rest);
		pie.addSlice(slice);
		
		// The float cast avoids integer division, which would truncate any share below the whole
		// to 0.
		percentage.setText(Math.round(((float)ours / used) * 100) + "%");
		
		this.total.setText(WissensApp.readableFileSize(total));
		this.free.setText(WissensApp.readableFileSize(free));
		this.used.setText(WissensApp.readableFileSize(used));
		this.ours.setText(WissensApp.readableFileSize(ours));
	}
	
	private void deleteAll() {
		Crouton.showText(this, "Lösche heruntergeladene Daten...", Style.INFO);
		
		WissensApp.DeletionInfo info = app.deleteData();
		// Any failed file switches the message to the alert style and adds the failure count.
		if(info.Failed > 0) {
			Crouton.showText(this, info.Deleted + " Datei(en) gelöscht. " + info.Failed + " konnte(n) nicht gelöscht werden!", Style.ALERT);
		}
		else {
			Crouton.showText(this, info.Deleted + " Datei(en) gelöscht!", Style.INFO);
		}
		
		refreshStats();
	}
	
	/**
	 * Sums file lengths recursively; directories add only the sizes of their contents. A missing
	 * directory, or a null result from listFiles for a non-directory or unreadable path, counts as
	 * 0.
	 */
	private static long dirSize(File dir) {
	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        if (fileList == null) {
	            return 0;
	        }
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirSize(fileList[i]);
	            } else {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }
	        
	        return result; // return the file size
	    }
	    
	    return 0;
	}
}
