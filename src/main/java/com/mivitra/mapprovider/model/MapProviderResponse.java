package com.mivitra.mapprovider.model;

/** Base of the map server's answers: the status the server gave. */
public class MapProviderResponse {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
