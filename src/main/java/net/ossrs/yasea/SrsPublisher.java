package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpConnection;
import com.github.faucamp.simplertmp.RtmpHandler;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.encode.DumbRateControl;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Publishes the frames of an ImageFrameSender over RTMP as H.264 video in FLV tags. Frames that
 * arrive while the encoder is busy are dropped; encoded frames wait in a queue for the socket,
 * and a queue that backs up is reported as a weak network.
 */
public class SrsPublisher implements ImageFrameSender.PreviewCallback {

    /**
     * Queued frames past which the network counts as weak, and past which new frames are dropped.
     */
    private static final int WEAK_QUEUE = 10;
    private static final int MAX_QUEUE = 100;

    private final ImageFrameSender sender;
    private SrsEncodeHandler encodeHandler;
    private RtmpHandler rtmpHandler;
    private SrsRecordHandler recordHandler;
    private int previewWidth, previewHeight, outputWidth, outputHeight;
    private boolean hdMode;

    // One frame at a time (see encoding); the idle thread ends, so a finished publisher leaves none.
    private final ExecutorService encoderThread = Executors.newCachedThreadPool();
    private final AtomicBoolean encoding = new AtomicBoolean(false);
    private volatile Session session;

    public SrsPublisher(ImageFrameSender sender) {
        this.sender = sender;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        recordHandler = handler;
    }

    public void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setOutputResolution(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Constant quality instead of a fixed bit budget per macroblock.
     */
    public void setVideoHDMode() {
        hdMode = true;
    }

    /**
     * Connects on a thread of its own; frames flow once the stream is published.
     */
    public synchronized void startPublish(final String url) {
        final Session current = new Session();
        session = current;
        new Thread(new Runnable() {
            @Override
            public void run() {
                current.run(url);
            }
        }, "SrsPublisher").start();
    }

    public synchronized void stopPublish() {
        sender.stop();
        Session current = session;
        session = null;
        if (current != null) {
            current.connection.close();
            current.sendQueue.offer(new byte[0]);
            rtmpHandler.notifyRtmpStopped();
        }
    }

    @Override
    public void onGetYuvFrame(final byte[] data) {
        final Session current = session;
        if (current == null || !current.published || current.sendQueue.size() >= MAX_QUEUE
                || !encoding.compareAndSet(false, true)) {
            return;
        }
        encoderThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    current.encode(data);
                } catch (IllegalArgumentException e) {
                    encodeHandler.notifyEncodeIllegalArgumentException(e);
                } finally {
                    encoding.set(false);
                }
            }
        });
    }

    /**
     * One connection, with its own encoder and queue, so that a stopped one takes nothing of the next.
     */
    private class Session {
        final RtmpConnection connection = new RtmpConnection();
        final BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
        final AtomicBoolean networkWeak = new AtomicBoolean(false);
        final H264Encoder encoder = new H264Encoder(hdMode ? new DumbRateControl() : (RateControl) new H264FixedRateControl(256));
        volatile boolean published;
        boolean headerSent;
        long startTime;

        void run(String url) {
            try {
                rtmpHandler.notifyRtmpConnecting("connecting " + url);
                connection.connect(url);
                if (session != this) {
                    return;
                }
                startTime = System.currentTimeMillis();
                published = true;
                rtmpHandler.notifyRtmpConnected("connected " + url);
                sender.setPreviewCallback(SrsPublisher.this);
                sender.start();
                while (session == this) {
                    byte[] tag = sendQueue.take();
                    if (tag.length > 0) {
                        connection.publishVideo(tag, System.currentTimeMillis() - startTime);
                    }
                    if (sendQueue.isEmpty() && networkWeak.compareAndSet(true, false)) {
                        encodeHandler.notifyNetworkResume();
                    }
                }
            } catch (IOException e) {
                if (session == this) {
                    rtmpHandler.notifyRtmpIOException(e);
                }
            } catch (InterruptedException ignored) {
            } finally {
                published = false;
                connection.close();
            }
        }

        /**
         * Encodes one frame; the first one, a key frame, is preceded by the AVC sequence header.
         */
        void encode(byte[] yuv) {
            if (yuv.length != outputWidth * outputHeight * 3 / 2) {
                throw new IllegalArgumentException("frame of " + yuv.length + " bytes for " + outputWidth + "x" + outputHeight);
            }
            Picture picture = Picture.create(outputWidth, outputHeight, ColorSpace.YUV420J);
            int offset = 0;
            for (int plane = 0; plane < 3; plane++) {
                byte[] target = picture.getPlaneData(plane);
                for (int i = 0; i < target.length; i++) {
                    target[i] = (byte) (yuv[offset + i] - 128);
                }
                offset += target.length;
            }
            ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, buffer);
            ByteBuffer annexB = frame.getData();
            if (!headerSent) {
                List<ByteBuffer> sps = H264Utils.getRawSPS(annexB.duplicate());
                List<ByteBuffer> pps = H264Utils.getRawPPS(annexB.duplicate());
                ByteBuffer record = H264Utils.getAvcCData(H264Utils.createAvcCFromPS(sps, pps, 4));
                sendQueue.offer(flvVideo(true, 0, record, null));
                headerSent = true;
            }
            sendQueue.offer(flvVideo(frame.isKeyFrame(), 1, null, H264Utils.splitFrame(annexB)));
            if (sendQueue.size() > WEAK_QUEUE && networkWeak.compareAndSet(false, true)) {
                encodeHandler.notifyNetworkWeak();
            }
        }
    }

    /**
     * FLV video tag body: frame type and AVC codec, packet type (0 sequence header, 1 NAL units),
     * composition time 0, then the record or the length-prefixed NAL units (without SPS and PPS).
     */
    private static byte[] flvVideo(boolean keyFrame, int packetType, ByteBuffer record, List<ByteBuffer> nalUnits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(keyFrame ? 0x17 : 0x27);
        out.write(packetType);
        out.write(0);
        out.write(0);
        out.write(0);
        if (record != null) {
            out.write(record.array(), record.arrayOffset() + record.position(), record.remaining());
        } else {
            for (ByteBuffer nal : nalUnits) {
                int type = nal.get(nal.position()) & 0x1f;
                if (type == 7 || type == 8) {
                    continue;
                }
                int length = nal.remaining();
                out.write(length >>> 24);
                out.write(length >>> 16);
                out.write(length >>> 8);
                out.write(length);
                out.write(nal.array(), nal.arrayOffset() + nal.position(), length);
            }
        }
        return out.toByteArray();
    }
}
