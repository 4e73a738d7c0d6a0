/*
 * Menu of three quick-operation rows, where only the second row acts, starting
 * EquickInternetActivity in a new task. The adapter fixes the row count at three and takes each
 * row's title and text from arrayStr in pairs. A second path collects display labels of running
 * apps through ActivityManager and PackagesInfo. It passes each label to killBackgroundProcesses,
 * which flips the app's enabled setting and restores it, falling back to
 * ActivityManager.killBackgroundProcesses on any exception.
 */
package com.android.MiEasyMode.EquickOperator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.MiEasyMode.ELauncher.LauncherApplication;
import com.android.MiEasyMode.PublicTool.PublicTitle;
import com.android.MiEasyMode.R;

import java.util.ArrayList;
import java.util.List;

public class QuickOperator extends Activity {
	
	private ListView mListView = null;
	private PublicTitle mPublicTitle;
	private QuickOperatorAdapter adapter;
	/**
	 * Flattened title/content pairs: row n reads indices 2n and 2n+1, so row 1 uses entries 2 and
	 * 3.
	 */
	private static int[] arrayStr = { 
		R.string.equick_list_one_title, R.string.equick_list_one_content, 
		R.string.equick_list_two_title, R.string.equick_list_two_content,
		R.string.equick_list_three_title, R.string.equick_list_three_content};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(((LauncherApplication)getApplication()).getMyTheme());

		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.equick_quickoperator_main);
		
		mPublicTitle = (PublicTitle) this.findViewById(R.id.iv_title);
		mPublicTitle.setText(R.string.equick_title);
		

		mListView = (ListView) findViewById(R.id.list_view);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only position 1 is handled; tapping rows 0 or 2 does nothing.
						switch (position) {
						case 1:
							// The application context is passed, which is why startQuickInternet
							// sets FLAG_ACTIVITY_NEW_TASK: starting an activity from a
							// non-activity context requires it.
							startQuickInternet(getApplicationContext());
							break;
						}
					}
		});
		
        if (adapter == null) {  
            adapter = new QuickOperatorAdapter(QuickOperator.this);  
        }  
        
        mListView.setAdapter(adapter);  
	}
	
    public class QuickOperatorAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;  
  
        public QuickOperatorAdapter(Context context) {  
            this.mInflater = LayoutInflater.from(context);  
        }  
        
        /**
         * Fixed at three to match the three pairs in arrayStr. getItem and getItemId return
         * placeholders, since the click handler uses only the position.
         */
        public int getCount() {  
            return 3;  
        }  
  
        public Object getItem(int position) {  
            return null;  
        }  
  
        public long getItemId(int position) {  
            return 0;  
        }  
  
        public View getView(int position, View convertView, ViewGroup parent) {  
            ViewHolder holder = null;  
  
            // A recycled row reuses the TextViews cached in its tag instead of looking them up
            // again.
            if (convertView == null) {  
                holder = new ViewHolder();  
                // Inflating with a null parent means the root's layout parameters from the XML are
                // ignored.
                convertView = mInflater.inflate(R.layout.equick_item, null);  
                holder.title = (TextView) convertView.findViewById(R.id.title);  
                holder.content = (TextView) convertView.findViewById(R.id.content);  
                convertView.setTag(holder);  
            } else {  
                holder = (ViewHolder) convertView.getTag();  
            }  
  
            // Positions outside 0 to 2 would keep whatever text a recycled view last held;
            // getCount keeps position within that range.
            switch (position) {  
            case 0:  
                   holder.title.setText(arrayStr[0]);  
                   holder.content.setText(arrayStr[1]);  
                 break;     
            case 1:  
                   holder.title.setText(arrayStr[2]);  
                   holder.content.setText(arrayStr[3]);  
                 break;  
            case 2:  
                   holder.title.setText(arrayStr[4]);  
                   holder.content.setText(arrayStr[5]);  
                 break;  
            }  
            return convertView;  
        }  
    }  
   
    private final class ViewHolder {  
        public TextView title;  
        public TextView content;  
    }  
      
	// 加速跳转
	private void speedUp() {
		// The strings come from getRunningProcess, which returns display labels rather than
		// package names.
		List<String> aLLRunningProcess = getRunningProcess();
		for (String string : aLLRunningProcess) {
			killBackgroundProcesses(string);
		} 
	}
	
	private void startQuickInternet(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, EquickInternetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        }
	}
	
	// 获取到的是系统的进程名称，通过PackagesInfo取得对应的应用名称
	public List<String> getRunningProcess(){    
	    List<String> processList = new ArrayList<String>();   
	    // A new PackagesInfo is built per call, so the installed-app list is queried afresh each
	    // time.
	    PackagesInfo packagesInfo = new PackagesInfo(this);    
	    ActivityManager activityManager=(ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningAppProcessInfo> processInfolist= activityManager.getRunningAppProcesses();  
	    PackageManager packageManager = this.getPackageManager();  
	    for(ActivityManager.RunningAppProcessInfo processInfo: processInfolist){    
	    
	    	// Processes named system and com.android.phone are skipped, and so are processes with
	    	// no matching ApplicationInfo. The result holds one label per remaining process.
	    	if (!processInfo.processName.equals("system")&&   
		    !processInfo.processName.equals("com.android.phone")) {
	    		ApplicationInfo appInfo = packagesInfo.getInfo(processInfo.processName);
	    		if (appInfo != null) {
		            processList.add(appInfo.loadLabel(packageManager).toString());   
	    		}
	        }  
	    }    
	    return processList;    
	}  
	
	
	/**
	 * Reads the current enabled state and picks the opposite one. DEFAULT or ENABLED becomes
	 * DISABLED, and any other state becomes ENABLED. For example, DEFAULT is set to DISABLED and
	 * then back to DEFAULT. Any exception, such as an unknown name or a missing permission,
	 * switches to the ActivityManager fallback, whose own failures are swallowed.
	 */
	public void killBackgroundProcesses(String packageName) { 
		PackageManager pm = getApplicationContext().getPackageManager(); 
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
        try{  
            int state = pm.getApplicationEnabledSetting(packageName);  
            int newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;  
            switch(state)  
            {  
                case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:  
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:newState=PackageManager.COMPONENT_ENABLED_STATE_DISABLED;break;  
            }  
            // DONT_KILL_APP keeps this first change from stopping the app.
            pm.setApplicationEnabledSetting(packageName, newState, PackageManager.DONT_KILL_APP);  
            // Restoring with flags 0, that is without DONT_KILL_APP, lets the platform stop the
            // app as part of the state change.
            pm.setApplicationEnabledSetting(packageName, state, 0);  
        }catch(Exception e){  
            try{  
                activityManager.killBackgroundProcesses(packageName);  
            }catch(Exception e1){}  
        }  
    }
	
}
