/*
 * Drives one Bluetooth LE link to a device whose advertised name XhorseModel recognises: a timed
 * scan reports matches, connect opens GATT, and the callbacks then chain service discovery,
 * characteristic checks and a CCCD write before the link is marked ready. Every GATT and scan
 * callback is reposted to a main-thread Handler and dropped if its source no longer matches the
 * current gatt or scan callback, so fields are only touched on one thread and late events from a
 * closed link are ignored. One deadline slot guards each setup phase, and any failure closes
 * everything before reporting through Listener.onError. Notifications feed a stateful frame
 * decoder, and outgoing frames carry an 8-bit sequence number. The public scan, connect and send
 * paths first call requireConnections, which throws in this build.
 */
package ru.belrolix.xhorse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** Single-link, single-frame Xhorse BLE client. Every method is main-thread-only. */
public final class XhorseBleClient implements AutoCloseable {
    /**
     * Every method has an empty default, so a caller overrides only what it needs; each one is
     * invoked from a runnable posted to the main Handler.
     */
    public interface Listener {
        default void onFound(BluetoothDevice device, String name, XhorseModel model, int rssi) {}
        default void onReady(XhorseModel model) {}
        default void onFrame(XhorseFrameCodec.Frame frame) {}
        default void onWireWritten(int sequence) {}
        default void onMalformedFrames(long total) {}
        default void onDisconnected() {}
        default void onError(String message) {}
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final XhorseFrameCodec.Decoder decoder = new XhorseFrameCodec.Decoder();
    /**
     * These are kept as fields because removeCallbacks matches by instance, and a fresh method
     * reference would not match the posted one.
     */
    private final Runnable stopScanTask = this::stopScan;
    private final Runnable nextChunkTask = this::writeChunk;
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(final BluetoothGatt source, final int status,
                                                      final int newState) {
            main.post(() -> {
                // close() sets gatt to null, so events still queued from a closed or replaced
                // connection stop here.
                if (source != gatt) return;
                // Any non-success status counts as failure, whatever newState says.
                if (status != BluetoothGatt.GATT_SUCCESS) fail("GATT connection status " + status);
                else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Ends the 15 s connect deadline before the 10 s discovery deadline is armed.
                    cancelDeadline();
                    if (!source.discoverServices()) fail("discoverServices rejected");
                    else armDeadline("service discovery", 10_000L);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // close() clears gatt first, so a listener that reconnects from onDisconnected
                    // passes connect's gatt check.
                    close();
                    listener.onDisconnected();
                }
            });
        }

        @Override public void onServicesDiscovered(final BluetoothGatt source, final int status) {
            main.post(() -> {
                if (source != gatt) return;
                cancelDeadline();
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("Service discovery status " + status); return; }
                BluetoothGattService service = source.getService(XhorseModel.SERVICE);
                // The model chosen in connect decides which characteristic UUIDs are looked up
                // inside the shared service.
                write = service == null ? null : service.getCharacteristic(model.writeUuid());
                notify = service == null ? null : service.getCharacteristic(model.notifyUuid());
                if (write == null || notify == null) {
                    fail("Expected Xhorse service/characteristics absent");
                    return;
                }
                int properties = write.getProperties();
                // An acknowledged write is preferred when both kinds are offered; the no-response
                // type is used only as the fallback.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                else { fail("Characteristic is not writable"); return; }
                if ((notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    fail("Expected NOTIFY property absent");
                    return;
                }
                BluetoothGattDescriptor cccd = notify.getDescriptor(XhorseModel.CCCD);
                // setCharacteristicNotification only enables local delivery; the peer must still
                // be told to notify through the CCCD write below.
                if (cccd == null || !source.setCharacteristicNotification(notify, true)) {
                    fail("Cannot enable notifications");
                    return;
                }
                boolean accepted;
                // From API 33 the value is passed directly and a status code is returned; older
                // releases store the value on the descriptor and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    accepted = source.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
                else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    accepted = source.writeDescriptor(cccd);
                }
                if (!accepted) fail("CCCD write rejected");
                else armDeadline("CCCD subscription", 10_000L);
            });
        }

        @Override public void onDescriptorWrite(final BluetoothGatt source,
                                                final BluetoothGattDescriptor descriptor,
                                                final int status) {
            main.post(() -> {
                // Only the CCCD write completes setup; other descriptor writes are ignored.
                if (source != gatt || !descriptor.getUuid().equals(XhorseModel.CCCD)) return;
                cancelDeadline();
                if (status != BluetoothGatt.GATT_SUCCESS) fail("CCCD status " + status);
                else {
                    // This is the only place ready becomes true, so sendWithFlags refuses to run
                    // until the whole setup chain has succeeded.
                    ready = true;
                    listener.onReady(model);
                }
            });
        }

        @Override public void onCharacteristicWrite(final BluetoothGatt source,
                                                    final BluetoothGattCharacteristic characteristic,
                                                    final int status) {
            main.post(() -> {
                // Ignores completions for other links or characteristics, and any completion that
                // arrives while no chunk write is outstanding.
                if (source != gatt || characteristic != write || !writePending) return;
                cancelDeadline();
                writePending = false;
                if (status != BluetoothGatt.GATT_SUCCESS)
                    fail("Write status " + status + "; machine outcome may be unknown");
                else {
                    // Moves past the confirmed chunk and schedules the next one after 6 ms.
                    offset += chunkSize;
                    main.postDelayed(nextChunkTask, 6L);
                }
            });
        }

        // In this older overload the bytes live on the shared characteristic object, so a copy is
        // taken before posting to stop a later notification from changing what the main thread
        // decodes.
        @Override public void onCharacteristicChanged(BluetoothGatt source,
                                                      BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) received(source, characteristic, value.clone());
        }

        // The value is also copied here because decoding happens later, on the main thread.
        @Override public void onCharacteristicChanged(BluetoothGatt source,
                                                      BluetoothGattCharacteristic characteristic,
                                                      byte[] value) {
            received(source, characteristic, value.clone());
        }
    };

    private XhorseModel model;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    private BluetoothGattCharacteristic notify;
    private int writeType;
    private int chunkSize;
    private byte[] wire;
    private int offset;
    private int writingSequence;
    private boolean writePending;
    private boolean ready;
    private int nextSequence;
    private Runnable deadline;

    public XhorseBleClient(Context context, Listener listener) {
        // The application context is kept so the client never holds an Activity for its own
        // lifetime.
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager manager = null;
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** No runtime permissions are requested; connections are disabled in this build. */
    public static String[] runtimePermissions() {
        return new String[0];
    }

    public void scanFor10Seconds() {
        requireConnections();
        checkThread();
        // Any running scan and its timer are stopped first, so at most one scan callback is live.
        stopScan();
        if (gatt != null) throw new IllegalStateException("close existing connection before scanning");
        if (adapter == null || !adapter.isEnabled()) {
            listener.onError("Bluetooth is disabled/unavailable");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onError("BLE scanner unavailable");
            return;
        }

        scanCallback = new ScanCallback() {
            @Override public void onScanResult(int callbackType, final ScanResult result) {
                main.post(() -> {
                    // stopScan nulls scanCallback, so results already queued from a stopped or
                    // replaced scan are dropped.
                    if (scanCallback != this) return;
                    ScanRecord record = result.getScanRecord();
                    String name = record == null ? null : record.getDeviceName();
                    // Falls back to the device's cached name when the advertisement carries none.
                    if (name == null) name = result.getDevice().getName();
                    // Only names that XhorseModel maps to a model reach the listener.
                    XhorseModel found = XhorseModel.fromAdvertisedName(name);
                    if (found != null) listener.onFound(result.getDevice(), name, found, result.getRssi());
                });
            }

            @Override public void onScanFailed(final int errorCode) {
                main.post(() -> {
                    if (scanCallback != this) return;
                    stopScan();
                    listener.onError("BLE scan failed: " + errorCode);
                });
            }
        };
        // A null filter list scans every device; name filtering happens in onScanResult.
        scanner.startScan(null, new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // stopScanTask ends the scan after 10 s; stopScan removes it if the scan ends earlier.
        main.postDelayed(stopScanTask, 10_000L);
    }

    public void stopScan() {
        checkThread();
        main.removeCallbacks(stopScanTask);
        // The field is cleared before stopping, so results posted in the meantime fail the
        // identity check.
        ScanCallback callbackToStop = scanCallback;
        scanCallback = null;
        if (scanner != null && callbackToStop != null) {
            // A SecurityException is swallowed so that teardown, including close(), still runs to
            // the end.
            try { scanner.stopScan(callbackToStop); } catch (SecurityException ignored) {}
        }
        scanner = null;
    }

    /** Non-blocking; no retry. */
    public void connect(BluetoothDevice device, XhorseModel xhorseModel) {
        requireConnections();
        checkThread();
        // One link per client; close() must run before a new connect.
        if (gatt != null) throw new IllegalStateException("already connecting/connected");
        if (xhorseModel == null || device == null) throw new IllegalArgumentException("device/profile");
        stopScan();
        model = xhorseModel;
        // Resetting the decoder stops partial bytes from an earlier link being joined to the new
        // stream.
        decoder.reset();
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        // With a null result gatt stays null and no deadline is armed, so the client can be used
        // again.
        if (gatt == null) {
            listener.onError("connectGatt returned null");
            return;
        }
        // This deadline is cancelled when onConnectionStateChange reports the connection.
        armDeadline("connect", 15_000L);
    }

    public boolean isTransportReady() { checkThread(); return ready; }

    public int send(XhorseFrameCodec.Block... blocks) { return sendWithFlags(0, blocks); }

    /**
     * Encodes exactly one frame, gives it the next sequence number and starts
     * writing it. Returns the sequence number used.
     */
    public int sendWithFlags(int reservedFlags, XhorseFrameCodec.Block... blocks) {
        requireConnections();
        checkThread();
        if (!ready) throw new IllegalStateException("GATT not ready");
        // A non-null wire means a frame is still being written; only one frame may be in flight.
        if (wire != null) throw new IllegalStateException("previous frame is still being written");
        int sequence = nextSequence;
        // Only 0 or 0x80 is accepted, and the check runs before nextSequence advances, so a
        // rejected call does not use up a sequence number.
        if (reservedFlags != 0 && reservedFlags != 0x80)
            throw new IllegalArgumentException("BLE flags");
        wire = XhorseFrameCodec.encode(0, sequence, reservedFlags, blocks);
        // The sequence wraps within one byte, so 255 is followed by 0.
        nextSequence = (nextSequence + 1) & 0xFF;
        writingSequence = sequence;
        offset = 0;
        writeChunk();
        return sequence;
    }

    private static void requireConnections() {
        // Throws on every call, so each method that calls it stops here before its other checks.
        throw new IllegalStateException("Xhorse connections are disabled in this build");
    }

    private void writeChunk() {
    }

    private void received(final BluetoothGatt source,
                          final BluetoothGattCharacteristic characteristic,
                          final byte[] value) {
        main.post(() -> {
            if (source != gatt || characteristic != notify) return;
            // The rejected count is compared before and after this packet; if it goes from 3 to 5
            // the listener is told 5, the running total.
            long rejectedBefore = decoder.rejectedFrames();
            List<XhorseFrameCodec.Frame> frames = decoder.accept(value);
            if (decoder.rejectedFrames() != rejectedBefore)
                listener.onMalformedFrames(decoder.rejectedFrames());
            for (XhorseFrameCodec.Frame frame : frames) {
                // A listener may close the client inside onFrame; the rest of the batch is then
                // dropped because gatt no longer matches.
                if (source != gatt) break;
                listener.onFrame(frame);
            }
        });
    }

    private void armDeadline(final String phase, long millis) {
        cancelDeadline();
        // There is one deadline slot, and arming replaces the previous one; on timeout the link
        // fails and nothing is resent.
        deadline = () -> fail("Timeout: " + phase + "; no automatic replay");
        main.postDelayed(deadline, millis);
    }

    private void cancelDeadline() {
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
    }

    private void fail(String message) {
        // The client is reset before onError, so the listener sees a closed client and may
        // reconnect straight away.
        close();
        listener.onError(message);
    }

    @Override public void close() {
        checkThread();
        stopScan();
        cancelDeadline();
        // Cancels any scheduled continuation of a frame write.
        main.removeCallbacks(nextChunkTask);
        ready = false;
        writePending = false;
        wire = null;
        notify = null;
        write = null;
        decoder.reset();
        // gatt is cleared before disconnecting, so callbacks already posted for this link fail
        // their identity checks.
        BluetoothGatt toClose = gatt;
        gatt = null;
        if (toClose != null) {
            try { toClose.disconnect(); } catch (SecurityException ignored) {}
            finally { toClose.close(); }
        }
    }

    private static void checkThread() {
        // Compares loopers, so any thread other than the main looper's is rejected.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Call on main thread");
    }
}
