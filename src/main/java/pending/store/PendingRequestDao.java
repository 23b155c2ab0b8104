/*
 * Storage operations for PendingRequest rows: insert, delete, and list all.
 */
package pending.store;

import java.util.List;

public interface PendingRequestDao {
    void insert(PendingRequest pendingRequest);

    void delete(PendingRequest pendingRequest);

    List<PendingRequest> getAll();
}
