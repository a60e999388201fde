/*
 * Implements the file transfer operations over SFTP, using a connection from SSH.getSftpClient for
 * the given host, and uses java.io.File for the local checks. Remote locations are "host:path"
 * strings split on the colon, and each method that connects closes its SFTPv3Client in a finally
 * block. put copies a local file to a remote host after creating the missing remote parent
 * directories. get copies a remote file to a local path after creating the local parent
 * directories. Both stream through a BUFSIZE buffer and return early according to
 * isRemoteFilePresent.
 */
package org.bralevo.DM;

import com.trilead.ssh2.SFTPException;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;
import org.bralevo.internals.SSH;

public class SshSftpClient implements IFileTransfer {

	/**
	 * Bytes moved per read and write in put and get, so a 70000-byte file moves in chunks of
	 * 32768, 32768 and 4464 bytes.
	 */
	public static final int BUFSIZE = 32768;

	   @Override
     public long getRemoteFileSize (String url) {

       // The size comes from stat on the path. Any I/O failure, including a missing file, is
       // rethrown as KRuntimeException.
       String[] host_file = url.split(":");
       long size = 0;
       SFTPv3Client sftp = null;

       try {
         // Connect to remote server via SFTP
         sftp = SSH.getSftpClient (host_file[0]);

         // Get the attributes of the file
         SFTPv3FileAttributes fa = sftp.stat(host_file[1]);

         // Get the file size
         size = fa.size;
       }
       catch (IOException e) {
         KLogger.error ("DM - IO error has occurred ");
         throw new KRuntimeException (e);
       }
       finally {
         // Close the sftp connection
         if(sftp != null){
           sftp.close ();
         }
       }
       return size;
     }

     @Override
     public boolean isRemoteFilePresent (String url) {

       // Only a regular file counts as present, so a directory at the path yields false. An
       // SFTPException such as a missing path is taken as absence, and other I/O errors are
       // rethrown. The SFTPException catch must come first because it is an IOException subclass.
       String[] host_file = url.split(":");
       boolean filePresent = false;
       SFTPv3Client sftp = null;
 
      try {
        // Connect to remote server via SFTP
        sftp = SSH.getSftpClient(host_file[0]);

        // Get the attributes of the file
        SFTPv3FileAttributes fa = sftp.stat(host_file[1]);

        // Set the value
        filePresent = fa.isRegularFile();
      }
      // Upon an SFTP error, just assume the file doesnt exist
      catch (SFTPException e) {
      }
      catch (IOException e) {
        KLogger.error ("DM - IO error has occurred " + e.getMessage());
        throw new KRuntimeException (e);
      }
      finally {
        // Close the sftp connection
        if(sftp != null){
          sftp.close ();
        }
      }
      return filePresent;
    }

    @Override
    public long getLocalFileSize (String url) {
      File file = new File(url);
      return (file.length());
    }

    @Override
    public boolean isLocalFilePresent (String url) {
      File file = new File(url);
      return file.exists();
    }
  

    /**
     * Uses the caller's open connection and leaves it open. Any stat failure, or a path that
     * exists but is not a directory, gives false. Failures are logged, with stack traces only in
     * verbose mode.
     */
    public boolean isRemoteDirPresent (SFTPv3Client sftp, String dir) {
        boolean dirPresent = false;
        try {
            SFTPv3FileAttributes fa = sftp.stat (dir);
            if (fa.isDirectory ()) {
                dirPresent = true;
            }
        }
        catch (SFTPException e) {
          KLogger.error ("DM - Remote directory not present ");
          if(KLogger.isVerbose()){
            e.printStackTrace();
          }
        }
        catch (IOException e) {
          KLogger.error ("DM - Remote directory not present ");
          if(KLogger.isVerbose()){
            e.printStackTrace();
          }
        }
        return dirPresent;
    }


    @Override
 	public void stopFileTransfers () {
 		return;
 	}


	@Override
	public void remoteMkdir (String url) {
		String[] host_dir = url.split (":");
		if (host_dir.length < 2) {
			KLogger.error ("DM - The hostname was not specified while checking the presence of the remote dir");
			return;
		}
		SFTPv3Client sftp = null;
		try {
			// Connect to the remote host and get the directory path and hostname
			sftp = SSH.getSftpClient (host_dir[0]);

			// Only the parent of the given path is created. For "hostA:/scratch/job/out.dat", the
			// pieces of "/scratch/job" are joined back into "/scratch" and then "/scratch/job",
			// skipping the empty leading piece. Each missing level is made with mode 0755
			// (rwxr-xr-x).
			File file = new File (host_dir[1]);
			if (null != file.getParent ()) {
				String[] dirs = file.getParent ().split (File.separator);
				String pathName = "";
				for (String dir : dirs) {
					if (dir.equals ("")) {
						continue;
					}
					pathName = pathName + File.separator + dir;
					if (!isRemoteDirPresent (sftp, pathName)) {
						sftp.mkdir (pathName, 0755);
					}
				}
			}
		}
		catch (IOException e) {
			KLogger.error ("DM - " + e.getMessage());
			throw new KRuntimeException (e);
		}
		// Close the sftp connection
		finally {
			if(sftp != null){
				sftp.close();
			}
		}
	}

    @Override
    public int put (String urlFrom, String urlDestination) {

        if (isRemoteFilePresent(urlDestination)) {
            KLogger.info ("DM - Input file already present on the destination cluster");
            return 0;
        }
        // On the source side only from[1] is used, and it is read as a local path, so urlFrom
        // still needs a colon.
        String[] from = urlFrom.split (":");
        String[] to = urlDestination.split (":");

        SFTPv3Client sftp = null;
        BufferedInputStream in = null;

        try {
            sftp = SSH.getSftpClient (to[0]);
            // remoteMkdir opens and closes its own connection, so the parent directories exist
            // before createFile runs on this one.
            remoteMkdir (urlDestination);
            sftp.createFile (to[1]);
            SFTPv3FileHandle handle = sftp.openFileRW (to[1]);
            in = new BufferedInputStream (new FileInputStream (from[1]));

            byte[] buf = new byte[BUFSIZE]; 
            long count = 0;
            int bufsiz = 0;
            KLogger.info ("DM - Stage in file " + from[1] + " to " + to[0]);
            // Each chunk is written at offset count, the number of bytes already sent, so the
            // remote file is filled in order. One '#' is printed per chunk to show progress.
            while ((bufsiz = in.read(buf)) != -1) { 
                sftp.write (handle, count, buf, 0, bufsiz); 
                count += bufsiz; 
                System.out.print('#');
            } 
            KLogger.info ("\nDM - Transferred " + from[1] + " to " + to[0]);         
        }
        catch (IOException e) {
            KLogger.error ("DM - File Transfer failed " + e.getMessage());
            throw new KRuntimeException (e);
        }
        finally {
            // The connection closes before the local stream, and an IOException while closing is
            // rethrown as KRuntimeException.
            try {
                if (sftp != null) sftp.close();
                if (in != null) in.close();
            }
            catch (IOException e) {
                KLogger.error ("DM - Closing IO streams failed " + e.getMessage());
                throw new KRuntimeException (e);
            }
        }

        return 0;
    }

    @Override
    public int get (String urlFrom, String urlDestination) {
        // A missing remote source, or one that is not a regular file, is logged and returns 0, the
        // same value as a successful copy.
        if (!isRemoteFilePresent(urlFrom)) {
            KLogger.error ("DM - File " + urlFrom + " does not exist ");
            return 0;
        }
        String[] from = urlFrom.split (":");
        String[] to = urlDestination.split (":");
        if (!isRemoteFilePresent(urlFrom)) {
            return 0;
        }
        // create the directories if not present
        File file = new File (to[1]);
        new File(file.getParent()).mkdirs();

        SFTPv3Client sftp = null;
        FileOutputStream fos = null;

        try {
            sftp = SSH.getSftpClient(from[0]);
            SFTPv3FileHandle handle = sftp.openFileRO(from[1]);

            fos = new FileOutputStream (to[1]);
            byte[] buf = new byte[BUFSIZE]; 
            long offset = 0;
            int bufsiz = 0;
            KLogger.info("DM -  Stage out file " + from[1]);
            // Reads at the running offset until sftp.read returns -1 at end of file. Each chunk
            // goes to the local stream, and flush pushes out any remaining bytes before close.
            while ((bufsiz = sftp.read(handle, offset, buf, 0, BUFSIZE)) != -1) {                 
                fos.write (buf, 0, bufsiz); 
                offset += bufsiz;
                System.out.print('#');
            } 
            fos.flush();  
        }
        catch (IOException e) {
            KLogger.error ("DM - File Transfer failed " + e.getMessage());
            throw new KRuntimeException (e);
        }
        finally {
            try {
                if (sftp != null) sftp.close();
                if (fos != null) fos.close();
            }
            catch (IOException e) {
                KLogger.error ("DM - Closing IO streams failed " + e.getMessage());
                throw new KRuntimeException (e);
            }   
        }
        return 0;
    }

}
