package com.ralvalix.pegasus.data.model;

import java.util.List;

/**
 * Java, so that response reads as a platform type: callers take it both as List&lt;EmergencyContact&gt;
 * and as MutableList&lt;EmergencyContact?&gt;.
 */
public class EmergencyContactResponse {
    public int returnCode;
    public List<EmergencyContact> response;
}
