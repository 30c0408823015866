package ch.lordaro.mtel.selfcare.data;

/**
 * One participant of a chat conversation as the chat server lists it: server-side id, origin
 * (phone number) and alias.
 */
public class ParticipantBean {

    private int id;
    private String origin;
    private String alias;

    /**
     * Empty instance, filled through the setters afterwards.
     */
    public ParticipantBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
