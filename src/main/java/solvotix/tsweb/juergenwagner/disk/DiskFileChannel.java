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
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.KeyboardLayout;

public final class DiskFileChannel extends DriveHandler {

    private SessionContext session;
    private String pathPrefix = "";
    private File rootDir = null;
    public Map openFiles = new HashMap();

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
        FileTransfer entry = (FileTransfer) this.openFiles.get(key);
        if (entry == null) {
            entry = new FileTransfer();
            try {
                entry.persistent = this.session.state.persistentFiles;
            } catch (Exception ex2) {
            }
        }


        entry.parentPath = fp.getPath();
        entry.setPath(fp.getPath());
        entry.relativePath = replaceAll(fp.getPath(), "\\", "/");
        entry.stats = new FileStats();

        entry.deleteOnClose = false;

        entry.payload = "";
        this.openFiles.put(key, entry);
    }

    public DiskFileChannel(SessionContext sess, String p, String vol) {

        this.session = sess;
        this.path = p;
        this.volumeName = vol;
        this.type = 8;

        try {
            this.pathPrefix = "\\" + "send" + this.session.state.settings.pathMarker + "data";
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
    public final int openFile(int deviceId, int access, int createDist, int createOpt, int[] fileId, String fname) {

        ensureRootDir();

        if (fname.startsWith(this.pathPrefix)) {
            String code = fname.substring(this.pathPrefix.length());
            try {
                int ccode = Integer.decode("0x" + code).intValue();
                String langCode = (String) LayoutLanguages.layoutLanguages.get(ccode);
                KeyboardLayout incLang = null;
                try {
                    incLang = BrowserCommandHandler.languages.get(langCode);
                } catch (Exception ee) {
                }
                if (langCode != null && langCode.length() > 0 && incLang != null) {
                    // Change language on client site
                    boolean added = false;
                    String setKeys = "W.actLangList(\"" + langCode + "\");";
                    String scanCodes = incLang.getScanCodes();
                    synchronized (this.session.state) {
                        if (this.session.state.languageScripts.indexOf(setKeys) == -1) {
                            if (scanCodes != null && scanCodes.length() > 0) {
                                added = true;
                                try {
                                    scanCodes = Base64.encode(scanCodes.getBytes("UTF-8"));
                                } catch (Exception ex) {
                                }
                                setKeys = "W.setScanCodes(\"" + scanCodes + "\");" + setKeys;
                                this.session.state.languageScripts += setKeys;
                            }
                        }
                    }
                    if (!added) setKeys = ""; // already added..
                    this.session.state.currentLanguage = langCode;
                    this.session.state.scriptRunner.execute(setKeys + "W.actKeySet(" + "\"" + langCode + "\");", false);
                }
            } catch (Exception e) {
            }
            // Access Denied by default
            return 0xC0000022; // STATUS_ACCESS_DENIED
        } else if (!this.session.state.driveAccessAllowed) {
            if (fname.length() > 1)
                return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        long accOpts = access & 0xFFFFFFFFL;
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
        String drivePath = this.session.drives[deviceId].path;
        drivePath = replaceAll(replaceAll(drivePath, "//", "/"), "\\\\", "\\");
        String drivePathSlashed = replaceAll(drivePath, "\\", "/");
        String fullPath = drivePath + relativePath;

        File fullFp = new File(fullPath);

        boolean forceDelete = false;
        int ochk = 0;
        String parentPath = "";

        switch (createDist) {
            case 2:
                forceDelete = true;
                ochk = 0xC0;
                break;
            case 3:
                ochk = 0x40;
                break;
            case 4:
                ochk = 0x200;
                break;
            case 5:
                if (fullFp.exists()) {
                    fullFp.delete();
                    forceDelete = true;
                }
                ochk = 0x40;
                break;
            default:
                break;
        }

        if (fullFp.exists() && fullFp.isDirectory()) {
            if ((createOpt & 0x40) != 0) {
                return 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
            }
            createOpt |= 0x01;
        }

        if ((createOpt & 0x01) != 0) {
            if ((ochk & 0x40) != 0) {
                try {
                    fullFp.mkdir();
                } catch (SecurityException sex) {
                    sex.printStackTrace();
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }
            }

            parentPath = fullPath;

            if (!fullFp.exists()) {
                return 0xC000000F; // STATUS_NO_SUCH_FILE
            }
        } else {
            int openOp;
            if ((accOpts & 0x10000000L) != 0 || ((accOpts & ~0x7fffffffL) != 0 && (accOpts & 0x40000000L) != 0)) {
                openOp = ochk | 2;
            } else if ((accOpts & 0x40000000L) != 0 && (accOpts & ~0x7fffffffL) == 0) {
                openOp = ochk | 1;
            } else {
                openOp = ochk;
            }

            // Opening files,
            int oc = checkOpenFlags(fullFp, openOp);

            if (oc != 0) {
                fileId[0] = 0;
                return oc;
            }
        }

        int fhandle = Math.abs(fullFp.hashCode());

        String key = Integer.toString(fhandle);
        FileTransfer entry = (FileTransfer) this.openFiles.get(key);
        if (entry == null) {
            entry = new FileTransfer();
            try {
                entry.persistent = this.session.state.persistentFiles;
            } catch (Exception ex2) {
            }
        }
        entry.parentPath = parentPath;
        entry.driveIndex = deviceId;
        entry.attributes = accOpts;
        entry.setPath(fullPath);
        entry.relativePath = drivePathSlashed;
        entry.stats = new FileStats();
        entry.deleteOnClose = false;
        entry.payload = relativePath;

        this.openFiles.put(key, entry);
        fileId[0] = fhandle;

        if (forceDelete) {
            synchronized (entry) {
                entry.pendingBytes = 0;
                entry.maxOffset = 0;
            }
        }

        return 0;
    }

    public static int writeVolumeInfo(int sessionId, int infoClass, PacketWriter out, SessionContext sess, DriveHandler h) {
        VolumeInfo vol = new VolumeInfo();
        String key = String.valueOf(sessionId);
        FileTransfer entry = null;

        if (h instanceof DiskFileChannel) {
            entry = (FileTransfer) ((DiskFileChannel) h).openFiles.get(key);
        }

        if (entry == null) {
            entry = new FileTransfer();
            try {
                entry.persistent = sess.state.persistentFiles;
            } catch (Exception ex) {
            }
        }

        String path = entry.localPath;
        vol.label = "RDESKTOP";
        vol.fsName = "RDPFS";

        switch (infoClass) {
            case 1: // volume information
                out.writeInt(0);
                out.writeInt((int) 0);
                out.writeInt(123456);
                out.writeInt(2 * vol.label.length());
                out.writeShort(0);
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
                return 0xC000000D; // STATUS_INVALID_PARAMETER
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
    public final int closeFile(int fhandle) {

        SessionContext sess = this.session;

        FileTransfer entry = getEntry(fhandle, this);

        if (entry != null) {
            if (entry.deleteOnClose) {
                entry.deleteOnClose = false;
                File src = resolveFile(fhandle, this);
                this.openFiles.remove(String.valueOf(fhandle));

                if (src.exists() && !deleteRecursive(src)) {
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }

                // Force refresh
                try {
                    sess.state.browser.send("W.FileDeleteRefresh();");
                } catch (Exception ex) {
                }
            }
        }

        return 0;
    }

    public static int setFileInformation(int sessionId, int infoClass, PacketWriter out, SessionContext sess, DriveHandler h) {

        int[] lowBits = new int[1];
        int[] highBits = new int[1];
        File src = null;
        FileTransfer entry = null;
        if (h instanceof DiskFileChannel) {
            entry = (FileTransfer) ((DiskFileChannel) h).openFiles.get(String.valueOf(sessionId));
        }

        switch (infoClass) {
            // Set attributes and time
            case 4:
                long modTime = 0;
                long accTime = 0;

                out.skip(4);

                out.skip(24);

                lowBits[0] = out.readInt();
                highBits[0] = out.readInt();

                lowBits[0] = out.readInt();
                highBits[0] = out.readInt();

                lowBits[0] = out.readInt();
                highBits[0] = out.readInt();

                if (lowBits[0] > 0 || highBits[0] > 0) {
                    accTime = fromFileTime(highBits, lowBits);
                }

                lowBits[0] = out.readInt();
                highBits[0] = out.readInt();

                if (lowBits[0] > 0 || highBits[0] > 0) {
                    modTime = fromFileTime(highBits, lowBits);
                }

                if (accTime > 0 && modTime > 0)
                    accTime = (accTime < modTime) ? accTime : modTime;
                else
                    accTime = (accTime > 0) ? accTime : modTime;

                src = resolveFile(sessionId, h);
                if (src.exists() && accTime > 0) {
                    try {
                        src.setLastModified(accTime);
                    } catch (SecurityException se0) {
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }
                }
                break;
            // Rename file
            case 10:
                out.skip(4);
                out.skip(26);

                int nameLength = out.readInt();

                if (nameLength > 0 && (nameLength / 2) < 256) {
                    char[] name = new char[(nameLength / 2)];
                    SessionContext.readChars(out, name, nameLength);

                    String str = new String(name).trim();

                    if (hasParentSegment(str)) {
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }

                    String srcPath = sess.drives[entry.driveIndex].path + replaceAll(str, "\\", "/");
                    File dest = new File(srcPath);

                    try {
                        src = resolveFile(sessionId, h);
                        if (!src.renameTo(dest)) {
                            return 0xC0000022; // STATUS_ACCESS_DENIED
                        }

                        // Force refresh
                        try {
                            sess.state.browser.send("W.FileDeleteRefresh();");
                        } catch (Exception ex) {
                        }

                    } catch (SecurityException se) {
                        return 0xC0000022; // STATUS_ACCESS_DENIED
                    }
                } else {
                    return 0xC000000D; // STATUS_INVALID_PARAMETER
                }
                break;
            // Allocation and end of file information, read and ignored
            case 19:
            case 20:
                out.skip(28);

                int fext = out.readInt();
                break;
            // Delete file
            case 13:
                fext = out.readInt();
                out.skip(24);
                // no buffer (Length 0) means DeletePending, as Windows and xrdp send it
                // the file goes when its handle closes (closeFile); DeletePending FALSE cancels
                entry.deleteOnClose = fext == 0 || out.buffer.get() != 0;
                break;
            default:
                return 0xC000000D; // STATUS_INVALID_PARAMETER
        }
        return 0;
    }

    @Override
    public final int readFile(int fhandle, byte[] buffer, int len, long offset, int[] bytesRead) {

        SessionContext sess = this.session;
        File file = resolveFile(fhandle, this);

        if (!file.exists()) {
            return 0xC000000D; // STATUS_INVALID_PARAMETER
        }

        int cbRead = 0;

        long fileOffs = offset;
        RandomAccessFile raf = null;

        if (file.isDirectory()) {
            // Is a directory
            return 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
        }

        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(fileOffs);
            cbRead = raf.read(buffer, 0, len);
            if (cbRead == -1) {
                raf.close();
                raf = null;
                // End of file
                return 0xC000000D; // STATUS_INVALID_PARAMETER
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
            return 0xC000000D; // STATUS_INVALID_PARAMETER
        }

        bytesRead[0] = cbRead;

        return 0;
    }

    @Override
    public final int writeFile(int sessionId, byte[] buffer, int len, long offset, int[] written) {

        int cbWritten = 0;

        if (!this.session.state.driveAccessAllowed) {
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        SessionContext sess = this.session;
        FileTransfer entry = getEntry(sessionId, this);
        File file = new File(entry.writePath);
        RandomAccessFile raf = null;

        long fileOffs = offset;

        try {
            raf = new RandomAccessFile(file, "rw");

            raf.seek(fileOffs);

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
                        entry.setReady(true, this.session);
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
                        entry.setReady(true, this.session);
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
                System.out.println("File not available or dropped: " + entry.payload);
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


        cbWritten += len;

        written[0] = cbWritten;

        return 0;
    }

    static int queryVolume(int sessionId, FileStats stats, SessionContext sess, DriveHandler h) {
        if (!sess.state.driveAccessAllowed) {
            // Access denied in NT
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        File file = resolveFile(sessionId, h);
        FileTransfer entry = null;
        if (h instanceof DiskFileChannel) {
            entry = (FileTransfer) ((DiskFileChannel) h).openFiles.get(String.valueOf(sessionId));
        }

        try {
            file.lastModified();
        } catch (SecurityException se) {
            // Access denied in NT
            return 0xC0000022; // STATUS_ACCESS_DENIED
        }

        stats.entryCount = 0;
        stats.totalSize = 0;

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
                        stats.totalSize += f.lastModified() + f.lastModified();
                    } catch (SecurityException se) {
                    }
                }
            }
        }
        return 0x00000103; // STATUS_PENDING
    }

    // Directory query results

    public static int queryDirectory(int sessionId, int infoClass, String path,
    		PacketWriter out, SessionContext sess, DriveHandler h) {
        String fileNameStr = "";

        int[] lowBits = new int[1];
        int[] highBits = new int[1];

        FileTransfer entry = null;
        if (h instanceof DiskFileChannel) {
            entry = (FileTransfer) ((DiskFileChannel) h).openFiles.get(String.valueOf(sessionId));
        }

        String parentPath = entry.parentPath;
        String currentPath = entry.localPath;

        int fileAttrs = 0;
        switch (infoClass) {
            case 1:
            case 3:

                if (!sess.state.driveAccessAllowed) {
                    return 0x80000006; // STATUS_NO_MORE_FILES
                }

                if (path != null && path.length() > 0) {
                    String p = replaceAll(path, "\\", "/");
                    entry.searchPattern = p.substring(p.lastIndexOf('/') + 1);
                    entry.foundNames = new HashMap();
                }
                File f = new File(parentPath);
                String pathName = currentPath;
                String[] list = f.list();
                // gone, unreadable or not a folder: nothing to list
                if (list == null) list = new String[0];
                boolean found = false;
                for (int i = 0; i < list.length; i++) {
                    if (list[i].equalsIgnoreCase(entry.searchPattern) ||
                        entry.searchPattern.equalsIgnoreCase("*")) {
                        Object cfile = entry.foundNames.get(list[i]);
                        if (cfile != null) {
                            String cstr = (String) cfile;
                            if (cstr.equalsIgnoreCase((String) list[i])) {
                                continue;
                            }
                        }
                        fileNameStr = list[i];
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
                    out.writeShort(0);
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
                    out.writeInt(2 * fileNameStr.length());
                    out.writeString(fileNameStr, (2 * fileNameStr.length()) - 2);
                    return 0;
                }

                out.writeShort((2 * fileNameStr.length()) + 2);

                out.skip(7);

                out.writeShort(0);

                out.skip(24);

                out.writeString(fileNameStr, 2 * fileNameStr.length());

                return 0;
            default:
                return 0xC000000D; // STATUS_INVALID_PARAMETER
        }
    }

    public static File resolveFile(int sessionId, DriveHandler h) {
        FileTransfer entry = null;
        if (h instanceof DiskFileChannel) {
            entry = (FileTransfer) ((DiskFileChannel) h).openFiles.get(String.valueOf(sessionId));
        }

        return new File(entry.localPath);
    }

    private static FileTransfer getEntry(int sessionId, DriveHandler h) {
        FileTransfer entry = null;
        if (h instanceof DiskFileChannel) {
            entry = (FileTransfer) ((DiskFileChannel) h).openFiles.get(String.valueOf(sessionId));
        }

        return entry;
    }

    private static int checkOpenFlags(File fp, int openCreate) {

    	if ((openCreate & 0x40) != 0
    	&& (openCreate & 0x80) != 0) {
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
        else if ((openCreate & 0x40) != 0) {
                try {
                    fp.createNewFile();
                } catch (Exception ex) {
                    return 0xC0000022; // STATUS_ACCESS_DENIED
                }
            }

        if ((openCreate & 0x200) != 0 && !fp.exists()) {
            return 0xC000000F; // STATUS_NO_SUCH_FILE
        }

        if (fp.isDirectory()) {
            // A directory cannot be opened for reading or writing data
            if (((openCreate & 1) != 0) || ((openCreate & 2) != 0)) {
                return 0xC00000BA; // STATUS_FILE_IS_A_DIRECTORY
            }
        }

    	if ((openCreate & 0x40) == 0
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
