/*
 * Receives NFC tag intents, reads the id of a non-NDEF tag as uppercase hex, and hands it to the
 * browser activity of com.albetra.mubea.itp as the NFC_TAG extra. onResume checks the intent
 * action, calls readNFC, and then strips the tag extra so that resuming with the same intent does
 * not launch again. readNFC passes over NDEF intents. The back key is swallowed on key-down and,
 * on key-up, finishes the activity with RESULT_CANCELED.
 */
package com.albetra.mubea.mes.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public class NFCActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
	protected void onResume() {
        super.onResume();
        String action = getIntent().getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			readNFC(getIntent());
			// Removing EXTRA_TAG makes a later onResume with this same intent find a null tag in
			// readNFC and skip the launch.
			getIntent().removeExtra(NfcAdapter.EXTRA_TAG);
		}
        
	}
    
    /**
     * Converts each byte to two uppercase hex digits: {0x04, (byte)0xA1} gives "04A1", and an
     * empty array gives "".
     */
    protected String ByteArrayToHexString(byte[] inarray)
    {
      int i, j, in;
      String[] hex = {"0", "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
      String out = "";
      for (j = 0;j< inarray.length; j++)
      {
        in = inarray[j] & 0xff;
        // Masking with 0xff first turns a negative byte such as (byte)0xA1, which is -95, into
        // 161. The shift then yields 0xA rather than sign bits.
        i = (in >> 4) & 0x0f;
        out += hex[i];
        i = in & 0x0f;
        out += hex[i];
      }
      return out;
    }
    @SuppressLint("NewApi")
	private void readNFC(Intent intent) {
    	Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);//NFC标签
		// NDEF intents fall through with no action; only TECH- or TAG-discovered intents that
		// carry a tag launch the browser.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {//判断数据是否为NDEF的格式
		    // NDEF格式的数据在此不处理
		}else{
	    	if(tagFromIntent!= null){//非NDEF可以通过此方法读出
	            String[] strTechLists = tagFromIntent.getTechList();
	            StringBuffer strBufTechList = new StringBuffer();
	            //读出所有技术
	            for (int i = 0; i < strTechLists.length; i++) {
	                    strBufTechList.append(strTechLists[i]).append(";\n");
	            }
	            Log.i("NFC", strBufTechList.toString());
	            //读出id
	            byte[] tagId = tagFromIntent.getId();
		        String tagIdHex = ByteArrayToHexString(tagId);
		        Log.i("NFC", tagIdHex);
		        Intent it = new Intent(Intent.ACTION_MAIN);
		        it.addCategory(Intent.CATEGORY_LAUNCHER);
		        // Targets the browser activity of package com.albetra.mubea.itp explicitly and
		        // passes the hex id in a bundle under NFC_TAG.
		        ComponentName cn=new ComponentName("com.albetra.mubea.itp","org.zywx.wbpalmstar.engine.EBrowserActivity");
		        it.setComponent(cn);
		        Bundle bd= new Bundle();
		        bd.putString("NFC_TAG", tagIdHex);
		        it.putExtras(bd);
		        startActivity(it);

	    	}
		}
	}
    
  //处理符合NDEF格式的数据
	@SuppressLint("NewApi")
	private boolean readFromTag(Intent intent){
		// Returns true only when the first record's payload decodes as UTF-8. The intent must
		// carry at least one NDEF message with at least one record, or the array indexing fails.
		boolean mSet = false;//是否set成功
		Parcelable[] rawArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);//获取了NfcAdapter的intent附加的消息
		NdefMessage mNdefMsg = (NdefMessage) rawArray[0];//获取NDEF格式的消息
		NdefRecord mNdefRecord = mNdefMsg.getRecords()[0];//获取NDEF格式的记录record
		if(mNdefRecord!= null){
			String readResult;
			try {
				readResult = new String(mNdefRecord.getPayload(),"UTF-8");				
				System.out.println(readResult);
				mSet = true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return mSet;
	}
    
    
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
	    switch(keyCode){
		
		      // Returning true without calling super consumes the back key-down, so the default
		      // back handling never runs and onKeyUp decides instead.
		      case KeyEvent.KEYCODE_BACK:
		            
		            break;

		      default:
		            ret= super.onKeyDown(keyCode, event);
		            break;
	    }
	
	    return ret;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	        boolean ret = true;
	        switch (keyCode) {
	                   
	                case KeyEvent.KEYCODE_BACK:
	            		
	                	// The result intent carries the same action as the intent that started
	                	// this activity.
	                	Intent i = new Intent(getIntent().getAction());
	                	setResult(RESULT_CANCELED, i);
	        			finish();
	                	ret = true;
	                        break;
	                default:
	                        ret = super.onKeyUp(keyCode, event);
	                        break;
	        }
	        return ret;
	}
	
	 /**
	  * Returns true when the first running process whose name starts with com.albetra.mubea.mes is
	  * neither foreground nor visible, or when the keyguard restricts input. Returns false when no
	  * process matches or ActivityManager is unavailable.
	  */
	 private boolean isBackgroundRunning() {   
	        String processName = "com.albetra.mubea.mes";   
	        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);   
	        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);  
	        if (activityManager == null)   
            return false;   
	        List<RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();   
	        Iterator<RunningAppProcessInfo> processIterator = processList.iterator();
	        while (processIterator.hasNext()) {   
		            RunningAppProcessInfo process = processIterator.next();   
		            if (process.processName.startsWith(processName))   
		            {   
		                boolean isBackground = process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND   
		                && process.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE;   
		                boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();   
		                if (isBackground || isLockedState)   
		                    return true;   
		                else  
		                    return false;   
		            }   
	        }   
	        return false;   
	 }

}
