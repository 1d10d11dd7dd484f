/*
 * Bridges a JavaScript page to the handheld's scanner, NFC status and device settings through the
 * EUExBase plugin engine. Each public method takes a string array from the page. Where a method
 * reports back, it calls callBackPluginJs, which evaluates a guarded call to a named uexScannerGun
 * function. Only init, enableHomeKey and enableStatusBar create mDevice, so getDeviceId and
 * setCurrentTime do nothing useful before one of them runs. initScan must run before the scanner
 * methods, which do nothing while mScanManager is null; it registers a receiver that turns each
 * scan broadcast into a cbOnReceivedCode call, and clean undoes that registration.
 */
package com.albetra.mubea.mes.scan;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.DeviceManager;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.util.Log;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExScannerGun extends EUExBase {
	
	/**
	 * Created lazily by init, enableHomeKey or enableStatusBar; while it is still null,
	 * getDeviceId and setCurrentTime report "0" instead of acting.
	 */
	protected DeviceManager mDevice;

	/**
	 * Set only by initScan; every scanner control method below does nothing until then.
	 */
	private ScanManager mScanManager;
	
    // ==============use for nfc===============//   
	protected NfcAdapter nfcAdapter;//nfc 适配器
	static final int mMyActivityRequestCode = 10000;//响应码
	//=============end use for nfc===============//
    // 通过SoundPool播放扫描提示音
    private SoundPool soundpool = null;
    /**
     * Sample id returned by soundpool.load in initScan and replayed for each received broadcast.
     */
    private int soundid;
    
    /**
     * Non-null exactly while a receiver is registered, which is what clean tests before
     * unregistering.
     */
    private BroadcastReceiver mScanReceiver;    
    
    private Vibrator mVibrator;
    /**
     * Broadcast action the receiver built in initScan listens for.
     */
    private static final String SCAN_ACTION = "urovo.rcv.message";  
    public EUExScannerGun(Context context, EBrowserView view){
    	super(context, view);
    }
    
    //回调js的名字
    private static final String CALLBACK_ON_INIT = "uexScannerGun.cbInit";
    private static final String CALLBACK_ON_ENABLE_HOME_KEY = "uexScannerGun.cbEnableHomeKey";
    private static final String CALLBACK_ON_ENABLE_STATUS_BAR = "uexScannerGun.cbEnableStatusBar";
    private static final String CALLBACK_ON_GET_DEVICE_ID = "uexScannerGun.cbGetDeviceId";
    private static final String CALLBACK_ON_SET_CURRENT_TIME = "uexScannerGun.cbSetCurrentTime";
    public static final String CALLBACK_ON_RECEIVED_CODE = "uexScannerGun.cbOnReceivedCode";

	@Override
	protected boolean clean() {
		// The null check keeps a second clean, or one before initScan, from unregistering twice.
		// The sound pool is released in the same branch because initScan creates both together.
		if (mScanReceiver != null) {
			mContext.unregisterReceiver(mScanReceiver);
			mScanReceiver = null;
			soundpool.release();
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	public void init(String[] param){
		// Reports "1" when the device has no NFC adapter, "2" when it has one that is turned off,
		// and "0" when it is on.
		nfcAdapter  = NfcAdapter.getDefaultAdapter(mContext); 
		mDevice = new DeviceManager();
        if (nfcAdapter == null){
        	callBackPluginJs(CALLBACK_ON_INIT, "1");
        } else {
        	if (nfcAdapter != null && !nfcAdapter.isEnabled()){
        		callBackPluginJs(CALLBACK_ON_INIT, "2");
        	} else {
        		callBackPluginJs(CALLBACK_ON_INIT, "0");
        	}
        }		
	}
	
	public void enableHomeKey(String[] param){
		if(param.length == 0){
			return;
		}
		
        if(mDevice == null){        	
        	mDevice = new DeviceManager();
        }
		
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
		// such as "1", disables.
		boolean isenable = Boolean.parseBoolean(param[0]);
		mDevice.enableHomeKey(isenable);
	}
	
	public void enableStatusBar(String[] param){
		if(param.length == 0){
			return;
		}
		
        if(mDevice == null){        	
        	mDevice = new DeviceManager();
        }
		
		boolean isenable = Boolean.parseBoolean(param[0]);
		mDevice.enableStatusBar(isenable);
	}
	
	public void getDeviceId(String[] param){
        // Without a prior init, enableHomeKey or enableStatusBar call, mDevice is null and the
        // page receives "0" rather than an id.
        if(mDevice != null){
        	String deviceId = mDevice.getDeviceId();
        	callBackPluginJs(CALLBACK_ON_GET_DEVICE_ID, deviceId);
        }else{
        	callBackPluginJs(CALLBACK_ON_GET_DEVICE_ID, "0");
        }		
	}
	
	public void setCurrentTime(String[] param){
		if(param.length == 0){
			return;
		}
		
        if(mDevice != null){        
        	// A non-numeric argument makes Long.parseLong throw NumberFormatException; no callback
        	// is sent on success.
        	long milliseconds = Long.parseLong(param[0]);
        	mDevice.setCurrentTime(milliseconds);
        }else{
        	callBackPluginJs(CALLBACK_ON_SET_CURRENT_TIME, "0");
        }		
	}
	
	public void initScan(String[] param){
		// Calling clean first unregisters any receiver from an earlier initScan, so repeated calls
		// do not deliver each scan twice.
		clean();
        mScanManager = new ScanManager();
        mVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
        // setup soundpool
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        soundid = soundpool.load("/etc/Scan_new.ogg", 1);
        
        // handle scan result
        
        mScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Sound and vibration fire for every matching broadcast, even one that carries no
            	// barcode and returns just below.
            	soundpool.play(soundid, 1, 1, 0, 0, 1);
            	mVibrator.vibrate(100);
            	
            	byte[] barcode = intent.getByteArrayExtra("barocode");
            	if (barcode == null) {
            		return;
            	}
            	// The length extra is clamped to the array: with 12 bytes, -1 or 20 becomes 12,
            	// while a missing extra gives 0 and so an empty string.
            	int barcodeLength = intent.getIntExtra("length", 0);
            	if (barcodeLength < 0 || barcodeLength > barcode.length) {
            		barcodeLength = barcode.length;
            	}
            	byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
            	Log.i("debug", "----codetype--" + barcodeType);
            	
            	// The bytes are decoded with the platform default charset.
            	String barcodeStr = new String(barcode, 0, barcodeLength);
            	
            	callBackPluginJs(CALLBACK_ON_RECEIVED_CODE, barcodeStr);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        mContext.registerReceiver(mScanReceiver, filter);
        
        // ensure open status
        mScanManager.openScanner(); 
        // Mode 0 is set again on every initScan; switchOutputMode lets the page pick another value
        // afterwards.
        mScanManager.switchOutputMode(0);		
	}
	
	public void switchOutputMode(String[] param){
		if(param.length == 0){
			return;
		}
		if(mScanManager != null){
			// Integer.parseInt throws NumberFormatException for a non-numeric mode.
			mScanManager.switchOutputMode(Integer.parseInt(param[0]));
		}
	}
	
	public void openScan(String[] param){
		if(mScanManager != null){
			mScanManager.openScanner();
		}
	}
	
	public void closeScan(String[] param){
		if(mScanManager != null){
			mScanManager.closeScanner();
		}
	}
	
	public void startDecode(String[] param){
		if(mScanManager != null){
			// Stopping, then waiting 100 ms, restarts any decode already running rather than
			// issuing a start on top of it. An interrupt during the wait only prints the trace,
			// and decoding still starts.
			mScanManager.stopDecode();
	        try {
	                Thread.sleep(100);
	        } catch (InterruptedException e) {
	                e.printStackTrace();
	        }
	        mScanManager.startDecode();
		}
	}
	
	public void stopDecode(String[] param){
		if(mScanManager != null){
			mScanManager.stopDecode(); 
		}
	}

    /**
     * 回调函数
     * @param methodName
     * @param jsonData
     */
    private void callBackPluginJs(String methodName, String jsonData){
        // 转义数据，使其在单引号字符串中保持为字面量
        String escaped = jsonData == null ? null : jsonData.replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // The if guard skips the call when the page has not defined the callback. A null payload
        // concatenates as the text null, so the page receives the string 'null'.
        String js = "javascript:" + "if(" + methodName + "){"
                + methodName + "('" + escaped + "');}";
        evaluateScript("", 0, js);
    }
}
