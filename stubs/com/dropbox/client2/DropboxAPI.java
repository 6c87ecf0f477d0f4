// Stands in for the Dropbox SDK (Android, API v1) and its server, which are out of reach here.
// The Dropbox the app sees is a folder on this machine: the system property dropbox.root, else
// <java.io.tmpdir>/dropbox-standin. The app's "/" is that folder. Only the calls the app makes
// are here. A file's revision is a hash of its content, so it stays while the file is unchanged.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<S extends AndroidAuthSession> {
    /** The largest file one upload request may carry (150 MiB). */
    private static final long MAX_UPLOAD = 150L * 1024 * 1024;

    /** A file or folder. rev is set for files; contents for folders listed with list = true. */
    public static class Entry {
        public final boolean isDir;
        public final String rev;
        public final List<Entry> contents;

        private Entry(boolean isDir, String rev, List<Entry> contents) {
            this.isDir = isDir;
            this.rev = rev;
            this.contents = contents;
        }
    }

    /** What getFile sent: the Entry of the bytes actually copied. */
    public static class DropboxFileInfo {
        private final Entry metadata;

        private DropboxFileInfo(Entry metadata) {
            this.metadata = metadata;
        }

        public Entry getMetadata() {
            return metadata;
        }
    }

    /** An upload made ready by putFileRequest or putFileOverwriteRequest; upload() sends it. */
    public interface UploadRequest {
        Entry upload() throws DropboxException;
    }

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /**
     * The Entry at path. fileLimit caps a folder listing (406 beyond it). The stand-in keeps no
     * folder hashes and no old revisions: hash is not used, and a rev other than the current
     * one is not found.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        return entry(existing(path, rev), list, fileLimit);
    }

    /** Copies the file at path into os and returns the Entry of what was copied. */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os,
            ProgressListener listener) throws DropboxException {
        File f = existing(path, rev);
        if (f.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND,
                    "Path '" + path + "' is a folder");
        }
        try (FileInputStream in = new FileInputStream(f)) {
            return new DropboxFileInfo(
                    new Entry(false, copy(in, os, in.getChannel().size(), listener), null));
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /** Stores length bytes of is at path, replacing any file there. */
    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
            ProgressListener listener) throws DropboxException {
        return request(path, is, length, true, null, false, listener);
    }

    /**
     * Stores length bytes of is at path. A file already there is replaced only when parentRev
     * is its revision; otherwise the upload takes a free name "name (n).ext" when autoRename is
     * set, and fails with 409 conflict_file when it is not.
     */
    public UploadRequest putFileRequest(String path, InputStream is, long length,
            String parentRev, boolean autoRename, ProgressListener listener)
            throws DropboxException {
        return request(path, is, length, false, parentRev, autoRename, listener);
    }

    private UploadRequest request(String path, InputStream in, long length, boolean overwrite,
            String parentRev, boolean autoRename, ProgressListener listener)
            throws DropboxException {
        find(path);
        if (length > MAX_UPLOAD) {
            throw new DropboxFileSizeException(length + " bytes is over the upload limit");
        }
        return () -> store(path, in, length, overwrite, parentRev, autoRename, listener);
    }

    private Entry store(String path, InputStream in, long length, boolean overwrite,
            String parentRev, boolean autoRename, ProgressListener listener)
            throws DropboxException {
        File target = find(path);
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new DropboxIOException(new IOException("cannot make folder " + dir));
        }
        File part = null;
        try {
            // The bytes go to a hidden file first, so no one reads a half-written file.
            part = File.createTempFile(".upload-", ".part", dir);
            String rev;
            try (OutputStream out = new FileOutputStream(part)) {
                rev = copy(in, out, length, listener);
            }
            synchronized (DropboxAPI.class) {
                if (target.isDirectory() || (target.exists() && !overwrite
                        && !(parentRev != null && parentRev.equals(rev(target))))) {
                    if (!autoRename) {
                        throw new DropboxServerException(409,
                                target.isDirectory() ? "conflict_folder" : "conflict_file");
                    }
                    String name = target.getName();
                    int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
                    for (int n = 1; target.exists(); n++) {
                        target = new File(dir, name.substring(0, dot) + " (" + n + ")"
                                + name.substring(dot));
                    }
                }
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new Entry(false, rev, null);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } finally {
            if (part != null) {
                part.delete();
            }
        }
    }

    /** The local file for an app path; the session must be linked and the path inside "/". */
    private File find(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        String dir = System.getProperty("dropbox.root");
        File root = dir != null && dir.length() > 0 ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "dropbox-standin");
        try {
            if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
                throw new IOException("cannot make folder " + root);
            }
            root = root.getCanonicalFile();
            // Dropbox paths ignore case: each part takes an existing name that differs only in case.
            File f = root;
            for (String part : path.split("/")) {
                File next = new File(f, part);
                String[] names = next.exists() ? null : f.list();
                for (int i = 0; names != null && i < names.length; i++) {
                    if (names[i].equalsIgnoreCase(part)) {
                        next = new File(f, names[i]);
                    }
                }
                f = next;
            }
            f = f.getCanonicalFile();
            if (!f.toPath().startsWith(root.toPath())) {
                throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
                        "Path '" + path + "' is outside the Dropbox folder");
            }
            return f;
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /** find(path), which must exist, at revision rev when rev is given. */
    private File existing(String path, String rev) throws DropboxException {
        File f = find(path);
        if (!f.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND,
                    "Path '" + path + "' not found");
        }
        if (rev != null && (f.isDirectory() || !rev.equals(rev(f)))) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND,
                    "Revision " + rev + " of '" + path + "' not found");
        }
        return f;
    }

    private static Entry entry(File f, boolean list, int fileLimit) throws DropboxException {
        if (!f.isDirectory()) {
            return new Entry(false, rev(f), null);
        }
        if (!list) {
            return new Entry(true, null, null);
        }
        File[] children = f.listFiles();
        if (children == null) {
            throw new DropboxIOException(new IOException("cannot list " + f));
        }
        if (children.length > fileLimit) {
            throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE,
                    "Folder has " + children.length + " entries, over the limit " + fileLimit);
        }
        List<Entry> contents = new ArrayList<>();
        for (File child : children) {
            contents.add(entry(child, false, 0));
        }
        return new Entry(true, null, contents);
    }

    private static String rev(File f) throws DropboxException {
        try (FileInputStream in = new FileInputStream(f)) {
            return copy(in, null, in.getChannel().size(), null);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /**
     * Copies length bytes from in to out (when out is not null) and returns their revision,
     * a SHA-1 of the bytes in hex.
     */
    private static String copy(InputStream in, OutputStream out, long length,
            ProgressListener listener) throws DropboxException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        try {
            while (done < length) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                if (n < 0) {
                    throw new DropboxPartialFileException(
                            "Data ended after " + done + " of " + length + " bytes");
                }
                digest.update(buffer, 0, n);
                if (out != null) {
                    out.write(buffer, 0, n);
                }
                done += n;
                if (listener != null) {
                    listener.onProgress(done, length);
                }
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return String.format("%040x", new BigInteger(1, digest.digest()));
    }
}
