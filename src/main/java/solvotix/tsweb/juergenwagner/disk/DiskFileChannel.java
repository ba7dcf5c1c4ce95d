package solvotix.tsweb.juergenwagner.disk;

import com.selranex.socketjw.BrowserCommandHandler;
import com.selranex.socketjw.base64.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import solvotix.tsweb.juergenwagner.LayoutLanguages;
import solvotix.tsweb.juergenwagner.PacketStream;
import solvotix.tsweb.juergenwagner.KeyboardLayout;

public final class DiskFileChannel extends DriveHandler {

    private DeviceRedirectionChannel channel;
    private String layoutSwitchPrefix = "";
    private File rootDir = null;
    public Map<String, FileTransfer> openFiles = new HashMap<String, FileTransfer>();

    @Override
    public final Map getOpenFiles() {
        return this.openFiles;
    }

    @Override
    public final void clearOpenFiles() {
        this.openFiles.clear();
    }

    public final void ensureRootDir() {
        try {
            if (rootDir.exists()) {
                if (rootDir.isDirectory() == false) {
                    rootDir.delete();
                    rootDir.mkdirs();
                    registerFile(rootDir);
                }
            } else {
                rootDir.mkdirs();
                registerFile(rootDir);
            }
        } catch (Throwable t) {
        }

    }

    private void registerFile(File fp) {
        if (fp == null) return;
        int fhandle = Math.abs(fp.hashCode());
        String key = String.valueOf(fhandle);
        FileTransfer entry = this.openFiles.get(key);
        if (entry == null) {
            entry = new FileTransfer();
            try {
                entry.persistent = this.channel.state.persistentFiles;
            } catch (Exception ex2) {
            }
        }


        entry.folderPath = fp.getPath();
        entry.setPath(fp.getPath());
        entry.drivePath = replaceAll(fp.getPath(), "\\", "/");
        entry.stats = new FileStats();

        entry.deleteOnClose = false;

        entry.relativePath = "";
        this.openFiles.put(key, entry);
    }

    public DiskFileChannel(DeviceRedirectionChannel channel, String path, String volumeName) {

        this.channel = channel;
        this.path = path;
        this.volumeName = volumeName;
        this.type = 8;

        try {
            this.layoutSwitchPrefix = "\\" + "send" + this.channel.state.settings.pathMarker + "data";
        } catch (Exception e0) {
            System.out.println(e0.getMessage());
        }
        try {
            this.rootDir = new File(this.path);
        } catch (Exception e0) {
            System.out.println("Error in DISK: " + e0.getMessage());
        }
    }

    @Override
    public final int getType() {
        return 8;
    }

    public static String replaceAll(String data, String find, String replace) {
        if (data != null && data.length() > 0 && find.length() > 0) {
            int index = 0;
            while ((index = data.indexOf(find, index)) != -1) {
                data = data.substring(0, index) + replace + data.substring(index + find.length());
                index += replace.length();
            }
        }
        return data;
    }

    @Override
    public final int openFile(int deviceId, int desiredAccess, int createDisposition, int createOptions, int[] fileId, String fname) {

        ensureRootDir();

        if (fname.startsWith(this.layoutSwitchPrefix)) {
            String layoutHex = fname.substring(this.layoutSwitchPrefix.length());
            try {
                int layoutId = Integer.decode("0x" + layoutHex).intValue();
                String langCode = LayoutLanguages.layoutLanguages.get(layoutId);
                KeyboardLayout language = null;
                try {
                    language = BrowserCommandHandler.keyboardLayouts.get(langCode);
                } catch (Exception ee) {
                }
                if (langCode != null && langCode.length() > 0 && language != null) {
                    // Change language on client site
                    boolean added = false;
                    String setKeys = "W.actLangList(\"" + langCode + "\");";
                    String scanCodes = language.getScanCodes();
                    synchronized (this.channel.state) {
                        if (this.channel.state.languageScripts.indexOf(setKeys) == -1) {
                            if (scanCodes != null && scanCodes.length() > 0) {
                                added = true;
                                try {
                                    scanCodes = Base64.encode(scanCodes.getBytes("UTF-8"));
                                } catch (Exception ex) {
                                }
                                setKeys = "W.setScanCodes(\"" + scanCodes + "\");" + setKeys;
                                this.channel.state.languageScripts += setKeys;
                            }
                        }
                    }
                    if (!added) setKeys = ""; // already added..
                    this.channel.state.currentLanguage = langCode;
                    this.channel.state.scriptRunner.execute(setKeys + "W.actKeySet(" + "\"" + langCode + "\");", false);
                }
            } catch (Exception e) {
            }
            // Access Denied by default
            return 0xC0000022; // STATUS_ACCESS_DENIED
        } else if (!this.channel.state.driveAccessAllowed) {
            if (fname.length() > 1)
                return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        long access = desiredAccess & 0xFFFFFFFFL;
        String fileName = fname;

        if (fileName.endsWith("/") || fileName.endsWith("\\")) {
            fileName = fname.substring(0, fname.length() - 1);
        }

        if (fileName.length() > 256) {
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        String relativePath = replaceAll(fileName, "\\", "/");
        if (hasParentSegment(relativePath)) {
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        String drivePath = this.channel.drives[deviceId].path;
        drivePath = replaceAll(replaceAll(drivePath, "//", "/"), "\\\\", "\\");
        String drivePathSlashed = replaceAll(drivePath, "\\", "/");
        String fullPath = drivePath + relativePath;

        File fullFp = new File(fullPath);

        boolean startsEmpty = false;
        int createFlags = 0;
        String folderPath = "";

        switch (createDisposition) {
            case 2:
                startsEmpty = true;
                createFlags = 0xC0;
                break;
            case 3:
                createFlags = 0x40;
                break;
            case 4:
                createFlags = 0x200;
                break;
            case 5:
                if (fullFp.exists()) {
                    fullFp.delete();
                    startsEmpty = true;
                }
                createFlags = 0x40;
                break;
            default:
                break;
        }

        if (fullFp.exists() && fullFp.isDirectory()) {
            if ((createOptions & 0x40) != 0) {
                return 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
            }
            createOptions |= 0x01;
        }

        if ((createOptions & 0x01) != 0) {
            if ((createFlags & 0x40) != 0) {
                try {
                    fullFp.mkdir();
                } catch (SecurityException se) {
                    se.printStackTrace();
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }
            }

            folderPath = fullPath;

            if (!fullFp.exists()) {
                return 0xC000000F; // STATUS_NO_SUCH_FILE
            }
        } else {
            int openFlags;
            if ((access & 0x10000000L) != 0 || ((access & ~0x7fffffffL) != 0 && (access & 0x40000000L) != 0)) {
                openFlags = createFlags | 2;
            } else if ((access & 0x40000000L) != 0 && (access & ~0x7fffffffL) == 0) {
                openFlags = createFlags | 1;
            } else {
                openFlags = createFlags;
            }

            // Opening files,
            int status = checkOpenFlags(fullFp, openFlags);

            if (status != 0) {
                fileId[0] = 0;
                return status;
            }
        }

        int fhandle = Math.abs(fullFp.hashCode());

        String key = Integer.toString(fhandle);
        FileTransfer entry = this.openFiles.get(key);
        if (entry == null) {
            entry = new FileTransfer();
            try {
                entry.persistent = this.channel.state.persistentFiles;
            } catch (Exception ex2) {
            }
        }
        entry.folderPath = folderPath;
        entry.driveIndex = deviceId;
        entry.desiredAccess = access;
        entry.setPath(fullPath);
        entry.drivePath = drivePathSlashed;
        entry.stats = new FileStats();
        entry.deleteOnClose = false;
        entry.relativePath = relativePath;

        this.openFiles.put(key, entry);
        fileId[0] = fhandle;

        if (startsEmpty) {
            synchronized (entry) {
                entry.pendingBytes = 0;
                entry.maxOffset = 0;
            }
        }

        return 0;
    }

    public static int writeVolumeInfo(int fileId, int infoClass, PacketStream out, DeviceRedirectionChannel channel, DriveHandler drive) {
        VolumeInfo vol = new VolumeInfo();
        String key = String.valueOf(fileId);
        FileTransfer entry = null;

        if (drive instanceof DiskFileChannel) {
            entry = ((DiskFileChannel) drive).openFiles.get(key);
        }

        if (entry == null) {
            entry = new FileTransfer();
            try {
                entry.persistent = channel.state.persistentFiles;
            } catch (Exception ex) {
            }
        }

        vol.label = "RDESKTOP";
        vol.fsName = "RDPFS";

        switch (infoClass) {
            case 1: // volume information
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(123456);
                out.writeInt(2 * vol.label.length());
                out.writeByte(0);
                // remove two bytes NULL separator
                out.writeString(vol.label, (2 * vol.label.length()) - 2);
                break;
            case 4: // device information: FILE_DEVICE_DISK, no characteristics
                out.writeInt(0x07);
                out.writeInt(0);
                break;
            case 7:
                out.writeInt(4277312);
                out.writeInt(0);
                out.writeInt(846342);
                out.writeInt(0);

                out.writeInt(846342);
                out.writeInt(0);

                out.writeInt(8);
                out.writeInt(512);
                break;
            case 3: // size information
                out.writeInt(4277312);
                out.writeInt(0);
                out.writeInt(846342);
                out.writeInt(0);
                out.writeInt(8);
                out.writeInt(512);
                break;
            case 5: // attribute information
                out.writeInt(0x03); // flags == FILE_CASE_PRESERVED_NAMES | FILE_CASE_SENSITIVE_SEARCH
                out.writeInt(0xff); // name len
                out.writeInt(2 * vol.fsName.length());
                out.writeString(vol.fsName, (2 * vol.fsName.length()) - 2);
                break;
            default:
                return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
        }

        return 0;
    }

    static void toFileTime(long time, int[] hi, int[] lo) {
        time = time / 1000;
        time += 11644473600L;
        time *= 10000000L;
        lo[0] = (int) (time & 0xFFFFFFFF);
        hi[0] = (int) (time >> 32);
    }

    private static long fromFileTime(int[] hi, int[] lo) {
        long t = ((lo[0] & 0xFFFFFFFFL) + (((long) hi[0]) << 32)) / 10000000;
        t -= 11644473600L;
        // seconds to milliseconds
        return t * 1000L;
    }

    @Override
    public final int closeFile(int fileId) {

        FileTransfer entry = getEntry(fileId, this);

        if (entry != null) {
            if (entry.deleteOnClose) {
                entry.deleteOnClose = false;
                File src = resolveFile(fileId, this);
                this.openFiles.remove(String.valueOf(fileId));

                if (src.exists() && !deleteRecursive(src)) {
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }

                // Force refresh
                try {
                    this.channel.state.browser.send("W.FileDeleteRefresh();");
                } catch (Exception ex) {
                }
            }
        }

        return 0;
    }

    public static int setFileInformation(int fileId, int infoClass, PacketStream in, DeviceRedirectionChannel channel, DriveHandler drive) {

        int[] lowBits = new int[1];
        int[] highBits = new int[1];
        File src = null;
        FileTransfer entry = null;
        if (drive instanceof DiskFileChannel) {
            entry = ((DiskFileChannel) drive).openFiles.get(String.valueOf(fileId));
        }

        switch (infoClass) {
            // Set attributes and time
            case 4:
                long changeTime = 0;
                long writeTime = 0;

                in.skip(4);

                in.skip(24);

                lowBits[0] = in.readInt();
                highBits[0] = in.readInt();

                lowBits[0] = in.readInt();
                highBits[0] = in.readInt();

                lowBits[0] = in.readInt();
                highBits[0] = in.readInt();

                if (lowBits[0] > 0 || highBits[0] > 0) {
                    writeTime = fromFileTime(highBits, lowBits);
                }

                lowBits[0] = in.readInt();
                highBits[0] = in.readInt();

                if (lowBits[0] > 0 || highBits[0] > 0) {
                    changeTime = fromFileTime(highBits, lowBits);
                }

                if (writeTime > 0 && changeTime > 0)
                    writeTime = (writeTime < changeTime) ? writeTime : changeTime;
                else
                    writeTime = (writeTime > 0) ? writeTime : changeTime;

                src = resolveFile(fileId, drive);
                if (src.exists() && writeTime > 0) {
                    try {
                        src.setLastModified(writeTime);
                    } catch (SecurityException se0) {
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }
                }
                break;
            // Rename file
            case 10:
                in.skip(4);
                in.skip(26);

                int nameLength = in.readInt();

                if (nameLength > 0 && (nameLength / 2) < 256) {
                    char[] name = new char[(nameLength / 2)];
                    DeviceRedirectionChannel.readChars(in, name, nameLength);

                    String newName = new String(name).trim();

                    if (hasParentSegment(newName)) {
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }

                    String destPath = channel.drives[entry.driveIndex].path + replaceAll(newName, "\\", "/");
                    File dest = new File(destPath);

                    try {
                        src = resolveFile(fileId, drive);
                        if (!src.renameTo(dest)) {
                            return 0xC0000022; // STATUS_ACCESS_DENIED
                        }

                        // Force refresh
                        try {
                            channel.state.browser.send("W.FileDeleteRefresh();");
                        } catch (Exception ex) {
                        }

                    } catch (SecurityException se) {
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }
                } else {
                    return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
                }
                break;
            // Allocation and end of file information, read and ignored
            case 19:
            case 20:
                in.skip(28);

                int length = in.readInt();
                break;
            // Delete file
            case 13:
                length = in.readInt();
                in.skip(24);
                // no buffer (Length 0) means DeletePending, as Windows and xrdp send it
                // the file goes when its handle closes (closeFile); DeletePending FALSE cancels
                entry.deleteOnClose = length == 0 || in.buffer.get() != 0;
                break;
            default:
                return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
        }
        return 0;
    }

    @Override
    public final int readFile(int fileId, byte[] buffer, int len, long offset, int[] bytesRead) {

        File file = resolveFile(fileId, this);

        if (!file.exists()) {
            return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
        }

        int cbRead = 0;

        RandomAccessFile raf = null;

        if (file.isDirectory()) {
            // Is a directory
            return 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
        }

        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            cbRead = raf.read(buffer, 0, len);
            if (cbRead == -1) {
                raf.close();
                raf = null;
                // End of file
                return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
            }
            raf.close();
            raf = null;
        } catch (Exception ex) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex1) {
                }
            }
            return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
        }

        bytesRead[0] = cbRead;

        return 0;
    }

    @Override
    public final int writeFile(int fileId, byte[] buffer, int len, long offset, int[] written) {

        if (!this.channel.state.driveAccessAllowed) {
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        FileTransfer entry = getEntry(fileId, this);
        File file = new File(entry.writePath);
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(file, "rw");

            raf.seek(offset);

            raf.write(buffer, 0, len);

            synchronized (entry) {
                entry.pendingBytes += len;
                int size = (int) (offset + len);
                if (size > entry.maxOffset) {
                    entry.maxOffset = size;
                }
            }

            raf.close();
            raf = null;


            if (len > 0 && !file.isHidden() && file.canRead() && file.exists()) {
                if (offset == 0) {
                    entry.setCommitted(true);
                    if (entry.isReady() == false) {
                        entry.setReady(true, this.channel);
                        new Thread(entry).start();
                    } else {
                        entry.wake();
                    }
                } else {
                    if (entry.isReady() == true) {
                        entry.wake();
                    }
                }
            } else if (len > 0 && file.exists()) {
                if (offset == 0) {
                    if (entry.isReady() == false) {
                        entry.setReady(true, this.channel);
                        new Thread(entry).start();
                    } else {
                        entry.wake();
                    }
                } else {
                    if (entry.isReady() == true) {
                        entry.wake();
                    }
                }
            } else {
                System.out.println("File not available or dropped: " + entry.relativePath);
            }


        } catch (SecurityException se) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex1) {
                }
            }
            se.printStackTrace();
            return 0xC0000022; // STATUS_ACCESS_DENIED
        } catch (FileNotFoundException fe) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex1) {
                }
            }
            fe.printStackTrace();
            return 0xC0000022; // STATUS_ACCESS_DENIED
        } catch (IOException ioe) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex1) {
                }
            }
            ioe.printStackTrace();
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }


        written[0] = len;

        return 0;
    }

    static int folderStats(int fileId, FileStats stats, DeviceRedirectionChannel channel, DriveHandler drive) {
        if (!channel.state.driveAccessAllowed) {
            // Access denied in NT
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        File file = resolveFile(fileId, drive);
        FileTransfer entry = null;
        if (drive instanceof DiskFileChannel) {
            entry = ((DiskFileChannel) drive).openFiles.get(String.valueOf(fileId));
        }

        try {
            file.lastModified();
        } catch (SecurityException se) {
            // Access denied in NT
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        stats.entryCount = 0;
        stats.totalTime = 0;

        File dir = new File(entry.localPath);
        String[] list = dir.list();

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String entryName = list[i];
                if (!entryName.equals(".") && !entryName.equals("..")) {
                    stats.entryCount++;
                    String pathName = entry.localPath + File.separator + entryName;
                    File f = new File(pathName);
                    try {
                        // the change stamp sums times, as rdesktop's mtime + ctime (Java has only the one)
                        stats.totalTime += f.lastModified() + f.lastModified();
                    } catch (SecurityException se) {
                    }
                }
            }
        }
        return DeviceRedirectionChannel.STATUS_PENDING;
    }

    // Directory query results

    public static int queryDirectory(int fileId, int infoClass, String path,
    		PacketStream out, DeviceRedirectionChannel channel, DriveHandler drive) {
        String fileName = "";

        int[] lowBits = new int[1];
        int[] highBits = new int[1];

        FileTransfer entry = null;
        if (drive instanceof DiskFileChannel) {
            entry = ((DiskFileChannel) drive).openFiles.get(String.valueOf(fileId));
        }

        String folderPath = entry.folderPath;
        String currentPath = entry.localPath;

        int fileAttrs = 0;
        switch (infoClass) {
            case 1:
            case 3:

                if (!channel.state.driveAccessAllowed) {
                    return 0x80000006; // STATUS_NO_MORE_FILES
                }

                if (path != null && path.length() > 0) {
                    String p = replaceAll(path, "\\", "/");
                    entry.searchPattern = p.substring(p.lastIndexOf('/') + 1);
                    entry.foundNames = new HashMap();
                }
                File f = new File(folderPath);
                String pathName = currentPath;
                String[] list = f.list();
                // gone, unreadable or not a folder: nothing to list
                if (list == null) list = new String[0];
                boolean found = false;
                for (int i = 0; i < list.length; i++) {
                    if (list[i].equalsIgnoreCase(entry.searchPattern) ||
                        entry.searchPattern.equalsIgnoreCase("*")) {
                        Object seen = entry.foundNames.get(list[i]);
                        if (seen != null) {
                            String seenName = (String) seen;
                            if (seenName.equalsIgnoreCase(list[i])) {
                                continue;
                            }
                        }
                        fileName = list[i];
                        pathName += File.separator + list[i];
                        found = true;
                        entry.foundNames.put(list[i], list[i]);
                    }
                    if (found) break;
                }
                if (!found) {
                    return 0x80000006; // STATUS_NO_MORE_FILES
                }
                File fp = new File(pathName);

                if (!fp.exists()) {
                    out.writeByte(0);
                    return 0xC000000F; // STATUS_NO_SUCH_FILE
                }

                if (fp.isDirectory()) {
                    fileAttrs = 0x10; // FILE_ATTRIBUTE_DIRECTORY
                }
                if (fp.isHidden()) {
                    fileAttrs |= 0x02; // FILE_ATTRIBUTE_HIDDEN
                }
                if (fp.canRead() && !fp.canWrite()) {
                    fileAttrs |= 0x01; // FILE_ATTRIBUTE_READONLY
                }
                if (fileAttrs == 0) {
                    fileAttrs |= 0x80; // FILE_ATTRIBUTE_NORMAL
                }

                out.skip(8);

                // creation, last access, last write and change time
                toFileTime(fp.lastModified(), highBits, lowBits);
                out.writeInt(lowBits[0]);
                out.writeInt(highBits[0]);

                toFileTime(fp.lastModified(), highBits, lowBits);
                out.writeInt(lowBits[0]);
                out.writeInt(highBits[0]);

                toFileTime(fp.lastModified(), highBits, lowBits);
                out.writeInt(lowBits[0]);
                out.writeInt(highBits[0]);

                toFileTime(fp.lastModified(), highBits, lowBits);
                out.writeInt(lowBits[0]);
                out.writeInt(highBits[0]);

                out.writeInt((int) fp.length());
                out.writeInt((int) (fp.length() >> 32));

                out.writeInt((int) fp.length());
                out.writeInt((int) (fp.length() >> 32));

                out.writeInt(fileAttrs);

                if (infoClass == 1) {
                    // FileDirectoryInformation: the name follows its length
                    out.writeInt(2 * fileName.length());
                    out.writeString(fileName, (2 * fileName.length()) - 2);
                    return 0;
                }

                out.writeByte((2 * fileName.length()) + 2);

                out.skip(7);

                out.writeByte(0);

                out.skip(24);

                out.writeString(fileName, 2 * fileName.length());

                return 0;
            default:
                return DeviceRedirectionChannel.STATUS_INVALID_PARAMETER;
        }
    }

    public static File resolveFile(int fileId, DriveHandler drive) {
        FileTransfer entry = null;
        if (drive instanceof DiskFileChannel) {
            entry = ((DiskFileChannel) drive).openFiles.get(String.valueOf(fileId));
        }

        return new File(entry.localPath);
    }

    private static FileTransfer getEntry(int fileId, DriveHandler drive) {
        FileTransfer entry = null;
        if (drive instanceof DiskFileChannel) {
            entry = ((DiskFileChannel) drive).openFiles.get(String.valueOf(fileId));
        }

        return entry;
    }

    private static int checkOpenFlags(File fp, int openFlags) {

    	if ((openFlags & 0x40) != 0
    	&& (openFlags & 0x80) != 0) {
                try {
                    if (fp.exists()) {
                        return 0xC0000035; // STATUS_OBJECT_NAME_COLLISION
                    } else {
                        fp.createNewFile();
                    }
                } catch (Exception ex) {
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }
            }
        else if ((openFlags & 0x40) != 0) {
                try {
                    fp.createNewFile();
                } catch (Exception ex) {
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }
            }

        if ((openFlags & 0x200) != 0 && !fp.exists()) {
            return 0xC000000F; // STATUS_NO_SUCH_FILE
        }

        if (fp.isDirectory()) {
            // A directory cannot be opened for reading or writing data
            if (((openFlags & 1) != 0) || ((openFlags & 2) != 0)) {
                return 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
            }
        }

    	if ((openFlags & 0x40) == 0
    	&& !fp.exists()) {
            return 0xC000000F; // STATUS_NO_SUCH_FILE
        }

        if (!fp.exists()) {
            // The file is not available, is DELETED !
            return 0xC000000F; // STATUS_NO_SUCH_FILE
        }

        // Otherwise, ok.
        return 0;
    }

    private static boolean hasParentSegment(String p) {
        if (p == null) return false;
        String[] parts = replaceAll(p, "\\", "/").split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals("..")) {
                return true;
            }
        }
        return false;
    }

    // true when the file or tree is gone
    private static boolean deleteRecursive(File f) {
        try {
            if (f.isDirectory()) {
                File[] fa = f.listFiles();
                for (int i=0, j=fa.length; i<j; i++) {
                    deleteRecursive(fa[i]);
                }
            }
            f.delete();
        } catch (Exception ex) {
        }
        return !f.exists();
    }

}
