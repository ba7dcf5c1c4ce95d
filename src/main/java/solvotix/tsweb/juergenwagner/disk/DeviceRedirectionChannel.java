package solvotix.tsweb.juergenwagner.disk;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import solvotix.tsweb.juergenwagner.PacketStream;
import solvotix.tsweb.juergenwagner.SessionState;
import solvotix.tsweb.juergenwagner.rdp.VirtualChannel;

/*
 * The rdpdr channel (MS-RDPEFS): announces the download folder and the shared folder as drives and serves the host's
 * I/O requests on them, the file work done by the drives (DiskFileChannel).
 */
public class DeviceRedirectionChannel extends VirtualChannel {

    static final int CORE = 0x4472;
    static final int SERVER_ANNOUNCE = 0x496E, CLIENTID_CONFIRM = 0x4343, CLIENT_NAME = 0x434E, SERVER_CAPABILITY = 0x5350,
            CLIENT_CAPABILITY = 0x4350, USER_LOGGEDON = 0x554C, DEVICELIST_ANNOUNCE = 0x4441, DEVICE_REPLY = 0x6472,
            DEVICE_IOREQUEST = 0x4952, DEVICE_IOCOMPLETION = 0x4943;
    static final int STATUS_PENDING = 0x103, STATUS_NOTIFY_CLEANUP = 0x10B, STATUS_NOTIFY_ENUM_DIR = 0x10C,
            STATUS_UNSUCCESSFUL = 0xC0000001, STATUS_INVALID_PARAMETER = 0xC000000D, STATUS_NOT_SUPPORTED = 0xC00000BB;

    public SessionState state;
    /* the drives by device id: 1 the download folder, 2 the shared folder */
    public DriveHandler[] drives = new DriveHandler[3];
    private boolean announced;
    /* change notifications waiting for a change of their folder: device id, file id, completion id, and the stamp */
    private final List<Object[]> notifies = new ArrayList<Object[]>();
    private Timer notifyTimer;

    public DeviceRedirectionChannel(SessionState state, String downloadPath, String sharedPath) {
        super("rdpdr");
        this.state = state;
        if (state.settings.pathMarker == null) {
            state.settings.pathMarker = Long.toHexString(new SecureRandom().nextLong());
        }
        if (downloadPath != null) {
            drives[1] = new DiskFileChannel(this, downloadPath, "DOWNLOAD");
        }
        if (sharedPath != null) {
            drives[2] = new DiskFileChannel(this, sharedPath, "SHARED");
        }
        state.driveAccessAllowed = downloadPath != null || sharedPath != null;
    }

    public static void readChars(PacketStream in, char[] dest, int byteLen) {
        for (int i = 0; i < byteLen / 2; i++) {
            dest[i] = in.buffer.getChar();
        }
    }

    public synchronized void receive(byte[] message) throws IOException {
        ByteBuffer in = wrap(message);
        if ((in.getShort() & 0xffff) != CORE) {
            return;
        }
        int packet = in.getShort() & 0xffff;
        if (packet == SERVER_ANNOUNCE) {
            in.getShort();
            int minor = in.getShort() & 0xffff;
            int clientId = in.getInt();
            send(core(CLIENTID_CONFIRM, 8).putShort((short) 1).putShort((short) Math.min(minor, 0x0C)).putInt(clientId));
            byte[] name = "html5\0".getBytes(StandardCharsets.UTF_16LE);
            send(core(CLIENT_NAME, 12 + name.length).putInt(1).putInt(0).putInt(name.length).put(name));
        } else if (packet == SERVER_CAPABILITY) {
            ByteBuffer caps = core(CLIENT_CAPABILITY, 4 + 44 + 8).putShort((short) 2).putShort((short) 0);
            /* general, version 2: protocol 1.12, all I/O codes, device remove and display name PDUs */
            caps.putShort((short) 1).putShort((short) 44).putInt(2).putInt(0).putInt(0).putShort((short) 1).putShort((short) 0x0C)
                    .putInt(0xFFFF).putInt(0).putInt(3).putInt(0).putInt(0).putInt(0);
            caps.putShort((short) 4).putShort((short) 8).putInt(2); /* drive, version 2 */
            send(caps);
        } else if (packet == CLIENTID_CONFIRM || packet == USER_LOGGEDON) {
            announce();
        } else if (packet == DEVICE_REPLY) {
            int device = in.getInt();
            int result = in.getInt();
            System.out.println("RDP drive " + device + (result == 0 ? " accepted" : " refused: 0x" + Integer.toHexString(result)));
        } else if (packet == DEVICE_IOREQUEST) {
            request(message, in);
        }
    }

    /* the Client Device List Announce, once: the drives of the folders */
    private void announce() throws IOException {
        if (announced) {
            return;
        }
        announced = true;
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < drives.length; i++) {
            if (drives[i] != null) {
                ids.add(i);
            }
        }
        ByteBuffer b = core(DEVICELIST_ANNOUNCE, 4 + 20 * ids.size()).putInt(ids.size());
        for (int id : ids) {
            b.putInt(drives[id].getType()).putInt(id).put(Arrays.copyOf(drives[id].volumeName.getBytes(StandardCharsets.US_ASCII), 8)).putInt(0);
            System.out.println("RDP drive " + id + " " + drives[id].volumeName + ": " + drives[id].path);
        }
        System.out.println("RDP drives: the layout switch opens \\send" + state.settings.pathMarker + "data<layout id>");
        send(b);
    }

    /* one Device I/O Request: its completion now, or for a change notification when the folder changes */
    private void request(byte[] message, ByteBuffer in) throws IOException {
        int device = in.getInt();
        int file = in.getInt();
        int completion = in.getInt();
        int major = in.getInt();
        int minor = in.getInt();
        int status = 0;
        ByteBuffer body = buffer(5);
        try {
            DriveHandler drive = drives[device];
            if (major == 0x00) { /* create */
                int access = in.getInt();
                in.position(in.position() + 12);
                in.getInt();
                int disposition = in.getInt();
                int options = in.getInt();
                String path = unicode(in, in.getInt());
                int[] id = new int[1];
                status = drive.openFile(device, access, disposition, options, id, path);
                body.putInt(status == 0 ? id[0] : 0).put((byte) (disposition == 3 ? 1 : disposition == 5 ? 3 : 0));
            } else if (major == 0x02) { /* close */
                status = drive.closeFile(file);
                endNotifies(device, file);
            } else if (major == 0x03) { /* read */
                int length = in.getInt();
                long offset = in.getLong();
                byte[] data = new byte[length];
                int[] read = new int[1];
                status = drive.readFile(file, data, length, offset, read);
                int n = status == 0 ? read[0] : 0;
                body = buffer(4 + n).putInt(n).put(data, 0, n);
            } else if (major == 0x04) { /* write */
                int length = in.getInt();
                long offset = in.getLong();
                in.position(in.position() + 20);
                byte[] data = new byte[Math.min(length, in.remaining())];
                in.get(data);
                int[] written = new int[1];
                status = drive.writeFile(file, data, data.length, offset, written);
                body.putInt(status == 0 ? written[0] : 0);
            } else if (major == 0x05) { /* query information */
                body = buffer(64);
                status = queryInformation(file, in.getInt(), drive, body);
            } else if (major == 0x06) { /* set information: the drive reads from the Length field on */
                int infoClass = in.getInt();
                PacketStream request = new PacketStream(message);
                request.buffer.position(in.position());
                status = DiskFileChannel.setFileInformation(file, infoClass, request, this, drive);
                body.putInt(in.getInt());
            } else if (major == 0x0A) { /* query volume information */
                int infoClass = in.getInt();
                PacketStream out = new PacketStream(new byte[512]);
                status = DiskFileChannel.writeVolumeInfo(file, infoClass, out, this, drive);
                int n = status == 0 ? out.buffer.position() : 0;
                body = buffer(4 + n).putInt(n).put(out.buffer.array(), 0, n);
            } else if (major == 0x0C && minor == 0x01) { /* query directory */
                int infoClass = in.getInt();
                boolean initial = in.get() != 0;
                int pathLength = in.getInt();
                in.position(in.position() + 23);
                String path = initial ? unicode(in, pathLength) : "";
                PacketStream out = new PacketStream(new byte[1024]);
                status = DiskFileChannel.queryDirectory(file, infoClass, path, out, this, drive);
                int n = status == 0 ? out.buffer.position() : 0;
                body = buffer(5 + n).putInt(n).put(out.buffer.array(), 0, n).put((byte) 0);
            } else if (major == 0x0C && minor == 0x02) { /* change notification */
                FileStats stats = new FileStats();
                status = DiskFileChannel.folderStats(file, stats, this, drive);
                if (status == STATUS_PENDING) {
                    notifies.add(new Object[] { device, file, completion, stats });
                    startNotifyTimer();
                    return;
                }
            } else if (major == 0x0E) { /* device control: no I/O controls on these drives */
                status = STATUS_NOT_SUPPORTED;
                body = buffer(4).putInt(0);
            } else if (major == 0x11) { /* lock control */
                status = 0;
            } else {
                status = STATUS_NOT_SUPPORTED;
            }
        } catch (RuntimeException e) {
            System.out.println("RDP drive request 0x" + Integer.toHexString(major) + " failed: " + e);
            status = STATUS_UNSUCCESSFUL;
            body = buffer(5);
        }
        complete(device, completion, status, body);
    }

    /* FileBasicInformation (without Reserved, as MS-RDPEFS has it), FileStandardInformation, FileAttributeTagInformation */
    private static int queryInformation(int file, int infoClass, DriveHandler drive, ByteBuffer out) {
        File f = DiskFileChannel.resolveFile(file, drive);
        if (!f.exists()) {
            return 0xC000000F; /* STATUS_NO_SUCH_FILE */
        }
        int attributes = (f.isDirectory() ? 0x10 : 0) | (f.isHidden() ? 0x02 : 0) | (f.canWrite() ? 0 : 0x01);
        if (attributes == 0) {
            attributes = 0x80;
        }
        int[] hi = new int[1];
        int[] lo = new int[1];
        DiskFileChannel.toFileTime(f.lastModified(), hi, lo);
        if (infoClass == 4) {
            out.putInt(36);
            for (int i = 0; i < 4; i++) {
                out.putInt(lo[0]).putInt(hi[0]);
            }
            out.putInt(attributes);
        } else if (infoClass == 5) {
            out.putInt(22).putLong(f.length()).putLong(f.length()).putInt(1).put((byte) 0).put((byte) (f.isDirectory() ? 1 : 0));
        } else if (infoClass == 35) {
            out.putInt(8).putInt(attributes).putInt(0);
        } else {
            out.putInt(0);
            return STATUS_INVALID_PARAMETER;
        }
        return 0;
    }

    private void startNotifyTimer() {
        if (notifyTimer == null) {
            notifyTimer = new Timer("RDP drive notify", true);
            notifyTimer.schedule(new TimerTask() {
                public void run() {
                    checkNotifies();
                }
            }, 2000, 2000);
        }
    }

    /* change notifications whose folder changed (or went away) are completed: the host lists it again */
    synchronized void checkNotifies() {
        for (Iterator<Object[]> i = notifies.iterator(); i.hasNext();) {
            Object[] n = i.next();
            int device = (Integer) n[0];
            FileStats was = (FileStats) n[3];
            FileStats now = new FileStats();
            int status;
            try {
                status = DiskFileChannel.folderStats((Integer) n[1], now, this, drives[device]);
            } catch (RuntimeException e) {
                status = STATUS_UNSUCCESSFUL;
            }
            if (status != STATUS_PENDING || now.entryCount != was.entryCount || now.totalTime != was.totalTime) {
                i.remove();
                try {
                    complete(device, (Integer) n[2], status == STATUS_PENDING ? STATUS_NOTIFY_ENUM_DIR : status, buffer(4).putInt(0));
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    /* a closed folder's change notification ends */
    private void endNotifies(int device, int file) throws IOException {
        for (Iterator<Object[]> i = notifies.iterator(); i.hasNext();) {
            Object[] n = i.next();
            if ((Integer) n[0] == device && (Integer) n[1] == file) {
                i.remove();
                complete(device, (Integer) n[2], STATUS_NOTIFY_CLEANUP, buffer(4).putInt(0));
            }
        }
    }

    public void close() {
        if (notifyTimer != null) {
            notifyTimer.cancel();
        }
    }

    private void complete(int device, int completion, int status, ByteBuffer body) throws IOException {
        int n = Math.max(5, body.position()); /* at least FileId and Information, or Length and Padding */
        ByteBuffer b = core(DEVICE_IOCOMPLETION, 12 + n).putInt(device).putInt(completion).putInt(status);
        send(b.put(Arrays.copyOf(body.array(), n)));
    }

    /* RDPDR_HEADER: component and packet id */
    private static ByteBuffer core(int packet, int size) {
        return buffer(4 + size).putShort((short) CORE).putShort((short) packet);
    }

    /* UTF-16LE text of length bytes, up to its terminator */
    private static String unicode(ByteBuffer in, int length) {
        byte[] b = new byte[Math.min(length, in.remaining())];
        in.get(b);
        String s = new String(b, StandardCharsets.UTF_16LE);
        return s.indexOf('\0') >= 0 ? s.substring(0, s.indexOf('\0')) : s;
    }
}
