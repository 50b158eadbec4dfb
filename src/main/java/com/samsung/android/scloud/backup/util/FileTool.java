/*
 * Computes uppercase hexadecimal MD5 checksums of files or streams and compares them with an
 * expected checksum. It also copies a stream into a file with progress callbacks, and reads a
 * stream fully into a byte array. Both digest methods share one static MessageDigest and one read
 * buffer, so they are synchronized on the class. The isSame methods call them and report any
 * failure as false. writeToFile creates missing folders, overwrites the target file and wraps I/O
 * failures in BNRException.
 */
package com.samsung.android.scloud.backup.util;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.network.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileTool {
    private static final String TAG = "FileTool";
    /**
     * Created lazily on the first digest call, then reset and reused by later calls; only touched
     * inside static synchronized methods.
     */
    private static MessageDigest mMessageDigest = null;
    /**
     * 8 KB read buffer shared by both digest methods, so it relies on the same class lock as the
     * digest.
     */
    private static byte [] mBytes = new byte[8192];
    public FileTool() {}


    public static synchronized String getMessageDigest(String file) throws NoSuchAlgorithmException, IOException {
        return getMessageDigest(new File(file));
    }

    public static synchronized String getMessageDigest(File file) throws IOException, NoSuchAlgorithmException {
        if(mMessageDigest == null) {
            mMessageDigest = MessageDigest.getInstance("MD5");
        } else {
            mMessageDigest.reset();
        }

        FileInputStream fis = new FileInputStream(file);

        try {
            // The empty body is intentional: the update runs in the loop's step, and the loop
            // stops when read returns 0 or -1.
            for(int md5Data = 0; (md5Data = fis.read(mBytes)) > 0; mMessageDigest.update(mBytes, 0, md5Data)) {
            }
        } catch (IOException e) {
            fis.close();
            throw e;
        }

        fis.close();
        byte[] md5Data1 = mMessageDigest.digest();
        StringBuilder UniqueID = new StringBuilder();

        for(int i = 0; i < md5Data1.length; ++i) {
            // Masking turns the signed byte into 0–255, and values up to 15 get a leading zero.
            // For example, -1 becomes "ff" and 10 becomes "0a", so the final string is always 32
            // characters before upper-casing.
            int bHex = md5Data1[i] & 255;
            if(bHex <= 15) {
                UniqueID.append("0");
            }

            UniqueID.append(Integer.toHexString(bHex));
        }

        return UniqueID.toString().toUpperCase();
    }

    /**
     * Reads the caller's stream from its current position and closes it after the read loop
     * finishes.
     */
    public static synchronized String getMessageDigestFileInputStream(FileInputStream fis) throws IOException, NoSuchAlgorithmException {
        if(mMessageDigest == null) {
            mMessageDigest = MessageDigest.getInstance("MD5");
        } else {
            mMessageDigest.reset();
        }

        int md5Data = 0;

        while( (md5Data = fis.read(mBytes)) > 0) {
            mMessageDigest.update(mBytes, 0, md5Data);
        }

        fis.close();
        byte[] md5Data1 = mMessageDigest.digest();
        StringBuilder UniqueID = new StringBuilder();

        for(int i = 0; i < md5Data1.length; ++i) {
            int bHex = md5Data1[i] & 255;
            if(bHex <= 15) {
                UniqueID.append("0");
            }

            UniqueID.append(Integer.toHexString(bHex));
        }

        return UniqueID.toString().toUpperCase();
    }

    public static boolean isSameFileInputStream(FileInputStream fis, String checkSum) {
        boolean result = false;

        String UniqueID;
        try {
            UniqueID = getMessageDigestFileInputStream(fis);
        } catch (NoSuchAlgorithmException | IOException e) {
            return result;
        }

        // The comparison is case-sensitive, so checkSum must be uppercase hex to match.
        if(UniqueID.equals(checkSum)) {
            result = true;
        }

        return result;
    }

    public static boolean isSameFile(String filepath, String checkSum) {
        boolean result = false;

        String UniqueID;
        try {
            // A missing file, a read error or an unavailable algorithm all give false, the same
            // result as a mismatch.
            UniqueID = getMessageDigest(filepath);
        } catch (NoSuchAlgorithmException | IOException e) {
            return result;
        }

        if(UniqueID.equals(checkSum)) {
            result = true;
        }

        return result;
    }

    public static void writeToFile(InputStream inputStream, long size, String filepath, NetworkUtil.PDMProgressListener handler) {
        InputStream is; //input stream
        FileOutputStream fileOpStream = null;  //output stream
        try {
            is = inputStream;

            LOG.d(TAG, "writeToFile - start Write with stream : " + filepath);

            // For "/a/b/c.txt", fileName is "c.txt" and folderPath is "/a/b/", keeping the
            // trailing slash.
            String[] split = filepath.split("/");
            String fileName = split[split.length-1];
            String folderPath = filepath.substring(0, filepath.length() - fileName.length());

            byte[] buffer = new byte[128*1024];
            int len;
            long sum = 0;
            File file = new File(folderPath);
            if (!file.exists()) {
                LOG.i(TAG, "Creating folder : " + folderPath);
                boolean result = file.mkdirs();
                if (!result) {
                    LOG.f(TAG,"ORSMetaResponse.fromBinaryFile(): Can not create directory. ");
                    throw new IOException();
                }
            }

            // Passing false truncates any existing file instead of appending to it.
            fileOpStream = new FileOutputStream(filepath, false);

            while ((len = is.read(buffer)) > 0) {
                sum += len;
                if (handler != null) {
                    // The handler receives this chunk's length, the running total and the caller's
                    // expected size; size is only passed through and never checked against sum.
                    handler.transferred(len, sum, size);
                }
                fileOpStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LOG.e(TAG, "writeToFile", e);
            // The method declares no checked exceptions, so failures reach callers as BNRException
            // with FAIL_FILE_WRITE_ERR; the input stream is left open for the caller.
            throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_WRITE_ERR,e);
        } finally {
            try {
                if (fileOpStream != null)
                    fileOpStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads until read returns -1 and keeps the whole content in memory; the stream is not closed
     * here.
     */
    public static synchronized byte[] getByteArr (InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream byteOpStream = new ByteArrayOutputStream();

        int len =0;
        byte[] buff = new byte[1024];
        while((len = inputStream.read(buff,0,1024)) != -1)
        {
            byteOpStream.write(buff,0,len);

        }
        byte[] buff1 = byteOpStream.toByteArray();

        return buff1;
    }

}
