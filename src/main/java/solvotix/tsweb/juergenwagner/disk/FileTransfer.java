package solvotix.tsweb.juergenwagner.disk;

import com.selranex.socketjw.base64.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FileTransfer implements Runnable {

    public boolean persistent = false;
    private boolean committed = false;
    private boolean busy = false;

    public int driveIndex;
    long desiredAccess;

    String localPath;
    String writePath;

    String folderPath;
    String searchPattern;
    boolean deleteOnClose = false;
    FileStats stats;
    Map foundNames = new HashMap();
    int pendingBytes = 0;
    int maxOffset = 0;

    private volatile boolean ready = false;
    private volatile boolean wakeRequested = false;

    private DeviceRedirectionChannel channel = null;

    public String relativePath = "";
    public String drivePath = "";

    public final void setCommitted(boolean b) {
        synchronized(this) {
            this.committed = b;
        }
    }

    public final void setPath(String path) {
        this.localPath = path;
        if (this.persistent) {
            if (this.busy) return;
            synchronized(this) {
                this.busy = true;
            }
            String newPath;
            String separator = System.getProperty("file.separator");
            newPath = DiskFileChannel.replaceAll(path, "//", "/");
            newPath = DiskFileChannel.replaceAll(newPath, "\\\\", "\\");
            newPath = DiskFileChannel.replaceAll(newPath, "\\", separator);
            newPath = DiskFileChannel.replaceAll(newPath, "/", separator);
            this.writePath = null;
            int idx = newPath.lastIndexOf(separator);
            if (idx >= 0) {
                String filename = newPath.substring(idx + 1);
                String dir= newPath.substring(0, idx);
                idx = dir.lastIndexOf(separator);
                if (idx >= 0) {
                   dir = dir.substring(0, idx + 1);
                   // temporary file in the parent directory
                   this.writePath = dir + filename + org.jboss.netty.example.http.file.StaticFileHandler.nextId();
                }
            }
            if (this.writePath == null || this.writePath.length() <= 0) this.writePath = newPath;
        } else {
            this.writePath = path;
        }
    }

    final boolean isReady() {
        boolean ready;
        synchronized(this) {
            ready = this.ready;
        }
        return ready;
    }

    final void setReady(boolean ready, DeviceRedirectionChannel channel) {
        synchronized(this) {
            this.channel = channel;
            this.ready = ready;
        }
    }

    public final void wake() {
        synchronized(this.foundNames) {
            this.wakeRequested = true;
            try {
                this.foundNames.notify();
            } catch (Exception nex) {
            }
        }
    }

    public final void run() {
        this.wakeRequested = true;

        int retries = 0;

        File src = new File(this.writePath);
        File dst = new File(this.localPath);

        while(true) {
            // wait until no more writes arrive
            if (this.wakeRequested) {
                synchronized(this.foundNames) {
                    this.wakeRequested = false;
                    try {
                        this.foundNames.wait(5000);
                    } catch (Exception ex) {}
                }
                continue;
            }

            try {
                if (this.channel.state != null) if (this.channel.state.browser != null) {
                    if (!src.exists()) {
                        System.out.println("File was not created!");
                    } else {
                        if (this.maxOffset != this.pendingBytes && retries<3) {
                            System.out.println("File size offset and length missmatch! "   + this.maxOffset+ " != " +this.pendingBytes  );
                            retries++;
                            synchronized(this.foundNames) {
                                this.wakeRequested = true;
                            }
                            continue;
                        }


                        int writtenBytes = 0;
                        synchronized(this) {
                            writtenBytes = this.pendingBytes;
                            this.pendingBytes = 0;
                            this.maxOffset = 0;
                            if (!this.committed) writtenBytes = 0;
                        }

                        if (writtenBytes==0 || retries==3) {
                            // ... No bytes written, close and cancel
                            System.out.println("File was not fully written!");
                            break;
                        }

                        String shown = this.relativePath;
                        int idx = this.drivePath.lastIndexOf("/");
                        if (idx >= 0) {
                            int idx0 = this.drivePath.substring(0, idx).lastIndexOf("/");
                            if (idx0 >= 0) {
                                shown = this.drivePath.substring(idx0+1) + this.relativePath;
                            }

                        }

                        try {
                            shown = Base64.encode(shown.getBytes("UTF-8"));
                        } catch (Exception ex) {
                            System.out.println("Error: " + ex.getMessage());
                        }

                        if (this.persistent) {
                            if (!src.exists()) {
                                System.out.println("File was not created!");
                                break;
                            }
                            boolean samePath = (dst.compareTo(src)==0);
                            // Same path, nothing to move; else the old file is replaced in one step, also across volumes
                            if (!samePath) {
                                java.nio.file.Files.move(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            }
                        }

                        this.channel.state.browser.send("W.NewFileRefresh(\""+shown+"\");");
                    }
                }
            }
            catch (Exception ex)
            {
                System.out.println("Error: " + ex.getMessage());
            }
            break;
        }

        synchronized(this) {
            if (this.persistent) if (src.exists()) {
                boolean samePath = (dst.compareTo(src)==0);
                if (!samePath) src.delete();
           }
           this.busy = false;
        }

        this.setCommitted(false);
        this.setReady(false, null);
    }

}
