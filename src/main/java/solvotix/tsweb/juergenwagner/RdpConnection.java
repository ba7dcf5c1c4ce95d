package solvotix.tsweb.juergenwagner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import solvotix.tsweb.juergenwagner.disk.DeviceRedirectionChannel;
import solvotix.tsweb.juergenwagner.rdp.VirtualChannel;
import solvotix.tsweb.juergenwagner.rdp.clipboard.ClipboardChannel;
import solvotix.tsweb.juergenwagner.rdp.sound.SoundChannel;

/*
 * The RDP wire of one session (MS-RDPBCGR): X.224 with TLS, MCS and GCC, the Client Info, the share PDUs
 * (Confirm Active, finalization, input, refresh) out, and slow-path or fast-path PDUs in; the static virtual
 * channels' PDUs both ways, reassembled for and chunked from their handlers.
 */
public class RdpConnection extends Connection implements VirtualChannel.Output {

    static final int IO_CHANNEL = 1003;
    static final int FASTPATH = 0;
    /* the static virtual channels declared to the server, and their options */
    static final String[] CHANNELS = { "cliprdr", "rdpdr", "rdpsnd" };
    private static final int[] CHANNEL_OPTIONS = { 0xc0a00000, 0x80800000, 0xc0000000 };
    private static final int PROTOCOL_SSL = 1;
    private static final int SERVER_CHANNEL = 0x03ea;
    static final int POINTER_CACHE = 25;

    private volatile Socket socket;
    private DataInputStream in;
    OutputStream out;
    private final Object sendLock = new Object();
    /* MCS user channel, and the virtual channel ids in the order of CHANNELS */
    int userChannel;
    int[] channelIds = new int[0];
    int shareId;
    /* the share is active: input may be sent */
    volatile boolean active;
    /* the channel of the PDU receive() returned last, FASTPATH for a fast-path update */
    int channel;
    /* the reason of a Disconnect Provider Ultimatum, -1 while none came */
    int ultimatum = -1;
    /* the handlers of the static channels in the order of CHANNELS (null: traffic dropped), the message each is reassembling */
    VirtualChannel[] handlers = new VirtualChannel[CHANNELS.length];
    private final RdpBuffer[] partial = new RdpBuffer[CHANNELS.length];
    /* the largest chunk of a virtual channel PDU: the server's VCChunkSize, or CHANNEL_CHUNK_LENGTH */
    int chunkSize = 1600;

    public RdpConnection(SessionState state, ScriptChannel browser) {
        this.session = state;
        this.browser = browser;
    }

    /* TCP, X.224 Connection Request with an RDP Negotiation Request for TLS, then TLS accepting the host's certificate */
    void open(String host, int port) throws Exception {
        Socket plain = new Socket();
        this.socket = plain;
        try {
            plain.connect(new InetSocketAddress(host, port), 15000);
        } catch (IOException e) {
            throw new Exception("RDP connection to " + host + ":" + port + " failed: " + e.getMessage(), e);
        }
        plain.setTcpNoDelay(true);
        plain.setSoTimeout(30000);
        this.in = new DataInputStream(new BufferedInputStream(plain.getInputStream()));
        this.out = plain.getOutputStream();
        RdpBuffer cr = new RdpBuffer(19);
        cr.put8(3).put8(0).put16be(19).put8(14).put8(0xe0).put16be(0).put16be(0).put8(0);
        cr.put8(1).put8(0).put16(8).put32(PROTOCOL_SSL);
        write(cr.toArray());

        RdpBuffer cc = readTpkt("X.224 Connection Confirm");
        cc.u8();
        if ((cc.u8() & 0xf0) != 0xd0) {
            throw new Exception("RDP server " + host + ":" + port + " did not confirm the X.224 connection");
        }
        cc.skip(5);
        if (cc.remaining() < 8) {
            throw new Exception("RDP server " + host + ":" + port + " offers only standard RDP security; TLS is required");
        }
        int type = cc.u8();
        cc.skip(3);
        int value = cc.u32();
        if (type == 3) {
            String[] reasons = { "", "SSL required by server", "SSL not allowed by server", "no certificate on the server",
                "inconsistent flags", "CredSSP (NLA) required by server", "SSL with user authentication required by server" };
            throw new Exception("RDP server refused TLS: " + (value > 0 && value < reasons.length ? reasons[value] : "failure code " + value));
        }
        if (type != 2 || value != PROTOCOL_SSL) {
            throw new Exception("RDP server selected protocol " + value + " instead of TLS");
        }

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new TrustAll() }, new SecureRandom());
            SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
            ssl.startHandshake();
            this.in = new DataInputStream(new BufferedInputStream(ssl.getInputStream()));
            this.out = new BufferedOutputStream(ssl.getOutputStream());
        } catch (IOException e) {
            throw new Exception("TLS handshake with the RDP server " + host + ":" + port + " failed: " + e.getMessage(), e);
        }
    }

    /* MCS Connect Initial with the GCC Conference Create Request; Erect Domain, Attach User, Channel Joins */
    void mcsConnect(int width, int height, int depth, int layoutId, String clientName) throws Exception {
        RdpBuffer ud = new RdpBuffer(512);
        /* client core data */
        ud.put16(0xc001).put16(216).put32(0x00080004).put16(width).put16(height).put16(0xca01).put16(0xaa03)
                .put32(layoutId).put32(2600).putUnicode(clientName.length() > 15 ? clientName.substring(0, 15) : clientName, 32)
                .put32(4).put32(0).put32(12).zeros(64).put16(0xca01).put16(1).put32(0)
                .put16(depth).put16(0x0007 /* 24, 16, 15 bpp */).put16(0x0001 /* error info PDU */).zeros(64)
                .put8(0).put8(0).put32(PROTOCOL_SSL);
        /* client security data: no encryption (TLS) */
        ud.put16(0xc002).put16(12).put32(0).put32(0);
        /* client network data */
        ud.put16(0xc003).put16(8 + 12 * CHANNELS.length).put32(CHANNELS.length);
        for (int i = 0; i < CHANNELS.length; i++) {
            byte[] name = new byte[8];
            System.arraycopy(CHANNELS[i].getBytes(StandardCharsets.US_ASCII), 0, name, 0, CHANNELS[i].length());
            ud.put(name).put32(CHANNEL_OPTIONS[i]);
        }
        byte[] userData = ud.toArray();

        RdpBuffer gcc = new RdpBuffer(userData.length + 32);
        gcc.put16be(5).put16be(0x14).put8(0x7c).put16be(1).putPerLength(14 + userData.length)
                .put16be(8).put16be(16).put8(0).put16(0xc001).put8(0).put32(0x61637544 /* "Duca" */)
                .putPerLength(userData.length).put(userData);
        byte[] conference = gcc.toArray();

        RdpBuffer body = new RdpBuffer(conference.length + 128);
        body.put8(4).put8(1).put8(1).put8(4).put8(1).put8(1).put8(1).put8(1).put8(0xff);
        domainParameters(body, 34, 2, 0, 1, 0, 1, 0xffff, 2);
        domainParameters(body, 1, 1, 1, 1, 0, 1, 0x420, 2);
        domainParameters(body, 0xffff, 0xfc17, 0xffff, 1, 0, 1, 0xffff, 2);
        body.put8(4).putBerLength(conference.length).put(conference);
        byte[] initial = body.toArray();
        RdpBuffer ci = new RdpBuffer(initial.length + 8);
        ci.put8(0x7f).put8(0x65).putBerLength(initial.length).put(initial);
        writeX224(ci.toArray());

        RdpBuffer r = readX224("MCS Connect Response");
        r.berHeader(0x7f66);
        r.berHeader(0x0a);
        int result = r.u8();
        if (result != 0) {
            throw new Exception("RDP server refused the MCS connection (result " + result + ")");
        }
        r.skip(r.berHeader(0x02));
        r.skip(r.berHeader(0x30));
        r.berHeader(0x04);
        readServerData(r);

        writeX224(new byte[] { 0x04, 0x01, 0x00, 0x01, 0x00 });
        writeX224(new byte[] { 0x28 });
        RdpBuffer confirm = readX224("MCS Attach User Confirm");
        int op = confirm.u8();
        if (op >> 2 != 11 || confirm.u8() != 0 || (op & 2) == 0) {
            throw new Exception("RDP server refused the MCS Attach User Request");
        }
        userChannel = 1001 + confirm.u16be();
        join(userChannel);
        join(IO_CHANNEL);
        for (int id : channelIds) {
            join(id);
        }
    }

    private static void domainParameters(RdpBuffer b, int... values) {
        b.put8(0x30).put8(4 * values.length);
        for (int v : values) {
            b.put8(2).put8(2).put16be(v);
        }
    }

    /* the GCC Conference Create Response's user data after "McDn": the server network data gives the channel ids */
    private void readServerData(RdpBuffer r) throws IOException {
        int start = r.pos;
        while (r.pos + 4 <= r.end && !new String(r.data, r.pos, 4, StandardCharsets.ISO_8859_1).equals("McDn")) {
            r.pos++;
        }
        if (r.pos + 4 > r.end) {
            r.pos = start;
            throw new IOException("No server data in the MCS Connect Response");
        }
        r.skip(4);
        r.perLength();
        while (r.remaining() >= 4) {
            int blockStart = r.pos;
            int type = r.u16();
            int length = r.u16();
            if (length < 4) {
                break;
            }
            if (type == 0x0c03) {
                r.u16(); /* the I/O channel */
                int count = r.u16();
                channelIds = new int[count];
                for (int i = 0; i < count; i++) {
                    channelIds[i] = r.u16();
                }
            }
            r.pos = blockStart + length;
        }
    }

    private void join(int id) throws Exception {
        RdpBuffer b = new RdpBuffer(5);
        b.put8(0x38).put16be(userChannel - 1001).put16be(id);
        writeX224(b.toArray());
        RdpBuffer confirm = readX224("MCS Channel Join Confirm");
        if (confirm.u8() >> 2 != 15 || confirm.u8() != 0) {
            throw new Exception("RDP server refused to join the MCS channel " + id);
        }
    }

    /* the Client Info PDU: credentials, auto logon */
    void sendClientInfo(String domain, String user, String password) throws IOException {
        byte[] d = domain.getBytes(StandardCharsets.UTF_16LE);
        byte[] u = user.getBytes(StandardCharsets.UTF_16LE);
        byte[] p = password.getBytes(StandardCharsets.UTF_16LE);
        byte[] address = "127.0.0.1".getBytes(StandardCharsets.UTF_16LE);
        byte[] dir = "C:\\Windows\\System32\\mstscax.dll".getBytes(StandardCharsets.UTF_16LE);
        /* MOUSE, DISABLECTRLALTDEL, UNICODE, MAXIMIZESHELL, LOGONNOTIFY, ENABLEWINDOWSKEY, LOGONERRORS; AUTOLOGON with a user */
        int flags = 0x1 | 0x2 | 0x10 | 0x20 | 0x40 | 0x100 | 0x10000 | (user.length() > 0 ? 0x8 : 0);
        RdpBuffer b = new RdpBuffer(512);
        b.put16(0x0040).put16(0); /* security header: SEC_INFO_PKT */
        b.put32(0).put32(flags).put16(d.length).put16(u.length).put16(p.length).put16(0).put16(0);
        b.put(d).put16(0).put(u).put16(0).put(p).put16(0).put16(0).put16(0);
        b.put16(2).put16(address.length + 2).put(address).put16(0).put16(dir.length + 2).put(dir).put16(0);
        b.zeros(172).put32(0).put32(0x07 /* no wallpaper, window drag, menu animations */).put16(0);
        sendMcs(IO_CHANNEL, b.toArray());
    }

    /*
     * The answer to the server's licence request (MS-RDPELE 2.2.2.2, Client New License Request): a random premaster
     * secret encrypted with the public key of the server's proprietary certificate, the user and the client name.
     */
    void sendLicenceRequest(RdpBuffer request, String user, String clientName) throws IOException {
        SecureRandom random = new SecureRandom();
        byte[] premaster = new byte[48];
        random.nextBytes(premaster);
        byte[] secret = new byte[72];
        try {
            request.skip(32);
            request.u32();
            request.skip(request.u32());
            request.skip(request.u32());
            request.u16();
            request.skip(request.u16());
            request.u16();
            request.u16();
            request.skip(12);
            request.u16();
            request.u16();
            if (request.u32() == 0x31415352) { /* "RSA1" */
                int keyLength = request.u32();
                request.skip(8);
                BigInteger exponent = BigInteger.valueOf(request.u32() & 0xffffffffL);
                BigInteger modulus = new BigInteger(1, reversed(request.bytes(keyLength)));
                byte[] encrypted = reversed(new BigInteger(1, reversed(premaster)).modPow(exponent, modulus).toByteArray());
                secret = new byte[keyLength];
                System.arraycopy(encrypted, 0, secret, 0, Math.min(encrypted.length, keyLength));
            }
        } catch (IOException e) {
            random.nextBytes(secret);
        }
        byte[] userName = (user + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] machine = (clientName + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] clientRandom = new byte[32];
        random.nextBytes(clientRandom);
        int size = 4 + 8 + 32 + 4 + secret.length + 4 + userName.length + 4 + machine.length;
        RdpBuffer b = new RdpBuffer(size + 4);
        b.put16(0x0080).put16(0); /* security header: SEC_LICENSE_PKT */
        b.put8(0x13).put8(0x83).put16(size).put32(1).put32(0x04010000).put(clientRandom)
                .put16(2).put16(secret.length).put(secret).put16(15).put16(userName.length).put(userName)
                .put16(16).put16(machine.length).put(machine);
        sendMcs(IO_CHANNEL, b.toArray());
    }

    private static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    /* the Confirm Active PDU with the capability sets a client must send */
    void sendConfirmActive(int width, int height, int depth) throws IOException {
        RdpBuffer c = new RdpBuffer(512);
        /* general: FASTPATH_OUTPUT, LONG_CREDENTIALS, NO_BITMAP_COMPRESSION_HDR; refresh rect and suppress output */
        c.put16(1).put16(24).put16(1).put16(3).put16(0x200).put16(0).put16(0).put16(0x0405).put16(0).put16(0).put16(0).put8(1).put8(1);
        /* bitmap */
        c.put16(2).put16(28).put16(depth).put16(1).put16(1).put16(1).put16(width).put16(height).put16(0).put16(1).put16(1)
                .put8(0).put8(0).put16(1).put16(0);
        /* order: no orders */
        c.put16(3).put16(88).zeros(16).put32(0).put16(1).put16(20).put16(0).put16(1).put16(0).put16(0x000a).zeros(32)
                .put16(0).put16(0).put32(0).put32(0).put16(0).put16(0).put16(0).put16(0);
        /* bitmap cache rev1: none */
        c.put16(4).put16(40).zeros(36);
        /* pointer: colour pointers, and new pointers with their xor bpp */
        c.put16(8).put16(10).put16(1).put16(POINTER_CACHE).put16(POINTER_CACHE);
        /* input: scancodes, MOUSEX, unicode */
        c.put16(13).put16(88).put16(0x0001 | 0x0004 | 0x0010).put16(0).put32(0x409).put32(4).put32(0).put32(12).zeros(64);
        /* brush, glyph cache, offscreen cache: none */
        c.put16(15).put16(8).put32(0);
        c.put16(16).put16(52).zeros(40).put32(0).put16(0).put16(0);
        c.put16(17).put16(12).put32(0).put16(0).put16(0);
        /* virtual channel, sound (beeps) */
        c.put16(20).put16(12).put32(0).put32(1600);
        c.put16(12).put16(8).put16(1).put16(0);
        byte[] caps = c.toArray();
        RdpBuffer b = new RdpBuffer(caps.length + 32);
        b.put16(26 + caps.length).put16(0x13).put16(userChannel).put32(shareId).put16(SERVER_CHANNEL).put16(6)
                .put16(caps.length + 4).put("MSTSC\0".getBytes(StandardCharsets.US_ASCII)).put16(11).put16(0).put(caps);
        sendMcs(IO_CHANNEL, b.toArray());
    }

    /* Synchronize, Control Cooperate, Control Request Control, Font List */
    void sendFinalization() throws IOException {
        sendData(0x1f, new RdpBuffer(4).put16(1).put16(SERVER_CHANNEL));
        sendData(0x14, new RdpBuffer(8).put16(4).put16(0).put32(0));
        sendData(0x14, new RdpBuffer(8).put16(1).put16(0).put32(0));
        sendData(0x27, new RdpBuffer(8).put16(0).put16(0).put16(3).put16(0x32));
        active = true;
    }

    /* Refresh Rect for the whole desktop */
    void sendRefresh(int width, int height) throws IOException {
        sendData(0x21, new RdpBuffer(12).put8(1).zeros(3).put16(0).put16(0).put16(width - 1).put16(height - 1));
    }

    /* one slow-path input event (TS_INPUT_PDU): scancode (4), unicode (5) or mouse (0x8001) */
    public void sendInput(int time, int messageType, int flags, int param1, int param2) {
        if (!active) {
            return;
        }
        RdpBuffer b = new RdpBuffer(16);
        b.put16(1).put16(0).put32(time).put16(messageType).put16(flags).put16(Math.max(0, param1)).put16(Math.max(0, param2));
        try {
            sendData(0x1c, b);
        } catch (IOException e) {
            System.out.println("RDP input not sent: " + e.getMessage());
        }
    }

    /* a character that has no key in the layout: Unicode keyboard events, down then up */
    public void sendCharacter(int time, int code) {
        for (char c : Character.toChars(code)) {
            sendInput(time, 5, 0, c, 0);
            sendInput(time, 5, 0x8000, c, 0);
        }
    }

    private void sendData(int pduType2, RdpBuffer data) throws IOException {
        byte[] d = data.toArray();
        RdpBuffer b = new RdpBuffer(d.length + 18);
        b.put16(18 + d.length).put16(0x17).put16(userChannel).put32(shareId).put8(0).put8(1).put16(d.length + 4)
                .put8(pduType2).put8(0).put16(0).put(d);
        sendMcs(IO_CHANNEL, b.toArray());
    }

    private void sendMcs(int channelId, byte[] payload) throws IOException {
        RdpBuffer b = new RdpBuffer(payload.length + 8);
        b.put8(0x64).put16be(userChannel - 1001).put16be(channelId).put8(0x70).putPerLength(payload.length).put(payload);
        writeX224(b.toArray());
    }

    private void writeX224(byte[] payload) throws IOException {
        RdpBuffer b = new RdpBuffer(payload.length + 7);
        b.put8(3).put8(0).put16be(payload.length + 7).put8(2).put8(0xf0).put8(0x80).put(payload);
        write(b.toArray());
    }

    private void write(byte[] bytes) throws IOException {
        synchronized (sendLock) {
            OutputStream o = out;
            if (o == null) {
                throw new IOException("not connected");
            }
            o.write(bytes);
            o.flush();
        }
    }

    private RdpBuffer readTpkt(String what) throws IOException {
        try {
            if (in.readUnsignedByte() != 3) {
                throw new IOException("RDP server sent no TPKT while waiting for the " + what);
            }
            in.readUnsignedByte();
            byte[] b = new byte[in.readUnsignedShort() - 4];
            in.readFully(b);
            return new RdpBuffer(b, 0, b.length);
        } catch (java.io.EOFException e) {
            throw new IOException("RDP server closed the connection while the client waited for the " + what, e);
        }
    }

    private RdpBuffer readX224(String what) throws IOException {
        RdpBuffer r = readTpkt(what);
        r.skip(3);
        return r;
    }

    /*
     * The next PDU for the session: the data of an MCS Send Data Indication (channel set to its channel), or a
     * fast-path update PDU's updates (channel FASTPATH); null after a Disconnect Provider Ultimatum.
     */
    RdpBuffer receive() throws IOException {
        socket.setSoTimeout(0);
        int first = in.readUnsignedByte();
        if (first == 3) {
            in.readUnsignedByte();
            byte[] b = new byte[in.readUnsignedShort() - 4];
            in.readFully(b);
            RdpBuffer r = new RdpBuffer(b, 3, b.length);
            int op = r.u8();
            if (op >> 2 == 8) {
                ultimatum = (op & 3) << 1 | (r.remaining() > 0 ? r.u8() >> 7 : 0);
                return null;
            }
            if (op >> 2 != 26) {
                channel = -1;
                return new RdpBuffer(b, b.length, b.length);
            }
            r.skip(2);
            channel = r.u16be();
            r.skip(1);
            r.perLength();
            return r;
        }
        int length = in.readUnsignedByte();
        int header = 2;
        if ((length & 0x80) != 0) {
            length = (length & 0x7f) << 8 | in.readUnsignedByte();
            header = 3;
        }
        byte[] b = new byte[length - header];
        in.readFully(b);
        channel = FASTPATH;
        return new RdpBuffer(b, 0, b.length);
    }

    /* the channels of a new connection: clipboard, the drives of the download and the shared folder, sound */
    void openChannels(String downloadPath, String sharedPath) {
        closeChannels();
        handlers = new VirtualChannel[] { new ClipboardChannel(session.settings.clipboard),
            new DeviceRedirectionChannel(session, downloadPath, sharedPath), new SoundChannel(session) };
        for (VirtualChannel c : handlers) {
            c.output = this;
        }
        Arrays.fill(partial, null);
        chunkSize = 1600;
    }

    private void closeChannels() {
        for (VirtualChannel c : handlers) {
            if (c != null) {
                c.close();
            }
        }
    }

    /*
     * A Virtual Channel PDU (MS-RDPBCGR 2.2.6.1: CHANNEL_PDU_HEADER and a chunk) of the channel receive() named: the
     * chunks from CHANNEL_FLAG_FIRST to CHANNEL_FLAG_LAST make one message for the channel's handler.
     */
    void receiveChannel(RdpBuffer r) throws IOException {
        int index = 0;
        while (index < channelIds.length && channelIds[index] != channel) {
            index++;
        }
        if (index >= channelIds.length || index >= handlers.length || handlers[index] == null) {
            return;
        }
        int length = r.u32();
        int flags = r.u32();
        if ((flags & 1) != 0) {
            partial[index] = new RdpBuffer(Math.max(0, Math.min(length, 1 << 24)));
        }
        RdpBuffer message = partial[index];
        if (message == null) {
            return; /* a chunk without its first one */
        }
        message.put(r.bytes(r.remaining()));
        if ((flags & 2) == 0) {
            return;
        }
        partial[index] = null;
        try {
            handlers[index].receive(message.toArray());
        } catch (IOException | RuntimeException e) {
            System.out.println("RDP channel " + CHANNELS[index] + ": " + e);
        }
    }

    /* a message of a channel, in chunks of at most chunkSize bytes */
    public void send(VirtualChannel channel, byte[] message) throws IOException {
        int index = Arrays.asList(handlers).indexOf(channel);
        if (index < 0 || index >= channelIds.length) {
            return;
        }
        int show = (CHANNEL_OPTIONS[index] & 0x00200000) != 0 ? 0x10 : 0; /* CHANNEL_OPTION_SHOW_PROTOCOL */
        int offset = 0;
        do {
            int n = Math.min(chunkSize, message.length - offset);
            int flags = (offset == 0 ? 1 : 0) | (offset + n == message.length ? 2 : 0) | show;
            RdpBuffer b = new RdpBuffer(n + 8);
            b.put32(message.length).put32(flags).put(Arrays.copyOfRange(message, offset, offset + n));
            sendMcs(channelIds[index], b.toArray());
            offset += n;
        } while (offset < message.length);
    }

    /* MCS Disconnect Provider Ultimatum (user requested), then the socket closed */
    void close() {
        Socket s = socket;
        active = false;
        closeChannels();
        if (s == null) {
            return;
        }
        try {
            if (!s.isClosed() && out != null) {
                writeX224(new byte[] { 0x21, (byte) 0x80 });
            }
        } catch (IOException e) {
        }
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    boolean isOpen() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /* the host's certificate is accepted as it is */
    private static final class TrustAll extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
