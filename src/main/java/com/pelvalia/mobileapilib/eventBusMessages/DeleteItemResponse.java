/*
 * Plain public-field pair of a status string and an item id.
 */
package com.pelvalia.mobileapilib.eventBusMessages;

public class DeleteItemResponse {
    public String Status;
    public String Id;
}
