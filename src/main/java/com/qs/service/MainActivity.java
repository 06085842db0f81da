/*
 * Starts ScanService when the activity is created and shows the action bar's overflow menu. It
 * also registers a listener for the com.zkc.scancode broadcast, which the service sends with each
 * decoded code, and unregisters it in onDestroy.
 */
package com.qs.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class MainActivity extends Activity {

	

	ScanBroadcastReceiver scanBroadcastReceiver ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // The service opens the scanner's serial port and sets up its GPIO pins in its own
        // onCreate, so starting it here is what brings the scanner up.
        Intent it = new Intent(this,ScanService.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(it);
		getOverflowMenu();
		//注册广播接收者
        scanBroadcastReceiver = new ScanBroadcastReceiver();
		IntentFilter filter=new IntentFilter();  
        //设置广播的id  
        filter.addAction("com.zkc.scancode"); //扫码广播  
        //MainActivity   注册广播  
        this.registerReceiver(scanBroadcastReceiver,filter);
	}
	
    /**
     * Uses reflection to set the private sHasPermanentMenuKey field of this context's
     * ViewConfiguration to false, so the framework treats the device as having no hardware menu
     * key and shows an overflow button; any exception is only printed.
     */
    private void getOverflowMenu() {

		try {

			ViewConfiguration config = ViewConfiguration.get(this);

			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	class ScanBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}  

	@Override
    protected void onDestroy() {  
        this.unregisterReceiver(scanBroadcastReceiver);  
        super.onDestroy(); 
    }
}
