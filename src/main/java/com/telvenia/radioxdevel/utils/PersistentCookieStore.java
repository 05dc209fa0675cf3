/*
 * Keeps cookies in an in-memory CookieStore taken from a new CookieManager, and mirrors every add
 * and remove into the private "cookies" SharedPreferences. Each entry's key is the URI and the
 * cookie name joined by '|'. Its value is a header-style string of name, value, domain, path and
 * max-age. The constructor parses all saved entries back into the in-memory store, and all reads
 * go to memory only.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A cookie store that keeps its cookies in SharedPreferences, one entry per URI and cookie name,
 * so they outlive the process.
 */
public class PersistentCookieStore implements CookieStore {

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            URI uri = URI.create(entry.getKey().substring(0, entry.getKey().lastIndexOf('|')));
            // Each saved value is parsed as a header. A value without max-age parses as a session
            // cookie.
            for (HttpCookie cookie : HttpCookie.parse((String) entry.getValue())) {
                store.add(uri, cookie);
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        return uri + "|" + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // For example, this gives "sid=abc;domain=.host;path=/;max-age=3600". A negative max-age
        // is left out.
        String header = cookie.getName() + "=" + cookie.getValue()
                + (cookie.getDomain() != null ? ";domain=" + cookie.getDomain() : "")
                + (cookie.getPath() != null ? ";path=" + cookie.getPath() : "")
                + (cookie.getMaxAge() >= 0 ? ";max-age=" + cookie.getMaxAge() : "");
        // Adding a cookie with the same URI and name overwrites its earlier entry.
        prefs.edit().putString(key(uri, cookie), header).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved entry is dropped even when the in-memory store had no such cookie.
        prefs.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears every saved entry in the "cookies" file as well as the memory store.
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
