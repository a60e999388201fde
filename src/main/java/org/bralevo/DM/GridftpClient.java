/*
 * Implements the file transfer operations against GridFTP servers and uses java.io.File for the
 * local checks. Each remote operation opens a new GridFTPClient to the host on DEFAULT_PORT, runs
 * setParameters, sends its request and closes the client in a finally block through
 * closeConnection. Locations are "host:path" strings, and in the size and presence checks a bare
 * path means localhost. put is a third-party transfer in which the source server sends the file
 * straight to the destination server.
 */
package org.bralevo.DM;

import java.io.File;
import java.io.IOException;

import org.globus.ftp.DataChannelAuthentication;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.GridFTPSession;
import org.globus.ftp.RetrieveOptions;
import org.globus.ftp.exception.ClientException;
import org.globus.ftp.exception.ServerException;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;

public class GridftpClient implements IFileTransfer {

  final int DEFAULT_PORT = 2811;
  /**
   * Hold the most recently opened clients. Each remote call assigns source, and put also assigns
   * dest, so a later call replaces the earlier reference, and each finally block closes whatever
   * client the field holds at that moment.
   */
  GridFTPClient source, dest;

  /**
   * Authenticates using the default credentials and sets the parameters
   * 
   * @param client
   * @throws ServerException
   * @throws IOException
   */
  private void setParameters (GridFTPClient client)
      throws ServerException,
        IOException {

    // A null credential selects the default credentials. put runs this on both clients, so the two
    // servers use the same data channel authentication, binary image type and extended block mode
    // for the third-party transfer.
    client.authenticate(null);
    // Set to self mode
    client.setDataChannelAuthentication(DataChannelAuthentication.SELF);
    client.setProtectionBufferSize(16384);
    client.setType(GridFTPSession.TYPE_IMAGE);
    client.setMode(GridFTPSession.MODE_EBLOCK);
  }

  /**
   * Returns the file size on a remote host
   */
  @Override
  public long getRemoteFileSize (String url) {

    // Splitting on colons turns "node1:/data/a.txt" into host "node1" and path "/data/a.txt". A
    // bare path gives one part and is looked up on localhost. A url that splits into more than two
    // parts, for example one whose path also holds a colon, returns -1 without connecting.
    String[] urlsplit = url.split(":");
    String hostFrom = null;
    String fileName = null;

    if (urlsplit.length > 2)
      return -1;
    if(urlsplit.length == 2){
      hostFrom = urlsplit[0].trim();
      fileName = urlsplit[1].trim();
    }
    else if(urlsplit.length == 1){
      fileName = urlsplit[0];
      hostFrom = "localhost";
    }
    try {
      source = new GridFTPClient(hostFrom, DEFAULT_PORT);
      setParameters(source);
      return source.getSize(fileName);
    } catch (ServerException e) {
      KLogger.error ("DM - GridFTP Server error");
      throw new KRuntimeException (e);
    } catch (IOException e) {
      KLogger.error ("DM - GridfTP IO error ");
      throw new KRuntimeException (e);
    }
    finally{
      closeConnection(source);
    }

  }

  /**
   * Does nothing for null. A failure while closing is logged and rethrown as KRuntimeException,
   * and inside a finally block that exception replaces any exception the caller was already
   * throwing.
   */
  private void closeConnection(GridFTPClient client){
    if(client == null )
      return;
    try {
      client.close();
      return;
    } catch (ServerException e) {
      KLogger.error ("DM - GridFTP Server error");
      throw new KRuntimeException (e);
    } catch (IOException e) {
      KLogger.error ("DM - GridfTP IO error ");
      throw new KRuntimeException (e);
    }
  }
  /**
   * Checks whether the remote file is present
   */
  @Override
  public boolean isRemoteFilePresent (String url) {

    // Parses the url as getRemoteFileSize does, except that the parts are not trimmed and a
    // malformed url yields false instead of -1.
    String[] urlsplit = url.split(":");
    String hostFrom = null;
    String fileName = null;

    if (urlsplit.length > 2) {
      KLogger.debug(" The Url is not formatted correct");
      return false;
    }

    if(urlsplit.length == 2){
      hostFrom = urlsplit[0]; 
      fileName = urlsplit[1];
    }
    else if(urlsplit.length == 1){
      fileName = urlsplit[0];
      hostFrom = "localhost";
    }
    try {
      source = new GridFTPClient(hostFrom, DEFAULT_PORT);
      KLogger.debug("hostfrom: "+hostFrom+" File "+fileName);
      setParameters(source);
      return source.exists(fileName);
    } catch (ServerException e) {
      KLogger.error ("DM - GridFTP Server error");
      throw new KRuntimeException (e);
    } catch (IOException e) {
      KLogger.error ("DM - GridfTP IO error ");
      throw new KRuntimeException (e);
    }
    finally{
      closeConnection(source);
    }
  }

  @Override
  public void stopFileTransfers () {
    return;
  }

  /**
   * Sends one makeDir for the whole path over its own connection, rather than one request per
   * ancestor as makeDestinationDir does.
   */
  public void makeDir (String hostName, String directoryName) {
    try {
      source = new GridFTPClient(hostName, DEFAULT_PORT);
      setParameters(source);
      source.makeDir(directoryName);
    } catch (ServerException e) {
      KLogger.error ("DM - GridFTP Server error");
      throw new KRuntimeException (e);
    } catch (IOException e) {
      KLogger.error ("DM - GridfTP IO error ");
      throw new KRuntimeException (e);
    }
    finally{
      closeConnection(source);
    }
  }

  /**
   * Returns the size of the local file in bytes
   */
  @Override
  public long getLocalFileSize (String url) {
    File file = new File(url);
    return (file.length());
  }

  /**
   * Tests if the file is present or not in the local cluster
   */
  @Override
  public boolean isLocalFilePresent (String url) {
    File file = new File(url);
    return file.exists();
  }

  /**
   * Executes the mkdir command on the remote machine: the parent directories of the path in the
   * url "host:path" are created, as in makeDestinationDir
   */
  @Override
  public void remoteMkdir (String dir) {
    String[] host_dir = dir.split(":");
    makeDestinationDir(host_dir[0], host_dir[1]);
  }

  /**
   * Executes the mkdir command on the remote machine
   * 
   * @param hostName
   * @param fileName
   */
  public void makeDestinationDir (String hostName, String fileName) {
    // Creates each missing ancestor of the file's parent, one level at a time. For
    // "/data/run/a.txt" the parent "/data/run" splits into "", "data" and "run". The empty piece
    // from the leading separator is skipped, and "/data" and then "/data/run" are checked and made
    // if absent. A path without a parent does no remote work.
    File file = new File(fileName);
    try {
      if (null != file.getParent()) {
        String[] dirs = file.getParent().split(File.separator);
        String pathName = "";
        source = new GridFTPClient(hostName, DEFAULT_PORT);
        setParameters(source);
        for (String dir : dirs) {
          if(dir.equals("")) continue;
          pathName = pathName + File.separator + dir;
          if (!source.exists(pathName+"/")) {
            source.makeDir(pathName);
          }
        }
      }
    } catch (ServerException e) {
      KLogger.error ("DM - GridFTP Server error");
      throw new KRuntimeException (e);
    } catch (IOException e) {
      KLogger.error ("DM - GridfTP IO error ");
      throw new KRuntimeException (e);
    }
    finally{
      closeConnection(source);
    }
  }

  @Override
  public int put (String urlFrom, String urlDestination) {

    String[] from = urlFrom.split(":");
    String[] to = urlDestination.split(":");

    // An existing destination counts as done, and the method returns 0 without copying.
    if (isRemoteFilePresent(urlDestination)) {
      KLogger.info ("DM - Input file already present at its destination");
      return 0;
    }

    try {
      makeDestinationDir(to[0], to[1]);
      source = new GridFTPClient(from[0], DEFAULT_PORT);
      dest = new GridFTPClient(to[0], DEFAULT_PORT);
      KLogger.info ("DM - Transferring " + from[1] + " ----> " + to[0]);
      setParameters(source);
      setParameters(dest);
      // Options are set on the source client because that side sends the data. extendedTransfer
      // then has the source server write from[1] straight into to[1] on the destination server,
      // and the bytes never pass through this process.
      source.setOptions(new RetrieveOptions(1));
      source.extendedTransfer(from[1], dest, to[1], null);
      KLogger.info ("DM - Transferred " + from[1] + " to " + to[0]);
    } catch (ServerException e) {
      KLogger.error ("GridFTP Server error");
      throw new KRuntimeException (e);
    } catch (IOException e) {
      KLogger.error ("DM - GridfTP IO error ");
      throw new KRuntimeException (e);
    } catch (ClientException e) {
      KLogger.error ("DM - GridFTP Client error");
      throw new KRuntimeException (e);
    }
    finally{
      closeConnection(source);
      closeConnection(dest);
    }
    return 0;
  }

  @Override
  public int get (String urlFrom, String urlDestination) {
    // Both ends are servers, so the direction comes only from the argument order, and a get is the
    // same transfer as put.
    return put(urlFrom, urlDestination);
  }

}
