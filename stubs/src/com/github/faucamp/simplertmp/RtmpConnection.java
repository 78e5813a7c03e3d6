// Stand-in for the simplertmp library's client (no registry serves it): a small RTMP publisher
// that connects, creates a stream, publishes it and sends video messages on it.
package com.github.faucamp.simplertmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtmpConnection {

    private static final int OUT_CHUNK_SIZE = 4096;
    private static final int CSID_CONTROL = 2, CSID_COMMAND = 3, CSID_VIDEO = 6;
    private static final int TYPE_SET_CHUNK_SIZE = 1, TYPE_VIDEO = 9, TYPE_COMMAND = 20;

    private Socket socket;
    private OutputStream out;
    private DataInputStream in;
    private int inChunkSize = 128;
    private int streamId;
    private final Map<Integer, int[]> inHeaders = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> inMessages = new HashMap<>();

    /**
     * Connects to rtmp://host[:port]/app/key and publishes the stream named key; returns once the
     * server has started the publication.
     */
    public void connect(String url) throws IOException {
        URI uri = URI.create(url);
        String path = uri.getPath().substring(1);
        int slash = path.indexOf('/');
        String app = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        socket = new Socket();
        // A short send buffer lets a slow link show as frames backing up, not as growing delay.
        socket.setSendBufferSize(32 * 1024);
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 10000);
        socket.setSoTimeout(10000);
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
        handshake();

        writeMessage(CSID_CONTROL, TYPE_SET_CHUNK_SIZE, 0, 0, new byte[]{0, 0, (byte) (OUT_CHUNK_SIZE >> 8), 0});
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app", app);
        params.put("type", "nonprivate");
        params.put("flashVer", "FMLE/3.0");
        params.put("tcUrl", url.substring(0, url.length() - key.length() - (slash < 0 ? 0 : 1)));
        command(0, "connect", 1, params);
        awaitCommand("_result", 1);
        command(0, "createStream", 2, null);
        streamId = ((Number) awaitCommand("_result", 2).get(3)).intValue();
        command(streamId, "publish", 3, null, key, "live");
        List<Object> status = awaitCommand("onStatus", -1);
        Object code = status.size() > 3 && status.get(3) instanceof Map ? ((Map<?, ?>) status.get(3)).get("code") : null;
        if (!"NetStream.Publish.Start".equals(code)) {
            throw new IOException("publish refused: " + code);
        }
        socket.setSoTimeout(0);
    }

    public void publishVideo(byte[] flvVideoData, long timestamp) throws IOException {
        writeMessage(CSID_VIDEO, TYPE_VIDEO, streamId, timestamp, flvVideoData);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        System.arraycopy(new byte[8], 0, c1, 0, 8);
        out.write(3);
        out.write(c1);
        out.flush();
        byte[] s0s1 = new byte[1537];
        in.readFully(s0s1);
        in.readFully(new byte[1536]);
        out.write(s0s1, 1, 1536);
        out.flush();
    }

    private void command(int stream, String name, int transaction, Map<String, Object> object, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf0.write(body, name);
        Amf0.write(body, (double) transaction);
        Amf0.write(body, object);
        for (Object arg : args) {
            Amf0.write(body, arg);
        }
        writeMessage(stream == 0 ? CSID_COMMAND : CSID_VIDEO - 1, TYPE_COMMAND, stream, 0, body.toByteArray());
    }

    /**
     * Reads messages until a command of that name (and transaction id, unless -1) arrives; an
     * _error or a failed onStatus ends the connection.
     */
    private List<Object> awaitCommand(String name, int transaction) throws IOException {
        while (true) {
            int[] header = new int[1];
            byte[] message = readMessage(header);
            if (header[0] == TYPE_SET_CHUNK_SIZE) {
                inChunkSize = ((message[0] & 0x7f) << 24) | ((message[1] & 0xff) << 16) | ((message[2] & 0xff) << 8) | (message[3] & 0xff);
            } else if (header[0] == TYPE_COMMAND) {
                List<Object> values = Amf0.readAll(message);
                if ("_error".equals(values.get(0))) {
                    throw new IOException("server refused: " + values);
                }
                if (name.equals(values.get(0)) && (transaction < 0 || ((Number) values.get(1)).intValue() == transaction)) {
                    return values;
                }
            }
        }
    }

    private byte[] readMessage(int[] type) throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int fmt = first >> 6;
            int csid = first & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            }
            // timestamp, length, type, stream of the chunk stream's last header
            int[] h = inHeaders.computeIfAbsent(csid, k -> new int[4]);
            if (fmt <= 2) {
                h[0] = readInt(3);
                if (fmt <= 1) {
                    h[1] = readInt(3);
                    h[2] = in.readUnsignedByte();
                    if (fmt == 0) {
                        h[3] = Integer.reverseBytes(in.readInt());
                    }
                }
                if (h[0] == 0xffffff) {
                    in.readInt();
                }
            }
            ByteArrayOutputStream message = inMessages.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
            byte[] chunk = new byte[Math.min(inChunkSize, h[1] - message.size())];
            in.readFully(chunk);
            message.write(chunk);
            if (message.size() >= h[1]) {
                inMessages.remove(csid);
                type[0] = h[2];
                return message.toByteArray();
            }
        }
    }

    private int readInt(int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | in.readUnsignedByte();
        }
        return value;
    }

    private synchronized void writeMessage(int csid, int type, int stream, long timestamp, byte[] body) throws IOException {
        boolean extended = timestamp >= 0xffffff;
        ByteArrayOutputStream packet = new ByteArrayOutputStream(body.length + 64);
        packet.write(csid);
        writeInt(packet, extended ? 0xffffff : (int) timestamp, 3);
        writeInt(packet, body.length, 3);
        packet.write(type);
        writeInt(packet, Integer.reverseBytes(stream), 4);
        for (int offset = 0; offset < body.length; offset += OUT_CHUNK_SIZE) {
            if (offset > 0) {
                packet.write(0xc0 | csid);
            }
            if (extended) {
                writeInt(packet, (int) timestamp, 4);
            }
            packet.write(body, offset, Math.min(OUT_CHUNK_SIZE, body.length - offset));
        }
        out.write(packet.toByteArray());
        out.flush();
    }

    private static void writeInt(ByteArrayOutputStream stream, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            stream.write(value >> (8 * i));
        }
    }

    /**
     * The AMF0 values RTMP commands use: numbers, booleans, strings, objects and null.
     */
    static class Amf0 {

        static void write(ByteArrayOutputStream out, Object value) {
            if (value == null) {
                out.write(5);
            } else if (value instanceof Double) {
                out.write(0);
                writeInt(out, (int) (Double.doubleToLongBits((Double) value) >> 32), 4);
                writeInt(out, (int) Double.doubleToLongBits((Double) value), 4);
            } else if (value instanceof String) {
                out.write(2);
                writeString(out, (String) value);
            } else {
                out.write(3);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    writeString(out, (String) entry.getKey());
                    write(out, entry.getValue());
                }
                writeInt(out, 9, 3);
            }
        }

        private static void writeString(ByteArrayOutputStream out, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            writeInt(out, bytes.length, 2);
            out.write(bytes, 0, bytes.length);
        }

        static List<Object> readAll(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            List<Object> values = new ArrayList<>();
            while (in.available() > 0) {
                values.add(read(in));
            }
            return values;
        }

        private static Object read(DataInputStream in) throws IOException {
            int marker = in.readUnsignedByte();
            switch (marker) {
                case 0:
                    return in.readDouble();
                case 1:
                    return in.readUnsignedByte() != 0;
                case 2:
                    return readString(in);
                case 3:
                case 8:
                    if (marker == 8) {
                        in.readInt();
                    }
                    Map<String, Object> object = new LinkedHashMap<>();
                    for (String key = readString(in); !key.isEmpty(); key = readString(in)) {
                        object.put(key, read(in));
                    }
                    // an empty key, then the object end marker
                    in.readUnsignedByte();
                    return object;
                case 5:
                case 6:
                    return null;
                default:
                    throw new IOException("AMF0 type " + marker + " not handled");
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            byte[] bytes = new byte[in.readUnsignedShort()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
