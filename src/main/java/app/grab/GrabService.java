/*
 * Runs queued downloads in a foreground service. onStartCommand loads the shared Jobs list and
 * hands every queued, inactive job to a three-thread pool, where Engine.run does the work. When a
 * job returns, finished runs on the main thread and either resubmits the job, alerts the user or
 * drops it. The service is also the Engine.Host, so worker threads call back into it to wait for a
 * network, open connections through Net, ask before large metered transfers, hold the wake lock
 * and report progress. The active counter changes only on the main thread, and the service stops
 * once it falls to zero.
 */
package app.grab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GrabService extends Service implements Engine.Host {

    /**
     * Size limit for asking on a metered network that is not roaming: 100 << 20 = 104,857,600
     * bytes.
     */
    static final long ASK_BYTES = 100L << 20;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older instance's teardown cannot clear a newer one.
     */
    static volatile GrabService inst;

    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    private Net net;
    private PowerManager.WakeLock wake;
    private NotificationManager nm;
    /**
     * Counts jobs that have been submitted but have not finished. Only main-thread code changes
     * it, and zero means the service may stop.
     */
    private int active;
    /**
     * Uptime of the last progress-notification refresh, which changed uses to throttle updates.
     */
    private long lastNotif;

    static void kick(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, GrabService.class));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
        nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("progress", "Downloading",
                NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("done", "Finished and needs-attention",
                NotificationManager.IMPORTANCE_DEFAULT));
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "grab:download");
        net = new Net(this);
        // Restores the saved network mode before any job runs.
        SharedPreferences prefs = getSharedPreferences("grab", MODE_PRIVATE);
        net.setMode(prefs.getInt("mode", 0));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        Jobs.load(this);
        try {
            // If the platform refuses the foreground start, the catch moves queued idle jobs to
            // state 4 instead of running them, tells listeners, and stops unless some jobs are
            // already running.
            startForeground(1, progress(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (RuntimeException e) {
            for (Job job : Jobs.list) {
                if (job.state == 0 && !job.active) {
                    job.state = 4;
                }
            }
            Jobs.fire();
            if (active == 0) stopSelf();
            return START_NOT_STICKY;
        }
        for (Job job : new ArrayList<>(Jobs.list)) {
            if (job.state == 0 && !job.active) submit(job);
        }
        // Nothing was queued, so the service removes the notification and stops at once.
        if (active == 0) quit();
        else nm.notify(1, progress());
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (inst == this) inst = null;
        net.setMode(-1);
        pool.shutdown();
        super.onDestroy();
    }

    void setMode(int mode) {
        // Active jobs are bumped only when Net reports that the mode really changed.
        if (!net.setMode(mode)) return;
        for (Job job : Jobs.list) if (job.active) Engine.bump(job);
    }

    private void submit(Job job) {
        job.active = true;
        active++;
        pool.execute(() -> {
            // Catching Throwable makes sure finished is always posted, so active is always
            // decremented and the service can still stop.
            try {
                Engine.run(job, this);
            } catch (Throwable t) {
                job.error = t.toString();
                job.state = 6;
            }
            main.post(() -> finished(job));
        });
    }

    private void finished(Job job) {
        job.active = false;
        job.stop = false;
        active--;
        if (job.remove) {
            // A removed job loses its partial file and leaves the list. A job left in state 0 is
            // queued again at once, and the other states get a completion, approval or failure
            // alert.
            File part = job.partFile();
            if (part != null) part.delete();
            Jobs.list.remove(job);
        } else if (job.state == 0) {
            submit(job);
        } else if (job.state == 5) {
            alert(job, "Downloaded", job.name, true);
        } else if (job.state == 3) {
            alert(job, "Waiting for your OK", job.label() + " · " + job.note, false);
        } else if (job.state == 6) {
            alert(job, "Download failed", job.label() + " · " + job.error, false);
        }
        Jobs.save(this);
        Jobs.fire();
        if (active == 0) quit();
        else nm.notify(1, progress());
    }

    private void quit() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private PendingIntent tap(long jobId) {
        Intent i = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (jobId != 0) i.putExtra("open", jobId);
        // The request code is the job id mod 1,000,000,000, so each job keeps its own
        // PendingIntent under FLAG_UPDATE_CURRENT. Id 0 gives the plain intent that opens the app.
        return PendingIntent.getActivity(this, (int) (jobId % 1_000_000_000), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void alert(Job job, String title, String text, boolean open) {
        // The id is offset by 2 to keep clear of the progress notification's id 1 for non-negative
        // ids. For example, id 1234567890123 gives 567890123 + 2 = 567890125.
        nm.notify((int) (job.id % 1_000_000_000) + 2,
                new Notification.Builder(this, "done")
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(tap(open ? job.id : 0))
                        .setAutoCancel(true)
                        .build());
    }

    private Notification progress() {
        ArrayList<Job> active = new ArrayList<>();
        for (Job job : Jobs.list) if (job.active && job.busy()) active.add(job);
        Notification.Builder b = new Notification.Builder(this, "progress")
                .setSmallIcon(R.drawable.ic_stat).setOngoing(true).setOnlyAlertOnce(true)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(tap(0));
        // A single job shows its own title and line. The bar appears only in state 1, and a
        // negative permille makes it indeterminate.
        if (active.size() == 1) {
            Job job = active.get(0);
            int permille = job.permille();
            b.setContentTitle(job.label()).setContentText(job.line());
            if (job.state == 1)
                b.setProgress(1000, Math.max(permille, 0), permille < 0);
        } else {
            long done = 0, total = 0, rate = 0;
            // For several jobs the sizes are summed, and one job with a total of 0 or less drops
            // the total and the bar. For example, 30 MB done of 120 MB gives 250 of 1000.
            boolean knownAll = !active.isEmpty();
            for (Job job : active) {
                done += job.done;
                rate += job.speed;
                if (job.total > 0) total += job.total; else knownAll = false;
            }
            b.setContentTitle(active.isEmpty() ? "Starting…" : active.size() + " downloads");
            if (!active.isEmpty())
                b.setContentText(Job.size(done) + (knownAll ? " / " + Job.size(total) : "")
                        + " · " + Job.size(rate) + "/s");
            if (knownAll && total > 0) b.setProgress(1000, (int) (done * 1000 / total), false);
        }
        return b.build();
    }

    // Engine.Host

    @Override public void await(Job job) throws IOException {
        // With no current network, the job is shown as waiting (state 2, speed 0) before it blocks
        // in net.await.
        if (net.cur == null) {
            job.state = 2;
            job.speed = 0;
            job.note = net.waitingFor();
            changed(job, false);
        }
        try {
            net.await();
        } catch (InterruptedException e) {
            // An interrupt is rethrown as an IOException subtype, so it leaves through the I/O
            // error path that Engine already handles.
            throw new InterruptedIOException("stopped");
        }
    }

    @Override public HttpURLConnection open(URL url) throws IOException {
        // Reads net.cur only once, so the null check and the connection use the same network.
        Network n = net.cur;
        if (n == null) throw new IOException("connection lost");
        return (HttpURLConnection) n.openConnection(url);
    }

    @Override public boolean metered() { return net.metered; }

    @Override public boolean ask(Job job, long remain) {
        if (!net.metered) return false;
        // Roaming always asks. Otherwise a known remainder up to ASK_BYTES passes silently, while
        // an unknown (negative) size asks, giving a note such as "Unknown size on mobile data".
        if (!net.roaming && remain >= 0 && remain <= ASK_BYTES) return false;
        job.note = (remain < 0 ? "Unknown size" : Job.size(remain) + " to go")
                + (net.roaming ? " while roaming" : net.cell ? " on mobile data" : " on a metered network");
        return true;
    }

    @Override public void busy(boolean on) {
        // Each call with true must be paired with one with false, because wake locks are
        // reference-counted by default.
        if (on) wake.acquire(); else wake.release();
    }

    @Override public void changed(Job job, boolean save) {
        main.post(() -> {
            if (save) Jobs.save(this);
            Jobs.fire();
            long now = SystemClock.uptimeMillis();
            // Refreshes the progress notification at most every 900 ms unless the change was
            // saved, and never when no job is active.
            if (active > 0 && (save || now - lastNotif > 900)) {
                lastNotif = now;
                nm.notify(1, progress());
            }
        });
    }

    @Override public String extFor(String mime) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }
}
