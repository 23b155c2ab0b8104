/*
 * A queued request record: name, data string and scope, plus a numeric id. The constructor leaves
 * the id at 0, and only setRequestId changes it. RoomPendingRequestDao stores and reads these
 * records.
 */
package pending.store;

public class PendingRequest {

    private int requestId;
    private String requestName;
    private String requestData;
    private String scope;

    public PendingRequest(String requestName,String requestData, String scope) {
        this.requestName = requestName;
        this.requestData = requestData;
        this.scope=scope;
    }


    public String getRequestData() {
        return requestData;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getScope() { return scope;}

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
