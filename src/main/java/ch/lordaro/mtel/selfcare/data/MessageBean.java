/*
 * Holds one message: an int sender value, the text, an id and uuid, and sent, delivered and seen
 * times. The three-argument constructor fills only the sender, the text and the sent time. The id,
 * uuid, delivered time and seen time stay 0 or null until their setters run.
 */
package ch.lordaro.mtel.selfcare.data;

public class MessageBean {

    private long msg_id;
    private String msg_uuid;
    private int sender;
    private String message;
    /**
     * All three times are plain longs with 0 as the value when unset.
     */
    private long sent_on;
    private long delivered_on;
    private long seen_on;

    public MessageBean() {
    }

    public MessageBean(int sender, String message, long sent_on) {
        this.sender = sender;
        this.message = message;
        this.sent_on = sent_on;
    }

    public long getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(long msg_id) {
        this.msg_id = msg_id;
    }

    public String getMsg_uuid() {
        return msg_uuid;
    }

    public void setMsg_uuid(String msg_uuid) {
        this.msg_uuid = msg_uuid;
    }

    public long getSeen_on() {
        return seen_on;
    }

    public void setSeen_on(long seen_on) {
        this.seen_on = seen_on;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
}
