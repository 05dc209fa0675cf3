// Stand-in for the native BASS audio engine: opens ICY/HTTP streams with HttpURLConnection,
// tracks channel state, metadata and syncs, and reports levels; it plays no sound.
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_ERROR_ALREADY = 14;

    public static final int BASS_TAG_META = 101;
    public static final int BASS_TAG_OGG = 102;

    public static final int BASS_SYNC_META = 201;
    public static final int BASS_SYNC_OGG_CHANGE = 202;
    public static final int BASS_SYNC_STALL = 203;
    public static final int BASS_SYNC_END = 204;
    public static final int BASS_SYNC_DOWNLOAD = 205;

    public static final int BASS_STREAM_BLOCK = 0x1000;
    public static final int BASS_STREAM_STATUS = 0x2000;
    public static final int BASS_STREAM_AUTOFREE = 0x4000;

    public static final int BASS_CONFIG_NET_PLAYLIST = 301;

    private static final int ERROR_OK = 0;
    private static final int ERROR_FILEOPEN = 21;
    private static final int ERROR_HANDLE = 22;
    private static final int ERROR_INIT = 23;
    private static final int ERROR_TIMEOUT = 24;

    private static final int TIMEOUT_MS = 5000;
    private static final long STALL_MS = 1000;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
        public int plugin;
        public int sample;
        public String filename;
    }

    private static final class Sync {
        final int handle;
        final int type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final class Channel {
        final int handle;
        final String url;
        final int flags;
        final DOWNLOADPROC proc;
        final Object user;
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        final CountDownLatch ready = new CountDownLatch(1);
        volatile int state = BASS_ACTIVE_STOPPED;
        volatile String meta;
        volatile byte[] lastBlock;
        volatile boolean gotAudio;
        volatile long lastAudioMillis;
        volatile boolean freed;
        volatile HttpURLConnection conn;
        volatile Thread thread;

        Channel(int handle, String url, int flags, DOWNLOADPROC proc, Object user) {
            this.handle = handle;
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> config = new ConcurrentHashMap<>();
    private static final AtomicInteger nextChannel = new AtomicInteger(0x10000);
    private static final AtomicInteger nextSync = new AtomicInteger(0x20000);
    private static volatile int lastError = ERROR_OK;
    private static volatile boolean initialised;
    private static Thread watchdog;

    private static boolean fail(int code) {
        lastError = code;
        return false;
    }

    private static boolean ok() {
        lastError = ERROR_OK;
        return true;
    }

    private static Channel channel(int handle) {
        Channel c = channels.get(handle);
        lastError = c == null ? ERROR_HANDLE : ERROR_OK;
        return c;
    }

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialised) {
            return fail(BASS_ERROR_ALREADY);
        }
        initialised = true;
        if (watchdog == null) {
            watchdog = new Thread(BASS::watch, "BASS-watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
        return ok();
    }

    public static synchronized boolean BASS_Free() {
        if (!initialised) {
            return fail(ERROR_INIT);
        }
        for (Integer handle : channels.keySet()) {
            BASS_StreamFree(handle);
        }
        initialised = false;
        return ok();
    }

    public static int BASS_ErrorGetCode() {
        return lastError;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    public static int BASS_PluginLoad(String file, int flags) {
        lastError = ERROR_FILEOPEN;
        return 0;
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!initialised) {
            lastError = ERROR_INIT;
            return 0;
        }
        HttpURLConnection conn;
        InputStream in;
        int metaint;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                conn.disconnect();
                lastError = ERROR_FILEOPEN;
                return 0;
            }
            in = conn.getInputStream();
            String header = conn.getHeaderField("icy-metaint");
            metaint = header == null ? 0 : Integer.parseInt(header.trim());
        } catch (IOException | RuntimeException e) {
            lastError = ERROR_FILEOPEN;
            return 0;
        }
        Channel c = new Channel(nextChannel.getAndIncrement(), url, flags, proc, user);
        c.conn = conn;
        channels.put(c.handle, c);
        Thread t = new Thread(() -> read(c, in, metaint), "BASS-stream-" + c.handle);
        t.setDaemon(true);
        c.thread = t;
        t.start();
        try {
            c.ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!c.gotAudio) {
            BASS_StreamFree(c.handle);
            lastError = ERROR_TIMEOUT;
            return 0;
        }
        lastError = ERROR_OK;
        return c.handle;
    }

    private static void read(Channel c, InputStream in, int metaint) {
        int blockSize = metaint > 0 ? metaint : 8192;
        byte[] block = new byte[blockSize];
        int filled = 0;
        try {
            while (!c.freed) {
                int n = in.read(block, filled, blockSize - filled);
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    audio(c, block, filled, n);
                    filled += n;
                    if (metaint <= 0) {
                        c.ready.countDown();
                    }
                }
                if (filled == blockSize) {
                    c.lastBlock = block.clone();
                    filled = 0;
                    if (metaint > 0) {
                        readMeta(c, in);
                    }
                }
            }
        } catch (IOException e) {
            // connection broken
        } finally {
            c.ready.countDown();
            if (!c.freed) {
                c.state = BASS_ACTIVE_STOPPED;
                fire(c, BASS_SYNC_DOWNLOAD, 0);
                fire(c, BASS_SYNC_END, 0);
                if ((c.flags & BASS_STREAM_AUTOFREE) != 0) {
                    BASS_StreamFree(c.handle);
                }
            }
        }
    }

    private static void audio(Channel c, byte[] data, int off, int len) {
        c.lastAudioMillis = System.currentTimeMillis();
        if (!c.gotAudio) {
            c.gotAudio = true;
            if (c.lastBlock == null) {
                c.lastBlock = Arrays.copyOfRange(data, off, off + len);
            }
        }
        if (c.proc != null) {
            call(() -> c.proc.DOWNLOADPROC(ByteBuffer.wrap(data, off, len).slice(), len, c.user));
        }
        if (c.state == BASS_ACTIVE_STALLED) {
            c.state = BASS_ACTIVE_PLAYING;
            fire(c, BASS_SYNC_STALL, 1);
        }
    }

    private static void readMeta(Channel c, InputStream in) throws IOException {
        int len = in.read();
        if (len < 0) {
            throw new IOException("end of stream");
        }
        byte[] buf = in.readNBytes(len * 16);
        if (buf.length < len * 16) {
            throw new IOException("end of stream");
        }
        if (len > 0) {
            int end = 0;
            while (end < buf.length && buf[end] != 0) {
                end++;
            }
            String text = new String(buf, 0, end, StandardCharsets.UTF_8);
            String old = c.meta;
            c.meta = text;
            // a stopped channel plays nothing, so it tells of no new title
            if (old != null && !old.equals(text) && c.state != BASS_ACTIVE_STOPPED) {
                fire(c, BASS_SYNC_META, 0);
            }
        }
        c.ready.countDown();
    }

    private static void fire(Channel c, int type, int data) {
        for (Sync s : c.syncs) {
            if (s.type == type) {
                call(() -> s.proc.SYNCPROC(s.handle, c.handle, data, s.user));
            }
        }
    }

    private static void call(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void watch() {
        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Channel c : channels.values()) {
                if (c.state == BASS_ACTIVE_PLAYING && now - c.lastAudioMillis > STALL_MS) {
                    c.state = BASS_ACTIVE_STALLED;
                    fire(c, BASS_SYNC_STALL, 0);
                }
            }
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel c = channels.remove(handle);
        if (c == null) {
            return fail(ERROR_HANDLE);
        }
        c.freed = true;
        c.state = BASS_ACTIVE_STOPPED;
        c.ready.countDown();
        HttpURLConnection conn = c.conn;
        if (conn != null) {
            conn.disconnect();
        }
        Thread t = c.thread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
        return ok();
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        c.state = BASS_ACTIVE_PLAYING;
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        c.state = BASS_ACTIVE_STOPPED;
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel c = channel(handle);
        return c == null ? BASS_ACTIVE_STOPPED : c.state;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel c = channel(handle);
        if (c == null) {
            return null;
        }
        return tags == BASS_TAG_META ? c.meta : null;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = channel(handle);
        if (c == null || info == null) {
            return false;
        }
        info.freq = 44100;
        info.chans = 2;
        info.flags = c.flags;
        info.ctype = 0;
        info.origres = 16;
        info.plugin = 0;
        info.sample = 0;
        info.filename = c.url;
        return true;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = channel(handle);
        if (c == null) {
            return 0;
        }
        Sync s = new Sync(nextSync.getAndIncrement(), type, proc, user);
        c.syncs.add(s);
        return s.handle;
    }

    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Channel c = channel(handle);
        float left = 0;
        float right = 0;
        byte[] block = c == null ? null : c.lastBlock;
        if (c != null && c.state == BASS_ACTIVE_PLAYING && block != null) {
            for (int i = 0; i + 3 < block.length; i += 4) {
                int l = Math.abs((short) ((block[i] & 0xff) | (block[i + 1] << 8)));
                int r = Math.abs((short) ((block[i + 2] & 0xff) | (block[i + 3] << 8)));
                left = Math.max(left, l / 32768f);
                right = Math.max(right, r / 32768f);
            }
        }
        if (levels != null && levels.length > 0) {
            levels[0] = left;
        }
        if (levels != null && levels.length > 1) {
            levels[1] = right;
        }
        return c != null;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel c = channel(handle);
        if (c == null || mode != 9) {
            return -1;
        }
        return c.gotAudio ? 0 : 100;
    }
}
