/*
 * Carries one chat entry as a Serializable value: group identity and size, sender, message text,
 * photo references, sent and seen flags, and sent, delivered and seen times. Two constructors fill
 * the descriptive fields and differ only in how seen is set. Identifiers such as ID, uuid and
 * msgID, the group number, the sender id and the times arrive later through setters. toString
 * gives a short form and toStringFull a longer one.
 */
package ch.lordaro.mtel.selfcare.data;

import ch.lordaro.mtel.selfcare.data.enums.ChatType;

import java.io.Serializable;

public class ChatBean implements Serializable{

    /**
     * Stays 0 until setID is called, because neither constructor assigns it.
     */
    private long ID;
    private String uuid;
    private long msgID;
    private long GID;
    private String groupName;
    private String groupNumber;
    private long groupSenderID;
    private int groupCount;
    private String senderName;
    private String senderNumber;
    /**
     * sent and seen are ints, not booleans. The first constructor stores 1 in seen for OUTPUT
     * entries and otherwise leaves both at 0.
     */
    private int sent;
    private int seen;
    /**
     * The three times are longs that stay 0 until set. The code attaches no unit to them.
     */
    private long sent_on;
    private long delivered_on;
    private long seen_on;
    private String message;
    /**
     * Nothing in this class updates the count. It changes only through setUnreadMsg.
     */
    private int unreadMsg;
    private ChatType chatType;
    private String photoUri;
    private String photoThumbUri;

    public ChatBean() {
    }

    /**
     * An entry of type OUTPUT is marked seen (1) at once. Any other type, including null, keeps
     * seen at 0. Fields outside the parameter list keep their defaults until their setters run,
     * for example groupNumber, groupSenderID, sent, photoUri and the times.
     */
    public ChatBean(ChatType chatType, long GID, String groupName, int groupCount, String senderName,
                    String senderNumber, String message, String photoThumbUri) {
        this.chatType = chatType;
        if(chatType == ChatType.OUTPUT) this.seen = 1;
        this.GID = GID;
        this.groupName = groupName;
        this.groupCount = groupCount;
        this.senderName = senderName;
        this.senderNumber = senderNumber;
        this.message = message;
        this.photoThumbUri = photoThumbUri;
    }

    /**
     * Same as the other constructor, except that seen is taken as given whatever the chatType. An
     * OUTPUT entry built with 0 therefore stays unseen.
     */
    public ChatBean(ChatType chatType, int seen, long GID, String groupName, int groupCount, String senderName,
                    String senderNumber, String message, String photoThumbUri) {
        this.chatType = chatType;
        this.seen = seen;
        this.GID = GID;
        this.groupName = groupName;
        this.groupCount = groupCount;
        this.senderName = senderName;
        this.senderNumber = senderNumber;
        this.message = message;
        this.photoThumbUri = photoThumbUri;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getGID() {
        return GID;
    }

    public void setGID(long GID) {
        this.GID = GID;
    }

    public long getMsgID() {
        return msgID;
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public long getGroupSenderID() {
        return groupSenderID;
    }

    public void setGroupSenderID(long groupSenderID) {
        this.groupSenderID = groupSenderID;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoThumbUri() {
        return photoThumbUri;
    }

    public void setPhotoThumbUri(String photoThumbUri) {
        this.photoThumbUri = photoThumbUri;
    }

    public long getSent_on() {
        return sent_on;
    }

    public void setSent_on(long sent_on) {
        this.sent_on = sent_on;
    }

    public long getDelivered_on() {
        return delivered_on;
    }

    public void setDelivered_on(long delivered_on) {
        this.delivered_on = delivered_on;
    }

    public long getSeen_on() {
        return seen_on;
    }

    public void setSeen_on(long seen_on) {
        this.seen_on = seen_on;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public int getUnreadMsg() {
        return unreadMsg;
    }

    public void setUnreadMsg(int unreadMsg) {
        this.unreadMsg = unreadMsg;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    @Override
    public String toString() {
        // Leaves out msgID, the flags, groupName, the unread count and the photo fields.
        // groupSenderID is printed under the label senderID.
        return "ChatBean: " + "GID: " + GID + ", " + "chatType: " + chatType +
                ", senderID: " + groupSenderID + ", senderName: " + senderName + ", message: " + message;
    }

    public String toStringFull() {
        // Adds msgID, both flags, groupName, unreadMsg and photoThumbUri. It still leaves out ID,
        // uuid, groupNumber, senderNumber, groupCount, photoUri and the three times.
        return "ChatBean: " + "GID: " + GID + ", " + "MsgID: " + msgID
                + ", " + "type: " + chatType  + ", " + "sent: " + sent
                + ", " + "seen: " + seen  + ", " + "senderID: " + groupSenderID
                + ", " + "groupName: " + groupName + ", " + "senderName: " + senderName
                + ", " + "message: " + message + ", " + "unreadMsg: " + unreadMsg + ", " + "photoThumbUri: "+ photoThumbUri;
    }
}
