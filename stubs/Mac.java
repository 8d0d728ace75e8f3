// A plain stand-in for the Mac program that TabDisplay connects to; it is not that program. It listens on
// port 7777 of this machine, takes one tablet at a time, prints each message it gets as one line, sends
// PING every second and answers as Link.kt's protocol says. In modes 1 and 2 it streams made-up H.264
// frames. Run it as `java stubs/Mac.java [mode]` and type commands on its standard input (README).
// The tests compile it and read what it received from the object.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Mac {
    public static final int WIDTH = 1920, HEIGHT = 1200;

    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile int acks, tabFrames;
    public volatile long tabBytes;
    private volatile int mode;
    private volatile boolean left;
    private final ServerSocket server;
    private volatile Socket tablet;
    private DataOutputStream out;
    private int frames;

    public Mac(int mode) throws IOException {
        this.mode = mode;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(7777));
        daemon("mac", this::serve);
        daemon("mac-tick", this::tick);
    }

    public static void main(String[] args) throws Exception {
        Mac mac = new Mac(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Mac stand-in on port 7777, mode " + mac.mode);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) mac.command(line.trim());
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
        Socket s = tablet;
        if (s != null) s.close();
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                synchronized (this) {
                    out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    tablet = s;
                }
                print("tablet connected from " + s.getInetAddress().getHostAddress());
                modeChanged();
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    receive(type, ByteBuffer.wrap(b));
                }
            } catch (IOException e) {
                synchronized (this) {
                    if (tablet != null) print("tablet gone");
                    tablet = null;
                    out = null;
                }
            }
        }
    }

    // Every 100 ms: a FRAME in modes 1 and 2, a PING every tenth time.
    private void tick() {
        for (long n = 1; ; n++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (video()) sendFrame(false);
            if (n % 10 == 0) send(19, new byte[0]);
        }
    }

    private boolean video() {
        return mode == 1 || mode == 2;
    }

    private synchronized void send(int type, byte[] payload) {
        if (out == null) return;
        try {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            out = null; // the reader sees the socket end
        }
    }

    private void sendMode() {
        send(18, ByteBuffer.allocate(4).put((byte) mode).put((byte) (left ? 1 : 0)).putShort((short) 1920).array());
    }

    // MODE, then in modes 1 and 2 CONFIG (size + SPS and PPS NAL units with start codes) and a key frame.
    private void modeChanged() {
        sendMode();
        if (!video()) return;
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x28, (byte) (WIDTH >> 8), (byte) WIDTH, (byte) (HEIGHT >> 8), (byte) HEIGHT};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        send(16, ByteBuffer.allocate(8 + sps.length + pps.length).putInt(WIDTH).putInt(HEIGHT).put(sps).put(pps).array());
        sendFrame(true);
    }

    // A made-up frame: start code, an IDR or non-IDR NAL header, then the frame's number.
    private synchronized void sendFrame(boolean key) {
        send(17, ByteBuffer.allocate(9).putInt(1).put((byte) (key ? 0x65 : 0x41)).putInt(++frames).array());
    }

    private void pointer(int kind, float x, float y) {
        send(0x20, ByteBuffer.allocate(9).put((byte) kind).putFloat(x).putFloat(y).array());
    }

    private static String kind(int k) {
        return switch (k) {
            case 0 -> "down";
            case 1 -> "move";
            case 2 -> "up";
            case 5 -> "cancel";
            default -> "kind " + k;
        };
    }

    private void receive(int type, ByteBuffer b) {
        switch (type) {
            case 1 -> print("HELLO " + b.getInt() + "x" + b.getInt() + " dpi " + b.getInt());
            case 2 -> print("MOUSE " + kind(b.get()) + " " + b.getFloat() + " " + b.getFloat());
            case 3 -> print("SCROLL " + b.getFloat() + " " + b.getFloat());
            case 4 -> print("KEY " + b.getShort() + " meta " + b.getInt() + (b.get() == 1 ? " down" : " up"));
            case 5 -> {
                print("KEYFRAME");
                if (video()) sendFrame(true);
            }
            case 6 -> {
                if (++acks % 10 == 0) print("ACK " + acks);
            }
            case 7 -> {
                mode = b.get();
                print("SET_MODE " + mode);
                modeChanged();
            }
            case 8 -> {
                left = b.get() == 1;
                print("SET_SIDE " + (left ? "left" : "right"));
                sendMode();
            }
            case 9 -> print("TAB_CONFIG " + b.getInt() + "x" + b.getInt() + " csd " + b.remaining() + " bytes");
            case 10 -> {
                tabFrames++;
                tabBytes += b.remaining();
                print("TAB_FRAME " + tabFrames + ", " + tabBytes + " bytes in all");
            }
            case 11 -> { } // TAB_PING
            case 12 -> print("TAB_STATE " + (b.get() == 1 ? "on" : "off"));
            default -> print("type " + type + ", " + b.remaining() + " bytes");
        }
    }

    // mode N | side left|right | keyframe | tap X Y | drag X1 Y1 X2 Y2 | scroll DX DY | text WORDS | key N
    // (X, Y in 0..1 of the tablet screen, DX, DY in its pixels)
    public void command(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "mode" -> {
                    mode = Integer.parseInt(w[1]);
                    modeChanged();
                }
                case "side" -> {
                    left = w[1].equals("left");
                    sendMode();
                }
                case "keyframe" -> send(20, new byte[0]);
                case "tap" -> {
                    pointer(0, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                    pointer(2, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                }
                case "drag" -> {
                    float x1 = Float.parseFloat(w[1]), y1 = Float.parseFloat(w[2]);
                    float x2 = Float.parseFloat(w[3]), y2 = Float.parseFloat(w[4]);
                    pointer(0, x1, y1);
                    for (int i = 1; i <= 4; i++) pointer(1, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
                    pointer(2, x2, y2);
                }
                case "scroll" -> send(0x21, ByteBuffer.allocate(8).putFloat(Float.parseFloat(w[1])).putFloat(Float.parseFloat(w[2])).array());
                case "text" -> send(0x22, line.substring(line.indexOf(' ') + 1).getBytes(StandardCharsets.UTF_8));
                case "key" -> send(0x23, new byte[]{(byte) Integer.parseInt(w[1])});
                default -> print("commands: mode N, side left|right, keyframe, tap X Y, drag X1 Y1 X2 Y2, scroll DX DY, text WORDS, key N");
            }
        } catch (RuntimeException e) {
            print("bad command: " + line);
        }
    }
}
