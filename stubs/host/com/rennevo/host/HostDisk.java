// Stand-in for the camera's USB storage (its SD card seen as a USB mass-storage device): answers
// the bulk-only transport (command block wrapper, data, command status wrapper) and the SCSI
// commands a host sends over it (INQUIRY, TEST UNIT READY, READ CAPACITY(10), READ(10), WRITE(10),
// REQUEST SENSE) from a disk image kept in memory: an MBR with one FAT32 partition that holds an
// "upload" folder. Without a card in the slot the unit reports "medium not present".
package com.rennevo.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A 256 MiB card: 512-byte sectors, the partition from sector 2048, 2 KiB clusters, two FATs,
 * the root folder in cluster 2 and "upload" in cluster 3. Bulk transfers reach it through the
 * Connection shadow (register it with @Config(shadows = HostDisk.Connection.class)); plug its
 * device() in with HostUsb.attach.
 */
public class HostDisk {
    public static final int SECTOR = 512;
    private static final int CARD_SECTORS = 256 * 2048, START = 2048, RESERVED = 32, CLUSTER = 4;
    private static final int CBW = 0x43425355, CSW = 0x53425355;
    private static final Map<String, HostDisk> PLUGGED = new ConcurrentHashMap<>();

    private final String name;
    private final long sectors;
    /** Sectors written so far; the others read as zeros. */
    private final Map<Long, byte[]> image = new HashMap<>();
    /** Transfers waiting for the host's bulk IN reads: a command's data, then its status. */
    private final Deque<ByteBuffer> toHost = new ArrayDeque<>();
    private long writePos;
    private int writeLeft, writeTag, senseKey, senseCode;

    /** A device at the USB path name, with a freshly formatted card or with none. */
    public HostDisk(String name, boolean card) {
        this.name = name;
        sectors = card ? CARD_SECTORS : 0;
        if (card) format();
        PLUGGED.put(name, this);
    }

    /** The USB device: one mass-storage interface (SCSI, bulk-only) with a bulk IN and OUT endpoint. */
    public UsbDevice device() {
        UsbInterface storage = new UsbInterface(0, 0, "storage", 8, 6, 80);
        storage.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0),
                new UsbEndpoint(0x02, 2, 512, 0)});
        return HostUsb.device(name, 0x1d6b, 0x0104, 0, 0, storage);
    }

    /** A bulk OUT transfer: a command block wrapper, or data for the WRITE(10) under way. */
    public synchronized int bulkOut(byte[] buf, int off, int len) {
        if (writeLeft > 0) {
            for (int n = Math.min(len, writeLeft), k; n > 0; n -= k, off += k) {
                k = Math.min(n, SECTOR - (int) (writePos % SECTOR));
                System.arraycopy(buf, off, sector(writePos / SECTOR).array(), (int) (writePos % SECTOR), k);
                writePos += k;
                writeLeft -= k;
            }
            if (writeLeft == 0) status(writeTag, 0, 0);
            return len;
        }
        ByteBuffer cbw = ByteBuffer.wrap(buf, off, len).slice().order(ByteOrder.LITTLE_ENDIAN);
        if (len != 31 || cbw.getInt(0) != CBW) return -1;
        command(cbw.getInt(4), cbw.getInt(8), ByteBuffer.wrap(buf, off + 15, 16).slice());
        return len;
    }

    /** A bulk IN transfer: the next bytes the device has for the host, -1 when it has none. */
    public synchronized int bulkIn(byte[] buf, int off, int len) {
        ByteBuffer head = toHost.peek();
        if (head == null) return -1;
        int n = Math.min(len, head.remaining());
        head.get(buf, off, n);
        if (!head.hasRemaining()) toHost.poll();
        return n;
    }

    private void command(int tag, int length, ByteBuffer cb) {
        long lba = cb.getInt(2) & 0xffffffffL;
        int count = cb.getShort(7) & 0xffff;
        switch (cb.get(0)) {
            case 0x12: // INQUIRY: a removable direct-access device
                byte[] inquiry = ("\0\u0080\4\2\37\0\0\0" + "Host    " + "Camera card     " + "1.0 ")
                        .getBytes(StandardCharsets.ISO_8859_1);
                reply(tag, length, Arrays.copyOf(inquiry, Math.min(36, cb.get(4) & 0xff)));
                break;
            case 0x03: // REQUEST SENSE: fixed format, then the condition is cleared
                byte[] sense = new byte[18];
                sense[0] = 0x70;
                sense[2] = (byte) senseKey;
                sense[7] = 10;
                sense[12] = (byte) senseCode;
                senseKey = senseCode = 0;
                reply(tag, length, Arrays.copyOf(sense, Math.min(18, cb.get(4) & 0xff)));
                break;
            case 0x00: // TEST UNIT READY
                if (ready(tag, length)) status(tag, 0, 0);
                break;
            case 0x25: // READ CAPACITY(10): last block address and block length
                if (ready(tag, length)) {
                    reply(tag, length, ByteBuffer.allocate(8).putInt((int) sectors - 1).putInt(SECTOR).array());
                }
                break;
            case 0x28: // READ(10)
                if (ready(tag, length) && inRange(tag, length, lba, count)) {
                    byte[] data = new byte[count * SECTOR];
                    for (int i = 0; i < count; i++) {
                        byte[] s = image.get(lba + i);
                        if (s != null) System.arraycopy(s, 0, data, i * SECTOR, SECTOR);
                    }
                    reply(tag, length, data);
                }
                break;
            case 0x2a: // WRITE(10): the data follows in bulk OUT transfers
                if (ready(tag, length) && inRange(tag, length, lba, count)) {
                    writePos = lba * SECTOR;
                    writeLeft = count * SECTOR;
                    writeTag = tag;
                    if (writeLeft == 0) status(tag, length, 0);
                }
                break;
            default: // ILLEGAL REQUEST, invalid command operation code
                fail(tag, length, 5, 0x20);
        }
    }

    private boolean ready(int tag, int length) {
        if (sectors > 0) return true;
        fail(tag, length, 2, 0x3a); // NOT READY, medium not present
        return false;
    }

    private boolean inRange(int tag, int length, long lba, int count) {
        if (lba + count <= sectors) return true;
        fail(tag, length, 5, 0x21); // ILLEGAL REQUEST, logical block address out of range
        return false;
    }

    private void reply(int tag, int length, byte[] data) {
        int n = Math.min(length, data.length);
        if (n > 0) toHost.add(ByteBuffer.wrap(data, 0, n));
        status(tag, length - n, 0);
    }

    private void fail(int tag, int length, int key, int code) {
        senseKey = key;
        senseCode = code;
        status(tag, length, 1);
    }

    private void status(int tag, int residue, int status) {
        toHost.add(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(CSW).putInt(tag).putInt(residue).put((byte) status).flip());
    }

    private ByteBuffer sector(long lba) {
        return ByteBuffer.wrap(image.computeIfAbsent(lba, k -> new byte[SECTOR])).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes the MBR, the FAT32 boot sector and FS info (with backups), both FATs and the folders. */
    private void format() {
        int part = CARD_SECTORS - START;
        int fat = ((part - RESERVED) / CLUSTER + 2) * 4 / SECTOR + 1;
        int clusters = (part - RESERVED - 2 * fat) / CLUSTER;
        ByteBuffer mbr = sector(0);
        mbr.put(446 + 4, (byte) 0x0c).putInt(446 + 8, START).putInt(446 + 12, part).putShort(510, (short) 0xaa55);
        ByteBuffer boot = sector(START);
        boot.put(new byte[]{(byte) 0xeb, 0x58, (byte) 0x90}).put("HOSTDISK".getBytes(StandardCharsets.US_ASCII));
        boot.putShort(11, (short) SECTOR).put(13, (byte) CLUSTER).putShort(14, (short) RESERVED).put(16, (byte) 2)
                .put(21, (byte) 0xf8).putShort(24, (short) 32).putShort(26, (short) 64).putInt(28, START)
                .putInt(32, part).putInt(36, fat).putInt(44, 2).putShort(48, (short) 1).putShort(50, (short) 6)
                .put(64, (byte) 0x80).put(66, (byte) 0x29).putInt(67, 0x20240601).position(71);
        boot.put("NO NAME    FAT32   ".getBytes(StandardCharsets.US_ASCII)).putShort(510, (short) 0xaa55);
        ByteBuffer info = sector(START + 1);
        info.putInt(0, 0x41615252).putInt(484, 0x61417272).putInt(488, clusters - 2).putInt(492, 4)
                .putInt(508, 0xaa550000);
        sector(START + 6).put(boot.array());
        sector(START + 7).put(info.array());
        for (int i = 0; i < 2; i++) {
            sector(START + RESERVED + i * fat).putInt(0x0ffffff8).putInt(0x0fffffff).putInt(0x0fffffff).putInt(0x0fffffff);
        }
        long root = START + RESERVED + 2 * fat;
        entry(sector(root), 0, "UPLOAD     ", 3).put(12, (byte) 0x08); // 0x08: base name in lower case
        ByteBuffer upload = sector(root + CLUSTER);
        entry(upload, 0, ".          ", 3);
        entry(upload, 32, "..         ", 0);
    }

    /** A folder entry with an 8.3 name at offset at, created and written on 2024-06-01. */
    private static ByteBuffer entry(ByteBuffer dir, int at, String name, int cluster) {
        ByteBuffer e = dir.position(at).slice().order(ByteOrder.LITTLE_ENDIAN);
        e.put(name.getBytes(StandardCharsets.US_ASCII)).put(11, (byte) 0x10);
        e.putShort(16, (short) (44 << 9 | 6 << 5 | 1)).putShort(18, e.getShort(16)).putShort(24, e.getShort(16));
        return e.putShort(20, (short) (cluster >>> 16)).putShort(26, (short) cluster);
    }

    /**
     * Robolectric shadow of UsbDeviceConnection that carries bulk transfers to the HostDisk at the
     * connection's device path (Robolectric's own shadow only records them); -1 when none is there.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection connection;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
            HostDisk disk = PLUGGED.get(device.getDeviceName());
            if (disk == null) return -1;
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    ? disk.bulkIn(buffer, offset, length) : disk.bulkOut(buffer, offset, length);
        }
    }
}
