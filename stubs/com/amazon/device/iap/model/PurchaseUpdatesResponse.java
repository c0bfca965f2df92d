/* Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap); the Appstore is absent here. */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * This stub has no hasMore() paging flag, which the Amazon response offers.
 */
public final class PurchaseUpdatesResponse {
    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, List<Receipt> receipts, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public UserData getUserData() {
        return userData;
    }
}
