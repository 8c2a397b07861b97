package quavador.mic;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class AiMicReceiver {
    private static AiMicReceiver instance = null;
    private int port = 50860;
    private volatile boolean running = false;
    private volatile int generation = 0;
    private static int minBufferSize = 0;
    private volatile boolean receiving = false;
    private static AudioRingBuffer buffer = null;

    public static AiMicReceiver getInstance() {
        if (instance == null) {
            synchronized (AudioRingBuffer.class) {
                if (instance == null) {
                    instance = new AiMicReceiver();
                }
            }
        }
        return instance;
    }

    private AiMicReceiver() {
        init();
    }

    private void init() {
        receiving = false;
        buffer = null;
        // 16 kHz, mono, 16-bit PCM
        minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void start() {
        startReceiving();
    }

    private void startReceiving() {
        if (receiving) {
            MyLog.i("AIMicReceiverLH", "AI Mic has already been running!");
            return;
        }

        running = true;
        receiving = true;
        final int gen = ++generation;

        new Thread(new Runnable() {
            @SuppressWarnings("resource")
            public void run() {
                MyLog.i("AIMicReceiverLH",
                           "Receive thread started. Thread id: " + Thread.currentThread().getId());
                while (running && gen == generation) {
                    DatagramSocket socket = null;
                    DatagramPacket packet = null;
                    try {
                        socket = new DatagramSocket(null);
                        socket.setReuseAddress(true);
                        socket.bind(new InetSocketAddress(port));
                        socket.setSoTimeout(5 * 1000);

                        byte[] buf = new byte[minBufferSize];
                        packet = new DatagramPacket(buf, buf.length);
                        while (running && gen == generation) {
                            try {
                                socket.receive(packet);

                                if (buffer == null)
                                    buffer = AudioRingBuffer.getInstance();

                                if (buffer != null) {
                                    buffer.write(packet.getData(), packet.getLength());
                                }
                            } catch (IOException ex) {
                                // receive timed out or failed; keep listening
                            }
                        }
                        socket.disconnect();
                        socket.close();

                    } catch (SocketException ex) {
                        MyLog.e("AIMicReceiverLH", "SocketException: " + ex.toString());
                    } catch (Exception ex) {
                        MyLog.e("AIMicReceiverLH", "Exception: " + ex.toString());
                    }

                    try {
                        Thread.sleep(10 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (gen == generation) {
                    running = false;
                    receiving = false;
                }
            }
        }).start();
    }

    public void stop() {
        MyLog.i("AIMicReceiverLH", "Ending AI Mic!");
        running = false;
        receiving = false;
    }
}
