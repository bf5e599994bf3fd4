/*
 * Polls UsageStatsManager on a background thread for the activity that most recently moved to the
 * foreground, and hands each result to onActivityChanged, which a subclass overrides. start
 * creates and starts one PollingThread. It returns false when the usage service is missing or a
 * thread is already held. stop asks the thread to end and drops the reference. Static helpers
 * check the usage-stats app-op and open its settings screen.
 */
package app.livecamera.usage;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * 使用UsageStatsManager轮询当前前台的Activity
 */
@SuppressLint("WrongConstant")
public class PackageUsageHelper {
    private UsageStatsManager usageStatsManager;
    private PollingThread pollingThread = null;
    /**
     * Read before each sleep of the polling loop, so a change takes effect at the next wait; 10 *
     * 1000 = 10000 ms.
     */
    protected long pollIntervalMillis = 10 * 1000L; //轮询间隔10s，可修改

    /**
     * Stopping is cooperative: another thread sets the volatile flag, and the loop reads it after
     * each sleep without being interrupted.
     */
    protected static class PollingThread extends Thread{
        private volatile boolean stopped = false;
        public PollingThread(String name){
            super(name);
        }
        public void requestStop(){
            stopped = true;
        }
        public boolean isStopped(){
            return stopped;
        }
    }

    /**
     * Create an instance to run API check for PackageUsageStatsHelper and open usageStats service.
     * @throws UnsupportedOperationException not support API < 21
     */
    public PackageUsageHelper(Context context){
        // Both tests must hold, so this throws only when SDK_INT is below 21; API 21 passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1/*22*/ && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP/*21*/) {
            throw new UnsupportedOperationException("PackageUsageStatsHelper must be >= Android API 21.");
        }

        // This can be null, and start then refuses to start.
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }



    /**
     * 检查是否有权限
     * @return true 有权限，false无权限
     */
    public static boolean hasUsageAccess(Context context){
        // Checks the GET_USAGE_STATS app-op for this app's uid and package. Only MODE_ALLOWED
        // gives true; any other mode, including MODE_DEFAULT, gives false.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private void startPolling(){
        // The loop runs on this thread, so onActivityChanged is called off the main thread.
        // isStopped is checked only after the sleep. So a stop requested during a sleep ends the
        // loop without another query, and at least one query runs after the first 1.5 s wait.
        pollingThread = new PollingThread("PackageUsage") {
            @Override
            public void run() {
                //启动后先等待1.5s
                SystemClock.sleep(1500L);

                do {
                    ForegroundActivity foregroundActivity = queryForegroundActivity();
                    onActivityChanged(foregroundActivity);
                    SystemClock.sleep(pollIntervalMillis);
                } while (!isStopped());

                Log.i("PackageUsageStatsHelper", "run: exit");
            }
        };
        pollingThread.start();
    }

    /**
     * 打开设置
     * @return true打开成功，false打开失败
     */
    public static boolean openUsageSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // EXTRA_PACKAGE_NAME is added only on Android 10 (Q) and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                intent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
            }
            // Any exception from startActivity, such as ActivityNotFoundException when nothing
            // handles the action, is caught and turns into false.
            context.startActivity(intent);
            return true;
        }catch (Exception e){
            Log.w("PackageUsageStatsHelper", "call openSettings false!");
        }

        return false;
    }

    /**
     * 探测前台APP
     */
    protected ForegroundActivity queryForegroundActivity(){
        // The window is the last 30 seconds up to 5 seconds past now. For example, at now = 100000
        // ms it queries 70000 to 105000.
        long currentTime = System.currentTimeMillis(); //结束时间
        long startTime = currentTime - 30 * 1000; //开始时间
        UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, currentTime + 5000);

        // One Event object is reused and refilled by each getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null, className = null;
        long lastEventTime = 0L;
        //取最后一个进入前台的事件
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            // Each matching event overwrites the previous pick, so the last MOVE_TO_FOREGROUND
            // event in iteration order wins. Events with an empty package or class are skipped.
            if(!TextUtils.isEmpty(event.getPackageName()) && !TextUtils.isEmpty(event.getClassName())) {
                if(event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = event.getPackageName();
                    className = event.getClassName();
                    lastEventTime = event.getTimeStamp();
                }
            }
        }

        // Returns null when no qualifying event fell inside the window, for example when the same
        // activity has stayed in front for more than 30 seconds.
        return packageName != null && className != null ? new ForegroundActivity(packageName,
                className, lastEventTime) : null;
    }

    /**
     * 使用前台APP事件回调
     * @param foregroundActivity 当前前台APP的activity，可能为空。若非空即不为空字符串
     */
    protected void onActivityChanged(ForegroundActivity foregroundActivity){
        // The base version throws a NullPointerException, so subclasses override it. It is called
        // on the polling thread, possibly with null.
        throw null;
    }

    /**
     * Get foreground Activity event from {@link UsageStatsManager}
     */
    public static class ForegroundActivity {
        private String packageName;
        private String className;
        ForegroundActivity(String packageName, String className, long timeStamp){
            this.packageName = packageName;
            this.className = className;
        }

        public String getClassName() {
            return className;
        }

        public String getPackageName() {
            return packageName;
        }

        @Override
        public String toString() {
            return "ActivityInfo{" +
                    "mPackageName='" + packageName + '\'' +
                    ", mClassName='" + className + '\'' +
                    '}';
        }
    }

    /**
     * 开始轮询前台Activity
     * @return true表明 开启成功，false 开启失败，原因：usageStatsManager为空或已经开启
     */
    public boolean start(){
        String log;
        // A missing service is checked before an existing thread, and only the case with no thread
        // starts polling.
        if(usageStatsManager == null) {
            log = "mUsageStatsManager is null!";
        }
        else if(pollingThread == null) {
            startPolling();
            return true;
        }
        else {
            log = "already start";
        }

        Log.w("PackageUsageStatsHelper", log);
        return false;
    }


    public void stop(){
        // This only requests the stop; the thread may still be sleeping. pollingThread is cleared
        // at once, so start can start a new thread before the old one exits.
        if(pollingThread != null) {
            pollingThread.requestStop();
            pollingThread = null;
        }
    }
}
