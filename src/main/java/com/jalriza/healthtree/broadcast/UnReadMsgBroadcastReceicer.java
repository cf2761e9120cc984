/*
 * Receiver that passes each broadcast to one static ChageRedPoint callback, so the listener set
 * last is the one notified. Passing null to the setter silences it.
 */
package com.jalriza.healthtree.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnReadMsgBroadcastReceicer extends BroadcastReceiver{

	private static ChageRedPoint chageRedPoint;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(chageRedPoint!=null){
			chageRedPoint.chage();
		}
	}
	
	public static void setChageRedPoint(ChageRedPoint chageRedPoint){
		UnReadMsgBroadcastReceicer.chageRedPoint=chageRedPoint;
	}
	
	public interface ChageRedPoint{
		void chage();
	}
}
