// A stand-in for the device's screen capture, which Robolectric lacks; it is not Android's. consent() is
// what the system's consent dialog answers: an Intent whose MediaProjection token gives an IMediaProjection
// answering every call with true, 0 or null, so that the real MediaProjectionManager.getMediaProjection and
// createVirtualDisplay run. frame() stands for the virtual display rendering into the encoder's input
// surface: into the running service's encoder it queues one CODEC_CONFIG buffer, then frames, the first a
// key frame, each numbered.
package stubs;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IInterface;
import com.lanbefen.tabdisplay.ScreenShareService;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

public class Device {
    public static final byte[] CSD = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private MediaCodec codec;
    private int frames;

    public static Intent consent() {
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                Class<?> r = method.getReturnType();
                return r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : null;
            });
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    public void frame(ScreenShareService service) throws Exception {
        Field f = ScreenShareService.class.getDeclaredField("codec");
        f.setAccessible(true);
        MediaCodec c = (MediaCodec) f.get(service);
        if (c == null) return;
        boolean key = c != codec; // a new encoder starts with its config and a key frame
        if (key) queue(c, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, CSD);
        codec = c;
        byte[] frame = ByteBuffer.allocate(300).putInt(1).put((byte) (key ? 0x65 : 0x41)).putInt(++frames).array();
        queue(c, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, frame);
    }

    private static void queue(MediaCodec c, int flags, byte[] bytes) {
        int i = c.dequeueInputBuffer(10_000);
        if (i < 0) return;
        c.getInputBuffer(i).put(bytes);
        c.queueInputBuffer(i, 0, bytes.length, 0, flags);
    }
}
