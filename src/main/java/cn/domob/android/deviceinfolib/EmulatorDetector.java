package cn.domob.android.deviceinfolib;

import java.lang.reflect.Method;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public class EmulatorDetector {

	private int voltage = 0;
	private double temperature = 0;
	private final BatteryReceiver batteryReceiver = new BatteryReceiver();

	public EmulatorDetector(Context context) {
		// electricity or temperature will both be zero when Emulator playing.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last value at once.
		context.registerReceiver(batteryReceiver, filter);
	}

	private static boolean hasNoBaseband() {
		boolean ret = false;
		try {
			// Reached through reflection; any failure leaves ret false, so a lookup error counts
			// as having a baseband.
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("get", new Class[] { String.class, String.class });
			ret = method.invoke(instance, new Object[] { "gsm.version.baseband", "no message" }).equals("no message");
		} catch (Exception e) {
			// Do nothing
		}
		if (ret) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Must be called once per instance; a second call unregisters an already removed receiver.
	 */
	public void stop(Context context) {
		if (batteryReceiver != null) {
			context.unregisterReceiver(batteryReceiver);
		}
	}

	public void checkEmulator(final ResultCallback callback) {
		// Get the value of Battery and Temperature needs some time after registerReceiver.
		// so start checking the device status after 1 seconds.  
		// Runs on the looper of the calling thread, so this must be called from a thread with a
		// looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reports emulator when any two of three signals agree: zero temperature, zero
				// voltage, missing baseband. A reading stays zero if no battery broadcast arrived
				// within the delay.
				if ((temperature == 0.0 && voltage == 0)
					|| (temperature == 0.0 && hasNoBaseband())
					|| (voltage == 0 && hasNoBaseband())) {
					callback.onResult(true);
				} else {
					callback.onResult(false);
				}
			}
		}, 1000);
	}

	class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				// The extra is in tenths of a degree Celsius, e.g. 315 becomes 31.5.
				temperature = 0.1 * temp;
			}
		}
	}
	
	public interface ResultCallback {

		public void onResult(boolean isEmulator);
	}

}
