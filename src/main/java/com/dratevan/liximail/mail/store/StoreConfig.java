/*
 * Account settings that stores and transports read: the incoming and outgoing server URIs, folder
 * names, sync, push and search options, and setters that write folder names back.
 */
package com.dratevan.liximail.mail.store;

import com.dratevan.liximail.mail.NetworkType;

public interface StoreConfig {
    /**
     * RemoteStore parses this URI into its ServerSettings and WebDavStore sends it to the server;
     * SmtpTransport uses getTransportUri instead.
     */
    String getStoreUri();
    String getTransportUri();
    String getEmail();

    boolean subscribedFoldersOnly();
    boolean useCompression(NetworkType type);

    String getInboxFolderName();
    String getOutboxFolderName();
    String getDraftsFolderName();

    void setArchiveFolderName(String name);
    void setDraftsFolderName(String name);
    void setTrashFolderName(String name);
    void setSpamFolderName(String name);
    void setSentFolderName(String name);
    void setAutoExpandFolderName(String name);
    void setInboxFolderName(String name);

    int getMaximumAutoDownloadMessageSize();
    boolean allowRemoteSearch();
    boolean isRemoteSearchFullText();
    boolean isPushPollOnConnect();
    int getDisplayCount();
    int getIdleRefreshMinutes();
}
