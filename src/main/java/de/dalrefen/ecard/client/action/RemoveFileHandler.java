package de.dalrefen.ecard.client.action;

/**
 * Interface for a container for filenames.
 */
public interface RemoveFileHandler
{

   /**
    * Returns the entries currently chosen for removal.
    */
   Object[] getFilesToRemove();

   /**
    * Removes the given entries, as returned by getFilesToRemove.
    */
   void removeFiles(Object[] selectedfiles);
}
