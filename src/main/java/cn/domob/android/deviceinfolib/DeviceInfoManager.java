package cn.domob.android.deviceinfolib;

import android.content.Context;

/**
 * Device facts for the SDK's params: whether it runs on an emulator.
 */
public class DeviceInfoManager {
    /**
     * One per process. The first call's context is kept, and contexts passed later are ignored.
     */
    private static DeviceInfoManager instance;
    private final Context context;
    private EmulatorDetector detector;
    private boolean emulator;

    private DeviceInfoManager(Context context) {
        this.context = context;
    }

    public static DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so an activity passed here is not held by the
            // static field.
            instance = new DeviceInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Call on a thread with a looper; the emulator flag is set about a second later. */
    public void start() {
        // A second start while running is ignored, so only one detector runs.
        if (detector != null) return;
        detector = new EmulatorDetector(context);
        detector.checkEmulator(new EmulatorDetector.ResultCallback() {
            @Override
            public void onResult(boolean isEmulator) {
                emulator = isEmulator;
            }
        });
    }

    /**
     * False until the detector answers; after stop it keeps the last answer.
     */
    public boolean isEmulator() {
        return emulator;
    }

    /** Stops the detector once; later calls do nothing until start. */
    public void stop() {
        if (detector != null) {
            detector.stop(context);
            detector = null;
        }
    }
}
