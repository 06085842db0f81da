/*
 * Runs a background service that drives a barcode scanner through a serial port and two GPIO pins.
 * initGPIO opens the port, starts a reader thread and sets both pins high. The thread decodes each
 * chunk it reads as UTF-8 and hands it to the main-thread handler, which broadcasts it under two
 * actions and marks the scan as ended. openScan drives pin_2 low and starts a one-second poll that
 * drives both pins low once the scan has ended; a screen-off broadcast also drives both pins low.
 * The CommonApi instance and scan flags are static, so every instance shares them.
 */
package com.qs.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;
import android.zyapi.CommonApi;

import java.io.UnsupportedEncodingException;

public class ScanService extends Service{

    private static final int SHOW_RECV_DATA = 1;
    private final int MAX_RECV_BUF_SIZE = 512;
    /**
     * Set on the main thread and read in the reader thread's loop; volatile makes the clear in
     * onDestroy visible to that loop.
     */
    private volatile boolean isOpen = false;
    private Handler handler;

    private static CommonApi mCommonApi;
    private int mComFd = -1;
    private byte[] recv;
    private String strRead;
    boolean iscanScan=false;
    boolean isexist=false;
    public ScanService() {

        // A Handler built without a looper binds to the constructing thread's looper, which for a
        // Service is the main thread, so broadcasts and the isScanEnd update happen there rather
        // than on the reader thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SHOW_RECV_DATA) {
                    String data = (String) msg.obj;
                    if (data != ""){

                        // Each code is sent twice with the same trimmed "code" extra, once per
                        // action; MainActivity listens for com.zkc.scancode.
                        Intent intent  = new Intent();
                        Intent intent1 = new Intent();
                        intent.setAction("com.qs.scancode");
                        intent1.setAction("com.zkc.scancode");
                        intent.putExtra("code",data.trim());
                        intent1.putExtra("code",data.trim());
                        Log.e("","扫描信息："+data);
                        sendBroadcast(intent);
                        sendBroadcast(intent1);
                        // Setting isScanEnd lets the next tick of the polling runnable drive both
                        // pins low and stop rescheduling.
                        sleepTime = 0 ;
                        isScanEnd = true;
                        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audio.getRingerMode();
                    }
                }
            }
        };
    }


    @Override
    public void onCreate() {
        initGPIO();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Registered in initGPIO, which onCreate calls, so the receiver stays registered for the
        // service's whole life.
        unregisterReceiver(screenReceiver);
        // Ends the reader thread and releases the port that initGPIO opened.
        isOpen = false;
        mCommonApi.closeCom(mComFd);
        super.onDestroy();
    }

    private void log(String msg) {
        Toast.makeText(getApplicationContext(), " ### " + msg, Toast.LENGTH_SHORT).show();
    }

    private void readData() {
        new Thread() {
            public void run() {
                while (isOpen) {
                    // One spare byte beyond the 512 requested; only the ret bytes actually read
                    // are copied into recv.
                    byte[] buf = new byte[MAX_RECV_BUF_SIZE + 1];
                    // read data...
                    int ret = mCommonApi.readComEx(mComFd, buf, MAX_RECV_BUF_SIZE, 0, 0);
                    // A zero or negative return is treated as no data; the thread sleeps one
                    // second and retries, so an idle port is polled about once a second.
                    if (ret <= 0) {
                        Log.e("", "read failed!!!! ret:" + ret);
                        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
                        continue;
                    }
                    recv = new byte[ret];
                    System.arraycopy(buf, 0, recv, 0, ret);

                    try {
                        // Each read becomes one message, so a code that arrives across two reads
                        // is broadcast as two separate pieces.
                        strRead = new String(recv, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (strRead != null) {
                        Message msg = handler.obtainMessage(SHOW_RECV_DATA);
                        msg.obj = strRead;
                        msg.sendToTarget();
                    }
                }
            }
        }.start();

    }

    /**
     * GPIO pin numbers kept as strings and parsed with Integer.parseInt at every use.
     */
    private static String pin_1 = "78";
    private static String pin_2 = "86";
    AudioManager audio;
    static boolean isScanEnd = false ;
    /**
     * For pin_1 and then pin_2: sets direction 0 and reads the input, waits 100 ms, then sets
     * direction 1 and output 1. Called once from initGPIO, so both pins start high.
     */
    public static void open()
    {
        mCommonApi.setGpioDir(Integer.parseInt(pin_1), 0);

        mCommonApi.getGpioIn(Integer.parseInt(pin_1));

        try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

        mCommonApi.setGpioDir(Integer.parseInt(pin_1), 1);//打开或关闭扫描头

        mCommonApi.setGpioOut(Integer.parseInt(pin_1), 1);


        mCommonApi.setGpioDir(Integer.parseInt(pin_2), 0);

        mCommonApi.getGpioIn(Integer.parseInt(pin_2));

        try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

        mCommonApi.setGpioDir(Integer.parseInt(pin_2), 1);//按下或释放扫描按钮

        mCommonApi.setGpioOut(Integer.parseInt(pin_2), 1);
    }
    /**
     * Starts a scan: keeps pin_1 at output 1, cycles pin_2 through direction 0 and a read, then
     * drives it to 0. It then clears isScanEnd and restarts the polling runnable. It uses the
     * static mCommonApi, so it must not run before the service's onCreate. Removing callbacks
     * before posting keeps a single copy of run queued even if openScan is called repeatedly.
     */
    public static void openScan()
    {
        mCommonApi.setGpioDir(Integer.parseInt(pin_1), 1);//打开或关闭扫描头

        mCommonApi.setGpioOut(Integer.parseInt(pin_1), 1);

        try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

        mCommonApi.setGpioDir(Integer.parseInt(pin_2), 0);

        mCommonApi.getGpioIn(Integer.parseInt(pin_2));

        try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

        mCommonApi.setGpioDir(Integer.parseInt(pin_2), 1);//按下或释放扫描按钮

        mCommonApi.setGpioOut(Integer.parseInt(pin_2), 0);
        isScanEnd = false ;
        sleepTime = 0 ;
        myHandler.removeCallbacks(run);
        myHandler.post(run);
    }

    private void initGPIO() {
        mCommonApi = new CommonApi();
        // Open serial port.
        String strDev = "/dev/ttyMT1";


        int baudrate = 9600;
        int databits = 8;
        char parity = 'N';
        int stopbits = 1;
        mComFd = mCommonApi.openCom(strDev, baudrate, databits, parity, stopbits);
        // Only a positive descriptor counts as success; otherwise no reader thread starts and no
        // code is ever broadcast, though the GPIO setup below still runs.
        if (mComFd > 0) {
            isOpen = true;
            readData();
        } else {
            isOpen = false;
        }

        open();

        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

    }
    Vibrator vibrator ;
    static int sleepTime = 0 ;
    /**
     * Created during class initialization, so it binds to the looper of the thread that first
     * loads ScanService; the polling runnable is posted to it.
     */
    static Handler myHandler  = new Handler();
    /**
     * Polls once a second while a scan is in progress. When handleMessage has set isScanEnd, it
     * drives pin_2 and then pin_1 low and stops; otherwise it reposts itself with a 1000 ms delay.
     * If no code is ever read, it keeps polling.
     */
    static Runnable run = new Runnable() {
        @Override
        public void run() {
            if (isScanEnd)
            {
                mCommonApi.setGpioDir(Integer.parseInt(pin_2), 1);//按下或释放扫描按钮
                mCommonApi.setGpioOut(Integer.parseInt(pin_2), 0);

                mCommonApi.setGpioDir(Integer.parseInt(pin_1), 1);//打开或关闭扫描头
                mCommonApi.setGpioOut(Integer.parseInt(pin_1), 0);
                myHandler.removeCallbacks(run);
            }
            else {
                myHandler.postDelayed(run,1000);
            }
        }
    };
    /**
     * On screen off, drives both pins low, the same sequence run performs when a scan ends;
     * screen-on and user-present are also registered but take no action here.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mCommonApi.setGpioDir(Integer.parseInt(pin_2), 1);//按下或释放扫描按钮
                mCommonApi.setGpioOut(Integer.parseInt(pin_2), 0);

                mCommonApi.setGpioDir(Integer.parseInt(pin_1), 1);//打开或关闭扫描头
                mCommonApi.setGpioOut(Integer.parseInt(pin_1), 0);
            }
        }
    }

    ScreenReceiver screenReceiver;
}
