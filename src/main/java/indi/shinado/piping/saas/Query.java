/*
 * Builds a LeanCloud query on one table through chained setters that each return this, then runs
 * it with find. find starts the query in the background and posts the outcome to the main looper.
 * There, succeed wraps each AVObject in an ISObject and fail passes the error on, so callbacks
 * always run on the main thread.
 */
package indi.shinado.piping.saas;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.leancloud.AVException;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;

/** A query on one server table; results are delivered on the main thread. */
public class Query {
    private final AVQuery<AVObject> query;
    /**
     * Bound to the main looper when created, so a Query can be built on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Query(String table) {
        query = new AVQuery<>(table);
    }

    public Query greaterThan(String key, Object value) {
        query.whereGreaterThan(key, value);
        return this;
    }

    public Query orderByDescending(String key) {
        query.orderByDescending(key);
        return this;
    }

    public Query equalTo(String key, String value) {
        query.whereEqualTo(key, value);
        return this;
    }

    public Query limit(int limit) {
        query.limit(limit);
        return this;
    }

    public void find(IFoundCallback callback) {
        try {
            query.findInBackground().subscribe(
                    list -> handler.post(() -> succeed(list, callback)),
                    error -> handler.post(() -> fail(error, callback)));
        } catch (RuntimeException e) {
            handler.post(() -> fail(e, callback));
        }
    }

    private static void succeed(List<AVObject> list, IFoundCallback callback) {
        List<ISObject> objects = new ArrayList<>();
        for (AVObject o : list) objects.add(new ISObject(o));
        // On success all three forms are called in this order; done gets the raw AVObjects and a
        // null error.
        callback.found(objects);
        callback.onFound(objects);
        callback.done(list, null);
    }

    private static void fail(Throwable error, IFoundCallback callback) {
        // onFailed gets the error's message, which can be null.
        callback.onFailed(error.getMessage());
        // Errors that are not AVExceptions are wrapped, so done always receives an AVException.
        callback.done(null, error instanceof AVException ? (AVException) error : new AVException(error));
    }
}
