package storage;

/**
 * Handle of the storage a torrent download writes to.
 */
public interface IoHandle {
}
