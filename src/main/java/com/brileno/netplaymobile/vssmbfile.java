/*
 * Gives byte-level access to one file on an SMB share, using jcifs with anonymous credentials, and
 * reports errors as -1 or null rather than exceptions. smbc_open must come first. The class tracks
 * the read position itself because smbc_lseek reopens the stream and skips forward from the start.
 */
package com.brileno.netplaymobile;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import android.util.Log;

/**
 * Simple wrapper to provide file access for samba shares.
 */
public class vssmbfile
{
    private final String TAG = "VSSMB";

    private SmbFile thefile = null;
    private SmbFileInputStream smbfos;
    /**
     * Result of the last read, which is -1 at end of stream or before any read; it is unchanged if
     * a read throws.
     */
    private int lastrd = -1;
    // the stream's position, for seeks from the current position
    private long position = 0;

    public vssmbfile()
    {
    }

    /**
     * Returns 1 on success and -1 on any exception, and resets the tracked position to 0.
     */
    public int smbc_open(String url)
    {
        int res = -1;

        try
        {
            thefile = new SmbFile(url, NtlmPasswordAuthentication.ANONYMOUS);
            smbfos = new SmbFileInputStream(thefile);
            position = 0;
            res = 1;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Samba access error " + e.toString());
        }

        return res;
    }

    /**
     * Returns -1 on any error, including when no file is open, since the null dereference is
     * caught.
     */
    public long smbc_fsize()
    {
        long res;

        try
        {
            res = thefile.length();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Samba access error " + e.toString());
            res = -1;
        }

        return res;
    }

    /**
     * The buffer always has the requested length, but only the first smbc_lastread() bytes are
     * valid. For example, size 4096 with 1000 bytes left gives a 4096-byte array, lastrd 1000 and
     * position increased by 1000.
     */
    public byte[] smbc_read(int size)
    {
        byte[] res;

        res = new byte[size];

        try
        {
            lastrd = smbfos.read(res, 0, size);
            if (lastrd > 0) position += lastrd;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Samba access error " + e.toString());
            res = null;
        }

        return res;
    }

    public int smbc_lastread()
    {
        return lastrd;
    }

    /**
     * whence is that of lseek: 0 seeks from the start, 1 from the current position, 2 from the end.
     */
    public long smbc_lseek(long offset, int whence)
    {
        // Returns the offset skip actually reached, which can fall short near the end. Example:
        // whence 1, position 500 and offset 100 give pos 600, and the reopened stream skips 600.
        // Any other whence value counts from the start.
        long res, pos;

        pos = offset;

        try
        {
            if (whence == 1) pos += position; else if (whence == 2) pos += thefile.length();
            // Reopen the stream and skip forward from the start to reach the position
            smbfos.close();
            smbfos = new SmbFileInputStream(thefile);
            res = smbfos.skip(pos);
            position = res;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Samba access error " + e.toString());
            res = -1;
        }

        return res;
    }

    /**
     * Always returns 0. Nulling thefile makes a later smbc_fsize or smbc_lseek return -1.
     */
    public int smbc_close()
    {
        int res = 0;

        try
        {
            smbfos.close();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Samba access error " + e.toString());
        }
        thefile = null;

        return res;
    }
}
