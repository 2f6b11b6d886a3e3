/*
 * Builds a list of entries for the scan type chosen on the home screen, then steps through it from
 * a background thread that posts one step at a time to the UI thread. For installed apps and
 * storage files, each step checks the path's extension and the file size, takes a SHA-256 hash
 * cached per path, and posts the hash to a lookup server; a non-empty virus name in the JSON reply
 * adds the file to three parallel lists shown in the list view. For Memory, each step instead
 * kills the background processes of a running app. Tapping a listed file offers to delete it or
 * ignore it.
 */
package com.evnolia.CleaningVirusAndroid360;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ScanActivity extends ListActivity {
	/**
	 * Copied from MainActivity.scantype in onCreate; each posted scan step reads it to choose
	 * between killing a process and checking a file.
	 */
	static String scantype="";
	// Entries are stored as name + listkey + path
	static ArrayList<String> listscan = new ArrayList<String>();
	/**
	 * Separator between the display name and the path; split takes it as a regular expression,
	 * which matches it literally because it has no special characters.
	 */
	static String listkey="#-#-#";
	static TextView virus;
	/**
	 * Index of the next entry to process; only the posted UI-thread step increments it, while the
	 * background loop reads it to decide when to stop.
	 */
	static int scan_index=0;
	
	AlertDialog alertdialog;
	AlertDialog.Builder alertdialogBuilder;
	
	/**
	 * These three lists are parallel: index i in each describes the same found file, and every add
	 * or remove touches all three.
	 */
	static ArrayList<String>  virus_filename;
	static ArrayList<String>  virus_filepath;
	static ArrayList<String>  virus_codename;
	
	static ShowVirusList show_virus_list;

	/**
	 * Pause in milliseconds between scan steps; it stays 50 unless the Memory type sets 333.
	 */
	int thread_sleep = 50;
	
	static Button btn_back;
 
	ProgressBar scanbar;
	TextView scan;
	static Thread thread;
    /**
     * Created on the UI thread, so runnables posted from the scan thread run where views may be
     * changed.
     */
    Handler mHandler = new Handler();
    
    static PackageManager pm;
    static ActivityManager acm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

        setContentView(R.layout.activity_scan);
        
     // ADS START 
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
 
        // Start loading the ad in the background.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        adView.loadAd(adRequest);
     // ADS END
        
        // Get Scan Type
        scantype = MainActivity.scantype;
        
        // The entry list and index are static and outlive the activity, so a previous scan's
        // entries are dropped before a new list is built.
        if(listscan.size()>0) {
        	listscan.clear();
        	scan_index=0;
        }
        
        // Find ID And Attach Control
        scan = (TextView)findViewById(R.id.txtScanning);
        virus = (TextView)findViewById(R.id.txtVirusFound);
        scanbar = (ProgressBar)findViewById(R.id.ProgressBarScan);
        btn_back = (Button)findViewById(R.id.btn_back);
        
        // BTN BACK
        btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Interrupting the scan thread ends it at its sleep; finishing and starting a new
				// MainActivity returns home with the counter reread.
				reset_scan();
				finish();
				startActivity(new Intent(ScanActivity.this, MainActivity.class));
			} 
		});
        
        if(scantype.equals("Processing")) {
        	thread_sleep = 50;
        	
        	//Set PackageManager
        	pm = this.getPackageManager();  
			for(ApplicationInfo app : pm.getInstalledApplications(0)) {
				// Each installed app becomes its package name plus the path of its APK, so the
				// extension check later sees .apk.
				listscan.add(app.packageName+listkey+app.sourceDir);
			}
        } else if(scantype.equals("Memory")) {  
        	// Memory steps run slower, about three per second.
        	thread_sleep = 333;
        	
        	//Set PackageManager
        	pm = this.getPackageManager();  
        	acm = (ActivityManager)this.getSystemService (ACTIVITY_SERVICE);
        	List<ActivityManager.RunningAppProcessInfo> taskList = acm.getRunningAppProcesses();
        	for (int i = 0; i < taskList.size(); i++) {
                String pname = taskList.get(i).processName;
                // Same name filter as NotificationMonitor, so system processes and this app's own
                // process are left out of the list.
                if(!pname.contains("android") && !pname.equals("system") && !pname.contains("evnolia")) {
                	ApplicationInfo app = null;
                	try {
                        // A process name that is not a package name throws here and is labelled
                        // (unknown), but the process name is still stored as the entry's path.
                        app = pm.getApplicationInfo(pname,0);
                    } catch (final PackageManager.NameNotFoundException e) {}
                	
                	final String applicationName = (String) (app != null ? pm.getApplicationLabel(app) : "(unknown)");
                	listscan.add(applicationName+listkey+pname);
                } 
        	}
        } else if(scantype.equals("Download")) {
        	// The subpath is appended to the external storage root by getSDCardFileList.
        	getSDCardFileList("/Download");
        } else if(scantype.equals("Storage")) {
        	getSDCardFileList("/");
        }  
        
        // An empty list only shows a toast; no thread is started.
        if(listscan.size()>0) { 
        	// Attach Virus Showing to ArrayList
   			virus_filename = new ArrayList<String>();
   			virus_filepath = new ArrayList<String>();
   			virus_codename = new ArrayList<String>();
 
   		// Count Scan All Stats
			SharedPreferences spstats = getApplicationContext().getSharedPreferences(MainActivity.db, MODE_PRIVATE);						
			SharedPreferences.Editor editorstats = spstats.edit();
			
			// The running total grows by the entry count before any step runs, e.g. a stored 120
			// and a 35-entry list store 155, even if the scan is stopped early.
			editorstats.putInt(MainActivity.db_stats, spstats.getInt(MainActivity.db_stats, 0)+listscan.size());
			editorstats.commit();
   			
			btn_back.setText("Stop & Go Back");
			
        	// Call ShowVirusList Class
   			show_virus_list = new ShowVirusList(this,virus_filename);	
			
			// Set Listview Adapter
   			setListAdapter(show_virus_list);
   			
        	// Set Max Value for Progress Bar
        	scanbar.setMax(listscan.size());    	
        	// Max is the entry count and each step sets progress to the index before incrementing
        	// it, so the last step shows max minus one.
        	scanbar.setProgress(0);
        
        	// Reset Thread Scan
        	reset_scan();
        
        	// Start Scan
        	thread = new Thread(new Runnable() {
        		public void run() { 
        			// The loop only sleeps and posts; because scan_index advances on the UI
        			// thread, a step can be posted after the last entry is already done, which the
        			// fallback below handles.
        			while(scan_index < listscan.size()) {
        				try {
        					Thread.sleep(thread_sleep);
        				} catch (InterruptedException e) {
        					// An interrupt from reset_scan ends the thread at its sleep, so
        					// stopping takes effect before the next post.
        					return;
        				}
        			 
        				mHandler.post(new Runnable() {
        					public void run() { 
    							String ScanNow = "Complete";
								String PathNow="";
								
        						// When scan_index is already past the last entry, get throws. The
        						// defaults then stay and "Complete" is shown.
        						try {
									String[] parts = listscan.get(scan_index).split(listkey);
        							ScanNow = parts[0];
        							PathNow = parts[1];
								} catch (Exception e) {}
        					
        						scan.setText("Scanning: "+ScanNow);
        						scanbar.setProgress(scan_index);
        						
        						// Processing Start
        						if(scantype.equals("Memory")) {
            						// For Memory the path part holds the process name, which is
            						// passed as the package to kill.
            						acm.killBackgroundProcesses(PathNow);
            						Log.v("SCAN", "Killer: "+PathNow);
            					} else {
            						// Other types check the file and start an asynchronous lookup;
            						// the step does not wait for the reply.
            						ProcessingVirusAndroid(scan_index);
            					}  
        					
        						scan_index++;
        					
        						// Equality rather than >= changes the label once, on the step that
        						// finishes the last entry.
        						if(scan_index == listscan.size()) {
        							btn_back.setText("Finish & Go Back");
        						}
        					}
        				});
        			}
        		}
        	}); 
        	thread.start(); 
        } else {
        	Toast.makeText(ScanActivity.this, "File Not Found.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns false when the entry is missing, the path lacks a listed extension, or the file is
     * over 10 MB or cannot be hashed; otherwise it sends the hash and returns true before any
     * reply arrives. The reply handler may later add the file to the virus lists.
     */
    private boolean ProcessingVirusAndroid(int index) {
    	String filename;
    	String filepath;
    	String[] parts;
    	String app_package = this.getPackageName();
    	// Matched case-insensitively as suffixes, e.g. A.PDF passes while notes.doc does not.
    	final String[] allow = {".exe", ".txt", ".htm", ".html", ".java", ".js", ".dll", ".pdf", ".elf", ".apk", ".xml", ".zip", ".rar", ".gzip", ".7z", ".php"};
	    boolean allow_type = false;
   
    // Split Entry at Index
    	try {
			parts = listscan.get(index).split(listkey);
		} catch (Exception e) {
			Log.v("SCAN", "Noindex");
			return false;
		}
		filename = parts[0];  
		filepath = parts[1]; 
	    
	// Check Type Allow in Array
	    for(int i=0; i<allow.length; i++) {
	    	if(filepath.toLowerCase().endsWith(allow[i].toLowerCase())) {
	    		allow_type = true;
	    	} 
	    }
	    
	    if(!allow_type) {
	    	Log.v("SCAN", "No Allow Type: "+filepath);
	    	return false;
	    }
    	
	// Choose file
	    File fileselect;
		try {
			fileselect = new File(filepath);
		} catch(Exception e) {
			Log.v("SCAN", "Can't Open File: "+filename);
	    	return false;
		}
	// Checker 10 MB Max File Size
		
	    if(fileselect.length() > 10485760) {
	    	Log.v("SCAN", "Max File Size: "+filename);
	    	return false;
	    }
		 
		// SHA-256 cache per file path
		SharedPreferences sp = getApplicationContext().getSharedPreferences("CCA360SHA256DB", MODE_PRIVATE);											
		SharedPreferences.Editor editor = sp.edit(); 
		
			String sha256;
			
		// Check cached SHA-256. It is stored after the file's size and time, so changed content is hashed again.
			String stamp = fileselect.length() + ":" + fileselect.lastModified() + ":";
			// For a 2048-byte file with lastModified 5000 the stored value is "2048:5000:"
			// followed by the 64 hex digits of the hash.
			sha256 = sp.getString(filepath, null);
			
			// A cached value with a different prefix belongs to an older version of the file, so
			// it is hashed again and the new value replaces the old.
			if(sha256 == null || !sha256.startsWith(stamp)) {
				HashCode code;
				
				try {
					code = Files.hash(fileselect, Hashing.sha256());
				} catch (Exception e) {
					Log.v("SCAN", "Max File Size: "+filename);
			    	return false;
				}  
				sha256 = code.toString();
				editor.putString(filepath, stamp + sha256);
				editor.apply();
			} else {
				// Strips the size and time prefix, leaving only the hex hash.
				sha256 = sha256.substring(stamp.length());
			}
			
			Log.v("SCAN", "Scanning: "+filename);
			
			RequestParams params = new RequestParams();
			
			// The server receives this app's package name, the hex hash and the file's bare name,
			// not its full path.
			params.put("app_name", app_package);
			params.put("resource", sha256);
			params.put("filename",fileselect.getName());
			
			AsyncHttpClient client = new AsyncHttpClient();
			// The report_url setting points the lookup at another server, such as the replacement in stubs/.
			client.post(System.getProperty("report_url", "https://api.example/reportv2.php"), params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,	String responseString) {
					Log.v("SCAN","Response: "+responseString);
					try {
						JSONObject virusjson = new JSONObject(responseString);
						// getString throws when the key is absent, and the catch below swallows
						// that, so such replies add nothing; a JSON null comes back as the text
						// "null", hence that check.
						final String virus = virusjson.getString("virus");
					
						Log.v("SCAN", "VIRUS Detected : "+virus);
						
						if(virus != null && !virus.equals("null") && !TextUtils.isEmpty(virus)) {
							virus_filename.add(filename);
							virus_filepath.add(filepath);
							virus_codename.add(virus);
							
							// Refreshes the list and the found count; the list is never empty
							// right after an add, so this call never leaves the screen.
							update_listview();
						} 
					} catch (Exception e) {
						
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onStart() {
					super.onStart();
				}
			});
		
		return true;
    }
    
    /**
     * The try also covers a null thread when no scan has been started yet.
     */
    private void reset_scan() {
    	try {
        	thread.interrupt();
        } catch(Exception e) {}  
    }
    
    /**
     * Refreshes the list and count; an empty list here means the last found file was deleted or
     * ignored, so the scan stops and the home screen opens.
     */
    private void update_listview() {
    	show_virus_list.notifyDataSetChanged();
    	virus.setText(virus_filename.size() + " Virus Found.");
    	
    	if(virus_filename.size()==0) {
    		reset_scan();
    		finish();
			startActivity(new Intent(this, MainActivity.class));
    	}
    }
    
    /**
     * Removes the same position from all three parallel lists before refreshing.
     */
    private void update_listview(int position) {
    	virus_filename.remove(position);
    	virus_filepath.remove(position);
    	virus_codename.remove(position);
    	
    	update_listview();
    }

    @Override 
    protected void onListItemClick(ListView l, View v, final int position, long id) {
    	super.onListItemClick(l, v, position, id); 
    	alertdialogBuilder = new AlertDialog.Builder(this);
    	alertdialogBuilder.setTitle("Remove Virus Confirm !")
    	.setMessage("File Name : "+virus_filename.get(position)+"\n\nFile Directory : "+virus_filepath.get(position)+"\n\nVirus Code : "+virus_codename.get(position))
    	.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			File file = new File(virus_filepath.get(position)); 
    			// The entry leaves the list only when the file is gone.
    			if(file.delete() || !file.exists()) {
    				Toast.makeText(ScanActivity.this, "Remove Virus Completed!", Toast.LENGTH_SHORT).show();
    				update_listview(position); 
    			} else {
    				Toast.makeText(ScanActivity.this, "Remove Virus Failed!", Toast.LENGTH_SHORT).show();
    			}
    		}
    	})
    	.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) { 
    			// Ignoring drops the entry from the list but leaves the file in place.
    			update_listview(position);
    		}
   		});
    	
    		
    	alertdialog = alertdialogBuilder.create();
    	alertdialog.show(); 
    }
    
    
    
    /**
     * Rows read the static virus_filename and virus_codename lists by position; the list handed to
     * the constructor is virus_filename itself, which sets the row count.
     */
    class ShowVirusList extends ArrayAdapter<String> {
		Context context;
		ArrayList<String> objects;
		 
		public ShowVirusList(Context context, ArrayList<String> objects) {
			super(context, R.layout.list_virus, objects);
			this.context = context;
			this.objects = objects;
		}

		TextView show_virus_file_name;
		TextView show_virus_name;
		TextView ss_delete;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);  
			// A new row view is inflated on every call; convertView is not reused.
			View v	= inflater.inflate(R.layout.list_virus ,parent, false);
			
			show_virus_file_name = (TextView)v.findViewById(R.id.show_virus_file);
			show_virus_file_name.setText(virus_filename.get(position));
			
			show_virus_name = (TextView)v.findViewById(R.id.show_virus_name);
			show_virus_name.setText(virus_codename.get(position));
			
			ss_delete = (TextView)v.findViewById(R.id.ss_delete);
			
			return v; 
		}

    }
    

    // Scan External Storage Download Directory and Root
 	private void getSDCardFileList(String path) {
 		// The given path is appended to the external storage root, e.g. /Download gives the
 		// Download folder under it.
 		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+path);

 		getSDCardList_LOOP(root.getAbsolutePath());
 	}
 	
 	private void getSDCardList_LOOP(String pathdir_string) {
 		File pathdir = new File(pathdir_string);
 		// listFiles returns null for a path that is not a readable directory, and such a path is
 		// skipped.
 		File[] listFile = pathdir.listFiles();
 		
 		if(listFile != null) {
 			if(listFile.length > 0) {
 				for(int i=0; i<listFile.length; i++) {
 					if(listFile[i].isDirectory()) {
 						// Recurses into every subdirectory, so the whole tree under the starting
 						// folder is listed.
 						getSDCardList_LOOP(listFile[i].getAbsolutePath());
 					} else {
 						
 						// Only names with a dot and without cache are added, e.g. photo.jpg is
 						// added while README and app_cache.db are not.
 						if(!listFile[i].getName().contains("cache") && listFile[i].getName().contains(".")) {
 							listscan.add(listFile[i].getName()+listkey+listFile[i].getAbsolutePath());
 						}
 					}
 				}
 			} 
 		}
 	}
	
    @Override
    public void onBackPressed() {
    	// Stops the scan thread before finishing; unlike the button, it starts no new MainActivity
    	// and returns to whatever activity lies below.
    	reset_scan();
		finish();
    }
    
}
