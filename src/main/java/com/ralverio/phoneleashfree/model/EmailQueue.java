package com.ralverio.phoneleashfree.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Emails waiting to be sent, kept in SharedPreferences as JSON and keyed by message id. An email
 * marked processing is being sent and is left out of the next pass until its flag is cleared.
 */
public class EmailQueue {
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private EmailQueue(Context context) {
        prefs = context.getSharedPreferences("email_queue", Context.MODE_PRIVATE);
    }

    public static EmailQueue newInstance(Context context) {
        return new EmailQueue(context);
    }

    private LinkedHashMap<String, Email> load() {
        return gson.fromJson(prefs.getString("queue", "{}"),
                new TypeToken<LinkedHashMap<String, Email>>() {}.getType());
    }

    private void save(LinkedHashMap<String, Email> queue) {
        prefs.edit().putString("queue", gson.toJson(queue)).commit();
    }

    public void add(Email email) {
        synchronized (LOCK) {
            LinkedHashMap<String, Email> queue = load();
            queue.put(email.getEmailMessageId(), email);
            save(queue);
        }
    }

    public void setEmailProcessing(String key, boolean processing) {
        synchronized (LOCK) {
            LinkedHashMap<String, Email> queue = load();
            Email email = queue.get(key);
            if (email != null) {
                email.processing = processing;
                save(queue);
            }
        }
    }

    public void remove(String key) {
        synchronized (LOCK) {
            LinkedHashMap<String, Email> queue = load();
            queue.remove(key);
            save(queue);
        }
    }

    /**
     * Marks every email that is not being sent as processing and returns them, so that no two
     * passes send the same email.
     */
    public List<Email> takePending() {
        synchronized (LOCK) {
            LinkedHashMap<String, Email> queue = load();
            List<Email> pending = new ArrayList<>();
            for (Email email : queue.values()) {
                if (!email.processing) {
                    email.processing = true;
                    pending.add(email);
                }
            }
            save(queue);
            return pending;
        }
    }
}
