package org.bralevo.DM;

/**
 * Implementations here take urls of the form "host:path". put and get return 0 both after copying
 * and when the file was already present, so the return value does not tell the two cases apart.
 */
public interface IFileTransfer {
  /**
   * Tests if the file is present or not in a remote cluster using a given
   * protocol.
   * 
   * @param url
   * @return
   */
  public boolean isRemoteFilePresent (String url);

  /**
   * Tests if the file is present or not in the local cluster using a given
   * protocol.
   * 
   * @param url
   * @return
   */
  public boolean isLocalFilePresent (String url);


  /**
   * Returns the size of the file in bytes
   * 
   * @param url
   * @return
   */
  public long getRemoteFileSize (String url);

  /**
   * Returns the size of the local file in bytes
   * 
   * @param url
   * @return
   */
  public long getLocalFileSize (String url);

  /**
   * Executes the mkdir command on the remote machine
   * 
   * @param url
   */
  public void remoteMkdir (String url);

  /**
   * Transfers the given file to a remote location.
   * 
   * @param urlFrom
   * @param urlDestination
   * @return
   */
  public int put (String urlFrom, String urlDestination);

  /**
   * Transfers the files to local cluster.
   * 
   * @param urlFrom
   * @param urlDestination
   * @return
   */
  public int get (String urlFrom, String urlDestination);

  /**
   * Stops the ongoing file transfers.
   */
  public void stopFileTransfers ();
}
