/*
 * Account contract: description and email can be read and set, while the uuid has only a getter.
 */
package com.dratevan.liximail;

public interface BaseAccount {
    public String getDescription();
    public String getUuid();
    public String getEmail();
    public void setDescription(String description);
    public void setEmail(String email);
}
