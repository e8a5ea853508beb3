/*
 * Holds the process-wide job list and mirrors it as a JSON array under the "jobs" key. load runs
 * once per process, while save rewrites the whole array after each change. GrabService calls fire
 * after each change, so the registered listener can refresh.
 */
package app.grab;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// The download queue, kept in the "grab" preferences; listener is told of changes.
final class Jobs {

    static final ArrayList<Job> list = new ArrayList<>();
    static Runnable listener;
    /**
     * Guards load, so later service starts cannot add duplicate entries to list.
     */
    private static boolean loaded;

    static void fire() {
        if (listener != null) listener.run();
    }

    static void load(Context ctx) {
        if (loaded) return;
        loaded = true;
        try {
            // A malformed entry ends the load through the outer catch, which keeps the jobs parsed
            // before it and drops the rest.
            JSONArray arr = new JSONArray(ctx.getSharedPreferences("grab", Context.MODE_PRIVATE).getString("jobs", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Job job = new Job();
                job.id = o.getLong("id");
                job.url = o.getString("url");
                job.dir = o.getString("dir");
                job.name = o.optString("name", null);
                job.part = o.optString("part", null);
                // A missing total comes back as -1, which the progress code treats as unknown.
                job.total = o.optLong("total", -1);
                job.done = o.optLong("done");
                job.metered = o.optLong("metered");
                job.etag = o.optString("etag", null);
                job.lastMod = o.optString("lastMod", null);
                job.mime = o.optString("mime", null);
                job.error = o.optString("error", null);
                job.note = o.optString("note", null);
                job.approved = o.optBoolean("approved");
                job.finishedAt = o.optLong("finishedAt");
                // Jobs that were queued, running or waiting for a network when saved come back as state 4
                int state = o.optInt("state", 4);
                job.state = (state == 0 || state == 1 || state == 2) ? 4 : state;
                File part = job.partFile();
                // The length of the partial file on disk replaces the saved done count, so
                // progress matches the bytes really written.
                if (part != null && part.isFile()) job.done = part.length();
                list.add(job);
            }
        } catch (Exception ignored) {}
    }

    static void save(Context ctx) {
        JSONArray arr = new JSONArray();
        try {
            for (Job job : list) {
                JSONObject o = new JSONObject().put("id", job.id).put("url", job.url).put("dir", job.dir)
                        .put("name", job.name).put("part", job.part).put("total", job.total)
                        .put("done", job.done).put("metered", job.metered).put("etag", job.etag)
                        .put("lastMod", job.lastMod).put("mime", job.mime).put("error", job.error)
                        .put("state", job.state).put("approved", job.approved)
                        .put("finishedAt", job.finishedAt);
                // The note is kept only for jobs waiting for approval (state 3), so other jobs
                // reload with a null note.
                if (job.state == 3) o.put("note", job.note);
                arr.put(o);
            }
        } catch (Exception e) { return; }
        // apply writes in the background, so calling save on the main thread after every finished
        // job does not block it.
        ctx.getSharedPreferences("grab", Context.MODE_PRIVATE).edit().putString("jobs", arr.toString()).apply();
    }
}
